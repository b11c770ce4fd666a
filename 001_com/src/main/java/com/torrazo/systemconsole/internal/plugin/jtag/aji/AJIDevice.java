/*
 * A JTAG device on an AJI cable that asks the JTAG layer for the nodes at its tap position, and
 * reports its stored ID, instruction length, features and name.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implement a JTAG device for AJI
 */
public class AJIDevice extends JtagDevice {

    private int device_id;
    private int instruction_length;
    private int features;

    private String device_name;

    @Override
    protected List<NodeInfo> queryNodes() throws Exception {
        // The cable is looked up in this device's own interface table.
        JtagCable cable = getInterface(JtagCable.class);
        int tapPosition = getTapPosition();
        NodeInfo nodes[] = JTAG.getNodes(cable, tapPosition);
        // A null answer becomes an empty list, so callers never get null.
        if (nodes == null) {
            List<NodeInfo> none = Collections.emptyList();
            return none;
        }
        return Arrays.asList(nodes);
    }

    @Override
    public int getDeviceID() {
        return device_id;
    }

    public int getInstructionLength() {
        return instruction_length;
    }

    public int getFeatures() {
        return features;
    }

    @Override
    public String getDeviceName() {
        return device_name;
    }

    @Override
    public String toString() {
        // Tap position 0, name "D" and ID -1 give "@1: D (0xFFFFFFFF)"; the ID always prints as
        // eight hex digits.
        String nm = "@" + (getTapPosition() + 1) + ": " + device_name + " (0x" + String.format("%08X", 0xFFFFFFFFL & (long) device_id)
                + ")";
        return nm;
    }
}
