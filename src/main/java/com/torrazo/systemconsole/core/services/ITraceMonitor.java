package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemNode;

/**
 * A monitor found in the trace hardware: its channel id, its clock domain's monitor, its type from
 * the ROM, its node and the widths of its timestamps.
 */
public interface ITraceMonitor
{
   public static enum PropertyKey
   {
      /** Integer: the clock rate the design gives for a clock domain, in Hz. */
      SPECIFIED_CLOCK_RATE,
      /** String: driver settings for the monitor's decoder. */
      DRIVER_SETUP
   }

   public int getId();

   /** The pseudo-monitor of this monitor's clock domain; null for a domain itself. */
   public ITraceMonitor getDomain();

   /** Null when the ROM gave no type. */
   public String getType();

   public ISystemNode getNode();

   public int getFullTsWidth();

   public int getShortTsWidth();

   /** Null when the property is not known. */
   public Object getProperty(PropertyKey key);
}
