/*
 * Adds a Tools menu with one action that opens a new trace table view each time it is chosen. A
 * counter kept on this instance numbers the views: the first is "Trace Table", then "Trace Table
 * 1", "Trace Table 2" and so on. Each new tool is added to the desktop editor and made active.
 */
package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.gui.desktop.AbstractSystemConsoleTool;
import com.torrazo.systemconsole.trace.gui.datasource.TraceDataSourceControlPanel;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

public class TraceViewMenu extends AbstractSystemConsoleTool {

	/**
	 * TRACE_TABLE_TITLE is also the start of the settings dialog's title.
	 */
	static String TRACE_TABLE_TITLE = "Trace Table";
	private TraceDataSourceControlPanel ctrl;
	private static String TITLE = "Trace";
	private static String TABLE_VIEW_MENU_ENTRY = TITLE + " Table View";
	private static String DATA_SRC_CTRL = "Data Source (Dev tool)";

	private final ISystemConsole sys;

	int count = 0;
	
	private final static boolean DEV_MODE= false;
	
	public TraceViewMenu(ISystemConsole sys) {
		super(TITLE + " Menu");
		this.sys = sys;
	}

	@Override
	public List<JMenu> getMenus() {
		JMenu tools = new JMenu("Tools");

		tools.add(new AbstractAction(TABLE_VIEW_MENU_ENTRY){
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {

				// The name is chosen before count is incremented, so the first view has no number.
				String name = count == 0 ? TRACE_TABLE_TITLE : TRACE_TABLE_TITLE + " " + count;
				TraceTableViewTool tableViewTool = new TraceTableViewTool(name, sys);
				count++;
				
				// The tool was just created, so this check decides whether addTool runs before
				// requestActive.
				if (! tableViewTool.isShowing() ) {
					getDesktopEditor().addTool(tableViewTool);
				}
				
				getDesktopEditor().requestActive(tableViewTool);
			}
		});

		// The list is a singleton, so callers cannot add to it.
		return Collections.singletonList(tools);
	}
}
