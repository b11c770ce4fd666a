/*
 * Locates a JTAG device by IDCODE through the system console's virtual filesystem and opens
 * services on it. autoDetect scans every JTAG device under the connections point, records the
 * distinct cables and the matching devices, then settles selected and selected_blaster. device()
 * runs that detection lazily once, and the two serach methods search the chosen device's subtree
 * for a virtual JTAG node or a memory service. One system console is started on first use and
 * shared by all instances through a static field.
 */
package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.systemconsole.jtag.INodeInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Finds the JTAG device with a given IDCODE among the cables the system console sees, lets the user
 * pick one when several cables have it, and opens its virtual JTAG node or Avalon master.
 */
public class JtagSelect {

    /** Virtual JTAG SLD node: manufacturer and node ID. */
    static final int VJ_MFG = 0x6E;
    static final int VJ_ID = 0x08;
    /**
     * Shared by every instance and set only by console(), after the console has started.
     */
    private static ISystemConsole sysc;

    /** Index of the chosen device among the matching ones; -1 asks the user when there are several. */
    public int selected = -1;
    /** Index of the chosen device's cable among all cables. */
    public int selected_blaster = -1;
    private String title = "Select a cable";
    private int x, y;
    /**
     * Matching devices from the last autoDetect; null until then, which is how device() tells
     * whether detection has run.
     */
    private List<IJtagDevice> found;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Lists the devices with this IDCODE and chooses one.
     */
    public void autoDetect(String idcode) throws Exception {
        ISystemFilesystem fs = console().getVirtualFilesystem();
        // Long.decode accepts hex such as 0x..., and the cast keeps the low 32 bits, so an IDCODE
        // with the top bit set, e.g. 0xFFFFFFFF, becomes -1 and still compares equal to the int
        // device ID.
        int id = (int) (long) Long.decode(idcode);
        List<IJtagDevice> devices = new ArrayList<IJtagDevice>();
        List<String> cables = new ArrayList<String>();
        // Every JTAG device adds its cable, matching or not, so selected_blaster indexes cables in
        // discovery order.
        for (ISystemNode n : fs.findDescendantsByType(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections), IJtagDevice.class)) {
            IJtagDevice d = n.getInterface(IJtagDevice.class);
            if (!cables.contains(d.getCableName())) {
                cables.add(d.getCableName());
            }
            if (d.getDeviceID() == id) {
                devices.add(d);
            }
        }
        if (devices.isEmpty()) {
            throw new Exception("No device with IDCODE " + idcode + " found on " + cables.size() + " cable(s)");
        }
        // A preset selected that is valid for this scan is kept; a preset of 2 with only two
        // matches is out of range and is replaced by 0 for a single match, otherwise by the user's
        // choice.
        if (selected < 0 || selected >= devices.size()) {
            selected = devices.size() == 1 ? 0 : ask(devices);
        }
        found = devices;
        selected_blaster = cables.indexOf(devices.get(selected).getCableName());
    }

    /**
     * Opens the virtual JTAG node with instance inst on the chosen device (overlays 0-3).
     */
    public IJtagChannel serachVJ_direct(String idcode, String inst) throws Exception {
        ISystemNode dev = device(idcode);
        int instance = Integer.parseInt(inst.trim());
        for (ISystemNode n : console().getVirtualFilesystem().findDescendantsByType(dev, INodeInfo.class)) {
            INodeInfo info = n.getInterface(INodeInfo.class);
            // A node matches only when manufacturer, node ID and the parsed instance all agree;
            // the first such node is opened.
            if (info.getManufacturerID() == VJ_MFG && info.getNodeID() == VJ_ID && info.getInstanceID() == instance) {
                List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>();
                // One claim per overlay 0 to 3 is collected and passed to the factory in a single
                // create call.
                for (int overlay = 0; overlay < 4; overlay++) {
                    claims.add(new IJtagChannelFactory.JtagClaim(overlay, false));
                }
                return n.getInterface(IJtagChannelFactory.class).create(claims);
            }
        }
        throw new Exception("Virtual JTAG instance " + inst + " not found on " + dev.getName());
    }

    /**
     * Returns the Avalon master of the chosen device whose memory starts with product and board.
     */
    public IMemoryService serachAVMM3(String target, int product, int board) throws Exception {
        ISystemNode dev = device(target);
        for (ISystemNode n : console().getVirtualFilesystem().findDescendantsByType(dev, IMemoryService.class)) {
            IMemoryService mem = n.getInterface(IMemoryService.class);
            // Eight bytes are read from address 0: two ints at offsets 0 and 4, in the service's
            // own byte order, compared with product and board; a short read skips this master.
            ByteBuffer buff = ByteBuffer.allocate(8);
            buff.order(mem.getByteOrder());
            if (mem.readMemory(mem.createAddress(0L), buff, 8) == 8 && buff.getInt(0) == product && buff.getInt(4) == board) {
                return mem;
            }
        }
        throw new Exception("No Avalon master for product " + product + ", board " + board + " on " + dev.getName());
    }

    private ISystemNode device(String idcode) throws Exception {
        // Detection runs once per instance; afterwards the idcode argument is not consulted and
        // the earlier choice is reused.
        if (found == null) {
            autoDetect(idcode);
        }
        return found.get(selected).getNode();
    }

    private int ask(List<IJtagDevice> devices) throws Exception {
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            // Entries are numbered from 1 so two devices with the same cable and device name stay
            // distinct when the choice is matched back to an index.
            names[i] = (i + 1) + ": " + devices.get(i).getCableName() + " / " + devices.get(i).getDeviceName();
        }
        JOptionPane pane = new JOptionPane("Select the target", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        pane.setSelectionValues(names);
        pane.setInitialSelectionValue(names[0]);
        JDialog dialog = pane.createDialog(title);
        dialog.setLocation(x, y);
        // The dialog from createDialog is modal, so this blocks until the user closes it.
        dialog.setVisible(true);
        dialog.dispose();
        for (int i = 0; i < names.length; i++) {
            // Only OK with a listed selection returns an index; Cancel or closing the window falls
            // through to the exception.
            if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) && names[i].equals(pane.getInputValue())) {
                return i;
            }
        }
        throw new Exception("No cable selected");
    }

    private static synchronized ISystemConsole console() throws Exception {
        if (sysc == null) {
            ISystemConsole s = SystemConsoleProvider.createDefault();
            if (s == null) {
                throw new Exception("System console not available");
            }
            s.getVirtualFilesystem().getRoot().putInterface(String[].class, new String[]{"jtagselect"});
            s.start(true);
            // The first filesystem search then runs only after the console's pending tasks have
            // finished.
            s.waitForCurrentTasksToComplete();
            // Stops the console when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
            // Assigned only after start succeeds, so a failed start is tried again on the next
            // call.
            sysc = s;
        }
        return sysc;
    }
}
