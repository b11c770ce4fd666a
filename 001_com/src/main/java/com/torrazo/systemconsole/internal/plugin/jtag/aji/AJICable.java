package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the IJtagCable interface using native AJI.
 */
public class AJICable extends JtagCable {

    /**
     * AJI cables need custom functionality for their devices
     * 
     * @return A list of JtagDevices on this cable.
     */
    @Override
    protected List<JtagDevice> queryDevices() throws Exception {
    	// Arrays.asList gives a fixed-size view of the array, and a null array from getDevices
    	// throws NullPointerException.
    	JtagDevice devices[]= JTAG.getDevices(this);
    	return Arrays.asList(devices);
    }

	private long delegate;

    
	AJICable(String name) {
		super(name);
	}
}
