/*
 * Lazily created singleton that builds the component tree: a root, one group node, and one
 * CheckableNode leaf per discovered provider, sorted by full name. It listens for provider updates
 * and reconciles the tree by reattaching matching nodes, adding new ones and removing orphans,
 * then fires a "tree" change. Property changes it receives are re-fired to its own listeners, and
 * a "viewed" change first rebuilds the viewed-leaf list. It also answers queries about selected,
 * checked and running leaves, and holds the event time range plus the slice range and offset.
 */
package com.torrazo.systemconsole.busanalyzer.gui.systempane;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.EDisplayType;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.ESliceRange;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.MetricTreeNode;
import com.torrazo.systemconsole.busanalyzer.internal.ProviderCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class NodeManager implements PropertyChangeListener {

	// dependencies
	final private SystemManager systemManager = SystemManager.getSystemManager();
	
	///////////////////////////////////////////////////
	
	// singleton enforcement
	
	private static NodeManager nodeManager = null;
	
	private NodeManager() {
	
		// Assigned before any node is built because each CheckableNode calls getNodeManager()
		// during construction; without this, that call would recurse into another constructor.
		nodeManager = this;
		
		// create system node

		this.root = new CheckableNode("Root");
		
		// create flat list of discovered components

		ProviderCollection providerCollection = ProviderCollection.getInstance();
		final List<IProvider> providerList = providerCollection.getProviders();
		// Sorted in place so the initial leaves appear in full-name order.
		sortProviderList(providerList);

		// create parent component
		this.parentNode = new CheckableNode("Avalon-MM Components");

		if (providerList.size() > 0) {
			// if no components, then leave out this level
			this.root.add(this.parentNode);
			for (IProvider provider : providerList) {
				// add the plugins as children of the parent node
				CheckableNode childNode = new CheckableNode(provider);
				this.parentNode.add(childNode);
			}
		}
		
		// register for any updates
		providerCollection.registerListener(new ProviderCollection.IProviderListener() {

			@Override
			public void providerUpdated(List<IProvider> newProviders) {
				
				printStatus("updating providers");
				
				// clear all providers so that any obsolete nodes can be identified
				for (CheckableNode node : NodeManager.this.parentNode.getLeaves()) {
					printStatus("clearing provider: " + node.getName());
					node.removeProvider();
				}
				
				boolean treeStructureChanged = false;		
				sortProviderList(newProviders);

				for (IProvider provider : newProviders) {

					// match newly discovered providers with existing nodes
					
					boolean foundMatch = false;
					for (CheckableNode node : NodeManager.this.parentNode.getLeaves()) {
						if (node.matchesProvider(provider)) {
							printStatus("set provider: " + node.getName());
							node.setProvider(provider);
							foundMatch = true;
							break;
						}
					}
					if (!foundMatch) {
						// if the provider could not be matched, then add a new node
						printStatus("adding node: " + provider.getFullName());
						// New leaves are appended to the end of the group, so later additions are
						// not placed in sorted position.
						NodeManager.this.parentNode.add(new CheckableNode(provider));
						treeStructureChanged = true; // force update of GUI
					}
				}

				// check for nodes with no providers and remove
				for (CheckableNode node : NodeManager.this.root.getLeaves()) {
					// getLeaves returns a freshly built list, so removing nodes from the group
					// inside this loop does not disturb the iteration.
					if (node.getProvider() == null) {
						printStatus("removing node: " + node.getName());
						NodeManager.this.parentNode.remove(node);
						treeStructureChanged = true; // force update of GUI
					}
				}

				// remove the root component if no child components
				if (newProviders.size() == 0) {
					if (NodeManager.this.root.getChildCount() > 0) {
						printStatus("removing root");
						NodeManager.this.root.remove(NodeManager.this.parentNode);
					}
				} else {
					if (NodeManager.this.root.getChildCount() == 0) {
						printStatus("adding root");
						// A group that is re-added after being empty starts fully checked.
						NodeManager.this.parentNode.setChecked(true);
						NodeManager.this.root.add(NodeManager.this.parentNode);
					}
				}

				if (treeStructureChanged) {
					NodeManager.this.root.setChecked(true);
					// Passing differing old and new values keeps the change from being suppressed
					// as an equal-value event.
					NodeManager.this.propertySupport.firePropertyChange("tree", true, false);
				}
			}});
		
		// select all nodes before first update
		this.root.setChecked(true);
		
	}
	
	/**
	 * Sorts the caller's list in place by full name.
	 */
	private static void sortProviderList(final List<IProvider> providerList) {
		Collections.sort(providerList, new Comparator<IProvider>() {
			@Override
			public int compare(IProvider p1, IProvider p2) {
				return p1.getFullName().compareTo(p2.getFullName());
			}
		});
	}
	
	/**
	 * Debug tracing switch; printStatus writes to standard output only when this is true.
	 */
	private static final boolean PRINT_STATUS = false;
	private void printStatus(Object o) {
		if (PRINT_STATUS) {
			System.out.println(o.toString());
		}
	}
	
	///////////////////////////////////////////////////
	
	// nodes
	
	private CheckableNode root;
	private CheckableNode parentNode = null;
	
	public CheckableNode getRoot() {
		return this.root;
	}
	
	///////////////////////////////////////////////////
	
	// labeled viewed nodes
	
	private final List<CheckableNode> viewedNodeList = new ArrayList<CheckableNode>();
	
	///////////////////////////////////////////////////
	
	// property change notification

	private SwingPropertyChangeSupport propertySupport = 
			new SwingPropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propertySupport.addPropertyChangeListener(listener);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		// The viewed list is rebuilt before the event is re-fired, so listeners that query it see
		// the new state.
		if (evt.getPropertyName().equals("viewed")) {
			// traverse tree
			// create flat list of viewed nodes
			updateViewedNodeList();
		}
		
		this.propertySupport.firePropertyChange(evt);
	}
	
	private void updateViewedNodeList() {
		// Rebuilt in preorder; every leaf must have its "viewed" property set, since isViewed
		// unboxes it.
		this.viewedNodeList.clear();
		Enumeration<?> enumeration = root.preorderEnumeration();
		while (enumeration.hasMoreElements()) {
			CheckableNode node = (CheckableNode) enumeration.nextElement();
			if (node.isLeaf() && node.isViewed()) {
				this.viewedNodeList.add(node);
			}
		}
	}
	
	///////////////////////////////////////////////////
	
	// selected options
	
	public Object[][] getSelectedOptions() {
		
		// Returns null when no leaf is selected; otherwise returns one row per option common to
		// all selected leaves, holding the name and the common AbstractTableItem value.
		List<CheckableNode> selectedLeaves = root.getSelectedLeaves();

		List<String> commonOptions = CheckableNode.getCommonOptions(selectedLeaves);

		if (selectedLeaves.isEmpty()) {
			return null;
		}
		
		////////////////////////////////////////////////
		
		// common settings
		
		Object[][] data = new Object[commonOptions.size()][2];
		int index = 0;
		for (String option : commonOptions) {
			data[index][0] = option;
			data[index][1] = CheckableNode.getCommonOptionValue(selectedLeaves, option);
			index++;
		}

		return data;
	}
	
	///////////////////////////////////////////////////
	
	// checked nodes

	public List<CheckableNode> getCheckedLeaves() {
		
		return root.getCheckedLeaves();
	}

	///////////////////////////////////////////////////
  
	// running state
  
	public boolean isNodeRunning() {
		// Returns true as soon as any leaf's trace state is RUNNING.
		List<CheckableNode> nodeList = this.root.getLeaves();
		for (CheckableNode node : nodeList) {
			if (node.isRunning()) {
				return true;
			}
		}
		return false;
	}
  
	public List<CheckableNode> getRunningNodes() {
		List<CheckableNode> runningNodes = new ArrayList<CheckableNode>();
		for (CheckableNode node : this.root.getLeaves()) {
			if (node.isRunning()) {
				runningNodes.add(node);
			}
		}
		return runningNodes;
	}

	///////////////////////////////////////////////////
	
	// options
	
	public void setSelectedOptions(String optionName, Long optionValue) {
		List<CheckableNode> selectedLeaves = root.getSelectedLeaves();
		// Each selected leaf sets every setting with that name.
		for (CheckableNode node : selectedLeaves) {
			node.setOption(optionName, optionValue);
		}
	}

	///////////////////////////////////////////////////

	public static NodeManager getNodeManager() {
		// The constructor stores the instance itself, so the result of new is not kept here.
		if (NodeManager.nodeManager == null) {
			new NodeManager();
		}
		return NodeManager.nodeManager;
	}

	///////////////////////////////////////////////////
	
	// display trees across tabs

	public TreeNode getCheckedNodesTreeRoot() {

		// Builds a separate tree of wrapper nodes whose user objects are the CheckableNodes, so
		// the real nodes keep their own parents. Each checked leaf gets its sub nodes as children.
		DefaultMutableTreeNode r = new DefaultMutableTreeNode(this.root);

		List<CheckableNode> checkedLeaves = this.root.getCheckedLeaves();
		
		for (CheckableNode node : checkedLeaves) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
			for (CheckableNode subNode : node.getSubNodes()) {
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(subNode); 
				child.add(leaf);
			}
			r.add(child);
		}

		return r;
	}

	public DefaultMutableTreeNode getDataTreeRoot(EDisplayType displayType) {
		
		// Each display type gives a different shape: metric categories that each hold one
		// MetricTreeNode, viewed leaves each under a label node with its name, or checked leaves
		// directly under the root. Any other type gives an empty root.
		DefaultMutableTreeNode r = new DefaultMutableTreeNode("Root");

		if (displayType.equals(EDisplayType.METRIC_DISPLAY)) {

			for (String category : this.systemManager.getMetricCategories()) {

				DefaultMutableTreeNode child = new DefaultMutableTreeNode(category);
				r.add(child);
				MetricTreeNode data = new MetricTreeNode(this.systemManager.getMetricsForCategory(category), this.viewedNodeList);
				child.add(data);
			}

		} else if (displayType.equals(EDisplayType.SYSTEM_DISPLAY)) {

			for (CheckableNode n : this.viewedNodeList) {
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(n.getName());
				child.add(new DefaultMutableTreeNode(n));
				r.add(child);
			}

		} else if (displayType.equals(EDisplayType.COMBINED_DISPLAY)) {

			for (CheckableNode n : getCheckedLeaves()) {
				r.add(new DefaultMutableTreeNode(n));
			}
		}

		return r;

	}
	
	///////////////////////////////////////////////////
	
	// events
	
	private long picosecondsStartEventTimestamp = 0;
	private long picosecondsEndEventTimestamp = 0;

	void setPicosecondsStartEndEventTimestamp(Long startEventTimestamp,	Long endEventTimestamp) {
		// The start is set by the first nonzero value and reset only when a zero start is passed,
		// while the end always follows the latest call. For example, starts 500 then 800 leave
		// 500, a following 0 resets it, and then 900 sets 900. Both arguments are unboxed, so
		// neither may be null.
		if (this.picosecondsStartEventTimestamp == 0 || startEventTimestamp == 0) {
			this.picosecondsStartEventTimestamp = startEventTimestamp;
		}
		this.picosecondsEndEventTimestamp = endEventTimestamp;
		checkOffset();
	}

	long getPicosecondsStartEventTimestamp() {
		return this.picosecondsStartEventTimestamp;
	}
	
	///////////////////////////////////////////////////
	
	// data range

	public long getPicosecondsEventRange() {
		return this.picosecondsEndEventTimestamp - this.picosecondsStartEventTimestamp;
	}
	
	public int getMillisecondsEventRange() {
		return convertPicosecondsToMilliseconds(this.picosecondsEndEventTimestamp - this.picosecondsStartEventTimestamp);
	}
	
	///////////////////////////////////////////////////
	
	// data slice range
	
	private int millisecondsSliceRange = ESliceRange.getDefaultRange().toMilliseconds();

	public void setMillisecondsSliceRange(int sliceRange) {
		this.millisecondsSliceRange = sliceRange;
		checkOffset();
		// Slice changes are announced as "range" with differing values so that the event always
		// fires.
		this.propertySupport.firePropertyChange("range", true, false);
	}
	
	private void checkOffset() {
		// Resets the offset to -1, its initial value, once a slice starting there would run past
		// the event range. For example, a 10,000 ms range with a 1,000 ms slice allows offsets
		// below 9,000.
		int maximum = getMillisecondsEventRange() - this.millisecondsSliceRange;
		if (this.millisecondsSliceOffset >= maximum) {
			this.millisecondsSliceOffset = -1;
		}
	}
	
	public int getMillisecondsSliceRange() {
		return this.millisecondsSliceRange;
	}
	
	///////////////////////////////////////////////////
	
	// data slice offset
	
	private int millisecondsSliceOffset = -1;

	public void setMillisecondsSliceOffset(int sliceOffset) {
		this.millisecondsSliceOffset = sliceOffset;
		this.propertySupport.firePropertyChange("range", true, false);
	}
	
	public int getMillisecondsSliceOffset() {
		return this.millisecondsSliceOffset;
	}
	
	///////////////////////////////////////////////////

	public boolean isViewedNodeListEmpty() {
		return this.viewedNodeList.isEmpty();
	}
	
	///////////////////////////////////////////////////
	
	public static int convertPicosecondsToMilliseconds(long picoseconds) {
		// One millisecond is 1e9 picoseconds; the division is done in double and truncated toward
		// zero, so 2,500,000,000 ps gives 2 ms.
		return (int) (picoseconds / 1e9);
	}
	
	public static long convertMillisecondsToPicoseconds(int milliseconds) {
		// Multiplies in double before narrowing to long, so 3 ms gives 3,000,000,000 ps without
		// int overflow.
		return (long) (milliseconds * 1e9);
	}

}
