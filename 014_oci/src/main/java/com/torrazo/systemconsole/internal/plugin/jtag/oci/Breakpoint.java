/*
 * Wraps a native breakpoint object. The constructor creates it through the JtagJNI library from a
 * type bit value, the address's lower value and a count, and keeps its handle in delegate.
 * Nios2Debug passes that handle to its native breakpoint calls, and finalization frees it. The
 * hardware flag is only stored here and is read when the breakpoint is inserted.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.binary.types.IAddress;
import com.torrazo.systemconsole.internal.core.services.BreakAddress;

public class Breakpoint extends BreakAddress
{
	static {
		System.loadLibrary("JtagJNI");
	}

	public enum TYPE {
		EXECUTE	(1),
		WRITE		(1<<4),
		READ		(1<<5),
		/**
		 * READWRITE is both access bits together: 0x10 | 0x20 = 0x30.
		 */
		READWRITE(WRITE.getValue() | READ.getValue());
		
		private int value;
		TYPE(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}
	
	public enum ACTION {
		BREAK    	(1<<0),
		TRIGGER  	(1<<5),
		TRACE_ON 	(1<<2),
		TRACE_OFF	(1<<3),
		TRACE_ME  (1<<4),
		GOTOSTATE0(1<<16),
		GOTOSTATE1(1<<17);

		private int value;
		ACTION(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}
	
	long delegate;
	boolean hardware;

	public Breakpoint(TYPE type, IAddress addr, int count)
  {
		super(addr);
		this.delegate = ctor(type.getValue(), addr.getLowerValue(), count);
  }

	protected void finalize() throws Throwable
 	{
		dtor(this.delegate);
		this.delegate = 0;
		super.finalize();
 	}

	public void setHardware(boolean hardware) 
	{
		this.hardware = hardware;
	}
	
	public boolean getHardware() 
	{
		return this.hardware;
	}

	// Native methods
  protected native long ctor(int type, long addr, int action);
	protected native void dtor(long delegate);
}
