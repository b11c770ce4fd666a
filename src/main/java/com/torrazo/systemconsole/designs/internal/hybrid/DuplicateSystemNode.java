package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.internal.quartus_designs.LinkPoint;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceLinkHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A fabric node that a design puts behind a connection node. The same design node (link point)
 * may be reached through several masters of a device: the first node made for it becomes the
 * active one and carries the services, later ones are merged into it and only link to it.
 */
public class DuplicateSystemNode extends SystemNode {

	/**
	 * Called when a duplicate joins or leaves the active node.
	 */
	public interface IDuplicateMergeCallbacks {
		void mergeWithActive(ISystemNode primary);

		void unmergeWithActive(ISystemNode primary);
	}

	/**
	 * The active node of each link point, kept per device.
	 */
	public static class DuplicateHolder {
		private final Map<LinkPoint, DuplicateSystemNode> active = new HashMap<LinkPoint, DuplicateSystemNode>();
	}

	private final LinkPoint linkPoint;
	private final Map<Class<?>, Object> services;
	private final IDuplicateMergeCallbacks merge;
	private final ServiceLinkHolder linkHolder;

	public DuplicateSystemNode(String name, LinkPoint lp, Map<Class<?>, Object> services, IDuplicateMergeCallbacks merge) {
		super(name);
		this.linkPoint = lp;
		this.services = services;
		this.merge = merge;
		this.linkHolder = ServiceLinkHolder.create(this);
	}

	public void setNonLinkClasses(Collection<Class<?>> nonLinkClasses) {
		linkHolder.setNonLinkClasses(nonLinkClasses);
	}

	/**
	 * A service this node was made with, whether or not it has been applied yet.
	 */
	public <T> T getInitialInterface(Class<T> clazz) {
		return clazz.cast(services.get(clazz));
	}

	/**
	 * Merge into the active node of the same link point, if there is one still in the tree;
	 * otherwise become the active node.
	 *
	 * @return true if merged (this node then only links to the active one)
	 */
	public boolean mergeWithDuplicates(final DuplicateHolder holder) {
		final DuplicateSystemNode primary = holder.active.get(linkPoint);
		if (linkPoint == null || primary == null || primary.getParent() == null) {
			if (linkPoint != null) {
				holder.active.put(linkPoint, this);
				addCleanupTask(new Runnable() {
					@Override
					public void run() {
						if (holder.active.get(linkPoint) == DuplicateSystemNode.this)
							holder.active.remove(linkPoint);
					}
				});
			}
			return false;
		}
		putInterface(ISystemNode.class, primary);
		if (merge != null) {
			merge.mergeWithActive(primary);
			addCleanupTask(new Runnable() {
				@Override
				public void run() {
					merge.unmergeWithActive(primary);
				}
			});
		}
		return true;
	}

	/**
	 * Put the services on this node and link them under /services. The node must be in the tree.
	 */
	public void addInitialLinks() {
		linkHolder.updateServices(services);
	}
}
