package com.torrazo.systemconsole.driver;

import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.core.services.IDebugMarker;

import java.util.List;

/**
 * A driver that gives channels of type PT (claims PC) over one shared base channel BT (claims BC).
 */
public interface IDriverChannelProvider<BT extends IChannel, BC extends IClaim, PT extends IChannel, PC extends IClaim> {
	/** The claims used when a channel is created with none. */
	List<PC> defaultClaims();

	/** The base claims that the given driver claims need. */
	List<BC> makeBaseClaims(List<PC> claims);

	/** The base node's marker, given before each setup. */
	void provideDebugMarker(IDebugMarker marker);

	/** Called when the base channel is opened, before the first driver channel is used. */
	void setup(BT channel) throws Exception;

	/** Called when the last driver channel closes; the base channel is closed afterwards. */
	void teardown();
}
