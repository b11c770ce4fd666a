package com.torrazo.systemconsole.jtag;

import com.torrazo.systemconsole.core.ISystemNode;

/**
 * A device on a JTAG chain, as seen by the services built on its nodes.
 */
public interface IJtagDevice
{
	/**
	 * Told when the device is frozen (for example while it is reprogrammed) and thawed again.
	 */
	public interface FreezeListener
	{
		void setFrozen(boolean frozen);
	}

	ISystemNode getNode();

	String getCableName();

	/** Zero-based position of the device in the chain. */
	int getTapPosition();

	boolean isFrozen();

	void addFreezeListener(FreezeListener l);

	void removeFreezeListener(FreezeListener l);

	int getDeviceID();

	String getDeviceName();

	int getIrLength();

	boolean isHubPossible();

	boolean isOkToPublish();
}
