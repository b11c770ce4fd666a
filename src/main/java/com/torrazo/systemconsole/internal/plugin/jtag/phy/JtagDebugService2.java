/*
 * Serves the legacy IJTAGDebug calls through one shared debug channel. The constructor registers a
 * JtagDebugChannelFactory on the node, and that factory builds the channel lazily when the service
 * is opened. Open and close calls adjust counters, and the channel is closed only once both counts
 * drop to zero. The sampling, loop and reset calls forward to the channel; on failure they log the
 * message and return 0, null or nothing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagDebugChannel;
import com.torrazo.systemconsole.core.services.IJtagDebugChannelFactory;
import com.torrazo.systemconsole.internal.core.ChannelService;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.logging.Logger;

public class JtagDebugService2 extends ChannelService implements IJTAGDebug{

	private IJtagDebugChannelFactory factory;
	private IJtagDebugChannel channel;
	private ISystemNode node;
	/**
	 * Counts openService calls not yet matched by closeService.
	 */
	private int legacyOpens;
	private int channelOpens;

	public JtagDebugService2( ISystemNode node ){
		super( node );
		this.node = node;
		factory = new JtagDebugChannelFactory( node );
		this.node.putInterface( IJtagDebugChannelFactory.class, factory );
	}



	/******************************************************************
	 * Service interface methods
	 ******************************************************************/

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#isClockRunning()
	 */
	@Override
	public boolean isClockRunning() throws Exception {
		return channel.isClockRunning();
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#sampleClock()
	 */
	@Override
	public int sampleClock() {
		// A failed sample is logged and reported as 0, the same value as an unset signal.
		int clockSampled = 0;
		try {
			clockSampled = ( channel.sampleClock() ? 1 : 0 );
		} catch ( Exception e ) {
			Logger l = node.getInterface( Logger.class );
			l.severe( e.getMessage() );
		}
		return clockSampled;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#sampleReset()
	 */
	@Override
	public int sampleReset() {
		int resetSampled = 0;
		try {
			resetSampled = ( channel.sampleReset() ? 1 : 0 );
		} catch ( Exception e ) {
			Logger l = node.getInterface( Logger.class );
			l.severe( e.getMessage() );
		}
		return resetSampled;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#loop(java.nio.ByteBuffer)
	 */
	@Override
	public ByteBuffer loop( ByteBuffer loopPattern ) {
		ByteBuffer read = null;
		try {
			read = channel.loop( loopPattern );
		} catch ( Exception e ) {
			Logger l = node.getInterface( Logger.class );
			l.severe( e.getMessage() );
		}
		return read;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#resetSystem()
	 */
	@Override
	public void resetSystem() {
		try {
			channel.resetSystem();
		} catch ( Exception e ) {
			Logger l = node.getInterface( Logger.class );
			l.severe( e.getMessage() );
		}
	}

	/******************************************************************
	 * Channel based service interface
	 ******************************************************************/

	@Override
	protected synchronized void openService() throws Exception {
		// Example: two opens raise the count to 2 and create the channel once; the first close
		// leaves it open, and the second closes it and clears the field.
		legacyOpens++;
		openIfNecessary();
	}

	private void openIfNecessary() throws Exception {
		if(channel == null)
			if( legacyOpens != 0 || channelOpens != 0 ) {
				// The single claim is built with true; the factory grants reset only when a claim
				// reports isAllowReset, and resetSystem needs that permission.
				channel = factory.create( Collections.singletonList( new IJtagDebugChannelFactory.JtagDebugClaim( true ) ) );
			}
	}

	@Override
	protected synchronized void closeService()  {
		legacyOpens--;
		closeIfUnused();
	}

	synchronized void closeChannel() {
		channelOpens--;
		closeIfUnused();
	}

	private void closeIfUnused() {
		// While either count is still positive, the channel stays open.
		if( ( legacyOpens > 0 ) || ( channelOpens > 0 ) ) {
			return;
		}
		if( channel != null ) {
			channel.close();
			// Cleared so that the next open creates a fresh channel.
			channel = null;
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return IJTAGDebug.class;
	}

}
