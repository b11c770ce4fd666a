/*
 * Programs a JTAG device with a SOF file by running quartus_pgm as a child process, and publishes
 * itself on its node as the IDeviceProgram service. programDevice freezes the device, builds the
 * command from the parent cable name and the device's tap position, and echoes the tool's merged
 * output to standard output. It then thaws the device and asks the console to refresh connections
 * before it reports a failed exit code.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.internal.core.services.ConnectionsMessageForwarder;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.utilities.QuartusPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class SofProgrammer extends ChannelService implements IDeviceProgram {
    private final JtagDevice jtagDevice;

    public SofProgrammer(JtagDevice jtagDevice) {
        super(jtagDevice);
        this.jtagDevice = jtagDevice;
        this.node.putInterface(IDeviceProgram.class, this);
    }

    private ProcessBuilder createSofDownloadCommand(File sofFile) {
        String cableName;
        // The cable name comes from the parent node's JtagCable when one is attached, otherwise
        // from the parent node's own name.
        JtagCable jtagCable = this.node.getParent().getInterface(JtagCable.class);
        if (jtagCable == null) {
            cableName = this.node.getParent().getName();
        } else {
            cableName = jtagCable.getCableName();
        }
        String cable = String.format("--cable=%s", cableName);
        // The device index is the tap position plus one, so a device at tap position 0 gives
        // "--operation=p;/abs/file.sof@1".
        String operation = String.format("--operation=p;%s@%d", sofFile.getAbsolutePath(), this.node.getInterface(IJtagDevice.class).getTapPosition() + 1);
        String binDir = QuartusPlatform.getQuartusBinDir();
        ProcessBuilder pb = new ProcessBuilder(binDir + "/quartus_pgm", "--no_banner", "--mode=jtag", cable, operation);
        // Merging stderr into stdout lets the single read loop drain all output, so the child
        // cannot stall on a full error pipe.
        pb.redirectErrorStream(true);
        return pb;
    }

    @Override
    public void programDevice(File sofFile) throws Exception {
        int exit;
        if (!sofFile.exists()) {
            throw new Exception("File doesn't exist: " + sofFile);
        }
        // Freeze and thaw bracket the whole external run. Thaw sits in the outer finally, so it
        // also runs when the process fails to start or reading throws.
        this.jtagDevice.freeze();
        try {
            ProcessBuilder pb = this.createSofDownloadCommand(sofFile);
            Process process = pb.start();
            try {
                InputStream in = process.getInputStream();
                try {
                    int ch;
                    while ((ch = in.read()) != -1) {
                        System.out.print((char)ch);
                        System.out.flush();
                    }
                }
                catch (IOException e1) {
                    Logger logger = this.node.getInterface(Logger.class);
                    logger.severe(e1.getMessage());
                }
                // waitFor is reached only after the output hits end of stream or a read error has
                // been logged.
                exit = process.waitFor();
            }
            finally {
                process.getOutputStream().close();
                process.getInputStream().close();
                process.destroy();
            }
        }
        finally {
            this.jtagDevice.thaw();
        }

        // The refresh is sent whenever a console exists, even after a failed run, and before the
        // exit code is checked.
        ISystemConsole console = this.node.getInterface(ISystemConsole.class);
        if (console != null) {
            ConnectionsMessageForwarder.sendMessage(console, ConnectionsMessageForwarder.Message.REFRESH);
        }
        if (exit != 0) {
            throw new Exception("Unable to load the sof: " + sofFile);
        }
        if (console == null) {
            throw new IllegalStateException("Can't find the System Console model");
        }
    }

    protected void closeService() {
    }

    protected void openService() throws Exception {
    }

    public Class<? extends IChannelService> getFlavor() {
        return IDeviceProgram.class;
    }
}
