/*
 * Swing list model for a hardware selector: it lists nodes found under the service-type node for a
 * given interface class, sorted by path, with a sentinel first entry that stands for no selection.
 * Changes to that node's children trigger a rebuild, which is queued as a VIEW system task. Each
 * rebuild scans the children on the calling thread and then merges the result into the model on
 * the Swing event thread. The merge removes entries that have gone, inserts new ones in sorted
 * position and keeps unchanged entries in place, so the current selection can survive.
 * attachListener must be called after construction to register for changes and do the first fill,
 * and removeListener unregisters.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class SelectBoxModel extends DefaultComboBoxModel {

	/**
	 * Entry whose equality and ordering depend only on path, so two nodes that resolve to the same
	 * path count as one entry, and only one of them is kept in the TreeSet.
	 */
	static class ComboItem implements Comparable<ComboItem> {
		final ISystemNode node;
		final String path;
		final String text;

		ComboItem(ISystemNode node, String path, String text) {
			this.node = node;
			this.path = path;
			this.text = text;
		}
		ISystemNode getNode() { return node; }
		@Override
		public String toString() {
			return text;
		}
		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof ComboItem))
				return false;
			ComboItem other = (ComboItem)obj;
			if (path == null)
				return other.path == null;
			return path.equals(other.path);
		}
		@Override
		public int compareTo(ComboItem o) {
			return path.compareTo(o.path);
		}
	}

	/**
	 * Static, so the flag is shared by every model instance; the most recent rebuild of any model
	 * sets it.
	 */
	static boolean isEmpty = true;

	/**
	 * Sentinel with a null node and an empty path. The empty path compares below any non-empty
	 * path, so the sorted merge always places it at index 0. Its label depends on whether the last
	 * rebuild found any hardware.
	 */
	static final ComboItem stopItem = new ComboItem(null, "", "") {
		@Override
		public String toString() {
			if (isEmpty)
				return "<html><i><font color=gray>&lt;&lt;No hardware&gt;&gt;</font></i></html>";
			else
				return "<html><i><font color=gray>&lt;&lt;Select hardware&gt;&gt;</font></i></html>";
		}
	};

	private final ISystemConsole sys;
	private final Class<?> clazz;
	private final ISystemNode traceLinkNode;
	private final TraceNodeLinkListener listener;

	/**
	 * The sentinel is added at once so the model is never empty, even before attachListener runs
	 * its first rebuild.
	 */
	SelectBoxModel(ISystemConsole sys, Class<?> clazz) {
		this.sys = sys;
		this.clazz = clazz;
		ISystemFilesystem fs = sys.getVirtualFilesystem();
		traceLinkNode = ServiceManager.findServiceTypeNode(fs, clazz);
		listener = new TraceNodeLinkListener();
		addElement(stopItem);
	}

	/**
	 * Registers only when a service-type node was found, but always schedules a rebuild, so the
	 * sentinel label is refreshed even with no hardware.
	 */
	void attachListener() {
		if (traceLinkNode != null)
			traceLinkNode.addNodeListener(listener);
		updateTraceChoices();
	}

	void removeListener() {
		if (traceLinkNode != null)
			traceLinkNode.removeNodeListener(listener);
	}

	ISystemNode getSelectedNode() {
		ComboItem selected = (ComboItem)getSelectedItem();
		ISystemNode selectedNode = selected != null ? selected.getNode() : null;
		return selectedNode;
	}

	private class TraceNodeLinkListener implements ISystemNode.INodeListener {
		@Override
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			updateTraceChoices();
		}
		@Override
		public void childrenRemoved(ISystemNode node,	List<ISystemNode> removed) {
			updateTraceChoices();
		}
	}

	/**
	 * With no console the list is left holding only the sentinel.
	 */
	private void updateTraceChoices() {
		if (sys == null)
			return;
		sys.addTask(new SystemTask(TaskPriority.VIEW) {
			@Override
			public void run() {
				updateTraceChoices(false, null);
			}
		});
	}

	/**
	 * Unlike the listener path, this rebuilds on the caller's thread and then selects the entry
	 * for the node on the event thread. A null node selects the sentinel.
	 */
	void setSelectedNode(ISystemNode node) {
		updateTraceChoices(true, node);
	}

	/**
	 * Uses a snapshot of the children list, so a child that arrives during the scan is picked up
	 * by the rebuild its own listener event queues.
	 */
	private void updateTraceChoices(final boolean changeSelect, final ISystemNode selectNode) {
		Set<ComboItem> sortedItems = new TreeSet<>();
		ISystemNode tln = traceLinkNode;
		List<ISystemNode> links = tln != null ? tln.getChildren() : Collections.<ISystemNode>emptyList();
		for (ISystemNode link : links) {
			ISystemNode tn = link.getInterface(ISystemNode.class);
			if (tn != null && tn.getInterface(clazz) != null) {
				// The entry's path and label come from the node's HYBRID_CONN aspect, while the
				// entry still holds the node itself for selection.
				ISystemNode hybridNode = SystemNodeGroup.getAspect(tn, SystemNodeGroup.Aspect.HYBRID_CONN);
				String path = hybridNode.getPath();
				ComboItem item = new ComboItem(tn, path, path);
				sortedItems.add(item);
			}
		}
		final List<ComboItem> items = new ArrayList<>(sortedItems.size() + 1);
		items.add(stopItem);
		items.addAll(sortedItems);
		isEmpty = sortedItems.isEmpty();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int i;
				// First, remove elements no longer in the list
				for (i = 0; i < getSize(); i++) {
					ComboItem e = (ComboItem)getElementAt(i);
					if (items.indexOf(e) < 0)
						removeElementAt(i--);
					else
						items.remove(e);
				}
				// At this point, items should contain all of the elements not currently in the model
				i = 0;
				// Both the remaining items and the model are sorted, and i is not reset, so this
				// is a single linear merge. For example, with model [sentinel, /a, /c] and /b
				// remaining, i passes the sentinel and /a, stops at /c, and /b is inserted at
				// index 2.
				while (! items.isEmpty()) {
					ComboItem item = items.remove(0);
					while (i < getSize()) {
						if (item.compareTo((ComboItem)getElementAt(i)) <= 0)
							break;
						i++;
					}
					insertElementAt(item, i);
				}
				if (changeSelect) {
					for (int i2 = 0; i2 < getSize(); i2++) {
						ComboItem e = (ComboItem)getElementAt(i2);
						ISystemNode eNode = e.getNode();
						// Matching uses the node rather than the path, so a null target matches
						// only the sentinel.
						if (selectNode == null ? eNode == null : selectNode.equals(eNode)) {
							setSelectedItem(e);
							break;
						}
					}
				}
			}
		});
	}

}
