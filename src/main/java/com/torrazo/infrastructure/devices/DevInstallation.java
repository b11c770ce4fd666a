package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.List;

/**
 * Whether the device support files of families are present.
 */
class DevInstallation {
   /**
    * The families' support files sit in installDir, relative to the devinfo directory; a family
    * that names no directory needs none.
    */
   static boolean isFamilyInstalled(List<String> families, String installDir) {
      if (AltString.isBlank(installDir)) {
         return true;
      }
      String devinfo = DevFamilyListPath.getCommonDevinfoPath();
      return devinfo != null && new File(devinfo, installDir).isDirectory();
   }
}
