/*
 * Describes the hub controller as a fixed JTAG device for the system node. The cable name is the
 * node's path, read once at construction, and the TAP position is 0. The IR length and device ID
 * are constants. The device is never frozen, ignores freeze listeners, and always allows hub
 * detection and publishing.
 */
package com.torrazo.systemconsole.sldhubchannel;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.jtag.IJtagDevice;

class SldHubChannelJtagDevice implements IJtagDevice {

	private final String cableName;
	private final ISystemNode theNode;
	private final String deviceName = "Sld Hub Controller System";
	private final int irLength = 10;
	private final int deviceID = 0xDD;

	public SldHubChannelJtagDevice(ISystemNode node) {
		this.theNode = node;
		this.cableName = theNode.getPath();
	}

	@Override
	public ISystemNode getNode() {
		return theNode;
	}

	public String getCableName() {
		return cableName;
	}

	@Override
	public int getTapPosition() {
		return 0;
	}

	
	public boolean isFrozen() {
		return false;
	}

	public void addFreezeListener(FreezeListener l) {
	}

	public void removeFreezeListener(FreezeListener l) {
	}

	public int getDeviceID() {
		return deviceID;	
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	public int getIrLength() {
		return irLength;
	}

	public boolean isHubPossible() {
		return true;
	}

	public boolean isOkToPublish() {
		return true;
	}

}
