/*
 * Builds a graph of debug connection points from system reports and JDI agents, then walks it from
 * the host connections to create system nodes with link points, controlled-node links and slave
 * address mappings. The summary classes copy each report's assignments into string maps and add
 * built-in legacy ones, and LinkPointBuilder turns them into ConnectionPointInfo objects joined by
 * internal and external links. The loader's lists and maps gather roots, fabric keys, JTAG agents
 * and all points across imports. Only agents added by addJdiAgents before an import can become
 * parents of that import's JTAG host connections. createNodes edits and walks the graph, and
 * writeDotty draws it.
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
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.designs.internal.ModuleClassMarker;
import com.torrazo.systemconsole.designs.internal.SlaveAccess;
import com.torrazo.systemconsole.designs.internal.hybrid.IFabricChildProvider;
import com.torrazo.systemconsole.designs.internal.hybrid.MemoryMappedFabricChildProvider;
import com.torrazo.systemconsole.designs.internal.hybrid.StreamingFabricChildProvider;
import com.torrazo.systemconsole.designs.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.Utility;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Reads the debug assignments of .sopcinfo reports and JDI agents, links the
 * connection points into a tree starting at the host connections and creates
 * the system nodes for the points that provide services.
 */
class SopcInfoLoader {

	/**
	 * Marker given to slave end points that are not bridges; processConnectionPoint uses it to
	 * decide which nodes get a slave address mapping under their parent.
	 */
	private final static Class<?> SLAVE_MARKER = ISlaveChannelFactory.class;
	/**
	 * Prefix of module-level assignments whose suffix names a virtual connection point and whose
	 * value is a Tcl list holding that point's assignments, e.g. debug.virtualInterface.jtag.
	 */
	private static final String VIRTUAL_INTERFACE = "debug.virtualInterface.";
	private static final String PROVIDES_SERVICES = "debug.providesServices";
	/**
	 * The value is a key/value list with a type entry. JTAG types are resolved to a JDI agent
	 * through the id entry; other types are passed to LinkPoint.create as host link points.
	 */
	private static final String HOST_CONNECTION = "debug.hostConnection";
	/**
	 * Read by getFabricToEndpoint, which needs both a fabric entry and an index entry.
	 */
	private static final String ENDPOINT_LINK = "debug.endpointLink";
	/**
	 * Read by getEndpointToFabric, which takes the index from the JDI endpoint settings rather
	 * than from the assignment.
	 */
	private static final String FABRIC_LINK = "debug.fabricLink";
	/**
	 * Names other points of the same module; each of them becomes an internal neighbour of the
	 * point that holds this assignment.
	 */
	private static final String CONTROLLED_BY = "debug.controlledBy";
	/**
	 * Service names used in debug.providesServices. master and packet count only on start points
	 * of the matching kind, and sld and bytestream map straight to channel factory markers.
	 */
	private static final String SERVICE_MASTER = "master";
	private static final String SERVICE_PACKET = "packet";
	private static final String SERVICE_SLD = "sld";
	private static final String SERVICE_BYTESTREAM = "bytestream";
	/**
	 * Key/value list of associatedXxx entries, each naming a secondary point of the group.
	 */
	private static final String INTERFACE_GROUP = "debug.interfaceGroup";
	/**
	 * Set on JDI agent points and forwarded to children as the SLD_ENCODED_ID info.
	 */
	private static final String ENCODED_SLD_ID = "debug.encodedSldId";
	/**
	 * An integer added to the inherited channel offset in processConnectionPoint.
	 */
	private static final String CHANNEL_OFFSET = "debug.channelOffset";
	private static final String TYPE_NAME = "debug.typeName";
	/**
	 * Point assignments with this prefix are passed to LinkPoint.create with the prefix stripped.
	 */
	private final static String USER_ASSIGN_PREFIX = "debug.param.";

	/**
	 * Module-level flag. When it is true, every point of the module is marked skip and can be
	 * spliced out by stripTransparentAdapters.
	 */
	final private static String DEBUG_TRANSPARENT = "debug.isTransparent";

	/**
	 * Names of the synthetic hub module that addJdiAgents builds.
	 */
	private static final String SLD_HUB = "sld_hub";
	private static final String JTAG = "jtag";
	private static final String SLD_HUB_JTAG = "sld_hub.jtag";
	private static final String AUTO_SLD_HUB = "auto_sld_hub";

	/**
	 * The enabled passes. GROUPS and TRANSPARENT gate the graph edits, and the DOT key lists every
	 * pass as enabled or disabled.
	 */
	private final Set<QuartusDesign.DesignPass> passes;

	/**
	 * Enables every design pass.
	 */
	SopcInfoLoader() {
		this(EnumSet.allOf(QuartusDesign.DesignPass.class));
	}

	/**
	 * Wraps the given set in an unmodifiable view, so later changes the caller makes to the set
	 * are still seen.
	 */
	public SopcInfoLoader(Set<QuartusDesign.DesignPass> passes) {
		this.passes = Collections.unmodifiableSet(passes);
	}

	/**
	 * Common holder for the name, kind and assignments of an ElementReport
	 */
	static abstract class ElementSummary {

		private final String name;
		private final String kind;
		protected final Map<String, String> assigns;

		/**
		 * Copies the assignments in report order. A repeated name keeps its last value but stays
		 * at the position of its first occurrence.
		 */
		ElementSummary(ElementReport e) {
			this.name = e.getName();
			this.kind = e.getKind();
			this.assigns = new LinkedHashMap<String, String>();
			for (AssignmentReport assign : e.getAssignments()) {
				String key = assign.getName();
				String value = assign.getValue();
				assigns.put(key, value);
			}
		}

		/**
		 * Uses the given map directly, so later puts into it, such as the encoded id in
		 * addJdiAgents, are seen by getAssignment.
		 */
		ElementSummary(String name, String kind, Map<String, String> assigns) {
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
		 * Returns a read-only view. Subclasses still change the underlying map through the
		 * protected field.
		 */
		Map<String, String> getAssignments() {
			return Collections.unmodifiableMap(assigns);
		}

		/**
		 * This is useful for items which follow a pattern like X = a b c d.
		 */
		List<String> getAssignmentAsList(String key) {
			// A missing or blank value gives an empty list. Other values are split on runs of
			// whitespace, so 'master  packet' gives [master, packet]. The list that Arrays.asList
			// returns has a fixed size.
			String value = assigns.get(key);
			if (value == null || value.trim().length() == 0) {
				return Collections.emptyList();
			}

			String[] parts = value.split("\\s+");
			return Arrays.asList(parts);
		}
	}

	/**
	 * Keep this class typed with strings and lists for easy processing.
	 * 
	 * It also performs the legacy fixups and ensures that each interface
	 * has consistent type, starting with legacy ones and then going to
	 * modern ones later.
	 */
	static class ModuleSummary extends ElementSummary {

		/**
		 * The report this summary came from. It is null for the synthetic modules built by the
		 * second constructor, and createAgentInfo refuses those.
		 */
		final ModuleReport m;
		/**
		 * Path returned by SOPCInfoFile.getModulePath. A '|' in it marks a module nested below
		 * another one, which isDeepModule and the ancestor search in build rely on.
		 */
		final String modulePath;
		// Provide a cached value of the path to simplify searches
		private final HPath hpath;
		/**
		 * Holds one summary per report point at first, and grows as updateWithVirtualAssignments
		 * appends virtual points.
		 */
		private final List<ConnectionPointSummary> cpss;

		ModuleSummary(ModuleReport m, HPath sopcinfoHpath, boolean sopcFabric) {
			super(m);
			this.m = m;
			this.modulePath = SOPCInfoFile.getModulePath(m, sopcFabric);

			// Without both a file path and a module path there is no hpath, and then getSldParent
			// cannot match this module's points.
			hpath = (sopcinfoHpath == null || modulePath == null) ? null : sopcinfoHpath.append(modulePath);

			List<ConnectionPointReport> cps = m.getConnectionPoints();
			List<ConnectionPointSummary> cpss = new ArrayList<ConnectionPointSummary>(cps.size());
			for (ConnectionPointReport c : cps) {
				cpss.add(new ConnectionPointSummary(this, c));
			}
			this.cpss = cpss;

			// Must run after cpss is filled, because it looks up points by name and appends new
			// ones.
			updateWithVirtualAssignments(m);
		}

		/**
		 * Builds a synthetic module with no assignments and a single point of kind sldHub named
		 * cpName. That point's assignment map is a mutable HashMap, so the encoded id can be
		 * stored in it.
		 */
		ModuleSummary(String name, String cpName, String kind, HPath hpath) {
			super(name, kind, Collections.<String, String> emptyMap());
			this.m = null;
			this.modulePath = null;
			this.hpath = hpath;

			this.cpss = Collections.singletonList(new ConnectionPointSummary(this, "sldHub", cpName,
					new HashMap<String, String>()));
		}

		// Legacy assignments, applied only to modules older than maxVersion
		// unless alwaysLook is set
		static class LegacyAssignList {

			/**
			 * Legacy entries apply only when the module version parses to a value below this one.
			 * Float.MAX_VALUE admits any version that parses.
			 */
			private final float maxVersion;
			/**
			 * When set, the list applies even if the module already carries a host connection or a
			 * virtual interface assignment.
			 */
			private final boolean alwaysLook;
			private final List<LegacyAssign> las;

			public LegacyAssignList(float maxVersion, boolean alwaysLook, List<LegacyAssign> las) {
				this.maxVersion = maxVersion;
				this.alwaysLook = alwaysLook;
				this.las = las;
			}

		}

		static class LegacyAssign {

			// pointName==null means module-level
			private final String pointName;
			private final String key;
			/**
			 * A null value at point level removes the key from that point.
			 */
			private final String value;

			LegacyAssign(String pointName, String key, String value) {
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

		/**
		 * Works in three steps, in this order: scan for a module host connection or newer virtual
		 * interfaces, add the legacy assignments, then turn every debug.virtualInterface.X entry
		 * into a point named X. Legacy entries can themselves add virtual interface keys, which is
		 * why they are applied before the last step.
		 */
		private void updateWithVirtualAssignments(ModuleReport m) {
			List<String> remove = new ArrayList<String>();

			boolean lookForLegacy = true;
			// Keys to drop are collected in remove and deleted at the end, because the map must
			// not change while it is being iterated.
			for (String key : assigns.keySet()) {
				// There is a newer diagnostics assignment at the module level
				if (key.startsWith(VIRTUAL_INTERFACE) && key.length() > VIRTUAL_INTERFACE.length()) {
					lookForLegacy = false;
				}

				// A module-level host connection becomes a new point named jtag that provides the
				// sld service. It is controlled by the last report point that carries
				// debug.providesServices, or by nothing if no point does.
				if (key.equals(HOST_CONNECTION)) {
					String debugPointName = null;
					for (ConnectionPointSummary cps : cpss) {
						if (cps.getAssignment(PROVIDES_SERVICES) != null) {
							debugPointName = cps.getName();
						}
					}
					remove.add(key);
					lookForLegacy = false;

					String hostConn = assigns.get(HOST_CONNECTION);
					Map<String, String> cpAssigns = new HashMap<String, String>();
					cpAssigns.put(HOST_CONNECTION, hostConn);
					cpAssigns.put(PROVIDES_SERVICES, SERVICE_SLD);
					cpAssigns.put(CONTROLLED_BY, debugPointName);
					cpss.add(new ConnectionPointSummary(this, null, "jtag", cpAssigns));
				}
			}

			// Need to add any legacy assignments that may be necessary
			final LegacyAssignList legacy = legacyAssignMap.get(m.getKind());
			if (legacy != null && (lookForLegacy || legacy.alwaysLook)) {
				// A version of '12.1.0' is cut to '12.1' and read as 12.1f, which is below a
				// maxVersion of 13.0, so the list applies; '13.0' does not. A missing version
				// reads as 0. An unparsable one leaves Float.MAX_VALUE, which is never below
				// maxVersion, so the list is skipped.
				float version = Float.MAX_VALUE;
				try {
					String ver = m.getVersion();
					ver = (ver != null) ? ver.replaceAll("(\\d+\\.\\d+)\\..*", "$1") : "0";
					version = Float.parseFloat(ver);
				} catch (Exception e) {
					// Assume a bad version.
				}

				if (version < legacy.maxVersion) {
					for (LegacyAssign entry : legacy.las) {
						String pointName = entry.getPointName();
						String key = entry.getKey();
						String value = entry.getValue();

						if (pointName == null) {
							assigns.put(key, value);
						} else {
							// Lookups here see only the report points and the jtag point made from
							// a module host connection, because virtual interface points are added
							// after this loop.
							ConnectionPointSummary cp = findConnectionPoint(pointName);
							if (cp != null) {
								if (value != null) {
									cp.assigns.put(key, value);
								} else {
									cp.assigns.remove(key);
								}
							}
						}
					}
				}
			}

			// Turn module-level virtual interface assignments into connection points
			for (Map.Entry<String, String> entry : this.assigns.entrySet()) {
				String key = entry.getKey();
				if (!key.startsWith(VIRTUAL_INTERFACE)) {
					continue;
				}
				// An assignment named exactly debug.virtualInterface. has an empty suffix and is
				// left in place.
				String cpName = key.substring(VIRTUAL_INTERFACE.length());
				if (cpName.length() == 0) {
					continue;
				}

				remove.add(key);
				lookForLegacy = false;

				// The value is read as a Tcl list and turned into the new point's assignment map
				// by Utility.listToMap.
				List<String> parts = TclUtilities.splitTclList(entry.getValue());
				Map<String, String> cpAssigns = Utility.listToMap(parts);
				cpss.add(new ConnectionPointSummary(this, null, cpName, cpAssigns));
			}

			for (String r : remove) {
				assigns.remove(r);
			}
		}

		/**
		 * True when the module path contains '|', meaning the module sits below another module of
		 * the report.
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
		 * Returns the first point with the given name, in list order. A null name or no match
		 * gives null.
		 */
		ConnectionPointSummary findConnectionPoint(String name) {
			if (name == null) {
				return null;
			}
			for (ConnectionPointSummary point : this.cpss) {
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
	 * Keep this class typed with strings for easy processing.
	 */
	static class ConnectionPointSummary extends ElementSummary {
		final ModuleSummary ms;
		/**
		 * The report point. It is null for virtual points built from assignments and for the
		 * synthetic hub and agent points.
		 */
		final ConnectionPointReport c;

		ConnectionPointSummary(ModuleSummary ms, ConnectionPointReport c) {
			super(c);
			this.ms = ms;
			this.c = c;
		}

		/**
		 * Builds a point with no report behind it, using the given map as its assignments.
		 */
		ConnectionPointSummary(ModuleSummary ms, String kind, String name, Map<String, String> assigns) {
			super(name, kind, assigns);
			this.ms = ms;
			this.c = null;
		}

		ModuleSummary getModule() {
			return ms;
		}

		/**
		 * Points without a report never count as start points.
		 */
		boolean isStart() {
			return c != null && c.isStart();
		}

		/**
		 * Returns the width of the first port with the given role. With no report point or no such
		 * port it returns 0.
		 */
		private int getPortWidth(String role) {
			if (this.c == null) {
				return 0;
			}
			for (PortReport port : this.c.getPorts()) {
				if (role.equals(port.getRole())) {
					return port.getWidth();
				}
			}
			return 0;
		}

		/**
		 * Returns the smaller of the writedata and readdata port widths. A point with only one of
		 * them gives that width, and a point with neither gives Integer.MAX_VALUE.
		 */
		private int findDataWidth() {
			List<PortReport> ports = c.getPorts();
			int writeWidth = Integer.MAX_VALUE;
			int readWidth = Integer.MAX_VALUE;
			for (PortReport port : ports) {
				if ("writedata".equals(port.getName())) {
					writeWidth = port.getWidth();
				}
				if ("readdata".equals(port.getName())) {
					readWidth = port.getWidth();
				}
			}
			return Math.min(writeWidth, readWidth);
		}

		@Override
		public String toString() {
			return getModule().getName() + "." + getName();
		}

	}

	/**
	 * Builds the ConnectionPointInfo graph for one imported file, and registers roots, fabric keys
	 * and every created point in the enclosing loader.
	 */
	static class LinkPointBuilder {
		private final SopcInfoLoader sil;
		/**
		 * Passed to every point this builder creates; a point that is not valid gets no LinkPoint
		 * interface on its node.
		 */
		private final boolean linkPointsValid;
		/**
		 * Node of the file being imported, recorded on every point as the node that owns it.
		 */
		private final ISystemNode node;

		LinkPointBuilder(SopcInfoLoader sil, boolean linkPointsValid, ISystemNode node) {
			this.sil = sil;
			this.linkPointsValid = linkPointsValid;
			this.node = node;
		}

		/**
		 * Each summary maps to at most one info, so a point reached both directly and through
		 * controlledBy or bridgesToMaster shares one object.
		 */
		private final Map<ConnectionPointSummary, ConnectionPointInfo> agentInfos = new HashMap<ConnectionPointSummary, ConnectionPointInfo>();
		/**
		 * Indexed by report point, so that the connections in the second pass, which name report
		 * points, can find their infos.
		 */
		private final Map<ConnectionPointReport, ConnectionPointInfo> cps = new HashMap<ConnectionPointReport, ConnectionPointInfo>();

		/**
		 * Returns true only when the report version is below 12.0 or unreadable, no connection
		 * touches a nested module, and some module that expects a debug link has an ancestor
		 * module in this report.
		 */
		boolean build(float qsysVersion, List<ModuleSummary> modules, List<ConnectionReport> connections, IJdiFile jdi)
				throws Exception {
			// For example, a version of 11.1 starts this flag as true, and any connection that
			// touches a module whose path contains '|' clears it.
			boolean deepConnectionsMissing = (qsysVersion < 12.0);

			// modulesByName serves the ancestor search and modulesByReport maps connection ends
			// back to summaries. expectDebugModules holds modules that have a controlledBy, an SLD
			// parent or a host link, until a connection touches them.
			Map<String, ModuleSummary> modulesByName = new HashMap<String, ModuleSummary>();
			Map<ModuleReport, ModuleSummary> modulesByReport = new HashMap<ModuleReport, ModuleSummary>();
			Map<ModuleSummary, String> expectDebugModules = new HashMap<ModuleSummary, String>();
			// First pass, diag-aware creation of agents
			for (ModuleSummary ms : modules) {
				String modulePath = ms.modulePath;
				modulesByName.put(modulePath, ms);
				modulesByReport.put(ms.m, ms);

				Map<String, ConnectionPointInfo> moduleInfos = new HashMap<String, ConnectionPointInfo>();
				for (ConnectionPointSummary cps : ms.getConnectionPoints()) {
					LinkPoint lp = getHostLinkPoint(jdi, ms.hpath, cps);
					String f2e = getFabricToEndpoint(cps);
					String e2f = getEndpointToFabric(jdi, cps);
					ConnectionPointInfo parent = getSldParent(ms.hpath, cps);
					Set<Class<?>> provideServices = getProvidedServices(cps);

					List<String> controlledBy = cps.getAssignmentAsList(CONTROLLED_BY);
					List<String> bridgesToMaster = getBridgesToMaster(cps.c);

					// A point is boring when it has no host link, fabric link, SLD parent,
					// service, controlledBy or bridge target.
					boolean boring = lp == null && f2e == null && e2f == null && parent == null
							&& provideServices.isEmpty() && controlledBy.isEmpty() && bridgesToMaster.isEmpty();

					// Discard all the basically boring points
					if (boring && isBoringPoint(cps.getKind())) {
						continue;
					}

					// Boring points of kinds other than clock and reset are kept, but not marked
					// interesting.
					ConnectionPointInfo info = createAgentInfo(cps, !boring);
					moduleInfos.put(cps.getName(), info);

					if (!provideServices.isEmpty()) {
						info.setServices(provideServices);
					}

					// Process 'controlled by' commands by adding new points
					// Associate it with the module if it's legal
					for (String name : controlledBy) {
						// Names that match no point of the module are ignored.
						ConnectionPointSummary hc = ms.findConnectionPoint(name);
						if (hc == null) {
							continue;
						}

						// Both sides get an internal link. createAgentInfo reuses the info if the
						// named point was already seen.
						ConnectionPointInfo uInfo = createAgentInfo(hc, true);
						info.addInternal(uInfo);
						uInfo.addInternal(info);

						expectDebugModules.put(ms, modulePath);
					}

					for (String name : bridgesToMaster) {
						ConnectionPointSummary hc = ms.findConnectionPoint(name);
						if (hc == null) {
							continue;
						}

						// bridgesToMaster links the slave to the named master the same way as
						// controlledBy, but does not mark the module as expecting a debug link.
						ConnectionPointInfo uInfo = createAgentInfo(hc, true);
						info.addInternal(uInfo);
						uInfo.addInternal(info);
					}

					// These items form the tree
					if (parent != null) {
						// The JDI agent found as SLD parent loses its services.
						// processConnectionPoint then passes through the agent to reach this point
						// instead of creating a node for the agent.
						parent.setServices(null);
						parent.addExternal(info, null);
						info.addExternal(parent, null);

						expectDebugModules.put(ms, modulePath);
					}
					// These items are root points
					else if (lp != null) {
						info.setLinkPoint(lp);
						// Non-JTAG host connections become roots of the walk in createNodes.
						sil.hostConnections.add(info);
						expectDebugModules.put(ms, modulePath);
					}

					if (f2e != null) {
						// Both fabric maps use the same 'fabric F index N' key, so
						// linkThroughFabric can pair an endpoint with its fabric. A repeated key
						// keeps the last point.
						sil.fabricToEndpoint.put(f2e, info);
					}

					if (e2f != null) {
						sil.endpointToFabric.put(e2f, info);
					}

				}

				// Groups can be set only after all of the module's kept points exist, because
				// associatedXxx entries name sibling points.
				for (ConnectionPointInfo info : moduleInfos.values()) {
					info.setGroups(moduleInfos);
				}
			}

			// Second pass, link up the connections
			for (ConnectionReport conn : connections) {
				ConnectionPointReport start = conn.getStartConnectionPointReport();
				ConnectionPointReport end = conn.getEndConnectionPointReport();

				if (start == null || end == null) {
					continue;
				}

				// A module that appears in any connection no longer counts as missing its debug
				// link. A module with no summary gives null, which removes nothing.
				expectDebugModules.remove(modulesByReport.get(start.getModule()));
				expectDebugModules.remove(modulesByReport.get(end.getModule()));

				// Only connections of this kind carry an address offset, read from their
				// baseAddress parameter. The offset is stored on both sides of the link.
				BigInteger offset = null;
				if ("avalon".equals(conn.getKind())) {
					String baseAddressStr = SopcInfoLoader.findParameterValue(conn, "baseAddress");
					if (baseAddressStr != null) {
						offset = AltString.stringToBig(baseAddressStr);
					}
				}

				ConnectionPointInfo sInfo = findAgentInfo(start);
				ConnectionPointInfo eInfo = findAgentInfo(end);
				// Connections to dropped boring points are skipped.
				if (sInfo == null || eInfo == null) {
					continue;
				}

				sInfo.addExternal(eInfo, offset);
				eInfo.addExternal(sInfo, offset);

				// A connection to a deep module means the deep connections are present
				if (sInfo.ms.isDeepModule() || eInfo.ms.isDeepModule()) {
					deepConnectionsMissing = false;
				}
			}

			// Only report missing deep connections if a module expecting a debug
			// link lies below another module of this report
			if (deepConnectionsMissing) {
				boolean hasDeepModules = false;
				// Walks each path's ancestors from the nearest one outward: 'a|b|c' tries 'a|b'
				// and then 'a'. Any ancestor present in this report ends the search.
				outer: for (Map.Entry<ModuleSummary, String> entry : expectDebugModules.entrySet()) {
					String path = entry.getValue();
					int index;
					while ((index = path.lastIndexOf('|')) >= 0) {
						path = path.substring(0, index);
						if (modulesByName.containsKey(path)) {
							hasDeepModules = true;
							break outer;
						}
					}
				}

				if (!hasDeepModules) {
					deepConnectionsMissing = false;
				}
			}

			return deepConnectionsMissing;
		}

		// Don't populate if these don't provide services
		static Set<String> boringKinds = new HashSet<String>(Arrays.asList("clock_sink", "clock_source", "reset_sink",
				"reset_source"));
		/**
		 * Service names with fixed markers. packet and master map to null because their markers
		 * are added only by the kind and direction checks in getProvidedServices; the containsKey
		 * test keeps these names from reaching MarkerBuilder.
		 */
		static final Map<String, Class<?>> specialMarkers;

		static {
			Map<String, Class<?>> sm = new HashMap<String, Class<?>>();
			sm.put("sld", IJtagChannelFactory.class);
			sm.put(SERVICE_BYTESTREAM, IByteStreamChannelFactory.class);
			sm.put(SERVICE_PACKET, null);
			sm.put(SERVICE_MASTER, null);
			specialMarkers = Collections.unmodifiableMap(sm);
		}

		private boolean isBoringPoint(String kind) {
			return boringKinds.contains(kind);
		}

		/**
		 * Returns the single info for a summary, creating it on first use and registering it in
		 * both maps and in the loader's allInfos. The interesting flag and the transparent skip
		 * flag are applied on every call, so a later interesting call upgrades an earlier boring
		 * one. Only points of report-backed modules are accepted; any other input throws
		 * NullPointerException.
		 */
		private ConnectionPointInfo createAgentInfo(ConnectionPointSummary c, boolean interesting) {
			ConnectionPointInfo info = agentInfos.get(c);
			if (info == null) {
				if (c == null || c.ms == null || c.ms.m == null) {
					throw new NullPointerException();
				}
				HPath hpath = c.getModule().getHpath();
				info = new ConnectionPointInfo(c, hpath, node, linkPointsValid);
				agentInfos.put(c, info);
				cps.put(info.c, info);
				sil.allInfos.add(info);

			}
			if (interesting) {
				info.setInteresting();
			}

			// Skip nodes that are marked as transparent
			if (AltString.stringToBoolean(c.ms.assigns.get(DEBUG_TRANSPARENT))) {
				info.setSkip(true);
			}

			return info;
		}

		private ConnectionPointInfo findAgentInfo(ConnectionPointReport c) {
			return cps.get(c);
		}

		/**
		 * Creates a host link point only for non-JTAG host connections. getSldParent resolves JTAG
		 * ones from the same assignment.
		 */
		private LinkPoint getHostLinkPoint(IJdiFile jdi, HPath hpath, ConnectionPointSummary cps) {
			List<String> raw = cps.getAssignmentAsList(HOST_CONNECTION);
			if (raw == null || raw.isEmpty()) {
				return null;
			}

			LinkPoint lp = null;

			Map<String, String> map = Utility.listToMap(raw);
			// JTAG host connections are linked through the SLD hub instead
			if (!"JTAG".equalsIgnoreCase(map.get("type"))) {
				lp = LinkPoint.create(jdi, raw, hpath);
			}

			return lp;
		}

		/**
		 * Builds the key 'fabric F index N' from the fabric named in debug.fabricLink and the
		 * index that the JDI file gives for that fabric at this module's path. Any missing piece
		 * gives null.
		 */
		private String getEndpointToFabric(IJdiFile jdi, ConnectionPointSummary cps) {
			List<String> raw = cps.getAssignmentAsList(FABRIC_LINK);
			if (raw == null || raw.isEmpty()) {
				return null;
			}

			Map<String, String> map = Utility.listToMap(raw);
			String fabric = map.get("fabric");
			if (fabric == null) {
				return null;
			}

			Map<String, String> settings = jdi.getEndpointSettings(fabric, cps.getModule().getHpath());
			if (settings == null) {
				return null;
			}

			String index = settings.get("index");
			if (index == null) {
				return null;
			}

			return String.format("fabric %s index %s", fabric, index);
		}

		/**
		 * Builds the same key directly from the fabric and index entries of debug.endpointLink,
		 * e.g. 'fabric f0 index 3'.
		 */
		private String getFabricToEndpoint(ConnectionPointSummary cps) {
			List<String> raw = cps.getAssignmentAsList(ENDPOINT_LINK);
			if (raw == null || raw.isEmpty()) {
				return null;
			}

			Map<String, String> map = Utility.listToMap(raw);
			String fabric = map.get("fabric");
			String index = map.get("index");
			if (fabric == null || index == null) {
				return null;
			}

			return String.format("fabric %s index %s", fabric, index);
		}

		/**
		 * Finds the one JDI agent under this module's path whose encoded id matches an entry of
		 * the id list. No match, or more than one match, gives null. Only agents already added by
		 * addJdiAgents are searched.
		 */
		private ConnectionPointInfo getSldParent(HPath hpath, ConnectionPointSummary cps) {
			List<String> raw = cps.getAssignmentAsList(HOST_CONNECTION);
			if (raw == null || raw.isEmpty()) {
				return null;
			}

			Map<String, String> map = Utility.listToMap(raw);
			if (!"JTAG".equalsIgnoreCase(map.get("type"))) {
				return null;
			}
			String ids = map.get("id");
			if (AltString.isBlank(ids)) {
				return null;
			}

			if (hpath == null) {
				return null;
			}

			ConnectionPointInfo parent = null;
			for (Map.Entry<Integer, ConnectionPointInfo> entry : sil.sldConnections.entrySet()) {
				ConnectionPointInfo sldConn = entry.getValue();
				if (!hpath.isPrefixOf(sldConn.getHpath())) {
					continue;
				}
				// This is possibly the node
				int fullId = entry.getKey().intValue();
				// adsId takes bits 8 to 18 and channelNum takes bits 19 to 26 of the encoded id.
				// For example, (2 << 19) | (5 << 8) = 1049856 gives '5:2', which must equal one of
				// the '|'-separated ids.
				int adsId = ((fullId >> 8) & 0x7ff);
				int channelNum = ((fullId >> 19) & 255);
				String idStr = String.format("%d:%d", adsId, channelNum);

				boolean idMatch = false;
				for (String moduleId : ids.split("\\|")) {
					if (idStr.equals(moduleId)) {
						idMatch = true;
					}
				}

				if (!idMatch) {
					continue;
				}

				// Match, set the parent if there isn't a
				// different parent
				// If there already is a parent, then that's an
				// ambiguous situation.
				if (parent != null) {
					return null;
				}

				parent = sldConn;
			}

			return parent;
		}

		/**
		 * The result is ordered master, packet, slave marker, then the generic markers in
		 * assignment order. processConnectionPoint takes the first entry as the link point's
		 * interface class.
		 */
		Set<Class<?>> getProvidedServices(ConnectionPointSummary cs) {
			ConnectionPointReport c = cs.c;
			List<String> services = cs.getAssignmentAsList(PROVIDES_SERVICES);

			// Generate the connection point specific services
			Set<Class<?>> result = new LinkedHashSet<Class<?>>();
			if (services.contains(SERVICE_MASTER) && c.isStart() && c.getKind().equalsIgnoreCase("avalon_master")) {
				result.add(IMasterChannelFactory.class);
			}
			if (services.contains(SERVICE_PACKET) && c.isStart() && c.getKind().equalsIgnoreCase("avalon_streaming_source")
					&& isValidPacketInterface(cs)) {
				result.add(IPacketChannelFactory.class);
			}
			// A slave end point that is not a bridge gets the slave marker even without any
			// service assignment.
			if (c != null && !c.isStart() && c.getKind().equalsIgnoreCase("avalon_slave") && !isBridgeSlave(c)) {
				result.add(SLAVE_MARKER);
			}

			// Compute the generic set of services after
			for (String name : services) {
				Class<?> marker;
				if (specialMarkers.containsKey(name)) {
					marker = specialMarkers.get(name);
				} else {
					marker = MarkerBuilder.getMarker(name);
				}
				if (marker != null) {
					result.add(marker);
				}
			}
			return result;
		}

		/**
		 * A slave counts as a bridge if its bridgesToMaster parameter is not blank, or if its
		 * legacy debug.bridge_slave assignment is true.
		 */
		private boolean isBridgeSlave(ConnectionPointReport c) {
			// New approach
			String bridgesToMasterValue = findParameterValue(c, "bridgesToMaster");
			if (AltString.isNotBlank(bridgesToMasterValue)) {
				return true;
			}

			// Old fashioned legacy check
			if (AltString.stringToBoolean(c.getAssignment("debug.bridge_slave"))) {
				return true;
			}

			return false;
		}

		/**
		 * Returns the master point name of a bridging slave, keeping only the text after the last
		 * dot: 'bridge.m0' gives 'm0', and a value without a dot is kept whole.
		 */
		private List<String> getBridgesToMaster(ConnectionPointReport c) {
			if (c == null || c.isStart() || !c.getKind().equalsIgnoreCase("avalon_slave")) {
				return Collections.emptyList();
			}
			String bridgesToMasterValue = findParameterValue(c, "bridgesToMaster");
			if (AltString.isNotBlank(bridgesToMasterValue)) {
				// Pull out the last bit only
				String v = bridgesToMasterValue.replaceAll("^.*\\.([^\\.]+)$", "$1");
				return Collections.singletonList(v);
			}

			return Collections.emptyList();
		}

		/**
		 * A packet source is valid only if its interface group names, through associatedT2h,
		 * another point of the module that runs in the opposite direction.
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

	}

	/**
	 * Roots of the walk: non-JTAG host links from imports, and the synthetic hub from
	 * addJdiAgents.
	 */
	private final List<ConnectionPointInfo> hostConnections = new ArrayList<ConnectionPointInfo>();
	/**
	 * Both maps are keyed 'fabric F index N'; linkThroughFabric joins the entries whose keys are
	 * equal.
	 */
	private final Map<String, ConnectionPointInfo> endpointToFabric = new HashMap<String, ConnectionPointInfo>();
	private final Map<String, ConnectionPointInfo> fabricToEndpoint = new HashMap<String, ConnectionPointInfo>();
	/**
	 * JDI agents by encoded id, searched by getSldParent. A repeated id keeps the last agent.
	 */
	private final Map<Integer, ConnectionPointInfo> sldConnections = new HashMap<Integer, ConnectionPointInfo>();
	/**
	 * Every point created across imports and JDI agents. dropGroupedInterfaces and
	 * stripTransparentAdapters remove entries, and the DOT output draws the ones that remain.
	 */
	private final List<ConnectionPointInfo> allInfos = new ArrayList<ConnectionPointInfo>();
	/**
	 * Points already handled during one createNodes walk; cleared when the walk ends.
	 */
	private final Set<ConnectionPointInfo> completedCps = new HashSet<ConnectionPointInfo>();
	private final List<ISystemNode> sopcinfoNodes = new ArrayList<ISystemNode>();
	/**
	 * MCM nodes found in the last createNodes call, in discovery order.
	 */
	private final Set<ISystemNode> mcmNodes = new LinkedHashSet<ISystemNode>();

	/**
	 * Graph node for one point. Internal links join points of the same module, or the hub to its
	 * agents. External links follow report connections, SLD parents and fabric links. Which list
	 * leads downstream depends on hostSide.
	 */
	static class ConnectionPointInfo {
		private final ConnectionPointSummary cs;
		private final ConnectionPointReport c;
		private final ModuleSummary ms;
		private final ModuleReport m;
		private final HPath hpath;

		// The node of the file that owns this point
		private final ISystemNode sopcinfoNode;
		private final boolean valid;

		// Group is for the associated secondary interfaces
		private Map<String, ConnectionPointInfo> group;
		/**
		 * Set for points with any debug role, and for points reached by setHostSide. Points
		 * without it are greyed in the DOT output.
		 */
		private boolean interesting;
		private boolean skip;
		private StringBuilder alert;
		/**
		 * Stays null until createNodes sets it. While it is null, getDownstream and getUpstream
		 * throw IllegalStateException.
		 */
		private Boolean hostSide;

		// Set the connections
		private final List<ConnectionPointInfo> internal = new ArrayList<ConnectionPointInfo>();
		private final List<ConnectionPointInfo> external = new ArrayList<ConnectionPointInfo>();
		/**
		 * Address offset of the link to each external neighbour. Fabric links use zero, and links
		 * without a baseAddress have no entry.
		 */
		private final Map<ConnectionPointInfo, BigInteger> extOffsets = new HashMap<ConnectionPointInfo, BigInteger>();
		private LinkPoint linkPoint;
		/**
		 * A null value means the point only passes information downstream in
		 * processConnectionPoint.
		 */
		private Set<Class<?>> services;

		// Create nodes if possible out of the connection points
		private ISystemNode node;

		ConnectionPointInfo(ConnectionPointSummary cs, HPath hpath, ISystemNode sin, boolean valid) {
			this.cs = cs;
			this.c = this.cs != null ? this.cs.c : null;
			this.ms = cs != null ? cs.getModule() : null;
			this.m = this.ms != null ? this.ms.m : null;
			this.group = Collections.emptyMap();
			this.hpath = hpath;
			this.sopcinfoNode = sin;
			this.valid = valid;
		}

		/**
		 * For example, 'associatedT2h t2h associatedMgmt csr' maps 't2h' and 'mgmt' to those
		 * sibling points, provided they were kept in moduleInfos. Other keys are ignored.
		 */
		void setGroups(Map<String, ConnectionPointInfo> moduleInfos) {
			// Full group interface
			String interfaceGroup = cs.getAssignment(INTERFACE_GROUP);
			List<String> parts = TclUtilities.splitTclList(interfaceGroup);
			Map<String, String> groupMap = Utility.listToMap(parts);
			Map<String, ConnectionPointInfo> g = new HashMap<String, ConnectionPointInfo>();
			for (Map.Entry<String, String> entry : groupMap.entrySet()) {
				String key = entry.getKey();
				ConnectionPointInfo v = moduleInfos.get(entry.getValue());
				if (key.startsWith("associated") && v != null) {
					g.put(key.substring("associated".length()).toLowerCase(), v);
				}
			}
			if (!g.isEmpty()) {
				this.group = Collections.unmodifiableMap(g);
			}

		}

		public String getPointName() {
			return cs != null ? cs.getName() : null;
		}

		public String getName() {
			if (this.cs != null) {
				return ms.getName() + '.' + this.cs.getName();
			} else {
				return ms.getName();
			}
		}

		void setInteresting() {
			this.interesting = true;
		}

		public boolean isInteresting() {
			return this.interesting;
		}

		public void setSkip(boolean skip) {
			this.skip = skip;
		}

		/**
		 * Alerts accumulate without a separator and are shown in red in the DOT output.
		 */
		public void addAlert(String format, Object... args) {
			if (this.alert == null) {
				this.alert = new StringBuilder();
			}
			this.alert.append(String.format(format, args));
		}

		public String getKind() {
			if (this.c != null) {
				return this.ms.getKind() + '.' + this.c.getName();
			} else {
				return this.ms.getKind();
			}
		}

		public void setNode(ISystemNode node) {
			this.node = node;
		}

		public ISystemNode getNode() {
			return node;
		}

		public boolean hasInternalConnections() {
			return !internal.isEmpty();
		}

		public boolean hasExternalConnections() {
			return !external.isEmpty();
		}

		/**
		 * Sets this point's side and gives the opposite side to each downstream point, recursing.
		 * Links are stored on both ends, so the neighbour that made the call already has a side,
		 * and the early return stops the recursion. For example, a hub with internal links is host
		 * side, its agents are not, and the agents' downstream is their external list.
		 */
		public void setHostSide(boolean hostSideValue) {
			if (hostSide != null) {
				return;
			}

			this.interesting = true;
			this.hostSide = hostSideValue;
			List<ConnectionPointInfo> downstream = getDownstream();
			for (ConnectionPointInfo i : downstream) {
				i.setHostSide(!hostSideValue);
			}
		}

		public void setLinkPoint(LinkPoint lp) {
			this.linkPoint = lp;
		}

		public void setServices(Set<Class<?>> newServices) {
			this.services = newServices;
		}

		/**
		 * Duplicates are ignored, so a repeated link does not double the walk.
		 */
		public void addInternal(ConnectionPointInfo info) {
			if (!internal.contains(info)) {
				internal.add(info);
			}
		}

		/**
		 * The first offset given for a neighbour wins; later calls for the same neighbour change
		 * nothing.
		 */
		public void addExternal(ConnectionPointInfo info, BigInteger offset) {
			if (!external.contains(info)) {
				external.add(info);
				if (offset != null) {
					extOffsets.put(info, offset);
				}
			}
		}

		/**
		 * Host-side points lead on through internal links, and all other points through external
		 * links.
		 */
		public List<ConnectionPointInfo> getDownstream() {
			if (hostSide == null) {
				throw new IllegalStateException();
			}

			return hostSide ? internal : external;
		}

		public List<ConnectionPointInfo> getUpstream() {
			if (hostSide == null) {
				throw new IllegalStateException();
			}

			return hostSide ? external : internal;
		}

		/**
		 * Uses debug.typeName if it is set. Otherwise it uses the module kind joined with the
		 * report point name, or the module kind alone when there is no report point.
		 */
		public String getDebugTypeName() {
			String typeName = cs.getAssignment(TYPE_NAME);
			if (typeName == null) {
				typeName = getKind();
			}
			return typeName;
		}

		public HPath getHpath() {
			return hpath;
		}

		/**
		 * Collects the debug.param.* assignments with the prefix removed, so debug.param.foo=1
		 * gives foo=1.
		 */
		public Map<String, String> getDebugAssignments() {
			Map<String, String> userAssign = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> assign : cs.getAssignments().entrySet()) {
				String key = assign.getKey();
				if (key.startsWith(USER_ASSIGN_PREFIX)) {
					userAssign.put(key.substring(USER_ASSIGN_PREFIX.length()), assign.getValue());
				}
			}

			return userAssign;
		}

		/**
		 * Only a single downstream point is unambiguous; zero or several give null.
		 */
		private ConnectionPointInfo getNextPoint() {
			List<ConnectionPointInfo> downstream = getDownstream();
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
	 * Registers the file node, reads the report version and builds the graph for the report's
	 * modules. Returns the deep-connection result of LinkPointBuilder.build.
	 */
	boolean importSopcinfoFile(boolean sopcFabric, HPath hpath, boolean linkPointsValid, SOPCInfoFile sopcinfoNode,
			EnsembleReport er, IJdiFile jdi) throws Exception {
		this.sopcinfoNodes.add(sopcinfoNode);

		// Take the major.minor version from the start of the report version
		String reportVersion = Utilities.nonNull(er.reportVersion);
		// Only one digit after the dot is kept: '12.1sp2' gives 12.1 and '13.10' gives 13.1. A
		// version that does not match stays 0.
		Matcher matcher = Pattern.compile("(\\d+\\.\\d).*").matcher(reportVersion);
		float qsysVersion = 0;
		if (matcher.matches()) {
			qsysVersion = (float) AltString.stringToDouble(matcher.group(1));
		}

		LinkPointBuilder lpb = new LinkPointBuilder(this, linkPointsValid, sopcinfoNode);
		List<ModuleSummary> modules = new ArrayList<ModuleSummary>(er.getModules().size());
		for (ModuleReport m : er.getModules()) {
			modules.add(new ModuleSummary(m, hpath, sopcFabric));
		}

		return lpb.build(qsysVersion, modules, er.getConnections(), jdi);
	}

	/**
	 * Reads services and host links set by the imports and addJdiAgents, so it only has an effect
	 * after them, and before createNodes walks the tree.
	 */
	void reworkForSldHubController() {
		// If exactly one agent provides the sldHub service, the JTAG link
		// point with connection index 0 is attached to that agent instead of
		// the host.
		Class<?> sldHubMarker = MarkerBuilder.getMarker("sldHub");

		List<ConnectionPointInfo> hubControllers = new ArrayList<ConnectionPointInfo>();
		for (ConnectionPointInfo info : allInfos) {
			if (info.services != null && info.services.contains(sldHubMarker)) {
				hubControllers.add(info);
			}
		}
		// No controller, or more than one, leaves the graph unchanged.
		if (hubControllers.size() != 1) {
			return;
		}

		ConnectionPointInfo sldHub = null;
		for (ConnectionPointInfo info : this.hostConnections) {
			LinkPoint lp = info.linkPoint;
			if (lp == null || lp.getType() != IDeviceConnection.Type.JTAG) {
				continue;
			}

			Map<IDebugMarker.InfoKey, String> match = lp.getMatchInfo(null);
			// Only the first JTAG host link whose match info has connection index 0 is moved.
			if (match != null && "0".equals(match.get(IDebugMarker.InfoKey.CONN_INDEX))) {
				sldHub = info;
				break;
			}
		}

		if (sldHub == null) {
			return;
		}

		ConnectionPointInfo hubCtrl = hubControllers.get(0);

		// The former root loses its services and link point, so it becomes a pass-through point
		// reached through the controller's external links.
		this.hostConnections.remove(sldHub);
		sldHub.setServices(null);
		sldHub.linkPoint = null;
		sldHub.addExternal(hubCtrl, null);
		hubCtrl.addExternal(sldHub, null);
	}

	/**
	 * Builds a synthetic hub root with one point per named agent. Each agent is linked internally
	 * to the hub, so createNodes treats the hub as host side and walks from it to the agents.
	 */
	void addJdiAgents(ISystemNode jdiFileNode, List<IJdiFile.ISldAgent> namedAgents) {
		ModuleSummary hubM = new ModuleSummary(SLD_HUB, JTAG, SLD_HUB_JTAG, new HPath(AUTO_SLD_HUB));
		ConnectionPointInfo hub = new ConnectionPointInfo(hubM.getConnectionPoints().get(0), hubM.getHpath(),
				jdiFileNode, true);
		hub.setInteresting();
		// The hub is a root with its own link point and provides IDeviceConnection.
		hub.setLinkPoint(LinkPoint.createSldHub());
		hub.setServices(Collections.singleton((Class<?>) IDeviceConnection.class));
		this.allInfos.add(hub);

		for (IJdiFile.ISldAgent sa : namedAgents) {
			ModuleSummary agentM = new ModuleSummary(sa.getName(), JTAG, sa.getKind(), sa.getHpath());
			ConnectionPointInfo agent = new ConnectionPointInfo(agentM.getConnectionPoints().get(0), sa.getHpath(),
					jdiFileNode, true);
			agent.setInteresting();
			// The encoded id is stored as an assignment so that processConnectionPoint forwards it
			// as SLD_ENCODED_ID.
			agent.cs.assigns.put(ENCODED_SLD_ID, Integer.toString(sa.getEncodedId()));
			agent.setServices(Collections.singleton(sa.getType()));
			this.allInfos.add(agent);

			hub.addInternal(agent);
			agent.addInternal(hub);

			// Indexed here so that later imports can hang report points below the matching agent
			// through getSldParent.
			this.sldConnections.put(sa.getEncodedId(), agent);
		}

		this.hostConnections.add(hub);
	}

	/**
	 * For each grouped point with exactly one external neighbour, checks every secondary type
	 * listed in the neighbour's group. This point must have the same type, and its secondary must
	 * have the neighbour's secondary as its only external link. Alerts are added even when the
	 * GROUPS pass is off; only with the pass on are the secondaries of a fully matching point
	 * removed from allInfos.
	 */
	void dropGroupedInterfaces() {
		boolean active = passes.contains(QuartusDesign.DesignPass.GROUPS);

		List<ConnectionPointInfo> remove = new ArrayList<ConnectionPointInfo>();
		for (ConnectionPointInfo info : this.allInfos) {
			// Ignore any points without groups
			if (info.group.isEmpty()) {
				continue;
			}

			// Need to find out if the component matches now
			// The 'primary' one must have only one external connection

			if (info.external.size() != 1) {
				info.addAlert("Must have one external connection");
				continue;
			}

			ConnectionPointInfo other = info.external.get(0);
			boolean fail = false;
			for (Map.Entry<String, ConnectionPointInfo> entry : other.group.entrySet()) {
				String type = entry.getKey();

				ConnectionPointInfo infoSecond = info.group.get(type);
				ConnectionPointInfo otherSecond = entry.getValue();

				if (infoSecond == null) {
					info.addAlert("Secondary interface %s missing", type);
					fail = true;
					continue;
				}

				if (infoSecond.external.size() != 1 || infoSecond.external.get(0) != otherSecond) {
					info.addAlert("Secondary interface %s not connected", type);
					fail = true;
					continue;
				}
			}

			// Everything looks good?
			if (active && !fail) {
				remove.addAll(info.group.values());
			}
		}

		// Remove the secondary interfaces from the graph
		this.allInfos.removeAll(remove);
	}

	/**
	 * Splices out pairs of transparent points. The pair is a point 'first' with one internal and
	 * one external link, and its internal partner 'second' in the same module, which links only
	 * back to first and has one external link. before–first–second–after becomes before–after, and
	 * both points leave allInfos. Without the TRANSPARENT pass the pairs are only found.
	 */
	void stripTransparentAdapters() {
		boolean active = passes.contains(QuartusDesign.DesignPass.TRANSPARENT);

		Set<ConnectionPointInfo> transparent = new LinkedHashSet<ConnectionPointInfo>();
		for (ConnectionPointInfo info : this.allInfos) {
			// Collect the points marked as transparent
			if (info.skip) {
				transparent.add(info);
			}
		}

		// Going forward, assume only one interface
		for (ConnectionPointInfo first : transparent) {
			// The contains check skips the second point of a pair that was already spliced out,
			// since both points of a pair carry skip.
			if (!this.allInfos.contains(first) || first.internal.size() != 1 || first.external.size() != 1) {
				continue;
			}

			// Going in order, just assume that the downstream is the second one
			ConnectionPointInfo second = first.internal.get(0);
			if (second.internal.size() != 1 || second.internal.get(0) != first || second.external.size() != 1
					|| second.ms != first.ms) {
				continue;
			}

			if (active) {
				ConnectionPointInfo before = first.external.get(0);
				ConnectionPointInfo after = second.external.get(0);

				before.external.remove(first);
				before.external.add(after);
				after.external.remove(second);
				after.external.add(before);

				// Remove them from the list
				this.allInfos.remove(first);
				this.allInfos.remove(second);
			}
		}

	}

	/**
	 * Order matters here. Fabric links must exist before the group check counts external links,
	 * and sides are set only after splicing, so that setHostSide follows the final links.
	 */
	void createNodes(IJdiFile jdi) {
		linkThroughFabric();

		// Any group usage must be done here, before next step
		dropGroupedInterfaces();

		// This must go after the group usage
		stripTransparentAdapters();

		// Create the nodes
		mcmNodes.clear();

		// Nodes that have internal connections must be JTAG ones, on the host
		// side
		for (ConnectionPointInfo info : this.hostConnections) {
			info.setHostSide(info.hasInternalConnections());
		}

		for (ConnectionPointInfo info : this.hostConnections) {
			// completedCps spans all roots, so a point reachable from two roots gets its node once
			// and only gains parent links the second time.
			processConnectionPoint(null, null, info, null);
		}
		// Cleared so that a later call walks the graph afresh.
		completedCps.clear();
	}

	/**
	 * Pairs each endpoint with the fabric of the same key and links them with a zero offset, which
	 * makes processConnectionPoint treat the hop as addressed. A pair is left unlinked, with
	 * alerts, when either side already has external links or no fabric has the key.
	 */
	private void linkThroughFabric() {
		for (Map.Entry<String, ConnectionPointInfo> entry : endpointToFabric.entrySet()) {
			final ConnectionPointInfo endpoint = entry.getValue();
			final ConnectionPointInfo fabric = fabricToEndpoint.get(entry.getKey());
			if (endpoint.hasExternalConnections() || fabric == null || fabric.hasExternalConnections()) {
				if (endpoint.hasExternalConnections() || fabric == null) {
					endpoint.addAlert("Has external connections and fabric link");
				}
				if (fabric != null && fabric.hasExternalConnections()) {
					fabric.addAlert("Has external connections and endpoint link");
				}

				continue;
			}

			endpoint.addExternal(fabric, BigInteger.ZERO);
			fabric.addExternal(endpoint, BigInteger.ZERO);
		}
	}

	/**
	 * Walks one point and its downstream points depth first. prev is the point this one was
	 * reached from and selects the link offset. parent is the nearest point above that provides
	 * services. parentInfos holds the marker details inherited through pass-through points, and is
	 * null directly below a service point.
	 */
	private void processConnectionPoint(ConnectionPointInfo parent, ConnectionPointInfo prev, ConnectionPointInfo info,
			Map<IDebugMarker.InfoKey, String> parentInfos) {
		// A point reached again reuses its node and only gains parent links; its subtree is not
		// walked again.
		boolean duplicate = completedCps.contains(info);
		completedCps.add(info);

		// Copy the information map
		Map<IDebugMarker.InfoKey, String> infos = new EnumMap<IDebugMarker.InfoKey, String>(IDebugMarker.InfoKey.class);
		// Each call works on its own copy, so sibling branches do not see each other's additions.
		if (parentInfos != null) {
			infos.putAll(parentInfos);
		}

		// If there's an encoded id, record it and pass it to the children
		String encodedSldId = info.cs.getAssignment(ENCODED_SLD_ID);
		if (AltString.stringIsInt(encodedSldId)) {
			infos.put(IDebugMarker.InfoKey.SLD_ENCODED_ID, encodedSldId);
		}

		String channelOffset = info.cs.getAssignment(CHANNEL_OFFSET);
		// Offsets add up along the path: an inherited 4 plus an assignment of 2 gives 6. The count
		// is 2 to the power of the channel port width, capped by the inherited count. Width 3
		// gives 8, or 4 if 4 was inherited; no channel port gives width 0 and a count of 1.
		if (AltString.stringIsInt(channelOffset)) {
			int co = AltString.stringToInt(channelOffset);
			co += getInfoInt(infos, IDebugMarker.InfoKey.CHANNEL_OFFSET, 0);

			infos.put(IDebugMarker.InfoKey.CHANNEL_OFFSET, Integer.toString(co));

			int channelWidth = info.cs.getPortWidth("channel");
			int channelCount = Math.min(1 << channelWidth,
					getInfoInt(infos, IDebugMarker.InfoKey.CHANNEL_COUNT, Integer.MAX_VALUE));
			infos.put(IDebugMarker.InfoKey.CHANNEL_COUNT, Integer.toString(channelCount));
		}

		// Record the base address if it's present
		BigInteger addressOffset = getInfoBig(infos, IDebugMarker.InfoKey.BASE_ADDRESS, BigInteger.ZERO);
		// The base grows by the offset of the link from prev: an inherited 0x1000 plus a
		// baseAddress of 0x200 gives 0x1200. A link without an offset adds nothing and records no
		// span.
		BigInteger ao = info.extOffsets.get(prev);
		if (ao != null) {
			addressOffset = addressOffset.add(ao);

			BigInteger addressSpan = AltString.stringToBig(findParameterValue(info.c, "addressSpan"));
			// With native alignment and data at most 16 bits wide, the span is scaled by 4 for 8
			// bits or less and by 2 otherwise, so span 256 with 8-bit data gives 1024. A point
			// with neither data port keeps its span.
			boolean isNative = "NATIVE".equalsIgnoreCase(findParameterValue(info.c, "addressAlignment"));
			if (isNative) {
				int dataWidth = info.cs.findDataWidth();
				if (dataWidth <= 16) {
					// convert to bytes
					addressSpan = addressSpan.shiftLeft(dataWidth <= 8 ? 2 : 1);
				}
			}

			infos.put(IDebugMarker.InfoKey.BASE_ADDRESS, addressOffset.toString());
			BigInteger parentSpan = getInfoBig(infos, IDebugMarker.InfoKey.ADDRESS_SPAN, null);
			// A span larger than the inherited one is cut down to the inherited span.
			if (parentSpan != null && addressSpan.compareTo(parentSpan) > 0) {
				addressSpan = parentSpan;
			}
			infos.put(IDebugMarker.InfoKey.ADDRESS_SPAN, addressSpan.toString());

		}

		// Points without services only pass the information further down
		if (info.services == null) {
			// Pass-through points keep the same parent and forward the accumulated infos.
			for (ConnectionPointInfo nextDown : info.getDownstream()) {
				processConnectionPoint(parent, info, nextDown, infos);
			}
			return;
		}

		try {
			LinkPoint lp = info.linkPoint;
			Set<Class<?>> provideServices = info.services;
			// The first service in set order decides the interface class and the choice of marker
			// point.
			Class<?> service = provideServices.iterator().next();

			// JTAG components may need to provide the current one just
			// downstream
			ConnectionPointInfo markerPoint = (Boolean.TRUE == info.hostSide || service == IMasterChannelFactory.class) ? info
					: info.getNextPoint();
			// Host-side points and masters describe themselves. Other service points take their
			// type name and parameters from their single downstream point, and with zero or
			// several downstream points get neither.
			if (markerPoint != null) {
				String typeName = null;

				// Look up the type name from the encoded SLD id
				int sldId = AltString.stringToInt(infos.get(IDebugMarker.InfoKey.SLD_ENCODED_ID));
				AgentList.AgentInfo ai = AgentList.getAgentInfo(sldId);
				if (ai != null) {
					typeName = ai.getDebugTypeName();
				}

				// The agent list type name overrides the one of the point
				if (typeName == null) {
					typeName = markerPoint.getDebugTypeName();
				}

				// Without a marker point, no type name is recorded.
				if (typeName != null) {
					infos.put(IDebugMarker.InfoKey.TYPE_NAME, typeName);
				}
			}

			// Make the link point early in the process
			if (lp == null) {
				Map<String, String> userAssign = (markerPoint != null) ? markerPoint.getDebugAssignments() : null;

				// A point without a host link point gets one built from the marker point's
				// debug.param assignments.
				lp = LinkPoint.create(userAssign);
				info.setLinkPoint(lp);
			}
			lp.setInterfaceClass(service);

			HPath infoHpath = (markerPoint != null ? markerPoint.getHpath() : info.getHpath());
			if (infoHpath != null) {
				infos.put(IDebugMarker.InfoKey.FULL_HPATH, infoHpath.toString());
			}

			if (parent != null) {
				// Attaches this link point below the parent's link point, along with the infos
				// gathered on the way.
				lp.addParent(parent.linkPoint, infos);
			}

			// Generate the node now
			SOPCModule module;
			final String mname = info.getName();
			if (!duplicate) {
				// The node takes the point's name and is inserted in name order under the owning
				// file's node.
				module = new SOPCModule(info.m, mname);
				info.setNode(module);
				if (info.valid) {
					module.putInterface(LinkPoint.class, lp);
				}
				addChildSorted(info.sopcinfoNode, module);

				// Add the packet interface for fabrics
				if (provideServices.contains(IPacketChannelFactory.class)) {
					module.putInterface(IFabricChildProvider.class, new StreamingFabricChildProvider());
				}

				// Add memory mapped fabric for fabrics too
				if (provideServices.contains(IMasterChannelFactory.class) && info.c != null) {
					// A point that provides both packet and master services has the memory-mapped
					// provider put after the streaming one.
					module.putInterface(IFabricChildProvider.class, new MemoryMappedFabricChildProvider());
				}
			} else {
				// Reuses the node created on the first visit, found by name under the file node.
				module = info.sopcinfoNode.getChildByName(mname).getInterface(SOPCModule.class, IInterfaceContext.Route.THIS);
			}

			if (parent != null) {
				ISystemNode parentNode = parent.node;

				// Registers the module as controlled by the parent's node on every visit,
				// duplicates included.
				ControlledNodes.addControlledNode(parentNode, module);

				// Map the tree
				if (provideServices.contains(SLAVE_MARKER)) {

					// Detect special MCM nodes
					if (module.getInterface(ModuleClassMarker.class, IInterfaceContext.Route.THIS) != null) {
						mcmNodes.add(module);
					}

					// The mapping uses the base and span gathered on the path from the parent.
					// With no addressed hop there is no span entry, so the BigInteger constructor
					// throws; the catch below logs it and this branch stops.
					SlaveAccess.addSlaveMapping(module, parentNode, addressOffset,
							new BigInteger(infos.get(IDebugMarker.InfoKey.ADDRESS_SPAN)));
				}

				// Each parent gets at most one link node per child name, and that node holds the
				// module as its ISystemNode interface.
				if (parentNode.getChildByName(mname) == null) {
					ISystemNode childLink = new SystemNode(mname);
					childLink.putInterface(ISystemNode.class, module);
					parentNode.addChild(childLink);
				}
			}

			if (duplicate) {
				return;
			}

			for (ConnectionPointInfo nextDown : info.getDownstream()) {
				// Children start from empty infos, with this point as both parent and prev.
				processConnectionPoint(info, info, nextDown, null);
			}
		} catch (Exception e) {
			// Any failure logs the message and abandons the rest of this point's work and its
			// subtree.
			SystemConsole.logFine(e.getMessage());
		}

	}

	/**
	 * Inserts before the first child whose name sorts after the new one: children a and c plus new
	 * child b give a, b, c. A child with an equal name goes after the existing ones.
	 */
	private static void addChildSorted(ISystemNode parent, ISystemNode newChild) {
		String newName = newChild.getName();
		List<ISystemNode> children = parent.getChildren();
		for (int i = 0; i < children.size(); i++) {
			String name = children.get(i).getName();
			if (name.compareTo(newName) > 0) {
				parent.addChildren(i, Collections.singletonList(newChild));
				return;
			}
		}
		parent.addChild(newChild);
	}

	public List<ISystemNode> getSopcinfoNodes() {
		return this.sopcinfoNodes;
	}

	/**
	 * Returns a copy, in discovery order.
	 */
	public List<ISystemNode> getMcmNodes() {
		return new ArrayList<ISystemNode>(this.mcmNodes);
	}

	/**
	 * Returns the value of the first parameter with the given name. A null element or no match
	 * gives null.
	 */
	static String findParameterValue(ElementReport c, String name) {
		if (c == null) {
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

	///
	/// Generate the dotty output
	///
	void writeDotty(Writer writer) throws IOException {
		// Writes the graph, then closes the writer the caller passed in.
		new DottyWriter(writer).write();
		writer.close();
	}

	/**
	 * Writes the current graph as a DOT digraph: one cluster per file node, a subcluster per
	 * module that has two or more points, a common host node tied to the roots, and edges for
	 * links and groups.
	 */
	class DottyWriter {
		private final Writer writer;
		/**
		 * DOT ids per point, kept unique through usedIds, which also reserves key and host.
		 */
		private final Map<ConnectionPointInfo, String> idMap = new HashMap<ConnectionPointInfo, String>();
		private final Set<String> usedIds = new HashSet<String>();
		/**
		 * A number per point written as a box; later used only to tell which points were written.
		 */
		private final Map<ConnectionPointInfo, Integer> infoNums = new HashMap<ConnectionPointInfo, Integer>();
		private final Map<ISystemNode, Map<ModuleSummary, List<ConnectionPointInfo>>> fileGroups = new LinkedHashMap<ISystemNode, Map<ModuleSummary, List<ConnectionPointInfo>>>();
		private final Set<ConnectionPointInfo> visited = new HashSet<ConnectionPointInfo>();
		/**
		 * The deepest rank seen over all roots; it decides the direction of each edge.
		 */
		private final Map<ConnectionPointInfo, Integer> rank = new HashMap<ConnectionPointInfo, Integer>();

		DottyWriter(Writer writer) {
			this.writer = writer;
		}

		void write() throws IOException {
			// Place the nodes into order based on their position in the
			// discovered tree
			for (ConnectionPointInfo info : hostConnections) {
				// visited is cleared for each root, so a point reached from several roots can take
				// the largest depth.
				visited.clear();
				assignRank(info, 1);
			}

			// Collate all of the nodes by node and module
			for (ConnectionPointInfo info : allInfos) {
				// The order of allInfos fixes the order of the clusters and of the modules within
				// them.
				Map<ModuleSummary, List<ConnectionPointInfo>> group = fileGroups.get(info.sopcinfoNode);
				if (group == null) {
					fileGroups.put(info.sopcinfoNode, group = new LinkedHashMap<ModuleSummary, List<ConnectionPointInfo>>());
				}

				List<ConnectionPointInfo> points = group.get(info.ms);
				if (points == null) {
					group.put(info.ms, points = new ArrayList<ConnectionPointInfo>());
				}
				points.add(info);
			}

			// Generate the header
			this.writer.write(String.format("digraph QuartusDesign {\n"));
			// Lay the graph out from left to right
			this.writer.write("  rankdir=\"LR\";\n");

			// Write out the key
			usedIds.add("key");
			this.writer.write(String.format("  key [label=<%s>, shape=box, style=dotted];\n", makeKey()));

			// Force there to be a common host node
			usedIds.add("host");
			this.writer.write(
					"  host [label=\"Host\", shape=doubleoctagon, style=filled, fillcolor=\"#008080\"];\n");

			// Name the clusters and subclusters in order
			int i = 1;
			int j = 1;
			for (Map.Entry<ISystemNode, Map<ModuleSummary, List<ConnectionPointInfo>>> entry : fileGroups.entrySet()) {
				this.writer.write(String.format("  subgraph cluster_%d {\n", i++));
				this.writer.write(String.format("    label=\"%s\";\n", entry.getKey().getName()));
				this.writer.write("    style=dashed;\n");

				// Write out the top-level nodes
				for (Map.Entry<ModuleSummary, List<ConnectionPointInfo>> moduleEntry : entry.getValue().entrySet()) {
					List<ConnectionPointInfo> points = moduleEntry.getValue();
					boolean simple = (points.size() < 2);

					// Only create subgraphs with multiple items
					if (!simple) {
						this.writer.write(String.format("    subgraph cluster_%d {\n", i++));
						this.writer.write("      label=\"\";\n");
						this.writer.write("      color=\"#f0f0f0\";\n");
						this.writer.write("      style=dashed;\n");
					}

					// Put all in a subcluster, if necessary
					for (ConnectionPointInfo info : points) {
						this.infoNums.put(info, j++);

						StringBuilder stmt = new StringBuilder();
						StringBuilder label = new StringBuilder();
						label.append(info.getName());
						if (!info.group.isEmpty()) {
							label.append("<br/><font point-size='9'>Assoc ");
							for (ConnectionPointInfo g : info.group.values()) {
								label.append(" ").append(g.getPointName());
							}
							label.append("</font>");
						}

						// Show which one it eventually links to
						if (info.linkPoint != null) {
							Class<?> clazz = info.linkPoint.getInterfaceClass();
							if (clazz != null) {
								ISystemPlugin.Service svcAnnotation = clazz.getAnnotation(ISystemPlugin.Service.class);
								label.append("<br/><font point-size='9'>Provides ");
								if (svcAnnotation != null) {
									label.append(svcAnnotation.name());
								} else {
									String type = MarkerBuilder.getName(clazz);
									if (type != null) {
										label.append(type);
									} else {
										label.append(clazz.getSimpleName());
									}
								}
								label.append("</font>");
							}
						}

						// Fill marks points that got a node, dashed marks skipped ones, and grey
						// marks uninteresting ones. An alert turns the text red and replaces the
						// other colour.
						String colour = "";
						String style = "rounded";
						if (info.node != null) {
							style = style + ",filled";
							colour = "fillcolor=\"#b0e2ff\",";
						} else if (info.skip) {
							style = style + ",dashed";
						} else if (info.isInteresting() == false) {
							colour = "color=\"#c0c0c0\",fontcolor=\"#c0c0c0\",";
						}
						if (info.alert != null) {
							label.append(
									String.format("<br/><font point-size='9'>%s</font>", info.alert.toString().replaceAll("\n", "<br/>")));
							colour = "fontcolor=\"red\",";
						}
						stmt.append(String.format("      %s [label=<%s>,shape=box,", getId(info), label.toString()));

						stmt.append(String.format("%sstyle=\"%s\"];\n", colour, style));
						writer.write(stmt.toString());
					}
					// End the subcluster, if necessary
					if (!simple) {
						this.writer.write("    }\n");
					}
				}

				// End the top-level cluster
				this.writer.write("  }\n");
			}

			// Tie the host to the root nodes
			for (ConnectionPointInfo info : hostConnections) {
				this.writer.write(String.format("  host -> %s;\n", getId(info)));
			}

			// Emit all the connections
			for (ConnectionPointInfo info : allInfos) {
				// Each link is held on both ends, so it is offered twice; writeConnection keeps
				// one copy.
				for (ConnectionPointInfo other : info.internal) {
					this.writeConnection(info, other, true);
				}

				for (ConnectionPointInfo other : info.external) {
					this.writeConnection(info, other, false);
				}
			}

			// Emit all of the logical connections representing secondary
			// connections to a main interface
			for (ConnectionPointInfo info : allInfos) {
				// Dotted group lines are drawn only between points that were written as boxes, so
				// removed secondaries get none.
				if (!this.infoNums.containsKey(info)) {
					continue;
				}
				for (ConnectionPointInfo other : info.group.values()) {
					if (!this.infoNums.containsKey(other)) {
						continue;
					}
					this.writer.write(String.format("  %s -> %s [style=dotted,dir=none];\n", getId(info), getId(other)));
				}

			}
			this.writer.write("}\n");
		}

		private String makeKey() {
			StringBuilder sb = new StringBuilder();
			sb.append("Passes<br/>");

			for (QuartusDesign.DesignPass p : QuartusDesign.DesignPass.values()) {
				sb.append(
						String.format("%s %s<br/>", p.name().toLowerCase(), passes.contains(p) ? "enabled" : "disabled"));
			}
			return sb.toString();
		}

		/**
		 * Assign a recursive depth rank for all of the distinct paths. Allow
		 * each path to be examined several times
		 */
		private void assignRank(ConnectionPointInfo info, int i) {
			// Needs hostSide on every point it reaches, so it works only after createNodes has set
			// the sides. Within one root's walk, a point reached by two paths keeps the depth of
			// the first path taken, because visited stops the second.
			if (this.visited.contains(info)) {
				return;
			}
			this.visited.add(info);
			Integer exist = rank.get(info);
			if (exist == null || exist.intValue() < i) {
				rank.put(info, i);
			}
			for (ConnectionPointInfo child : info.getDownstream()) {
				assignRank(child, i + 1);
			}
		}

		private void writeConnection(ConnectionPointInfo one, ConnectionPointInfo two, boolean internal)
				throws IOException {
			// Order them so they form a DAG
			// If this ordering doesn't guarantee a DAG, then don't draw any
			// cycles
			String idOne = this.getId(one);
			String idTwo = this.getId(two);
			// Only the copy with the smaller id is drawn. Between a_b and c_d, the call from a_b
			// writes the edge and the call from c_d returns.
			if (idOne.compareTo(idTwo) > 0) {
				return;
			}

			// Reorder based on the depth if possible
			Integer rankOne = rank.get(one);
			Integer rankTwo = rank.get(two);
			// The point further from the host goes at the arrow head. A point without a rank gives
			// an undirected edge.
			if (rankOne != null && rankTwo != null && rankOne.compareTo(rankTwo) > 0) {
				// Trade
				String s = idOne;
				idOne = idTwo;
				idTwo = s;
			}

			String style = internal ? "bold" : "solid";

			// Dominant style is dashed (meaning skipped objects)
			if (one.skip && two.skip) {
				style = "dashed";
			}
			StringBuilder stmt = new StringBuilder();
			stmt.append(String.format("  %s -> %s [style=%s", idOne, idTwo, style));
			if (rankOne == null || rankTwo == null) {
				stmt.append(",dir=none");
			}
			if (!one.isInteresting() || !two.isInteresting()) {
				stmt.append(",color=\"#c0c0c0\"");
			}
			stmt.append("];\n");

			this.writer.write(stmt.toString());
		}

		/**
		 * Get the Graphviz / Dot name for this connection point from the map
		 */
		private String getId(ConnectionPointInfo info) {
			String id = this.idMap.get(info);
			if (id == null) {
				// Dots become underscores, and clashes get a counter starting at 2: two points
				// named cpu.jtag give cpu_jtag and cpu_jtag_2.
				String base = info.getName().replace('.', '_');
				id = base;
				int i = 2;
				while (this.usedIds.contains(id)) {
					id = base + "_" + i;
					i++;
				}
				this.idMap.put(info, id);
				this.usedIds.add(id);
			}
			return id;
		}
	}

	/**
	 * Legacy assignments by module kind, applied by ModuleSummary to modules that lack newer debug
	 * assignments.
	 */
	static final Map<String, ModuleSummary.LegacyAssignList> legacyAssignMap = makeLegacyAssigns();

	private static Map<String, ModuleSummary.LegacyAssignList> makeLegacyAssigns() {
		Map<String, ModuleSummary.LegacyAssignList> las = new LinkedHashMap<String, ModuleSummary.LegacyAssignList>();
		// Each array is a flat list of triples: point name (null for module level), key and value.
		// A module-level virtual interface value becomes a new point, and a null point value
		// removes the key from that point.
		las.put("altera_avalon_jtag_uart",
				makeAssignList(new String[] { null, "debug.virtualInterface.jtag",
						"debug.hostConnection {type jtag id 110:128} debug.providesServices bytestream" }));
		las.put("altera_jtag_avalon_master",
				makeAssignList(new String[] { null, "debug.virtualInterface.jtag",
						"debug.hostConnection {type jtag id 110:132} debug.providesServices sld debug.controlledBy master",
						"master", "debug.providesServices", "master" }));
		// 13.0F limits the entry to versions below 13.0.
		las.put("altera_jtag_debug_link",
				makeAssignList(13.0F, new String[] { null, "debug.virtualInterface.jtag",
						"debug.hostConnection {type jtag id 110:132} debug.providesServices sld debug.controlledBy h2t",
						"h2t", "debug.hostConnection", null }));
		las.put("altera_jtag_dc_streaming",
				makeAssignList(new String[] { null, "debug.virtualInterface.jtag",
						"debug.hostConnection {type jtag id 110:132} debug.providesServices sld debug.controlledBy src",
						"src", "debug.providesServices", "bytestream" }));
		// alwaysLook applies this type name even to modules that have their own debug assignments,
		// for versions below 13.0.
		las.put("alt_mem_if_jtag_master",
				makeAssignList(13.0F, true,
						new String[] { "master", "debug.typeName", "altera_jtag_avalon_master.master" }));
		las.put("altera_nios2",
				makeAssignList(new String[] { null, "debug.virtualInterface.jtag",
						"debug.hostConnection {type jtag id 70:34|110:135} debug.providesServices sld debug.controlledBy data_master",
						"data_master", "debug.providesServices", "master" }));
		las.put("altera_nios2_qsys",
				makeAssignList(13.0F, new String[] { null, "debug.virtualInterface.jtag",
						"debug.hostConnection {type jtag id 70:34|110:135} debug.providesServices sld debug.controlledBy data_master" }));
		las.put("altera_avalon_dc_fifo",
				makeAssignList(new String[] { null, "debug.isTransparent", "true", "out", "debug.controlledBy", "in" }));
		las.put("altera_avalon_st_pipeline_stage",
				makeAssignList(new String[] { null, "debug.isTransparent", "true", "source0", "debug.controlledBy",
						"sink0" }));
		// The empty value gives an empty service list, so the sink point provides nothing.
		las.put("altera_streaming_sld_hub_controller",
				makeAssignList(new String[] { null, "debug.virtualInterface.jtag",
						"debug.providesServices sldHub debug.controlledBy sink", "sink", "debug.providesServices", "" }));
		las.put("altera_avalon_data_pattern_generator",
				makeAssignList(new String[] { "pattern_out", "debug.controlledBy", "csr_slave" }));
		las.put("altera_avalon_data_pattern_checker",
				makeAssignList(new String[] { "pattern_in", "debug.controlledBy", "csr_slave" }));
		las.put("altera_xcvr_custom_phy",
				makeAssignList(new String[] { null, "debug.virtualInterface.combined_data",
						"debug.controlledBy { tx_parallel_data0 rx_parallel_data0 phy_mgmt }" }));
		las.put("data_format_adapter",
				makeAssignList(new String[] { null, "debug.isTransparent", "true", "out", "debug.controlledBy", "in" }));
		las.put("timing_adapter",
				makeAssignList(new String[] { null, "debug.isTransparent", "true", "out", "debug.controlledBy", "in" }));
		return Collections.unmodifiableMap(las);
	}

	/**
	 * Defaults to maxVersion Float.MAX_VALUE and alwaysLook false.
	 */
	private static ModuleSummary.LegacyAssignList makeAssignList(String... strings) {
		return makeAssignList(Float.MAX_VALUE, strings);
	}

	private static ModuleSummary.LegacyAssignList makeAssignList(float maxVersion, String... strings) {
		return makeAssignList(maxVersion, false, strings);
	}

	// The strings are triples of point name, key and value
	private static ModuleSummary.LegacyAssignList makeAssignList(float maxVersion, boolean alwaysLook,
			String... strings) {
		List<ModuleSummary.LegacyAssign> result = new ArrayList<ModuleSummary.LegacyAssign>();
		// strings.length must be a multiple of three; otherwise the last triple reads past the end
		// of the array.
		for (int i = 0; i < strings.length; i += 3) {
			String pointName = strings[i];
			String key = strings[i + 1];
			String value = strings[i + 2];
			result.add(new ModuleSummary.LegacyAssign(pointName, key, value));
		}
		return new ModuleSummary.LegacyAssignList(maxVersion, alwaysLook, result);
	}

	/**
	 * A missing or non-integer value gives the default.
	 */
	private static int getInfoInt(Map<IDebugMarker.InfoKey, String> infos, IDebugMarker.InfoKey key, int defaultValue) {
		String value = infos.get(key);
		if (AltString.stringIsInt(value)) {
			return AltString.stringToInt(value);
		}
		return defaultValue;
	}

	/**
	 * A missing or non-integer value gives the default, which may be null.
	 */
	private static BigInteger getInfoBig(Map<IDebugMarker.InfoKey, String> infos, IDebugMarker.InfoKey key,
			BigInteger defaultValue) {
		String value = infos.get(key);
		if (AltString.stringIsBigInt(value)) {
			return AltString.stringToBig(value);
		}
		return defaultValue;
	}
}
