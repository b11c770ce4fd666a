/*
 * Holds static state shared across the program: host info, persistent data and the UI manager are
 * built once, while architecture and project start null until assigned.
 */
package monitor;

import monitor.host.HostMachineInfo;
import monitor.project.Architecture;
import monitor.project.Project;
import monitor.ui.UIManager;

public class Globals {

	private Globals() {}

	/**
	 * Main assigns this before initializing persistent data, the architecture and the UI manager.
	 */
	public static Architecture gArch = null;
	public static final HostMachineInfo gHost = new HostMachineInfo();
	public static final PersistentData gPersistentData = new PersistentData();
	public static Project gProject = null;
	public static final UIManager gUIManager = new UIManager();

}
