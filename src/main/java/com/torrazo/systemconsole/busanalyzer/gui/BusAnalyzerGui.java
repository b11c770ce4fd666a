/*
 * Builds the bus analyzer desktop tool. The constructor creates the shared SystemManager from the
 * manager and builds the trace control bar from it. initialize then places a SimplePanel around
 * that bar inside a layered pane laid out by TraceLayoutManager. component stays null until
 * initialize has run, so getComponent returns null if it is called earlier.
 */
package com.torrazo.systemconsole.busanalyzer.gui;

import com.torrazo.systemconsole.busanalyzer.IBusAnalyzerManager;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.SimplePanel;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.SystemManager;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceLayoutManager;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class BusAnalyzerGui extends AbstractDesktopEditorTool<ISystemConsole>
{
   private JComponent component;
   private final TraceControlBar traceControlBar;

   public BusAnalyzerGui(IBusAnalyzerManager manager, ISystemConsole sys)
   {
      super(BusAnalyzerStrings.TOOL_NAME.toString());

      // Must come before the next line, because the control bar is created from the system manager
      // this call sets up.
      SystemManager.createSystemManager(manager);
      traceControlBar = TraceControlBar.create(sys, SystemManager.getSystemManager());
   }

   @Override
   public void initialize(IEditor<ISystemConsole> editor)
   {
      super.initialize(editor);

      JComponent simplePanel = new SimplePanel(traceControlBar);

      JLayeredPane layeredPane = new JLayeredPane();
      layeredPane.setLayout(new TraceLayoutManager());
      layeredPane.add(simplePanel);

      component = layeredPane;
   }

   @Override
   public JComponent getComponent()
   {
      return component;
   }

   @Override
   public IDesktopEditor.DockArea getPreferredDockArea()
   {
      return IDesktopEditor.DockArea.CENTER;
   }
}
