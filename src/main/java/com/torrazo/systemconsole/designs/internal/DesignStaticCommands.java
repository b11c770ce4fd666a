package com.torrazo.systemconsole.designs.internal;

import com.torrazo.infrastructure.common.IQuartusIniDb;
import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignFactory;
import com.torrazo.systemconsole.designs.internal.gui.DeviceLinkMenu;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;
import com.torrazo.systemconsole.designs.internal.hybrid.VirtualDevice;
import com.torrazo.utilities.AltFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static command support for this plugin.
 */
public class DesignStaticCommands {

    private final ISystemConsole sys;
    public DesignStaticCommands(ISystemConsole sys) {
        this.sys = sys;
    }

    /**
     * Load a quartus project, by creating a collection of design nodes
     * within the /design folder.  If there is only one design node created,
     * returns the path to that design node.  If more than one design node
     * created, returns a list of all the paths.  Otherwise returns null.
     * 
     * If the project path does not exist, an exception will be thrown.
     * If no design nodes are created, null is returned.
     * 
     * @param quartusProjectPath Path to a Quartus project or QPF file.
     * @return the path to the design node, a list of paths, or null.
     * @throws Exception 
     */
    @ISystemPlugin.Command(name="load",nodeless=true,help="DESIGN_LOAD")
    public Object load(String quartusProjectPath) throws Exception {
        // Relative paths are resolved to absolute before the existence check, so the error shows
        // the full path that was tried.
        File qpFile = new File(AltFile.getAbsolutePath(quartusProjectPath));
        if (!qpFile.exists()) {
            throw new Exception("Specified Quartus Project path or QPF file doesn't exist: "
                    + qpFile);
        }

        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // Look for any node that provides the design factory service.
        Collection<ISystemNode> dfNodes = fs.findDescendantsByType(null, IDesignFactory.class);
        if (dfNodes == null || dfNodes.isEmpty()) {
            throw new RuntimeException("Error: Unable to find design loader.  Is the 'designs' plugin enabled?");
        } else {
            // If several nodes provide a design factory, the first one in the collection's
            // iteration order is used.
            IDesignFactory df = dfNodes.iterator().next().getInterface(IDesignFactory.class);
            List<ISystemNode> designNodes = df.create(qpFile,
                    fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs));
            // The return type depends on the count: null for no nodes, a single path String for
            // one, and a List of paths for several. Script callers must handle all three.
            if (designNodes.isEmpty()) {
                return null;
            } else if (designNodes.size() == 1) {
                return designNodes.get(0).getPath();
            } else {
                List<String> paths = new ArrayList<String>(designNodes.size());
                for (ISystemNode node : designNodes) paths.add(node.getPath());
                return paths;
            }
        }
    }
        
    /**
     * Link a design with a particular device. It's acceptable to
     * pass a VirtualDevice instead of a design, if you wish to
     * instantiate a design already instantiated for a different
     * device.  (I.e. pass the path to design_instances/[whatever].)
     * 
     * If you do not provide a design path, it is assumed you wish
     * to create a blank design.
     * 
     * @param designPath The path to the design.  Use '' if you wish to create
     *                   a blank design.  
     * @param devicePath The path to a device that you wish to link.  
     * @throws Exception 
     */
    @ISystemPlugin.Command(name="link",nodeless=true,help="DESIGN_LINK")
    public void link(String designPath, String devicePath) throws Exception {
        // Validate the inputs.  And by the way, if the design path
        // is null or empty, that's fine -- they're hoping to link a blank
        // design.
        IDevice dev = fetchClassFromPath(devicePath, IDevice.class, true);
        // A null or empty designPath links a BlankDesign. The device has already been resolved
        // above and must carry IDevice, otherwise the call throws before anything is linked.
        if (designPath == null || designPath.length() == 0) {
            // Link a blank design in place of a real one.
            DeviceLinker.link(dev, new DeviceLinkMenu.BlankDesign());
        } else {
            // Passing false means a node without IDesign yields null instead of throwing, so the
            // path can fall through to the VirtualDevice lookup. A path that matches no node at
            // all still throws.
            IDesign design = fetchClassFromPath(designPath, IDesign.class, false);
            if (design != null) {
                String failReason = checkCompatible(dev, design);
                if (failReason != null) {
                    throw new Exception(
                            String.format("Device %s is not compatible with design %s (%s)",
                                    devicePath, designPath, failReason)
                            );
                }
                DeviceLinker.link(dev, design);
            } else {
                VirtualDevice vdev = fetchClassFromPath(designPath,VirtualDevice.class,false);
                if (vdev != null) {
                    // A virtual device is checked against the design it came from. It is then
                    // linked as an instance rather than as a design.
                    String failReason = checkCompatible(dev, vdev.getDesign());
                    if (failReason != null) {
                        throw new Exception(
                                String.format("Device %s is not compatible with virtual device %s (%s)",
                                        devicePath, designPath, failReason)
                                );
                    }
                    DeviceLinker.linkInstance(dev, vdev);
               } else {
                   throw new Exception("Cannot find a design or a virtual device at "
                           + designPath + ".");
               }
            }
        }
    }

    /**
     * Fetch a class from a particular path.  
     * @param nodePath The path in the system filesystem where the node resides.
     * @param throwIfNotFound If set, throw a RuntimeException if the object is not found.
     * @return the object found at the path, or null if not found.
     */
    private <T> T fetchClassFromPath(String nodePath, Class<T> klass, boolean throwIfNotFound) throws Exception {
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // A nonexistent path always throws, whatever throwIfNotFound says. The flag only governs a
        // node that exists but lacks the interface.
        ISystemNode node = fs.findPath(nodePath);
        if (node == null)
            throw new RuntimeException("The path " + nodePath + " is not valid.");
        T t = node.getInterface(klass);
        if (throwIfNotFound && t == null)
            throw new RuntimeException("The interface " + klass.getName() 
                    + " cannot be found at " + nodePath + ".");
        return t;
    }

    /** Check if a device is compatible with a design. */
    private String checkCompatible(IDevice device, IDesign design) {
        // Returns null when linking may proceed: a null design, any match other than NEVER or NO,
        // or a NEVER/NO result overridden by SYSCON_PERMIT_DESIGN_LINK. In every other case the
        // match message is returned as the failure reason.
        if (design != null) {
            IDesign.IDeviceMatch deviceMatch = design.checkCompatibility(device, false);
            IDesign.MatchResult match = deviceMatch.getDeviceMatch();
            if (match == IDesign.MatchResult.NEVER || match == IDesign.MatchResult.NO) {
            	// Check if override is set.
            	IQuartusIniDb iniDb = design.getNode().getInterface(IQuartusIniDb.class, IInterfaceContext.Route.THIS);
            	// The override is looked up on the design node itself only. A missing ini database
            	// counts as not enabled.
            	if(iniDb == null || !iniDb.isEnabled("SYSCON_PERMIT_DESIGN_LINK")) {
            		return deviceMatch.getMessage();
            	}
            }
        }
        return null;
    }
}
