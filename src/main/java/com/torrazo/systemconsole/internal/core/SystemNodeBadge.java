/*
 * Immutable badge value that holds a log level, a text, an optional icon and a read-only set of
 * flags; the constructor without an icon leaves it null.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.internal.core.SystemNodeBadger.ISystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger.ISystemNodeBadge.Flag;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.Icon;

public class SystemNodeBadge implements ISystemNodeBadge {
	private final Level level;
	private final String text;
	private final Icon badge;
	private final Set<Flag> flags;

	public SystemNodeBadge(Level level, String text, Flag... flags) {
		this(level, text, null, flags);
	}

	public SystemNodeBadge(Level level, String text, Icon badge, Flag... flags) {
		this.level = level;
		this.text = text;
		this.badge = badge;
		this.flags = unmodifiableFlags(flags);
	}

	private static Set<Flag> unmodifiableFlags(Flag[] flags) {
		if (flags == null || flags.length == 0)
			return Collections.<Flag>emptySet();

		// EnumSet.of needs a first element plus the rest; passing the whole array again as the
		// rest is harmless because the set ignores the repeated first entry. Passing no flags
		// gives the shared empty set.
		return Collections.unmodifiableSet(EnumSet.<Flag>of(flags[0], flags));
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public Icon getBadge() {
		return badge;
	}

	@Override
	public Set<Flag> getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Renders, for example, "WARNING: disk low (icon) LOCAL_BADGE", with the flags in enum
		// order.
		sb.append(String.format("%s: %s", level.getName(), text));
		if (badge != null)
			sb.append(" (icon)");
		for (Flag flag : flags)
			sb.append(' ').append(flag.name());

		return sb.toString();
	}
}
