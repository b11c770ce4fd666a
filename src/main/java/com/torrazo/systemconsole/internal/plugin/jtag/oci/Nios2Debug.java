/*
 * Drives a Nios II debug connection through native JtagJNI methods. A connection comes from the
 * static open, is set up, and is then used to halt and resume the processor, step it, read and
 * write registers and memory, and manage breakpoints. Methods that take a buffer pick a native
 * variant by buffer kind: a direct buffer goes with its position, and a heap buffer goes as its
 * backing array with an absolute offset. pauseProcessor and startProcessor share the pausedHere
 * flag, so a conditional resume only restarts a processor the pause halted.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.IProcessorThread;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class Nios2Debug
{
	private long delegate;

	static {
		System.loadLibrary("JtagJNI");
	}

	/**
	 * Opens with a null cable and -1 device and instance, and resets into debug mode only when the
	 * processor is not already there, so a halted processor keeps its state. A Nios2DebugException
	 * from any step skips the rest, close included, and is logged and printed.
	 */
	public static void main(String[] args)
	{
		System.out.println("Attempting to access OCI");
		System.out.println("Using LD_LIBRARY_PATH=" + System.getenv("LD_LIBRARY_PATH"));

		try {
			Nios2Debug debug = Nios2Debug.open(null, -1, -1);
			debug.setup();
			
			debug.setMonitorDebug(true);
			System.err.printf("Using cable \"%s\", device %d, instance 0x%02X\n",
											  debug.getInfoChain(), debug.getInfoDevice(), debug.getInfoInstance());
			if (!debug.inDebugMode()) {
				debug.resetAndEnterDebugMode();
			}
			System.err.println("DebugMode: " + debug.inDebugMode());
			System.err.println("Stop reason: " + debug.getStopReason());

			debug.leaveDebugMode();
			debug.close();
		} catch (Nios2DebugException e) {
			Logger l = Logger.getLogger("com.torrazo.debug.core");
			l.severe(e.getMessage());
			e.printStackTrace();
		}
	}

	/** The native library is loaded by the class initializer, which this call triggers. */
	static boolean isNativeLibraryLoaded()
	{
		return true;
	}

	static native void bogus();
	
	public static native Nios2Debug open(String cable, int device, int instance) throws Nios2DebugException;
  public native void setup() throws Nios2DebugException;
	public native void enterDebugMode() throws Nios2DebugException;
  public native void leaveDebugMode() throws Nios2DebugException;
  public native boolean inDebugMode();
  public native void resetAndEnterDebugMode() throws Nios2DebugException;

	/**
	 * Translates the native code: -1 becomes RUNNING and 0 to 5 become the stop reasons in order,
	 * so 3 gives STOP_SINGLESTEP. Any other code yields null, which callers must handle.
	 */
	public IProcessorThread.StopReason getStopReason()
	{
		int id = _getStopReason();
		switch(id) {
		case -1:
			return IProcessorThread.StopReason.RUNNING;
		case 0:
			return IProcessorThread.StopReason.STOP_USER;
		case 1:
			return IProcessorThread.StopReason.STOP_BREAK;
		case 2:
			return IProcessorThread.StopReason.STOP_WATCH;
		case 3:
			return IProcessorThread.StopReason.STOP_SINGLESTEP;
		case 4:
			return IProcessorThread.StopReason.STOP_INTERCEPT;
		case 5:
			return IProcessorThread.StopReason.STOP_FINISHED;
		}
		return null;
	}
  private native int _getStopReason();
	public native void singleStep(boolean skipBreakpoint) throws Nios2DebugException;
  
	public native int getRegisterID(long regnum, long selector);
	/**
	 * A direct buffer is passed with its position as the offset. A heap buffer passes its backing
	 * array with arrayOffset plus position, so a buffer whose data starts at array index 8 with
	 * position 4 gives offset 12. The position is not moved on the Java side, and a read-only heap
	 * buffer makes array() throw ReadOnlyBufferException.
	 */
	public void    readRegister(int regid, ByteBuffer data, int bits) throws Nios2DebugException {
		if (data.isDirect())
			readRegisterDirect(regid, data, data.position(), bits);
		else
			readRegisterIndirect(regid, data.array(), data.arrayOffset()+data.position(), bits);
	}
	private native void readRegisterDirect(int regid, ByteBuffer data, int offset, int bits) throws Nios2DebugException;
	private native void readRegisterIndirect(int regid, byte[] data, int offset, int bits) throws Nios2DebugException;

	public void writeRegister(int regid, ByteBuffer data, int bits) throws Nios2DebugException {
		if (data.isDirect()) 
			writeRegisterDirect(regid, data, data.position(), bits);
		else
			writeRegisterIndirect(regid, data.array(), data.arrayOffset()+data.position(), bits);
	}
	private native void writeRegisterDirect(int regid, ByteBuffer data, int offset, int bits) throws Nios2DebugException;
	private native void writeRegisterIndirect(int regid, byte[] data, int offset, int bits) throws Nios2DebugException;
	public native void  initCPUCache() throws Nios2DebugException;

	/**
	 * n reaches the native side unchanged, including the negative counts OciProcessorService.peek
	 * passes, and the native result is returned. Advancing the buffer position is left to the
	 * caller.
	 */
	public int readMemory(long addr, ByteBuffer data, int n) throws Nios2DebugException {
		if (data.isDirect()) 
			return readMemoryDirect(addr, data, data.position(), n);
		else
			return readMemoryIndirect(addr, data.array(), data.arrayOffset()+data.position(), n);
	}
	private native int  readMemoryDirect(long addr, ByteBuffer data, int offset, int n) throws Nios2DebugException;
	private native int  readMemoryIndirect(long addr, byte[] data, int offset, int n) throws Nios2DebugException;
	public void writeMemory(long addr, ByteBuffer data, int n) throws Nios2DebugException {
		if (data.isDirect()) 
			writeMemoryDirect(addr, data, data.position(), n);
		else
			writeMemoryIndirect(addr, data.array(), data.arrayOffset()+data.position(), n);
	}
	private native void writeMemoryDirect(long addr, ByteBuffer data,  int offset, int n) throws Nios2DebugException;
	private native void writeMemoryIndirect(long addr, byte[] data,  int offset, int n) throws Nios2DebugException;
	public void readMemoryCached(long addr, ByteBuffer data, int n) throws Nios2DebugException {
		if (data.isDirect()) 
			readMemoryCachedDirect(addr, data, data.position(), n);
		else
			readMemoryCachedIndirect(addr, data.array(), data.arrayOffset()+data.position(), n);
	}
	private native void readMemoryCachedDirect(long addr, ByteBuffer data,  int offset, int n) throws Nios2DebugException;
	private native void readMemoryCachedIndirect(long addr, byte[] data,  int offset, int n) throws Nios2DebugException;

	/**
	 * Set only by pauseProcessor and cleared by every startProcessor call.
	 */
	private boolean pausedHere;

	/**
	 * Stops the processor in debug mode, resetting it first if asked. With resumeLater, a
	 * processor that was running is restarted by startProcessor(true).
	 */
	public void pauseProcessor(boolean reset, boolean resumeLater) throws Nios2DebugException
	{
		// Sampled before any reset, because resetAndEnterDebugMode leaves the processor in debug
		// mode and would hide whether it was running.
		boolean running = !inDebugMode();
		if (reset)
			resetAndEnterDebugMode();
		else if (running)
			enterDebugMode();
		// A running processor paused with resumeLater true sets the flag. One already halted, or
		// paused with resumeLater false, clears it, so startProcessor(true) leaves it halted.
		pausedHere = resumeLater && running;
	}

	/** Leaves debug mode; with onlyIfPaused, only if pauseProcessor stopped a running processor. */
	public void startProcessor(boolean onlyIfPaused) throws Nios2DebugException
	{
		if (!onlyIfPaused || pausedHere)
			leaveDebugMode();
		// Cleared even when nothing was resumed, so one pause allows at most one conditional
		// resume.
		pausedHere = false;
	}

	/** Whether the n bytes at addr equal the next n bytes of data; data's position is kept. */
	public boolean verifyMemory(long addr, ByteBuffer data, int n) throws Nios2DebugException
	{
		// readMemory leaves this buffer's position at 0, so it still covers bytes 0 to n-1. The
		// duplicate shares data's bytes but has its own position and limit, and ByteBuffer.equals
		// compares the remaining bytes of both. If position plus n exceeds data's capacity, the
		// limit call throws IllegalArgumentException.
		ByteBuffer read = ByteBuffer.allocateDirect(n);
		readMemory(addr, read, n);
		ByteBuffer expect = data.duplicate();
		expect.limit(expect.position() + n);
		return read.equals(expect);
	}

	// Breakpoint methods

	public boolean insertBreakpoint(Breakpoint b) 
	{
		// The native call returns a breakpoint id, with 0 meaning none was set; the Breakpoint's
		// hardware flag is passed along.
		int id = enableBreakpoint(b.delegate, b.getHardware());
		return (id != 0);
	}
	
	public boolean removeBreakpoint(Breakpoint b) 
	{
		// Looks up the id by the Breakpoint's native handle. When none is found (0), it returns
		// false without calling disableBreakpoint.
		int id = findBreakpoint(b.delegate);
		return (id != 0) ? disableBreakpoint(id) : false;
	}
	
	private native int enableBreakpoint(long nb, boolean hw);
	private native int findBreakpoint(long nb);

	private native boolean disableBreakpoint(int id);


	// Controller methods
	
  public native void close();
  public native void setMonitorDebug(boolean monitor);
  public native String getInfoChain();
  public native int getInfoDevice();
  public native int getInfoInstance();
  public native boolean lock();
  public native void unlock();

	// Getters
	public native int getVersion();
	public native long getResetAddress();
	public native long getExceptionAddress();
	public native boolean getBigEndian();
	public native int getLog2DWidth();
	public native int getDCacheSize();
	public native int getICacheSize();
	public native int getHWBreakCount();
	public native int getHWWatchCount();
	public native int getPMCount();
	public native int getPMWidth();

}
