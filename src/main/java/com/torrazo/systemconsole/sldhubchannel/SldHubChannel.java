/*
 * Turns JTAG IR, DR, overlay and idle operations for one hub node into Request sequences. These
 * are queued in a shared RequestResponse rather than sent at once. Each access call first checks
 * that the calling thread holds the Lock, and returns early, or returns the stall future, when the
 * helper reports a stall. flush, run from unlock, packs all queued requests into one buffer,
 * issues a single executeCommand on the debug channel and hands that future to every Response so
 * each can take its own byte range. DR shifts over 32768 bits go through a separate sectioned
 * path, and watchDr polls a DR read through a WatchFuture until the masked value stops matching.
 */
package com.torrazo.systemconsole.sldhubchannel;

import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.JtagChannelHelper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SldHubChannel extends BaseChannel implements IJtagChannel
{
	
	/**
	 * Consulted by isClaimed for overlays claimed elsewhere, and told in doClose to close this
	 * channel.
	 */
	private final SldHubChannelFactory factory;
	
	/**
	 * Returns the one weak reference made in the constructor, so holders do not keep this channel
	 * from being garbage collected.
	 */
	WeakReference< SldHubChannel > getRef()
	{
		return ref;
	}	
	
	private final IDebugChannel channel;
	private final int channelNumber;
	/**
	 * doClose waits on each future polled from this queue before closing.
	 */
	private final Queue< Future< ByteBuffer > > inFlight = new ConcurrentLinkedQueue< Future< ByteBuffer > >();
	/**
	 * Width of the overlay register that accessOverlay shifts; 0 when built by the three-argument
	 * constructor.
	 */
	private final int numShiftBits;
	/**
	 * Bit position at which nodeIndex is ORed into an overlay instruction.
	 */
	private final int numIrBits;
	
	/**
	 * When false, log prints nothing; disableLog and restoreLog save and restore it so only the
	 * outer call of a delegating pair logs.
	 */
	private boolean doLog = false;
	/**
	 * Only the thread holding this lock may queue requests; every access method calls checkLocked.
	 */
	private final Lock lock;
	private final int nodeIndex;
	private boolean saveLog;
	/**
	 * Overlay instructions, already carrying the node index, that this channel may use; an entry
	 * of -1 admits any instruction the factory reports as unclaimed.
	 */
	private Set< Integer > allocatedOverlays;
	/**
	 * Most recent watch; lock and watchDr cancel it when they can.
	 */
	private WatchFuture outstandingWatch;
	/**
	 * Requests and their Responses queued by queueRequest and not yet sent; emptied by flush.
	 */
	private final RequestResponse pendingRequestResponse;
	
	static final int MFG_ID = 110;
	static final int TYPE_CODE = 259; 
    private final WeakReference<SldHubChannel> ref;
    private final JtagChannelHelper helper;
	
	/**
	 * Leaves numShiftBits and numIrBits at 0 and allocatedOverlays unset; both constructors fix
	 * channelNumber at 0.
	 */
	SldHubChannel(SldHubChannelFactory factory, IDebugChannel channel, int nodeIndex)
	{
		super(channel);
	    helper = new JtagChannelHelper(this);
		this.factory = factory;
	    ref = new WeakReference<SldHubChannel>(this);
	    
		this.channel = channel;
		this.channelNumber = 0;
		this.nodeIndex = nodeIndex;
		
		this.lock = new Lock();
		this.numShiftBits = 0;
		this.numIrBits = 0;
		this.pendingRequestResponse = new RequestResponse(this);
	}

	/**
	 * Used when overlay geometry is known: numIrBits places the node index and numShiftBits sets
	 * the overlay width.
	 */
	SldHubChannel(SldHubChannelFactory factory, IDebugChannel channel, int nodeIndex, int numShiftBits, int numIrBits, Set<Integer> allocatedOverlays)
	{
		super(channel);
	    helper = new JtagChannelHelper(this);
		this.factory = factory;
	    ref = new WeakReference<SldHubChannel>(this);
	    
		this.channel = channel;
		this.channelNumber = 0;
		this.nodeIndex = nodeIndex;
		
		this.lock = new Lock();
		this.numShiftBits = numShiftBits;
		this.numIrBits = numIrBits;
		this.allocatedOverlays = allocatedOverlays;
		this.pendingRequestResponse = new RequestResponse(this);
	}
	
	private void print(String caption, ByteBuffer b)
	{
		System.out.print(caption);
		print(b);
	}
	
	private void print(ByteBuffer b)
	{
		System.out.println(format(b) + "\n");
	}
	
	/**
	 * Renders the bytes from position to limit as " %02x" pairs without moving the position, e.g.
	 * bytes 0x0a, 0xff give " 0a ff". Buffers without an array are read with absolute get.
	 */
	private String format(ByteBuffer b)
	{
		String str = "";
		
		if(b == null)
			return "null";
		
		if(!b.hasArray()) {
			for(int i = b.position(); i < b.limit(); ++i)
				str += String.format(" %02x", b.get(i));
			return str;
		}
		
		byte data[] = b.array();
		for(int i = b.position(); i < b.limit(); ++i)
			str += String.format(" %02x", data[i]);
			
		return str;
	}
	
	private void restoreLog()
	{
		doLog = saveLog;
	}
	
	/**
	 * Calls must pair with restoreLog; a second disableLog before the restore would overwrite the
	 * saved value with false.
	 */
	private void disableLog()
	{
		saveLog = doLog;
		doLog = false;
	}
	
	private void log(String msg)
	{
		if(doLog)
			System.out.println("log: " + msg);
	}
	
	/**
	 * A cancellable watch is cancelled before waiting, because the watch reissues DR reads that
	 * take this same lock. timeout is in milliseconds; failing to acquire raises
	 * ChannelBusyException, and a stall is cleared only once the lock is held.
	 */
	@Override
	public void lock(int timeout) throws ChannelException, InterruptedException 
	{
		log(String.format("lock(%d)", timeout));
		
		if ( outstandingWatch != null && outstandingWatch.isCancellable() ) {
			outstandingWatch.cancel( true );
		}
		
		synchronized ( this ) {
		if( !lock.lock(timeout) ) {
			throw new ChannelBusyException("Unable to lock chain");
		}
		
		helper.cancelStall();
		}
	}

	/**
	 * The owner is checked and queued requests are flushed while still locked, so that work
	 * executes before another thread can queue its own.
	 */
	@Override
	public void unlock() throws ChannelException
	{
		log(String.format("unlock()"));
		lock.checkLocked();
		flush();
		lock.unlock();
	}
	
	/**
	 * Returns at once when nothing is queued. prepare fills both lists and the byte counts; the
	 * requests are serialised in order into one buffer and sent with a single executeCommand
	 * expecting numResponseBytes back. Each Response then gets the shared future and get() is
	 * called on it, so flush waits for the reply; failures are printed, not thrown.
	 */
	void flush() throws ChannelException {
		if ( this.pendingRequestResponse.isEmpty() ) return;
		
		List< Request > requests = new ArrayList< Request >();
		List< Response > responses = new ArrayList< Response >();
		
		RequestResponse.RequestResponseCounts counts = this.pendingRequestResponse.prepare( responses, requests );
		
		ByteBuffer buffer = ByteBuffer.allocate( counts.numRequestBytes );
		for(Request r : requests) {
			buffer.put(r.get());
		}
		// Flip so executeCommand reads from 0 up to the bytes just written.
		buffer.flip();
		
		Future< ByteBuffer > pendingData = channel.executeCommand(
				buffer,
				channelNumber,
				false,
				counts.numResponseBytes
		);
		
		for(Response res : responses) {
			res.setPendingData( pendingData );
			try {
				res.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The node index sits above the IR bits: instruction 0x3, nodeIndex 2 and numIrBits 4 give
	 * 0x23, which must be claimed or a ChannelException follows. Returns 0 when stalled or when no
	 * capture is asked for; otherwise it returns the captured bits as an int.
	 */
	@Override
	public int accessOverlay(int instruction, boolean needCapture) throws ChannelException {
		log(String.format("accessOverlay(0x%X, %b)", instruction, needCapture));
	
		final int modifiedInstruction = instruction | (nodeIndex  <<  numIrBits);
		
		if ( !isClaimed( modifiedInstruction ) )
			throw new ChannelException(String.format("instruction %d is not claimed", instruction));
		
		lock.checkLocked();
		
		if(helper.isStalled())
			return 0;

		// Order is little-endian
		ByteBuffer overlay = ByteBuffer.allocate(4);
		// Little-endian puts the lowest 8 instruction bits in byte 0, so bit indexes count from
		// the low end.
		overlay.order(ByteOrder.LITTLE_ENDIAN);
		overlay.putInt(modifiedInstruction);
		overlay.flip();

		// All bits but the last go through a long TDI shift; the last one is sent with SDR2UDR.
		int shiftBitsBeforeSDR2UDR = numShiftBits - 1;

		int lastBitIndex = numShiftBits - 1;
		byte lastBit;
		lastBit = Request.getBit(overlay, lastBitIndex);

		Request[] cmd = null;
		try
		{
			// Four cases, chosen by whether more than one bit is shifted and whether capture is
			// wanted, and each is wrapped in USER1 and USER0 IR writes. With numShiftBits 1 there
			// are 0 bits before SDR2UDR, so only the first or last branch applies.
			if (shiftBitsBeforeSDR2UDR == 0  &&  needCapture == false)
			{
				// Just do instruction-load
				// USER0 -> USER1
				cmd = new Request[4];
				cmd[0] = Request.createFixedIr(Request.Ir.USER1, 0);
				cmd[1] = Request.createRTI2SDR();
				cmd[2] = Request.createSDR2UDR(lastBit, 0);
				cmd[3] = Request.createFixedIr(Request.Ir.USER0, 0);
			}
			else if (shiftBitsBeforeSDR2UDR > 0  &&  needCapture == false)
			{
				// Shift in, but ignore TDO
				// USER0 -> USER1
				cmd = new Request[5];
				cmd[0] = Request.createFixedIr(Request.Ir.USER1, 0);
				cmd[1] = Request.createRTI2SDR();
				cmd[2] = Request.createLongTdi(shiftBitsBeforeSDR2UDR, overlay, 0);
				cmd[3] = Request.createSDR2UDR(lastBit, 0);
				cmd[4] = Request.createFixedIr(Request.Ir.USER0, 0);
			}
			else if (shiftBitsBeforeSDR2UDR > 0  &&  needCapture == true)
			{
				// Shift in, and return shifted-out data
				cmd = new Request[6];
				cmd[0] = Request.createFixedIr(Request.Ir.USER1, 0);
				cmd[1] = Request.createRTI2SDR();
				// Capture covers all numShiftBits cycles, and SDR2UDR asks for the same number of
				// response bits.
				cmd[2] = Request.createWriteTdoCaptureEnableFIFO(numShiftBits, true, true);
				cmd[3] = Request.createLongTdi(shiftBitsBeforeSDR2UDR, overlay, 0);
				cmd[4] = Request.createSDR2UDR(lastBit, numShiftBits);
				cmd[5] = Request.createFixedIr(Request.Ir.USER0, 0);
			}
			else
			{
				// Only a single data bit to shift, captured in SDR2UDR
				// USER0 -> USER1
				cmd = new Request[5];
				cmd[0] = Request.createFixedIr(Request.Ir.USER1, 0);
				cmd[1] = Request.createRTI2SDR();
				cmd[2] = Request.createWriteTdoCaptureEnableFIFO(shiftBitsBeforeSDR2UDR, true, true);
				cmd[3] = Request.createSDR2UDR(lastBit, 1);
				cmd[4] = Request.createFixedIr(Request.Ir.USER0, 0);
			}
		}
		catch (Exception e)
		{
			throw new ChannelException(e.getMessage());
		}

		Response overlayResponse[] = null;
		ByteBuffer read = null;
		try
		{
			// Four bytes, since the result is returned as an int.
			if (needCapture)
				read = ByteBuffer.allocate(4);

			overlayResponse = queueRequest(cmd, read);
		}
		catch (Exception e)
		{
			throw new ChannelException(e.toString());
		}

		if (needCapture)
		{
			ByteBuffer overlayResponseBuffer = null;
			try
			{
				// Waits on the queued command's response, then flips it for reading.
				overlayResponseBuffer = overlayResponse[0].get();
				overlayResponseBuffer.flip();
			}
			catch (Exception e)
			{
				throw new ChannelException(e.toString());
			}

			int responseValue = 0;
			// Bytes are assembled with the first byte read ending up in the high bits. For
			// example, numShiftBits 10 gives 2 bytes, and bytes 0x01, 0x02 give 0x0102.
			int numResponseBytes = (numShiftBits + 7) /8 ;
			for (int i = 0; i < numResponseBytes; ++i)
			{
				responseValue <<= 8;
				responseValue |= overlayResponseBuffer.get() & 0xff;
			}

			return responseValue;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * True for an exact entry, or when the -1 wildcard is present and the factory does not report
	 * the instruction as claimed.
	 */
	private boolean isClaimed( final int modifiedInstruction )
	{
		if ( allocatedOverlays.contains( modifiedInstruction ) ) return true;
			
		if ( allocatedOverlays.contains( -1 ) && !factory.isClaimed( modifiedInstruction ) ) return true;
		
		return false;
	}

	/**
	 * Queues one fixed IR write that expects no response.
	 */
	@Override
	public void accessIr(int instruction) throws ChannelException {
		log(String.format("accessIr(0x%X)", instruction));
		
		lock.checkLocked();
		
		if(helper.isStalled())
			return;

		// Do IR-write
		Request cmd[] = new Request[1];
		cmd[0] = Request.createFixedIr(instruction, 0);
		queueRequest(cmd, null);
	}

	@Override
	public void accessDr(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {
		log("accessDr(" + length + ", "  + write + ", " + read + ")");
		// Zero offsets and a batch of 1.
		accessDr(length, 0, write, 0, read);
	}

	/**
	 * Logs once and then suppresses the inner call's logging. It blocks only when read is given,
	 * since only then is there a response to wait on. An interrupt re-sets the thread's interrupt
	 * flag before it is wrapped.
	 */
	@Override
	public void accessDr(int length, int writeOffset, ByteBuffer write,
			int readOffset, ByteBuffer read) throws ChannelException {
		log("accessDr2(" + length + ", "  + writeOffset + ", " + write +  ", " + readOffset + ", " + read + ")");
		
		disableLog();
		Future< ByteBuffer > response = accessDrAsync(length, writeOffset, write, readOffset, read, 1);
		restoreLog();

		if (read != null) {
			try {
				response.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ChannelException(e.getMessage(), e);
			} catch (ExecutionException e) {
				throw new ChannelException(e.getMessage(), e);
			}
		}
	}

	@Override
	public Future<ByteBuffer> accessDrAsync(int length, ByteBuffer write,
			ByteBuffer read) throws ChannelException {
		
		// mark and reset keep write's position as it was around the logging call.
		if(write != null)
			write.mark();
		log("accessDrAsync(" + length + ", "  + format(write) + ", " + read + ")");
		if(write != null)
			write.reset();

		disableLog();
		Future< ByteBuffer > fut = accessDrAsync(length, 0, write, 0, read, 1);
		restoreLog();		
		
		return fut;
	}

	private UnusedBits unusedBits;
	
	private static final int MAX_LONG_SHIFT_BITS = 8192;
	
	/**
	 * Requests over 32768 bits go to accessDrAsyncLongShift; otherwise the loop runs once and the
	 * section is repeated batch times. Only the final SDR2UDR asks for the combined response bits.
	 */
	@Override
	public Future<ByteBuffer> accessDrAsync(int length, int writeOffset,
			ByteBuffer write, int readOffset, ByteBuffer read, int batch)
					throws ChannelException {
		log("accessDrAsync2(" + length + ", "  + writeOffset + ", " + write +  ", " + readOffset + ", " + read + ", " + batch + ")");
		
		// A read over 32768 bits is rejected only when batch is not 1.
		if(read != null && length > 32768)
		{
			String reason = "";
			if(batch != 1)
				reason += "batch != 1 (is: " + batch + "); ";
			
			if(reason.length() != 0)
				throw new UnsupportedOperationException("Unsupported: response expected && length > 32768 && " + reason);
		}
		
		// CAPTURE is refused when writeOffset is positive or write holds fewer bits per batch than
		// length; e.g. 4 remaining bytes with batch 1 give 32 bits, so length 40 is refused.
		if(this.unusedBits == UnusedBits.CAPTURE && 
				(writeOffset > 0 || (write.remaining() / batch * 8) < length))
		{
			throw new UnsupportedOperationException("UnusedBits.CAPTURE is not supported");
		}

		if(length > 32768)
		{
			return accessDrAsyncLongShift(length, writeOffset, write, readOffset, read);
		}
		else
		{
			// An unaligned readOffset such as 5 captures the whole section and passes 5 to the
			// Response for unpacking. An aligned one such as 16 disables capture for those bits
			// and passes 0.
			int originalReadOffset = readOffset;

			if ( readOffset % 8 != 0 ) { 
				// Unaligned offsets are applied when the response is unpacked
				readOffset = 0;           
			} else { 
				// Aligned offsets are skipped by disabling TDO capture
				originalReadOffset = 0;
			}

			lock.checkLocked();
			
			// While stalled, the stall future is returned instead of queuing anything.
			Future<ByteBuffer> stallFuture = helper.getStallFuture();
			if(stallFuture != null)
				return stallFuture;

			try {
				ArrayList<Request> requests = new ArrayList<Request>();
				int responseBits = 0;

				while (length > 0)
				{
					int thisLength = length;

					if (length > 32768)
					{
						// Shift too long - split it up
						thisLength = 32768;
					}
					length -= thisLength;

					int readBitsPerSection = 0;
					if (read != null)
					{
						// Readback is done in this cycle
						readBitsPerSection = thisLength - readOffset;
					}
					// For example, length 20 with readOffset 8 reads 12 bits, which round up to 2
					// bytes.
					int readBytesPerSection = (readBitsPerSection + 7) / 8;

					for (int batchIndex = 0;  batchIndex < batch;  ++batchIndex)
					{
						if ( read != null ) {
							// Capture is disabled for 3 + readOffset cycles, then enabled for the
							// bits to be read.
							requests.add(Request.createWriteTdoCaptureEnableFIFO(3 + readOffset, false));
							requests.add(Request.createWriteTdoCaptureEnableFIFO(readBitsPerSection, true));
						}
						requests.add(Request.createRTI2SDR());

						// writeOffset bits are shifted as zero TDI in chunks of at most 8192;
						// 10000 gives 8192 then 1808.
						int numZeroBits = writeOffset;
						int numLongShiftCommands = getNumShiftCommands(numZeroBits);
						for(int i = 0; i < numLongShiftCommands; ++i)
						{
							requests.add(Request.createLongShift(limitShiftBits(numZeroBits), 0));
							numZeroBits -= MAX_LONG_SHIFT_BITS;
						}

						// Shift in <thisLength> bits, but leave the top-bit, so that it can be included in SDR2UDR
						int numTdiShiftCommands = getNumShiftCommands(thisLength - writeOffset - 1);
						int sectionLength = thisLength - writeOffset - 1;
						Request thisRequest = null;
						byte lastBit = 0;
						if (write != null)
						{
							// With write null, lastBit stays 0 and the shifts above carry zero
							// TDI.
							lastBit = Request.getBit(write, thisLength - writeOffset - 1);
						}

						for(int cmdsIssued = 0;  cmdsIssued < numTdiShiftCommands;  ++cmdsIssued)
						{
							int thisCmdLength = limitShiftBits(sectionLength);

							thisRequest = write == null ? Request.createLongShift(thisCmdLength, 0) : Request.createLongTdi(thisCmdLength, write, 0);

							requests.add(thisRequest);

							sectionLength -= MAX_LONG_SHIFT_BITS;
						}

						// For example, 17 bits leaves the SDR2UDR bit as the only bit of the third
						// byte. The step applies only after the last section, and only if write
						// has bytes left.
						if ( length <= 0 && write != null && ((thisLength - writeOffset ) % 8) == 1 ) {
							// skip the last byte if we're single bit shifting the end of a byte
							if ( write.remaining() > 0 ) {
								write.get();
							}
						}

						// Check if we are realy lumping responses
						boolean lumpResponses = (batch == 1 && length <= 0) || (batch > 1 && batchIndex == batch -1);

						responseBits += readBytesPerSection * 8;

						// Here we shift out the last data bit
						requests.add(Request.createSDR2UDR(lastBit, lumpResponses ? responseBits : 0));
					}
				}

				// Do a configuration request if no readback is requested, so that the
				// end of command stream is recognised as soon as possible.
				if (read == null)
				{
					requests.add(Request.createConfiguration(Request.Config.RETRIEVE_INFO));
				}

				Request shiftCmd[] = new Request[requests.size()];
				for(int i = 0; i < requests.size(); ++i)
					shiftCmd[i] = requests.get(i);

				// resp[0] belongs to the first queued request that has response bytes.
				Response resp[] = queueRequest(shiftCmd, read, originalReadOffset);

				return resp[0];
			} catch (Exception e) {
				throw new ChannelException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Ceiling division: 8192 gives 1, 8193 gives 2 and 0 gives 0.
	 */
	private static int getNumShiftCommands(int shiftBits)
	{
		return (shiftBits + MAX_LONG_SHIFT_BITS - 1) / MAX_LONG_SHIFT_BITS;
	}
	
	/**
	 * Clamps one shift command to at most 8192 bits.
	 */
	private static int limitShiftBits(int shiftBits)
	{
		if(shiftBits > MAX_LONG_SHIFT_BITS)
			return MAX_LONG_SHIFT_BITS;
		else
			return shiftBits;
	}
	
	/**
	 * A single pass of length bits split into sections of at most 8192 bits. Zero-TDI cycles for
	 * writeOffset and capture-disable cycles for readOffset are taken from the front sections
	 * first.
	 */
	private Future<ByteBuffer> accessDrAsyncLongShift(int length, int writeOffset,
			ByteBuffer write, int readOffset, ByteBuffer read)
					throws ChannelException {
		lock.checkLocked();

		Future<ByteBuffer> stallFuture = helper.getStallFuture();
		if(stallFuture != null)
			return stallFuture;
		
		int originalReadOffset = readOffset;

		if ( readOffset % 8 != 0 ) { 
			// Unaligned offsets are applied when the response is unpacked
			readOffset = 0;           
		} else { 
			// Aligned offsets are skipped by disabling TDO capture
			originalReadOffset = 0;
		}

		
		try {
			ArrayList<Request> requests = new ArrayList<Request>();
			
			byte lastBit = 0;
			if (write != null)
			{
				lastBit = Request.getBit(write, length - writeOffset - 1);
			}

			requests.add(Request.createRTI2SDR());

			// Shift out <length - 1> bits, but leave the top-bit for SDR2UDR
			int shiftBitsRemaining = length - 1;
			int numSections = getNumShiftCommands(shiftBitsRemaining);
			// Holds readOffset after the alignment step, so only aligned offsets disable capture
			// here.
			int disableCyclesRemaining = readOffset;
			int fixedTdiCyclesRemaining = writeOffset;
			int sections = 0;
			
			while(sections < numSections)
			{
				boolean lastShift = (sections == numSections - 1);
				
				int thisSectionLength = limitShiftBits(shiftBitsRemaining);
				if(read != null)
				{
					// Readback is done in this cycle

					// Disable is in chunks of at most MAX_LONG_SHIFT_BITS
					int thisDisableCycles = Math.min(disableCyclesRemaining, MAX_LONG_SHIFT_BITS);
					if(thisDisableCycles > 0)
					{
						disableCyclesRemaining -= thisDisableCycles;
						requests.add(Request.createWriteTdoCaptureEnableFIFO(thisDisableCycles, false));
					}
					
					// Enable is whatever remains
					int thisEnableCycles = thisSectionLength + (lastShift ? 1 : 0) - thisDisableCycles;
					if(thisEnableCycles > 0)
						requests.add(Request.createWriteTdoCaptureEnableFIFO(thisEnableCycles, true));
				}

				if ( write != null ) {
					// Fixed TDI may be (sub)sections of fixed values
					int fixedTdiCycles = Math.min(fixedTdiCyclesRemaining, MAX_LONG_SHIFT_BITS);
					fixedTdiCyclesRemaining -= fixedTdiCycles;
					if(fixedTdiCycles > 0)
						requests.add(Request.createLongShift(fixedTdiCycles, 0));

					// Custom TDI is whatever remains
					int customTdiCycles = thisSectionLength - fixedTdiCycles;
					if(customTdiCycles > 0) {
						requests.add(Request.createLongTdi(customTdiCycles, write, 0));
					}
				} else {
					requests.add(Request.createLongShift(thisSectionLength, 0));
				}

				++sections;
				shiftBitsRemaining -= MAX_LONG_SHIFT_BITS;
			}

			// Here we shift out the last data bit also
			int responseBits = (read == null ? 0 : length - readOffset);
			requests.add(Request.createSDR2UDR(lastBit, responseBits));
			
			// Do a configuration request if no readback is requested, so that the
			// end of command stream is recognised as soon as possible.
			if (read == null)
			{
				requests.add(Request.createConfiguration(Request.Config.RETRIEVE_INFO));
			}
			
			Request shiftCmd[] = new Request[requests.size()];
			for(int i = 0; i < requests.size(); ++i)
				shiftCmd[i] = requests.get(i);

			// For example, 17 bits puts the SDR2UDR bit alone in the third byte of write.
			if ( write != null && ((length - writeOffset) % 8) == 1 ) {
				// Skip the last byte for shifts that are a multiple of 8 plus one bits
				if ( write.remaining() > 0 ) {
					write.get();
				}
			}

			Response resp[] = queueRequest(shiftCmd, read, originalReadOffset);

			return resp[0];
		} catch (Exception e) {
			throw new ChannelException(e.getMessage(), e);
		}
	}

	
	/**
	 * unusedBits is only consulted by the CAPTURE check in accessDrAsync.
	 */
	@Override
	public void setScanFlags(UnusedBits unusedBits, boolean exactLength) {
		// exactLength is ignored
		log("setScanFlags(" + unusedBits + ", " + exactLength + ")");
		this.unusedBits = unusedBits;
	}

	@Override
	public Future<ByteBuffer> accessDrRepeat(int length, int writeOffset,
			ByteBuffer write, int readOffset, ByteBuffer read,
			ByteBuffer successValue, ByteBuffer successMask,
			ByteBuffer failureValue, ByteBuffer failureMask, int timeout,
			RepeatFlag... repeatFlags) throws ChannelException {
		// Only the listed arguments are passed to the helper.
		return helper.accessDrRepeat(length, writeOffset, write, readOffset, read, successValue, successMask, failureValue, failureMask, timeout);
	}

	@Override
	public void cancelStall() {
		helper.cancelStall();
	}

	/**
	 * The move to Run-Test/Idle starts with five TMS ones, which pass through Test-Logic-Reset.
	 */
	@Override
	public void testLogicReset() throws ChannelException {
		// Zero clocks means only the TMS request is queued.
		runTestIdle(0);
	}

	/**
	 * The first request drives 6 TMS bits from 0x1f, five ones then a zero, with TDI 0. The clocks
	 * then follow as long shifts, e.g. 10000 gives 8192 then 1808.
	 */
	@Override
	public void runTestIdle(int clocks) throws ChannelException {
		log("runTestIdle(" + clocks + ")");
		lock.checkLocked();

		if(helper.isStalled())
			return;
		
		try {
			int numLongShifts = getNumShiftCommands(clocks);
				
			int numRequests = 1 + numLongShifts;
			Request[] cmds = new Request[numRequests];

			// Request for Run-Test-Idle
			byte tms[] = { (byte)0x1f };
			byte tdi[] = { (byte)0x00 };
			cmds[0] = Request.createShortTmsTdi(6, ByteBuffer.wrap(tms), ByteBuffer.wrap(tdi), 0);
			
			// Then shift out the number of clocks requested
			int i = 0;
			for(i = 0; i < numLongShifts; ++i)
			{
				int shifts = limitShiftBits(clocks);
				cmds[i + 1] = Request.createLongShift(shifts, 0);
				clocks -= shifts;
			}
			
			queueRequest(cmds, null);
		}
		catch(Exception e)
		{
			throw new ChannelException(e.getMessage(), e);
		}
	}

	/**
	 * Same as the three-argument form with a read offset of 0.
	 */
	Response[] queueRequest(Request[] requests, ByteBuffer read) {
		return queueRequest(requests, read, 0);
	}

	/**
	 * Each request with response bytes gets a Response at the next byte offset in the combined
	 * reply, counted after bytes already pending. For example, 4 pending bytes and requests
	 * needing 0, 2 and 3 bytes give offsets 4 and 6. read's position advances by each count,
	 * clamped to its limit.
	 */
	Response[] queueRequest(Request[] requests, ByteBuffer read, int readOffset) {
		List< Response > responseList = new ArrayList< Response >();
		
		int offset = pendingRequestResponse.getTotalResponseBytes();
		for(Request request : requests) {
			int numResponseBytes = request.getNumResponseBytes();
			
			if(numResponseBytes > 0) {
				responseList.add(new Response( this, Response.ResponseType.Info, offset, numResponseBytes, read, readOffset ));
				
				// add this so repeated comands always pull from the correct offset in the source buffer
				if ( read != null ) {
					int newPosition = read.position() + numResponseBytes;
					if ( newPosition > read.limit() ) { newPosition = read.limit(); }
					read.position( newPosition ); 
				}
				
				offset += numResponseBytes;
			}
		}
		
		Response[] responses = responseList.toArray( new Response[ responseList.size() ] );
		pendingRequestResponse.add( requests, responses );
		return responses; 
	}

	@Override
	public void delay(int microseconds) throws ChannelException {
		log("delay(" + microseconds + ")");
		// Always throws after logging.
		throw new UnsupportedOperationException("delay() is not implemented");
	}
	
	/**
	 * Completes with null once a masked DR read differs from the polarity pattern. Polling happens
	 * only when isDone or push is called, and watchLock guards the outstanding read.
	 */
	static class WatchFuture extends SimpleFuture<Void> {
		Future< ByteBuffer > outstandingAccessDR = null;
		Object watchLock = new Object();
		private final byte watchMaskBytes[];
		private final byte watchPolarityBytes[];
		private final int length;
		private final int writeOffset;
		private final ByteBuffer write;
		private boolean cancelEnabled;
		private final IJtagChannel channel;
		private final int watchOffset;
		
		/**
		 * The first read is issued during construction.
		 */
		WatchFuture( 
				IJtagChannel channel, 
				int length, 
				int writeOffset,
				ByteBuffer write,
				int watchOffset, 
				byte watchPolarityBytes[], 
				byte watchMaskBytes[] 
		) {
			this.channel = channel;
			this.length = length;
			this.writeOffset = writeOffset;
			this.write = write;
			this.watchOffset = watchOffset;
			this.watchPolarityBytes = watchPolarityBytes;
			this.watchMaskBytes = watchMaskBytes;	
			this.cancelEnabled = false;
			
			issueAccessDR();
		}
		
		/**
		 * True when every masked bit of read equals the value; e.g. read 0x05, value 0x04 and mask
		 * 0x01 leave 0x01, so the result is false. Only watchMaskBytes.length bytes are compared.
		 */
		private boolean maskAndCompare( byte read[], byte watchMaskBytes[], byte watchValueBytes[] ) {
			byte maskedRead[] = new byte[ watchMaskBytes.length ];
			for(int i = 0; i < maskedRead.length; ++i) {
				maskedRead[i] = (byte)(0xff & ( ( read[i] ^ watchValueBytes[i] ) & watchMaskBytes[i] ) );
				if ( maskedRead[i] != 0 ) return false;
			}
			
			return true;
		}
		
		/**
		 * Locks the channel for up to 1000 ms and queues a read on a duplicate of write, leaving
		 * write's own position untouched. It then unlocks, which flushes the queue. cancelEnabled
		 * is true only after this succeeds, and failures complete the future exceptionally.
		 */
		private void issueAccessDR() {
			ByteBuffer read = ByteBuffer.allocate( watchMaskBytes.length );
			try {
				this.cancelEnabled = false;
				channel.lock(1000);
				try {
				outstandingAccessDR = channel.accessDrAsync( length, writeOffset, write == null ? null : write.duplicate(), watchOffset, read, 1 );
				} finally {
				channel.unlock();
				}
				this.cancelEnabled = true;
			} catch (ChannelException e) {
				setException(e);
			} catch (InterruptedException e) {
				setException(e);
			}
		}

		boolean isCancellable() {
			synchronized(watchLock) {
				return cancelEnabled;
			}
		}
		
		/**
		 * Returns true only when both the underlying read and this future cancel; a failed read
		 * cancel short-circuits, so super.cancel is not called.
		 */
		@Override
		public boolean cancel( boolean mayInterruptIfRunning ) {
			synchronized(watchLock) {
				boolean cancelResult = false;
				if ( outstandingAccessDR != null ) {
					cancelResult = outstandingAccessDR.cancel(mayInterruptIfRunning);
					outstandingAccessDR = null;
				}
				return cancelResult && super.cancel( mayInterruptIfRunning );
			}
		}
		
		/**
		 * Each isDone call advances the watch through push.
		 */
		@Override
		public boolean isDone() {
			push();
			return super.isDone();			
		}

		/**
		 * If no read is outstanding, one is reissued. If a read has finished, a mismatch completes
		 * the future and a match starts another read; a read still pending leaves everything as
		 * is.
		 */
		@Override
		protected void push() {
			synchronized ( watchLock ) {
				if ( super.isDone() ) return;

				if ( outstandingAccessDR == null ) {
					// we got here after restarting the watch, so issue the dr
					issueAccessDR();
				} else  if ( outstandingAccessDR.isDone() ) {
					ByteBuffer read;
					try {
						read = outstandingAccessDR.get();
						byte readBytes[] = new byte[ read.remaining() ];
						read.get(readBytes);
						if ( !maskAndCompare( readBytes, watchMaskBytes, watchPolarityBytes ) ) {
							set( null );
						} else {
							issueAccessDR();
						}
					} catch (InterruptedException e) {
						setException(e);
					} catch (ExecutionException e) {
						this.setException(e);
					}
				}
			}
		}
	}
	
	@Override
	public Future<Void> watchDr(int length, int writeOffset, ByteBuffer write, int watchOffset,
			ByteBuffer watchPolarity, ByteBuffer watchMask, int intervalMs) throws ChannelException,
			InterruptedException {
		log("watchDr(" + length + ", "  + writeOffset + ", "  + write + ", " + watchOffset + ", " + watchPolarity + ", " + watchMask + ", " + intervalMs + ")");
		
		// Copying advances watchPolarity and watchMask to their limits.
		byte watchPolarityBytes[] = new byte[ watchPolarity.remaining() ];
		watchPolarity.get(watchPolarityBytes);
		byte watchMaskBytes[] = new byte[ watchMask.remaining() ];
		watchMask.get(watchMaskBytes);
		
		// Interleaving watch operations will cause problems, 
		// so if present, try to cancel the outstanding one
		if ( outstandingWatch != null ) { outstandingWatch.cancel(true); }
		
		WatchFuture result = new WatchFuture( 
				this, 
				length, 
				writeOffset,
				write,
				watchOffset, 
				watchPolarityBytes, 
				watchMaskBytes ); 
		outstandingWatch = result;
		return result;
	}

	/**
	 * Waits for in-flight futures and releases a lock held by this thread before the factory is told to close
	 * this channel, then closes the debug channel, releasing its claims. A ChannelException here
	 * is ignored.
	 */
	@Override
	protected void doClose(Exception exception) {
		log("doClose(" + exception + ")\n");

		try {
			Future<ByteBuffer> f = inFlight.poll();

			while(null != f) {			
				f.get();		
				f = inFlight.poll();
			}	

			// Unlocks, and so flushes, only if this thread holds the lock.
			if(lock.locked == Thread.currentThread())
				unlock();
		}
		catch (ChannelException e) {
			// No need to care much at this stage
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		if(factory != null)
			factory.closeChannel(this);		
		channel.close();
	}
	
	/**
	 * A binary semaphore plus the owning thread. It is not re-entrant: a second lock by the owner
	 * throws a RuntimeException.
	 */
	static class Lock
	{
		private final Semaphore sem = new Semaphore(1);
		private volatile Thread locked = null;
		
		// Someone who has access can pass in and lock things
		boolean lock(int timeout) throws InterruptedException
		{
			Thread current = Thread.currentThread();
			
			if(locked == current)
				throw new RuntimeException("User error: sld hub controller already locked by this thread");
			
			// Waits up to timeout milliseconds and returns false without taking ownership if it is
			// not acquired.
			if(!sem.tryAcquire(timeout, TimeUnit.MILLISECONDS))
				return false;
			
			locked = current;
			return true;
		}
		
		/**
		 * Does not check the owner; the channel's unlock calls checkLocked first.
		 */
		void unlock()
		{
			locked = null;
			sem.release();
		}
		
		/**
		 * Throws RuntimeException, not ChannelException, when no thread or another thread holds
		 * the lock.
		 */
		synchronized void checkLocked()
		{
			Thread current = Thread.currentThread();
			
			if(locked == null)
				throw new RuntimeException("Thread has not locked the channel");
			
			if(locked != current)
				throw new RuntimeException("Only the thread which locked an IJtagChannel can use it");
		}
	}

	/**
	 * Exact membership only; the -1 wildcard is not applied here.
	 */
	boolean isAllocatedOverlay(int modifiedInstruction) {
		return allocatedOverlays.contains( modifiedInstruction );
	}
}
