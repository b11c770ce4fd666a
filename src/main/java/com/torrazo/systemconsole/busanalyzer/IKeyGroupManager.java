package com.torrazo.systemconsole.busanalyzer;

import java.util.List;

/**
 * This defines an interface used to manage information about the grouping of
 * keys.
 */
public interface IKeyGroupManager
{
   /**
    * This gets a list of well known group names.
    */
   public List<String> getGroupNames();

   /**
    * This provides the String names of each key associated with the specified
    * group.
    */
   public List<String> getGroup(String groupName);
}
