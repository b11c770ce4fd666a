/*
 * Keeps a device's match result and a message, where later updates can only raise the severity; an
 * update at the same result appends to the message, and a change of result drops the old message.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.designs.core.IDesign;

public class DeviceMatch implements IDesign.IDeviceMatch {
	private IDesign.MatchResult match;
	private String message;

	public DeviceMatch(IDesign.MatchResult match) {
		this(match, null);
	}

	public DeviceMatch(IDesign.MatchResult match, String message) {
		this.match = match;
		this.message = message;
	}

	public void update(IDesign.MatchResult match) {
		update(match, null);
	}

	/**
	 * Example: MAYBE with "a", then update(MAYBE, "b") gives "a, b"; then update(NO, "c") gives NO
	 * with just "c".
	 */
	public void update(IDesign.MatchResult match, String format, Object ... args) {
		if (match != this.match) {
			if (!moreSevere(match, this.match))
				return;

			this.match = match;
			message = null;
		}

		String extra = format != null ? String.format(format, args) : null;

		if (message == null) {
			message = extra;
		} else if (extra != null) {
			message = message + ", " + extra;
		}
	}

	/**
	 * Ranks NEVER above NO above MAYBE above YES; an update to YES or any other value never wins.
	 */
	private static boolean moreSevere(IDesign.MatchResult update, IDesign.MatchResult exist) {
		// Update only more severe cases
		switch (update) {
		case NEVER:
			return true;
		case NO:
			return exist != IDesign.MatchResult.NEVER;
		case MAYBE:
			return exist == IDesign.MatchResult.YES;
		default:
			return false;
		}
	}

	@Override
	public  IDesign.MatchResult getDeviceMatch() {
		return match;
	}

	@Override
	public  String getMessage() {
		// When no message has been set, the result's enum name is returned instead.
		return message != null ? message : match.name();
	}

}
