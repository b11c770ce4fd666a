/*
 * Models one device on a cable, keyed by the name string the SLD layer reports. queryNodes opens
 * an SLD hub for that name on the parent's cable, collects info for each node, tags each with a
 * TAP index parsed from the name, then closes the hub. getDeviceID and getDeviceName parse other
 * parts of the same name.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.sld;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * A jtag device that uses an SLD hub.
 * 
 */
class SLDDevice extends JtagDevice {
    /**
     * The name of the device, as reported by the SLD API.
     */
    private String sldName;

    /**
     * Construct a new SLDDevice object with the given sld name.
     * 
     * @param sldName
     *            The sld name.
     */
    SLDDevice(String sldName) {
        this.sldName = sldName;
    }

    @Override
    protected List<NodeInfo> queryNodes() throws Exception {
        List<NodeInfo> nodes = new LinkedList<NodeInfo>();

        JtagCable cable = getParent().getInterface(JtagCable.class);
        int hub = SLD.hubOpen(cable.getCableName(),sldName);
        // The finally block closes the hub even when counting or reading nodes throws.
        try {
            int n = SLD.hubGetNumberOfNodes(hub);
            for (int i = 0; i < n; i++) {
                NodeInfo info = SLD.hubGetNodeInfo(hub, i);
                setTapPosition(sldName, info);
                nodes.add(info);
            }
        } finally {
            SLD.hubClose(hub);
        }

        return nodes;
    }

    
    private void setTapPosition(String name, NodeInfo info) {        
        int atIndex = name.indexOf("@");
        if (atIndex!= 0)
        	return;
        String[] split = sldName.substring(atIndex + 1).split(":");
        if (split.length < 2)
        	return;
    	try{
    		int tapIndex = Integer.parseInt(split[0]);
    		if (tapIndex < 0 || tapIndex > 255)
    			return;
    		setTapIndex(info, tapIndex - 1);
    	} catch (NumberFormatException e){
    		// do nothing
    	}
    }

    @Override
    public int getDeviceID() {
        long id = 0;
        int start = sldName.indexOf("(0x");
        int end = sldName.indexOf(')');
        if (start >= 0 && end >= 0) {
            // Skip the "(0x" prefix before parsing the hex digits
            String hexID = sldName.substring(start + 3, end);
            // Parsing as a long and then casting accepts IDs with the top bit set, so
            // "(0xFFFFFFFF)" gives -1; a name lacking "(0x" or ')' yields 0.
            id = Long.parseLong(hexID, 16);
        }
        return (int) id;
    }

    @Override
    public String getDeviceName() {
        String device_name = null;
        int start = sldName.indexOf(':');
        int end = sldName.indexOf('(');
        // For "@1: DEV (0x1A)" this yields "DEV"; without both ':' and '(' the result is null.
        if (start >= 0 && end >= 0) {
            device_name = sldName.substring(start+1,end).trim();
        }
        return device_name;
    }
    

    @Override
    public String toString() {
        return sldName;
    }
}
