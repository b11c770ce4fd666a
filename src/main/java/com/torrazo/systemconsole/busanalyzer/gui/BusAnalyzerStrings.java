/*
 * Names the tool's menu and title strings; toString returns each constant's text from
 * StringResource, not its name.
 */
package com.torrazo.systemconsole.busanalyzer.gui;

import com.torrazo.utilities.StringResource;

public enum BusAnalyzerStrings
{
   TOOLS_MENU_NAME,
   TOOL_NAME,

   TOOL_START_MENU_NAME,
   TOOL_START_MENU_MNEMONIC,
   TOOL_START_MENU_ACCELERATOR;

   @Override
   public String toString()
   {
      return StringResource.getResourceString(this);
   }
}
