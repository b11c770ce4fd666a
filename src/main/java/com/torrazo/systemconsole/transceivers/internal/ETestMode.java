/*
 * Lists the test modes a user can pick, and each one overrides toString to give its display label;
 * NEITHER shows as a gray, italic HTML placeholder instead of a real choice.
 */
package com.torrazo.systemconsole.transceivers.internal;

public enum ETestMode
{
   NEITHER
   {
      @Override
      public String toString()
      {
         return "<html><i><font color=gray>&lt;&lt;Select&gt;&gt;</font></i></html>";
      }
   },
   AUTO_SWEEP
   {
      @Override
      public String toString()
      {
         return "Auto sweep";
      }
   },
   EYEQ
   {
      @Override
      public String toString()
      {
         return "EyeQ";
      }
   },
   COMBINED
   {
      @Override
      public String toString()
      {
         return "Auto sweep & EyeQ";
      }
   },;
}
