package com.torrazo.systemconsole.core.services;

import java.io.File;
import java.util.Set;

/**
 * Downloads and verifies executable files through a processor channel.
 */
public interface IProcessorLoader
{
   /**
    * What a load does: LOAD writes the program and sets the program counter, VERIFY reads it back
    * and compares, RESET resets the processor first; the NO* switches leave sections out of the
    * verification.
    */
   public enum Switch
   {
      LOAD, VERIFY, RESET, NODOWNLOAD, NOTEXT, NORODATA, NORWDATA, NOENTRY, NOEXCEPTIONS
   }

   public boolean isFileSupported(File executable);

   public void load(IProcessorChannel channel, File executable, ILoaderService.ILoadProgressNotifier progress,
         Set<Switch> switches) throws Exception;
}
