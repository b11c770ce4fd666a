/*
 * Turns parsed system-description reports into a graph of debug-relevant interface points, and
 * then into system-console nodes. importSopcinfoFile runs once per design file through a
 * LinkPointBuilder, and addJdiAgents adds JTAG agents; together they fill the shared state:
 * allInfos, the hostConnections roots, the fabric/endpoint key maps and the SLD agent table. Each
 * ConnectionPointInfo keeps internal edges to points of its own module and external edges to
 * connected points. reworkForSldHubController and createNodes read that state, so they only see
 * what was imported before them. createNodes pairs fabric links, drops grouped secondaries, marks
 * each point's side by alternating internal and external hops, collapses transparent adapters and
 * walks from every root with PointProcessor to create modules, link points and slave mappings.
 * writeDotty renders the same graph as Graphviz dot, and the enabled DesignPass values decide
 * which rewriting passes take effect.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.sopcreport.AssignmentReport;
import com.torrazo.sopcreport.ConnectionPointReport;
import com.torrazo.sopcreport.ConnectionReport;
import com.torrazo.sopcreport.ElementReport;
import com.torrazo.sopcreport.EnsembleReport;
import com.torrazo.sopcreport.ModuleReport;
import com.torrazo.sopcreport.ParameterReport;
import com.torrazo.sopcreport.PortReport;
import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.agentlist.AgentList.AgentInfo;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMonitoredNodes;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.designs.internal.ModuleClassMarker;
import com.torrazo.systemconsole.designs.internal.SlaveAccess;
import com.torrazo.systemconsole.designs.internal.cmsis_svd.LoadedCmsisSvd;
import com.torrazo.systemconsole.designs.internal.hybrid.IFabricChildProvider;
import com.torrazo.systemconsole.designs.internal.hybrid.MemoryMappedFabricChildProvider;
import com.torrazo.systemconsole.designs.internal.hybrid.StreamingFabricChildProvider;
import com.torrazo.systemconsole.designs.internal.quartus_designs.QuartusDesign.DesignPass;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;
import com.torrazo.utilities.Utilities;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state shared by every imported design file and JDI agent list, so one instance gathers
 * several imports before the graph is rewritten and turned into nodes; the same instance then
 * serves the getters and the dot writer.
 */
public class SopcInfoLoader {

    // Marker classes for slave and internal master interfaces.
    
    public static final Class<?> SLAVE_MARKER =
            MarkerBuilder.getMarker("slave");
    
    /**
     * PointProcessor treats a point carrying this marker like one with IMasterChannelFactory when
     * deciding to attach a MemoryMappedFabricChildProvider, which also needs a report-backed
     * point.
     */
    public static final Class<?> INTERNAL_MASTER_MARKER =
            MarkerBuilder.getMarker("internalMaster");

    /**
     * Module-level assignments whose key is this prefix plus a non-empty name become extra
     * connection points of that name, and the value is a Tcl list of key/value pairs that become
     * the new point's assignments; e.g. debug.virtualInterface.jtag creates a point named jtag.
     */
    private static final String VIRTUAL_INTERFACE =
            "debug.virtualInterface.";

    /**
     * Whitespace-separated service names on a point, mapped to marker or factory classes by
     * getProvidedServices; a point that has this assignment is also the controlledBy target of a
     * module-level hostConnection.
     */
    private static final String PROVIDES_SERVICES =
            "debug.providesServices";

    /**
     * Key/value list on a point: type JTAG with an id list selects an SLD agent as parent in
     * getSldParent, while any other type, or none, goes to LinkPoint.create in getHostLinkPoint,
     * so at most one of the two applies. At module level it is turned into a synthetic jtag point.
     */
    private static final String HOST_CONNECTION =
            "debug.hostConnection";

    /**
     * Read by getFabricToEndpoint: fabric and index come straight from the list and form the key
     * fabric X index Y in fabricToEndpoint.
     */
    private static final String ENDPOINT_LINK =
            "debug.endpointLink";

    /**
     * Read by getEndpointToFabric: only the fabric name comes from the list, and the index is
     * looked up in the JDI endpoint settings for the module hpath. This gives the same fabric X
     * index Y key shape, so linkThroughFabric can pair both sides.
     */
    private static final String FABRIC_LINK =
            "debug.fabricLink";

    /**
     * Names of other points in the same module; each gets a two-way LINK internal edge with the
     * point carrying it, and a non-empty value marks the module as one expected to take part in
     * report connections.
     */
    private static final String CONTROLLED_BY =
            "debug.controlledBy";

    /**
     * Names of sibling points this point monitors, linked with MONITOR forwards and MONITORBACK
     * backwards.
     */
    private static final String MONITORED_INTERFACES =
            "debug.monitoredInterfaces";
    
    /**
     * Full module.point names, read only in the late build, resolved against every point the
     * builder has seen, and joined by external edges in addDistantMonitorConnections.
     */
    private static final String ULTIMATELY_MONITORED_INTERFACES =
            "debug.ultimatelyMonitoredInterfaces";

    /**
     * Service names with fixed meaning in getProvidedServices: sld and bytestream map to channel
     * factories through specialMarkers, while master and packet map to null and only take effect
     * through the kind and direction checks there.
     */
    private static final String SERVICE_MASTER =
            "master";

    private static final String SERVICE_PACKET =
            "packet";

    private static final String SERVICE_SLD =
            "sld";
    
    private static final String SERVICE_BYTESTREAM =
            "bytestream";

    /**
     * Tcl key/value list; keys beginning with associated name sibling points of the same module,
     * e.g. associatedT2h. It is used both for group pairing and for the packet-interface check.
     */
    private static final String INTERFACE_GROUP =
            "debug.interfaceGroup";

    /**
     * Integer SLD id stored on JDI agent points; PointProcessor copies it into the SLD_ENCODED_ID
     * info, so it reaches the link point and the agent-list type lookup.
     */
    private static final String ENCODED_SLD_ID =
            "debug.encodedSldId";

    /**
     * Per-point integer added to the channel offset inherited along the path in PointProcessor;
     * the legacy transceiver tables derive it from point names.
     */
    private static final String CHANNEL_OFFSET =
            "debug.channelOffset";
    
    /**
     * Overrides the kind-based debug type name reported for the marker point.
     */
    private static final String TYPE_NAME =
            "debug.typeName";
    
    /**
     * Assignments with this prefix are passed to LinkPoint.create with the prefix stripped; JDI
     * agent parameters get it added, with the key lowercased.
     */
    private static final String USER_ASSIGN_PREFIX =
            "debug.param.";

    /**
     * Module-level boolean; every point created for such a module is flagged skip, which makes it
     * a candidate for stripTransparentAdapters and draws it dashed.
     */
    private static final String DEBUG_TRANSPARENT =
            "debug.isTransparent";
    
    /**
     * Only the exact value false sets dontLink. That stops PointProcessor from recursing below the
     * point and puts its node in mcmNodes.
     */
    private static final String DEBUG_EXPECT_LINK =
            "debug.expectLink";

    /**
     * Null when built with the package-private constructor; only passed on to build and
     * VirtualRegisters.
     */
    private final ISystemConsole sys;
    /**
     * Read-only view of the caller's set, deciding which optional rewriting passes act; the dot
     * key lists every pass as enabled or disabled.
     */
    private final Set<DesignPass> passes;
    /**
     * Roots of every graph walk. build fills it with all index-0 points plus one point per other
     * connection index, addJdiAgents adds the hub, and reworkForSldHubController may remove one.
     */
    private final List<ConnectionPointInfo> hostConnections =
            new ArrayList<ConnectionPointInfo>();
    /**
     * Keyed by fabric X index Y; values are points with a fabric link, later paired with the
     * fabricToEndpoint entry of the same key. A repeated key keeps the last point.
     */
    private final Map<String, ConnectionPointInfo> endpointToFabric =
            new HashMap<String, ConnectionPointInfo>();
    /**
     * Same key form as endpointToFabric, holding points with an endpoint link.
     */
    private final Map<String, ConnectionPointInfo> fabricToEndpoint =
            new HashMap<String, ConnectionPointInfo>();
    /**
     * JDI agents by encoded SLD id. getSldParent scans it during build, so only agents added
     * before a file is imported can become parents of that file's points. A repeated id keeps the
     * last agent.
     */
    private final Map<Integer, ConnectionPointInfo> sldConnections =
            new HashMap<Integer, ConnectionPointInfo>();
    /**
     * Every point known to the loader, in creation order. The group, transparent and translucent
     * passes remove entries, which hides them from later passes and from the dot output, but their
     * edges stay in place.
     */
    private final List<ConnectionPointInfo> allInfos =
            new ArrayList<ConnectionPointInfo>();
    /**
     * Design file node to its hpath, in insertion order; the hpath labels that file's cluster in
     * the dot output.
     */
    private final Map<ISystemNode, HPath> sopcinfoNodes =
            new LinkedHashMap<ISystemNode, HPath>();
    /**
     * All design file nodes, returned live by getDesignFileNodes.
     */
    private final List<ISystemNode> designFileNodes =
            new ArrayList<ISystemNode>();
    /**
     * Nodes needing module-class handling, replaced wholesale at the end of each createNodes.
     */
    private final List<ISystemNode> mcmNodes =
            new ArrayList<ISystemNode>();

    /**
     * No system console and every DesignPass enabled.
     */
    SopcInfoLoader() {
        this(null, EnumSet.allOf(DesignPass.class));
    }

    public SopcInfoLoader(final ISystemConsole sys, final Set<DesignPass> passes) {
        this.sys = sys;
        this.passes = Collections.unmodifiableSet(passes);
    }

    /**
     * Records the file and derives a major.minor version from the report: reportVersion 13.1.0
     * gives 13.1, and an unmatched string gives 0. It then builds points from the main report. An
     * optional late report ler adds only modules whose names the main report lacks, and only
     * connections with neither end in the main report; these are built with late set, followed by
     * interconnect ids from its merlin interconnect wrapper modules. The return value comes from
     * the main build alone.
     */
    boolean importSopcinfoFile(boolean sopcFabric, HPath hpath, boolean linkPointsValid,
                               SOPCInfoFile sopcinfoNode, EnsembleReport er,
                               EnsembleReport ler, LoadedCmsisSvd svd, IJdiFile jdi)
            throws Exception {
        sopcinfoNodes.put(sopcinfoNode, hpath);
        designFileNodes.add(sopcinfoNode);

        String reportVersion = Utilities.nonNull(er.reportVersion);
        // The pattern keeps one digit after the dot, so 12.10 reads as 12.1.
        Matcher matcher = Pattern.compile("(\\d+\\.\\d).*").matcher(reportVersion);
        float qsysVersion = matcher.matches() ?
                (float)AltString.stringToDouble(matcher.group(1)) : 0f;

        // One builder serves both reports, so its per-file point maps carry over: late lookups by
        // name and interconnect ids can reach points from the main report.
        LinkPointBuilder lpb = new LinkPointBuilder(this, linkPointsValid,
                sopcinfoNode);
        List<ModuleSummary> modules =
                new ArrayList<ModuleSummary>(er.getModules().size());
        for (ModuleReport m : er.getModules()) {
            modules.add(new ModuleSummary(m, hpath, sopcFabric));
        }
        // late is false here, so ultimately-monitored interfaces of the main report are ignored.
        boolean deepConnectionsMissing = lpb.build(sys, qsysVersion, modules, er.getConnections(),
                svd, jdi, false);

        if (ler != null) {
            Map<String, ModuleSummary> modulesByName =
                    new HashMap<String, ModuleSummary>();
            for (ModuleSummary ms : modules) {
                modulesByName.put(ms.getName(), ms);
            }

            List<ModuleSummary> lateModules =
                    new ArrayList<ModuleSummary>(ler.getModules().size());
            for (ModuleReport m : ler.getModules()) {
                ModuleSummary ms = new ModuleSummary(m, hpath, sopcFabric);
                if (!modulesByName.containsKey(ms.getName())) {
                    lateModules.add(ms);
                }
            }

            List<ConnectionReport> conns = new ArrayList<ConnectionReport>();
            for (ConnectionReport conn : ler.getConnections()) {
                // A connection between a late module and a main-report module is dropped as well,
                // since both ends must be absent from the main report.
                if ( ! modulesByName.containsKey(conn.startModule) &&
                     ! modulesByName.containsKey(conn.endModule) ) {
                    conns.add(conn);
                }
            }

            lpb.build(sys, qsysVersion, lateModules, conns, svd, jdi, true);

            for (ModuleReport m : ler.getModules()) {
                // Only late modules are scanned, but the ids land on points of either report
                // through the builder's name map.
                if (m.getKind().equals("altera_merlin_interconnect_wrapper")) {
                    lpb.extractInterconnectIds(m);
                }
            }
        }

        return deepConnectionsMissing;
    }

    void addDesignFileNode(ISystemNode node) {
        designFileNodes.add(node);
    }

    /**
     * Adds one synthetic hub root and one point per named JDI agent. Each agent is joined to the
     * hub by two-way LINK internal edges and registered in sldConnections by encoded id. These
     * points are built directly, not through createAgentInfo, whose null-report check would reject
     * their report-less modules. A null list adds nothing, not even the hub.
     */
    void addJdiAgents(ISystemNode jdiFileNode,
                      List<IJdiFile.ISldAgent> namedAgents) {
        if (namedAgents == null) {
            return;
        }

        // Create a dummy host module and connection point for the virtual
        // hub controller.
        ModuleSummary hubM = new ModuleSummary(
                SLD_HUB, "jtag", SLD_HUB_JTAG, new HPath(AUTO_SLD_HUB),
                Collections.<String, String>emptyMap());
        // Uses the single jtag point of the synthetic module; valid is true, so its link point is
        // later attached to the node.
        ConnectionPointInfo hub = new ConnectionPointInfo(
                hubM.getConnectionPoints().get(0), hubM.getHpath(),
                jdiFileNode, true, false);
        hub.setInteresting();
        hub.setLinkPoint(LinkPoint.createSldHub());
        // The hub provides IDeviceConnection, so PointProcessor makes a node for it rather than
        // passing through it.
        hub.setServices(Collections.<Class<?>>singleton(IDeviceConnection.class));
        allInfos.add(hub);

        for (IJdiFile.ISldAgent sa : namedAgents) {
            ModuleSummary agentM = new ModuleSummary(
                    sa.getName(), "jtag", sa.getKind(), sa.getHpath(),
                    sa.getParams());
            ConnectionPointInfo agent = new ConnectionPointInfo(
                    agentM.getConnectionPoints().get(0), sa.getHpath(),
                    jdiFileNode, true, false);
            agent.setInteresting();
            // Stored as text in the point's own mutable assignment map, so PointProcessor reads it
            // like any other encoded SLD id assignment.
            agent.cs.assigns.put(ENCODED_SLD_ID,
                    Integer.toString(sa.getEncodedId()));

            // An agent without a type keeps an empty service set, so PointProcessor passes through
            // it to its downstream points.
            Class<?> serviceType = sa.getType();
            if (serviceType != null) {
                agent.setServices(Collections.<Class<?>>singleton(serviceType));
            }

            allInfos.add(agent);
            hub.addInternal(agent, Style.LINK);
            agent.addInternal(hub, Style.LINK);
            sldConnections.put(sa.getEncodedId(), agent);
        }

        hostConnections.add(hub);
    }

    /**
     * A copy, so callers can't change the loader's map.
     */
    public List<ISystemNode> getSopcinfoNodes() {
        return new ArrayList<ISystemNode>(sopcinfoNodes.keySet());
    }

    public List<ISystemNode> getDesignFileNodes() {
        return designFileNodes;
    }

    public List<ISystemNode> getMcmNodes() {
        return mcmNodes;
    }

    /**
     * Common name, kind and assignment map of report elements and of synthetic ones. The report
     * constructor copies assignments into an insertion-ordered map that later steps edit freely; a
     * repeated assignment name keeps the last value. The synthetic constructor uses the given map
     * as is.
     */
    static abstract class ElementSummary {

        private final String name;
        private final String kind;
        protected final Map<String, String> assigns;

        ElementSummary(ElementReport e) {
            name = e.getName();
            kind = e.getKind();
            assigns = new LinkedHashMap<String, String>();
            for (AssignmentReport assign : e.getAssignments()) {
                String key = assign.getName();
                String value = assign.getValue();
                assigns.put(key, value);
            }
        }

        ElementSummary(String name, String kind,
                       Map<String, String> assigns) {
            this.name = name;
            this.kind = kind;
            this.assigns = assigns;
        }

        String getName() {
            return name;
        }

        String getKind() {
            return kind;
        }

        String getAssignment(String key) {
            return assigns.get(key);
        }
        
        /**
         * Read-only view; edits go through the protected map.
         */
        Map<String, String> getAssignments() {
            return Collections.unmodifiableMap(assigns);
        }

        /**
         * Splits on runs of whitespace with no Tcl brace handling, e.g. type jtag id 110:128 gives
         * four items. A missing or blank value gives an empty list, never null.
         */
        List<String> getAssignmentAsList(String key) {
            String value = assigns.get(key);
            if (value == null || value.trim().length() == 0) {
                return Collections.emptyList();
            }
            String[] parts = value.split("\\s+");
            return Arrays.asList(parts);
        }

    }

    /**
     * A module report plus its module path, its hpath and the list of its points, extended by
     * virtual and legacy assignments. The second constructor builds report-less modules for JDI
     * agents and the hub.
     */
    static class ModuleSummary extends ElementSummary {

        final ModuleReport m;
        final String modulePath;
        private final HPath hpath;
        private final List<ConnectionPointSummary> cpss;

        ModuleSummary(ModuleReport m, final HPath sopcinfoHpath, 
                      final boolean sopcFabric) {
            super(m);

            this.m = m;
            this.modulePath = SOPCInfoFile.getModulePath(m, sopcFabric);

            // The hpath is null when either the file hpath or the module path is null.
            this.hpath = ( sopcinfoHpath == null || this.modulePath == null ) ?
                            null : sopcinfoHpath.append(this.modulePath);

            final List<ConnectionPointReport> cps = m.getConnectionPoints();
            final List<ConnectionPointSummary> cpss =
                    new ArrayList<ConnectionPointSummary>(cps.size());
            for (ConnectionPointReport c : cps) {
                final ConnectionPointSummary cs = new ConnectionPointSummary(this, c);
                cpss.add(cs);
            }
            this.cpss = cpss;
            
            // Must follow the loop, since it looks up and appends to cpss.
            updateWithVirtualAssignments(m);
        }

        /**
         * Module-level assignments are an empty immutable map, so no virtual-assignment processing
         * applies. The one point has kind sldHub, the given name and the prefixed parameters, and
         * the point list is immutable.
         */
        ModuleSummary(String name, String cpName, String kind, HPath hpath,
                      Map<String, String> assigns) {
            super(name, kind, Collections.<String, String>emptyMap());

            this.m = null;
            this.modulePath = null;
            this.hpath = hpath;
            cpss = Collections.singletonList(new ConnectionPointSummary(
                    this, "sldHub", cpName, prefixAssignments(assigns)));
        }
        
        /**
         * E.g. {Width=8} becomes {debug.param.width=8}; null gives an empty map.
         */
        private static Map<String, String> prefixAssignments(
                Map<String, String> params) {
            Map<String, String> assigns = new LinkedHashMap<String, String>();
            if (params != null) {
                for (Entry<String, String> entry : params.entrySet()) {
                    String key = USER_ASSIGN_PREFIX + entry.getKey().toLowerCase();
                    assigns.put(key, entry.getValue());
                }
            }
            return assigns;
        }
        
        /**
         * Works in three phases over the copied module assignments. First, a module-level
         * hostConnection becomes a synthetic jtag point providing sld, controlled by the last
         * point that has a providesServices assignment (null if none). Next, a legacy table entry
         * for the module kind may add or remove assignments. Last, every virtualInterface.<name>
         * key becomes a point named name. Consumed keys are removed only at the end, so the map
         * isn't changed while iterated.
         */
        private void updateWithVirtualAssignments(ModuleReport m) {
            List<String> remove = new ArrayList<String>();
            boolean lookForLegacy = true;

            for (String key : assigns.keySet()) {
                // A named virtual interface shows the module describes itself, which turns the
                // legacy table off unless the entry has alwaysLook.
                if ( key.startsWith(VIRTUAL_INTERFACE) &&
                        key.length() > VIRTUAL_INTERFACE.length() ) {
                    lookForLegacy = false;
                }

                if ( key.equals(HOST_CONNECTION) ) {
                    String debugPointName = null;
                    for (ConnectionPointSummary cps : cpss) {
                        if (cps.getAssignment(PROVIDES_SERVICES) != null) {
                            debugPointName = cps.getName();
                        }
                    }

                    remove.add(key);
                    lookForLegacy = false;
                    
                    String hostConn = assigns.get(key);
                    Map<String,String> cpAssigns = new HashMap<String, String>();
                    cpAssigns.put(HOST_CONNECTION, hostConn);
                    cpAssigns.put(PROVIDES_SERVICES, SERVICE_SLD);
                    cpAssigns.put(CONTROLLED_BY, debugPointName);
                    cpss.add(new ConnectionPointSummary(this, null, "jtag",
                            cpAssigns));
                }
            }

            LAL legacy = legacyAssignMap.get(m.getKind());
            // Applies when the module has no virtual interface or host connection, or when the
            // entry is marked alwaysLook.
            if (legacy != null && (lookForLegacy || legacy.alwaysLook)) {
                // Keeps major.minor: 13.0.1 gives 13.0 and a missing version gives 0. An
                // unparseable one leaves MAX_VALUE, so no entry applies. E.g.
                // altera_jtag_debug_link, capped at 13.0, applies at 12.1 but not at 13.0.
                float version = Float.MAX_VALUE;
                try {
                    String ver = m.getVersion();
                    ver = (ver != null) ? ver.replaceAll("(\\d+\\.\\d+)\\..*", "$1") : "0";
                    version = Float.parseFloat(ver);
                } catch (Exception e) {
                }

                if (version < legacy.maxVersion) {
                    // Names come from the report points only, not synthetic ones; dynamic tables
                    // such as the transceiver ones shape their entries from them.
                    List<String> pointNames = new ArrayList<String>();
                    for (ConnectionPointReport cp : m.connectionPoints) {
                        pointNames.add(cp.name);
                    }

                    for (LA entry : legacy.getLas(pointNames)) {
                        String pointName = entry.getPointName();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // A null point name targets the module, so legacy virtualInterface entries
                        // are picked up by the loop below.
                        if (pointName == null) {
                            assigns.put(key, value);
                        }
                        else {
                            ConnectionPointSummary cp = findConnectionPoint(pointName);
                            if (cp != null) {
                                // A null value removes the assignment from the point, e.g.
                                // dropping the h2t host connection.
                                if (value != null) {
                                    cp.assigns.put(key, value);
                                }
                                else {
                                    cp.assigns.remove(key);
                                }
                            }
                        }
                    }
                }
            }

            // Runs after the legacy step, so table-supplied virtual interfaces are included; a key
            // that is only the bare prefix is left alone.
            for (Entry<String, String> entry : assigns.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(VIRTUAL_INTERFACE)) {
                    continue;
                }

                String cpName = key.substring(VIRTUAL_INTERFACE.length());
                if (cpName.length() == 0) {
                    continue;
                }

                remove.add(key);
                lookForLegacy = false;

                // The value is split as a Tcl list and paired, e.g. debug.hostConnection {type
                // jtag id 110:128} gives one hostConnection assignment for the new point.
                List<String> parts = TclUtilities.splitTclList(entry.getValue());
                Map<String, String> cpAssigns = Utility.listToMap(parts);

                cpss.add(new ConnectionPointSummary(this, null, cpName, cpAssigns));
            }

            for (String r : remove) {
                assigns.remove(r);
            }
        }

        /**
         * True when the module path contains a | separator; build treats such a module as nested
         * in another.
         */
        boolean isDeepModule() {
            return modulePath.indexOf('|') >= 0;
        }

        HPath getHpath() {
            return hpath;
        }

        List<ConnectionPointSummary> getConnectionPoints() {
            return cpss;
        }

        /**
         * First point with that name, or null for a null or unknown name.
         */
        ConnectionPointSummary findConnectionPoint(String name) {
            if (name == null) {
                return null;
            }

            for (ConnectionPointSummary point : cpss) {
                if (name.equals(point.getName())) {
                    return point;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return getName();
        }

    }

    /**
     * A point summary. c is null for synthetic points, so they count as non-start, have no ports
     * and never match report connections.
     */
    static class ConnectionPointSummary extends ElementSummary {

        final ModuleSummary ms;
        final ConnectionPointReport c;

        ConnectionPointSummary(ModuleSummary ms, ConnectionPointReport c) {
            super(c);
            this.ms = ms;
            this.c = c;
        }

        ConnectionPointSummary(ModuleSummary ms, String kind, String name,
                               Map<String, String> assigns) {
            super(name, kind, assigns);
            this.ms = ms;
            this.c = null;
        }

        ModuleSummary getModule() {
            return ms;
        }

        boolean isStart() {
            return c != null && c.isStart();
        }

        /**
         * Width of the first port with the role, or 0 with no such port or no report. A channel
         * width of 0 yields one channel in PointProcessor.
         */
        private int getPortWidth(String role) {
            if (c == null) {
                return 0;
            }
            for (PortReport port : c.getPorts()) {
                if (role.equals(port.getRole())) {
                    return port.getWidth();
                }
            }
            return 0;
        }

        /**
         * Smaller of the writedata and readdata widths, e.g. 32 and 64 give 32. A missing port
         * counts as Integer.MAX_VALUE, so with neither port the result is MAX_VALUE. Needs a
         * report-backed point.
         */
        private int findDataWidth() {
            List<PortReport> ports = c.getPorts();
            int writeWidth = Integer.MAX_VALUE;
            int readWidth = Integer.MAX_VALUE;

            for (PortReport port : ports) {
                if ("writedata".equals(port.getRole())) {
                    writeWidth = port.getWidth();
                }
                if ("readdata".equals(port.getRole())) {
                    readWidth = port.getWidth();
                }
            }

            return Math.min(writeWidth, readWidth);
        }

        @Override
        public String toString() {
            return getModule().getName() + '.' + getName();
        }

    }

    /**
     * Builds points for one design file. The three maps keep exactly one ConnectionPointInfo per
     * point summary, findable by full module.point name or by report, across both the main and
     * late builds of that file.
     */
    static class LinkPointBuilder {

        private final SopcInfoLoader sil;
        private final boolean linkPointsValid;
        private final ISystemNode node;

        LinkPointBuilder(SopcInfoLoader sil, boolean linkPointsValid,
                         ISystemNode node) {
            this.sil = sil;
            this.linkPointsValid = linkPointsValid;
            this.node = node;
        }

        private final Map<ConnectionPointSummary, ConnectionPointInfo> agentInfos =
                new HashMap<ConnectionPointSummary, ConnectionPointInfo>();
        private final Map<String, ConnectionPointInfo> connsByName =
                new HashMap<String, ConnectionPointInfo>();
        private final Map<ConnectionPointReport, ConnectionPointInfo> cps =
                new HashMap<ConnectionPointReport, ConnectionPointInfo>();

        /**
         * Runs two passes. Per module, it reads each point's debug assignments, skips clock and
         * reset points that carry none, creates infos, wires internal edges, host link points, SLD
         * parents and fabric keys, then resolves interface groups. Per report connection, it adds
         * two-way external edges with avalon base-address offsets. Afterwards it adds distant
         * monitor edges, chooses roots per connection index and decides whether deep connections
         * look missing.
         */
        @SuppressWarnings("unchecked")
        boolean build(ISystemConsole sys, float qsysVersion,
                      List<ModuleSummary> modules,
                      List<ConnectionReport> connections,
                      final LoadedCmsisSvd svd, final IJdiFile jdi,
                      final boolean late) throws Exception {
            // Drops the last extension: top.sopcinfo gives top, and a.b.c gives a.b. The result is
            // used in svd peripheral names.
            String systemName = node.getName().replaceFirst("\\.[^\\.]+$", "");

            // Starts true only for reports older than 12, including an unparsed version of 0. A
            // connection touching a deep module, or the absence of nested expected modules, clears
            // it.
            boolean deepConnectionsMissing = (qsysVersion < 12);
            // Host points by their CONN_INDEX; index 0 also collects points without match info.
            Map<Integer, List<ConnectionPointInfo>> hostConns =
                    new HashMap<Integer, List<ConnectionPointInfo>>();

            // Keyed by module path, not name, so the deep check can test path prefixes.
            Map<String, ModuleSummary> modulesByName =
                    new HashMap<String, ModuleSummary>();
            // Modules with a debug role (controlledBy, an SLD parent or a host link point); each
            // is removed once any report connection touches it.
            Map<ModuleSummary, String> expectDebugModules =
                    new HashMap<ModuleSummary, String>();
            // Insertion ordered, so distant monitors are linked in module order after all
            // connections exist.
            Map<ConnectionPointInfo, List<String>> ultimateMap = new LinkedHashMap<ConnectionPointInfo, List<String>>();

            for (ModuleSummary ms : modules) {
                String modulePath = ms.modulePath;
                modulesByName.put(modulePath, ms);

                Map<String, ConnectionPointInfo> moduleInfos =
                        new HashMap<String, ConnectionPointInfo>();

                for (ConnectionPointSummary cps : ms.getConnectionPoints()) {
                    // Collect the bits we need now and ignore boring points.

                    final LinkPoint lp = getHostLinkPoint(jdi, ms.hpath, cps);
                    final String f2e = getFabricToEndpoint(cps);
                    final String e2f = getEndpointToFabric(jdi, cps);
                    final ConnectionPointInfo parent = getSldParent(ms.hpath, cps);
                    final Set<Class<?>> provideServices = getProvidedServices(cps);
                    final List<String> controlledBy = cps.getAssignmentAsList(CONTROLLED_BY);
                    final List<String> monitoredIfs = cps.getAssignmentAsList(MONITORED_INTERFACES);
                    final List<String> ultimatelyMonitoredIfs = late ? cps.getAssignmentAsList(ULTIMATELY_MONITORED_INTERFACES) : Collections.<String>emptyList();
                    // Only non-start avalon_slave report points can name a bridged master.
                    final List<String> bridgesToMaster = getBridgesToMaster(cps.c);

                    // Boring means no debug assignment and no service, not even the implicit slave
                    // marker.
                    boolean boring = ( lp == null && f2e == null &&
                                       e2f == null && parent == null &&
                                       provideServices.isEmpty() &&
                                       controlledBy.isEmpty() &&
                                       monitoredIfs.isEmpty() &&
                                       ultimatelyMonitoredIfs.isEmpty() &&
                                       bridgesToMaster.isEmpty() );
                    // Only clock and reset kinds are dropped. Other boring points still get an
                    // uninteresting info, e.g. a plain streaming sink, so connections through them
                    // survive.
                    if (boring && isBoringPoint(cps.getKind())) {
                        // Not interesting - ignore it.
                        continue;
                    }

                    // Returns the existing info if a sibling already created it through an
                    // internal edge; this call sets interesting only for non-boring points.
                    ConnectionPointInfo info = createAgentInfo(cps, !boring, late);

                    if (provideServices.contains(SLAVE_MARKER)) {
                        ISlavePeripheral svdSlave = null;
                        if (svd != null) {
                            // E.g. system top, module path uart0, point s1 and kind k give
                            // top_uart0_s1_k.
                            String svdName = String.format("%s_%s_%s_%s",
                                    systemName, modulePath, cps.getName(), ms.getKind());
                            svdSlave = svd.getPeripheral(svdName);
                        }

                        // VirtualRegisters may add to or replace the svd peripheral; a null result
                        // leaves the info without one.
                        svdSlave = VirtualRegisters.addVirtualRegisters(sys, cps.getAssignments(), svdSlave);
                        if (svdSlave != null) {
                            info.setSvd(svdSlave);
                        }
                    }

                    // Keyed by point name; only points reached by this loop can be group members.
                    moduleInfos.put(cps.getName(), info);

                    // An empty set leaves any earlier services in place.
                    if ( ! provideServices.isEmpty() ) {
                        info.setServices(provideServices);
                    }

                    // Each named sibling gets a two-way LINK edge; names not found in the module
                    // are skipped.
                    addInternalConnections(ms, controlledBy, info, late, Style.LINK, Style.LINK);

                    if ( ! controlledBy.isEmpty() ) {
                        expectDebugModules.put(ms, modulePath);
                    }

                    addInternalConnections(ms, bridgesToMaster, info, late, Style.LINK, Style.LINK);
                    // MONITOR forwards, and MONITORBACK from the monitored point back to this one.
                    addInternalConnections(ms, monitoredIfs, info, late, Style.MONITOR, Style.MONITORBACK);

                    if ( ! ultimatelyMonitoredIfs.isEmpty() ) {
                        ultimateMap.put(info, ultimatelyMonitoredIfs);
                    }

                    // A unique SLD agent parent loses its services, so traversal passes through
                    // it, and is joined to this point externally without offset. A host link point
                    // and an SLD parent exclude each other, since one needs a non-JTAG type and
                    // the other JTAG.
                    if ( parent != null ) {
                        parent.setServices(null);
                        parent.addExternal(info, null);
                        info.addExternal(parent, null);
                        expectDebugModules.put(ms, modulePath);
                    } else if ( lp != null ) {
                        info.setLinkPoint(lp);
                        expectDebugModules.put(ms, modulePath);

                        // Without match info the point falls into index 0, where every point is
                        // kept as a root.
                        Map<InfoKey, String> matchInfo = lp.getMatchInfo(null);
                        int connIndex = matchInfo != null ? AltString.stringToInt(
                                matchInfo.get(InfoKey.CONN_INDEX)) : 0;
                        List<ConnectionPointInfo> infos = hostConns.get(connIndex);
                        if ( infos == null ) {
                            hostConns.put(connIndex, infos =
                                    new ArrayList<ConnectionPointInfo>());
                        }
                        infos.add(info);
                    }

                    // A later point with the same fabric key replaces an earlier one.
                    if ( f2e != null ) {
                        sil.fabricToEndpoint.put(f2e, info);
                    }

                    if ( e2f != null ) {
                        sil.endpointToFabric.put(e2f, info);
                    }
                }

                // Now info exists for everything in the module, cross reference
                // to assign interest groups.
                for (ConnectionPointInfo info : moduleInfos.values()) {
                    info.setGroups(moduleInfos);
                }
            }

            for (ConnectionReport conn : connections) {
                ConnectionPointReport start = conn.getStartConnectionPointReport();
                ConnectionPointReport end = conn.getEndConnectionPointReport();
                // Ends the report could not resolve are skipped.
                if ( start == null || end == null ) {
                   continue;
                }

                // Any connection touching a module, even one to an ignored point, clears its
                // expectation.
                removeModule(expectDebugModules, start.getModule());
                removeModule(expectDebugModules, end.getModule());

                BigInteger offset = null;
                // Only avalon connections carry an offset, parsed from the baseAddress parameter;
                // other kinds add edges without offset.
                if ("avalon".equals(conn.getKind())) {
                    String baseAddressStr = findParameterValue(conn, "baseAddress");
                    if (baseAddressStr != null) {
                        offset = AltString.stringToBig(baseAddressStr);
                    }
                }

                ConnectionPointInfo sInfo = findAgentInfo(start);
                ConnectionPointInfo eInfo = findAgentInfo(end);
                // Connections to points without info, such as dropped clock or reset points, add
                // no edge.
                if (sInfo == null || eInfo == null) {
                    continue;
                }

                sInfo.addExternal(eInfo, offset);
                eInfo.addExternal(sInfo, offset);

                // A connection touching a deep module shows the report lists such connections, so
                // nothing is missing.
                if ( sInfo.ms.isDeepModule() || eInfo.ms.isDeepModule() ) {
                    deepConnectionsMissing = false;
                }
            }
            
            // Runs after all connections, because it checks whether the point already has external
            // edges.
            for (Entry<ConnectionPointInfo, List<String>> entry : ultimateMap.entrySet()) {
                addDistantMonitorConnections(entry.getValue(), entry.getKey());
            }

            // Every index-0 point becomes a root.
            List<ConnectionPointInfo> legacyHcs = hostConns.remove(0);
            if ( legacyHcs != null ) {
                for (ConnectionPointInfo info : legacyHcs) {
                    sil.hostConnections.add(info);
                }
            }

            // Each other index gets one root: the first point with external connections, else the
            // first registered. E.g. two points at index 3 where only the second is connected give
            // the second.
            for (List<ConnectionPointInfo> infos : hostConns.values()) {
                ConnectionPointInfo best = null;
                for (ConnectionPointInfo info : infos) {
                    if ( info.hasExternalConnections() ) {
                        best = info;
                        break;
                    }
                }

                if ( best == null ) {
                    best = infos.get(0);
                }
                sil.hostConnections.add(best);
            }

            if ( deepConnectionsMissing ) {
                // No connections were seen in deep modules. Only report them
                // as missing if some expected module has a parent module in
                // this design.
                boolean hasDeepModules = false;
                for (Map.Entry<ModuleSummary, String> entry : expectDebugModules.entrySet()) {
                    String path = entry.getValue();
                    int index;
                    // Walks the prefixes of the path, e.g. a|b|c tests a|b and then a, and stops
                    // at the first one that is a module of this build.
                    while ((index = path.lastIndexOf('|')) >= 0) {
                        path = path.substring(0, index);
                        if ( modulesByName.containsKey(path) ) {
                            hasDeepModules = true;
                            break;
                        }
                    }

                    if ( hasDeepModules ) {
                        break;
                    }
                }

                if ( ! hasDeepModules ) {
                    deepConnectionsMissing = false;
                }
            }

            return deepConnectionsMissing;
        }

        /**
         * Removes every entry whose module report is the very same object as m.
         */
        private static void removeModule(Map<ModuleSummary, String> map, Object m) {
            for (Iterator<ModuleSummary> it = map.keySet().iterator(); it.hasNext(); ) {
                if (it.next().m == m) {
                    it.remove();
                }
            }
        }

        /**
         * Creates or reuses an interesting info for each named sibling and adds edges in both
         * directions; a pair that is already linked keeps its first style.
         */
        void addInternalConnections(ModuleSummary ms, List<String> pointNames,
                ConnectionPointInfo info, final boolean late, Style style,
                Style backStyle) {
            for (String name : pointNames) {
                ConnectionPointSummary hc = ms.findConnectionPoint(name);
                if ( hc == null ) {
                    continue;
                }
                ConnectionPointInfo uInfo = createAgentInfo(hc, true, late);
                info.addInternal(uInfo, style);
                uInfo.addInternal(info, backStyle);                
            }
        }
        
        /**
         * A point that already has external edges hands the job to one of its internal MONITOR
         * neighbours that has none, picked in hash order, and does nothing if no such neighbour
         * exists. The target is then joined both ways, without offset, to each named point found
         * in connsByName; names use the module.point form from getName.
         */
        void addDistantMonitorConnections(List<String> pointNames, ConnectionPointInfo info) {
            if (!info.external.isEmpty()) {
                boolean found = false;
                for (Entry<ConnectionPointInfo, Style> entry : info.intStyle.entrySet()) {
                    ConnectionPointInfo next = entry.getKey();
                    if (next.external.isEmpty() && entry.getValue() == Style.MONITOR) {
                        info = next;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return;
                }
            }

            for (String name : pointNames) {
                ConnectionPointInfo uInfo = connsByName.get(name);
                if ( uInfo == null ) {
                    continue;
                }
                info.addExternal(uInfo, null);
                uInfo.addExternal(info, null);             
            }
        }
        
        /**
         * Clock and reset kinds, dropped when they carry no debug assignment.
         */
        static Set<String> boringKinds =
                new HashSet<String>(Arrays.asList("clock_sink", "clock_source",
                                                  "reset_sink", "reset_source"));

        /**
         * Service names with fixed meaning. containsKey tells a null mapping, which adds no
         * marker, apart from an unknown name, which gets a MarkerBuilder marker.
         */
        static final Map<String, Class<?>> specialMarkers;

        static {
            Map<String, Class<?>> sm = new HashMap<String, Class<?>>();
            sm.put(SERVICE_SLD, IJtagChannelFactory.class);
            sm.put(SERVICE_BYTESTREAM, IByteStreamChannelFactory.class);
            sm.put(SERVICE_PACKET, null);
            sm.put(SERVICE_MASTER, null);
            specialMarkers = Collections.unmodifiableMap(sm);
        }

        private boolean isBoringPoint(String kind) {
            return boringKinds.contains(kind);
        }

        /**
         * Creates at most one info per summary and registers it in all three maps and in the
         * loader's allInfos. A null summary, module or module report throws NullPointerException,
         * so report-less synthetic modules can't pass through here. Every call, even one returning
         * a cached info, may set interesting and applies the module's debug.isTransparent as skip.
         */
        private ConnectionPointInfo createAgentInfo(ConnectionPointSummary c,
                boolean interesting, final boolean late) {
            ConnectionPointInfo info = agentInfos.get(c);
            if (info == null) {
                if (c == null || c.ms == null || c.ms.m == null) {
                    throw new NullPointerException();
                }

                HPath hpath = c.getModule().getHpath();
                info = new ConnectionPointInfo(c, hpath, node, linkPointsValid, late);
                agentInfos.put(c, info);
                connsByName.put(info.getName(), info);
                cps.put(info.c, info);
                sil.allInfos.add(info);
            }

            if ( interesting ) {
                info.setInteresting();
            }

            if ( AltString.stringToBoolean(
                    c.ms.assigns.get(DEBUG_TRANSPARENT)) ) {
                info.setSkip(true);
            }

            return info;
        }

        private ConnectionPointInfo findAgentInfo(ConnectionPointReport c) {
            return cps.get(c);
        }

        /**
         * Non-JTAG host connections, including ones without a type, become a link point; JTAG ones
         * are handled by getSldParent instead.
         */
        private static LinkPoint getHostLinkPoint(IJdiFile jdi, HPath hpath,
                                                  ConnectionPointSummary cps) {
            List<String> raw = cps.getAssignmentAsList(HOST_CONNECTION);

            if (raw == null || raw.isEmpty()) {
                return null;
            }

            LinkPoint lp = null;
            Map<String, String> map = Utility.listToMap(raw);
            if ( ! "JTAG".equalsIgnoreCase(map.get("type")) ) {
                lp = LinkPoint.create(jdi, raw, hpath);
            }

            return lp;
        }

        /**
         * E.g. fabric f0 with JDI index 2 at the module hpath gives fabric f0 index 2. A missing
         * fabric, missing settings or missing index gives null.
         */
        private static String getEndpointToFabric(IJdiFile jdi,
                                                  ConnectionPointSummary cps) {
            List<String> raw = cps.getAssignmentAsList(FABRIC_LINK);

            if (raw == null || raw.isEmpty()) {
                return null;
            }

            Map<String, String> map = Utility.listToMap(raw);
            String fabric = map.get("fabric");
            if ( fabric == null ) {
                return null;
            }

            Map<String, String> settings = jdi.getEndpointSettings(
                    fabric, cps.getModule().getHpath());
            if ( settings == null ) {
                return null;
            }

            String index = settings.get("index");
            if ( index == null ) {
                return null;
            }

            return String.format("fabric %s index %s", fabric, index);
        }

        /**
         * Both values come from the assignment, e.g. fabric f0 index 2 gives fabric f0 index 2; if
         * either is missing the result is null.
         */
        private static String getFabricToEndpoint(ConnectionPointSummary cps) {
            List<String> raw = cps.getAssignmentAsList(ENDPOINT_LINK);

            if (raw == null || raw.isEmpty()) {
                return null;
            }

            Map<String, String> map = Utility.listToMap(raw);
            String fabric = map.get("fabric");
            String index = map.get("index");
            if ( fabric != null && index != null ) {
                return String.format("fabric %s index %s", fabric, index);
            }

            return null;
        }

        /**
         * For a JTAG host connection with an id list, finds the single SLD agent below the module
         * hpath whose id matches any |-separated a:b entry. Here a is bits 8 to 18 and b is bits
         * 19 to 26 of the encoded id, so encoded 67137024 gives 110:128. Zero matches, or more
         * than one, give null.
         */
        private ConnectionPointInfo getSldParent(HPath hpath,
                                                 ConnectionPointSummary cps) {
            List<String> raw = cps.getAssignmentAsList(HOST_CONNECTION);

            if ( raw == null || raw.isEmpty() ) {
                return null;
            }

            Map<String, String> map = Utility.listToMap(raw);
            if ( ! "JTAG".equalsIgnoreCase(map.get("type")) ) {
                return null;
            }

            String ids = map.get("id");
            if ( AltString.isBlank(ids) || hpath == null ) {
                return null;
            }

            ConnectionPointInfo parent = null;
            for (Map.Entry<Integer, ConnectionPointInfo> entry : sil.sldConnections.entrySet()) {
                ConnectionPointInfo sldConn = entry.getValue();
                if ( ! hpath.isPrefixOf(sldConn.getHpath()) ) {
                    continue;
                }

                int fullId = entry.getKey();
                String idStr = String.format("%d:%d", (fullId >> 8) & 2047, (fullId >> 19) & 255);
                boolean idMatch = false;
                for (String moduleId : ids.split("\\|")) {
                    if ( idStr.equals(moduleId) ) {
                        idMatch = true;
                    }
                }

                if ( !idMatch ) {
                    continue;
                }

                if ( parent != null ) {
                    // Too many. Give up
                    return null;
                }

                parent = sldConn;
            }

            return parent;
        }

        /**
         * Result order matters, because PointProcessor uses the first entry as the interface
         * class. The order is: the master factory for a start avalon_master with master; the
         * packet factory for a start avalon_streaming_source with packet and a valid partner; the
         * slave marker for any non-bridge, non-start avalon_slave; then one marker per named
         * service. E.g. sld on a synthetic point gives just IJtagChannelFactory.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Set<Class<?>> getProvidedServices(ConnectionPointSummary cs) {
            ConnectionPointReport c = cs.c;
            List<String> services = cs.getAssignmentAsList(PROVIDES_SERVICES);
            Set<Class<?>> result = new LinkedHashSet<Class<?>>();

            if ( services.contains(SERVICE_MASTER) &&
                    c != null && c.isStart() &&
                    c.getKind().equalsIgnoreCase("avalon_master") ) {
                result.add(IMasterChannelFactory.class);
            }

            if ( services.contains(SERVICE_PACKET) &&
                    c != null && c.isStart() &&
                    c.getKind().equalsIgnoreCase("avalon_streaming_source") &&
                    isValidPacketInterface(cs) ) {
                result.add(IPacketChannelFactory.class);
            }

            if ( c != null && ! c.isStart() &&
                    c.getKind().equalsIgnoreCase("avalon_slave") &&
                    ! isBridgeSlave(c) ) {
                result.add(SLAVE_MARKER);
            }

            for (String name : services) {
                Class<?> marker;
                if ( specialMarkers.containsKey(name) ) {
                    marker = specialMarkers.get(name);
                } else {
                    marker = MarkerBuilder.getMarker(name);
                }
                if ( marker != null ) {
                    result.add(marker);
                }
            }

            return result;
        }

        /**
         * A bridge slave has a non-blank bridgesToMaster parameter or a true debug.bridge_slave
         * assignment on the report; such slaves get no slave marker.
         */
        private boolean isBridgeSlave(ConnectionPointReport c) {
            String bridgesToMasterValue = findParameterValue(c, "bridgesToMaster");
            if (AltString.isNotBlank(bridgesToMasterValue)) {
                return true;
            }
            
            if (AltString.stringToBoolean(c.getAssignment("debug.bridge_slave"))) {
                return true;
            }
            
            return false;
        }
        
        /**
         * Keeps the text after the last dot, e.g. bridge.m0 gives m0, so the name can match a
         * point of the same module.
         */
        private List<String> getBridgesToMaster(ConnectionPointReport c) {
            if (c == null || c.isStart() ||
                 !c.getKind().equalsIgnoreCase("avalon_slave")) {
                return Collections.<String>emptyList();
            }

            String bridgesToMasterValue = findParameterValue(c, "bridgesToMaster");
            if (AltString.isNotBlank(bridgesToMasterValue)) {
                String v = bridgesToMasterValue.replaceAll("^.*\\.([^\\.]+)$", "$1");
                return Collections.singletonList(v);
            }
            
            return Collections.<String>emptyList();
        }

        /**
         * The associatedT2h entry of the interface group must name a sibling point that runs the
         * other direction; a missing entry or a missing sibling fails the check.
         */
        private boolean isValidPacketInterface(ConnectionPointSummary h2t) {
            List<String> rawParameters = h2t.getAssignmentAsList(INTERFACE_GROUP);
            Map<String, String> params = Utility.listToMap(rawParameters);
            String associatedT2h = params.get("associatedT2h");
            ConnectionPointSummary t2h = h2t.ms.findConnectionPoint(associatedT2h);
            if (t2h == null) {
                return false;
            }

            if (t2h.c.isStart() == h2t.c.isStart()) {
                return false;
            }

            return true;
        }

        /**
         * Matches keys of the form interconnect_id.module.point with exactly one inner dot, e.g.
         * interconnect_id.cpu.data_master=3 sets 3 on point cpu.data_master. Unknown points and
         * non-integer values are skipped.
         */
        public void extractInterconnectIds(ModuleReport m) {
            Pattern pattern =
                    Pattern.compile("interconnect_id\\.([^\\.]+\\.[^\\.]+)");
            for (AssignmentReport ar : m.getAssignments()) {
                String key = ar.getName();
                Matcher matcher = pattern.matcher(key);
                if ( !matcher.matches() ) {
                    continue;
                }
                
                String name = matcher.group(1);
                ConnectionPointInfo info = connsByName.get(name);
                if ( info == null ) {
                    continue;
                }
                
                int value;
                try {
                    value = Integer.parseInt(ar.getValue());
                } catch (NumberFormatException e) {
                    continue;
                }
                
                info.setInterconnectId(value);
            }
        }

    }

    /**
     * Acts only when exactly one point provides the sldHub marker. The first root whose JTAG link
     * point has CONN_INDEX 0 stops being a root, loses its services and link point, and gets
     * external edges to and from that controller without offset. In any other case the graph stays
     * unchanged.
     */
    void reworkForSldHubController() {
        Class<?> sldHubMarker = MarkerBuilder.getMarker("sldHub");
        List<ConnectionPointInfo> hubControllers =
                new ArrayList<ConnectionPointInfo>();
        for (ConnectionPointInfo info : allInfos) {
            if ( info.services.contains(sldHubMarker) ) {
                hubControllers.add(info);
            }
        }
        if ( hubControllers.size() != 1 ) {
            return;
        }

        ConnectionPointInfo sldHub = null;
        for (ConnectionPointInfo info : hostConnections) {
            LinkPoint lp = info.linkPoint;
            if ( lp == null ||
                 lp.getType() != IDeviceConnection.Type.JTAG) {
                continue;
            }
            Map<InfoKey, String> match = lp.getMatchInfo(null);
            if ( match != null &&
                 "0".equals(match.get(InfoKey.CONN_INDEX)) ) {
                // It's the one
                sldHub = info;
                break;
            }
        }

        if ( sldHub == null ) {
            return;
        }

        ConnectionPointInfo hubCtrl = hubControllers.get(0);
        hostConnections.remove(sldHub);
        sldHub.setServices(null);
        sldHub.linkPoint = null;
        sldHub.addExternal(hubCtrl, null);
        hubCtrl.addExternal(sldHub, null);
    }

    /**
     * The order matters. Fabric pairing and group dropping change edges and allInfos; three
     * marking passes over the roots set hostSide; transparent stripping needs hostSide; and
     * PointProcessor calls getDownstream, which throws for unmarked points.
     */
    void createNodes(IJdiFile jdi) {
        linkThroughFabric();
        dropGroupedInterfaces();

        List<ConnectionPointInfo> stack =
                new ArrayList<ConnectionPointInfo>();
        // A root with internal edges is marked host side. LINK paths are marked first, and since
        // the first marking wins, monitor paths can't flip the side of a link path.
        for (ConnectionPointInfo info : hostConnections) {
            info.setHostSide(stack, info.hasInternalConnections(), Style.LINK);
        }

        for (ConnectionPointInfo info : hostConnections) {
            info.setHostSide(stack, info.hasInternalConnections(), Style.MONITOR);
        }

        for (ConnectionPointInfo info : hostConnections) {
            // Catch any stray monitor or monitor-back only endpoints
            info.setHostSide(stack, info.hasInternalConnections(), null);
        }

        stripTransparentAdapters();

        PointProcessor pp = new PointProcessor();
        for (ConnectionPointInfo info : hostConnections) {
            pp.processConnectionPoint(null, null, info, null);
        }

        mcmNodes.clear();
        mcmNodes.addAll(pp.mcmNodes);
    }

    /**
     * Pairs each endpoint with the point sharing its key. If neither has external connections,
     * they are joined with a zero offset so address accumulation passes through. Otherwise alerts
     * are added: to the endpoint when it has connections or no partner, and to the partner when it
     * has connections. Partners without a matching endpoint are never examined.
     */
    private void linkThroughFabric() {
        for (Map.Entry<String, ConnectionPointInfo> entry :
             endpointToFabric.entrySet()) {
            ConnectionPointInfo endpoint = entry.getValue();
            ConnectionPointInfo fabric = fabricToEndpoint.get(entry.getKey());
            if (!endpoint.hasExternalConnections() &&
                    fabric != null && !fabric.hasExternalConnections()) {
                endpoint.addExternal(fabric, BigInteger.ZERO);
                fabric.addExternal(endpoint, BigInteger.ZERO);
                continue;
            }

            if ( endpoint.hasExternalConnections() ||
                 fabric == null ) {
                endpoint.addAlert("Has external connections and fabric link");
            }

            if ( fabric != null && fabric.hasExternalConnections() ) {
                fabric.addAlert("Has external connections and endpoint link");
            }
        }
    }

    /**
     * A grouped point needs exactly one external peer. Each secondary type in the peer's group
     * needs a same-type secondary here whose only external peer is the peer's secondary; e.g. both
     * t2h points must connect to each other. Failures add alerts even with GROUPS off. On success
     * with GROUPS on, the point's secondaries leave allInfos but keep their edges.
     */
    void dropGroupedInterfaces() {
        boolean active = passes.contains(DesignPass.GROUPS);
        List<ConnectionPointInfo> remove =
                new ArrayList<ConnectionPointInfo>();
        for (ConnectionPointInfo info : allInfos) {
            if ( info.group.isEmpty() ) {
                continue;
            }
            if ( info.external.size() != 1 ) {
                info.addAlert("Must have one external connection");
                continue;
            }
            ConnectionPointInfo other = info.external.get(0);
            boolean fail = false;
            for (Map.Entry<String, ConnectionPointInfo> entry :
                 other.group.entrySet()) {
                String type = entry.getKey();
                ConnectionPointInfo infoSecond = info.group.get(type);
                ConnectionPointInfo otherSecond = entry.getValue();
                if ( infoSecond == null ) {
                    info.addAlert("Secondary interface %s missing", type);
                    fail = true;
                    continue;
                }

                if ( infoSecond.external.size() != 1 ||
                     infoSecond.external.get(0) != otherSecond ) {
                    info.addAlert("Secondary interface %s not connected", type);
                    fail = true;
                    continue;
                }
            }

            if ( active && ! fail ) {
                remove.addAll(info.group.values());
            }
        }

        allInfos.removeAll(remove);
    }

    /**
     * Collapses a transparent pair. first is entered from outside: host side, with one internal
     * and one external edge. second is its only internal partner, in the same module, pointing
     * back only to first, and has one external edge or is marked non-host side. The outside peer
     * before is then linked directly to second's external peers with summed offsets, and both
     * adapters leave allInfos. Nothing changes with TRANSPARENT off.
     */
    void stripTransparentAdapters() {
        boolean active = passes.contains(DesignPass.TRANSPARENT);
        Set<ConnectionPointInfo> transparent =
                new LinkedHashSet<ConnectionPointInfo>();
        for (ConnectionPointInfo info : allInfos) {
            if ( info.skip ) {
                transparent.add(info);
            }
        }

        ConnectionPointInfo before;
        // The membership check skips adapters already removed as the second half of an earlier
        // pair.
        for (ConnectionPointInfo first : transparent) {
            if ( ! allInfos.contains(first) ||
                 first.internal.size() != 1 ||
                 first.external.size() != 1 ||
                 ! Boolean.TRUE.equals(first.hostSide)) {
                continue;
            }

            ConnectionPointInfo second = first.internal.get(0);

            if ( second.internal.size() != 1 ||
                 second.internal.get(0) != first ||
                 second.ms != first.ms ||
                 ( second.external.size() != 1 &&
                   ! Boolean.FALSE.equals( second.hostSide ) ) ||
                 ! active ) {
                continue;
            }

            before = first.external.get(0);
            before.external.remove(first);
            // E.g. before→first 4096 plus second→info 256 gives 4352; if either offset is missing,
            // the new edge has no offset.
            BigInteger offset = before.extOffsets.remove(first);
            for (ConnectionPointInfo info : second.external) {
                BigInteger totalOffset = nullSafeAdd(
                        second.extOffsets.get(info), offset);
                before.extOffsets.put(info, totalOffset);
                before.external.add(info);

                info.external.remove(second);
                info.extOffsets.remove(second);
                info.external.add(before);
                info.extOffsets.put(before, totalOffset);
            }

            allInfos.remove(first);
            allInfos.remove(second);
        }
    }

    /**
     * Null when either side is null, so an unknown offset stays unknown.
     */
    private BigInteger nullSafeAdd(BigInteger a, BigInteger b) {
        if ( a == null || b == null ) {
            return null;
        }
        return a.add(b);
    }

    /**
     * Depth-first walk from the roots. completedCps makes a second arrival reuse the node made on
     * the first, stack cuts cycles on the current path, and mcmNodes collects nodes needing
     * module-class handling.
     */
    static class PointProcessor {

        private final Set<ConnectionPointInfo> completedCps =
                new HashSet<ConnectionPointInfo>();
        private final List<ConnectionPointInfo> stack =
                new ArrayList<ConnectionPointInfo>();
        private final Set<ISystemNode> mcmNodes =
                new LinkedHashSet<ISystemNode>();

        private void processConnectionPoint(
                ConnectionPointInfo parent, ConnectionPointInfo prev,
                ConnectionPointInfo info,
                Map<InfoKey, String> parentInfos) {
            // To avoid infinite recursion, keep a stack of current points and
            // refuse to drop below anything already in the stack. This still
            // allows "diamond" shape links.
            if ( stack.contains(info) ) {
                return;
            }

            stack.add(info);

            processConnectionPoint2(parent, prev, info, parentInfos);

            stack.remove(info);
        }

        /**
         * Builds the info map for this point from the parent path. A service-less point is passed
         * through with the same parent. Otherwise the method creates or finds the point's node,
         * attaches a link point tied to the parent, and recurses with this point as parent and a
         * fresh info map.
         */
        private void processConnectionPoint2(
                ConnectionPointInfo parent, ConnectionPointInfo prev,
                ConnectionPointInfo info,
                Map<InfoKey, String> parentInfos) {

            // Recorded before processing, so even a point that fails counts as done.
            boolean duplicate = completedCps.contains(info);

            completedCps.add(info);

            Map<InfoKey, String> infos =
                    new EnumMap<InfoKey, String>(InfoKey.class);
            if ( parentInfos != null ) {
                infos.putAll(parentInfos);
            }

            // The point's own id overrides an inherited one.
            String encodedSldId = info.cs.getAssignment(ENCODED_SLD_ID);
            if ( AltString.stringIsInt(encodedSldId) ) {
                infos.put(InfoKey.SLD_ENCODED_ID, encodedSldId);
            }

            // Offsets add up along the path while the count narrows: an inherited offset of 4 plus
            // 2 gives 6, and a channel port of width 3 allows 8 channels, capped by the inherited
            // count.
            String channelOffset = info.cs.getAssignment(CHANNEL_OFFSET);
            if ( AltString.stringIsInt(channelOffset) ) {
                int co = AltString.stringToInt(channelOffset);
                co += getInfoInt(infos, InfoKey.CHANNEL_OFFSET, 0);
                infos.put(InfoKey.CHANNEL_OFFSET, Integer.toString(co));

                int channelWidth = info.cs.getPortWidth("channel");
                int channelCount = Math.min(1 << channelWidth, getInfoInt(
                        infos, InfoKey.CHANNEL_COUNT, Integer.MAX_VALUE));
                infos.put(InfoKey.CHANNEL_COUNT, Integer.toString(channelCount));
            }

            // The base address is the inherited one plus the offset on the edge from prev; roots
            // and edges without an offset leave both base and span untouched. NATIVE alignment
            // multiplies the span by 4, and a parent span caps it: span 1024 native gives 4096,
            // cut to 2048 by a parent span of 2048.
            BigInteger addressOffset = getInfoBig(
                    infos, InfoKey.BASE_ADDRESS, BigInteger.ZERO);
            BigInteger ao = info.extOffsets.get(prev);
            if ( ao != null ) {
                addressOffset = addressOffset.add(ao);
                BigInteger addressSpan = AltString.stringToBig(
                        findParameterValue(info.c, "addressSpan"));
                boolean isNative = "NATIVE".equalsIgnoreCase(findParameterValue(
                        info.c, "addressAlignment"));
                if ( isNative ) {
                    addressSpan = addressSpan.shiftLeft(2);
                }
                infos.put(InfoKey.BASE_ADDRESS, addressOffset.toString());

                BigInteger parentSpan = getInfoBig(
                        infos, InfoKey.ADDRESS_SPAN, null);
                if ( parentSpan != null &&
                     addressSpan.compareTo(parentSpan) > 0 ) {
                    addressSpan = parentSpan;
                }
                infos.put(InfoKey.ADDRESS_SPAN, addressSpan.toString());
            }

            // infos passes on unchanged, so offsets and channels accumulate through adapters.
            if ( info.services.isEmpty() ) {
                // Not a node, recurse below.
                for (ConnectionPointInfo nextDown : info.getDownstream(Style.LINK)) {
                    processConnectionPoint(parent, info, nextDown, infos);
                }
                return;
            }

            // Any exception ends this point's processing and is logged at fine level; work already
            // done, such as a created node, stays.
            try {
            LinkPoint lp = info.linkPoint;
            Set<Class<?>> provideServices = info.services;
            // First in insertion order; see getProvidedServices for that order.
            final Class<?> service = provideServices.iterator().next();
            // Host-side points and master factories describe themselves. Other points are
            // described by their single LINK downstream point, or by none when there are zero or
            // several.
            ConnectionPointInfo markerPoint =
                    Boolean.TRUE != info.hostSide && service != IMasterChannelFactory.class ?
                    info.getNextPoint() : info;

            // The debug type name comes from the agent list entry for the SLD
            // ID if there is one, otherwise from the marker point's type name
            // assignment or kind.
            
            if ( markerPoint == null && info.m == null && parent != null &&
                 parent.linkPoint.getType() == IDeviceConnection.Type.JTAG ) {
                markerPoint = info;
            }
            
            if ( markerPoint != null ) {
                String typeName = null;
                final int sldId = AltString.stringToInt(infos.get(InfoKey.SLD_ENCODED_ID));
                AgentInfo ai = AgentList.getAgentInfo(sldId);
                if ( ai != null ) {
                    typeName = ai.getDebugTypeName();
                }
                
                if ( typeName == null ) {
                    typeName = markerPoint.getDebugTypeName();
                }
                
                if ( typeName != null ) {
                    infos.put(InfoKey.TYPE_NAME, typeName);
                }
            }
            
            // A point without a link point gets one built from the marker point's debug.param
            // assignments, with the prefix stripped.
            if ( lp == null ) {
                Map<String, String> userAssign = markerPoint != null ?
                        markerPoint.getDebugAssignments() : null;
                lp = LinkPoint.create(userAssign);
                info.setLinkPoint(lp);
            }
            lp.setInterfaceClass(service);
            
            // Set on every arrival, so the flag follows the point's assignment even for
            // duplicates.
            info.dontLink = "false".equals(
                    info.cs.getAssignment(DEBUG_EXPECT_LINK));
            if ( info.dontLink ) {
                lp.setExpectLink(false);
            }
            
            HPath infoHpath = markerPoint != null ? markerPoint.getHpath() : info.getHpath();
            if ( infoHpath != null ) {
                infos.put(InfoKey.FULL_HPATH, infoHpath.toString());
            }
            // Ties the link point to the parent's, with the accumulated infos: address, span,
            // channels, SLD id, type name and hpath.
            if ( parent != null && lp != null ) {
                lp.addParent(parent.linkPoint, infos);
            }
            
            String mname = info.getName();
            SOPCModule module;
            // On the first arrival, a new module node is added under the design file node in name
            // order; the link point is attached only for valid points.
            if ( ! duplicate ) {
                module = SOPCModule.create(info.m, mname);
                info.setNode(module);
                if ( info.valid ) {
                    module.putInterface(LinkPoint.class, lp);
                }
                if ( info.svd != null ) {
                    module.putInterface(ISlavePeripheral.class, info.svd);
                }
                
                addChildSorted(info.sopcinfoNode, module);
                
                if ( info.interconnectId >= 0 ) {
                    ControlledNodes.setInterconnectId(
                            module, info.interconnectId);
                }

                if ( provideServices.contains(IPacketChannelFactory.class) ) {
                    module.putInterface(IFabricChildProvider.class,
                            new StreamingFabricChildProvider());
                }

                boolean isMaster =
                        provideServices.contains(IMasterChannelFactory.class) ||
                        provideServices.contains(INTERNAL_MASTER_MARKER);
                // Memory-mapped children need a report-backed point.
                if ( isMaster && info.c != null ) {
                    module.putInterface(IFabricChildProvider.class,
                            new MemoryMappedFabricChildProvider());
                }
                
                if ( info.dontLink ) {
                    mcmNodes.add(module);
                }
            } else {
                // On a later arrival, the node created the first time is reused, found by name
                // under the same design file node.
                module = info.sopcinfoNode.getChildByName(mname).getInterface(
                        SOPCModule.class, IInterfaceContext.Route.THIS);
            }

            // The module is recorded as controlled by the parent node. Slaves also get an address
            // mapping, using the base address and the span accumulated on the way from the parent.
            if ( parent != null ) {
                ISystemNode parentNode = parent.node;
                ControlledNodes.addControlledNode(parentNode, module);

                if ( provideServices.contains(SLAVE_MARKER) ) {
                    if (module.getInterface(ModuleClassMarker.class, 
                            IInterfaceContext.Route.THIS) != null) {
                        mcmNodes.add(module);
                    }
                    SlaveAccess.addSlaveMapping(
                            module, parentNode, addressOffset,
                            new BigInteger(infos.get(InfoKey.ADDRESS_SPAN)));
                }

                // Link the module under the parent node unless a child of
                // that name already exists.
                if ( parentNode.getChildByName(mname) == null ) {
                    ISystemNode childLink = new SystemNode(mname);
                    childLink.putInterface(ISystemNode.class, module);
                    parentNode.addChild(childLink);
                }
            }

            if ( duplicate ) {
                // Already processed from another direction.
                return;
            }

            // Host-side points with MONITOR edges record the hpaths at the ends of their monitor
            // chains.
            if ( info.isHostSide() ) {
                List<ConnectionPointInfo> monitoredInfos =
                        info.getDownstream(Style.MONITOR);
                if ( ! monitoredInfos.isEmpty() ) {
                    Set<HPath> hpaths = new LinkedHashSet<HPath>();
                    for (ConnectionPointInfo monInfo : monitoredInfos) {
                        addMonitoredHpaths(hpaths, monInfo);
                    }
                    if ( ! hpaths.isEmpty() ) {
                        IMonitoredNodes monitoredNodes =
                                new MonitoredNodes(new ArrayList<HPath>(hpaths));
                        module.putInterface(IMonitoredNodes.class, monitoredNodes);
                    }
                }
            }
            
            if ( info.dontLink ) {
                // No explicit link in address space.
                return;
            }

            // infos is not passed, so address and channel data restart relative to this node.
            for (ConnectionPointInfo nextDown : info.getDownstream(Style.LINK)) {
                processConnectionPoint(info, info, nextDown, null);
            }
            } catch (Exception e) { 
              SystemConsole.logFine(e.getMessage());
            }

        }

        /**
         * Follows downstream MONITOR edges; for non-host-side points getDownstream returns all
         * external edges instead. A point with nowhere to go, or one already on the stack, ends
         * the chain and contributes its hpath.
         */
        private void addMonitoredHpaths(Set<HPath> hpaths,
                ConnectionPointInfo info) {
            List<ConnectionPointInfo> next =
                    info.getDownstream(Style.MONITOR);
            if ( stack.contains(info) || next.isEmpty() ) {
                // End of the monitor chain
                HPath hpath = info.getHpath();
                hpaths.add(hpath);
            } else {
                stack.add(info);
                for (ConnectionPointInfo monInfo : next) {
                    addMonitoredHpaths(hpaths, monInfo);
                }
                stack.remove(info);                
            }
        }

    }

    /**
     * Inserts before the first child whose name compares greater, e.g. children a and c with a new
     * b gives index 1. A child with an equal name stays ahead of the new one. The list stays
     * sorted only if it already was.
     */
    private static void addChildSorted(ISystemNode parent,
                                       ISystemNode newChild) {
        String newName = newChild.getName();
        List<ISystemNode> children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ISystemNode child = children.get(i);
            String name = child.getName();
            if ( name.compareTo(newName) > 0 ) {
                parent.addChildren(i, Collections.singletonList(newChild));
                return;
            }
        }
        parent.addChild(newChild);
    }

    /**
     * Value of the first parameter with that name; a null element or no match gives null.
     */
    static String findParameterValue(ElementReport c, String name) {
        if ( c == null ) {
            return null;
        }
        List<ParameterReport> params = c.getParameters();
        for (ParameterReport param : params) {
            if (name.equals(param.getName())) {
                return param.getValue();
            }
        }
        return null;
    }

    /**
     * The default applies when the entry is missing or not an integer.
     */
    private static int getInfoInt(Map<InfoKey, String> infos, InfoKey key, int defaultValue) {
        String value = infos.get(key);
        if (AltString.stringIsInt(value)) {
            return AltString.stringToInt(value);
        }
        return defaultValue;
    }

    private static BigInteger getInfoBig(Map<InfoKey, String> infos,
                                         InfoKey key, BigInteger defaultValue) {
        String value = infos.get(key);
        if (AltString.stringIsBigInt(value)) {
            return AltString.stringToBig(value);
        }
        return defaultValue;
    }

    /**
     * Kinds of internal edges: LINK for control and address paths, MONITOR from a monitoring point
     * to the monitored one, and MONITORBACK the reverse. External edges carry no style.
     */
    static enum Style {
        LINK,
        MONITOR,
        MONITORBACK,
    }

    /**
     * Graph node for one point. internal lists siblings in the same module, each with a Style;
     * external lists connected points, each with an optional address offset. hostSide is null
     * until marked: true means the walk goes inward and downstream is internal, false means it
     * goes outward and downstream is external.
     */
    static class ConnectionPointInfo {
        
        /**
         * Set by PointProcessor from debug.expectLink.
         */
        public boolean dontLink;
        private final ConnectionPointSummary cs;
        private final ConnectionPointReport c;
        private final ModuleSummary ms;
        private final ModuleReport m;
        private final HPath hpath;
        private final ISystemNode sopcinfoNode;
        /**
         * Only valid points get their LinkPoint attached to the created node.
         */
        private final boolean valid;
        private ISlavePeripheral svd;
        /**
         * Associated sibling infos by lowercased type, e.g. associatedT2h gives t2h; empty means
         * the point isn't grouped.
         */
        private Map<String, ConnectionPointInfo> group;
        private boolean interesting;
        private boolean skip;
        private final boolean late;
        private StringBuilder alert; 
        /**
         * Negative means no interconnect id.
         */
        private int interconnectId = -1;

        ConnectionPointInfo(ConnectionPointSummary cs, HPath hpath,
                ISystemNode sn, final boolean valid, final boolean late) {
            this.cs = cs;
            this.c = this.cs != null ? this.cs.c : null;
            this.ms = cs != null ? cs.getModule() : null;
            this.m = ms != null ? ms.m : null;
            group = Collections.emptyMap();
            this.hpath = hpath;
            sopcinfoNode = sn;
            this.valid = valid;
            this.late = late;
        }

        void setSvd(ISlavePeripheral svd) {
            this.svd = svd;
        }

        /**
         * Keys starting with associated whose value names a sibling info become group entries,
         * with the 10-character prefix cut off the key.
         */
        void setGroups(Map<String, ConnectionPointInfo> moduleInfos) {
            String interfaceGroup = cs.getAssignment(INTERFACE_GROUP);
            List<String> parts =
                    TclUtilities.splitTclList(interfaceGroup);
            Map<String, String> groupMap =
                    Utility.listToMap(parts);

            Map<String, ConnectionPointInfo> g =
                    new HashMap<String, ConnectionPointInfo>();

            for (Map.Entry<String, String> entry : groupMap.entrySet()) {
                String key = entry.getKey();
                ConnectionPointInfo v = moduleInfos.get(entry.getValue());
                if ( key.startsWith("associated") && v != null) {
                    g.put(key.substring(10).toLowerCase(), v);
                }
            }

            if ( ! g.isEmpty() ) {
                group = Collections.unmodifiableMap(g);
            }
        }

        public String getPointName() {
            return cs != null ? cs.getName() : null;
        }

        /**
         * The module.point form, e.g. cpu.data_master; also the connsByName key and the created
         * node's name.
         */
        public String getName() {
            if ( cs != null ) {
                return ms.getName() + '.' + cs.getName();
            }
            return ms.getName();
        }

        void setInteresting() {
            this.interesting = true;
        }

        public boolean isInteresting() {
            return interesting;
        }

        public void setSkip(boolean skip) {
            this.skip = skip;
        }

        /**
         * Alerts accumulate one per line and are shown in red in the dot output.
         */
        public void addAlert(String format, Object... args) {
            if ( alert == null ) {
                alert = new StringBuilder();
            } else {
                alert.append('\n');
            }
            alert.append(String.format(format, args));
        }
        
        public void setInterconnectId(int id) {
            this.interconnectId = id;
        }
        
        /**
         * Module kind plus report point name, e.g. altera_avalon_uart.s1; synthetic points give
         * the module kind alone. Used as the default debug type name.
         */
        public String getKind() {
            if (c != null) {
                return ms.getKind() + '.' + c.getName();
            }
            return ms.getKind();
        }

        private ISystemNode node;

        public void setNode(ISystemNode sn) {
            node = sn;
        }

        public ISystemNode getNode() {
            return node;
        }

        public boolean hasInternalConnections() {
            return ! internal.isEmpty();
        }

        public boolean hasExternalConnections() {
            return ! external.isEmpty();
        }

        /**
         * Marks this point and everything downstream, flipping the side at each hop, and makes
         * them interesting. The first stored value wins, but children always receive the negation
         * of the value passed in. The stack stops cycles only along the current path.
         */
        public void setHostSide(List<ConnectionPointInfo> stack,
                                boolean hs, Style style) {
            if ( stack.contains(this) ) {
                return;
            }

            stack.add(this);

            interesting = true;
            if ( this.hostSide == null ) {
                this.hostSide = hs;
            }

            List<ConnectionPointInfo> downstream = getDownstream(style);
            for (ConnectionPointInfo i : downstream) {
                i.setHostSide(stack, !hs, style);
            }

            stack.remove(this);
        }

        /**
         * Unboxes, so call it only on marked points.
         */
        public boolean isHostSide() {
            return hostSide;
        }

        private final List<ConnectionPointInfo> internal =
                new ArrayList<ConnectionPointInfo>();
        private final Map<ConnectionPointInfo, Style> intStyle =
                new HashMap<ConnectionPointInfo, Style>();
        private final List<ConnectionPointInfo> external =
                new ArrayList<ConnectionPointInfo>();
        private final Map<ConnectionPointInfo, BigInteger> extOffsets =
                new HashMap<ConnectionPointInfo, BigInteger>();

        private Boolean hostSide;
        private LinkPoint linkPoint;
        private Set<Class<?>> services = Collections.emptySet();

        public void setLinkPoint(LinkPoint lp) {
            this.linkPoint = lp;
        }

        public void setServices(Set<Class<?>> servs) {
            if ( servs == null ) {
                servs = Collections.emptySet();
            }
            this.services = servs;
        }

        /**
         * A neighbour already present keeps its first style.
         */
        public void addInternal(ConnectionPointInfo info, Style style) {
            if ( ! internal.contains(info) ) {
                internal.add(info);
                intStyle.put(info, style);
            }
        }

        /**
         * Repeated adds are ignored, including their offset; null offsets are not stored.
         */
        public void addExternal(ConnectionPointInfo info, BigInteger offset) {
            if ( ! external.contains(info) ) {
                external.add(info);
                if ( offset != null ) {
                    extOffsets.put(info, offset);
                }
            }
        }

        /**
         * Outward points return the live external list whatever the style. Inward points return
         * all internal neighbours for a null style, or a new list of those with that style in hash
         * order. Throws IllegalStateException before marking.
         */
        public List<ConnectionPointInfo> getDownstream(Style style) {
            if ( hostSide == null ) {
                throw new IllegalStateException();
            }

            if ( ! hostSide ) {
                return external;
            }
            
            if ( style == null ) {
                return internal;
            }
            
            List<ConnectionPointInfo> downstream =
                    new ArrayList<ConnectionPointInfo>(internal.size());
            for (Map.Entry<ConnectionPointInfo, Style> entry :
                 intStyle.entrySet()) {
                if ( entry.getValue() == style ) {
                    downstream.add(entry.getKey());
                }
            }
            return downstream;
        }

        /**
         * Returns the opposite list to getDownstream.
         */
        public List<ConnectionPointInfo> getUpstream()  {
            if ( hostSide == null ) {
                throw new IllegalStateException();
            }
            return hostSide ? external : internal ;
        }

        /**
         * debug.typeName if set, else getKind.
         */
        public String getDebugTypeName() {
            String typeName = cs.getAssignment(TYPE_NAME);
            if ( typeName == null ) {
                typeName = getKind();
            }
            return typeName;
        }
        
        public HPath getHpath() {
            return hpath;
        }
        
        /**
         * E.g. debug.param.foo=1 becomes foo=1; other assignments are left out.
         */
        public Map<String, String> getDebugAssignments() {
            Map<String, String> userAssign = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> assign : cs.getAssignments().entrySet()) {
                String key = assign.getKey();
                if (key.startsWith(USER_ASSIGN_PREFIX)) {
                    userAssign.put(key.substring(USER_ASSIGN_PREFIX.length()),
                            assign.getValue());
                }
            }
            return userAssign;
        }
        
        /**
         * The single LINK downstream point, or null for zero or several.
         */
        private ConnectionPointInfo getNextPoint() {
            List<ConnectionPointInfo> downstream = getDownstream(Style.LINK);
            if (downstream.size() != 1) {
                return null;
            }
            
            return downstream.get(0);
        }
        
        @Override
        public String toString() {
            return getName();
        }

    }

    /**
     * Permanently drops translucent parents from allInfos before writing, and closes the writer
     * afterwards.
     */
    void writeDotty(Writer writer) throws IOException {
        dropTranslucentParents();        
        DottyWriter dw = new DottyWriter(writer);
        dw.write();
        writer.close();
    }

    /**
     * With DROPTRANSLUCENTPARENTS on, a module counts as used when any of its points has external
     * edges or is a root. Each unused module whose hpath is a proper prefix of another module's
     * hpath has all its points removed from allInfos. Points without a module summary are ignored.
     */
    void dropTranslucentParents() {
        boolean active = passes.contains(DesignPass.DROPTRANSLUCENTPARENTS);
        if (!active) {
            return;
        }

        Set<ModuleSummary> used =
                new HashSet<ModuleSummary>();
        Map<ModuleSummary, List<ConnectionPointInfo>> modules =
                new LinkedHashMap<ModuleSummary, List<ConnectionPointInfo>>();

        for (ConnectionPointInfo info : allInfos) {
            if (info.ms == null) {
                continue;
            }

            List<ConnectionPointInfo> infos = modules.get(info.ms);
            if (infos == null) {
                infos = new ArrayList<ConnectionPointInfo>();
                modules.put(info.ms, infos);
            }
            infos.add(info);

            if (!info.hasExternalConnections() &&
                    !hostConnections.contains(info)) {
                continue;
            }

            used.add(info.ms);
        }

        List<HPath> paths = new ArrayList<HPath>();
        for (ModuleSummary ms : modules.keySet()) {
            paths.add(ms.getHpath());
        }

        for (ModuleSummary ms : used) {
            modules.remove(ms);
        }

        for (Map.Entry<ModuleSummary, List<ConnectionPointInfo>> entry :
             modules.entrySet()) {
            ModuleSummary ms = entry.getKey();

            HPath msHpath = ms.getHpath();
            boolean childMatch = false;
            for (HPath otherHpath : paths) {
                if (msHpath.isPrefixOf(otherHpath) &&
                        !ms.getHpath().equals(otherHpath)) {
                    childMatch = true;
                    break;
                }
            }
            if (childMatch) {
                List<ConnectionPointInfo> infos = entry.getValue();
                allInfos.removeAll(infos);              
            }
        }
    }

    /**
     * Writes the graph as a Graphviz digraph: points are ranked by depth from the roots and
     * clustered by design file, then by module, and each edge is written once.
     */
    class DottyWriter {

        private final Writer writer;
        private final Map<ConnectionPointInfo, String> idMap =
                new HashMap<ConnectionPointInfo, String>();
        private final Set<String> usedIds = new HashSet<String>();
        private final Map<ConnectionPointInfo, Integer> infoNums =
                new HashMap<ConnectionPointInfo, Integer>();
        private final Map<ISystemNode, Map<ModuleSummary, List<ConnectionPointInfo>>> fileGroups =
                new LinkedHashMap<ISystemNode, Map<ModuleSummary, List<ConnectionPointInfo>>>();
        private final Set<ConnectionPointInfo> visited =
                new HashSet<ConnectionPointInfo>();
        private final Map<ConnectionPointInfo, Integer> rank =
                new HashMap<ConnectionPointInfo, Integer>();

        DottyWriter(Writer writer) {
            this.writer = writer;
        }

        void write() throws IOException {
            // A point's rank ends as the deepest depth at which any root reaches it.
            for (ConnectionPointInfo info : hostConnections) {
                visited.clear();
                assignRank(info, 1);
            }

            for (ConnectionPointInfo info : allInfos) {
                Map<ModuleSummary, List<ConnectionPointInfo>> group =
                        fileGroups.get(info.sopcinfoNode);
                if (group == null) {
                    fileGroups.put(info.sopcinfoNode,
                            group = new LinkedHashMap<ModuleSummary, List<ConnectionPointInfo>>());
                }
                List<ConnectionPointInfo> points = group.get(info.ms);
                if ( points == null ) {
                    group.put(info.ms, points = new ArrayList<ConnectionPointInfo>());
                }
                points.add(info);
            }

            writer.write(String.format("digraph QuartusDesign {\n"));
            writer.write("  rankdir=\"LR\";\n");

            // Reserved ids, so a point named key or host gets a numbered id instead.
            usedIds.add("key");
            writer.write(String.format("  key [label=<%s>, shape=box, style=dotted];\n",
                    makeKey()));

            usedIds.add("host");
            writer.write("  host [label=\"Host\", shape=doubleoctagon, style=filled, fillcolor=\"#008080\"];\n");

            // i numbers both file and module clusters, so cluster names stay unique; j numbers
            // points.
            int i = 1;
            int j = 1;
            for (Map.Entry<ISystemNode, Map<ModuleSummary, List<ConnectionPointInfo>>> entry :
                 fileGroups.entrySet()) {
                writer.write(String.format("  subgraph cluster_%d {\n", i++));
                StringBuilder clusterLabel = new StringBuilder();
                clusterLabel.append(entry.getKey().getName());
                HPath clusterHpath = sopcinfoNodes.get(entry.getKey());
                // HIDEHPATH hides hpaths in both cluster and point labels.
                if ( clusterHpath != null && ! passes.contains(DesignPass.HIDEHPATH) ) {
                    clusterLabel.append(String.format(
                            "<br/><font point-size='9'>@ %s</font>",
                            clusterHpath.toString()));
                }
                
                writer.write(String.format("    label=<%s>;\n", clusterLabel.toString()));
                writer.write("    style=dashed;\n");

                for (Map.Entry<ModuleSummary, List<ConnectionPointInfo>> moduleEntry :
                     entry.getValue().entrySet()) {
                    List<ConnectionPointInfo> points = moduleEntry.getValue();
                    // A module with one point is not wrapped in its own cluster.
                    boolean simple = points.size() < 2;

                    if ( ! simple ) {
                        writer.write(String.format("    subgraph cluster_%d {\n", i++));
                        writer.write("      label=\"\";\n");
                        writer.write("      color=\"#f0f0f0\";\n");
                        writer.write("      style=dashed;\n");
                    }
                    for (ConnectionPointInfo info : points) {
                        // Written points are recorded, so the group edges below only join written
                        // points.
                        infoNums.put(info, j++);
                        StringBuilder stmt = new StringBuilder();
                        StringBuilder label = new StringBuilder();

                        label.append(info.getName());

                        if ( info.interconnectId >= 0 ) {
                            label.append(String.format(
                                    "<br/><font point-size='9'>Interconnect ID #%d</font>",
                                    info.interconnectId));
                        }

                        if ( ! info.group.isEmpty() ) {
                            label.append("<br/><font point-size='9'>Assoc ");
                            for (ConnectionPointInfo g : info.group.values()) {
                                label.append(" ").append(g.getPointName());
                            }
                            label.append("</font>");
                        }

                        if ( info.hpath != null && ! passes.contains(DesignPass.HIDEHPATH) ) {
                                label.append("<br/><font point-size='7'>@ ")
                                .append(info.hpath.toString())
                                .append("</font>");
                        }

                        if ( ! info.services.isEmpty() ) {
                            label.append("<br/><font point-size='9'>Provides ");
                            for (Class<?> clazz : info.services) {
                                // The label uses the Service annotation name, else the marker
                                // name, else the simple class name; slaves with an svd peripheral
                                // also show +regs.
                                Service svcAnnotation = clazz.getAnnotation(Service.class);
                                String svcName;
                                if ( svcAnnotation != null ) {
                                    svcName = svcAnnotation.name();
                                } else {
                                    svcName = MarkerBuilder.getName(clazz);
                                    if ( svcName == null ) {
                                        svcName = clazz.getSimpleName();
                                    }
                                }
                                label.append(svcName);
                                if ( svcName.equals("slave") && info.svd != null ) {
                                    label.append(" +regs");
                                }
                                label.append(", ");
                            }
                            // Removes the last separator.
                            label.setLength(label.length() - 2);
                            if ( info.dontLink ) {
                                label.append(" -dontlink");
                            }
                            label.append("</font>");
                        }

                        // Late points are drawn with diagonals. A point with a node is filled
                        // blue, a transparent one dashed and an uninteresting one grey; an alert
                        // overrides the colour with red text.
                        String colour = "";
                        String style = info.late ? "diagonals" : "rounded";
                        if ( info.node != null ) {
                            style += ",filled";
                            colour = "fillcolor=\"#b0e2ff\",";
                        } else if ( info.skip ) {
                            style += ",dashed";
                        } else if ( ! info.isInteresting() ) {
                            colour = "color=\"#c0c0c0\",fontcolor=\"#c0c0c0\",";
                        }
                        if ( info.alert != null ) {
                            label.append(String.format("<br/><font point-size='9'>%s</font>",
                                    info.alert.toString().replaceAll("\n", "<br/>")));
                            colour = "fontcolor=\"red\",";
                        }

                        stmt.append(String.format("      %s [label=<%s>,shape=box,",
                                getId(info), label.toString()));
                        stmt.append(String.format("%sstyle=\"%s\"];\n", colour, style));
                        writer.write(stmt.toString());
                    }
                    if ( ! simple ) {
                        writer.write("    }\n");
                    }
                }

                writer.write("  }\n");
            }
            for (ConnectionPointInfo info : hostConnections) {
                writer.write(String.format("  host -> %s;\n", getId(info)));
            }

            // Internal edges are bold and take the style colour, none for LINK; external edges are
            // solid.
            for (ConnectionPointInfo info : allInfos) {
                for (ConnectionPointInfo other : info.internal) {
                    writeConnection(info, other, true, STYLE_COLOURS.get(info.intStyle.get(other)));
                }

                for (ConnectionPointInfo other : info.external) {
                    writeConnection(info, other, false, null);
                }
            }

            // Group links are drawn dotted and undirected.
            for (ConnectionPointInfo info : allInfos) {
                if ( ! infoNums.containsKey(info) ) {
                    continue;
                }
                for (ConnectionPointInfo other : info.group.values()) {
                    if ( ! infoNums.containsKey(other) ) {
                        continue;
                    }
                    writer.write(String.format("  %s -> %s [style=dotted,dir=none];\n",
                            getId(info), getId(other)));
                }
            }

            writer.write("}\n");
        }

        /**
         * Lists every DesignPass as enabled or disabled.
         */
        private String makeKey() {
            StringBuilder sb = new StringBuilder();
            sb.append("Passes<br/>");
            for (DesignPass p : DesignPass.values()) {
                sb.append(String.format("%s %s<br/>", p.name().toLowerCase(),
                        passes.contains(p) ? "enabled" : "disabled"));
            }
            return sb.toString();
        }

        /**
         * Depth-first. visited cuts cycles on the current path, and a point is revisited only at a
         * greater depth: reached at 2 and then at 4, it ends at 4.
         */
        private void assignRank(ConnectionPointInfo info, int i) {
            if (visited.contains(info)) {
                return;
            }
            Integer exist = rank.get(info);
            if (exist != null && exist >= i) {
                return;
            }

            visited.add(info);
            rank.put(info, i);
            for (ConnectionPointInfo child : info.getDownstream(null)) {
                assignRank(child, i + 1);
            }
            visited.remove(info);
        }

        private void writeConnection(ConnectionPointInfo one,
                                     ConnectionPointInfo two,
                                     boolean internal, String colour)
                throws IOException {
            String idOne = getId(one);
            String idTwo = getId(two);

            // Each connection is seen from both ends; write it only once.

            if ( idOne.compareTo(idTwo) > 0 ) {
                return;
            }

            // Use the rank for the direction if both ends have one,
            // otherwise fall back on a heuristic.

            Integer rankOne = rank.get(one);
            Integer rankTwo = rank.get(two);

            boolean swap;
            if ( rankOne != null && rankTwo != null ) {
                swap = rankOne.compareTo(rankTwo) > 0;
            } else {
                swap = connectionIsBackwards(one, two);
            }

            if ( swap ) {
                String s = idOne;
                idOne = idTwo;
                idTwo = s;
            }

            // Internal edges are bold and external ones solid, but dashed when both ends are
            // transparent.
            String style = internal ? "bold" : "solid";

            if ( one.skip && two.skip ) {
                style = "dashed";
            }

            StringBuilder stmt = new StringBuilder();
            stmt.append(String.format("  %s -> %s [style=%s",
                    idOne, idTwo, style));

            // Without ranks at both ends, the edge is undirected.
            if ( rankOne == null || rankTwo == null ) {
                stmt.append(",dir=none");
            }

            if ( colour != null ) {
                stmt.append(String.format(",color=\"%s\"", colour));
            } else if ( ! one.isInteresting() || ! two.isInteresting() ) {
                stmt.append(",color=\"#c0c0c0\"");
            }
            stmt.append( "];\n" );
            writer.write(stmt.toString());
        }

        /**
         * Only avalon master or slave points decide. An edge is backwards when its kind doesn't
         * fit the point's direction: a master's internal edge, or a slave's external edge, is
         * drawn reversed.
         */
        private boolean connectionIsBackwards(ConnectionPointInfo one,
                                              ConnectionPointInfo two) {
            boolean external = one.external.contains(two);
            if (! "avalon_master".equals(one.cs.getKind()) &&
                    ! "avalon_slave".equals(one.cs.getKind()) ) {
                return false;
            }
            return one.c.isStart() != external;
        }

        /**
         * Dots become underscores and clashes get _2, _3 and so on, e.g. a second cpu.data_master
         * becomes cpu_data_master_2. Each point keeps its id for the whole write.
         */
        private String getId(ConnectionPointInfo info) {
            String id = idMap.get(info);
            if ( id == null ) {
                String base = info.getName().replace('.', '_');
                id = base;
                int i = 2;
                while ( usedIds.contains(id) ) {
                    id = base + "_" + i;
                    ++i;
                }
                idMap.put(info, id);
                usedIds.add(id);
            }
            return id;
        }

    }

    /**
     * LINK has no colour, so link edges get the default colour, or grey.
     */
    private static final Map<Style, String> STYLE_COLOURS;

    static {
        Map<Style, String> sc = new EnumMap<Style, String>(Style.class);
        sc.put(Style.MONITOR, "blue");
        sc.put(Style.MONITORBACK, "blue");
        STYLE_COLOURS = Collections.unmodifiableMap(sc);
    }

    /**
     * Names for the synthetic hub module built by addJdiAgents.
     */
    private static final String SLD_HUB = "sld_hub";
    private static final String JTAG = "jtag";
    private static final String SLD_HUB_JTAG = "sld_hub.jtag";
    private static final String AUTO_SLD_HUB = "auto_sld_hub";

    /**
     * Legacy debug assignments by module kind, applied to modules that don't describe themselves
     * and whose version is below the entry's cap.
     */
    static final Map<String, LAL> legacyAssignMap = makeLegacyAssigns();

    /**
     * Entries are triples: point name (null for the module), key and value; a null value removes
     * the key from the point.
     */
    private static Map<String, LAL> makeLegacyAssigns() {
        Map<String, LAL> las = new LinkedHashMap<String, LAL>();
        
        las.put("altera_avalon_jtag_uart", makeAssignList(
                new String[] {
                        null, VIRTUAL_INTERFACE + JTAG,
                        "debug.hostConnection {type jtag id 110:128} " +
                        "debug.providesServices bytestream" }));
                
        las.put("altera_jtag_avalon_master", makeAssignList(
                new String[] {
                        null, VIRTUAL_INTERFACE + JTAG,
                        "debug.hostConnection {type jtag id 110:132} " +
                        "debug.providesServices sld " + "debug.controlledBy master",

                        "master", PROVIDES_SERVICES, "master" }));

        // Capped at 13.0; removes the h2t point's own host connection, so only the virtual jtag
        // point carries one.
        las.put("altera_jtag_debug_link", makeAssignList(13.0f,
                new String[] {
                        null,  VIRTUAL_INTERFACE + JTAG,
                        "debug.hostConnection {type jtag id 110:132} " +
                        "debug.providesServices sld " + "debug.controlledBy h2t",

                        "h2t", HOST_CONNECTION,  null }));
        
        las.put("altera_jtag_dc_streaming", makeAssignList(
                new String[] {
                        null, VIRTUAL_INTERFACE + JTAG,
                        "debug.hostConnection {type jtag id 110:132} " +
                        "debug.providesServices sld " + "debug.controlledBy src",
                
                        "src", PROVIDES_SERVICES, "bytestream" }));

        // alwaysLook applies this even to modules with virtual interfaces, but only below 13.0.
        las.put("alt_mem_if_jtag_master", makeAssignList(13.0f, true,
                new String[] {
                        "master", TYPE_NAME, "altera_jtag_avalon_master.master" }));
        
        // Two alternative ids separated by |; getSldParent accepts an agent that matches either.
        las.put("altera_nios2", makeAssignList(
                new String[] {
                        null, VIRTUAL_INTERFACE + JTAG,
                        "debug.hostConnection {type jtag id 70:34|110:135} " +
                        "debug.providesServices sld " +
                        "debug.controlledBy data_master",

                        "data_master", PROVIDES_SERVICES, "master" }));
        
        las.put("altera_nios2_qsys", makeAssignList(
                13.0f,
                new String[] {
                        null,  VIRTUAL_INTERFACE + JTAG,
                        "debug.hostConnection {type jtag id 70:34|110:135} " +
                        "debug.providesServices sld " +
                        "debug.controlledBy data_master",

                        }));
        
        // A transparent adapter whose out point is controlled by in, the shape
        // stripTransparentAdapters collapses.
        las.put("altera_avalon_dc_fifo", makeAssignList(
                new String[] {
                        null, DEBUG_TRANSPARENT, "true",
                        "out", CONTROLLED_BY, "in" }));

        las.put("altera_avalon_st_pipeline_stage", makeAssignList(
                new String[] {
                        null, DEBUG_TRANSPARENT, "true",
                        "source0", CONTROLLED_BY, "sink0" }));

        // The sink's providesServices becomes empty, so only the virtual jtag point provides
        // sldHub, the marker reworkForSldHubController looks for; capped at 13.1.
        las.put("altera_streaming_sld_hub_controller", makeAssignList(
                13.1f,
                new String[] {
                        null, VIRTUAL_INTERFACE + JTAG,
                        PROVIDES_SERVICES + " sldHub " +
                        CONTROLLED_BY + " sink", "sink",
                        PROVIDES_SERVICES, "" }));

        las.put("altera_avalon_data_pattern_generator", makeAssignList(
                new String[] {
                        "pattern_out", CONTROLLED_BY, "csr_slave" }));

        las.put("altera_avalon_data_pattern_checker", makeAssignList(
                new String[] {
                        "pattern_in", CONTROLLED_BY, "csr_slave" }));

        // The transceiver tables depend on the module's point names.
        las.put("altera_xcvr_custom_phy", new TransceiverLAL());
        las.put("altera_xcvr_low_latency_phy", new TransceiverLAL());

        las.put("alt_xcvr_reconfig", new TransReconfigLAL());

        las.put("data_format_adapter", makeAssignList(
                new String[] {
                        null, DEBUG_TRANSPARENT, "true",
                        "out", CONTROLLED_BY, "in" }));

        las.put("timing_adapter", makeAssignList(
                new String[] {
                        null, DEBUG_TRANSPARENT, "true",
                        "out", CONTROLLED_BY, "in" }));

        return Collections.unmodifiableMap(las);
    }

    /**
     * No version cap beyond Float.MAX_VALUE, and alwaysLook off.
     */
    private static LAL makeAssignList(String... strings) {
        return makeAssignList(Float.MAX_VALUE, strings);
    }

    private static LAL makeAssignList(float maxVersion, String... strings) {
        return makeAssignList(maxVersion, false, strings);
    }

    /**
     * Reads the strings three at a time; a length not divisible by three throws
     * ArrayIndexOutOfBoundsException.
     */
    private static LAL makeAssignList(float maxVersion, boolean alwaysLook,
                                      String... strings) {
        List<LA> result = new ArrayList<LA>();
        for (int i = 0; i < strings.length; i += 3) {
            String pointName = strings[i];
            String key = strings[i + 1];
            String value = strings[i + 2];
            result.add(new LA(pointName, key, value));
        }
        return new LAL(maxVersion, alwaysLook, result);
    }

    /**
     * Version cap, alwaysLook flag and fixed triples; getLas ignores point names here.
     */
    static class LAL {

        private final float maxVersion;
        private final boolean alwaysLook;
        private final List<LA> las;

        public LAL(float maxVersion, boolean alwaysLook, List<LA> las) {
            this.maxVersion = maxVersion;
            this.alwaysLook = alwaysLook;
            this.las = las;
        }

        List<LA> getLas(List<String> pointNames) {
            return las;
        }

    }

    /**
     * Builds a combined_data virtual point that provides transceiver with expectLink false. It is
     * controlled by phy_mgmt, by reconfig_to_xcvr if present, and by every tx/rx_parallel_dataN
     * point, each of which gets channelOffset N. E.g. tx_parallel_data0 and rx_parallel_data2 give
     * offsets 0 and 2.
     */
    static class TransceiverLAL extends LAL {

        TransceiverLAL() {
            super(Float.MAX_VALUE, false, null);
        }

        @Override
        List<LA> getLas(List<String> pointNames) {
            List<LA> result = new ArrayList<LA>();

            StringBuilder combDataAssigns = new StringBuilder();
            combDataAssigns.append(
                    "debug.providesServices transceiver " +
                    "debug.expectLink false " +
                    "debug.controlledBy { phy_mgmt ");

            for (String cpName : pointNames) {
                if ( cpName.equals("reconfig_to_xcvr") ) {
                    combDataAssigns.append(cpName).append(' ');
                }
            }

            Pattern parallelPattern = Pattern.compile("(tx|rx)_parallel_data(\\d+)");

            for (String cpName : pointNames) {
                Matcher matcher = parallelPattern.matcher(cpName);
                if ( matcher.matches() ) {
                    combDataAssigns.append(cpName).append(' ');
                    int index = Integer.parseInt(matcher.group(2));
                    result.add(new LA(cpName, CHANNEL_OFFSET, Integer.toString(index)));
                }
            }

            combDataAssigns.append('}');

            result.add(new LA(null, VIRTUAL_INTERFACE + "combined_data",
                    combDataAssigns.toString()));

            return result;
        }

    }

    /**
     * Each chA_B_to_xcvr point gets channelOffset A, with B ignored, and like reconfig_to_xcvr is
     * controlled by reconfig_mgmt; e.g. ch4_7_to_xcvr gives offset 4.
     */
    static class TransReconfigLAL extends LAL {

        TransReconfigLAL() {
            super(Float.MAX_VALUE, false, null);
        }

        @Override
        List<LA> getLas(List<String> pointNames) {
            List<LA> result = new ArrayList<LA>();

            Pattern reconfigPattern = Pattern.compile("ch(\\d+)_(\\d+)_to_xcvr");

            for (String cpName : pointNames) {
                Matcher matcher = reconfigPattern.matcher(cpName);
                if ( matcher.matches() ) {
                    int indexLo = Integer.parseInt(matcher.group(1));
                    result.add(new LA(cpName, CHANNEL_OFFSET, Integer.toString(indexLo)));
                    result.add(new LA(cpName, CONTROLLED_BY, "reconfig_mgmt"));
                } else if ( "reconfig_to_xcvr".equals(cpName) ) {
                    result.add(new LA(cpName, CONTROLLED_BY, "reconfig_mgmt"));
                }
            }

            return result;
        }

    }

    /**
     * One legacy assignment: a null point name means module level, and a null value means remove
     * it from the point.
     */
    static class LA {

        private final String pointName;
        private final String key;
        private final String value;

        LA(String pointName, String key, String value) {
            this.pointName = pointName;
            this.key = key;
            this.value = value;
        }

        String getPointName() {
            return pointName;
        }

        String getKey() {
            return key;
        }

        String getValue() {
            return value;
        }

    }

}
