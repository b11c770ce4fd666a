package monitor;

import monitor.project.Nios2;

public class Main {

	private Main() {}

	/**
	 * Startup runs in this order, and any init returning false ends the program before the UI
	 * runs.
	 */
	public static void main(String[] args) {

		// Create the architecture object container
		Globals.gArch = new Nios2();

		// Initialize persistent data
		PersistentData.init();

		// Initialize the architecture
		if (Globals.gArch.init(args) == false)
			return;

		// Initialize the UI manager
		if (Globals.gUIManager.init(args) == false)
			return;

		// Run UI
		if (Globals.gUIManager.run() == false)
			return;

	}

}
