/*
 * Builds and tears down the transceiver debug services in the console's virtual filesystem. On
 * install it registers console commands for eleven service interfaces and attaches two listeners.
 * One listener watches module-class marker nodes and places a driver-producing node under each
 * module it recognises; the other watches design-file nodes, walks the design's connection graph
 * from master nodes to PHY blocks, and adds TX, RX and loopback channel nodes. Most created nodes
 * are TransceiverCopyConstructors, whose instantiate builds a fresh node, attaches the driver
 * class and queues a service link. Created nodes are tracked in two weak maps that uninstall walks
 * to remove them, and most node additions are queued on the system executor as AddNodeTasks.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.sopcreport.ParameterReport;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.INodeInstantiator;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.designs.internal.ModuleClassMarker;
import com.torrazo.systemconsole.designs.internal.quartus_designs.ControlledNodes;
import com.torrazo.systemconsole.designs.internal.quartus_designs.LinkPoint;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.AddNodeTask;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigMifWriter;
import com.torrazo.utilities.AltString;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransceiverServiceManager {
    /**
     * Register windows used by createGXBLogicalNodesAndInstallServices. Each START is this base
     * plus a fixed offset and each END is START + 0x20 - 1, so analog is 0x420..0x43F, eye viewer
     * 0x440..0x45F and DFE 0x460..0x47F.
     */
    private static final long RECONFIG_BLOCK_ADDR_START = 0x400;
    private static final long ANALOG_REGION_ADDR_START = RECONFIG_BLOCK_ADDR_START + 0x20;
    private static final long ANALOG_REGION_ADDR_END = ANALOG_REGION_ADDR_START
	    + 0x20 - 1;
    private static final long EYEVIEWER_REGION_ADDR_START = RECONFIG_BLOCK_ADDR_START + 0x40;
    private static final long EYEVIEWER_REGION_ADDR_END = EYEVIEWER_REGION_ADDR_START
	    + 0x20 - 1;
    private static final long DFE_REGION_ADDR_START = RECONFIG_BLOCK_ADDR_START + 0x60;
    private static final long DFE_REGION_ADDR_END = DFE_REGION_ADDR_START
	    + 0x20 - 1;

    /**
     * Windows for the _SV set used by createSVReconfigServices, based at zero: analog 0x20..0x3F,
     * eye viewer 0x40..0x5F and DFE 0x60..0x7F, each 0x20 long.
     */
    private static final long RECONFIG_BLOCK_ADDR_SV_START = 0x0;
    private static final long ANALOG_REGION_ADDR_SV_START = RECONFIG_BLOCK_ADDR_SV_START + 0x20;
    private static final long ANALOG_REGION_ADDR_SV_END = ANALOG_REGION_ADDR_SV_START
	    + 0x20 - 1;
    private static final long EYEVIEWER_REGION_ADDR_SV_START = RECONFIG_BLOCK_ADDR_SV_START + 0x40;
    private static final long EYEVIEWER_REGION_ADDR_SV_END = EYEVIEWER_REGION_ADDR_SV_START
	    + 0x20 - 1;
    private static final long DFE_REGION_ADDR_SV_START = RECONFIG_BLOCK_ADDR_SV_START + 0x60;
    private static final long DFE_REGION_ADDR_SV_END = DFE_REGION_ADDR_SV_START
	    + 0x20 - 1;
    /**
     * ADCE occupies 0xA0..0xBF in the _SV set.
     */
    private static final long ADCE_REGION_ADDR_SV_START = RECONFIG_BLOCK_ADDR_SV_START + 0xA0;
    private static final long ADCE_REGION_ADDR_SV_END = ADCE_REGION_ADDR_SV_START
	    + 0x20 - 1;
    /**
     * The MIF writer window is 21 long rather than 0x20: it spans 0xE0..0xF4, so END - START + 1
     * gives back 21.
     */
    private static final long MIF_WRITER_REGION_ADDR_SV_START = RECONFIG_BLOCK_ADDR_SV_START + 0xE0;
    private static final long MIF_WRITER_REGION_ADDR_SV_END = MIF_WRITER_REGION_ADDR_SV_START
	    + 21 - 1;

    /**
     * Used as a weak set, with every value null. It holds each node returned by
     * TransceiverCopyConstructor.instantiate, so uninstall can strip them; an entry disappears
     * once nothing else holds its node.
     */
    private final Map<ISystemNode, Void> driverNodes = new WeakHashMap<ISystemNode, Void>();
    /**
     * Weak set of the nodes this manager placed in the tree: copy constructors, reconfig
     * containers, and channel and link nodes. uninstall and uninstallServiceFromMarker remove the
     * nodes found here.
     */
    private final Map<ISystemNode, Void> copyConstructorNodes = new WeakHashMap<ISystemNode, Void>();
    /**
     * Command nodes returned by CommandManager during install, kept so removeIntrospectedCommands
     * removes exactly those.
     */
    private final List<ISystemNode> installedCommands = new ArrayList<ISystemNode>();
    /**
     * Names of the children of the services connection point that the two listeners watch.
     */
    private static final String MODULE_CLASS_MARKER_CLASS_NAME = "module_class_marker";
    private static final String SOPCINFO_FILE_CLASS_NAME = "sopcinfo_file";

    /**
     * Compared by identity against a LinkPoint's interface class in installServiceFromMarker.
     */
    private static final Class<?> TRANSCEIVER_MARKER = MarkerBuilder.getMarker("transceiver");

    private final ISystemConsole sys;
    /**
     * Both listeners are created by install and nulled by uninstall. uninstall dereferences them,
     * so it needs a prior install.
     */
    private TransceiverServicesListener listener;
    private SopcinfoFileListener listenerSopcinfo;

    public TransceiverServiceManager(ISystemConsole sys) {
	this.sys = sys;
    }

    /**
     * Must run on the console's event thread; the assertion below enforces this before any node is
     * touched.
     */
    public void install() throws Exception {
	// Assert on the dispatch queue
	com.torrazo.systemconsole.internal.core.Utility.assertRunningInEventThread(sys);

	// Either marker node may be absent. The listeners are still created with a null target, so
	// uninstall can call getTarget on them; only the attach is skipped.
	ISystemNode services = sys.getVirtualFilesystem().getConnectionPoint(
		ISystemFilesystem.WellKnownLocation.services);
	ISystemNode moduleClassMarker = services.getChildByName(MODULE_CLASS_MARKER_CLASS_NAME);
	listener = new TransceiverServicesListener(moduleClassMarker);
	ISystemNode sopcinfoClassMarker = services.getChildByName(SOPCINFO_FILE_CLASS_NAME);
	listenerSopcinfo = new SopcinfoFileListener(sopcinfoClassMarker);
	// The logger is fetched before attaching because the sopcinfo listener's callbacks log without
	// checking it for null.
	listenerSopcinfo.setFileSystem(sys.getVirtualFilesystem());
	if (moduleClassMarker != null)
	    AbstractNodeListener.attach(moduleClassMarker, listener);
	if (sopcinfoClassMarker != null)
	    AbstractNodeListener.attach(sopcinfoClassMarker, listenerSopcinfo);

	// Commands are installed last. If a required service is missing, this throws after the
	// listeners are already attached.
	installIntrospectedCommands();
    }

    /**
     * Order: commands first, then the generator nodes, then the driver nodes, then listener
     * detachment.
     */
    public void uninstall() throws Exception {
	removeIntrospectedCommands();
	for (ISystemNode n : copyConstructorNodes.keySet()) {
	    com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(n.getParent(),
		    Collections.singletonList(n));
	    // Clearing the instantiator stops the removed node from producing new driver nodes.
	    n.putInterface(INodeInstantiator.class, null);
	    n = null;
	}
	copyConstructorNodes.clear();
	for (ISystemNode n : driverNodes.keySet()) {
	    com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(n.getParent(),
		    Collections.singletonList(n));
	    // Every interface on a driver node is set to null, dropping its references to the driver
	    // objects attached to it.
	    for (Class<?> c : n.getAvailableInterfaces())
		n.putInterface(c, null);
	    n = null;
	}
	driverNodes.clear();
	// A null target means the marker node did not exist at install time, so nothing was attached.
	ISystemNode target = listener.getTarget();
	if (target != null)
	    target.removeNodeListener(listener);
	listener = null;

	target = listenerSopcinfo.getTarget();
	if (target != null)
	    target.removeNodeListener(listenerSopcinfo);
	listenerSopcinfo = null;
    }

    /**
     * Collects commands from eleven service interfaces. HashSet iteration order is unspecified, so
     * when one service is missing, the commands of services visited before it are already
     * installed and recorded when the exception leaves.
     */
    protected void installIntrospectedCommands() throws Exception {
	ISystemFilesystem fs = sys.getVirtualFilesystem();
	Set<Class<?>> servicesToIntrospect = new HashSet<Class<?>>();
	servicesToIntrospect.add(ITransceiverGXBCustom.class);
	servicesToIntrospect.add(ITransceiverReconfigAnalog.class);
	servicesToIntrospect.add(ITransceiverReconfigEyeViewer.class);
	servicesToIntrospect.add(ITransceiverReconfigDFE.class);
	servicesToIntrospect.add(ITransceiverReconfigADCE.class);
	servicesToIntrospect.add(ITransceiverReconfigMifWriter.class);
	servicesToIntrospect.add(ITransceiverDebugLink.class);
	servicesToIntrospect.add(ITransceiverChannelRX.class);
	servicesToIntrospect.add(ITransceiverChannelTX.class);
	servicesToIntrospect.add(IDataPatternGenerator.class);
	servicesToIntrospect.add(IDataPatternChecker.class);
	for (Class<?> clazz : servicesToIntrospect) {
	    ISystemNode svc = ServiceManager.findContributionNode(fs, clazz);
	    // A missing contribution node and a contribution node without IService are both reported
	    // as a NullPointerException naming the interface.
	    if (svc == null || svc.getInterface(IService.class) == null) {
		throw new NullPointerException("The service for the class " + clazz.getName()
			+ " was not properly installed.  Cannot install commands");
	    } else {
		// Every returned command node is appended, so the list grows with each install.
		installedCommands.addAll(CommandManager.introspectAndInstallCommands(fs, svc.getInterface(IService.class)));
	    }
	}
    }

    /**
     * Removes only the commands recorded in installedCommands.
     */
    protected void removeIntrospectedCommands() throws Exception {
	ISystemFilesystem fs = sys.getVirtualFilesystem();
	CommandManager.removeCommands(fs, installedCommands);
    }

    /**
     * Returns the live weak map itself, so callers see and change the manager's tracking.
     */
    final Map<ISystemNode, Void> getCCNodes() {
	return copyConstructorNodes;
    }

    /**
     * Consumes exactly one path from otermListIter per call, so the caller's hasNext loop ends.
     * The PHY node is the one at the far end of the path. gxbVisitedNodes is shared across all
     * master nodes, so each PHY is handled once.
     */
    private void createNativePhyNode(ISystemNode sopcinfoNode,
	    Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter,
	    List<SOPCInfoEnssembleReportGraph.Node> gxbVisitedNodes) {

	List<String> parametersNeeded = Arrays.asList("data_rate", "pll_refclk_freq", "channels");

	List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath;
	SOPCInfoEnssembleReportGraph.Node gxbNode;
	sopcOtermPath = otermListIter.next();
	// The last term's iterm.node is the PHY block that the path reaches.
	gxbNode = sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node;
	if (!gxbVisitedNodes.contains(gxbNode)) {
	    SOPCParameters nativePhyParams = new SOPCParameters();
	    // Only the three listed parameters are copied; a parameter absent from the module report
	    // is skipped rather than added empty.
	    for (String parameter : parametersNeeded) {
		ParameterReport param = gxbNode.moduleReport.findParameter(parameter);
		if (param != null) {
		    nativePhyParams.addParameter(param.name, param.value);
		}
	    }
	    // The copy constructor is named "driver" and placed under a node named after the PHY
	    // module, giving <module>/driver under the design node.
	    ISystemNode ccNode = new TransceiverCopyConstructor<TransceiverGXBNative, ITransceiverGXBCustom>(
		    TransceiverGXBNative.class, ITransceiverGXBCustom.class, "driver");
	    ccNode.putInterface(SOPCParameters.class, nativePhyParams);
	    String gxbNodeParentName = gxbNode.moduleReport.name;
	    ISystemNode ccNodeParent = new SystemNode(gxbNodeParentName);
	    ccNodeParent.addChild(ccNode);
	    // This parent is added directly rather than through an AddNodeTask, while the derived
	    // reconfig subtree below is queued on the executor.
	    sopcinfoNode.addChild(ccNodeParent);

	    ISystemExecutor exec = sopcinfoNode.getInterface(ISystemExecutor.class);
	    // Returns null for device families outside three accepted prefixes. In that case nothing
	    // is queued and ccNode is not recorded in copyConstructorNodes.
	    ISystemNode derivedNode = createGXBLogicalNodesAndInstallServices(ccNode);
	    if (derivedNode != null) {
		SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(ccNode, Collections
			.singletonList(derivedNode)));
		copyConstructorNodes.put(ccNode, null);
	    }
	    gxbVisitedNodes.add(gxbNode);
	}
    }

    /**
     * Returns without creating anything when the design report cannot be read. Master nodes are
     * those carrying the debug.providesServices=master assignment. For each master, every PHY of
     * the two native kinds reachable through a reconfig_from_xcvr port gets a node via
     * createNativePhyNode.
     */
    protected void findNativePhyForWorkaround(ISystemNode sopcinfoNode) {
	SOPCInfoFile sopcinfoFile = sopcinfoNode.getInterface(SOPCInfoFile.class);
	SOPCInfoEnssembleReportGraph sopcGraph;
	try {
	    sopcGraph = SOPCInfoEnssembleReportGraph.createFromReport(sopcinfoFile.createReport());
	} catch (IOException e) {
	    return; // Report cannot be created, stop discovering nodes
	}

	// Shared across all master nodes, so a PHY reachable from several masters is created once.
	List<SOPCInfoEnssembleReportGraph.Node> gxbVisitedNodes = new ArrayList<SOPCInfoEnssembleReportGraph.Node>();
	Iterator<SOPCInfoEnssembleReportGraph.Node> nodeIter = sopcGraph.findNodesWithSpecifiedAssignment(
		"debug.providesServices", "master");
	while (nodeIter.hasNext()) {
	    SOPCInfoEnssembleReportGraph.Node sopcNodeJtagMaster = nodeIter.next();
	    // We check if there is any Native PHY in this design. If yes,
	    // we create corresponding GXB nodes and install transceiver
	    // service
	    Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter = sopcGraph
		    .findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeJtagMaster,
			    "altera_xcvr_native_sv", "reconfig_from_xcvr");
	    while (otermListIter.hasNext()) {
		createNativePhyNode(sopcinfoNode, otermListIter, gxbVisitedNodes);
	    }
	    // For Arria V GZ, we create Native PHY
	    Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter1 = sopcGraph
		    .findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeJtagMaster,
			    "altera_xcvr_native_avgz", "reconfig_from_xcvr");
	    while (otermListIter1.hasNext()) {
		createNativePhyNode(sopcinfoNode, otermListIter1, gxbVisitedNodes);
	    }
	}

    }

    /**
     * markerLink is a link whose ISystemNode interface is the real module node n. New nodes go
     * under n, while the executor is taken from markerLink.
     */
    protected void installServiceFromMarker(ISystemNode markerLink) {
	ISystemNode n = markerLink.getInterface(ISystemNode.class);

	// Route.THIS restricts the lookup to n itself. When n carries the transceiver marker, its
	// controlling nodes are logged.
	LinkPoint lp = n.getInterface(LinkPoint.class, IInterfaceContext.Route.THIS);
	if (lp != null && lp.getInterfaceClass() == TRANSCEIVER_MARKER)
	    listenerSopcinfo.transceiverNodeAdded(n, lp);

	ModuleClassMarker m = n.getInterface(ModuleClassMarker.class);
	if (m != null) {
	    // Dispatch is by case-insensitive module class name. The two native PHY kinds match by
	    // lowercase prefix, so suffixed class names still match. Unrecognised names return without
	    // side effects.
	    String moduleClassName = m.getModuleClassName();
	    ISystemNode ccNode = null;
	    if (moduleClassName.equalsIgnoreCase("altera_avalon_data_pattern_generator")) {
		ccNode = new TransceiverCopyConstructor<DataPatternGenerator, IDataPatternGenerator>(
			DataPatternGenerator.class, IDataPatternGenerator.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("altera_avalon_data_pattern_checker")) {
		ccNode = new TransceiverCopyConstructor<DataPatternChecker, IDataPatternChecker>(DataPatternChecker.class,
			IDataPatternChecker.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig_analog")) {
		ccNode = new TransceiverCopyConstructor<TransceiverReconfigAnalog, ITransceiverReconfigAnalog>(
			TransceiverReconfigAnalog.class, ITransceiverReconfigAnalog.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig_eyemon")) {
		ccNode = new TransceiverCopyConstructor<TransceiverReconfigEyeViewer, ITransceiverReconfigEyeViewer>(
			TransceiverReconfigEyeViewer.class, ITransceiverReconfigEyeViewer.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig_dfe")) {
		ccNode = new TransceiverCopyConstructor<TransceiverReconfigDFE, ITransceiverReconfigDFE>(
			TransceiverReconfigDFE.class, ITransceiverReconfigDFE.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig_aeq")) {
		ccNode = new TransceiverCopyConstructor<TransceiverReconfigADCESV, ITransceiverReconfigADCE>(
			TransceiverReconfigADCESV.class, ITransceiverReconfigADCE.class,
			"driver");
	    } else if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig_mifwriter")) {
		ccNode = new TransceiverCopyConstructor<TransceiverReconfigMifWriter, ITransceiverReconfigMifWriter>(
			TransceiverReconfigMifWriter.class, ITransceiverReconfigMifWriter.class,
			"driver");
	    } else if (moduleClassName.equalsIgnoreCase("altera_xcvr_custom_phy")) {
		ccNode = new TransceiverCopyConstructor<TransceiverGXBCustom, ITransceiverGXBCustom>(
			TransceiverGXBCustom.class, ITransceiverGXBCustom.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("altera_xcvr_low_latency_phy")) {
		ccNode = new TransceiverCopyConstructor<TransceiverGXBLowLatency, ITransceiverGXBCustom>(
			TransceiverGXBLowLatency.class, ITransceiverGXBCustom.class, "driver");
	    } else if ((moduleClassName.toLowerCase().startsWith("altera_xcvr_native_sv"))
		    || (moduleClassName.toLowerCase().startsWith("altera_xcvr_native_avgz"))) {
		ccNode = new TransceiverCopyConstructor<TransceiverGXBNative, ITransceiverGXBCustom>(
			TransceiverGXBNative.class, ITransceiverGXBCustom.class, "driver");
	    } else if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig")) {
		// The reconfig controller gets a plain container node rather than a copy constructor; its
		// sub-services are added by createSVReconfigServices below.
		ccNode = new SystemNode("reconfig");
	    }

	    if (ccNode == null)
		return;

	    // Recorded before the executor check, so ccNode stays tracked even when the check below
	    // throws.
	    copyConstructorNodes.put(ccNode, null);

	    ISystemExecutor exec = markerLink.getInterface(ISystemExecutor.class);
	    if (exec == null)
		throw new IllegalStateException("Cannot resolve for system executore from link node");
	    // ccNode becomes a child of n when the executor runs the task.
	    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(n, Collections.singletonList(ccNode)));

	    // Call method to create reconfig nodes if the node is
	    // "altera_xcvr_custom_phy" or "altera_xcvr_low_latency_phy"
	    if ((moduleClassName.equalsIgnoreCase("altera_xcvr_custom_phy"))
		    || (moduleClassName.equalsIgnoreCase("altera_xcvr_low_latency_phy"))) {
		// For the custom and low-latency PHY kinds, a reconfig subtree is built under the "driver"
		// node. This is the driver/reconfig path that createTXChannelNode and createRXChannelNode
		// later point at.
		ISystemNode derivedNode = createGXBLogicalNodesAndInstallServices(ccNode);
		if (derivedNode != null) {
		    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(ccNode, Collections
			    .singletonList(derivedNode)));
		    // ccNode is already in the map from above, so this put changes nothing.
		    copyConstructorNodes.put(ccNode, null);
		}
	    }

	    // Fills the reconfig container with the sub-slave service nodes that its parameters
	    // enable.
	    if (moduleClassName.equalsIgnoreCase("alt_xcvr_reconfig")) {
		createSVReconfigServices(ccNode);
	    }

	    return;
	}
    }

    /**
     * Adds sub-slave service nodes to parent for four accepted family prefixes and returns parent
     * untouched for any other family. deviceFamily comes from the design's global parameters; the
     * enable_ flags come from parent's own parameters. Each child is inserted at index 0, so with
     * every flag set the final order is mifwriter, aeq, eyeQ, dfe, analog, ahead of any existing
     * children.
     */
    private ISystemNode createSVReconfigServices(ISystemNode parent) {
	SOPCInfoFile sopcInfoFile = parent.getInterface(SOPCInfoFile.class);
	SOPCParameters globalSopcInfoParam = sopcInfoFile.getInterface(SOPCParameters.class);
	SOPCParameters sopcinfoParam = parent.getInterface(SOPCParameters.class);

	String deviceFamily = globalSopcInfoParam.getParameterValue("deviceFamily");

	if (!deviceFamily.startsWith("Stratix V")
		&& !deviceFamily.startsWith("Arria V GZ")
		&& !deviceFamily.startsWith("Arria V")
		&& !deviceFamily.startsWith("Cyclone V")) {
	    // SV reconfig only supported on SV, AV and CV
	    return parent;
	}

	// The analog service is created for every accepted family regardless of this value.
	String test = sopcinfoParam.getParameterValue("enable_analog");
	ISystemNode analogNode = new SystemNode("analog");

	parent.addChildren(0, Arrays.asList(analogNode));
	ISystemNode analogDriverNode = new TransceiverCopyConstructor<TransceiverReconfigAnalogSV, ITransceiverReconfigAnalog>(
		TransceiverReconfigAnalogSV.class, ITransceiverReconfigAnalog.class, "driver");
	analogNode.addChild(analogDriverNode);
	// SubSlaveInfo gets the window start and its length; for analog the length is 0x3F - 0x20 + 1
	// = 0x20.
	analogNode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(ANALOG_REGION_ADDR_SV_START, ANALOG_REGION_ADDR_SV_END
		- ANALOG_REGION_ADDR_SV_START + 1));
	// The instantiator lets the console reproduce this container as a node that carries the same
	// window.
	analogNode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(analogNode));

	// The other four services are offered only for the first two accepted prefixes, and each only
	// when its enable_ parameter begins with "1".
	if (deviceFamily.startsWith("Stratix V")
		|| deviceFamily.startsWith("Arria V GZ")) {

	    test = sopcinfoParam.getParameterValue("enable_dfe");
	    if (test.startsWith("1")) {
		ISystemNode DFENode = new SystemNode("dfe");
		parent.addChildren(0, Arrays.asList(DFENode));
		ISystemNode DFEDriverNode = new TransceiverCopyConstructor<TransceiverReconfigDFESV, ITransceiverReconfigDFE>(
			TransceiverReconfigDFESV.class, ITransceiverReconfigDFE.class, "driver");
		DFENode.addChild(DFEDriverNode);
		DFENode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(DFE_REGION_ADDR_SV_START, DFE_REGION_ADDR_SV_END
			- DFE_REGION_ADDR_SV_START + 1));
		DFENode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(DFENode));
	    }

	    test = sopcinfoParam.getParameterValue("enable_eyemon");
	    if (test.startsWith("1")) {
		ISystemNode eyeQNode = new SystemNode("eyeQ");
		parent.addChildren(0, Arrays.asList(eyeQNode));
		ISystemNode eyeQDriverNode = new TransceiverCopyConstructor<TransceiverReconfigEyeViewerSV, ITransceiverReconfigEyeViewer>(
			TransceiverReconfigEyeViewerSV.class, ITransceiverReconfigEyeViewer.class, "driver");
		eyeQNode.addChild(eyeQDriverNode);
		eyeQNode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(EYEVIEWER_REGION_ADDR_SV_START, EYEVIEWER_REGION_ADDR_SV_END
			- EYEVIEWER_REGION_ADDR_SV_START + 1));
		eyeQNode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(eyeQNode));
	    }

	    test = sopcinfoParam.getParameterValue("enable_adce");
	    if (test.startsWith("1")) {
		ISystemNode adceNode = new SystemNode("aeq");
		parent.addChildren(0, Arrays.asList(adceNode));
		ISystemNode adceDriverNode = new TransceiverCopyConstructor<TransceiverReconfigADCESV, ITransceiverReconfigADCE>(
			TransceiverReconfigADCESV.class, ITransceiverReconfigADCE.class, "driver");
		adceNode.addChild(adceDriverNode);
		adceNode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(ADCE_REGION_ADDR_SV_START, ADCE_REGION_ADDR_SV_END
			- ADCE_REGION_ADDR_SV_START + 1));
		adceNode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(adceNode));
	    }

	    test = sopcinfoParam.getParameterValue("enable_mif");
	    if (test.startsWith("1")) {
		ISystemNode mifWriterNode = new SystemNode("mifwriter");
		parent.addChildren(0, Arrays.asList(mifWriterNode));
		ISystemNode mifWriterDriverNode = new TransceiverCopyConstructor<TransceiverReconfigMifWriter, ITransceiverReconfigMifWriter>(
			TransceiverReconfigMifWriter.class, ITransceiverReconfigMifWriter.class,
			"driver");
		mifWriterNode.addChild(mifWriterDriverNode);
		// For the MIF writer the length is 0xF4 - 0xE0 + 1 = 21.
		mifWriterNode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(MIF_WRITER_REGION_ADDR_SV_START, MIF_WRITER_REGION_ADDR_SV_END
			- MIF_WRITER_REGION_ADDR_SV_START + 1));
		mifWriterNode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(mifWriterNode));
	    }
	}

	return parent;
    }

    /**
     * Builds a detached reconfig subtree for three accepted family prefixes and returns null for
     * any other family. Analog is always present; eye viewer and DFE are added only for the first
     * prefix. Insertion at index 0 gives the order dfe, eyeQ, analog. The caller queues the
     * returned node as a child.
     */
    private ISystemNode createGXBLogicalNodesAndInstallServices(ISystemNode parent) {
	ISystemNode ret = null;
	SOPCInfoFile sopcinfoFile = parent.getInterface(SOPCInfoFile.class);
	SOPCParameters sopcinfoParam = sopcinfoFile.getInterface(SOPCParameters.class);
	String deviceFamily = sopcinfoParam.getParameterValue("deviceFamily");

	if (!deviceFamily.startsWith("Stratix IV")
		&& !deviceFamily.startsWith("Arria II GX")
		&& !deviceFamily.startsWith("Arria II GZ")) {
	    // Return null if device family not supported
	    return ret;
	}

	ret = new SystemNode("reconfig");
	ISystemNode analogNode = new SystemNode("analog");

	ret.addChildren(0, Arrays.asList(analogNode));

	ISystemNode analogDriverNode = new TransceiverCopyConstructor<TransceiverReconfigAnalog, ITransceiverReconfigAnalog>(
		TransceiverReconfigAnalog.class, ITransceiverReconfigAnalog.class, "driver");
	analogNode.addChild(analogDriverNode);
	// The length is 0x43F - 0x420 + 1 = 0x20.
	analogNode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(ANALOG_REGION_ADDR_START, ANALOG_REGION_ADDR_END
		- ANALOG_REGION_ADDR_START + 1));
	analogNode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(analogNode));

	if (deviceFamily.startsWith("Stratix IV")) {
	    ISystemNode eyeViewerNode = new SystemNode("eyeQ");
	    ret.addChildren(0, Arrays.asList(eyeViewerNode));
	    ISystemNode eyeViewerDriverNode = new TransceiverCopyConstructor<TransceiverReconfigEyeViewer, ITransceiverReconfigEyeViewer>(
		    TransceiverReconfigEyeViewer.class, ITransceiverReconfigEyeViewer.class, "driver");
	    eyeViewerNode.addChild(eyeViewerDriverNode);
	    eyeViewerNode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(EYEVIEWER_REGION_ADDR_START, EYEVIEWER_REGION_ADDR_END
		    - EYEVIEWER_REGION_ADDR_START + 1));
	    eyeViewerNode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(eyeViewerNode));
	}

	if (deviceFamily.startsWith("Stratix IV")) {
	    ISystemNode DFENode = new SystemNode("dfe");
	    ret.addChildren(0, Arrays.asList(DFENode));
	    ISystemNode DFEDriverNode = new TransceiverCopyConstructor<TransceiverReconfigDFE, ITransceiverReconfigDFE>(
		    TransceiverReconfigDFE.class, ITransceiverReconfigDFE.class, "driver");
	    DFENode.addChild(DFEDriverNode);
	    DFENode.putInterface(SubSlaveInfo.class, new SubSlaveInfo(DFE_REGION_ADDR_START, DFE_REGION_ADDR_END
		    - DFE_REGION_ADDR_START + 1));
	    DFENode.putInterface(INodeInstantiator.class, new SubSlaveNodeInstantiator(DFENode));
	}

	return ret;
    }

    /**
     * Called with each removed node. Only children this manager created, found in
     * copyConstructorNodes, are removed and forgotten; other children stay.
     */
    protected void uninstallServiceFromMarker(ISystemNode parent) {
	for (ISystemNode child : parent.getChildren()) {
	    if (copyConstructorNodes.containsKey(child)) {
		com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent,
			Collections.singletonList(child));
		child.putInterface(INodeInstantiator.class, null);
		copyConstructorNodes.remove(child);
	    }
	}
    }

    /**
     * Watches the module-class marker node. Each added child is handed to installServiceFromMarker
     * and each removed child to uninstallServiceFromMarker.
     */
    public class TransceiverServicesListener implements ISystemNode.INodeListener {
	ISystemNode target;

	public TransceiverServicesListener(ISystemNode target) {
	    this.target = target;
	}

	@Override
	public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
	    for (ISystemNode n : added)
		installServiceFromMarker(n);
	}

	@Override
	public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
	    for (ISystemNode n : removed)
		uninstallServiceFromMarker(n);
	}

	public ISystemNode getTarget() {
	    return target;
	}
    }

    /**
     * Watches the design-file node. Added children go through installService, and removed children
     * use the same uninstallServiceFromMarker as the other listener. channelMap lives as long as
     * this listener, across design files, and maps a channel key to its TX node name so that RX
     * creation can find its partner.
     */
    class SopcinfoFileListener implements ISystemNode.INodeListener {
	ISystemNode target;
	Logger logger;
	HashMap<String, String> channelMap = new HashMap<String, String>();

	public SopcinfoFileListener(ISystemNode target) {
	    this.target = target;
	}

	/**
	 * Only the root's Logger is kept; the file system itself is not stored.
	 */
	void setFileSystem(ISystemFilesystem virtualFilesystem) {
	    ISystemFilesystem fs = virtualFilesystem;
	    this.logger = fs.getRoot().getInterface(Logger.class);
	}

	@Override
	public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
	    for (ISystemNode n : added)
		installService(n);
	}

	@Override
	public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
	    for (ISystemNode n : removed)
		uninstallServiceFromMarker(n);
	}

	public ISystemNode getTarget() {
	    return target;
	}

	/**
	 * Native PHY nodes are created before channel discovery, both from the node behind the link.
	 */
	protected void installService(ISystemNode sopcinfoLink) {
	    ISystemNode sopcinfoNode = sopcinfoLink.getInterface(ISystemNode.class);
	    findNativePhyForWorkaround(sopcinfoNode);
	    discoverAndCreateLogicalServiceNodes(sopcinfoNode);
	}

	/**
	 * Returns null instead of throwing when the PHY has no gui_data_path_type parameter or its
	 * value is not a String.
	 */
	private String getChannelDataPathType(SOPCInfoEnssembleReportGraph.Node node) {
	    String ret;
	    try {
		ret = getParameterValueFromNode(String.class, node, "gui_data_path_type");
	    } catch (Exception e) {
		ret = null;
	    }

	    return ret;
	}

	/**
	 * Matches the parameter name case-insensitively and returns the first match cast to type. A
	 * value of another type throws ClassCastException, and a missing name throws a plain
	 * Exception.
	 */
	private <T> T getParameterValueFromNode(Class<T> type, SOPCInfoEnssembleReportGraph.Node node, String parameterName)
		throws Exception {
	    for (ParameterReport p : node.moduleReport.parameters) {
		if (p.name.equalsIgnoreCase(parameterName)) {
		    return type.cast(p.value);
		}
	    }
	    throw new Exception("Parameter not found");
	}

	/**
	 * Only logs. For each node controlling transNode whose link point matches and has an upstream
	 * link, it logs the interconnect type name from the first upstream match and the channel
	 * offset.
	 */
	void transceiverNodeAdded(ISystemNode transNode, LinkPoint lp) {
	    logger.log(Level.FINE, "Transceiver path " + transNode.getPath());
	    // Get the interconnect used to attach to this channel
	    for (ISystemNode parent : ControlledNodes.getControllingNodes(transNode)) {
		LinkPoint plp = parent.getInterface(LinkPoint.class, IInterfaceContext.Route.THIS);

		Map<IDebugMarker.InfoKey, String> match = lp.getMatchInfo(plp);
		if (match == null)
		    continue;

		// Get the address from the upstream link
		List<LinkPoint> glps = plp.getParents();
		// Without an upstream link there is no type name to read, so the controller is skipped.
		if (glps == null || glps.isEmpty())
		    continue;

		String type = plp.getMatchInfo(glps.get(0)).get(IDebugMarker.InfoKey.TYPE_NAME);
		// The offset string comes from the match with the controller, not from the upstream link.
		int offset = AltString.stringToInt(match.get(IDebugMarker.InfoKey.CHANNEL_OFFSET));
		logger.log(Level.FINE, String.format("Controlled by %s ch %d (%s)", type, offset, parent.getPath()));
	    }
	}

	/**
	 * Runs three passes over the report graph. Pass one gathers the PHY nodes reachable from any
	 * master node through the management or reconfig ports of the four PHY kinds. Pass two creates
	 * every TX channel and pass three every RX channel, so all TX names are in channelMap before
	 * any RX looks for its loopback partner. Returns silently if the report cannot be read.
	 */
	private void discoverAndCreateLogicalServiceNodes(ISystemNode sopcinfoNode) {
	    logger.log(Level.FINE, "Processing path " + sopcinfoNode.getPath());

	    SOPCInfoFile sopcinfoFile = sopcinfoNode.getInterface(SOPCInfoFile.class);
	    SOPCInfoEnssembleReportGraph sopcGraph;
	    try {
		sopcGraph = SOPCInfoEnssembleReportGraph.createFromReport(sopcinfoFile.createReport());
	    } catch (IOException e) {
		return; // Report cannot be created, stop discovering nodes
	    }

	    SOPCInfoEnssembleReportGraph.Node sopcNodeJtagMaster = null;
	    SOPCInfoEnssembleReportGraph.Node sopcNodeGXB;
	    // We need to avoid duplicated GXB
	    HashSet<SOPCInfoEnssembleReportGraph.Node> sopcNodeGXBSet = new HashSet<SOPCInfoEnssembleReportGraph.Node>();

	    // For Stratix V, we check altera_xcvr_native_sv
	    // For Arria V GZ, we check altera_xcvr_native_avgz
	    Iterator<SOPCInfoEnssembleReportGraph.Node> nodeIter = sopcGraph.findNodesWithSpecifiedAssignment(
		    "debug.providesServices", "master");
	    // Each path's last term leads to a PHY. The set's add result decides logging, so a PHY
	    // found through several paths or masters is kept and logged once.
	    while (nodeIter.hasNext()) {
		sopcNodeJtagMaster = nodeIter.next();

		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeJtagMaster,
				"altera_xcvr_custom_phy", "phy_mgmt");
		while (otermListIter.hasNext()) {
		    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter.next();
		    if (sopcNodeGXBSet.add(sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node)) {
			logger.log(Level.FINE, "Find GXB: " + sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node);
		    }
		}
		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter1 = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeJtagMaster,
				"altera_xcvr_low_latency_phy", "phy_mgmt");
		while (otermListIter1.hasNext()) {
		    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter1.next();
		    if (sopcNodeGXBSet.add(sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node)) {
			logger.log(Level.FINE, "Find GXB: " + sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node);
		    }
		}
		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter2 = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeJtagMaster,
				"altera_xcvr_native_sv", "reconfig_from_xcvr");
		while (otermListIter2.hasNext()) {
		    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter2.next();
		    if (sopcNodeGXBSet.add(sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node)) {
			logger.log(Level.FINE, "Find GXB: " + sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node);
		    }
		}

		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter3 = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeJtagMaster,
				"altera_xcvr_native_avgz", "reconfig_from_xcvr");
		while (otermListIter3.hasNext()) {
		    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter3.next();
		    if (sopcNodeGXBSet.add(sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node)) {
			logger.log(Level.FINE, "Find GXB: " + sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node);
		    }
		}
	    }

	    // Set iteration order is unspecified, so PHYs are visited in no fixed order; only the
	    // TX-before-RX split is fixed.
	    Iterator<SOPCInfoEnssembleReportGraph.Node> nodeIter1 = sopcNodeGXBSet.iterator();
	    while (nodeIter1.hasNext()) {
		sopcNodeGXB = nodeIter1.next();

		// Reconfig lookup: input-term paths are scanned first, then output-term paths, and the
		// first path whose first term name ends in _to_xcvr wins, with hasReconfig stopping both
		// loops. If no path matches, the plain channel creators are used.
		SOPCInfoEnssembleReportGraph.Node reconfigNode = null;
		boolean hasReconfig = false;
		int reconfigIndexStart = 0;
		Iterator<List<SOPCInfoEnssembleReportGraph.Iterm>> itermListIter = sopcGraph
			.findConnectedItermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"alt_xcvr_reconfig");
		while (itermListIter.hasNext() && !hasReconfig) {
		    List<SOPCInfoEnssembleReportGraph.Iterm> sopcItermPath = itermListIter.next();
		    SOPCInfoEnssembleReportGraph.Iterm itermTXData = sopcItermPath.get(0);
		    if (itermTXData.name.endsWith("_to_xcvr")) {
			// The start index is 0 for the plain reconfig_to_xcvr name. Otherwise it is read from
			// the connected term's name by dropping two characters and keeping the text before the
			// first underscore, so "ab12_x" gives "12_x" and then 12. With no underscore,
			// substring throws StringIndexOutOfBoundsException; non-digits throw
			// NumberFormatException.
			if (itermTXData.oterm.name.equals("reconfig_to_xcvr")) {
			    reconfigIndexStart = 0;
			} else {
			    String name = itermTXData.oterm.name;
			    name = name.substring(2);
			    int index = name.indexOf("_");
			    name = name.substring(0, index);
			    reconfigIndexStart = Integer.parseInt(name);
			}
			reconfigNode = sopcItermPath.get(0).oterm.node;
			hasReconfig = true;
		    }
		}
		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"alt_xcvr_reconfig");
		while (otermListIter.hasNext() && !hasReconfig) {
		    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter.next();
		    SOPCInfoEnssembleReportGraph.Oterm otermTXData = sopcOtermPath.get(0);
		    if (otermTXData.name.endsWith("_to_xcvr")) {
			// Mirror of the input-term case: the name is read from the iterm, and the reconfig
			// node is the iterm's node.
			if (otermTXData.iterm.name.equals("reconfig_to_xcvr")) {
			    reconfigIndexStart = 0;
			} else {
			    String name = otermTXData.iterm.name;
			    name = name.substring(2);
			    int index = name.indexOf("_");
			    name = name.substring(0, index);
			    reconfigIndexStart = Integer.parseInt(name);
			}
			reconfigNode = sopcOtermPath.get(0).iterm.node;
			hasReconfig = true;
		    }
		}

		// TX channels come from pattern generator paths through either of two output port names;
		// each createTx call consumes one path.
		Iterator<List<SOPCInfoEnssembleReportGraph.Iterm>> itermListIter1 = sopcGraph
			.findConnectedItermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"altera_avalon_data_pattern_generator", "pattern_out");
		while (itermListIter1.hasNext()) {
		    createTx(itermListIter1, reconfigIndexStart, sopcinfoNode, sopcNodeGXB, hasReconfig, reconfigNode);
		}

		Iterator<List<SOPCInfoEnssembleReportGraph.Iterm>> itermListIter2 = sopcGraph
			.findConnectedItermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"altera_avalon_data_pattern_generator", "conduit_pattern_out");
		while (itermListIter2.hasNext()) {
		    createTx(itermListIter2, reconfigIndexStart, sopcinfoNode, sopcNodeGXB, hasReconfig, reconfigNode);
		}
	    }

	    // Pass three repeats the same reconfig lookup for each PHY, so RX channels get the same
	    // start index and reconfig node as the TX channels.
	    nodeIter1 = sopcNodeGXBSet.iterator();
	    while (nodeIter1.hasNext()) {
		sopcNodeGXB = nodeIter1.next();

		SOPCInfoEnssembleReportGraph.Node reconfigNode = null;
		boolean hasReconfig = false;
		int reconfigIndexStart = 0;
		Iterator<List<SOPCInfoEnssembleReportGraph.Iterm>> itermListIter = sopcGraph
			.findConnectedItermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"alt_xcvr_reconfig");
		while (itermListIter.hasNext() && !hasReconfig) {
		    List<SOPCInfoEnssembleReportGraph.Iterm> sopcItermPath = itermListIter.next();
		    SOPCInfoEnssembleReportGraph.Iterm itermTXData = sopcItermPath.get(0);
		    if (itermTXData.name.endsWith("_to_xcvr")) {
			if (itermTXData.oterm.name.equals("reconfig_to_xcvr")) {
			    reconfigIndexStart = 0;
			} else {
			    String name = itermTXData.oterm.name;
			    name = name.substring(2);
			    int index = name.indexOf("_");
			    name = name.substring(0, index);
			    reconfigIndexStart = Integer.parseInt(name);
			}
			reconfigNode = sopcItermPath.get(0).oterm.node;
			hasReconfig = true;
		    }
		}
		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"alt_xcvr_reconfig");
		while (otermListIter.hasNext() && !hasReconfig) {
		    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter.next();
		    SOPCInfoEnssembleReportGraph.Oterm otermTXData = sopcOtermPath.get(0);
		    if (otermTXData.name.endsWith("_to_xcvr")) {
			if (otermTXData.iterm.name.equals("reconfig_to_xcvr")) {
			    reconfigIndexStart = 0;
			} else {
			    String name = otermTXData.iterm.name;
			    name = name.substring(2);
			    int index = name.indexOf("_");
			    name = name.substring(0, index);
			    reconfigIndexStart = Integer.parseInt(name);
			}
			reconfigNode = sopcOtermPath.get(0).iterm.node;
			hasReconfig = true;
		    }
		}

		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter1 = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"altera_avalon_data_pattern_checker", "pattern_in");
		// RX channels come from pattern checker paths through either of two input port names.
		while (otermListIter1.hasNext()) {
		    createRx(otermListIter1, reconfigIndexStart, sopcinfoNode, sopcNodeGXB, hasReconfig, reconfigNode);
		}

		Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter2 = sopcGraph
			.findConnectedOtermsOfSpecifiedNodeKindFromStartNode(sopcNodeGXB,
				"altera_avalon_data_pattern_checker", "conduit_pattern_in");
		while (otermListIter2.hasNext()) {
		    createRx(otermListIter2, reconfigIndexStart, sopcinfoNode, sopcNodeGXB, hasReconfig, reconfigNode);
		}
	    }

	}

	/**
	 * Consumes one path. Only a path whose first term name starts with tx_parallel_data makes a
	 * channel, and its numeric suffix is the port index: tx_parallel_data3 gives 3, and a bare
	 * tx_parallel_data gives 0. A non-numeric suffix throws NumberFormatException. The generator
	 * is the oterm node at the path's far end.
	 */
	private void createTx(Iterator<List<SOPCInfoEnssembleReportGraph.Iterm>> itermListIter, int reconfigIndexStart,
		ISystemNode sopcinfoNode, SOPCInfoEnssembleReportGraph.Node sopcNodeGXB, boolean hasReconfig,
		SOPCInfoEnssembleReportGraph.Node reconfigNode) {
	    List<SOPCInfoEnssembleReportGraph.Iterm> sopcItermPath = itermListIter.next();
	    SOPCInfoEnssembleReportGraph.Iterm itermTXData = sopcItermPath.get(0);
	    if (itermTXData.name.startsWith("tx_parallel_data")) {
		SOPCInfoEnssembleReportGraph.Node generatorNode = sopcItermPath.get(sopcItermPath.size() - 1).oterm.node;
		int portIndex = 0;
		if (itermTXData.name.length() > "tx_parallel_data".length()) {
		    portIndex = Integer.parseInt(itermTXData.name.substring("tx_parallel_data".length()));
		}
		createTx(generatorNode, portIndex, reconfigIndexStart, sopcinfoNode, sopcNodeGXB, hasReconfig,
			reconfigNode);
	    }
	}

	/**
	 * reconfigIndex is the port index plus the reconfig start; port 2 with start 4 gives 6. It
	 * becomes the logical address in the reconfig case, while portIndex stays the PHY channel
	 * address. Without a reconfig controller only portIndex is used.
	 */
	private void createRx(SOPCInfoEnssembleReportGraph.Node checkerNode, int portIndex, int reconfigIndexStart,
		ISystemNode sopcinfoNode, SOPCInfoEnssembleReportGraph.Node sopcNodeGXB, boolean hasReconfig,
		SOPCInfoEnssembleReportGraph.Node reconfigNode) {
	    int reconfigIndex = portIndex + reconfigIndexStart;
	    logger.log(Level.FINE, "Form RX channel:");
	    logger.log(Level.FINE, "\tLogical channel address: " + portIndex);
	    logger.log(Level.FINE, "\tChecker: " + checkerNode);
	    if (hasReconfig)
		createRXChannelNodeSV(sopcinfoNode, sopcNodeGXB, checkerNode, reconfigIndex, reconfigNode, portIndex);
	    else
		createRXChannelNode(sopcinfoNode, sopcNodeGXB, checkerNode, portIndex);
	}

	/**
	 * Same as createRx, except that a data path type that is not GX adds one: port 2 with start 4
	 * gives 7 instead of 6. Channel keys include this logical address, and RX creation finds its
	 * TX partner only by an equal key.
	 */
	private void createTx(SOPCInfoEnssembleReportGraph.Node generatorNode, int portIndex, int reconfigIndexStart,
		ISystemNode sopcinfoNode, SOPCInfoEnssembleReportGraph.Node sopcNodeGXB, boolean hasReconfig,
		SOPCInfoEnssembleReportGraph.Node reconfigNode) {
	    int reconfigIndex = portIndex + reconfigIndexStart;
	    logger.log(Level.FINE, "Form TX channel:");
	    logger.log(Level.FINE, "\tLogical channel address: " + portIndex);
	    logger.log(Level.FINE, "\tGenerator: " + generatorNode);
	    if (hasReconfig) {
		String channelType = getChannelDataPathType(sopcNodeGXB);
		// Increase the reconfig port index if the data path is not GX
		if (!EChannelDataPathMode.isTypeGX(EChannelDataPathMode.createFromString(channelType))) {
		    reconfigIndex++;
		}
		createTXChannelNodeSV(sopcinfoNode, sopcNodeGXB, generatorNode, reconfigIndex, reconfigNode, portIndex);
	    } else
		createTXChannelNode(sopcinfoNode, sopcNodeGXB, generatorNode, portIndex);
	}

	/**
	 * Mirror of the iterator createTx for output-term paths named rx_parallel_data:
	 * rx_parallel_data5 gives port 5, and the checker is the iterm node at the far end.
	 */
	private void createRx(Iterator<List<SOPCInfoEnssembleReportGraph.Oterm>> otermListIter, int reconfigIndexStart,
		ISystemNode sopcinfoNode, SOPCInfoEnssembleReportGraph.Node sopcNodeGXB, boolean hasReconfig,
		SOPCInfoEnssembleReportGraph.Node reconfigNode) {
	    List<SOPCInfoEnssembleReportGraph.Oterm> sopcOtermPath = otermListIter.next();
	    SOPCInfoEnssembleReportGraph.Oterm otermRXData = sopcOtermPath.get(0);
	    if (otermRXData.name.startsWith("rx_parallel_data")) {
		SOPCInfoEnssembleReportGraph.Node checkerNode = sopcOtermPath.get(sopcOtermPath.size() - 1).iterm.node;
		int portIndex = 0;
		if (otermRXData.name.length() > "rx_parallel_data".length()) {
		    portIndex = Integer.parseInt(otermRXData.name.substring("rx_parallel_data".length()));
		}
		createRx(checkerNode, portIndex, reconfigIndexStart, sopcinfoNode, sopcNodeGXB, hasReconfig,
			reconfigNode);
	    }
	}

	/**
	 * TX channel without a reconfig controller: the logical and PHY channel addresses are both the
	 * port index. The key is the PHY node's string plus _address_ plus that index, and registering
	 * it in channelMap lets the matching RX add a loopback link.
	 */
	private void createTXChannelNode(ISystemNode sopcinfoSysNode, SOPCInfoEnssembleReportGraph.Node txNode,
		SOPCInfoEnssembleReportGraph.Node generatorNode, int logicalChannelAddress) {

	    String channelKey = txNode.toString() + "_address_" + logicalChannelAddress;
	    String channelName = "TX_" + channelKey;
	    channelMap.put(channelKey, channelName);

	    // Despite the variable name rxPath, this holds the TX PHY's management slave path.
	    String rxPath = composeRelativeChannelPath(txNode, "phy_mgmt");
	    // Points at the reconfig subtree that installServiceFromMarker places under the PHY's
	    // driver node.
	    String reconfigPath = rxPath + "/driver/reconfig";
	    String generatorPath = composeRelativeChannelPath(generatorNode, "csr_slave");

	    logger.log(Level.FINE, "TX path: " + rxPath);
	    logger.log(Level.FINE, "Generator path: " + generatorPath);

	    SOPCParameters param = new SOPCParameters();
	    param.addParameter("custom_gxb_path", rxPath);
	    param.addParameter("generator_path", generatorPath);
	    param.addParameter("logical_channel_address", Integer.toString(logicalChannelAddress));
	    param.addParameter("reconfig_path", reconfigPath);
	    param.addParameter("gxb_channel_address", Integer.toString(logicalChannelAddress));
	    // Parameters are frozen before being attached; TransceiverCopyConstructor later passes
	    // param.clone() to each driver node it instantiates.
	    param.setReadOnly();
	    ISystemNode txDriverSysNode = new TransceiverCopyConstructor<TransceiverChannelTX, ITransceiverChannelTX>(
		    TransceiverChannelTX.class, ITransceiverChannelTX.class, channelName);
	    txDriverSysNode.putInterface(SOPCParameters.class, param);
	    // Tracked so that uninstall removes it. The node joins the design node only when the
	    // executor runs the task, and a missing executor throws IllegalStateException after it is
	    // already tracked.
	    copyConstructorNodes.put(txDriverSysNode, null);
	    ISystemExecutor exec = sopcinfoSysNode.getInterface(ISystemExecutor.class);
	    if (exec == null)
		throw new IllegalStateException("Cannot resolve for system executore from link node");
	    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(sopcinfoSysNode, Collections
		    .singletonList(txDriverSysNode)));
	}

	/*
	 * SV specific
	 */
	private void createTXChannelNodeSV(ISystemNode sopcinfoSysNode, SOPCInfoEnssembleReportGraph.Node txNode,
		SOPCInfoEnssembleReportGraph.Node generatorNode, int logicalChannelAddress,
		SOPCInfoEnssembleReportGraph.Node reconfigNode, int gxbChannelAddress) {

	    String channelKey = txNode.toString() + "_address_" + logicalChannelAddress;
	    String channelName = "TX_" + channelKey;
	    channelMap.put(channelKey, channelName);

	    String slaveXcvrName = "phy_mgmt";
	    // Native PHY modules, detected by module name, are addressed without a slave port suffix.
	    if (txNode.moduleReport.name.contains("xcvr_native_sv")
		    || txNode.moduleReport.name.contains("xcvr_native_avgz"))
		slaveXcvrName = null;

	    String rxPath = composeRelativeChannelPath(txNode, slaveXcvrName);
	    String reconfigSVPath = composeRelativeChannelPath(reconfigNode, "reconfig_mgmt");
	    String generatorPath = composeRelativeChannelPath(generatorNode, "csr_slave");
	    String channelType = getChannelDataPathType(txNode);

	    logger.log(Level.FINE, "TX path: " + rxPath);
	    logger.log(Level.FINE, "Generator path: " + generatorPath);

	    SOPCParameters param = new SOPCParameters();
	    param.addParameter("custom_gxb_path", rxPath);
	    param.addParameter("reconfig_path", reconfigSVPath);
	    param.addParameter("gxb_channel_address", Integer.toString(gxbChannelAddress));
	    param.addParameter("generator_path", generatorPath);
	    param.addParameter("gui_data_path_type", channelType);
	    param.addParameter("logical_channel_address", Integer.toString(logicalChannelAddress));
	    param.setReadOnly();
	    // Records the data path mode under the PHY path, and under the reconfig module name plus
	    // logical address.
	    TransceiverChannelRegistrator.cacheGXB(rxPath, EChannelDataPathMode.createFromString(channelType));
	    TransceiverChannelRegistrator.put(reconfigNode.moduleReport.name, logicalChannelAddress, EChannelDataPathMode
		    .createFromString(channelType));
	    ISystemNode txDriverSysNode = new TransceiverCopyConstructor<TransceiverChannelTX, ITransceiverChannelTX>(
		    TransceiverChannelTX.class, ITransceiverChannelTX.class, channelName);
	    txDriverSysNode.putInterface(SOPCParameters.class, param);
	    copyConstructorNodes.put(txDriverSysNode, null);
	    ISystemExecutor exec = sopcinfoSysNode.getInterface(ISystemExecutor.class);
	    if (exec == null)
		throw new IllegalStateException("Cannot resolve for system executore from link node");
	    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(sopcinfoSysNode, Collections
		    .singletonList(txDriverSysNode)));
	}

	/**
	 * RX counterpart of createTXChannelNode. It does not register in channelMap; after queuing its
	 * own node, it looks up the TX name stored under the same key and adds a loopback link when
	 * one exists.
	 */
	private void createRXChannelNode(ISystemNode sopcinfoSysNode, SOPCInfoEnssembleReportGraph.Node rxNode,
		SOPCInfoEnssembleReportGraph.Node checkerNode, int logicalChannelAddress) {

	    String channelKey = rxNode.toString() + "_address_" + logicalChannelAddress;
	    String channelName = "RX_" + channelKey;

	    String rxPath = composeRelativeChannelPath(rxNode, "phy_mgmt");
	    String reconfigPath = rxPath + "/driver/reconfig";
	    String checkerPath = composeRelativeChannelPath(checkerNode, "csr_slave");

	    logger.log(Level.FINE, "RX path: " + rxPath);
	    logger.log(Level.FINE, "Checker path: " + checkerPath);

	    SOPCParameters param = new SOPCParameters();
	    param.addParameter("custom_gxb_path", rxPath);
	    param.addParameter("checker_path", checkerPath);
	    param.addParameter("logical_channel_address", Integer.toString(logicalChannelAddress));
	    param.addParameter("reconfig_path", reconfigPath);
	    param.addParameter("gxb_channel_address", Integer.toString(logicalChannelAddress));
	    param.setReadOnly();
	    ISystemNode rxDriverSysNode = new TransceiverCopyConstructor<TransceiverChannelRX, ITransceiverChannelRX>(
		    TransceiverChannelRX.class, ITransceiverChannelRX.class, channelName);
	    rxDriverSysNode.putInterface(SOPCParameters.class, param);
	    copyConstructorNodes.put(rxDriverSysNode, null);
	    ISystemExecutor exec = sopcinfoSysNode.getInterface(ISystemExecutor.class);
	    if (exec == null)
		throw new IllegalStateException("Cannot resolve for system executore from link node");
	    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(sopcinfoSysNode, Collections
		    .singletonList(rxDriverSysNode)));
	    // We create CC node for system console debug link here
	    createLinkNode(sopcinfoSysNode, channelKey, channelMap.get(channelKey), channelName);
	}

	/**
	 * RX channel with a reconfig controller. It builds the same parameters as the TX version with
	 * checker_path in place of generator_path, makes the same registrator calls, then performs the
	 * loopback lookup by key.
	 */
	private void createRXChannelNodeSV(ISystemNode sopcinfoSysNode, SOPCInfoEnssembleReportGraph.Node rxNode,
		SOPCInfoEnssembleReportGraph.Node checkerNode, int logicalChannelAddress,
		SOPCInfoEnssembleReportGraph.Node reconfigNode, int gxbChannelAddress) {

	    String channelKey = rxNode.toString() + "_address_" + logicalChannelAddress;
	    String channelName = "RX_" + channelKey;

	    // Native PHY path has no "_mgmt" slave port, we
	    // deal with it here
	    String slaveXcvrName = "phy_mgmt";
	    if (rxNode.moduleReport.name.contains("xcvr_native_sv")
		    || rxNode.moduleReport.name.contains("xcvr_native_avgz"))
		slaveXcvrName = null;

	    String rxPath = composeRelativeChannelPath(rxNode, slaveXcvrName);
	    String checkerPath = composeRelativeChannelPath(checkerNode, "csr_slave");
	    String reconfigSVPath = composeRelativeChannelPath(reconfigNode, "reconfig_mgmt");
	    String channelType = getChannelDataPathType(rxNode);

	    logger.log(Level.FINE, "RX path: " + rxPath);
	    logger.log(Level.FINE, "Checker path: " + checkerPath);

	    SOPCParameters param = new SOPCParameters();
	    param.addParameter("custom_gxb_path", rxPath);
	    param.addParameter("reconfig_path", reconfigSVPath);
	    param.addParameter("gxb_channel_address", Integer.toString(gxbChannelAddress));
	    param.addParameter("checker_path", checkerPath);
	    param.addParameter("gui_data_path_type", channelType);
	    param.addParameter("logical_channel_address", Integer.toString(logicalChannelAddress));
	    param.setReadOnly();
	    TransceiverChannelRegistrator.cacheGXB(rxPath, EChannelDataPathMode.createFromString(channelType));
	    TransceiverChannelRegistrator.put(reconfigNode.moduleReport.name, logicalChannelAddress, EChannelDataPathMode
		    .createFromString(channelType));
	    ISystemNode rxDriverSysNode = new TransceiverCopyConstructor<TransceiverChannelRX, ITransceiverChannelRX>(
		    TransceiverChannelRX.class, ITransceiverChannelRX.class, channelName);
	    rxDriverSysNode.putInterface(SOPCParameters.class, param);
	    copyConstructorNodes.put(rxDriverSysNode, null);
	    ISystemExecutor exec = sopcinfoSysNode.getInterface(ISystemExecutor.class);
	    if (exec == null)
		throw new IllegalStateException("Cannot resolve for system executore from link node");
	    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(sopcinfoSysNode, Collections
		    .singletonList(rxDriverSysNode)));
	    // We create CC node for system console debug link here
	    createLinkNode(sopcinfoSysNode, channelKey, channelMap.get(channelKey), channelName);
	}

	/**
	 * Skipped when no TX channel was registered under this key. Both paths are "../" plus a
	 * channel node name because TX, RX and link nodes all go under the same design node: for key
	 * k, TX_k and RX_k give ../TX_k and ../RX_k, with link Loopback_Link_k.
	 */
	private void createLinkNode(ISystemNode sopcinfoSysNode, String channelKey, String txChannelName, String rxChannelName) {
	    if (txChannelName == null)
		return;

	    String linkName = "Loopback_Link_" + channelKey;

	    logger.log(Level.FINE, "Discover loopback link: " + txChannelName + " -> " + rxChannelName);

	    SOPCParameters param = new SOPCParameters();
	    param.addParameter("tx_path", "../" + txChannelName);
	    param.addParameter("rx_path", "../" + rxChannelName);
	    param.setReadOnly();
	    ISystemNode linkDiverSysNode = new TransceiverCopyConstructor<TransceiverDebugLink, ITransceiverDebugLink>(
		    TransceiverDebugLink.class, ITransceiverDebugLink.class, linkName);
	    linkDiverSysNode.putInterface(SOPCParameters.class, param);
	    copyConstructorNodes.put(linkDiverSysNode, null);
	    ISystemExecutor exec = sopcinfoSysNode.getInterface(ISystemExecutor.class);
	    if (exec == null)
		throw new IllegalStateException("Cannot resolve for system executore from link node");
	    SystemExecutor.addTaskIfNecessary(exec, new AddNodeTask(sopcinfoSysNode, Collections
		    .singletonList(linkDiverSysNode)));
	}

	/**
	 * Builds paths relative to a node under the design node: module m0 with port csr_slave gives
	 * ../m0.csr_slave, and a null or empty port gives ../m0.
	 */
	private String composeRelativeChannelPath(SOPCInfoEnssembleReportGraph.Node node, String nodeSlavePortName) {
	    if (nodeSlavePortName == null || nodeSlavePortName.length() <= 0) {
		return "../" + node.moduleReport.getName();
	    }
	    return "../" + node.moduleReport.getName() + "." + nodeSlavePortName;
	}

    }

    /**
     * Produces a fresh node that carries only the template's name and the SubSlaveInfo it holds.
     */
    class SubSlaveNodeInstantiator implements INodeInstantiator {
	private final ISystemNode node;

	SubSlaveNodeInstantiator(ISystemNode node) {
	    this.node = node;
	}

	@Override
	public ISystemNode instantiate() {
	    ISystemNode n = new SystemNode(node.getName());
	    n.putInterface(SubSlaveInfo.class, node.getInterface(SubSlaveInfo.class));
	    return n;
	}
    }

    /**
     * A tree node that is also its own instantiator, storing the driver class T and the service
     * interface V. instantiate builds a new node, constructs T on it, checks it is on the event
     * thread, and queues a MUTATOR task linking the node as a V service instance. It then passes
     * on the parameters and sub-slave window and records the node in driverNodes. Any exception is
     * logged and yields null.
     */
    protected class TransceiverCopyConstructor<T, V> extends SystemNode implements INodeInstantiator {
	private final Class<T> clazz;
	private final Class<V> clazzInterface;

	public TransceiverCopyConstructor(Class<T> clazz, Class<V> clazzInterface, String name) {
	    super(name);
	    this.clazz = clazz;
	    this.clazzInterface = clazzInterface;
	    // Registering itself under INodeInstantiator is what lets the console instantiate this
	    // node.
	    putInterface(INodeInstantiator.class, this);
	}

	public Class<?> getAssociatedClass() {
	    return clazz;
	}

	@Override
	public ISystemNode instantiate() {
	    final ISystemNode n = new SystemNode(getName());

	    try {
		// T must have a public constructor taking ISystemNode. The created object is not kept
		// here, only the node it was given.
		Constructor<T> c = clazz.getConstructor(ISystemNode.class);
		c.newInstance(n);

		// The executor is resolved from this node's context. A missing executor or a call off the
		// event thread both end in the catch below, after T has already been constructed on n.
		final ISystemExecutor exec = getInterface(ISystemExecutor.class);
		if (exec == null)
		    throw new NullPointerException("SystemExecutor is null.");
		if (!exec.isEventThread())
		    throw new IllegalStateException("Node instantiator not called on event queue.");
		// The service link is added later, at MUTATOR priority, not during instantiate.
		exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
		    @Override
		    public void run() {
			ServiceManager.addServiceInstanceLink(TransceiverServiceManager.this.sys.getVirtualFilesystem(), n,
				TransceiverCopyConstructor.this.clazzInterface);
		    }
		});

		// Only SOPCParameters listed among this node's available interfaces are passed on, as a
		// clone.
		if (getAvailableInterfaces().contains(SOPCParameters.class)) {
		    SOPCParameters param = getInterface(SOPCParameters.class);
		    n.putInterface(SOPCParameters.class, param.clone());
		}

		// Only a window found with Route.THIS is passed to the new node.
		SubSlaveInfo ssi = getInterface(SubSlaveInfo.class, IInterfaceContext.Route.THIS);
		if (ssi != null)
		    n.putInterface(SubSlaveInfo.class, ssi);

		// Recorded so that uninstall can remove the node and clear its interfaces.
		driverNodes.put(n, null);
		return n;
	    } catch (Exception e) {
		SystemConsole.logSevere(e.getMessage(), e);
		SystemConsole.logSevere("TransceiverCopyConstructor cannot instantiate class " + clazz.getSimpleName(), null);
		return null;
	    }
	}
    }
}
