package com.torrazo.systemconsole.designs.internal;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignFactory;
import com.torrazo.systemconsole.designs.internal.gui.DesignInstanceLinkMenu;
import com.torrazo.systemconsole.designs.internal.gui.DesignInstantiateMenu;
import com.torrazo.systemconsole.designs.internal.gui.DeviceLinkMenu;
import com.torrazo.systemconsole.designs.internal.hybrid.DevicesListener;
import com.torrazo.systemconsole.designs.internal.quartus_designs.QuartusProjectLoader;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.ui.app.IDesktopEditorTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DesignsPluginProvider extends SystemPluginProvider
{

    @Override
    public void install(ISystemConsole sys) throws Exception
    {
        // Repeated calls are no-ops. installed is set only as the last step, so an exception
        // part-way leaves it false and a later call reruns the steps; the project loader, menus
        // and Tcl commands already added are not added again.
        if (installed) return;

        String className = this.getClass().getName();
        int idx = className.lastIndexOf('.');
        // The factory class name is built from this class's package. Here that gives
        // com.torrazo.systemconsole.designs.internal.quartus_designs.QuartusDesignFactory, which is
        // instantiated reflectively through a no-argument constructor.
        className = className.substring(0, idx+1) + "quartus_designs.QuartusDesignFactory";
        Class<?> clazz = Class.forName(className);
        Object instance = clazz.newInstance();
        // If the loaded object is not an IDesignFactory, no factory is published and installation
        // continues.
        if (instance instanceof IDesignFactory)
        {
            // Add design factories
            IDesignFactory df = (IDesignFactory) instance;
            putInterface( IDesignFactory.class, df );
        }

        // Add the Quartus Project loader to the desktop
        ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
        if (desktopNode.getChildByName("Project Loader") == null) {
            SystemNode projectLoaderNode = new SystemNode("Project Loader");
            projectLoaderNode.putInterface(IDesktopEditorTool.class, new QuartusProjectLoader());
            desktopNode.addChild(projectLoaderNode);
        }
        
        // Add the design menu to the various nodes of interest
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // Each menu goes to its own location: the instance link menu on design_instances, the
        // instantiate menu on designs, and the link menu on devices.
        if (!menusAttached) {
            AbstractNodeListener.attach(
                    fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances), 
                    new DesignInstanceLinkMenu());
            AbstractNodeListener.attach(
                    fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs),
                    new DesignInstantiateMenu());        
            AbstractNodeListener.attach(
                    fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices),
                    new DeviceLinkMenu());
            menusAttached = true;
        }

        
        // Keep track of instances that we need to monitor for
        // deletion.
        dl = DevicesListener.createAndInstall(sys);
        
        // Enable the tcl extension for the 'link' feature.
        if (designCommands.isEmpty()) installTclExtension(sys);
        
        installed = true;        
    }

    /**
     * Create the decorating commands that provides the 'link' command, and
     * also install them into the node that provides scripting contributions.
     */
    private void installTclExtension(ISystemConsole sys) {
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        ISystemNode contributionsNode =
                        fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);
        // Tcl commands are installed only when the contributions node has a child named
        // "scripting".
        ISystemNode scriptingNode = contributionsNode.getChildByName("scripting");
        // If there's no scripting contributions node, can't load up the
        // designs Tcl support.
        if (scriptingNode == null)
            return;
        // Any failure here is swallowed. Commands added before the failure stay in designCommands.
        try {
            IService designService = AnnotationParser.parseService(IDesign.class);
            // The two decorators are passed as classes, while the static commands are passed as an
            // instance bound to sys. Every installed command node is kept for
            // getCommandNamesForTest.
            designCommands.addAll(CommandManager.introspectAndInstallCommands
                    (fs, DesignDecorator.class, designService));
            DesignStaticCommands staticCommands = new DesignStaticCommands(sys);
            designCommands.addAll(CommandManager.introspectAndInstallCommands
                    (fs, staticCommands, designService));
            IService deviceService = AnnotationParser.parseService(IDevice.class);
            designCommands.addAll(CommandManager.introspectAndInstallCommands
                    (fs, DeviceDesignsDecorator.class, deviceService));
        } catch (Exception e) {
            // failed to install, or is unavailable; continue without the Tcl commands.
        }
    }


    public boolean isInstalled()
    {
        return installed;
    }

    public void uninstall(ISystemConsole sys) throws Exception
    {
        if (!installed) return;
        // Only the factory and the devices listener are undone here.
        putInterface( IDesignFactory.class, null );
        dl.uninstall();
        installed = false;
    }

    /** Retrieve the names of the commands that were installed.
     * Only useful in tests.  Should not be used otherwise.
     */
    Map<String,ICommand> getCommandNamesForTest() {
        Map<String,ICommand> names = new TreeMap<String,ICommand>();
        for (ISystemNode node : designCommands) {
            // Dots in node names become underscores in the keys. The TreeMap keeps keys sorted,
            // and a later name that maps to the same key replaces the earlier entry.
            names.put(node.getName().replace('.', '_'), 
                    node.getInterface(ICommand.class));
        }
        return names;
    }

    private DevicesListener dl;
    
    private boolean installed = false;
    private boolean menusAttached = false;
    private final List<ISystemNode> designCommands = new ArrayList<ISystemNode>();
}
