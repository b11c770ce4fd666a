package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IHideGroup;

/**
 * Puts a node in a hide group: its descendants are not shown to the user.
 */
public class HideGroup
   implements IHideGroup
{
   private final String group;

   public HideGroup(String group)
   {
      this.group = group;
   }

   public String getHideGroup()
   {
      return group;
   }
}
