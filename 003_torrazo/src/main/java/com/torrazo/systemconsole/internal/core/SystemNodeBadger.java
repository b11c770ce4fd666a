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

/**
 * Encapsulates the functionality needed to make a "badge".
 * 
 * <p>
 * A badge is a small icon with a level and a text that can be attached to a system node.
 * Badges are ordered as follows:
 * <ul>
 *   <li>Badges with the highest Level come first.</li>
 *   <li>If two badges have the same Level, the one with an icon comes first.</li>
 *   <li>After that, badges with text come first, ordered by their text.</li>
 *  </ul>
 * </p>
 * <p>
 * If you want to add badges to nodes you need to do these two steps:
 * <ol>
 *   <li>Make a class that implements the IBadgeFactory interface. Its getBadges() is called
 *   when the badges to show for a node are collected.</li>
 *   <li>Add your badge factory to the system node with the addBadgeFactory() method.</li>
 * </ol>
 * </p>
 *
 */
public class SystemNodeBadger {

	static public interface ISystemNodeBadge {
		
		static public enum Flag {
			/**
			 * The badge is only shown on the node whose factory returned it;
			 * it is not added to the other nodes of the same group.
			 */
			LOCAL_BADGE
		}
		
		/**
		 * Must return a value that can be used to determine the priority of this icon relative
		 * to others. The higher the level the more "important" the image is.
		 * 
		 * @return The currently set level. Will not be null.
		 */
		abstract Level getLevel();
		
		/**
		 * If not null, will be used as the tool tip text for the icon.
		 * @return The text to use for the tooltip
		 */
		abstract String getText();

		/**
		 * Returns the icon of the badge.
		 * @return The icon to add.
		 */
		abstract Icon getBadge();

		/**
		 * <p>Could be an empty set but it shouldn't be null.</p>
		 * <p>Badges with the LOCAL_BADGE flag are not added to the other nodes
		 * of the node's group.</p>
		 * @return The set of flags that are being requested
		 */
		abstract Set<Flag> getFlags();
	}

	/**
	 * Interface to be implemented by providers who want to add badges to system nodes.
	 * 
	 */
	static public interface IBadgeFactory {

		/**
		 * Returns a list of badges to draw on the node.
		 *  
		 * @param node The node currently being badged.
		 * @return The possibly empty or null list of badges for this node
		 */
		abstract List<ISystemNodeBadge> getBadges(ISystemNode node);
	}
	
	static public void addBadgeFactory(ISystemNode node, IBadgeFactory factory) {
		// Use THIS since we don't want badging to inherit badging factories.
		SystemNodeBadger badger = node.getInterface(SystemNodeBadger.class, IInterfaceContext.Route.THIS);
		if (badger == null) {
			// Create on demand
			badger = new SystemNodeBadger();
			node.putInterface(SystemNodeBadger.class, badger);
		}
		
		badger.badgeFactories.add(factory);
	}
	
	/**
	 * Get a list of badges to be attached to the specified node.
	 * <p>Badges are collected from the following sources.</p>
	 * <ol>
	 * <li>Badge factories set on the given node.</li>
	 * <li>Badge factories set on the other nodes of the node's group.</li>
	 * </ol>
	 * 
	 * <p>Badges from the other nodes of the group are only included if they
	 * don't have the {@link ISystemNodeBadge.Flag#LOCAL_BADGE} flag set.
	 * </p>
	 *  
	 * <p>The list is sorted by the badge order; badges that compare equal
	 * are included only once.
	 * </p>
	 * @param node
	 * @return The sorted, possibly empty list of badges
	 */
	static public List<ISystemNodeBadge> getBadges(ISystemNode node) {
		// The TreeSet drops badges that compare equal (same level, icon presence and text), even
		// distinct objects. The first one added wins, so the node's own badges beat group badges.
		Set<ISystemNodeBadge> badges = new TreeSet<ISystemNodeBadge>(badgeComparator);
		
		addBadges(badges, node, true);
		
		SystemNodeGroup group = SystemNodeGroup.getGroup(node, false);
		if (group != null) {
			for (ISystemNode groupNode : group.getNodes()) {
				// The node's own badges were already added with mainNode true, including its local
				// ones.
				if (groupNode == node) continue;				
				addBadges(badges, groupNode, false);
			}
		}

		// Returns the shared immutable empty list.
		if (badges.isEmpty())
			return Collections.emptyList();
		
		return new ArrayList<ISystemNodeBadge>(badges);
	}

	private static void addBadges(Set<ISystemNodeBadge> badges, ISystemNode node, boolean mainNode) {
		SystemNodeBadger badger = node.getInterface(SystemNodeBadger.class, IInterfaceContext.Route.THIS);
		if (badger == null)
			return;
		
		for (IBadgeFactory factory : badger.badgeFactories) {
			List<ISystemNodeBadge> badgeList = factory.getBadges(node);
			if (badgeList == null)
				continue;		
			for (ISystemNodeBadge badge : badgeList) {
				// getFlags() must be non-null for badges from other group nodes; flags are not
				// read on the main node.
				if (!mainNode && badge.getFlags().contains(ISystemNodeBadge.Flag.LOCAL_BADGE))
					continue;		
				badges.add(badge);	
			}
		}
	}

	static class BadgeComparator implements Comparator<ISystemNodeBadge> {

		public int compare(ISystemNodeBadge o1, ISystemNodeBadge o2) {
			
			// * Level (higher level is first)
			// * Presence of icon (icons are first)
			// * Presence of text (text is first)
			// * Text (if both have text)
			
			// First, order by level
			int rc = o2.getLevel().intValue() - o1.getLevel().intValue();  
			
			// If levels are the same, then we pick the one with an icon
			if (rc == 0) {
				boolean hasBadge1 = o1.getBadge() != null;
				boolean hasBadge2 = o2.getBadge() != null;
				
				if (hasBadge1 != hasBadge2) {
					rc = hasBadge1 ? -1 : 1;
				}
			}
			
			// If both have the same level and icon presence, pick the text one
			if (rc == 0) {
				if (o1.getText() == null) {
					// A badge without text sorts after one with text.
					rc = o2.getText() == null ? 0 : 1;
				} else if (o2.getText() == null) {
					rc = -1;
				} else {
					// Uses String natural order, which is case-sensitive.
					rc = o1.getText().compareTo(o2.getText());
				}
			}
			
			return rc;
		}
	}

	private static final BadgeComparator badgeComparator = new BadgeComparator(); 
	/**
	 * Factories belong to this node only; they are added through addBadgeFactory.
	 */
	private final List<IBadgeFactory> badgeFactories = new ArrayList<IBadgeFactory>();
}
