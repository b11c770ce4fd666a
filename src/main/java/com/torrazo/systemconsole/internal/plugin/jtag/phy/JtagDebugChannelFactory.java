/*
 * Builds debug channels for one node, and each channel opens its own DR access.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagDebugChannel;
import com.torrazo.systemconsole.core.services.IJtagDebugChannelFactory;

import java.util.List;

public class JtagDebugChannelFactory implements IJtagDebugChannelFactory {

	private ISystemNode node;

	public JtagDebugChannelFactory( ISystemNode node ){
		this.node = node;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final synchronized IJtagDebugChannel create( List<JtagDebugClaim> claims ) throws Exception {
		// Reset is allowed if any claim allows it, and an empty list gives a channel without
		// reset; for example, claims of false and true give allowReset true. Calls are
		// synchronized, so channels are created one at a time.
		boolean allowReset = false;
		for( JtagDebugClaim claim : claims ) {
			if( claim.isAllowReset() ) {
				allowReset = true;
			}
		}
		JtagDebugChannel channel = new JtagDebugChannel( node, allowReset );
		return channel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<IJtagDebugChannel> getFlavour(){
		return IJtagDebugChannel.class;
	}

}
