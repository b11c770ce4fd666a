/*
 * Holds one flag that callers set while they update the GUI and read to recognise such updates.
 */
package com.torrazo.systemconsole.transceivers.internal;

class GuiUpdater implements IGuiUpdater {
	boolean updatingGui = false;
	
	@Override
	public boolean isUpdatingGui() {
		return updatingGui;
	}

	@Override
	public void setUpdatingGui(boolean updatingGui) {
		this.updatingGui = updatingGui;
	}
}
