/*
 * Gives Java access to the native JTAG debug library: it loads the library, opens a handle for a
 * given chain, instance and device, and exposes native calls for debug mode, stepping, registers,
 * memory, breakpoints and hardware queries. The public register and memory methods choose between
 * two native entry points: a direct buffer is passed with its position, and a heap buffer is
 * passed as its backing array with arrayOffset plus position. Stop reasons come from the native
 * side as integer codes and are turned into IProcessorService.StopReason values. The package's
 * Nios2Callable implementations call these methods one operation at a time.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.services.IProcessorService;

import java.nio.ByteBuffer;

/**
 * Main access into the OCI bridge.
 * <p>
 * Buffers passed to the register and memory methods may be either direct
 * or array-backed; each kind is handed to its own native entry point.
 */
class Nios2Debug {
    static {
       // Runs once when the class is first initialized, so every native method below can be
       // linked; if the library cannot be found, class initialization fails.
       System.loadLibrary("JtagJNI");
    }

    /**
     * Static factory implemented natively; it is the way a handle is obtained before any instance
     * method is called.
     */
    static public native Nios2Debug open(String chain, int instance, int device) throws Nios2DebugException;
    /**
     * A single debug operation that may throw Nios2DebugException; the callables in this package
     * implement it, and Nios2CallableWrapper adapts it to a standard Callable.
     */
    static interface Nios2Callable<V> { public V call() throws Nios2DebugException; }

    private long delegate;
    public native void setup() throws Nios2DebugException;
    public native void enterDebugMode() throws Nios2DebugException;
    public native void leaveDebugMode() throws Nios2DebugException;
    public native boolean inDebugMode();
    public native void resetAndEnterDebugMode() throws Nios2DebugException;
    public IProcessorService.StopReason getStopReason() {
        int id = _getStopReason();
        // Codes 0 to 5 map one to one onto the stop reasons below; for example, a native code of 3
        // gives STOP_SINGLESTEP.
        switch (id) {
            case 0: return IProcessorService.StopReason.STOP_USER;
            case 1: return IProcessorService.StopReason.STOP_BREAK;
            case 2: return IProcessorService.StopReason.STOP_WATCH;
            case 3: return IProcessorService.StopReason.STOP_SINGLESTEP;
            case 4: return IProcessorService.StopReason.STOP_INTERCEPT;
            case 5: return IProcessorService.StopReason.STOP_FINISHED;
        }
        // Code -1 means the core has not stopped.
        if(id == -1) {
            return IProcessorService.StopReason.RUNNING;
        }
        // Any other code has no mapping, so callers must be ready for a null result.
        return null;
    }
    private native int _getStopReason();
    public native void singleStep(boolean interrupts) throws Nios2DebugException;
    public native int getRegisterID(long registerNum, long bits);

    /**
     * The Java side never moves the buffer's position or limit; the native code receives only the
     * starting offset and the bit width.
     */
    public void readRegister(int regid, ByteBuffer data, int bits) throws Nios2DebugException {
        if(data.isDirect()) {
            readRegisterDirect(regid, data, data.position(), bits);
        } else {
            // array() needs a writable array-backed buffer; for a slice with arrayOffset 16 and
            // position 4, the native code starts at array index 20.
            readRegisterIndirect(regid, data.array(), data.arrayOffset() + data.position(), bits);
        }
    }
    private native void readRegisterDirect(int regid, ByteBuffer data, int offset, int bits) throws Nios2DebugException;
    private native void readRegisterIndirect(int regid, byte[] data, int offset, int bits) throws Nios2DebugException;
    public void writeRegister(int regid, ByteBuffer data, int bits) throws Nios2DebugException {
        if(data.isDirect()) {
            writeRegisterDirect(regid, data, data.position(), bits);
        } else {
            writeRegisterIndirect(regid, data.array(), data.arrayOffset() + data.position(), bits);
        }
    }
    private native void writeRegisterDirect(int regid, ByteBuffer data, int offset, int bits) throws Nios2DebugException;
    private native void writeRegisterIndirect(int regid, byte[] data, int offset, int bits) throws Nios2DebugException;

    public native void initCPUCache() throws Nios2DebugException;

    /**
     * Unlike the other memory methods, this one returns the int produced by the native read,
     * whichever path is taken.
     */
    public int readMemory(long address, ByteBuffer data, int n) throws Nios2DebugException {
        if(data.isDirect()) {
             return readMemoryDirect(address, data, data.position(), n);
        } else {
             return readMemoryIndirect(address, data.array(), data.arrayOffset() + data.position(), n);
        }
    }
    private native int readMemoryDirect(long address, ByteBuffer data, int offset, int n) throws Nios2DebugException;
    private native int readMemoryIndirect(long address, byte[] data, int offset, int n) throws Nios2DebugException;
    public void writeMemory(long address, ByteBuffer data, int n) throws Nios2DebugException {
        if(data.isDirect()) {
            writeMemoryDirect(address, data, data.position(), n);
        } else {
            writeMemoryIndirect(address, data.array(), data.arrayOffset() + data.position(), n);
        }
    }
    private native void writeMemoryDirect(long address, ByteBuffer data, int offset, int n) throws Nios2DebugException;
    private native void writeMemoryIndirect(long address, byte[] data, int offset, int n) throws Nios2DebugException;
    /**
     * Uses the same direct or array dispatch as readMemory but returns nothing.
     */
    public void readMemoryCached(long address, ByteBuffer data, int n) throws Nios2DebugException {
        if(data.isDirect()) {
            readMemoryCachedDirect(address, data, data.position(), n);
        } else {
            readMemoryCachedIndirect(address, data.array(), data.arrayOffset() + data.position(), n);
        }
    }
    private native void readMemoryCachedDirect(long address, ByteBuffer data, int offset, int n) throws Nios2DebugException;
    private native void readMemoryCachedIndirect(long address, byte[] data, int offset, int n) throws Nios2DebugException;

    /**
     * Enables the breakpoint through its native delegate handle; a zero id from the native call
     * counts as failure.
     */
    public boolean insertBreakpoint(Breakpoint b) {
        int id = enableBreakpoint(b.delegate, b.getHardware());
        return (id != 0);
    }

    public boolean removeBreakpoint(Breakpoint b) {
        int id = findBreakpoint(b.delegate);
        // A zero id means no matching breakpoint was found, so disableBreakpoint is skipped and
        // false is returned.
        if(id != 0) {
            return disableBreakpoint(id);
        }

        return false;
    }

    private native int  enableBreakpoint(long delegate, boolean hardware);
    private native int  findBreakpoint(long delegate);

    private native boolean disableBreakpoint(int id);

    /// PUBLIC NATIVE FUNCTIONS USED HERE
    public native void close();
    public native void setMonitorDebug(boolean debug);
    public native String getInfoChain();
    public native int getInfoDevice();
    public native int getInfoInstance();
    public native boolean lock();
    public native void unlock();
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
