/*
 * Carries arbitrary bytes over a JTAG PHY by pairing two in-memory pipes with a background Spinner
 * thread. Opening the driver opens DR access, initializes it under its lock and records the
 * offset, then starts the Spinner. Callers write into the outbound pipe through getOutput and read
 * from the inbound pipe through getInput. Each Spinner pass takes encoded bytes from the outbound
 * pipe, shifts a full buffer through the data DR while holding the DR lock, and feeds the captured
 * bytes to the inbound pipe, sleeping after any pass that moved nothing. Closing stops the Spinner
 * before it closes DR access.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  The JtagByteStreamService allows for transmission of arbitrary byte data
 *  over the JTAG phy interface.
 *
 */
public class JtagByteStreamService extends BaseByteStreamChannelFactory implements IByteStreamChannelFactory {

	/**
	 * DR access is built on this node, and closeDriver logs its failures through this node's
	 * logger.
	 */
	private final ISystemNode sldNode;
	/**
	 * Used only for the open log message and for the Spinner's logger lookup.
	 */
	private final ISystemNode phyNode;
	private final JtagPhyDrAccess phyAccess;

	/**
	 * Size of the byte array shifted on every round trip, as passed to createSpinner.
	 */
	final static int MIN_JTAG_ROUNDTRIP_LENGTH = 1024;

	/**
	 * The fourth ChannelBusyException in a row ends the stream; the first three only skip a pass.
	 */
	final static int MAX_CONSECUTIVE_CHANNEL_BUSY_EXCEPTION = 4;

	// pause 20ms between JTAG round trips if no traffic
	final static int DEFAULT_POLL_RATE = 20;

	private Spinner spinner;
	private int _offset;
	private int downstreamFifoSize;
	private int upstreamFifoSize;

	public JtagByteStreamService( ISystemNode sldNode, ISystemNode phyNode ) {
		this.phyNode = phyNode;
		this.sldNode = sldNode;
		this.phyAccess = new JtagPhyDrAccess( sldNode );
	}

	/**
	 * Uses the same node as SLD and phy node, with the given DR access.
	 * @param node
	 * @param phyAccess
	 */
	protected JtagByteStreamService( ISystemNode node, JtagPhyDrAccess phyAccess ) {
		this.phyNode = node;
		this.sldNode = node;
		this.phyAccess = phyAccess;
	}

	/**
	 * Subclasses can override this to supply a Spinner with other sizes; 250 is passed to both
	 * pipes as their second size argument.
	 */
	protected Spinner createSpinner() throws Exception {
		return(new Spinner( MIN_JTAG_ROUNDTRIP_LENGTH, 250 ) );
	}
	
	@Override
	protected void openDriver() throws Exception {
		phyAccess.openDrAccess( false, true );

		// Initialization runs under the DR lock, and the finally releases the lock even when
		// initDrAccess throws, so the Spinner can take it later.
		phyAccess.lockDrAccess();
		try {
			phyAccess.initDrAccess();
		}
		finally {
			phyAccess.unlockDrAccess();
		}
		
		setOffset( phyAccess.getOffset() );
		this.downstreamFifoSize = phyAccess.getDownstreamFifoSize();
		this.upstreamFifoSize = phyAccess.getUpstreamFifoSize();
		spinner = createSpinner();
		spinner.start();
		Logger logger = Logger.getLogger( "com.torrazo.debug.core" );
		logger.log( Level.INFO, "JTAG PHY: " + phyNode.getName() + " opened. Thread: " + Thread.currentThread().getId() );
	}

	@Override
	protected void closeDriver() {
		// The Spinner is asked to finish and is waited on before DR access is closed; clearing it
		// makes getInput and getOutput report the service as closed.
		spinner.shutdown();
		spinner = null;
		try {
			phyAccess.closeDrAccess( null );
		}
		
		catch ( Exception e ) {
			// Falls back to the anonymous logger when the node offers none.
			Logger l = sldNode.getInterface( Logger.class );
			if( l == null ) {
				l = Logger.getAnonymousLogger();
			}
			l.log( Level.SEVERE, e.getMessage(), e );
		}
	}

	@Override
	public OutputStream getOutput() throws Exception {
		// Null before openDriver and again after closeDriver.
		if( spinner == null ) {
			throw(new Exception( "JTAG bytestream service is closed" ) );
		}
		OutputStream os = spinner.getOutput();
		return( os );
	}

	@Override
	public InputStream getInput() throws Exception {
		if( spinner == null ) {
			throw(new Exception( "JTAG bytestream service is closed" ) );
		}
		InputStream is = spinner.getInput();
		return( is );
	}

	public void setOffset( int offset ) {
		this._offset = offset;
	}

	public int getOffset() {
		return( _offset );
	}

	/**
	 *  Separate thread that spins and pushes bytes to and from the JTAG phy.
	 *
	 */
	protected class Spinner extends Thread {
		private byte[] buff;
		private JTAGPhy.IdleDecoderPipe inbound;
		private JTAGPhy.IdleEncoderPipe outbound;
		private volatile boolean quit = false;
		/**
		 * Stays false after a failed DR access, so the next pass resends the same buffer instead
		 * of pulling fresh bytes from the outbound pipe.
		 */
		private boolean bufferConsumed = true;
		private int consecutiveChannelBusyCount;

		/**
		 * 
		 * @param buffSize
		 * @param maxBuff
		 * @throws IOException
		 */
		public Spinner( int buffSize, int maxBuff ) throws IOException {
			this.setName( "JTAG Bytestream Service Spinner" );
			buff = new byte[buffSize];

			outbound = new JTAGPhy.IdleEncoderPipe( buffSize, maxBuff, false );
			inbound = new JTAGPhy.IdleDecoderPipe( buffSize, maxBuff );
		}

		public OutputStream getOutput() throws Exception{
			return outbound.getSource();
		}

		public InputStream getInput() throws Exception{
			return inbound.getSink();
		}

		JTAGPhy.IdleEncoderPipe getIdleEncoder() {
			return outbound;
		}

		@Override
		public void run() {
			int remaining = 0;
			 // Once quit is set, the loop keeps running while the outbound sink still reports
			 // bytes, so queued writes are sent before the thread ends; remaining is refreshed on
			 // each pass.
			 while( !quit || (remaining > 0 ) ) {
				try {
					// do roundtrip with jtag, then rate limit if nothing was transferred
					int xfer = doJtagRoundtrip();
					remaining = outbound.getSink().available();
					int pollDelay = getPollRate( xfer );
					if ( pollDelay > 0 ) {
						Thread.sleep( pollDelay );
					}
				}

				catch ( InterruptedException ie ) {
					// forced shutdown
					break;
				}

				catch ( Throwable t ) {
					// Any other failure is logged, and the same IOException is pushed into both
					// pipes so that readers and writers see the error, before forceClose is
					// called.
					Logger l = phyNode.getInterface( Logger.class );
					if( l == null ) {
						l = Logger.getAnonymousLogger();
					}
					String msg = t.getLocalizedMessage();
					l.log( Level.SEVERE, msg, t );
					IOException ioe = new IOException( msg );
					inbound.injectException( ioe );
					outbound.injectException( ioe );
					forceClose();
				}
			}
		}

		/**
		 * Example: a round trip that moved 0 bytes yields a 20 ms sleep; any other count yields
		 * none.
		 */
		protected int getPollRate( int xferSize ) {
			if( xferSize == 0 ) {
				return( DEFAULT_POLL_RATE );
			}
			else {
				return( 0 );
			}
		}

		//-----------------------------------------------------------------

		public void shutdown() {
			quit = true;
			try {
				//thread will finish processing any outstanding data
				// before terminating
				join( 1000 );
				// After up to one second the thread is interrupted, which breaks run out of its
				// sleep.
				if ( isAlive() ) {
					interrupt();
				}
			}
			catch ( InterruptedException ie ) {
				// If the caller is interrupted while it waits, the Spinner is interrupted at once.
				interrupt();
			}
		}
		//-----------------------------------------------------------------

		protected int doJtagRoundtrip() throws IOException {
			int encodedDataBytes = 0;
			// only refill buff if it has been consumed
			if( bufferConsumed ) {
				encodedDataBytes = outbound.fillOutboundBuffer( buff );
				bufferConsumed = false;
			}

			byte[] loopCaptureData = null;

			try {
				phyAccess.lockDrAccess();

				try {

					// normal bytestream mode
					ByteBuffer write = ByteBuffer.wrap( buff );
					// buff wraps the whole array, so every round trip shifts its full length, 1024
					// bytes from createSpinner, whatever fillOutboundBuffer wrote.
					int length = write.remaining();
					int header = JtagPhyDrAccess.constructHeader(length, length, length);
					IJtagPhyDrAccess.DataDr downstreamDataDr = new IJtagPhyDrAccess.DataDr( header, write );
					IJtagPhyDrAccess.DataDr upstreamDataDr =
					    phyAccess.accessDataDr( downstreamDataDr, false);

					ByteBuffer read = upstreamDataDr.getData();
					loopCaptureData = new byte[ read.remaining() ];
					// The captured bytes are copied out before the lock is released.
					read.get( loopCaptureData );

					// Reached only when the DR access succeeded, so the buffer counts as sent and
					// the busy streak restarts.
					bufferConsumed = true;
					consecutiveChannelBusyCount = 0;
				}

				finally {
					phyAccess.unlockDrAccess();
				}
			}
			catch( ChannelBusyException cbe ) {
				++consecutiveChannelBusyCount;

				// if we miss MAX_CONSECUTIVE_CHANNEL_BUSY_EXCEPTION polls in a row, fail.
				if( consecutiveChannelBusyCount < MAX_CONSECUTIVE_CHANNEL_BUSY_EXCEPTION ) {
					return(0);
				}
				throw( new IOException( "JTAG Phy DR access failure: " + cbe.getMessage() ) );
			}
			catch ( Exception e ) {
				// The IOException reaches run, which fails both pipes.
				throw( new IOException( "JTAG Phy DR access failure: " + e.getMessage() ) );
			}

			// use any received data to try to fill inbound buffer.
			encodedDataBytes += inbound.receiveInboundBuffer( loopCaptureData );

			return( encodedDataBytes );
		}
	}
}
