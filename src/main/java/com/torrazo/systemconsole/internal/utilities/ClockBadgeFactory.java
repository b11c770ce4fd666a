/*
 * Keeps the phy node's last reported problem level, message and clock state, set through the
 * setters and read by getBadges. Synchronized methods keep the three fields consistent across
 * threads.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Badges of a phy node from its last scan: the scan's problem, if any, else a stopped clock.
 */
public class ClockBadgeFactory implements SystemNodeBadger.IBadgeFactory
{
   private Level level;
   private String message;
   private boolean clockRunning = true;

   public synchronized void setLevel(Level level)
   {
      this.level = level;
   }

   public synchronized void setMessage(String message)
   {
      this.message = message;
   }

   public synchronized void setClockRunning(boolean clockRunning)
   {
      this.clockRunning = clockRunning;
   }

   public synchronized List<SystemNodeBadger.ISystemNodeBadge> getBadges(ISystemNode node)
   {
      List<SystemNodeBadger.ISystemNodeBadge> badges = new ArrayList<SystemNodeBadger.ISystemNodeBadge>(1);
      // A set level takes precedence; the clock warning appears only when no level is set.
      // clockRunning starts true, so a new factory yields no badges.
      if (level != null)
         badges.add(new SystemNodeBadge(level, message));
      else if (!clockRunning)
         badges.add(new SystemNodeBadge(Level.WARNING, "Clock not running"));
      return badges;
   }
}
