/*
 * Shows one transceiver link's GUI panel as a desktop editor tool docked in the centre area. The
 * constructor only stores the debug link, the two channels and the removable flag. The panel is
 * built in initialize, so getComponent returns null until initialize has run.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;

public class TransceiverLinkGuiEditor extends AbstractDesktopEditorTool<ISystemConsole> {
	private TransceiverLinkGui gui = null;
	private TransceiverChannelTX channelTx = null;
	private TransceiverChannelRX channelRx = null;
	private TransceiverDebugLink debugLink = null;
	private boolean isRemovable;

	public TransceiverLinkGuiEditor(String name, TransceiverDebugLink debugLink, TransceiverChannelTX channelTx, TransceiverChannelRX channelRx, boolean isRemovable) {
		super(name);
		this.debugLink = debugLink;
		this.channelTx = channelTx;
		this.channelRx = channelRx;
		this.isRemovable = isRemovable;
	}

	@Override
	public JComponent getComponent() {
		return gui;
	}

	@Override
	public void initialize(IEditor<ISystemConsole> editor) {
		super.initialize(editor);
		// The panel is created after super.initialize has received the editor, because getModel is
		// what supplies its first constructor argument.
		gui = new TransceiverLinkGui(getModel(), debugLink, channelTx, channelRx, isRemovable);
	}

	@Override
	public IDesktopEditor.DockArea getPreferredDockArea() {
		return IDesktopEditor.DockArea.CENTER;
	}
}
