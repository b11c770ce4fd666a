/*
 * Wraps a native breakpoint object, created through native calls from an access type, the lower
 * address bits and a count, in the BreakAddress that holds the same address on the Java side. The
 * native handle lives as long as the Java object and is freed when it is finalized.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.internal.core.services.BreakAddress;

@SuppressWarnings("serial")
public class Breakpoint extends BreakAddress 
{
    public enum TYPE
    {
        /**
         * Values are bit flags: READWRITE is 0x30, the OR of WRITE 0x10 and READ 0x20.
         */
        EXECUTE(0x1), WRITE(0x10), READ(0x20), READWRITE(0x30);
        
        private int value;
        
        TYPE(int v)
        {
            value = v;
        }
        
        public int getValue()
        {
            return value;
        }
    };
    
    public enum ACTION
    {
        BREAK(0x1),
        TRIGGER(0x20),        
        TRACE_ON(0x4),
        TRACE_OFF(0x8),        
        TRACE_ME(0x10),       
        GOTOSTATE0(0x10000),
        GOTOSTATE1(0x20000);
        
        
        private int value;
        
        ACTION(int v)
        {
            value = v;
        }
        
        public int getValue()
        {
            return value;
        }
    };
    
    
    static
    {
        // Runs once when the class is initialized, before any constructor can reach the native
        // ctor0.
        Nios2Debug.isNativeLibraryLoaded();
    }
    
    /**
     * Native handle returned by ctor0; passed to dtor0 at finalization and then set to 0.
     */
    long delegate;
    
    public Breakpoint(TYPE type, IAddress addr, int count)
    {
        super(addr);
        // Only the lower value of the address is passed to the native side.
        delegate = ctor0(type.getValue(), addr.getLowerValue(), count);
    }
    
    protected void finalize() throws Throwable
    {
        dtor0(delegate);
        delegate = 0;
        super.finalize();
    }

    boolean hardware;
    public void setHardware(boolean hardware)
    {
        this.hardware = hardware;
    }
    public boolean getHardware()
    {
        return hardware;
    }
    
    protected native long ctor0(int type, long addr, int count);
    protected native void dtor0(long handle);
}
