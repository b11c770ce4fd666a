package com.torrazo.systemconsole.internal.plugin.jtag;

/**
 * The monitor that serializes calls into the native JTAG libraries.
 */
public final class JNILock
{
	private static final JNILock INSTANCE = new JNILock();

	private JNILock()
	{
	}

	public static JNILock getInstance()
	{
		return INSTANCE;
	}
}
