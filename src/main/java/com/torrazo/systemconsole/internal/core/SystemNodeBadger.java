/*
 * Collects badges for nodes from factories registered on each node. addBadgeFactory stores one
 * SystemNodeBadger on a node as an interface and appends factories to it. getBadges asks the
 * factories of the node and of every other node in its SystemNodeGroup, drops LOCAL_BADGE entries
 * from those other nodes, and returns the result ordered by BadgeComparator. dumpBadges lists one
 * badger's badges as text for SystemNodeDumper.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.swing.Icon;

public class SystemNodeBadger {
    public static interface ISystemNodeBadge {
        Level getLevel();

        String getText();

        Icon getBadge();

        Set<Flag> getFlags();

        public static enum Flag {
            /**
             * Set this flag to show the badge only on the node itself, not on
             * the other nodes of its {@link SystemNodeGroup}.
             */
            LOCAL_BADGE
        }
    }
	/**
	 * Can come back with a List<SystemNodeBadge>
	 */
	public static interface IBadgeFactory {
		public List<ISystemNodeBadge> getBadges(ISystemNode node);
	}

	static class BadgeComparator implements Comparator<ISystemNodeBadge> {
		@Override
		public int compare(ISystemNodeBadge o1, ISystemNodeBadge o2) {
			// Orders by level, highest first: with SEVERE (1000) as o1 and WARNING (900) as o2, rc
			// = 900 - 1000 = -100, so SEVERE sorts first.
			int rc = o2.getLevel().intValue() - o1.getLevel().intValue();
			if (rc == 0) {
				boolean hasBadge1 = o1.getBadge() != null;
				boolean hasBadge2 = o2.getBadge() != null;
				// At equal level, badges with an icon come first.
				if (hasBadge1 != hasBadge2)
					rc = hasBadge1 ? -1 : 1;
			}
			if (rc == 0) {
				// The last tie-break is the text, with null text sorted after any non-null text.
				if (o1.getText() == null) {
					rc = (o2.getText() == null) ? 0 : 1;
				} else if (o2.getText() == null) {
					rc = -1;
				} else {
					rc = o1.getText().compareTo(o2.getText());
				}
			}

			return rc;
		}
	}

	private static final BadgeComparator badgeComparator = new BadgeComparator();
	private final List<IBadgeFactory> badgeFactories = new ArrayList<IBadgeFactory>();

	/**
	 * Registers a badge factory on the node
	 * 
	 * @param node
	 * @param factory
	 */
	public static void addBadgeFactory(ISystemNode node, IBadgeFactory factory) {
		SystemNodeBadger bf = node.getInterface(SystemNodeBadger.class, IInterfaceContext.Route.THIS);
		// A badger is created and stored on the node the first time none is found, and later
		// factories are appended to that same badger.
		if (bf == null) {
			bf = new SystemNodeBadger();
			node.putInterface(SystemNodeBadger.class, bf);
		}

		bf.badgeFactories.add(factory);
	}

	/**
	 * Gets the badges of the node and of the other nodes in its group, sorted.
	 * 
	 * @param node
	 * @return
	 */
	public static List<ISystemNodeBadge> getBadges(ISystemNode node) {
		// The TreeSet uses the comparator for equality, so two badges with the same level, icon
		// presence and text are kept only once, even when they come from different factories or
		// group nodes.
		Set<ISystemNodeBadge> badges = new TreeSet<ISystemNodeBadge>(badgeComparator);
		addBadges(badges, node, true);
		SystemNodeGroup group = SystemNodeGroup.getGroup(node, false);
		if (group != null) {
			for (ISystemNode groupNode : group.getNodes()) {
				if (groupNode == node)
					continue;

				addBadges(badges, groupNode, false);
			}
		}
		// Returns the shared empty list when nothing was found.
		if (badges.isEmpty())
			return Collections.<ISystemNodeBadge>emptyList();

		return new ArrayList<ISystemNodeBadge>(badges);
	}

	private static void addBadges(Set<ISystemNodeBadge> badges, ISystemNode node, boolean mainNode) {
		SystemNodeBadger bf = node.getInterface(SystemNodeBadger.class, IInterfaceContext.Route.THIS);
		if (bf == null)
			return;

		for (IBadgeFactory factory : bf.badgeFactories) {
			List<ISystemNodeBadge> badgeList = factory.getBadges(node);
			// A factory may return null to mean no badges.
			if (badgeList == null)
				continue;

			for (ISystemNodeBadge badge : badgeList) {
				// Badges flagged LOCAL_BADGE appear only on the node whose factories produced
				// them.
				if (!mainNode && badge.getFlags().contains(ISystemNodeBadge.Flag.LOCAL_BADGE))
					continue;

				badges.add(badge);
			}
		}
	}

	String dumpBadges(final ISystemNode node) {
		StringBuilder result = new StringBuilder();
		for (IBadgeFactory factory : badgeFactories) {
			List<ISystemNodeBadge> badgeList = factory.getBadges(node);
			if (badgeList == null)
				continue;

			for (ISystemNodeBadge badge : badgeList) {
				String level = badge.getLevel().toString();
				if (badge.getFlags().contains(ISystemNodeBadge.Flag.LOCAL_BADGE))
					level = "Local " + level;

				// Capitalises only the first character: WARNING becomes "Warning" and a local
				// badge becomes "Local warning", followed by the text on its own line.
				result.append(level.charAt(0)).append(level.substring(1).toLowerCase()).append(": ");
				result.append(badge.getText()).append('\n');
			}
		}

		return result.toString();
	}
}
