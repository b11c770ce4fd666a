package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;

import java.nio.ByteBuffer;

/**
 * The JTAG debug service of a connection: loops data through the chain and samples the clock
 * and reset of the system behind it.
 */
@ISystemPlugin.Service(name = "jtag_debug", isScriptable = true)
public interface IJTAGDebug extends IChannelService
{
   public ByteBuffer loop(ByteBuffer loopPattern);

   public int sampleClock();

   public int sampleReset();

   public boolean isClockRunning() throws Exception;

   public void resetSystem();
}
