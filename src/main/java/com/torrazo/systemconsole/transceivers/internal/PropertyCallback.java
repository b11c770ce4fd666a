/*
 * Runs call() once, inside the constructor, when no event text is given or when the text matches
 * propertyName as a regular expression. Any exception from call() is printed, not thrown.
 */
package com.torrazo.systemconsole.transceivers.internal;

abstract class PropertyCallback
{
   PropertyCallback(String eventText, String propertyName)
   {
      if (eventText == null || eventText.matches(propertyName))
      {
         try
         {
            call();
         }
         catch (Exception e1)
         {
            e1.printStackTrace();
         }
      }
   }
   
   abstract void call() throws Exception;
}
