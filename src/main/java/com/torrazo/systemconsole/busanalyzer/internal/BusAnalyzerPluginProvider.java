/*
 * Plugs the bus analyzer into the console. install registers a default provider factory and one
 * keyed to "altera_trace_stats_gatherer.capture", adds a decoder factory, creates the manager,
 * puts a desktop tool node with a Tools menu entry in place and then reads the startup switches.
 * showBusAnalyzer creates the GUI once. The first time, it installs the GUI on that tool node in a
 * MUTATOR task and activates it; after that, it adds the GUI back to the editor and activates it
 * there. addInitialNodes installs the manager service when the filesystem is first built.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IBusAnalyzerManager;
import com.torrazo.systemconsole.busanalyzer.gui.BusAnalyzerGui;
import com.torrazo.systemconsole.busanalyzer.gui.BusAnalyzerStrings;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.trace.database.internal.TraceDecoderBroker;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;
import com.torrazo.ui.components.ActionWithShortcuts;
import com.torrazo.utilities.AltArgs;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class BusAnalyzerPluginProvider extends SystemPluginProvider implements ISystemNodeProvider {
	private boolean installed;
    private BusAnalyzerGui busAnalyzerGui = null;
    private IBusAnalyzerManager manager = null;
	/**
	 * checkStartupArguments sets it to true when the useoldip switch is present; nothing in this
	 * class sets it back.
	 */
	public static boolean USE_OLD_IP = false;
	
	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void install(final ISystemConsole sys) throws Exception {
        // BusAnalyzerManager.createProviders builds providers through ProviderCreator, so these
        // factories must be registered before capture starts.
        ProviderCreator.setDefaultFactory(new DefaultProviderFactory());
        ProviderCreator.registerFactory("altera_trace_stats_gatherer.capture", new StatsProviderFactoryFactory());

        TraceDecoderBroker broker = TraceDecoderBroker.getInstance(sys);
        broker.addFactory(new StatsGatherDecoderFactory());
        manager = new BusAnalyzerManager(sys);
        
        // The GUI components are installed before the startup switches are read, because
        // SHOW_AT_STARTUP leads to showBusAnalyzer, which looks up the tool node by TOOL_NAME on
        // the desktop.
        installGuiComponents(sys);
        
        checkStartupArguments(sys);
        
        installed = true;		
	}
	
	private void checkStartupArguments(final ISystemConsole sys){
		// The console arguments are read from a String[] interface on the filesystem root.
		// Switches not used by SystemConsoleArguments are parsed with AltArgs, and an absent
		// switch counts as false.
		String[] args = (sys.getVirtualFilesystem().getRoot()).getInterface(String[].class);

		SystemConsoleArguments arguments = new SystemConsoleArguments(args);
		AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());
		if (leftOverArguments.getSwitchBoolean("useoldip",false)){
			USE_OLD_IP=true;
			
		}
		if (leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.busanalyzer.SHOW_AT_STARTUP", false)) {
                        showBusAnalyzer(sys);
                    }

	}
	
	@Override
	public void uninstall(ISystemConsole sys) throws Exception {
		// Only the flag is cleared; the registered factories and the desktop node stay in place.
		installed = false;
	}
	
	private void installGuiComponents( final ISystemConsole sys){
        ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);

        // This node's first tool only adds the Tools menu with the launch item. showBusAnalyzer
        // later replaces the IDesktopEditorTool interface on this same node with the real GUI.
        SystemNode TransceiverGuiNode = new SystemNode(BusAnalyzerStrings.TOOL_NAME.toString());

        TransceiverGuiNode.putInterface(IDesktopEditorTool.class, new AbstractDesktopEditorTool<ISystemConsole>(
                BusAnalyzerStrings.TOOL_NAME.toString()) {

            @Override
            public void initialize(final IEditor<ISystemConsole> editor) {
                super.initialize(editor);
                JMenu toolsMenu = new JMenu(BusAnalyzerStrings.TOOLS_MENU_NAME.toString());

                JMenuItem launchChannelManager = new JMenuItem();
                launchChannelManager.setAction(new ActionWithShortcuts(BusAnalyzerStrings.TOOL_START_MENU_NAME
                        .toString(), BusAnalyzerStrings.TOOL_START_MENU_MNEMONIC.toString(),
                        BusAnalyzerStrings.TOOL_START_MENU_ACCELERATOR.toString()) {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                    	showBusAnalyzer(sys);
                    }
                });
                toolsMenu.add(launchChannelManager);
                addMenu(toolsMenu);
            }

        });

        desktopNode.addChild(TransceiverGuiNode);

	}
	
	void showBusAnalyzer(final ISystemConsole sys) {
		// The GUI is created once and reused by later calls, whether they come from the menu or
		// from startup.
		if (busAnalyzerGui == null) {
			busAnalyzerGui = new BusAnalyzerGui(manager, sys);
		}
    	IDesktopEditor<ISystemConsole> editor = busAnalyzerGui.getDesktopEditor();
    	// With no editor yet, the tool interface is swapped on the desktop node inside a MUTATOR
    	// task, and activation is then queued on the Swing event thread, which runs after the node
    	// has been updated.
    	if (editor == null) {
    	    sys.addTask(new SystemTask(TaskPriority.MUTATOR) {

                @Override
                public void run() {
                    ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
                    SystemNode TransceiverGuiNode = (SystemNode) desktopNode.getChildByName(BusAnalyzerStrings.TOOL_NAME.toString());

                    TransceiverGuiNode.putInterface(IDesktopEditorTool.class, busAnalyzerGui);
                    desktopNode.addChild(TransceiverGuiNode);
                    
                    SwingUtilities.invokeLater(new Runnable() {
                        
                        @Override
                        public void run() {
                            busAnalyzerGui.getDesktopEditor().requestActive(busAnalyzerGui);
                        }
                    });
                }
    	        
    	    });
    	} else {
    	    // With an editor already present, the GUI is added back only if it is not showing, so
    	    // it is not added twice before it is activated.
    	    if (!busAnalyzerGui.isShowing()) {
    	        editor.addTool(busAnalyzerGui);
    	    }
    	    editor.requestActive(busAnalyzerGui);
    	}
	}

    @Override
    public void addInitialNodes(ISystemNode filesystemRoot) {
        ISystemFilesystem fs = filesystemRoot.getInterface(ISystemFilesystem.class);
        // Installs the bus analyzer manager service when the filesystem starts;
        // getDatabaseNodePaths later finds the database nodes through the service nodes.
        ServiceManager.installServicesAtStartup(fs, IBusAnalyzerManager.class);
    }
}
