/*
 * Swing tree node that keeps its state (checked, selected, viewed, trace state, provider results)
 * in a string-keyed property map rather than in fields. A check change spreads down to every
 * descendant and then up the tree. Each ancestor takes the value its children share, or null when
 * they differ. A leaf wraps an IProvider: checking it is mirrored into the provider's "Enable"
 * setting, and options are read and written through the provider's settings. Result maps passed to
 * setProviderResults also feed per-metric XY series, which are given the start timestamp from the
 * NodeManager singleton.
 */
package com.torrazo.systemconsole.busanalyzer.gui.systempane;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.busanalyzer.gui.optionpane.AbstractTableItem;
import com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar.ITraceControlBarCallbacks.TraceState;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.data.xy.XYSeries;

public class CheckableNode extends DefaultMutableTreeNode {

	/**
	 * Fetched during construction; NodeManager assigns its singleton before it builds any node, so
	 * this returns that instance even while NodeManager's constructor is still running.
	 */
	private final NodeManager nodeManager = NodeManager.getNodeManager();
	
	///////////////////////////////////////////////////
	// properties implementation

	private final Map<String, Object> propertyMap = new HashMap<String, Object>();

	private Object getProperty(String propertyName) {
		return propertyMap.get(propertyName);
	}
	
	/**
	 * Stores a property, except that "checked" on a node with a provider is first mirrored into
	 * the provider's "Enable" setting as 1 or 0. If that node is running, the call returns before
	 * storing anything, so the check state keeps its old value. When no "Enable" setting exists,
	 * the value is simply stored.
	 */
	private void setProperty(String propertyName, Object propertyValue) {
		// special processing for "checked" property, which should align with the
		// provider enable option, if present
		if (propertyName.equals("checked") && this.provider != null) {
			// retrieve provider enable setting
			for (IDriverSetting setting : this.provider.getSettings()) {
				if (setting.getName().equals("Enable")) {
					// the check state cannot change while running
					if (isRunning()) {
						return;
					}
					// The value must be non-null on this path: true maps to 1L and anything else
					// maps to 0L.
					setting.setValue(propertyValue.equals(true) ? 1L : 0L);
					break;
				}
			}
		}
		propertyMap.put(propertyName, propertyValue);
	}
	
	private void removeProperty(String propertyName) {
		propertyMap.remove(propertyName);
	}
  
	/**
	 * Sets the value on this node, then recurses depth-first through every child; all children
	 * must be CheckableNode instances because of the cast.
	 */
	private void setPropertyAndDescendants(String propertyName, Object propertyValue) {
		setProperty(propertyName, propertyValue);
		Enumeration<?> childEnum = this.children();
		while (childEnum.hasMoreElements()) {
			CheckableNode child = (CheckableNode) childEnum.nextElement();
			child.setPropertyAndDescendants(propertyName, propertyValue);
		}		
	}
	
	/**
	 * Walks from the parent up to the root and gives each ancestor the value shared by all of its
	 * direct children, or null if any child lacks the value or two values differ. For example,
	 * children true, true give true, while true, false or true, null give null. Each level reads
	 * ancestor values already written below it, so the walk has to go upward in order.
	 */
	private void updateParentProperty(String propertyName) {
		CheckableNode ancestor = (CheckableNode) this.getParent();
		while (ancestor != null) {
			Object commonValue = null;
			Enumeration<?> childEnum = ancestor.children();
			while (childEnum.hasMoreElements()) {
				CheckableNode child = (CheckableNode) childEnum.nextElement();
				Object value = child.getProperty(propertyName);
				if (value == null) {
					commonValue = null;
					break;
				}
				if (commonValue == null) {
					commonValue = value;
				} else {
					if (!value.equals(commonValue)) {
						commonValue = null;
						break;
					}
				}
			}
			ancestor.setProperty(propertyName, commonValue);
			ancestor = (CheckableNode) ancestor.getParent();
		}
	}

	/**
	 * Collects, in preorder, the descendant leaves whose value is the same reference as
	 * propertyValue; autoboxed true is Boolean.TRUE, so passing true matches values that were
	 * stored by autoboxing.
	 */
	private void getLeavesWithProperty(ArrayList<CheckableNode> nodeList, String propertyName, Object propertyValue) {
		Enumeration<?> childEnum = children();
		while (childEnum.hasMoreElements()) {
			CheckableNode child = (CheckableNode) childEnum.nextElement();
			if (child.isLeaf()) {
				if (child.getProperty(propertyName) == propertyValue) {
					nodeList.add(child);
				}
			}
			child.getLeavesWithProperty(nodeList, propertyName, propertyValue);
		}
	}

	///////////////////////////////////////////////////

	// name
	
	final private String name;
	public String getName() {
		return this.name;
	}

	// provider
	
	private IProvider oldProvider = null;
	/**
	 * Null for the root and group nodes built from a name, and for a leaf between removeProvider
	 * and the next setProvider.
	 */
	private IProvider provider = null;
	public IProvider getProvider() {
		return provider;
	}
	
	/**
	 * Clearing oldProvider stops a node that already has its provider back from matching later
	 * providers.
	 */
	public void setProvider(IProvider provider) {
		this.provider = provider;
		this.oldProvider = null;
	}
	
	public void removeProvider() {
		// Keeps the detached provider so that matchesProvider can compare it with a newly
		// discovered one.
		this.oldProvider = this.provider;
		this.provider = null;
	}
	
	/**
	 * True only when this node was detached by removeProvider and its old provider has the same
	 * full name as the given one. Setting names and source names are then compared index by index
	 * when the two lists have equal length, and any differing name gives false. For example,
	 * settings [Enable, Mode] against [Enable, Rate] fail at index 1.
	 */
	public boolean matchesProvider(IProvider provider) {
		if (this.oldProvider != null
				&& this.oldProvider.getFullName().equals(provider.getFullName())) {
			List<IDriverSetting> oldSettings = this.oldProvider.getSettings();
			List<IDriverSetting> newSettings = provider.getSettings();
			if (oldSettings.size() == newSettings.size()) {
				for (int i=0; i<oldSettings.size(); i++) {
					if (!oldSettings.get(i).getName().equals(newSettings.get(i).getName())) {
						return false;
					}
				}
			}
			List<ITraceDecodeKey> oldSources = this.oldProvider.getSources();
			List<ITraceDecodeKey> newSources = provider.getSources();
			if (oldSources.size() == newSources.size()) {
				for (int i=0; i<oldSources.size(); i++) {
					if (!oldSources.get(i).getName().equals(newSources.get(i).getName())) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	///////////////////////////////////////////////////
	
	// construction
	
	// root or parent component
	CheckableNode(String name) {
		super(name);
		this.name = name;
	}
	
	// leaf component
	CheckableNode(IProvider provider) {
		// Leaf nodes display the provider's mini name.
		this(provider.getMiniName());
		this.provider = provider;
	}

	///////////////////////////////////////////////////

	// selected state
	
	public boolean isSelected() {
		// Unboxes the stored value, so "selected" must have been set before this is called.
		return (boolean) getProperty("selected");
	}
	
	public void setSelected(boolean isSelected) {
		setProperty("selected", isSelected);
	}
	
	void unselectAll() {
		setPropertyAndDescendants("selected", false);
	}

	///////////////////////////////////////////////////
	
	// check state
	
	Boolean isChecked() {
		// Returns false both when the node is unchecked and when the value is null because its
		// descendants disagree.
		return getProperty("checked") == Boolean.TRUE;
	}
	
	public void setChecked(Boolean isChecked) {
		// Sets the whole subtree first, then recomputes the ancestors, which depend on the new
		// child values.
		setPropertyAndDescendants("checked", isChecked);
		updateParentProperty("checked");
	}
	
	public List<CheckableNode> getSelectedLeaves() {
		ArrayList<CheckableNode> selectedLeaves = new ArrayList<CheckableNode>();
		getLeavesWithProperty(selectedLeaves, "selected", true);
		return selectedLeaves;
	}

	public List<CheckableNode> getCheckedLeaves() {
		ArrayList<CheckableNode> checkedLeaves = new ArrayList<CheckableNode>();
		getLeavesWithProperty(checkedLeaves, "checked", true);
		return checkedLeaves;
	}

	///////////////////////////////////////////////////
	
	// status

	public String getStatus() {
		// Only leaves report a status, which is the text of their trace state.
		if (isLeaf() && getProperty("traceState") != null) {
			return getProperty("traceState").toString();
		}
		return null;
	}
  
	///////////////////////////////////////////////////
	
	public String getMetric(String metric) {
		// Finds the result list whose decode key name equals metric and returns the text of its
		// last entry. Returns null when no results are set or no key matches. A matching list must
		// hold at least one entry.
		String metricValue = null;
		Map<ITraceDecodeKey, List<IResult>> providerResults = getProviderResults();
		// enumerate the metrics for this node
		if (providerResults != null) {
			for (ITraceDecodeKey decodeKey : providerResults.keySet()) {
				if (decodeKey.getName().equals(metric)) {
					List<IResult> resultList = providerResults.get(decodeKey);
					int size = resultList.size();
					IResult result = resultList.get(size - 1);
					metricValue = result.getValue().toString();
					break;
				}
			}
		}
		return metricValue;
	}
	
	public XYSeries getHistory(String metric, String seriesName) {
		// historyMap keys are a decode key name followed by a series type's text, so for key name
		// N and AVERAGE the key is N + "average"; metric must be in that combined form to find a
		// series.
		return this.historyMap.get(metric);
	}
	
	///////////////////////////////////////////////////
	
	// trace state
	
	void setTraceState(TraceState state) {
		setProperty("traceState", state);
	}
	
	public boolean isRunning() {
		// False when no trace state has been set.
		return getProperty("traceState") == TraceState.RUNNING;
	}
	
	///////////////////////////////////////////////////
	
	// display state
	
	public boolean isViewed() {
		return (boolean) getProperty("viewed");
	}
	
	public void setViewed() {
		setProperty("viewed", true);
	}
	
	public void unviewAll() {
		setPropertyAndDescendants("viewed", false);
	}
	
	///////////////////////////////////////////////////
	
	// metrics
	
	void reset() {
		// Drops each recorded metric property together with its ".history" companion before
		// clearing the names, after which hasData returns false.
		for (String key : metricNameMap.keySet()) {
			removeProperty(key);
			removeProperty(key + ".history");
		}
		metricNameMap.clear();
	}
	
	boolean hasData() 
	{
		return !metricNameMap.isEmpty();
	}
	
	///////////////////////////////////////////////////
	
	// options
	
	static List<String> getCommonOptions(List<CheckableNode> nodeList) {
		// Returns the first node's option names that every other node also has, in the first
		// node's order. For example, [A, B, C], [B, C] and [C, A] give [C]. An empty list gives an
		// empty list.
		List<String> commonOptions = new ArrayList<String>();
		if (!nodeList.isEmpty()) {
			CheckableNode firstNode = nodeList.get(0);
			if (nodeList.size() == 1) {
				commonOptions = firstNode.getOptions();
			} else {
				List<CheckableNode> otherNodeList = nodeList.subList(1, nodeList.size());
				for (String option : firstNode.getOptions()) {
					for (CheckableNode node : otherNodeList) {
						if (!node.hasOption(option)) {
							// Nulling the loop variable marks the option as not common for the
							// check below.
							option = null;
							break;
						}
					}
					if (option != null) {
						commonOptions.add(option);
					}
				}
			}
		}
		return commonOptions;
	}
	
	void setOption(String optionName, Long optionValue) {
		// Sets every setting with this name, not only the first; the node must have a provider.
		for (IDriverSetting setting : this.provider.getSettings()) {
			if (setting.getName().equals(optionName)) {
				setting.setValue(optionValue);
			}
		}
	}

	private boolean hasOption(String optionName) {
		for (IDriverSetting setting : this.provider.getSettings()) {
			if (setting.getName().equals(optionName)) {
				return true;
			}
		}
		return false;
	}
	
	List<String> getOptions() {
		List<String> optionNameList = new ArrayList<String>();
		for (IDriverSetting setting : this.provider.getSettings()) {
			optionNameList.add(setting.getName());
		}
		return optionNameList;
	}
	
	private AbstractTableItem getOptionValue(String optionName) {
		for (IDriverSetting setting : this.provider.getSettings()) {
			if (setting.getName().equals(optionName)) {
				AbstractTableItem tableItem = AbstractTableItem.makeTableItem(setting);
				return tableItem;
			}
		}
		return null;
	}
	
	static Object getCommonOptionValue(List<CheckableNode> nodeList, String optionName) {
		// Starts from a table item built for the first node that has the option, then compares
		// each later node's item with equals. On the first mismatch it clears the value inside
		// that item and still returns the item. Returns null when the list is empty or no node has
		// the option.
		AbstractTableItem commonOptionValue = null;
		for (CheckableNode node : nodeList) {
			if (commonOptionValue == null) {
				commonOptionValue = node.getOptionValue(optionName);
			} else {
				if (!commonOptionValue.equals(node.getOptionValue(optionName))) {
					commonOptionValue.clearOptionValue();
					break;
				}
			}
		}
		return commonOptionValue;
	}

	///////////////////////////////////////////////////
	
	// leaves

	public List<CheckableNode> getLeaves() {
		ArrayList<CheckableNode> leaves = new ArrayList<CheckableNode>();
		getLeaves(leaves);
		return leaves;
	}
	
	/**
	 * Collects leaves in preorder; recursing into a leaf adds nothing because a leaf has no
	 * children.
	 */
	private void getLeaves(List<CheckableNode> nodeList) {
		Enumeration<?> childEnum = children();
		while (childEnum.hasMoreElements()) {
			CheckableNode child = (CheckableNode) childEnum.nextElement();
			if (child.isLeaf()) {
				nodeList.add(child);
			}
			child.getLeaves(nodeList);
		}
	}

	///////////////////////////////////////////////////
	
	// master/slave and display tree
	
	private final List<CheckableNode> subNodeList = new ArrayList<CheckableNode>();
	
	/**
	 * Slave and master nodes share one list, which getCheckedNodesTreeRoot shows beneath this
	 * node.
	 */
	void addSlaveNode(CheckableNode slaveNode) {
		subNodeList.add(slaveNode);
	}
	
	void addMasterNode(CheckableNode masterNode) {
		subNodeList.add(masterNode);
	}

	public List<CheckableNode> getSubNodes() {
		return this.subNodeList;
	}
	
	///////////////////////////////////////////////////
	
	// provider results
	
	private Map<String, ResultsXYSeries> historyMap = new HashMap<String, ResultsXYSeries>();

	/**
	 * Stores the raw map as a property. When the map is non-null, it feeds every decode key's
	 * results into one series per ESeriesType, creating missing series on first use; a null map
	 * clears all history. Series are reused across calls, so history builds up per key until a
	 * null map arrives.
	 */
	public void setProviderResults(Map<ITraceDecodeKey, List<IResult>> providerResults) {

		setProperty("providerResults", providerResults);

		if (providerResults == null) {
			historyMap.clear();
		} else {
			for (ITraceDecodeKey decodeKey : providerResults.keySet()) {
				for (ESeriesType seriesType : ESeriesType.values()) {

					// ensure each data mode (e.g. actual/average) has history

					String key = decodeKey.getName() + seriesType;
					ResultsXYSeries xySeries = this.historyMap.get(key);
					if (xySeries == null) {
						xySeries = new ResultsXYSeries(this.name, seriesType);
						this.historyMap.put(key, xySeries);
					}
					List<IResult> results = providerResults.get(decodeKey);
					// Each update receives the shared start timestamp held by NodeManager.
					long timestamp = nodeManager.getPicosecondsStartEventTimestamp();
					xySeries.update(results, timestamp);
				}
			}
		}
	}

	public Map<ITraceDecodeKey, List<IResult>> getProviderResults() {
		// Unchecked cast, needed because the map is stored untyped in propertyMap.
		return (Map<ITraceDecodeKey, List<IResult>>) getProperty("providerResults");
	}
	
	///////////////////////////////////////////////////
	
	// metrics
	
	private final Map<String, Void> metricNameMap = new HashMap<String, Void>();
	
}
