package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

/**
 * This keeps track of relationships in a bus analyzer trace.
 * 
 * These relationships help to group data in the traps trace grid.
 */
public interface IKeyGroupStrategy
{
   /**
    * Get the name of the group for a given key.
    * 
    * Return null if there is no group.
    */
   public String getGroupName(ITraceDecoder.ITraceDecodeKey key);
}
