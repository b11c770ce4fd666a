/*
 * Wraps a native JTAG UART handle. open creates the lock holder, opens the native side and starts
 * a UartThread, which can scan through scanThread0. close stops that thread before releasing the
 * native handle. Reads, writes and availability checks pass straight to native code.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIChannel;

public class UART
{
	/**
	 * Calling AJICable.loadNativeLibraries triggers AJICable's static initializer, which loads the
	 * native libraries before initIds0 runs.
	 */
	static
	{
            AJICable.loadNativeLibraries();

		initIds0();
	}

	private static native void initIds0();

	static UART open(String sServerName, String sDeviceName, int iDeviceIndex, int uartIndex)
	{
		UART uart = new UART(sServerName);
		uart.doOpen(sDeviceName, iDeviceIndex, uartIndex);

		return uart;
	}

	private long delegate;
	volatile Thread thread;
	private final AJIChannel.JtagLockHolder lockHolder;

	private UART(String sServerName)
	{
		this.lockHolder = new AJIChannel.JtagLockHolder(sServerName);
	}

	private void doOpen(String sDeviceName, int iDeviceIndex, int uartIndex)
	{
		open0(sDeviceName, iDeviceIndex, uartIndex);

		this.thread = new UartThread(this, "JTAG UART");

		this.thread.start();
	}

	private native void open0(String sDeviceName, int iDeviceIndex, int uartIndex);

	native void scanThread0();

	/**
	 * Locking waits up to 5000 ms and returns the lock result. An interrupt restores the interrupt
	 * flag and returns false. Unlocking returns false.
	 */
	private boolean setLock(boolean bLock)
	{
		if (bLock)
		{
			try
			{
				return this.lockHolder.lock(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}

			return false;
		}
		else
		{
			this.lockHolder.unlock();
			return false;
		}
	}

	/**
	 * Interrupts the scan thread and joins it so close0 normally runs after scanning ends. An
	 * interrupt during the join is swallowed and cuts the wait short.
	 */
	private void stopThread()
	{
		Thread thread = this.thread;
		if (thread != null)
		{
			thread.interrupt();

			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	void close()
	{
		stopThread();
		close0();
	}

	private native void close0();

	boolean isSetupDone()
	{
		return isSetupDone0();
	}

	private native boolean isSetupDone0();

	int write(byte[] abData, int iOffset, int iLength)
	{
		return write0(abData, iOffset, iLength);
	}

	private native int write0(byte[] abData, int iOffset, int iLength);

	int read(byte[] abData, int iOffset, int iLength)
	{
		return read0(abData, iOffset, iLength);
	}

	private native int read0(byte[] abData, int iOffset, int iLength);

	int available()
	{
		return available0();
	}

	private native int available0();
}
