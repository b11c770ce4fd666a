package com.torrazo.systemconsole.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Interface to a service which finds and opens the design files of a project.
 */
public interface IFileFinder
{

   /**
    * Hash values describing a FPGA target.
    * Used by devices advertising their contents (FPGA download target),
    * and also used by FileService when recursing to look for SOF files.
    */
   public enum SofProperty
   {
      /**
       * Each constant fixes the value type stored in getSofProperties maps. For example, SOF_PATH
       * and DEVICE are String, CHECKSUM is Integer and DESIGN_HASH is BigInteger.
       */
      SOF_PATH(String.class),
      DEVICE(String.class),
      /**
       * JTAG_USERCODE and DESIGN_HASH use the same classes as the like-named
       * IDevice.DeviceProperty constants, so values from a device and from a design file can be
       * compared with equals.
       */
      JTAG_USERCODE(Integer.class),
      CHECKSUM(Integer.class),
      DESIGN_HASH(BigInteger.class);

      /**
       * Set once per constant; getPropertyClass exposes it for casting map values.
       */
      private final Class<?> clazz;

      SofProperty(Class<?> clazz)
      {
         this.clazz = clazz;
      }

      public Class<?> getPropertyClass()
      {
         return clazz;
      }
   }

   /**
    * Return a dependency object to force a system to update when file changes happen. The change may be
    * anything that alters where, how, or what files are returned by {@link #listFiles(String, boolean)} or
    * {@link #openFile(File)}.
    */
   public File getProjectId();

   /**
    * List files, with path relative to project root. The search may be invoked with a directory hint, but if that provides no results,
    * the entire project should be examined just in case.
    *
    * @param directory optional - how files are discovered from this string is undefined, but it generally comes from an absolute path in the users
    * filesystem. In this case, it's acceptable to treat it as a project root, and it's acceptable to fail to find matching files in the given directory.
    * @param recursive set false to restrict output to @param directory only
    * @return never null
    */
   public List<File> listFiles(String directory, boolean recursive);

   /**
    * Open an input stream to the file (closing is the caller's responsibility), returned from {@link #listFiles(String, boolean)}.
    *
    * @param path the file to open
    * @throws FileNotFoundException
    * @throws IOException
    */
   public InputStream openFile(File path) throws FileNotFoundException, IOException;

   /**
    * Get a Map of properties determined at construction time from arguments, SOPCINFO/HDF, or SOF contents.
    */
   public Map<SofProperty, Object> getSofProperties();
}
