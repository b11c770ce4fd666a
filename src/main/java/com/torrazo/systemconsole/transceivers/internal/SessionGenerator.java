/*
 * Records which transceiver RX channels, TX channels and debug links belong to a session, flagging
 * each as user-made or auto-made, and turns that record into a Tcl script that recreates the
 * session. generateTCL runs the build as a task on the system's executor. The script first emits
 * design_load and design_link commands for loaded designs and their linked devices, then RX
 * channel commands, then TX channel commands, then link commands. User-made entries become
 * add_service commands whose arguments are the filesystem paths of the services they use, found
 * through createServiceMap. Auto-made entries only produce set_name commands, and only when their
 * node was renamed. The three maps are the only session state, and the add and remove methods fill
 * them.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemFilesystem.WellKnownLocation;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;
import com.torrazo.systemconsole.designs.internal.quartus_designs.QuartusDesign;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 *  This class is part of the sessions management for debug links.
 *  Sessions are defined as the collection of nodes added/removed by the plugin.
 *
 */
public final class SessionGenerator {

    /**
     * System whose virtual filesystem is searched for service paths and whose executor runs the
     * script-building task.
     */
    private ISystemConsole sys;

    // list of user generated/auto generated RX and TX channels
    private Map<ITransceiverChannelTX, Boolean> txChannelAndIsUserGenerated = new HashMap<ITransceiverChannelTX, Boolean>();
    /**
     * Like the TX map above, each map is keyed by the instance itself; the value is true for
     * user-made and false for auto-made, and adding the same instance again replaces its flag.
     */
    private Map<ITransceiverChannelRX, Boolean> rxChannelAndIsUserGenerated = new HashMap<ITransceiverChannelRX, Boolean>();

    // list of user generated/auto generated Links
    private Map<ITransceiverDebugLink, Boolean> linkAndIsUserGenerated = new HashMap<ITransceiverDebugLink, Boolean>();


    // constructor
    public SessionGenerator(ISystemConsole sys) {
        this.sys = sys;
    }

    // RX channel management
    public void addRXChannel(ITransceiverChannelRX rx) {
        // The one-argument overloads treat the entry as user-made, so it is later recreated with a
        // full add_service line.
        addRXChannel(rx, true);
    }
    public void addRXChannel(ITransceiverChannelRX rx, boolean isUserGenerated) {
        rxChannelAndIsUserGenerated.put(rx, isUserGenerated);
    }
    public void removeRXChannel(ITransceiverChannelRX rx) {
        // Removing an instance that was never added leaves the map unchanged.
        rxChannelAndIsUserGenerated.remove(rx);
    }


    // TX channel management
    public void addTXChannel(ITransceiverChannelTX tx) {
        addTXChannel(tx, true);
    }
    public void addTXChannel(ITransceiverChannelTX tx, boolean isUserGenerated) {
        txChannelAndIsUserGenerated.put(tx,isUserGenerated);
    }
    public void removeTXChannel(ITransceiverChannelTX tx) {
        txChannelAndIsUserGenerated.remove(tx);
    }

    // Link management
    public void addLink(ITransceiverDebugLink link) {
    	addLink(link, true);
    }
    public void addLink(ITransceiverDebugLink link, boolean isUserGenerated) {
    	linkAndIsUserGenerated.put(link,isUserGenerated);
    }
    public void removeLink(ITransceiverDebugLink link) {
    	linkAndIsUserGenerated.remove(link);
    }

    /**
     * Generate a TCL session script reflecting the current set of nodes.
     * This is taking care of designs, links, rx channels, tx channels.
     */
	public String generateTCL() {
		// The task's getRequest result is delivered back through this request object, which
		// generateTCL reads after submitting the task.
		SyncInfoRequest<String> sync = new SyncInfoRequest<String>();

		CallbackTask<String> task = new CallbackTask<String>(TaskPriority.MUTATOR, sync) {
			@Override
			protected String getRequest() throws Exception {
				StringBuilder builder = new StringBuilder();

				// designs first
		    	builder.append(generateProjectsScript());

				// then RX channels
		    	builder.append(generateRXChannelsScript());

				// then TX channels
		    	builder.append(generateTXChannelsScript());

				// last links as they use RX and TX
		    	builder.append(generateLinksScript());

		    	return builder.toString();
			}
		};

		SystemExecutor.addTaskIfNecessary(sys, task);
		try {
			// If getInfo throws, the caller receives an empty script rather than an exception.
			return sync.getInfo();
		} catch (Exception e) {
			return "";
		}
	}

    /**
     * This return a map between something instanciated on this System and the path,
     * allowing to deduce the path of one from the other from this map.
     * This is made for convenience, since all generateXXX works with paths.
     */
    @SuppressWarnings("unchecked")
	private <T> HashMap<T,ISystemNode> createServiceMap(Class<T> type, WellKnownLocation location) {
        // Finds every node below the given location's connection point that offers type, and maps
        // the interface object each node returns to that node, so a service reference held by a
        // channel or link can be turned back into its path; if two nodes return the same object,
        // the later one in search order wins.
        HashMap<T, ISystemNode> map = new HashMap<T, ISystemNode>();

        ISystemFilesystem fs = sys.getVirtualFilesystem();
        ISystemNode design_instances = fs.getConnectionPoint(location);

        java.util.Collection<ISystemNode> nodes = fs.findDescendantsByType(design_instances, type);

        for  (ISystemNode n:nodes) {
        	map.put(n.getInterface(type), n);
        }

        return map;
    }

    /**
     * Splits links by flag: user-made ones are recreated with add_service, while auto-made ones
     * only get a rename line.
     */
    private String generateLinksScript() {
    	StringBuilder builder = new StringBuilder();

        // Both lists follow HashMap iteration order, so commands within one group come in no fixed
        // order.
        List<ITransceiverDebugLink> userGen = getUserGeneratedFromMap(linkAndIsUserGenerated);
        List<ITransceiverDebugLink> autoGen = getAutoGeneratedFromMap(linkAndIsUserGenerated);

        builder.append(generateUserLinksScript   (userGen));
        builder.append(generateAutoLinksScript   (autoGen));

    	return builder.toString();
    }

    /**
     * Same split as for links: RX entries flagged true get full add_service lines, the rest only
     * rename lines.
     */
    private String generateRXChannelsScript() {
    	StringBuilder builder = new StringBuilder();

        List<ITransceiverChannelRX> rxUser = getUserGeneratedFromMap(rxChannelAndIsUserGenerated);
        List<ITransceiverChannelRX> rxAuto = getAutoGeneratedFromMap(rxChannelAndIsUserGenerated);

        builder.append(generateUserRXChannelsScript(rxUser));
        builder.append(generateAutoRXChannelsScript(rxAuto));

    	return builder.toString();
	}


	private String generateTXChannelsScript() {
    	StringBuilder builder = new StringBuilder();

        List<ITransceiverChannelTX> txUser = getUserGeneratedFromMap(txChannelAndIsUserGenerated);
        List<ITransceiverChannelTX> txAuto = getAutoGeneratedFromMap(txChannelAndIsUserGenerated);

        builder.append(generateUserTXChannelsScript(txUser));
        builder.append(generateAutoTXChannelsScript(txAuto));

    	return builder.toString();
	}


	private String generateUserLinksScript(List<ITransceiverDebugLink> links) {
		StringBuilder builder = new StringBuilder();

		// Paths are looked up by the TX and RX service objects the link holds, searched under
		// design_instances.
		HashMap<ITransceiverChannelTX, ISystemNode> txs = createServiceMap(ITransceiverChannelTX.class, WellKnownLocation.design_instances);
		HashMap<ITransceiverChannelRX, ISystemNode> rxs = createServiceMap(ITransceiverChannelRX.class, WellKnownLocation.design_instances);

		for (ITransceiverDebugLink link:links) {
			try {
				// Emits add_service transceiver_debug_link <name> <txPath> <rxPath>, where a side
				// the link lacks is passed as null and written by getPath as the Tcl empty string
				// "".
				builder.append("add_service"+
						" transceiver_debug_link"+
						" "+link.getName()+
						" " +getPath(txs, link.hasTransceiverDebugTX() ? link.getTransceiverDebugTX() : null) +
						" " +getPath(rxs, link.hasTransceiverDebugRX() ? link.getTransceiverDebugRX() : null) +
						"");
				builder.append('\n');
			}
			catch(Exception e) {
				// A link whose command fails is logged and left out, and since the newline is
				// inside the try, no blank line remains.
				SystemConsole.logSevere(e.getMessage(), e);
			}
		}

		return builder.toString();
	}


	private String generateAutoLinksScript(List<ITransceiverDebugLink> links) {
		StringBuilder builder = new StringBuilder();

		for (ITransceiverDebugLink link:links) {
			try {
				// Only the last path segment is compared with the current name: for example, path
				// .../link_0 with name link_0 emits nothing, while name myLink emits
				// transceiver_debug_link_set_name .../link_0 myLink.
				String path = link.getNode().getPath();
				if (hasNameChanged(path, link.getName())) {
					builder.append("transceiver_debug_link_set_name "+path+" "+link.getName());
					builder.append('\n');
				}
			}
			catch(Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
			}
		}

		return builder.toString();
	}


	private String generateUserRXChannelsScript(List<ITransceiverChannelRX> rxs) {
		StringBuilder builder = new StringBuilder();

		HashMap<ITransceiverReconfigAnalog, ISystemNode> reconfigs = createServiceMap(ITransceiverReconfigAnalog.class, WellKnownLocation.design_instances);	// never used
		HashMap<ITransceiverReconfigEyeViewer, ISystemNode> reconfigEyeViewers = createServiceMap(ITransceiverReconfigEyeViewer.class, WellKnownLocation.design_instances);
		HashMap<ITransceiverReconfigDFE, ISystemNode> reconfigDFEs = createServiceMap(ITransceiverReconfigDFE.class, WellKnownLocation.design_instances);
		HashMap<ITransceiverGXBCustom, ISystemNode> gxbCustoms = createServiceMap(ITransceiverGXBCustom.class, WellKnownLocation.design_instances);
		HashMap<IDataPatternChecker, ISystemNode> checkers = createServiceMap(IDataPatternChecker.class, WellKnownLocation.design_instances);

		for (ITransceiverChannelRX rx:rxs) {
			try {				
				// Each missing optional service is written as "" and each missing address as 0, so
				// the command always has six arguments after the service type.
				String checkerPath = rx.hasVerifier() ? getPath(checkers, rx.getVerifier()) : "\"\"";
				// The transceiver argument uses the first service the channel has, in the order
				// GXB custom, eye viewer, DFE; the channel address is taken only in the GXB custom
				// case and is 0 otherwise.
				String transceiverPath = rx.hasGXBCustom() ? getPath(gxbCustoms, rx.getGXBCustom()) : (rx.hasEyeViewer() ? getPath(reconfigEyeViewers, rx.getEyeViewer()) : (rx.hasDfe() ? getPath(reconfigDFEs, rx.getDfe()) : "\"\""));
				int transceiverChannelAddress = rx.hasGXBCustom() ? rx.getGXBChannelNumber() : 0;
				// Unlike the other services, the reconfig path is read from the reconfig object's
				// own getPath and quoted here rather than looked up in a service map.
				String reconfigPath = rx.hasRXReconfig() ? quoteIfSpaces(rx.getReconfig().getPath()) : "\"\"";
				int reconfigChannelAddress = rx.hasRXReconfig() ? rx.getLogicalChannelNumber() : 0;

				builder.append(
						"add_service"+
						" transceiver_channel_rx"+
						" "+rx.getName()+
						" "+checkerPath+
						" "+transceiverPath+
						" "+transceiverChannelAddress+
						" "+reconfigPath+
						" "+reconfigChannelAddress+
						"");
			}
			catch(Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
			}

			// The newline is appended outside the try, so a channel whose command failed still
			// leaves an empty line.
			builder.append('\n');
		}

		return builder.toString();
	}


	private String generateAutoRXChannelsScript(List<ITransceiverChannelRX> rxs) {
		StringBuilder builder = new StringBuilder();

		// auto-generated RX/TX channels: set names for renamed elements
		for (ITransceiverChannelRX rx:rxs) {
			try {
				// A renamed auto-made channel is identified by its path, whose last segment still
				// holds the old name, followed by the new name.
				String path = rx.getNode().getPath();
				if (hasNameChanged(path, rx.getName())) {
					builder.append("transceiver_channel_rx_set_name "+path+" "+rx.getName());
					builder.append('\n');
				}
			}
			catch(Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
			}
		}

		return builder.toString();
	}


	private String generateUserTXChannelsScript(List<ITransceiverChannelTX> txs) {
		StringBuilder builder = new StringBuilder();
		
		HashMap<ITransceiverReconfigAnalog, ISystemNode> reconfigs = createServiceMap(ITransceiverReconfigAnalog.class, WellKnownLocation.design_instances);
		HashMap<ITransceiverGXBCustom, ISystemNode> gxbCustoms = createServiceMap(ITransceiverGXBCustom.class, WellKnownLocation.design_instances);
		HashMap<IDataPatternGenerator, ISystemNode> generators = createServiceMap(IDataPatternGenerator.class, WellKnownLocation.design_instances);

		for (ITransceiverChannelTX tx:txs) {
			try {
				// TX channels accept only a GXB custom as transceiver, and their TX reconfig is
				// resolved through the reconfigs map, unlike the RX side.
				String generatorPath = tx.hasGenerator() ? getPath(generators, tx.getGenerator()) : "\"\"";
				String transceiverPath = tx.hasGXBCustom() ? getPath(gxbCustoms, tx.getGXBCustom()) : "\"\"";
				int transceiverChannelAddress = tx.hasGXBCustom() ? tx.getGXBChannelNumber() : 0;
				String reconfigPath = tx.hasTXReconfig() ? getPath(reconfigs, tx.getTXReconfig()) : "\"\"";
				int reconfigChannelAddress = tx.hasTXReconfig() ? tx.getLogicalChannelNumber() : 0;

				builder.append(
						"add_service"+
						" transceiver_channel_tx"+
						" "+tx.getName()+
						" "+generatorPath+
						" "+transceiverPath+
						" "+transceiverChannelAddress+
						" "+reconfigPath+
						" "+reconfigChannelAddress+
						"");
			}
			catch (Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
			}
			
			builder.append('\n');
		}

		return builder.toString();
	}


	private String generateAutoTXChannelsScript(List<ITransceiverChannelTX> txs) {
		StringBuilder builder = new StringBuilder();

		// auto-generated RX/TX channels: set names for renamed elements
		for (ITransceiverChannelTX tx:txs) {
			try {
				String path = tx.getNode().getPath();
				if (hasNameChanged(path, tx.getName())) {
					builder.append("transceiver_channel_tx_set_name "+path+" "+tx.getName());
					builder.append('\n');
				}
			}
			catch (Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
			}
		}

		return builder.toString();
	}


	private Boolean hasNameChanged(String pathString, String linkName) {
		// if auto-generated link name was renamed (i.e. does not have default name anymore): save the node with its new name

		final String[] pathParts = pathString.split("/");
		// split drops trailing empty strings, so for a/b/ the compared segment is b, and a path
		// with no slash is compared whole.
		return !pathParts[pathParts.length-1].equals(linkName);
	}

	
	/**
	 * Returns the quoted path of the node mapped to k, or "" when k is null (no such service), or
	 * the literal error after logging when k is not in the map, so the script still gets one token
	 * in that position.
	 */
	static String getPath(Map<? extends Object, ISystemNode> map, Object k) {
		if (k!=null) {
			ISystemNode n = map.get(k);
			if (n==null) {
				SystemConsole.logSevere("couldn't find path while looking for "+k.getClass(), null);
				return "error";
			}

			return quoteIfSpaces(n.getPath());
		}
		else {
			return "\"\"";
		}
	}


	private static String quoteIfSpaces(String path) {
		// Braces group a path containing spaces into one Tcl word, so a b/c becomes {a b/c}; paths
		// without spaces pass unchanged.
		if (path.contains(" ")) {
			return "{"+path+"}"; 
		}
		else {
			return path;
		}
	}
    
    
    private String generateProjectsScript() {
    	StringBuilder builder = new StringBuilder();
    	
		// Designs are searched under designs and devices under devices, unlike the channel
		// services, which are found under design_instances.
		HashMap<IDesign, ISystemNode> designs = createServiceMap(IDesign.class, WellKnownLocation.designs);
		HashMap<IDevice, ISystemNode> devices = createServiceMap(IDevice.class, WellKnownLocation.devices);

		// map the design names with the actual design paths
    	Map<String, ISystemNode> designNodes = new HashMap<String, ISystemNode>();
		for (IDesign design : designs.keySet()) {
			// Only Quartus designs are reloaded, from their design path and always braced; other
			// designs are logged and skipped, so any device linked to them later misses in
			// designNodes.
			if (design instanceof QuartusDesign) {
				QuartusDesign qDesign = (QuartusDesign)design;
				builder.append("design_load {" + qDesign.getQuartusDesignPath() + "}");
		    	builder.append('\n');
				// Keyed by node name because DeviceLinker reports a device's design by name; if
				// several designs share a name, only the last one remains.
				designNodes.put(design.getNode().getName(),design.getNode());
			}
			else {
				ISystemNode n = designs.get(design);
				SystemConsole.logSevere(n.getPath() + " is not a Quartus design", null);
			}
		}
		
		for (IDevice device : devices.keySet()) {
			String designName = DeviceLinker.getDesignName(device);

			if (designName==null) {
				// if the device isn't associated to a design, just ignore
				continue;
			}

			// now find the actual design associated to the device based on the design name
			ISystemNode designNode = designNodes.get(designName);
			// Every design_link line follows all design_load lines, so each design is loaded
			// before a device is linked to it.
			if (designNode!=null) {
		    	builder.append("design_link "+quoteIfSpaces(designNode.getPath())+" "+quoteIfSpaces(device.getNode().getPath()));
		    	builder.append('\n');
			}
			else {
				// The new exception only supplies a stack trace for the log, and generation
				// continues with the next device.
				SystemConsole.logSevere("can't find design "+designName, new IllegalStateException());
			}
		}
		
		return builder.toString();
    }


    /**
     * Values only come from the add methods' boolean parameter, so they are never null and the
     * unboxing in both filters cannot fail.
     */
    private <T> List<T> getUserGeneratedFromMap(Map<T, Boolean> map) {
        List<T> ret = new ArrayList<T>();

        for (Entry<T, Boolean> entry: map.entrySet()) {
        	if (entry.getValue()) {
        		ret.add(entry.getKey());
        	}
        }

        return ret;
    }

    private <T> List<T> getAutoGeneratedFromMap(Map<T, Boolean> map) {
        List<T> ret = new ArrayList<T>();

        for (Entry<T, Boolean> entry: map.entrySet()) {
        	if (!entry.getValue()) {
        		ret.add(entry.getKey());
        	}
        }

        return ret;
    }
}
