/*
 * Wraps a transceiver debug link as a desktop editor tool. It builds the link's property panel
 * once at construction, returns that same panel as its component, and asks to be docked in the
 * centre area.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;

public class IntrospectedLinkEditor extends AbstractDesktopEditorTool<ISystemConsole>
{
	IntrospectedLink panel = null;

	public IntrospectedLinkEditor(String name, ITransceiverDebugLink link)
	{
		super(name);

		panel = new IntrospectedLink(link);
	}

	@Override
	public JComponent getComponent()
	{
		return panel;
	}

	@Override
	public IDesktopEditor.DockArea getPreferredDockArea()
	{
		return IDesktopEditor.DockArea.CENTER;
	}
}
