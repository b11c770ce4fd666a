package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.SystemConsoleProvider;

/**
 * The "base" provider that SystemConsoleProvider.createDefault() asks for: the console of
 * internal.core.
 */
public class BaseSystemConsoleProvider
   extends SystemConsoleProvider
{
   @Override
   protected String serviceClassname()
   {
      return SystemConsole.class.getName();
   }

   @Override
   public String getName()
   {
      return "base";
   }
}
