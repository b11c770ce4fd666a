package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.Discovering;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignInstance;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup.Aspect;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A specialized SystemNode, created by a HybridConnectionProvider,
 * associated with a DesignSystemNode and a ConnectionSystemNode. It sources its
 * functionality from the design node and its visibility from the connection
 * node.
 */
public class HybridSystemNode extends SystemNode {
	private String lockName;
	private final ILinkedDesignProvider dp;
	private final ISystemNode connNode;
	private final Map<ISystemNode, HybridSystemNode> copies = new HashMap<ISystemNode, HybridSystemNode>();
	private boolean supplementPending;
	private final List<ISystemNode> fabricChildren = new ArrayList<ISystemNode>();

	/**
	 * Create a HybridSystemNode and attach it appropriately
	 *
	 * @param dp      The design provider, which must start with a lock name unless
	 *                name non-null
	 * @param hybridParent The intermediate parent node since we are decoupling the
	 *                connection hierarchy and the hybrid hierarchy. This could be
	 *                the connection tree, or a node representing that tree, e.g.
	 *                for duplicate processing, or the design node itself.
	 * @param node    The connection node
	 * @param name    Optional name to use for the hybrid, will be locked. Otherwise
	 *                uses the lock name (if any) or the node name.
	 * @return A hybrid node
	 */
	public static HybridSystemNode create(ILinkedDesignProvider dp, ISystemNode hybridParent, ISystemNode node,
			String name) {
		// The node is attached before merging, so the merge and the fabric task it may schedule
		// run with the node already in the tree; listening starts last, once the node's own state
		// is built.
		HybridSystemNode hybrid = new HybridSystemNode(dp, node, name);
		hybridParent.addChild(hybrid);
		hybrid.mergeFromDesign();
		hybrid.listenForChildren();
		return hybrid;
	}

	/**
	 * Private ctor.
	 *
	 * @param dp      The design provider, which must start with a lock name unless
	 *                name non-null
	 * @param node    The connection node
	 * @param name    Optional name to use for the hybrid, will be locked. Otherwise
	 *                uses the lock name (if any) or the node name.
	 */
	private HybridSystemNode(ILinkedDesignProvider dp, ISystemNode node, String name) {
		// A null name falls back to the connection node's name, but lockName stays null, so later
		// merges may still rename the node.
		super((name != null) ? name : node.getName());
		this.lockName = name;
		this.dp = dp;
		this.connNode = node;
		// The hybrid-connection group pairs this node with its connection node; updateLink reads
		// the HYBRID_CONN aspect of a link target to find its hybrid.
		SystemNodeGroup group = SystemNodeGroup.findOrCreateGroup(Aspect.HYBRID_CONN, this);
		group.addNode(Aspect.CONNECTION, node);
	}

	public boolean isLockName() {
		return lockName != null;
	}

	/**
	 * Listens to the connection node and clones nodes as they are discovered.
	 */
	private void listenForChildren() {
		ISystemNode.INodeListener nl = new ISystemNode.INodeListener2() {
			@Override
			public void childrenAdded(ISystemNode parent, List<ISystemNode> added) {
				for (ISystemNode connChild : added) {
					// Do dp on construction
					HybridSystemNode hybridChild = new HybridSystemNode(dp, connChild, null);
					addChild(hybridChild);
					// copies maps each connection child to its hybrid; childrenRemoved and
					// designChanged use only this map, so an unmapped child is neither removed nor
					// updated.
					copies.put(connChild, hybridChild);
					hybridChild.mergeFromDesign();
					hybridChild.listenForChildren();
				}
				updateFabricNodes();
			}

			@Override
			public void childrenRemoved(ISystemNode parent, List<ISystemNode> removed) {
				// Removed connection children with no recorded copy are skipped, so the list may
				// end up shorter than the one removed.
				List<ISystemNode> removeCopy = new ArrayList<ISystemNode>(removed.size());
				for (ISystemNode connChild : removed) {
					HybridSystemNode hybridChild = copies.remove(connChild);
					if (hybridChild != null)
						removeCopy.add(hybridChild);
				}
				removeChildren(removeCopy);
				updateFabricNodes();
			}

			@Override
			public void nodeChanged(ISystemNode node, Object change) {
				// Only device changes trigger a re-merge; other change kinds are ignored here.
				if (change == IDevice.class) {
					mergeFromDesign();
				}
			}
		};
		AbstractNodeListener.attach(connNode, nl);
		addCleanupTask(new Runnable() {
			@Override
			public void run() {
				// Without this, the listener would keep cloning children into a hybrid that has
				// been cleaned up.
				connNode.removeNodeListener(nl);
				// Need to remove these incase connNode is rebuilt.
				SystemNodeGroup sng = getInterface(SystemNodeGroup.class, Route.THIS);
				if (sng != null) {
					sng.removeNode(Aspect.DESIGN);
					sng.removeNode(Aspect.HPATH); // It is important the HPATH aspect goes away so that future
													// 'devices -refresh' can find it again. Some entries in the HPATH
													// aspect are also in the DESIGN group, but this should be
													// harmless. The HPATH group should be removed before the CONN
													// group to prevent a rich hdesign being reverted to a skeletal
													// hdesign
				}
			}
		});
	}

	/**
	 * Update ourselves when our instance changes, and recursively traverse our
	 * children.
	 */
	void designChanged() {
		mergeFromDesign();
		for (HybridSystemNode child : copies.values())
			child.designChanged();
	}

	/**
	 * Update ourselves to be a good merge of the connection node and the instance
	 * linked to us.
	 */
	private void mergeFromDesign() {
		IDesignInstance instance = dp.getLinkedInstance();
		boolean changed = false;
		String oldName = getName();
		// Copy (i.e. use) links in from the connection node
		ISystemNode linkTarget = connNode.getInterface(ISystemNode.class, Route.THIS);
		// A link on the connection node takes precedence: only the link is updated, and the name
		// and debug marker are left as they are.
		if (linkTarget != null) {
			changed = updateLink(linkTarget);
		} else if (instance == null) {
			// If there is no instance link, we're building a skeletal design
			changed = updateName(connNode.getName());
			// Check for the lack of debug-marker
			changed |= (getInterface(IDebugMarker.class, Route.THIS) != null);
			putInterface(IDebugMarker.class, null);
			// Clear out any stale links
			putInterface(ISystemNode.class, null);
		} else {
			// While Avalon has lockName, AXI doesn't. So only alter a name if there is no
			// lockname.
			changed = instance.updateHybridNode(this);
			// The lock name is reapplied after the instance update, so a locked name always wins
			// over whatever the instance set.
			if (lockName != null)
				setName(lockName);
		}
		updateFabricNodes();
		// Diff the name since update doesn't tell us if we change it back and forth
		// during an SOPC update
		if ((oldName == null) || !oldName.equals(getName())) {
			fireNodeChanged(String.class);
			changed = true;
		}
		// Listeners on the connection node are told the design view changed whenever the link,
		// name, marker or instance state changed.
		if (changed)
			connNode.fireNodeChanged(IDesign.class);
	}

	/**
	 * Update the name, unless name is locked.
	 *
	 * @param newName The new name.
	 * @return True, if the name changed.
	 */
	private boolean updateName(String newName) {
		if (lockName == null) {
			// newName must be non-null; equals is called on it.
			boolean changed = !newName.equals(getName());
			setName(newName);
			return changed;
		}
		return false;
	}

	/**
	 * Update the link in connLink according to the current linkTarget
	 *
	 * @param linkTarget The target of any links in connLink
	 * @return True, if the link changed.
	 */
	private boolean updateLink(ISystemNode linkTarget) {
		ISystemNode connLink = SystemNodeGroup.getAspect(linkTarget, Aspect.HYBRID_CONN);
		// A target whose HYBRID_CONN aspect is itself has no separate hybrid, so no link is
		// stored.
		if (connLink == linkTarget)
			connLink = null;
		ISystemNode existLink = getInterface(ISystemNode.class, Route.THIS);
		// Identity comparison: only a different node object counts as a change.
		if (existLink == connLink) {
			return false;
		}
		putInterface(ISystemNode.class, connLink);
		return true;
	}

	/**
	 * Maybe update the fabric nodes. We only want to allow this based on the
	 * presence of a Discovering service, and only try now and again in a supplement
	 * task;
	 */
	private void updateFabricNodes() {
		// If the system node has any children that we don't know about,
		// then presume it is discovered, and we should leave stuff alone
		if (connHasHardwareChild()) {
			if (!fabricChildren.isEmpty()) {
				// Copied and cleared before removal, so any reentrant updateFabricNodes fired by
				// the removal sees no fabric children.
				List<ISystemNode> oldFabricChildren = new ArrayList<ISystemNode>(fabricChildren);
				fabricChildren.clear();
				connNode.removeChildren(oldFabricChildren);
			}
			// We already have a discovered child, so there will never be a mmap/stream
			// fabric child
			return;
		}
		// If the fabric nodes already exist, do nothing. If the connection was deleted,
		// then the whole hybrid subtree will go with it.
		if (!checkOrCreateFabricNodes(false)) {
			return;
		}
		// Create the fabric nodes soon
		ISystemConsole sys = getInterface(ISystemConsole.class);
		// supplementPending allows at most one queued task; it is reset when the task starts, so a
		// request made while the task runs queues another. With no ISystemConsole nothing is
		// scheduled.
		if (!supplementPending && (sys != null)) {
			supplementPending = true;
			sys.addTask(new SystemTask(TaskPriority.SUPPLEMENTOR) {
				@Override
				public void run() {
					supplementPending = false;
					checkOrCreateFabricNodes(true);
				}
			});
		}
	}

	/**
	 * Does the connNode have a discovered child?
	 *
	 * @return True, if it has a discovered child.
	 */
	private boolean connHasHardwareChild() {
		// Any child not recorded as a fabric child counts as hardware; a connection node with no
		// children returns false.
		for (ISystemNode child : connNode.getChildren()) {
			if (!fabricChildren.contains(child))
				return true;
		}
		return false;
	}

	/**
	 * Check if the fabric nodes should exist and if so maybe create them.
	 *
	 * @param makeChanges If true, make changes
	 * @return true if the fabric nodes should exist
	 */
	private boolean checkOrCreateFabricNodes(boolean makeChanges) {
		if (connNode.getInterface(Discovering.class, Route.THIS) != null) {
			// If it's discovered, don't mess with it!
			return false;
		}
		if (connHasHardwareChild()) {
			// This is an odd case, usually occurring during merging. A discovered device is
			// providing some
			// service, but its connection has its own fabric nodes. Return now and make not
			// further
			// headway since we don't want to disturb anything.
			return false;
		}
		ISystemNode instanceNode = SystemNodeGroup.getAspect(this, Aspect.DESIGN);
		if (instanceNode == null) {
			// No instance means no design knowledge means no fabric children
			return false;
		}
		IFabricChildProvider fcp = instanceNode.getInterface(IFabricChildProvider.class, Route.THIS);
		if (fcp == null) {
			// This connection provider (e.g. JTAG) does not provide fabric children for
			// this design type (e.g.
			// AVALON)
			return false;
		}
		if (!makeChanges) {
			return true;
		}
		List<DuplicateSystemNode> proposed = fcp.getFabricChildren(connNode);
		// A null result is treated as no fabric children, so any existing ones are removed below.
		if (proposed == null)
			proposed = Collections.emptyList();
		// If the markers match, the existing children are kept untouched, which avoids churn on
		// refresh.
		if (childrenMatch(fabricChildren, proposed))
			return true;
		// Remove any old children
		if (!fabricChildren.isEmpty())
			connNode.removeChildren(fabricChildren);
		// Separate proposed fabric children into those that will need testing
		List<DuplicateSystemNode> newChildren = new ArrayList<DuplicateSystemNode>(proposed.size());
		for (DuplicateSystemNode child : proposed) {
			// Children that mergeWithDuplicates does not merge get their initial links, but only
			// after they are attached below.
			if (!child.mergeWithDuplicates(dp.getDuplicateHolder())) {
				newChildren.add(child);
			}
		}
		// Fabric children have no hybrid hierarchy so this order is constructive
		fabricChildren.clear();
		// Fabric children go in front of any other children; fabricChildren keeps the same order,
		// which childrenMatch depends on.
		connNode.addChildren(0, Collections.unmodifiableList(proposed));
		fabricChildren.addAll(proposed);
		for (DuplicateSystemNode child : newChildren) {
			child.addInitialLinks();
		}
		// At most one FabricCleanup is registered per connection node.
		if (connNode.getCleanupTask(FabricCleanup.class) == null) {
			connNode.addCleanupTask(new FabricCleanup());
		}
		return true;
	}

	/**
	 * Do the proposed children match the existing ones? This method fails with
	 * double duplicates, but it is just an optimization in operations like refresh,
	 * not a functional operation.
	 *
	 * @param exist    Current fabric children
	 * @param proposed Proposed fabric children
	 * @return true, if the children match
	 */
	private boolean childrenMatch(List<ISystemNode> exist, List<DuplicateSystemNode> proposed) {
		if (exist.size() != proposed.size())
			return false;
		// Compared by position, so the same markers in a different order count as a mismatch and
		// cause a rebuild.
		for (int i = 0; i < exist.size(); ++i) {
			ISystemNode e = exist.get(i);
			DuplicateSystemNode p = proposed.get(i);
			IDebugMarker em = e.getInterface(IDebugMarker.class, Route.THIS);
			IDebugMarker pm = p.getInitialInterface(IDebugMarker.class);
			// A missing marker on either side forces a rebuild instead of counting as a match.
			if ((em == null) || (pm == null))
				return false;
			if (!em.equals(pm))
				return false;
		}
		return true;
	}

	/**
	 * A little cleanup task just for removing the fabricChildren when the
	 * connection node is removed.
	 */
	class FabricCleanup implements Runnable {
		@Override
		public void run() {
			// Removes whatever fabricChildren holds when the task runs, not what it held at
			// registration.
			connNode.removeChildren(fabricChildren);
		}
	}
}
