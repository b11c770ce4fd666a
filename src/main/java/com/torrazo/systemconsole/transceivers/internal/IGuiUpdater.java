package com.torrazo.systemconsole.transceivers.internal;

/**
 * Used to track whether we are doing an update to the GUI
 */

interface IGuiUpdater {
	boolean isUpdatingGui();
	/**
	 * GuiUpdater only stores the flag; setting it changes nothing else.
	 */
	void setUpdatingGui(boolean updatingGUI);
}
