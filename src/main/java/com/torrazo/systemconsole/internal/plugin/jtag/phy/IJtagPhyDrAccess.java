package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.nio.ByteBuffer;

/**
 * The data registers of a version 1 JTAG phy node: the data register carries a 32-bit header
 * and bytes, the debug register the clock and reset state, the control register the reset
 * request, and the loopback register returns what is shifted in, delayed.
 */
public interface IJtagPhyDrAccess
{
	/** A header and data bytes, as shifted into or out of the data register. */
	public static class DataDr
	{
		private final int header;
		private final ByteBuffer data;

		public DataDr(int header, ByteBuffer data)
		{
			this.header = header;
			this.data = data;
		}

		public int getHeader()
		{
			return header;
		}

		public ByteBuffer getData()
		{
			return data;
		}
	}

	/** The debug register as read: bit 0 reset, bit 1 clock level, bit 2 clock running. */
	public static class DebugDr
	{
		private final int bits;

		DebugDr(int bits)
		{
			this.bits = bits;
		}

		public boolean getResetToSample()
		{
			return (bits & 1) != 0;
		}

		public boolean getClockToSample()
		{
			return (bits & 2) != 0;
		}

		public boolean getClockSense()
		{
			return (bits & 4) != 0;
		}
	}

	/** A write of the control register; with pulse the reset request is released again. */
	public static class ControlDr
	{
		final int offset;
		final boolean resetRequest;
		final boolean pulse;

		public ControlDr(int offset, boolean resetRequest, boolean pulse)
		{
			this.offset = offset;
			this.resetRequest = resetRequest;
			this.pulse = pulse;
		}
	}

	void openDrAccess(boolean allowReset, boolean dataAccess) throws Exception;

	void closeDrAccess(Exception reason) throws Exception;

	void lockDrAccess() throws Exception;

	void unlockDrAccess() throws Exception;

	/** Reads the phy's offset and FIFO sizes. */
	void initDrAccess() throws Exception;

	int getOffset();

	int getDownstreamFifoSize();

	int getUpstreamFifoSize();

	DataDr accessDataDr(DataDr downstream, boolean waitForUpstream) throws Exception;

	DebugDr accessDebugDr() throws Exception;

	/** The delay, less one, in bits of the loopback register. */
	int accessLoopbackDrForOffset() throws Exception;

	/** Shifts the pattern, then offset + 1 bits, through the loopback register. */
	ByteBuffer accessLoopbackDr(ByteBuffer pattern, int offset) throws Exception;

	void accessControlDr(ControlDr control) throws Exception;
}
