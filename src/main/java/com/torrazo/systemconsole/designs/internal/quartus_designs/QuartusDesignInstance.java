/*
 * Links hybrid connection nodes to the matching nodes of an instantiated design, and keeps an
 * HPATH tree under the device node in step with those links. update() maps each design node to the
 * same-named instance node, rebuilds the link-point table, finds the nearest device node and
 * rewires the instance's node references. Until it has run, updateHybridNode finds no links and
 * makes no HPATH nodes. For each hybrid node, updateHybridNode matches the connection's debug
 * marker to a link point, sets or clears the DESIGN aspect of its node group, picks an HPATH,
 * merges a new debug marker and attaches an HPATH node. Active and deferred links per hybrid node
 * live in a map whose entries are removed by cleanup tasks on the nodes.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.core.services.ISlaveAccess;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignInstance;
import com.torrazo.systemconsole.designs.internal.SlaveAccess;
import com.torrazo.systemconsole.designs.internal.hybrid.HybridSystemNode;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger.ISystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger.ISystemNodeBadge.Flag;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.systemconsole.internal.utilities.HPath.HPathComponent;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

public class QuartusDesignInstance extends SystemNode implements IDesignInstance {
  private final IQuartusDesign design;
  /**
   * Null until update() or the test setter runs; while null, lookupLinkPoint returns null and no
   * hybrid node gets linked.
   */
  private Map<LinkPoint, ISystemNode> linkPoints;
  /**
   * Nearest node, starting from this one and going up, that has an IDevice interface. HPATH trees
   * hang under it, and tidyPath stops there; while null no HPATH node is created.
   */
  private ISystemNode deviceNode;
  private final Map<ISystemNode, HybridInfo> hybridInfo = new HashMap<ISystemNode, HybridInfo>();

  public QuartusDesignInstance(String name, IQuartusDesign des) {
    super(name);
    putInterface(IDesignInstance.class, this);
    design = des;
  }

  @Override
  public ISystemNode getNode() {
    return this;
  }

  @Override
  public IDesign getDesign() {
    return design;
  }

  /**
   * Returns true when the group's DESIGN or HPATH aspect, or the hybrid node's debug marker, was
   * changed.
   */
  @Override
  public boolean updateHybridNode(ISystemNode hybridNode) {
    boolean changed = false;
    SystemNodeGroup nodeGroup = SystemNodeGroup.getGroup(hybridNode, false);
    ISystemNode connNode = (nodeGroup != null ? nodeGroup.getNode(SystemNodeGroup.Aspect.CONNECTION) : null);
    // Without a node group or a CONNECTION aspect nothing is touched and the result is false.
    if (connNode == null)
      // I think this is too draconian - shouldn't we remove the link?
      return false;
    IDebugMarker marker = connNode.getInterface(IDebugMarker.class, Route.THIS);
    IDeviceConnection.Type connTreeType = null;
    // The connection type comes from the nearest node, starting at the connection itself, that has
    // an IDeviceConnection; it stays null if there is none.
    for (ISystemNode cn = connNode; cn != null; cn = cn.getParent()) {
      IDeviceConnection dc = cn.getInterface(IDeviceConnection.class, Route.THIS);
      if (dc != null) {
        connTreeType = dc.getType();
        break;
      }
    }
    // Find the first active link up the parent chain...
    LinkPoint parentLink = null;
    // getHybridInfo creates and registers an entry, with a cleanup task, for each ancestor it
    // visits, even when no link is found.
    for (ISystemNode ancestor = hybridNode.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
      HybridInfo parentInfo = getHybridInfo(ancestor);
      parentLink = parentInfo.getActiveLink();
      if (parentLink != null)
        break;
    }
    ISystemNode parent = hybridNode.getParent();
    // Null when the hybrid node has no parent; the fallback below checks for that first.
    HybridInfo parentInfo = getHybridInfo(parent);
    // Map design to instance
    LinkPoint lp = design.findMatchingLinkPoint(marker, connTreeType, parentLink);
    // A sole child inherits the link point its parent matched but could not use, so a chain of
    // single nodes can carry the link down to the node that has the interface.
    if (lp == null && parent != null) {
      if (parent.getChildren().size() == 1) {
        // Make this thing match the previous.
        lp = parentInfo.getDeferredLink();
      }
    }
    ISystemNode instanceNode = lookupLinkPoint(lp);
    boolean deferLink = false;
    // A link is used only if the connection node itself offers the link point's interface class;
    // otherwise the link point is kept as deferred for a single child to pick up.
    if (instanceNode != null) {
      Class<?> ifaceClass = lp.getInterfaceClass();
      if (connNode.getInterface(ifaceClass, Route.THIS) == null) {
        deferLink = true;
        instanceNode = null;
      }
    }
    HybridInfo info = getHybridInfo(hybridNode);
    // Any call that does not defer clears the old deferred link.
    info.setDeferredLink(deferLink ? lp : null);
    if (instanceNode != null) {
      // Copy the name from the connection, since if this is a single-level
      // client route, we'd otherwise just copy the client instance's name.
      if (!(hybridNode instanceof HybridSystemNode) || !((HybridSystemNode)hybridNode).isLockName())
        hybridNode.setName(connNode.getName());
      // Both log paths are built while the hybrid node still has the connection's name; only
      // afterwards is it renamed to the instance name.
      String instanceName = tidyPath(instanceNode, deviceNode);
      String hybridName = tidyPath(hybridNode, deviceNode);
      String message;
      message = String.format("Created link from %s to %s", hybridName, instanceName);
      hybridNode.setName(instanceNode.getName());
      info.setActiveLink(lp);
      // The aspect is replaced, and the change logged, only when it points elsewhere, so repeating
      // a call with the same match reports no change.
      if (nodeGroup.getNode(SystemNodeGroup.Aspect.DESIGN) != instanceNode) {
        changed = true;
        nodeGroup.addNode(SystemNodeGroup.Aspect.DESIGN, instanceNode);
        SystemConsole.logFine(message);
      }
    } else {
      // Clearing lp keeps the HPATH lookup and marker merge below from using a link point that was
      // not applied.
      hybridNode.setName(connNode.getName());
      lp = null;
      info.setActiveLink(null);
      if (nodeGroup.getNode(SystemNodeGroup.Aspect.DESIGN) != null) {
        changed = true;
        nodeGroup.removeNode(SystemNodeGroup.Aspect.DESIGN);
        String hybridName = tidyPath(hybridNode, deviceNode);
        SystemConsole.logFine(String.format("Removed link from %s", hybridName));
      }
      ISystemNode hpathNode = nodeGroup.getNode(SystemNodeGroup.Aspect.HPATH);
      if (hpathNode != null) {
        nodeGroup.removeNode(SystemNodeGroup.Aspect.HPATH);
        changed = true;
        // Removing the HPATH aspect may leave empty HPATH nodes, which are pruned up the tree.
        trimHpathNodes(hpathNode);
      }
    }
    // HPATH sources in order: the link point's FULL_HPATH match info, then the agent HPATH for the
    // SLD encoded ID, then a path built by the connection's wrangler.
    String hpath = null;
    if (lp != null) {
      Map<InfoKey, String> matchInfo = lp.getMatchInfo(parentLink);
      if (matchInfo != null)
        hpath = matchInfo.get(InfoKey.FULL_HPATH);
    }
    // See if the connection has an SLD ID that can be mapped to an HPATH.
    int sldId = (marker != null ? AltString.stringToInt(marker.getDebugInformation().get(InfoKey.SLD_ENCODED_ID)) : 0);
    // An ID of 0 skips the agent lookup.
    if (hpath == null && sldId != 0) {
      // Map an SLD node ID to an HPATH.
      HPath agentHpath = design.getAgentHpath(sldId);
      if (agentHpath != null)
        hpath = agentHpath.toString();
    }
    if (hpath == null) {
      // See if there's an HPATH wrangler, and use that to generate a child HPATH.
      hpath = wrangleHpath(hybridNode.getParent(), connNode);
    }
    // Merge any design info into the hybrid node's debug marker...
    IDebugMarker newMarker = mergeDebugMarkers(marker, hpath, lp, parentLink);
    // A null result leaves the hybrid node's existing marker in place.
    if (newMarker != null) {
      hybridNode.putInterface(IDebugMarker.class, newMarker);
      changed = true;
    }
    // Update HPATH components...
    if (hpath != null && deviceNode != null) {
      ISystemNode hpathNode = makeHpathNode(hpath);
      if (nodeGroup.getNode(SystemNodeGroup.Aspect.HPATH) == null
          && hpathNode.getInterface(SystemNodeGroup.class, IInterfaceContext.Route.THIS) == null) {
        nodeGroup.addNode(SystemNodeGroup.Aspect.HPATH, hpathNode);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Joins the names from fromNode (excluded) down to node with "/". A node named "/" ends the walk
   * with a leading empty name, so root "/" then "a" then "b", with fromNode null, gives "/a/b".
   * When node equals fromNode the result is "".
   */
  private String tidyPath(ISystemNode node, ISystemNode fromNode) {
    List<String> names = new LinkedList<String>();
    for(ISystemNode n = node; n != null && n != fromNode; n = n.getParent()) {
      String name = n.getName();
      if ("/".equals(name)) {
        names.add(0, "");
        break;
      }
      names.add(0, name);
    }
    StringBuilder sb = new StringBuilder();
    for(String name: names)
      sb.append(name).append("/");
    if (sb.length() > 0)
      sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Returns null unless the parent's marker has a non-blank FULL_HPATH and the connection's
   * wrangler returns a non-blank child HPATH for it.
   */
  private String wrangleHpath(ISystemNode parent, ISystemNode connNode) {
    IHpathWrangler wrangler = connNode.getInterface(IHpathWrangler.class, Route.THIS);
    if (parent == null || wrangler == null)
      return null;

    IDebugMarker parentMarker = parent.getInterface(IDebugMarker.class, Route.THIS);
    if (parentMarker == null)
      return null;
    String parentHpath = parentMarker.getDebugInformation().get(InfoKey.FULL_HPATH);
    if (AltString.isBlank(parentHpath))
      return null;

    Map<IHpathWrangler.Key, String> info = wrangler.getChildInfo(parentHpath);
    if (info == null)
      return null;
    String childHpath = info.get(IHpathWrangler.Key.HPATH);
    if (AltString.isBlank(childHpath))
      return null;
    // Since this HPATH wrangler supplied info for the child, we go ahead and merge in the rest of the info later.
    return childHpath;
  }

  /**
   * Starts from the marker's information and assignments, sets FULL_HPATH to hpath and TYPE_NAME
   * from the link point's match info, and adds the link point's user assignments. Returns null
   * when hpath and lp are both null, or when no TYPE_NAME comes from either source.
   */
  static IDebugMarker mergeDebugMarkers(IDebugMarker marker, String hpath, LinkPoint lp, LinkPoint parentLink) {
    if (hpath == null && lp == null)
      return null;
    Map<String, String> assignMap = (marker != null ? marker.getDebugAssignments() : Collections.<String, String> emptyMap());
    Map<InfoKey, String> infoMap = new EnumMap<InfoKey, String>(InfoKey.class);
    if (marker != null)
      infoMap.putAll(marker.getDebugInformation());
    if (hpath != null)
      infoMap.put(InfoKey.FULL_HPATH, hpath);
    Map<InfoKey, String> parentMatch = (lp != null ? lp.getMatchInfo(parentLink) : null);
    if (lp != null) {
      String type = (parentMatch != null ? parentMatch.get(InfoKey.TYPE_NAME) : null);
      if(type != null)
        infoMap.put(InfoKey.TYPE_NAME, type);

      Map<String, String> lpAssign = lp.getUserAssignments();
      if (!lpAssign.isEmpty()) {
        if (assignMap.isEmpty())
          assignMap = lpAssign;
        else {
          // Merged into a new map, and link-point values win on equal keys.
          assignMap = new LinkedHashMap<String, String>(assignMap);
          assignMap.putAll(lpAssign);
        }
      }
    }
    if (infoMap.containsKey(InfoKey.TYPE_NAME)) {
      return DebugMarker.create(assignMap, infoMap);
    }
    return null;
  }

  /**
   * Callers must check that deviceNode is non-null first.
   */
  private ISystemNode makeHpathNode(String hpathStr) {
    HPath hpath = new HPath(hpathStr);
    return makeHpathNode(deviceNode, hpath);
  }

  /**
   * Builds or finds the "(hpath)" child of node, then one level per HPATH part below it, and
   * returns the last level. A badge factory is added to that leaf only once.
   */
  static ISystemNode makeHpathNode(ISystemNode node, HPath hpath) {
    // Start it out at the special placeholder directory from which all HPATHs hang.
    node = getOrCreateChild(node, "(hpath)", null);
    // Walk down the node hierarchy, finding or creating each level.
    for (HPath.HPathComponent hpc : hpath.getLevelParts())
      node = getOrCreateChild(node, hpc.getInstance(), hpc);
    // Add a SystemNodeBadge factory, so this node can show its matching hybrid connection.
    if (node.getInterface(SystemNodeBadger.IBadgeFactory.class, IInterfaceContext.Route.THIS) == null) {
      SystemNodeBadger.addBadgeFactory(node, new SystemNodeBadger.IBadgeFactory() {
        @Override
        public List<ISystemNodeBadge> getBadges(ISystemNode n) {
            // The badge shows the path of the HYBRID_CONN node in the leaf's group; the list is
            // empty when there is none.
            List<ISystemNodeBadge> badges = new ArrayList<ISystemNodeBadge>();
            SystemNodeGroup group = n.getInterface(SystemNodeGroup.class, IInterfaceContext.Route.THIS);
            ISystemNode hybridNode = (group != null ? group.getNode(SystemNodeGroup.Aspect.HYBRID_CONN) : null);
            if (hybridNode != null)
              badges.add(new SystemNodeBadge(Level.INFO, hybridNode.getPath(), Flag.LOCAL_BADGE));
          return badges;
        }
      });
    }
    return node;
  }

  /**
   * Assumes the children are in ascending order of short name, meaning the text after the first
   * colon. A match is returned with its display name refreshed; otherwise a new node is inserted
   * before the first larger name. With children "a" and "c" and instance "B", "b" is inserted at
   * index 1. The comparison is case-sensitive.
   */
  private static ISystemNode getOrCreateChild(ISystemNode parent, String instance, HPath.HPathComponent hpc) {
    // Instance names are case-insensitive
    String lowerInstance = instance.toLowerCase();
    // Walk down the children, sorted by instance name, until we either find the
    // child or get to the right insertion point.
    // The actual instance names of HPATH nodes are lower-case versions
    // of the instance names, while the full names (for user display) include
    // qualifiers.  So, get the "short" version of each child's name for comparison.
    // This gets us the insertion index also.
    int i = 0;
    for (ISystemNode child : parent.getChildren()) {
      String childName = child.getName();
      int colonIndex = childName.indexOf(':');
      if (colonIndex >= 0)
        childName = childName.substring(colonIndex + 1);
      int c = childName.compareTo(lowerInstance);
      // Compare child (short) and hpath.
      if (c == 0) {
        updateDisplayName(child, hpc);
        return child;
      }
      // If child > hpath, we'll insert hpath at this index.
      if (c > 0)
        break;
      i++;
    }
    // Create new non-hybrid node.
    ISystemNode newChild = new SystemNode(lowerInstance);
    updateDisplayName(newChild, hpc);
    parent.addChildren(i, Collections.singletonList(newChild));
    return newChild;
  }

  /**
   * Sets the name to the lowercased HPATH part text. It does nothing when hpc is null, when the
   * name already has a colon, or when the name is unchanged, so a change event fires only on a
   * real rename.
   */
  private static void updateDisplayName(ISystemNode node, HPathComponent hpc) {
    if (hpc == null)
      return;
    // Hybrid/client states share the same node - let them handle the name.
    if (node.getName().indexOf(':') >= 0)
      return;
    String name = hpc.toString().toLowerCase();
    if (node.getName().equals(name))
      return;
    node.setName(name);
    node.fireNodeChanged(String.class);
  }

  /**
   * Walks upward, removing each childless node. It stops at a node that has children, a node whose
   * group holds a CONNECTION, HYBRID_CONN or DESIGN node, or a node with no parent. An empty
   * "(hpath)" node is removed too.
   */
  static void trimHpathNodes(ISystemNode hpathNode) {
    while (!hpathNode.hasChildren()) {
      // Stop if it has a group with any nodes.
      SystemNodeGroup group = SystemNodeGroup.getGroup(hpathNode, false);
      if (group != null &&
          group.getNode(SystemNodeGroup.Aspect.CONNECTION, SystemNodeGroup.Aspect.HYBRID_CONN, SystemNodeGroup.Aspect.DESIGN) != null)
        break;
      ISystemNode parent = hpathNode.getParent();
      if (parent == null)
        break;

      parent.removeChildren(Collections.singletonList(hpathNode));
      hpathNode = parent;
    }
  }

  /**
   * Rebuilds the link-point table. Link points without an interface class are skipped, and a link
   * point whose design node has no same-named instance node maps to null.
   */
  void update(Map<LinkPoint, ISystemNode> designLinkPoints) {
    Map<ISystemNode, ISystemNode> d2i = new HashMap<ISystemNode, ISystemNode>();
    makeDesignToInstance(d2i, this, design.getNode());
    linkPoints = new LinkedHashMap<LinkPoint, ISystemNode>();
    for (Entry<LinkPoint, ISystemNode> entry : designLinkPoints.entrySet()) {
      LinkPoint linkPoint = entry.getKey();
      if (linkPoint.getInterfaceClass() == null)
        continue; // That one's disabled...
      linkPoints.put(linkPoint, d2i.get(entry.getValue()));
    }
    deviceNode = null;
    for (ISystemNode node = this; node != null; node = node.getParent()) {
      if (node.getInterface(IDevice.class, Route.THIS) != null) {
        deviceNode = node;
        break;
      }
    }
    // Make the instance point to the corresponding instance nodes.
    fixupNodeReferences(d2i, this, design.getNode());
  }

  /**
   * Design subtrees that have no same-named instance child are left out of the map.
   */
  static void makeDesignToInstance(Map<ISystemNode, ISystemNode> d2i, ISystemNode instanceNode, ISystemNode designNode) {
    d2i.put(designNode, instanceNode);
    for (ISystemNode designChild : designNode.getChildren()) {
      ISystemNode instanceChild = instanceNode.getChildByName(designChild.getName());
      if (instanceChild != null)
        makeDesignToInstance(d2i, instanceChild, designChild);
    }
  }

  /**
   * Recurses over the instance's children; when no design node has the same name, that branch
   * stops.
   */
  private void fixupNodeReferences(Map<ISystemNode, ISystemNode> d2i, ISystemNode instanceNode, ISystemNode designNode) {
    if (designNode == null)
      return;

    ISlaveAccess designAccess = designNode.getInterface(ISlaveAccess.class, IInterfaceContext.Route.THIS);
    if (designAccess != null)
      SlaveAccess.copySlaveAccess(instanceNode, designAccess, d2i);

    // Wire up the ControlledNodes pointers in the instance node to point to corresponding instance nodes.
    ControlledNodes cn = designNode.getInterface(ControlledNodes.class, Route.THIS);
    if (cn != null)
      ControlledNodes.copyControlledNodes(instanceNode, cn, d2i);

    // Wire up any simple ISystemNode references.
    ISystemNode designLink = designNode.getInterface(ISystemNode.class, Route.THIS);
    if (designLink != null) {
      // A target outside the mapped subtree gives null here.
      ISystemNode instanceLink = d2i.get(designLink);
      instanceNode.putInterface(ISystemNode.class, instanceLink);
    }

    // Recurse.
    for (ISystemNode child : instanceNode.getChildren())
      fixupNodeReferences(d2i, child, designNode.getChildByName(child.getName()));
  }

  void setLinkPointsForTest(Map<LinkPoint, ISystemNode> points) {
    // The test setter uses a HashMap, so entries have no insertion order.
    linkPoints = new HashMap<LinkPoint, ISystemNode>(points);
  }

  private ISystemNode lookupLinkPoint(LinkPoint lp) {
    if (linkPoints == null)
      return null;
    return linkPoints.get(lp);
  }

  /**
   * Returns null for a null node; otherwise it creates the entry on first use.
   */
  private HybridInfo getHybridInfo(ISystemNode hybridNode) {
    if (hybridNode == null)
      return null;

    HybridInfo info = hybridInfo.get(hybridNode);
    if (info == null) {
      info = new HybridInfo(hybridNode);
      // Make sure these go away when the hybrid node goes away.
      hybridNode.addCleanupTask(new Runnable() {
        @Override
        public void run() {
          hybridInfo.remove(hybridNode);
        }
      });
      hybridInfo.put(hybridNode, info);
    }
    return info;
  }

  /**
   * activeLink is the link point whose instance node is in the DESIGN aspect; deferredLink is a
   * matched link point whose connection lacked the interface.
   */
  static class HybridInfo {
    private final ISystemNode hybridNode;
    private LinkPoint deferredLink;
    private LinkPoint activeLink;

    HybridInfo(ISystemNode hybridNode) {
      this.hybridNode = hybridNode;
    }
    ISystemNode getHybridNode() {
      return hybridNode;
    }
    LinkPoint getDeferredLink() {
      return deferredLink;
    }
    void setDeferredLink(LinkPoint lp) {
      deferredLink = lp;
    }
    LinkPoint getActiveLink() {
      return activeLink;
    }
    void setActiveLink(LinkPoint lp) {
      activeLink = lp;
    }
  }
}
