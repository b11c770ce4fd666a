/*
 * Programs the device behind a system node from a file by running the quartus_pgm command over
 * JTAG, and registers itself on that node as its IDeviceProgram service. programDevice checks the
 * file and drops the node's children. It then runs the command from createSofDownloadCommand,
 * echoes its output and waits for it to exit. Only on exit code 0 does it ask the node's
 * IJtagDevice to load its nodes again.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Program a device with a SOF file.
 * 
 * 
 */
public class SofProgrammer extends ChannelService implements IDeviceProgram {

	public SofProgrammer(ISystemNode node) {
		super(node);
		node.putInterface(IDeviceProgram.class, this);
	}


	@Override
	protected void closeService() {
	}


	@Override
	protected void openService() throws Exception {
	}


	/**
	 * The cable is the parent's JtagCable name when the parent has one, else the parent node's own
	 * name. The tap position is 0-based but the @ index is 1-based, so tap 0 and /tmp/a.sof give
	 * "--operation=p;/tmp/a.sof@1".
	 */
	protected ProcessBuilder createSofDownloadCommand(File f) {
		String cable;

		JtagCable jc= node.getParent().getInterface(JtagCable.class);
		if (jc==null) {
			cable= node.getParent().getName();
		} else {
			cable= jc.getCableName();
		}
		String cableArg= String.format("--cable=%s", cable);
		String fileArg= String.format("--operation=p;%s@%d", f.getAbsolutePath(), node.getInterface(IJtagDevice.class).getTapPosition() + 1);
		
		String args[] = { "quartus_pgm", "--no_banner", "--mode=jtag", cableArg, fileArg };
		ProcessBuilder pb = new ProcessBuilder(args);
		// Merging stderr into stdout lets the single read loop drain both streams, so the tool
		// cannot stall on a full error pipe.
		pb.redirectErrorStream(true);
		return pb;
	}
	
	
	@Override
	public Class<? extends IChannelService> getFlavor() {
		return IDeviceProgram.class;
	}

	@Override
	public void programDevice(File f) throws Exception {
		if (!f.exists()) {
			throw new Exception("File doesn't exist: " + f);
		}
		// remove the old nodes.
		node.removeChildren(node.getChildren());

		// build and start the process.
		ProcessBuilder pb = createSofDownloadCommand(f);
		Process sofLoader = pb.start();
		int exit;
		try {
			// echo the output of the process to stdout.
			InputStream in = sofLoader.getInputStream();
			try {
				int c = -1;
				while ((c = in.read()) != -1) {
					System.out.print((char) c);
					System.out.flush();
				}
			} catch (IOException e) {
				Logger l = node.getInterface(Logger.class);
				l.severe(e.getMessage());
			}
			// a non-zero exit code means the .sof download failed.
			exit = sofLoader.waitFor();
		} finally {
			sofLoader.getOutputStream().close();
			sofLoader.getInputStream().close();
			sofLoader.destroy();
		}
		// On failure the children stay removed, since loadNodes is only reached on exit code 0.
		if (exit != 0) {
			throw new Exception("Unable to load the sof: " + f);
		}

		// now, reload the devices, and let them know about the new nodes.
		node.getInterface(IJtagDevice.class).loadNodes();
	}


}
