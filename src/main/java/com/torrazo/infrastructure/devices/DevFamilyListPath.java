package com.torrazo.infrastructure.devices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Locates the directory of the device database files, which ship as resources beside this class.
 * When they are inside a jar they are copied once to a temporary directory, since the database
 * driver opens files.
 */
class DevFamilyListPath {
   private static final String[] DATABASE_FILES = { DeviceDB.SQLITE_DATABASE_FILE, "device_empty.db" };
   private static String commonDevinfoPath;

   /**
    * @return the directory, or null if the database is not available
    */
   static synchronized String getCommonDevinfoPath() {
      if (commonDevinfoPath == null) {
         URL url = DevFamilyListPath.class.getResource(DeviceDB.SQLITE_DATABASE_FILE);
         try {
            if (url == null) {
               return null;
            } else if ("file".equals(url.getProtocol())) {
               commonDevinfoPath = new File(url.toURI()).getParent();
            } else {
               File dir = Files.createTempDirectory("devinfo").toFile();
               for (String name : DATABASE_FILES) {
                  try (InputStream in = DevFamilyListPath.class.getResourceAsStream(name)) {
                     if (in != null) {
                        File f = new File(dir, name);
                        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        f.deleteOnExit();
                     }
                  }
               }
               dir.deleteOnExit();
               commonDevinfoPath = dir.getAbsolutePath();
            }
         } catch (IOException | URISyntaxException e) {
            return null;
         }
      }
      return commonDevinfoPath;
   }
}
