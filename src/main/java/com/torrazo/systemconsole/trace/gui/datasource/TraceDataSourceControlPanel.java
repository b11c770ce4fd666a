/*
 * Desktop tool that shows the trace data source panel in the center dock area. The panel is built
 * in initialize, so getComponent returns null before initialize runs. The other overrides only
 * delegate to the base class.
 */
package com.torrazo.systemconsole.trace.gui.datasource;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.gui.desktop.AbstractSystemConsoleTool;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;

import javax.swing.JComponent;

public class TraceDataSourceControlPanel extends AbstractSystemConsoleTool {

    private DataSourceView view;
    private final ISystemConsole sys;

    /**
     * Constructor.
     *
     * @param name tool name
     * @param sys System Console instance
     */
    public TraceDataSourceControlPanel(String name, ISystemConsole sys) {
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
        // Building the view also starts its producer thread, which stays idle until Start is
        // pressed.
        view = new DataSourceView(sys);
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
