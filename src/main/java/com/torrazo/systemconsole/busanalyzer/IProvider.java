package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.List;

/**
 * This interface defines an object used to give details about an origin of
 * traffic.
 */
public interface IProvider
{
   /**
    * This gets the full string name.
    */
   public String getFullName();

   /**
    * This gets the mini string name.
    */
   public String getMiniName();

   /**
    * Decode keys under which this provider's traffic is reported.
    */
   public List<ITraceDecoder.ITraceDecodeKey> getSources();

   /**
    * Options of this provider that can be written to the driver.
    */
   public List<IDriverSetting> getSettings();

   public List<IVirtualSWRegister> getVirtualRegs();

   public int getMonitorId();
}
