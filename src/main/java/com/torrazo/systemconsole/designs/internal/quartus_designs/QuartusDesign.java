package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.infrastructure.common.IQuartusIniDb;
import com.torrazo.infrastructure.common.QuartusIni;
import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDevice.DeviceProperty;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.IFileFinder.SofProperty;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.INodeInstantiator;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.internal.ModuleClassMarker;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger.IBadgeFactory;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger.ISystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger.ISystemNodeBadge.Flag;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup.Aspect;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QuartusDesign extends SystemNode implements IDesign, IQuartusDesign {
    /**
     * Location of the quartus project file.
     */
    private final File quartusDesignPath;

    /**
     * File finder for locating the design's debug files.
     */
    private final IFileFinder finder;

    private final List<WeakReference<QuartusDesignInstance>> instances = new ArrayList<WeakReference<QuartusDesignInstance>>();

    /** Warnings from some source other than the original design files */
    private List<String> initialWarnings = Collections.emptyList();

    /** Non-fatal warnings generated when parsing the design files */
    private List<String> warnings;

    private IJdiFile jdi;

    /**
     * Map from things that can be marked - e.g. SLD nodes, JTAG master - to their labels in the
     * system tree.
     */
    private Map<LinkPoint, ISystemNode> linkPoints;

    public QuartusDesign(String name, File path) {
        // The default finder searches the directory containing the project file.
        this(name, path, new FileFinder(path.getParentFile()));
    }

    /**
     * Construct a QuartusDesign with the given name and path, using ff to locate its files.
     */
    QuartusDesign(String name, File path, IFileFinder ff) {
        super(name);
        putInterface(QuartusDesign.class, this);
        putInterface(IDesign.class, this);
        quartusDesignPath = path;
        finder = ff;
        // Empty until the first refresh, so findMatchingLinkPoint returns null before then.
        linkPoints = Collections.emptyMap();
        // Badges for this design show the warnings from the current refresh.
        SystemNodeBadger.addBadgeFactory(this, new QuartusDesignBadgeFactory());
    }

    /**
     * Return the node for this design.
     */
    @Override
    public ISystemNode getNode() {
        return this;
    }

    /**
     * Set a list of initial warnings that will be displayed for the design.
     *
     * @param iw New list of warnings.
     */
    void setInitialWarnings(List<String> iw) {
        initialWarnings = iw;
    }

    /**
     * Return the path of the Quartus project file.
     *
     * @return The project file
     */
    public File getQuartusDesignPath() {
        return quartusDesignPath;
    }

    /**
     * Write the dotty representation of the data model.
     *
     * @param dotFile    The dot file to write to.
     * @param skipPasses List of pass names to skip.
     * @throws IOException If the dot file could not be written.
     */
    public void writeDotty(File dotFile, List<String> skipPasses) throws IOException {
        // Works on a fresh duplicate so the dotty refresh does not replace this design's children,
        // warnings or link points.
        QuartusDesign dup = new QuartusDesign(getName(), quartusDesignPath, finder);
        try (Writer dotWriter = new FileWriter(dotFile)) {
            dup.refresh(null, null, dotWriter, skipPasses);
        }
    }

    /**
     * Return the dotty version of the data model.
     *
     * @param skipPasses List of passes to skip.
     * @return The dotty source.
     * @throws IOException If there's an error in composition.
     */
    public String getDotty(List<String> skipPasses) throws IOException {
        QuartusDesign dup = new QuartusDesign(getName(), quartusDesignPath, finder);
        Writer dotWriter = new StringWriter();
        dup.refresh(null, null, dotWriter, skipPasses);
        return dotWriter.toString();
    }

    /**
     * Rebuild the abstract data model.
     *
     * @return True if the refresh succeeded.
     */
    boolean refresh(ISystemConsole sys, Logger logger) {
        return refresh(sys, logger, null, null);
    }

    /**
     * Passes that can be skipped when writing the dotty output.
     */
    static enum DesignPass {
        TRANSPARENT, GROUPS, HIDEHPATH, DROPTRANSLUCENTPARENTS
    }

    private boolean refresh(
            ISystemConsole sys,
            Logger logger,
            Writer dotWriter,
            List<String> skipPasses) {
        // A normal refresh (no dotWriter) always runs every pass. Skipping passes only applies to
        // dotty output.
        Set<DesignPass> passes = (dotWriter == null)
                ? EnumSet.allOf(DesignPass.class)
                : makePasses(skipPasses);

        // Refresh rebuilds the tree from scratch, so old children are dropped first.
        removeChildren(getChildren());
        File projectDir = quartusDesignPath != null ? quartusDesignPath.getParentFile() : null;
        IQuartusIniDb iniDb = QuartusIni.getInstance(projectDir);
        // Without a quartus.ini, a no-op database is used so lookups give null, 0 or false.
        if (iniDb == null) {
            iniDb = new EmptyQuartusIniDb();
        }
        putInterface(IQuartusIniDb.class, iniDb);
        // A new list is built on every refresh, starting with the initial warnings. Badges read
        // this field live, so they show the latest refresh.
        warnings = new ArrayList<String>();
        warnings.addAll(initialWarnings);

        SopcInfoLoader loader = new SopcInfoLoader(sys, passes);

        // Find the JDI file first, then add the SOF, sopcinfo and stp files.
        JDIFile jdiNode = findAndAddJDI();
        IDebugMarker marker = null;
        // Must run after findAndAddJDI, which sets jdi. The hash is null when no JDI file was
        // found or it failed to parse.
        BigInteger designHash = (jdi != null) ? jdi.getSofProperty(SofProperty.DESIGN_HASH, BigInteger.class) : null;
        if (jdiNode != null) {
            addChild(jdiNode);
            if (designHash != null) {
                // Lowercase hex without padding, e.g. a hash of 255 gives "0xff".
                String hashStr = "0x" + designHash.toString(16);
                Map<InfoKey, String> infoMap = new EnumMap<InfoKey, String>(InfoKey.class);
                infoMap.put(InfoKey.TYPE_NAME, "design");
                infoMap.put(InfoKey.DESIGN_HASH, hashStr);
                marker = DebugMarker.create(Collections.<String, String>emptyMap(), infoMap);
            }
        }
        // marker is null when there is no JDI node or the file has no design hash.
        putInterface(IDebugMarker.class, marker);
        findAndAddSOF();

        if (jdi != null) {
            // jdi is only set when a JDI file was found, so jdiNode is non-null here.
            loader.addJdiAgents(jdiNode, jdi.getNamedSldAgents());
        }
        findAndAddSopcInfo(loader);
        // The SLD hub rework runs after all agents and sopcinfo files are added and before nodes
        // are created.
        loader.reworkForSldHubController();
        try {
            loader.createNodes(jdi);
        } catch (Exception e) {
            String f = "creating sopcinfo nodes failed: %s";
            String message = String.format(f, e.getMessage());
            warnings.add(message);
        }
        for (ISystemNode sif : loader.getDesignFileNodes()) {
            addChild(sif);
        }
        findAndAddStp(jdiNode);

        if (logger != null) {
            for (String warning : warnings) {
                logger.warning(warning);
            }
        }
        // Must follow every addChild above, because it walks the finished tree.
        updateLinkPoints(logger);
        // Register SOPC info files as services
        if (dotWriter == null) {
            try {
                for (ISystemNode sif : loader.getSopcinfoNodes()) {
                    ServiceManager.addServiceInstanceLink(sif, SOPCInfoFile.class);
                }
                for (ISystemNode mcmNode : loader.getMcmNodes()) {
                    ServiceManager.addServiceInstanceLink(mcmNode, ModuleClassMarker.class);
                }
            } catch (Exception e) {
                warnings.add("Unable to register services");
            }
        }
        // And dotty file if that's what we're here for
        else {
            try {
                loader.writeDotty(dotWriter);
            } catch (Exception e) {
                String f = "writing dotty file failed: %s";
                String message = String.format(f, e.getMessage());
                warnings.add(message);
            }
        }
        // Update instances of this design
        List<WeakReference<QuartusDesignInstance>> remove
                = new ArrayList<WeakReference<QuartusDesignInstance>>();
        // Instances are held weakly. Instances that have been collected are gathered and removed
        // after the loop rather than during it.
        for (WeakReference<QuartusDesignInstance> ref : instances) {
            QuartusDesignInstance instance = ref.get();
            if (instance != null) {
                instance.update(linkPoints);
            } else {
                remove.add(ref);
            }
        }
        instances.removeAll(remove);

        if (logger != null && designHash != null) {
            logger.fine(String.format(
                    "Design name %s hash %X", getName(), designHash));
        }
        // Always true. Parser and loader failures end up in warnings instead.
        return true;
    }

    /**
     * Select passes according to the given list. A single 'all' item skips every pass.
     * Otherwise unknown items are silently ignored.
     */
    private Set<DesignPass> makePasses(List<String> skip) {
        if (skip == null || skip.isEmpty()) {
            return EnumSet.allOf(DesignPass.class);
        }

        // "all" skips everything only as the sole item. Alongside other items it is just an
        // unknown name and is ignored.
        if (skip.size() == 1 && "all".equalsIgnoreCase(skip.get(0))) {
            return EnumSet.noneOf(DesignPass.class);
        }

        Set<DesignPass> result = EnumSet.allOf(DesignPass.class);

        for (String s : skip) {
            try {
                // Matching is case-insensitive, so "groups" removes GROUPS.
                DesignPass p = DesignPass.valueOf(s.toUpperCase());
                result.remove(p);
            } catch (IllegalArgumentException e) {
                // Ignore
            }
        }
        return result;
    }

    /**
     * Find the first JDI file, parse it and return its node.
     */
    private JDIFile findAndAddJDI() {
        // Only the first JDI file listed is used. Any others are ignored.
        List<File> jdis = finder.listFiles(".jdi", true);
        if (jdis == null || jdis.isEmpty()) {
            jdi = null;
            warnings.add("No JDI files available");
            return null;
        }

        File jdiFile = jdis.get(0);

        JDIFile jdiFileNode = new JDIFile(jdiFile, finder);
        // Reset before parsing so that a failed parse leaves jdi null rather than keeping the
        // previous refresh's file. The node is still returned and added when parsing fails.
        jdi = null;
        try {
            jdi = LoadedJdiFile.loadJdiFile(
                    jdiFile,
                    finder.openFile(jdiFile),
                    finder.getSofProperties());
        } catch (Exception e) {
            String f = "JDI parser failed: %s";
            String message = String.format(f, e.getMessage());
            warnings.add(message);
        }
        return jdiFileNode;
    }

    /**
     * Get the parsed JDI file, or null if none was loaded.
     */
    IJdiFile getJdi() {
        return jdi;
    }

    /**
     * Sets up the mapping between link points and the corresponding system nodes. Additionally,
     * logs the number of link points if a logger is provided. This is the mapping used for looking
     * up node links.
     *
     * @param logger Optional logging connection.
     * @return Unmodifiable view of the linkPoints map.
     */
    Map<LinkPoint, ISystemNode> updateLinkPoints(Logger logger) {
        // Find all marked nodes (e.g. JTAG master and downstream + SLD agents + downstream)
        Map<LinkPoint, ISystemNode> lps = getLinkPointToNodeMap(this);
        // Read-only view of a freshly built map. Instances receive this same map through update.
        linkPoints = Collections.unmodifiableMap(lps);
        if (logger != null) {
            logger.fine(String.format("Design %s has %d possible link points", getName(), linkPoints.size()));
        }
        return linkPoints;
    }

    /**
     * Returns a map from the link points in the tree rooted at node to the nodes that carry them.
     *
     * @param node Node whose tree we should look for link points.
     * @return A map from link points under node to their corresponding nodes.
     */
    static Map<LinkPoint, ISystemNode> getLinkPointToNodeMap(ISystemNode node) {
        // LinkedHashMap keeps the pre-order walk order of the tree. A repeated LinkPoint key keeps
        // its first position but maps to the later node.
        Map<LinkPoint, ISystemNode> map = new LinkedHashMap<LinkPoint, ISystemNode>();
        updateLinkPointToNodeMap(map, node);
        return map;
    }

    /**
     * Attempts to add the given node to the given map, then recurse over the children of the node.
     *
     * @param map To which we add link points and corresponding nodes.
     * @param node Node whose tree we should potentially add to the map.
     */
    private static void updateLinkPointToNodeMap(
            Map<LinkPoint, ISystemNode> map,
            ISystemNode node) {
        LinkPoint lp = node.getInterface(LinkPoint.class, Route.THIS);
        if (lp != null) {
            map.put(lp, node);
        }
        for (ISystemNode child : node.getChildren()) {
            updateLinkPointToNodeMap(map, child);
        }
    }

    /**
     * Return an compatibility result with a device. The boolean parameter select whether or not
     * "hopeful" matches can happen. These happen when the usercode is the default value.
     */
    @Override
    public IDeviceMatch checkCompatibility(IDevice d, boolean hopeful) {
        // Must be called on the event thread.
        Utility.assertRunningInEventThread(getNode());

        try {
            if (jdi == null) {
                return new DeviceMatch(MatchResult.MAYBE, "No JDI file available");
            }
            // Starts at YES, and each failed check below passes a weaker result and a reason to
            // update.
            DeviceMatch result = new DeviceMatch(MatchResult.YES);

            Integer deviceId = d.getProperty(DeviceProperty.JTAG_DEVICE_ID, Integer.class);
            if (deviceId != null) {
                String deviceName = jdi.getSofProperty(SofProperty.DEVICE, String.class);
                Set<Integer> deviceIds = PgmPartsCache.lookupDeviceName(deviceName);
                // Null when the design has no device name or the name is not in the parts cache.
                if (deviceIds == null) {
                    result.update(MatchResult.MAYBE, "Design does not have a device name");
                } else if (!deviceIds.contains(deviceId)) {
                    String devName = PgmPartsCache.lookupDeviceId(deviceId);
                    // A known ID appends its name, e.g. "…device ID is 0ABC1234=NAME". An unknown
                    // ID appends nothing.
                    devName = (devName != null) ? "=" + devName : "";
                    String f = "Design is for %s but device ID is %08X%s";
                    result.update(MatchResult.NEVER, f, deviceName, deviceId, devName);
                }
            } else {
                result.update(MatchResult.MAYBE, "Device does not have a device ID");
            }

            BigInteger designHash = jdi.getSofProperty(SofProperty.DESIGN_HASH, BigInteger.class);
            BigInteger deviceHash = d.getProperty(DeviceProperty.DESIGN_HASH, BigInteger.class);

            if (deviceHash != null) {
                if (deviceHash.equals(designHash)) {
                    // A matching design hash returns YES at once, skipping the SLD agent and
                    // usercode checks. This happens only when the device ID check has not already
                    // given NEVER.
                    if (result.getDeviceMatch() != MatchResult.NEVER) {
                        return new DeviceMatch(MatchResult.YES);
                    }
                } else if (designHash == null) {
                    // %020X pads the hash to 20 uppercase hex digits.
                    String f = "Device has design hash %020X but design has no hash";
                    result.update(MatchResult.NO, f, deviceHash);
                } else {
                    String f = "Device has design hash %020X but design has hash %020X";
                    result.update(MatchResult.NO, f, deviceHash, designHash);
                }
            }

            // Do we have the same set of SLD nodes?
            if (!linkPointsMatch(d)) {
                result.update(MatchResult.NO, "Device has different visible SLD agents");
            }

            // So no design hash - how about usercode?
            Integer deviceUsercode = d.getProperty(DeviceProperty.JTAG_USERCODE, Integer.class);
            if (deviceUsercode != null) {
                Integer designUsercode = jdi.getSofProperty(SofProperty.JTAG_USERCODE, Integer.class);
                if (designUsercode == null) {
                    result.update(MatchResult.MAYBE,
                            "Design does not have a usercode");
                } else if (!deviceUsercode.equals(designUsercode)) {
                    String f = "Device has usercode %08X but design has usercode %08X";
                    result.update(MatchResult.NO, f, deviceUsercode, designUsercode);
                } else if (deviceUsercode == 0xFFFFFFFF && !hopeful) {
                    result.update(MatchResult.MAYBE,
                            "Device has default usercode FFFFFFFF");
                }
            } else {
                result.update(MatchResult.MAYBE,
                        "Device does not have a usercode");
            }

            return result;
        } catch (Exception e) {
            // Any failure while checking gives MAYBE without a reason.
            return new DeviceMatch(MatchResult.MAYBE);
        }
    }

    /**
     * Returns true if the device and this design have the same set of visible sld agents.
     */
    private boolean linkPointsMatch(IDevice d) {
        try {
            IDeviceConnection jtagConn = d.getConnection(IDeviceConnection.Type.JTAG);
            // With no JTAG connection there is nothing to compare, so it counts as a match.
            if (jtagConn == null) {
                return true;
            }

            // Both sides go into sets, so order and duplicate IDs do not matter.
            Set<Integer> actual = new TreeSet<Integer>();
            for (ISystemNode node : jtagConn.getNode().getChildren()) {
                IDebugMarker marker = node.getInterface(IDebugMarker.class, Route.THIS);
                String idStr = marker.getDebugInformation().get(InfoKey.SLD_ENCODED_ID);
                actual.add(AltString.stringToInt(idStr));
            }
            Set<Integer> expect = new TreeSet<Integer>(jdi.getVisibleAgentIds());

            if (expect.equals(actual)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure, such as a child without a debug marker, counts as a match rather than a
            // mismatch.
            return true;
        }
    }

    /**
     * See IDesign.findMatchingLinkPoint.
     */
    @Override
    public LinkPoint findMatchingLinkPoint(
            IDebugMarker debugMarker,
            IDeviceConnection.Type markerTreeType,
            LinkPoint parentLink) {
        // With no marker tree type, nothing can match.
        if (markerTreeType == null) {
            return null;
        }
        List<LinkPoint> results = new ArrayList<LinkPoint>();
        for (Entry<LinkPoint, ISystemNode> entry : linkPoints.entrySet()) {
            LinkPoint lp = entry.getKey();
            if (lp.matches(debugMarker, markerTreeType, parentLink)) {
                results.add(entry.getKey());
            }
        }
        // Two or more matching link points count as ambiguous and give null, the same as no match.
        return (results.size() == 1) ? results.get(0) : null;
    }

    /**
     * See IQuartusDesign.getAgentHpath.
     */
    @Override
    public HPath getAgentHpath(int sldId) {
        return jdi.getAgentHpath(sldId);
    }

    /**
     * See IDesign.getWarnings
     */
    @Override
    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * Find the sof file.
     */
    private void findAndAddSOF() {
        List<File> sofs = finder.listFiles(".sof", true);
        // Exactly one SOF is required. With none or several, no SOF node is added.
        if (sofs.size() != 1) {
            return;
        }
        File sof = sofs.get(0);
        SOFFile s = new SOFFile(sof, finder);
        addChild(s);
    }

    /**
     * Find the sopcinfo files and parse each one with the hpaths found for it.
     */
    private void findAndAddSopcInfo(SopcInfoLoader loader) {
        List<File> sopcinfos = finder.listFiles(".sopcinfo", false);
        // jdi may be null here if no JDI file was found or it failed to parse.
        Map<File, List<HPath>> infosToLoad = SOPCInfoFile.findHpathsForSopcinfos(jdi, sopcinfos, warnings);

        for (Entry<File, List<HPath>> entry : infosToLoad.entrySet()) {
            File sopcInfo = entry.getKey();
            try {
                // One bad sopcinfo file only adds a warning. The remaining files are still parsed.
                SOPCInfoFile.parseSopcinfoFile(loader, sopcInfo, finder, jdi, entry.getValue());
            } catch (Exception e) {
                String f = "sopcinfo parser failed: %s";
                String message = String.format(f, e.getMessage());
                warnings.add(message);
            }
        }
    }

    /**
     * Find the .stp files.
     */
    private void findAndAddStp(JDIFile jdiNode) {
        List<File> stps = finder.listFiles(".stp", false);
        // A null list means no stp files. An empty list also adds nothing.
        if (stps == null) {
            return;
        }

        for (File stp : stps) {
            STPFile s = new STPFile(stp);
            // The node is added before its filesystem is built, so it stays in the tree even if
            // createFilesystem fails.
            addChild(s);
            try {
                s.createFilesystem(finder, jdiNode);
            } catch (Exception e) {
                e.printStackTrace();
                String f = "stp filesystem creation failed: %s";
                String message = String.format(f, e.getMessage());
                warnings.add(message);
            }
        }
    }

    @Override
    public ISystemNode instantiate(ISystemNode parent, String instanceName) throws Exception {
        QuartusDesignInstance instance = copyTree(this, instanceName);
        parent.addChild(instance);
        // Held weakly so the design does not keep discarded instances alive. Later refreshes push
        // new link points to live ones.
        instances.add(new WeakReference<QuartusDesignInstance>(instance));
        // The new instance gets the link points from the most recent refresh.
        instance.update(linkPoints);
        return instance;
    }

    private QuartusDesignInstance copyTree(ISystemNode original, String instanceName) {
        QuartusDesignInstance target = new QuartusDesignInstance(instanceName, this);
        // Copies this design's children, not those of the original argument.
        for (ISystemNode n : getChildren()) {
            target.addChild(copyChild(n));
        }
        return target;
    }

    private ISystemNode copyChild(ISystemNode original) {
        ISystemNode copy;
        // Nodes that can instantiate themselves build their own copy. Others become plain named
        // nodes. Children are copied recursively either way.
        if (original.getInterface(INodeInstantiator.class, Route.THIS) != null) {
            copy = original.getInterface(INodeInstantiator.class).instantiate();
        } else {
            copy = new SystemNode(original.getName());
        }
        for (ISystemNode c : original.getChildren()) {
            copy.addChild(copyChild(c));
        }
        // Link the copy back to the original design node
        copy.putInterface(DesignNodeLink.class, new DesignNodeLink(original));

        // If this design node is a LinkPoint, label that in the tree with a badge.
        if (original.getInterface(LinkPoint.class, Route.THIS) != null) {
            // The factory holds the design node, so the link point is looked up on the design
            // rather than on the copy.
            SystemNodeBadger.addBadgeFactory(copy, new LinkPointBadgeFactory(original));
        }
        return copy;
    }

    /**
     * Implementation of IQuartusIniDb that doesn't do anything. This is returned when we
     * can't find an actual quartus.ini
     */
    static class EmptyQuartusIniDb implements IQuartusIniDb {
        @Override
        public String getInitializationFile() {
            return null;
        }

        @Override
        public String getValue(String iniName) {
            return null;
        }

        @Override
        public int getIntegerValue(String iniName) {
            return 0;
        }

        @Override
        public boolean isEnabled(String iniName) {
            return false;
        }

        /**
         * Values are discarded.
         */
        @Override
        public void setValue(String iniName, String iniValue) {
        }
    }

    /** 
     * Type for a linkage "backwards" from copied nodes of a design back to the uninstantiated
     * components of the same design node.
     */
    static class DesignNodeLink {

        private final ISystemNode designNode;

        DesignNodeLink(ISystemNode dn) {
            designNode = dn;
        }

        public ISystemNode getDesignNode() {
            return designNode;
        }
    }

    // Creates badges for warnings within the Quartus design data model.
    class QuartusDesignBadgeFactory implements IBadgeFactory {

        @Override
        public List<ISystemNodeBadge> getBadges(ISystemNode node) {
            List<String> w = QuartusDesign.this.warnings;
            if (w == null || w.isEmpty()) {
                return Collections.emptyList();
            }
            List<ISystemNodeBadge> badges = new ArrayList<ISystemNodeBadge>();
            for (String warning : w) {
                badges.add(new SystemNodeBadge(Level.WARNING, warning));
            }
            return badges;
        }
    }
    
    // Creates a badge to indicate whether a node is bound to a link point.
    static class LinkPointBadgeFactory implements IBadgeFactory {

        private final ISystemNode designNode;

        public LinkPointBadgeFactory(ISystemNode designNode) {
            this.designNode = designNode;
        }

        @Override
        public List<ISystemNodeBadge> getBadges(ISystemNode node) {
            LinkPoint lp = designNode.getInterface(LinkPoint.class, Route.THIS);
            if (lp == null) {
                return Collections.emptyList();
            }
            // The node counts as unlinked when its connection aspect is missing or is the node
            // itself.
            ISystemNode connNode = SystemNodeGroup.getAspect(node, Aspect.CONNECTION);
            if (connNode == node || connNode == null) {
                ISystemNodeBadge warningBadge = new SystemNodeBadge(
                        Level.WARNING, 
                        "Not linked", 
                        Flag.LOCAL_BADGE);
                String warning = "Link point matches " + lp.toString();
                ISystemNodeBadge debugBadge = new SystemNodeBadge(
                        Level.FINEST, 
                        warning, 
                        Flag.LOCAL_BADGE);
                // An unlinked node gets a warning badge plus a finest-level badge naming the link
                // point.
                return Arrays.asList(warningBadge, debugBadge);
            } else {
                return Collections.singletonList(
                        new SystemNodeBadge(
                                Level.INFO, 
                                "Linked", 
                                Flag.LOCAL_BADGE));
            }
        }
    }
}
