package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConanUtils {
  /**
   * A librarian finding component definitions (KIND_hw.tcl, directly or in a KIND directory) in
   * the project directory and then in the extra paths (separated by the path separator).
   */
  public static ILibrarian createLibrarian81(IMessageLogger logger, String version, String projectDir, String extraPaths) {
    final List<File> dirs = new ArrayList<File>();
    dirs.add(new File(projectDir));
    if (extraPaths != null) {
      for (String p : extraPaths.split(File.pathSeparator))
        dirs.add(new File(p));
    }
    return new ILibrarian() {
      public File findComponent(String kind) {
        for (File dir : dirs) {
          for (File f : new File[] { new File(dir, kind + "_hw.tcl"), new File(new File(dir, kind), kind + "_hw.tcl") }) {
            if (f.isFile())
              return f;
          }
        }
        return null;
      }
    };
  }
}
