/*
 * Desktop tool that shows a TraceTableViewPanel in the centre dock area. initialize builds the
 * panel from the console, so getComponent returns null before initialize runs. The other overrides
 * only delegate to the superclass.
 */
package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.gui.desktop.AbstractSystemConsoleTool;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;

import javax.swing.JComponent;

public class TraceTableViewTool extends AbstractSystemConsoleTool {

	private TraceTableViewPanel view;
	private ISystemConsole sys;

	public TraceTableViewTool(String name, ISystemConsole sys) {
		super(name);
		this.sys = sys;
	}

	@Override
	public void setDesktopEditor(IDesktopEditor<ISystemConsole> editor) {
		super.setDesktopEditor(editor);
	}


	@Override
	public void initialize(IEditor<ISystemConsole> editor) {
		super.initialize(editor);
		// A fresh panel is built on each initialize, and it replaces any earlier one.
		view = new TraceTableViewPanel(sys);
		setPreferredArea(IDesktopEditor.DockArea.CENTER);
	}


	@Override
	public JComponent getComponent() {
		return view;
	}
	
	@Override
	public void toolClosed() {
		super.toolClosed();
	}
	
	@Override
	public void toolAdded() {
		super.toolAdded();
	}
}
