/*
 * Exposes the debug side of the JTAG PHY as a channel that opens its own DR access when
 * constructed, with reset either permitted or refused. Each query takes the DR lock, reads the
 * debug DR once and releases the lock before returning one of its flags. loop and resetSystem
 * first read the loopback offset under the same lock.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagDebugChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.nio.ByteBuffer;

public class JtagDebugChannel extends BaseChannel implements IJtagDebugChannel{

	private final ISystemNode node;
	private final boolean allowReset;
	private final JtagPhyDrAccess phyDrAccess;
	
	JtagDebugChannel( ISystemNode node, boolean allowReset ) throws Exception {
		super( null );
		this.node = node;
		this.allowReset = allowReset;
		phyDrAccess = new JtagPhyDrAccess( node );
		// DR access is opened here, so a newly created channel is ready for use, and closing it
		// goes through doClose.
		phyDrAccess.openDrAccess( allowReset, false );
	}

	@Override
	protected void doClose( Exception exception ) {
		try {
			// Close failures are swallowed, so a failing close does not pass an exception on to
			// the caller.
			phyDrAccess.closeDrAccess( exception );
		} catch( Exception e ) {
			// failures while closing are ignored
		}
	}

	/******************************************************************
	 * Service interface methods
	 ******************************************************************/

	@Override
	public boolean isClockRunning() throws Exception {
		phyDrAccess.lockDrAccess();
		IJtagPhyDrAccess.DebugDr debugDr;
		try {
			debugDr = phyDrAccess.accessDebugDr();
		} finally {
			phyDrAccess.unlockDrAccess();
		}
		return debugDr.getClockSense();
	}

	@Override
	public boolean sampleClock() throws Exception {
		phyDrAccess.lockDrAccess();
		IJtagPhyDrAccess.DebugDr debugDr;
		try {
			debugDr = phyDrAccess.accessDebugDr();
		} finally {
			phyDrAccess.unlockDrAccess();
		}
		return debugDr.getClockToSample();
	}

	@Override
	public boolean sampleReset() throws Exception {
		phyDrAccess.lockDrAccess();
		IJtagPhyDrAccess.DebugDr debugDr;
		try {
			debugDr = phyDrAccess.accessDebugDr();
		} finally {
			phyDrAccess.unlockDrAccess();
		}
		return debugDr.getResetToSample();
	}

	@Override
	public ByteBuffer loop( ByteBuffer loopPattern ) throws Exception {
		phyDrAccess.lockDrAccess();
		try {
			int patternSize = loopPattern.remaining();
			int offset = phyDrAccess.accessLoopbackDrForOffset();
			ByteBuffer read = phyDrAccess.accessLoopbackDr( loopPattern, offset );
			// The captured bytes are flipped for reading, then shifted one bit offset + 1 times;
			// an offset of 2 gives 3 shifts. The limit is then cut to the pattern's length, so the
			// caller gets back as many bytes as it sent.
			read.flip();
			for( int i = 0; i < offset + 1; i++ ) {
				JtagPhyDrAccess.shiftBufferOneBit( read );
			}
			read.rewind();
			read.limit( patternSize );
			return read;
		} finally {
			phyDrAccess.unlockDrAccess();
		}
	}

	@Override
	public void resetSystem() throws Exception {
		// Without reset permission, no DR access is made and the call throws.
		if( allowReset ) {
			phyDrAccess.lockDrAccess();
			try {
				int offset = phyDrAccess.accessLoopbackDrForOffset();
				phyDrAccess.accessControlDr( new IJtagPhyDrAccess.ControlDr( offset, true, true ) );
			} finally {
				phyDrAccess.unlockDrAccess();
			}
		} else {
			throw new Exception( "The channel is not allowed to request reset" );
		}
	}


}
