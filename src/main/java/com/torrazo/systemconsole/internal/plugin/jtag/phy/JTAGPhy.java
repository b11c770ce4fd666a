package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Byte stream channel over a JTAG SLD node, using idle-character encoding.
 */
@SuppressWarnings("restriction")
public class JTAGPhy extends BaseByteStreamChannelFactory implements IByteStreamChannelFactory {

	/**
	 * Both markers are below 128, so comparing them with an unsigned int byte value, as
	 * receiveInboundBuffer does, matches.
	 */
	public static final Byte IDLE_CHARACTER = (byte) 74;
	public static final Byte ESCAPE_CHARACTER = (byte) 77;

	public final static int JTAG_PHY_ID = 132;
	public final static int ALTERA_MFG_ID = 110;
	public final static int NODE_VERSION = 0;

	public static final int NORMAL_MODE = 0x0;
	public static final int LOOPBACK_MODE = 0x1;
	public static final int CLOCK_DEBUG = 0x2;
	public static final int DISCOVERY_MODE = 0x3;

	static final int DEFAULT_POLL_RATE = 0;

	private final ISystemNode sldNode;
	private final ISystemNode phyNode;
	private Spinner spinner;
	private IJtagChannel sld;

	public JTAGPhy(ISystemNode sldNode, ISystemNode phyNode) {
		this.sldNode = sldNode;
		this.phyNode = phyNode;
	}

	/**
	 * Overridable constructor for a Spinner
	 *
	 * @return  The Spinner implementation to back this PHY.
	 */
	protected Spinner createSpinner() throws Exception {
		// Each round trip shifts the whole 1024-byte buffer, 8192 bits; 250 goes to both pipes as
		// maxbuffers.
		return new Spinner(1024,250);

	}

	@Override
	protected void openDriver() throws Exception {

		IJtagChannelFactory factory = sldNode.getInterface(IJtagChannelFactory.class);
		if (factory == null) {
			throw new Exception("Unable to obtain IJtagChannelFactory");
		}

		// Only overlay 0 is claimed; every round trip uses NORMAL_MODE.
		sld =  factory.create(Collections.singletonList(new IJtagChannelFactory.JtagClaim(0, true)));

		spinner = createSpinner();
		spinner.start();

		Logger logger = Logger.getLogger("com.torrazo.debug.core");
		logger.log(Level.INFO, "JTAG PHY: " + phyNode.getName() + " opened. Thread: " + Thread.currentThread().getId());
	}

	@Override
	protected void closeDriver() {

		spinner.shutdown();
		spinner = null;

		try {
			if(sld != null){
				sld.close();
			}
		} catch (Exception e) {
			Logger logger = phyNode.getInterface(Logger.class);
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	@Override
	public OutputStream getOutput() throws Exception {

		if (spinner == null) {
			throw new Exception("JTAG Phy is closed");
		}

		return spinner.getOutput();
	}

	@Override
	public InputStream getInput() throws Exception {

		if (spinner == null) {
			throw new Exception("JTAG Phy is closed");
		}

		return spinner.getInput();
	}

	protected class Spinner extends Thread {

		/**
		 * Construct inbound/outbound streams.
		 */
		public Spinner(int jtagBuffSize, int maxBuff) throws IOException {
			setName("JTAGPhy Spinner");

			buff = new byte[jtagBuffSize];
			outbound = new IdleEncoderPipe(jtagBuffSize, maxBuff, true);
			inbound = new IdleDecoderPipe(jtagBuffSize, maxBuff);
		}

		public OutputStream getOutput() throws Exception {
			return outbound.getSource();
		}

		public InputStream getInput() throws Exception {
			return inbound.getSink();
		}

		/**
		 * @return	The IdleEncoderPipe into which outgoing data is enqueued.
		 *
		 */
		IdleEncoderPipe getIdleEncoder() {
			return outbound;
		}

		@Override
		public void run() {
			int remaining = 0;
			
			// After quit is set, the loop keeps running while outbound data remains, so queued
			// bytes are still sent; shutdown interrupts it after one second.
			while (!quit || (0 < remaining) ) {

				try {
					int xfer = doJtagRoundtrip();
					
					// Bytes still waiting to be sent
					remaining = outbound.getSink().available();
					
					// time to sleep
					int pollDelay = getPollRate(xfer);
					if( pollDelay > 0 ){
						Thread.sleep(pollDelay);
					}
				}
				catch (InterruptedException e) {
					break;
				}
				catch (Throwable e) {
					Logger logger = phyNode.getInterface(Logger.class);
					if( null == logger ) {
						logger = Logger.getAnonymousLogger();
					}
					String msg = e.getLocalizedMessage();
					logger.log(Level.SEVERE, msg, e);
					IOException ioe = new IOException(msg);
					// Both streams get the same exception, so clients blocked on reading or
					// writing see the failure.
					inbound.injectException(ioe);
					outbound.injectException(ioe);
					
					// Close the PHY (leaving this Spinner in the lurch)
					forceClose();
				}
			}
		}

		protected int getPollRate(int xferSize) {
			// Both branches return 0 here, so the loop never sleeps unless a subclass overrides
			// this.
			if( 0 == xferSize) {
				return 0;
			}
			return DEFAULT_POLL_RATE;
		}

		public void shutdown() {
			quit = true;
			try {
				join(1000);

				if (isAlive()) {
					interrupt();
				}
			}
			catch (InterruptedException ie) {
				interrupt();
			}
		}

		/**
		 * Execute a total of one iteration of the Jtag-roundtip dance:
		 *
		 * 0. Populate an IN data buffer (if buffer has been consumed).
		 * 1. Write IN data
		 * 2. Receive OUT data
		 * 3. Generate client input from OUT data
		 *
		 * @return the number of bytes sent plus received
		 */
		protected int doJtagRoundtrip() throws IOException {

			byte[] loopCaptureData = null;
			int encodedDataBytes = 0;
			
			// Populate with client data and send
			if( bufferConsumed ) {
				// A buffer is refilled only after the previous one was shifted out; if a transfer
				// failed, the same encoded data is sent again next time rather than lost.
				encodedDataBytes = outbound.fillOutboundBuffer(buff);
				bufferConsumed = false;
			}
			
			try {

				synchronized (JNILock.getInstance()) {
					sld.lock(5000);

					try {
						sld.accessOverlay(NORMAL_MODE, false);

						ByteBuffer write = ByteBuffer.wrap(buff);
						ByteBuffer read = ByteBuffer.allocate(buff.length);

						sld.accessDr(buff.length*8, write, read);
						
						loopCaptureData = read.array();
						bufferConsumed = true;
					}
					finally {
						sld.unlock();
					}
				}
			} catch (Exception e) {
				
				/* 
				 * Sort out which errors can be treated as ignorable.
				 */
				if( "SLD_CHAIN_IN_USE".equals(e.getMessage() ) ){
					// A busy chain is not an error: nothing is decoded and the buffer stays
					// pending for retry.
					return 0;
				}
				
				throw new IOException("SLD accessDR failure: " + e.getMessage());
			}
			
			encodedDataBytes += inbound.receiveInboundBuffer(loopCaptureData);

			return encodedDataBytes;
		}

		private byte[] buff;
		private boolean quit = false;
		private IdleDecoderPipe inbound;
		private IdleEncoderPipe outbound;
		private boolean bufferConsumed = true;
	}

	/**
	 * Takes an enqueued output stream and encodes it into outgoing byte packets
	 */
	static class IdleEncoderPipe extends ElasticPipe {

		/**
		 * Wraps the pipe's own source via super, because getSource is overridden to return this
		 * encoder. Field initializers run after the ElasticPipe constructor, so that source exists
		 * here.
		 */
		private ExceptionalOutputStream encoder = new ExceptionalOutputStream(
			new IdleEncoder(super.getSource()));
		
		private final boolean version0;
		
		IdleEncoderPipe(int size, int maxbuffers, boolean version0) throws IOException {
			super(size,maxbuffers);
			this.version0 = version0;
		}

		/**
		 * @return	The OutputStream which data is enqueued to to be batched
		 *
		 */
		@Override
		public OutputStream getSource() {
			return encoder;
		}

		/**
		 * Injects an IOException on the write interface
		 */
		public void injectException( IOException ioe ){
			encoder.injectException(ioe);
		}

		/**
		 * Populates the buffer for one JTAG transfer.
		 * @param buff
		 * 		  	The buffer to fill with encoded data, padded with idle characters.
		 * @return	The number of encoded bytes taken from the queue
		 *
		 */
		public int fillOutboundBuffer(byte[] buff) throws IOException {
			
			int zeroPadding = 4;
			int surroundingIdles = 2;
			/** Enough room for the matching escape */
			int matchingEscapeSpace = 1;
			int endingIdles = 1;

			int nleft;

			if( version0 ){
				buff[0] = 0;
				buff[1] = 0;
				buff[2] = 0;
				buff[3] = 0;
				buff[4] = IDLE_CHARACTER; // IDLE as first preamble char
				// Version 0 layout: four zero bytes, an idle at index 4, data, the escape slot,
				// then the trailing idle. With 1024 bytes, nleft is 1017, data fills 5 to 1021,
				// the slot is 1022 and the idle 1023.
				nleft = (buff.length - zeroPadding - surroundingIdles - matchingEscapeSpace);
			}
			else {
				// Otherwise data starts at 0 and fills up to the escape slot, length minus 2
				// bytes.
				nleft = (buff.length - endingIdles - matchingEscapeSpace);
			}

			InputStream sink = getSink();
			int xfer = 0;
			byte lastCharacter = IDLE_CHARACTER;
			int i = version0 ? 5 : 0;

			while( 0 < nleft ){
				int xferSize = Math.min(nleft, sink.available());
				xfer += xferSize;

				if( 0 < xferSize ){
					sink.read(buff, i, xferSize);
					i += xferSize;
					lastCharacter = buff[i - 1];
					nleft -= xferSize;
					Thread.yield();
					continue;
				}
				
				//Otherwise, we transmit Idle characters to fill the buffer.
				while( nleft-- > 0 ){
					// The post-decrement leaves nleft at -1, which also ends the outer loop.
					buff[i++] = IDLE_CHARACTER;
				}
			}
			
			/*
			 * If the last character is an escape, send its matching byte;
			 * otherwise the slot holds an ignored idle character.
			 */
			if( lastCharacter == ESCAPE_CHARACTER){
				// An escape's partner byte must travel in the same buffer, so one more byte is
				// taken from the queue; it is not counted in the returned total.
				buff[buff.length - 2] = (byte) (0xFF & sink.read());
			}
			else {
				buff[buff.length - 2] = (byte) (0xFF & IDLE_CHARACTER);
			}

			buff[buff.length - 1] = IDLE_CHARACTER; // trailing idle
			
			return xfer;
		}
	}

	/**
	 * Takes the JTAG loop-back response, and decodes it into a response stream for clients.
	 *
	 * @see #getSink()
	 */
	static class IdleDecoderPipe extends ElasticPipe {

		/**
		 * The enclosed IdleDecoder unpacks the data delivered to the OutputStream into the InputStream provided
		 */
		private ExceptionalInputStream decoder = new ExceptionalInputStream(
			 new IdleDecoder(super.getSink()));

		/**
		 * As with the encoder, the decoder wraps super.getSink(), since getSink is overridden to
		 * return the decoder.
		 */
		public IdleDecoderPipe(int size, int maxbuffers) throws IOException {
			super(size, maxbuffers);
		}

		/**
		 * @return The InputStream from which client responses can be read.
		 *
		 * @see #receiveInboundBuffer(byte[])
		 */
		@Override
		public InputStream getSink() {
			return decoder;
		}

		/**
		 * Injects an IOException on the read interface
		 */
		public void injectException( IOException ioe ){
			decoder.injectException(ioe);
		}

		/**
		 * Passes every non-idle byte of the JTAG response buffer on to the
		 * pipe.
		 *
		 * @return the number of bytes passed on
		 */
		public int receiveInboundBuffer(byte[] buff) throws IOException{

			OutputStream source = getSource();
			int xferCount = 0;

			for( int i = 0; i < buff.length; ++i ){
				int b = buff[i] & 0xff;
				// Idles are padding and are dropped; every other byte, escapes included, is
				// written into the pipe for the IdleDecoder.
				if( b != IDLE_CHARACTER ){
					source.write(b);
					++xferCount;
				}
			}
			source.flush();

			return xferCount;
		}
	}
}
