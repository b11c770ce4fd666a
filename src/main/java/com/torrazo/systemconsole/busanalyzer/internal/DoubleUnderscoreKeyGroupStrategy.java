/*
 * Derives a group name from a decode key name of the form __group_rest, taking the text between
 * the leading double underscore and the next underscore; for example, __bus_addr gives bus.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IKeyGroupStrategy;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

public class DoubleUnderscoreKeyGroupStrategy implements IKeyGroupStrategy {
   private static final char SEPERATOR = '_';
   private static final String START_GROUP = "__";

   @Override
   public String getGroupName(ITraceDecoder.ITraceDecodeKey key) {
      String ret = null;
      String name = key.getName();

      if (name != null && name.startsWith(START_GROUP)) {
         int seperatorIndex = name.indexOf(SEPERATOR, START_GROUP.length());

         // No underscore after the prefix, or an empty group as in ___x, gives null, as do null
         // names and names without the prefix.
         if (seperatorIndex == -1 || seperatorIndex == START_GROUP.length())
            ret = null;
         else
            ret = name.substring(START_GROUP.length(), seperatorIndex);
      }

      return ret;
   }
}
