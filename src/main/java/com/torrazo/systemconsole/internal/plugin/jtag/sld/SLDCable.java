/*
 * Lists the devices on this cable by asking the native SLD layer for the device names on the
 * cable's chain and wrapping each one as an SLDDevice, in the order returned.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.sld;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A cable as seen through the SLD interface.
 */
class SLDCable extends JtagCable
{
	SLDCable(String name)
	{
		super(name);
	}

	@Override
	protected List<JtagDevice> queryDevices() throws Exception
	{
		List<JtagDevice> devices = new ArrayList<JtagDevice>();
		for (String device : SLD.getDevices(getCableName()))
			devices.add(new SLDDevice(device));
		return devices;
	}
}
