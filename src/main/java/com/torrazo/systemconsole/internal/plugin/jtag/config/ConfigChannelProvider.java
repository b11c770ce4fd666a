/*
 * Turns a claimed JTAG channel into a request/response packet channel that reaches a configuration
 * block through two IR chains. sendPacket splits each packet into 32-bit words, each tagged with a
 * 2-bit action, and scans them into the command chain. Each batch is no larger than the free space
 * the hardware reports. It then scans the response chain word by word until a complete reply
 * arrives, packs it into a little-endian ByteBuffer and sets it on the future from receivePacket,
 * so receivePacket must come first. The first send after create drains stale replies using a
 * random sync marker, and a response timeout or exhausted FIFO retries set a flag that makes every
 * later response scan fail.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.config;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.driver.DriverProvider;
import com.torrazo.systemconsole.driver.IDriverChannelProvider;
import com.torrazo.systemconsole.driver.internal.BaseDriverProvider;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Registered as the config packet provider layered on the sdmconfig.jtag JTAG driver; one instance
 * is both the factory and the channel it creates.
 */
@DriverProvider(baseDebugTypes = "sdmconfig.jtag", baseFactory = IJtagChannelFactory.class, factory = IPacketChannelFactory.class, debugType = "config")
public class ConfigChannelProvider extends BaseDriverProvider implements IPacketChannel, IPacketChannelFactory,
		IDriverChannelProvider<IJtagChannel, IJtagChannelFactory.JtagClaim, IPacketChannel, IPacketChannelFactory.PacketClaim>
{
	
	/**
	 * Compile-time switch for dbgPrintln; while false, nothing is printed.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Depth of the command FIFO in words: the hardware reports its fill level, and free space is
	 * this minus that level. RUF-mode flushing also scans the response chain this many times.
	 */
	private static final int BUFFER_SIZE = 32;

	/**
	 * Deadlines for one scanResponse call, counted from its start: a warning is logged once after
	 * 10 s and a TimeoutException follows after 60 s.
	 */
	private static final int MS_WARNING_TIMEOUT = 10*1000;
	private static final int MS_RESPONSE_TIMEOUT = 60*1000;

	/**
	 * Command codes carried in the low 11 bits of a packet header; expectResp feeds
	 * Command.expectsResponse.
	 */
	static enum CommandType
	{
		UNK(-1, true),
		NOOP(0, true),
		SYNC(1, true);

		private int code;
		private boolean expectResp;

		CommandType(int code, boolean expectResp)
		{
			this.code = code;
			this.expectResp = expectResp;
		}
		
		/**
		 * Linear search over the constants; any code without a match, including -1, maps to UNK.
		 */
		static CommandType fromCode(int code)
		{
			for (CommandType t: values())
			{
				if (t.code == code)
				{
					return t;
				}
			}
			return UNK;
		}
	}

	/**
	 * Source of the sync value that flushBuffers uses to recognise its own reply among stale ones.
	 */
	private final Random rand = new Random();

	/**
	 * Set by setup and cleared by teardown; sendPacket refuses to run while it is null.
	 */
	private IJtagChannel jtag;

	// Note -- this is never a "real" state; it represents a dead condition for future calls
	private volatile boolean outOfSync = false;

	/**
	 * Raised by create and cleared only after the first flush in sendPacket succeeds, so a failed
	 * flush is retried on the next send.
	 */
	private boolean needsInitialFlush = false;
	
	/**
	 * Bits per data-register scan: a 32-bit word plus a 2-bit action or flag field, which fits in
	 * the 5 bytes each CommandWord occupies.
	 */
	private static final int CHAIN_LENGTH = 34;

	/**
	 * IR values selecting the command and response data registers; makeBaseClaims claims both.
	 */
	private static final int COMMAND_CHAIN = 0x201;
	private static final int RESPONSE_CHAIN = 0x202;

	/**
	 * Pending commands in send order; a command stays at the head until processCommands has
	 * scanned all of its words, so one command may span several batches.
	 */
	private Queue<Command> commands = new LinkedList<Command>();

	/**
	 * Free word slots in the command FIFO, refreshed before and after each batch in
	 * processCommands.
	 */
	private int cmdFifoSpace;
	
	/**
	 * Taken from the most recent packet in sendPacket and read by flushBuffers, getSpaceInBuffer
	 * and scanResponse, so those follow the mode of the last send.
	 */
	private boolean RUFmode = false;

	/**
	 * The debug marker is not kept; the JTAG channel arrives later through setup.
	 */
	public ConfigChannelProvider(IDebugMarker marker)
	{
	}

	@Override
	public void setup(IJtagChannel channel) throws ChannelException
	{
		jtag = channel;
	}

	@Override
	public void provideDebugMarker(IDebugMarker marker)
	{
	}

	@Override
	public List<PacketClaim> defaultClaims()
	{
		return Collections.emptyList();
	}

	/**
	 * Both claims are IR claims on the two config chains; the requested packet claims do not
	 * change them.
	 */
	@Override
	public List<IJtagChannelFactory.JtagClaim> makeBaseClaims(List<PacketClaim> claims)
	{
		return Arrays.asList(new IJtagChannelFactory.JtagClaim(IJtagChannelFactory.JtagClaim.ClaimType.IR, COMMAND_CHAIN, false),
				new IJtagChannelFactory.JtagClaim(IJtagChannelFactory.JtagClaim.ClaimType.IR, RESPONSE_CHAIN, false));
	}

	@Override
	public void teardown()
	{
		jtag = null;
	}

	@Override
	public Class<? extends IPacketChannel> getFlavour()
	{
		return IPacketChannel.class;
	}

	/**
	 * No new object is built: this provider is returned as the channel, and the next send begins
	 * with a buffer flush.
	 */
	@Override
	public IPacketChannel create(List<PacketClaim> claims) throws Exception
	{
		needsInitialFlush = true;
		return this;
	}

	@Override
	public boolean isOpen()
	{
		return jtag.isOpen();
	}

	/**
	 * Does nothing; each scan takes the JTAG lock itself.
	 */
	@Override
	public void lock(boolean lock) throws ChannelException
	{
	}

	/**
	 * Asynchronous receive is not offered; every exchange goes through sendPacket.
	 */
	@Override
	public void acceptAsync(int channel, int expectSize, int pollIntervalMs, int queueDepth) throws ChannelException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void acceptAsync(int channel, int expectSize, int pollIntervalMs, IPacketAsyncHandler handler) throws ChannelException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Only creates the future; no hardware is touched here, and sendPacket fills in the reply.
	 */
	@Override
	public synchronized Future<ByteBuffer> receivePacket(int channel, int expectSize) throws ChannelException
	{
		return new ConfigResponseFuture(expectSize);
	}

	/**
	 * Runs the whole exchange synchronously under the instance lock: validate, optionally flush,
	 * parse and queue the command, scan it out, then scan the reply and complete the future. The
	 * data buffer's position is advanced past every whole word it contains.
	 */
	@Override
	public synchronized void sendPacket(Future<ByteBuffer> response, ByteBuffer data, int channel, boolean hardwareWontBlock) throws ChannelException
	{
		if (response == null)
		{
			throw new NullPointerException("Receive packet must be called before sending.");
		}

		if (data == null)
		{
			throw new NullPointerException("Cannot send null data.");
		}

		if (data.remaining() < 4)
		{
			throw new ChannelException("Invalid data. Data must be at least 4 bytes.");
		}

		if (jtag == null)
		{
			throw new NullPointerException("Packet not properly initialized: no JTAG channel.");
		}

		if (!(response instanceof ConfigResponseFuture))
		{
			throw new IllegalArgumentException("Must supply response future obtained from receivePacket");
		}

		// A leading 0xFFFFFFFF word selects RUF mode
		RUFmode = (data.getInt(0) == 0xffffffff);

		// The flush runs with RUFmode already taken from this packet and before the packet is
		// queued, so its sync traffic is scanned and its replies are consumed first; the flag
		// clears only on success.
		if ( needsInitialFlush )
		{
			try {
				flushBuffers(0);
				needsInitialFlush = false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ChannelException("Thread interrupted sending initial flush sequence..");
			}			
		}
		
		Command cmd = new Command(data);

		// In normal mode a packet is valid when the header's length field equals the number of
		// payload words; for example, a header with length 2 needs exactly 3 words. In RUF mode
		// any non-empty packet passes.
		if (!cmd.isValid())
		{
			throw new ChannelException("Malformed COMMAND packet.");
		}

		commands.add(cmd);

		try
		{
			processCommands();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new ChannelException("Thread interrupted sending command packet.");
		}

		// The instanceof check above ensures this cast matches the future's real type.
		@SuppressWarnings("unchecked")
		SimpleFuture<ByteBuffer> resp = (SimpleFuture<ByteBuffer>)response;

		try
		{
			// scanResponse(true) waits for a complete reply; with false it scans one word and
			// returns it whatever its flags.
			Response hardwareResponse = scanResponse(cmd.expectsResponse());
			resp.set(hardwareResponse.coalesce());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new ChannelException("Thread interrupted reading response packet.");
		}
	}

	/**
	 * Uses a fresh random sync value so a reply left over from an earlier flush is not mistaken
	 * for this one.
	 */
	void flushBuffers(int channel) throws InterruptedException, ChannelException
	{
		flushBuffers(channel, rand.nextInt());
	}

	/**
	 * Drains the response FIFO. In normal mode it sends an ERR word, a NOOP and a SYNC on channel
	 * 0xf carrying randSyncInt, then reads whole replies until one on channel 0xf echoes that
	 * value. In RUF mode nothing is sent and the response chain is scanned BUFFER_SIZE times.
	 * Throws if neither finishes within 10 s of starting the read loop.
	 */
	void flushBuffers(int channel, int randSyncInt) throws InterruptedException, ChannelException
	{
		final long MS_TIMEOUT = 10000;

		if (!RUFmode)
		{
			// Try to consume and flush out any erroneous commands that have been sent
			commands.add(Command.build(channel, 0, 0, 0, ACT.ERR, null));
			commands.add(Command.build(channel, 0, 0, CommandType.NOOP.code, ACT.WRITE, null));
			// Builds header 0xF0001001 (channel 15, id 0, length 1, code SYNC) followed by the
			// sync word, which build marks EOP as the last word.
			commands.add(Command.build(0xf, 0, 1, CommandType.SYNC.code, ACT.WRITE, randSyncInt));
			processCommands();
		}

		// Clock through the response buffer until we find our packet
		int  flushCount = 0; 
		boolean buffersFlushed = false;
		long timeout = System.currentTimeMillis();
		timeout += MS_TIMEOUT;
		// Each scanResponse call may itself wait up to 60 s, so the 10 s limit is only checked
		// between replies.
		while (!buffersFlushed && (System.currentTimeMillis() < timeout))
		{
			Response resp = scanResponse(!RUFmode);
			if (RUFmode) {
				// In RUF mode, simply loop for enough iterations for all of 
				// the responses to be cleared
				if (++flushCount >= BUFFER_SIZE) {
					buffersFlushed = true;
				}
			}
			else {
				// The size check guarantees a header and one payload word before both are read.
				if (resp.words.size() > 1 && resp.getHeader().channel == 0xf)
				{
					ResponseWord packet = resp.words.get(1);
					int responsePayload = packet.getValue();
	
					// With the mask at zero, ~mask keeps all 32 bits, so the whole payload must
					// match.
					int mask = 0;
					int flushedSync = responsePayload & ~mask;
	
					buffersFlushed = (flushedSync == randSyncInt);
				}
			}
		}

		if (!buffersFlushed)
		{
			throw new ChannelException("Could not flush buffers, please power cycle device.");
		}
	}

	/**
	 * Scans a single NOP word into the command chain; the 4 bytes read back hold the FIFO fill
	 * level, so a fill of 5 gives 27 free slots.
	 */
	int getSpaceInBuffer(int channel) throws InterruptedException, ChannelException
	{
		ByteBuffer resp = ByteBuffer.allocateDirect(4);

		// RUF mode uses an all-zero NOP header
		Command cmd;
		if (RUFmode) {
			cmd = Command.build(0, 0, 0, 0, ACT.NOP, null);
		}
		else {
			cmd = Command.build(channel, 0, 0, CommandType.NOOP.code, ACT.NOP, null);
		}
		
		scanCommand(cmd, resp);

		return BUFFER_SIZE - resp.getInt();
	}

	private void dbgPrintln(String s)
	{
		if (DEBUG)
		{
			System.out.println(s);
		}
	}

	/**
	 * Sends the whole command as one batch of getScansRequired scans and captures what the chain
	 * shifts out into resp.
	 */
	private void scanCommand(Command command, ByteBuffer resp) throws InterruptedException, ChannelException
	{
		dbgPrintln("Scanning: " + command.toString());
		scan(COMMAND_CHAIN, command.toBuffer(), resp, command.getScansRequired());
	}

	/**
	 * Reads the response chain one scan at a time. When a reply is expected, invalid words are
	 * dropped and scanning continues until a valid word with EOP, or in RUF mode until the first
	 * valid word; otherwise exactly one word is scanned and kept.
	 */
	private Response scanResponse(boolean expectsValidResponse) throws InterruptedException, ChannelException
	{
		// If we've lost sync, don't scan IGNORE commands into the RESPONSE chain
		if (outOfSync)
		{
			throw new ChannelException("Out of sync with RESPONSE FIFO.");
		}

		Response ret = new Response();
		ResponseTimer timer = new ResponseTimer(System.currentTimeMillis());

		try
		{
			boolean cont = true;
			do
			{
				// Checked before every scan, so the 10 s warning and 60 s limit count from the
				// start of this call.
				timer.updateCurrentTime();

				ResponseWord pack = scanResponseWord();
				if ( ! expectsValidResponse || pack.isValid() )
				{
					ret.queueWordRx(pack);
				}

				// In RUF mode, stop at the first valid word
				if (RUFmode) {
					cont = !pack.isValid();
				}
				else {
					cont = !pack.isValid() || !pack.isEop(); // keep going until a valid word with EOP set
				}
			} while (expectsValidResponse && cont); // loop while a response is expected and not yet complete
		}
		catch (TimeoutException e)
		{
			// Set before throwing, so every later call to this method throws at its first check.
			outOfSync = true;
			throw new ChannelException("Expected but never received valid response packet.");		
		}

		dbgPrintln("Scanning: " + ret.toString());
		return ret;
	}

	private ResponseWord scanResponseWord() throws InterruptedException, ChannelException
	{
		// Only the first 5 bytes are decoded by ResponseWord.
		ByteBuffer rd = ByteBuffer.allocateDirect(32);
		singleScan(RESPONSE_CHAIN, null, rd);
		return new ResponseWord(rd);
	}

	/**
	 * Writes queued commands into the command chain in batches. Each pass packs at most
	 * cmdFifoSpace 5-byte words, scans them as one asynchronous batch, and reads the new free
	 * space from the last word read back. When the FIFO is full nothing is scanned and space is
	 * polled again. The counter allows up to 4095 passes before the channel is marked out of sync
	 * and an exception is thrown.
	 */
	private void processCommands() throws InterruptedException, ChannelException
	{
		int commandResponseTimeout = 4095;

		cmdFifoSpace = getSpaceInBuffer(0);
		while (!commands.isEmpty() && commandResponseTimeout-- > 0)
		{
			int totalSize = 0;

			// Five bytes per word, matching CommandWord.toBuffer; with 12 free slots each buffer
			// holds 60 bytes.
			ByteBuffer batchedReadBuffer = ByteBuffer.allocateDirect(cmdFifoSpace*5);
			ByteBuffer batchedWriteBuffer = ByteBuffer.allocateDirect(cmdFifoSpace*5);
			while (totalSize < cmdFifoSpace && !commands.isEmpty())
			{
				Command curCmd = commands.peek();

				while (totalSize < cmdFifoSpace)
				{
					CommandWord word = curCmd.poll();
					batchedWriteBuffer.put(word.toBuffer());
					totalSize++;

					// A command leaves the queue only once its last word is taken, so a command
					// larger than the free space resumes in the next pass.
					if (curCmd.getPackets().isEmpty())
					{
						commands.poll(); 
						break; // switch to the next command
					}
				}
			}

			if (totalSize > 0)
			{
				// Flip turns the written bytes into the readable range passed to the scan.
				batchedWriteBuffer.flip();
				scan(COMMAND_CHAIN, batchedWriteBuffer, batchedReadBuffer, totalSize);
			}

			updateCmdSpaceAvail(batchedReadBuffer);
		}

		if (commandResponseTimeout <= 0)
		{
			// If we can't get more space in the FIFO, then we're out of sync and the buffers must be flushed
			outOfSync = true;
			throw new ChannelException("Unable to process command packets -- no FIFO space free.");
		}
	}

	/**
	 * Scans one value through accessDr rather than a batch.
	 */
	private void singleScan(int chain, ByteBuffer write, ByteBuffer read) throws InterruptedException, ChannelException
	{
		scan(chain, write, read, null);
	}

	/**
	 * The IR select and DR access both happen between lock and unlock, and the unlock in finally
	 * runs even when the access throws. A non-null batch runs accessDrAsync over that many 34-bit
	 * scans. The read buffer is flipped and set little-endian so callers can read the captured
	 * words from index 0.
	 */
	private void scan(int chain, ByteBuffer write, ByteBuffer read, Integer batch) throws InterruptedException, ChannelException
	{
		try
		{
			jtag.lock(5000);
			jtag.accessIr(chain);
			if (batch != null)
			{
				jtag.accessDrAsync(CHAIN_LENGTH, 0, write, 0, read, batch);
			}
			else
			{
				jtag.accessDr(CHAIN_LENGTH, write, read);
			}
			if (read != null) {
				read.flip();
				read.order(ByteOrder.LITTLE_ENDIAN);
			}
		} finally
		{
			jtag.unlock();
		}
	}

	/**
	 * When fewer than 5 bytes came back, as after a pass that scanned nothing and so has a
	 * zero-length read buffer, free space is polled with a separate NOP scan instead.
	 */
	private void updateCmdSpaceAvail(ByteBuffer readBuffer) throws InterruptedException, ChannelException
	{
		// Update how much space we have
		int pos = readBuffer.limit();
		if (pos >= 5)
		{
			// After the scan the read buffer is flipped, so its limit is the byte count read back,
			// and the last 5-byte word starts with the FIFO fill level. For example, a limit of 15
			// reads the int at 10, and a fill of 20 leaves 12 free slots.
			cmdFifoSpace = BUFFER_SIZE - readBuffer.getInt(pos - 5);
		}
		else
		{
			cmdFifoSpace = getSpaceInBuffer(0);
		}
	}

	/**
	 * Two-bit action field sent after each 32-bit word. RUF_CMD and RUF_DATA reuse the byte values
	 * of ERR and WRITE, but expectResp compares constants rather than bytes, so RUF_CMD still
	 * counts as expecting a reply.
	 */
	private static enum ACT
	{
		NOP  ((byte)0),
		WRITE((byte)1),
		EOP  ((byte)2),
		ERR  ((byte)3),
		RUF_CMD((byte)3),
		RUF_DATA((byte)1);
		
		private final byte action;
		
		ACT(byte action)
		{
			this.action = action;
		}
		
		private static boolean expectResp(ACT act)
		{
			if (act == NOP || act == ERR)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Header word layout: channel in bits 28–31, id in 24–27, length in 12–22 and code in 0–10.
	 * For example, 0xF0001001 parses to channel 15, id 0, length 1, code 1 (SYNC).
	 */
	static class PacketHeader
	{
		final int channel;
		final int id;
		final int length;
		final int code;

		static PacketHeader parse(int headerWord)
		{
			int channel = ((headerWord >> 28) & 0xf);
			int id = ((headerWord >> 24) & 0xf);
			int length = ((headerWord >> 12) & 0x7ff);
			int code = (headerWord & 0x7ff);

			return new PacketHeader(channel, id, length, code);
		}

		private PacketHeader(int channel, int id, int length, int code)
		{
			this.channel = channel;
			this.id = id;
			this.length = length;
			this.code = code;
		}
		/**
		 * Inverse of parse for in-range fields; used by build and toString.
		 */
		private int asHeaderInt()
		{
			return (channel << 28) | (id << 24) | (length << 12) | code; 
		}

		@Override
		public String toString()
		{
			return String.format("0x%08X (channel %d id %d length %d code %s)", asHeaderInt(), channel, id, length, ConfigChannelProvider.CommandType.fromCode(code));
		}
	}

	/**
	 * One command-chain word: toBuffer lays out the value little-endian followed by the action
	 * byte, 5 bytes in all.
	 */
	private static class CommandWord
	{
		private final int val;
		private final ACT act;

		private CommandWord(int val, ACT act)
		{
			this.val = val;
			this.act = act; 
		}
		private ByteBuffer toBuffer()
		{
			ByteBuffer buf = ByteBuffer.allocateDirect(5);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(val);
			buf.put(act.action);
			buf.flip();
			return buf;
		}
	}

	private static class Command
	{
		private final PacketHeader header;
		private final Queue<CommandWord> words;
		private final int commandSize;
		private boolean RUFmode = false;

		/**
		 * Reads whole 4-byte words from the current position and ignores up to 3 trailing bytes.
		 * In normal mode every word is WRITE except the last, which is EOP. In RUF mode the
		 * 0xFFFFFFFF marker is skipped, the next word becomes RUF_CMD and the rest RUF_DATA. The
		 * first stored word is parsed as the header.
		 */
		private Command(final ByteBuffer command)
		{
			words = new LinkedList<CommandWord>();

			RUFmode = (command.getInt(0) == 0xffffffff);
			if (RUFmode) { // Skip the extra word if we're in the mode
				command.getInt();
			}
			
			ACT act = ACT.WRITE;
			boolean CommandFirstWord = true;
			while (command.remaining() >= 4)
			{
				if (RUFmode)
				{
					// Force the first one to be the RUF_CMD and all successive to be RUF_DATA, irrespective of what is supplied (or not)
					act = CommandFirstWord ? ACT.RUF_CMD : ACT.RUF_DATA;
					CommandFirstWord = false;
				} else {
					act = (command.remaining() >= 8) ? ACT.WRITE : ACT.EOP;
				}
				words.add(new CommandWord(command.getInt(), act));
			}

			commandSize = words.size();
			header = (commandSize > 0) ? PacketHeader.parse(words.peek().val) : null;
		}

		/**
		 * Used by build; the queue must be non-empty since its head is parsed as the header, and
		 * RUFmode stays false.
		 */
		private Command(final Queue<CommandWord> packets)
		{
			words = packets;
			header = PacketHeader.parse(words.peek().val);
			commandSize = words.size();
		}

		private CommandType getCommandType()
		{
			return CommandType.fromCode(header.code);
		}

		private boolean isValid()
		{
			if (RUFmode) {
				if (header != null) {
					return true;
				}
			} else {
				if (header != null && header.length == (commandSize - 1))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * The count fixed at construction, not the number of words still queued.
		 */
		private int getScansRequired()
		{
			return commandSize;
		}

		private CommandWord poll()
		{
			return words.poll();
		}

		/**
		 * Only words still queued are checked; words already taken by poll are not considered.
		 */
		private boolean expectsResponse()
		{
			// No response if the command type has none, or if any remaining
			// word carries an action that produces none
			if (getCommandType().expectResp == false)
			{
				return false;
			}

			for (CommandWord packet: words)
			{
				if (ACT.expectResp(packet.act) == false)
				{
					return false;
				}
			}

			return true;
		}

		private Queue<CommandWord> getPackets()
		{
			return words;
		}

		/**
		 * Concatenates each word's 5-byte encoding in queue order for scanCommand.
		 */
		private ByteBuffer toBuffer()
		{
			ByteBuffer ret = ByteBuffer.allocateDirect(getPackets().size()*5);
			for (CommandWord word: getPackets())
			{
				ret.put(word.toBuffer());
			}
			ret.flip();
			return ret;
		}

		/**
		 * Prefixes the header built from the fields to any payload words. With WRITE the final
		 * word is switched to EOP, so a one-word WRITE command is sent as EOP; other actions apply
		 * to every word. A null args array produces a header-only command.
		 */
		private static Command build(int channel, int id, int length, int code, ACT act, int... args)
		{
			int[] all;
			if (args != null)
			{
				all = new int[args.length + 1];

				all[0] = new PacketHeader(channel, id, length, code).asHeaderInt();
				System.arraycopy(args, 0, all, 1, args.length);
			}
			else
			{
				all = new int[1];
				all[0] = new PacketHeader(channel, id, length, code).asHeaderInt();
			}
			Queue<CommandWord> packets = new LinkedList<CommandWord>();
			for (int i = 0; i < all.length; i++)
			{
				if (act == ACT.WRITE)
				{
					if (i == all.length - 1)
					{
						act = ACT.EOP;
					}
				}
				packets.add(new CommandWord(all[i], act));
			}
			return new Command(packets);
		}

		@Override
		public String toString()
		{
			// Prints from a copy so the real queue is not consumed.
			Queue<CommandWord> qCopy = new LinkedList<CommandWord>(words);
			String ret = String.format("Command (%d)\n", qCopy.size());
			CommandWord hdr = qCopy.poll();
			ret += String.format("\t%-5s ", hdr.act); 
			ret += PacketHeader.parse(hdr.val).toString();
			for (CommandWord word = qCopy.poll(); word != null; word = qCopy.poll())
			{
				ret += String.format("\n\t%-5s 0x%04X", word.act, word.val);
			}
			ret += "\n";
			return ret;
		}
	}

	/**
	 * One capture from the response chain, read little-endian: bit 0 is valid, bit 1 is
	 * end-of-packet and bits 2–33 carry the 32-bit value.
	 */
	private static class ResponseWord
	{
		private final ByteBuffer raw;

		private ResponseWord(ByteBuffer raw)
		{
			this.raw = raw;
		}

		/**
		 * For example, a first byte of 0x07 with all other bits zero gives valid, EOP and value 1;
		 * setting bit 0 of byte 4 adds 0x40000000.
		 */
		private int getValue()
		{
			// Low 30 bits come from bits 2..31 of the first int,
			// high 2 bits from the low bits of byte 4
			int lowBits = (raw.getInt(0) >> 2) & 0x3fffffff;
			int highBits = (raw.get(4) & 0x3);
			return highBits << 30 | lowBits;
		}

		private boolean isValid()
		{
			return ((raw.get(0) & 0x1) != 0);
		}

		private boolean isEop()
		{
			return ((raw.get(0) & 0x2) != 0);
		}
	}

	/**
	 * Tracks deadlines for one scanResponse call; updateCurrentTime logs the warning at most once
	 * and throws after the 60 s limit.
	 */
	private static class ResponseTimer
	{
		private final long warningTimeoutMsg;
		private final long missingResponseTimeout;

		private long currentTimeMs;
		private boolean hasWarned;

		private ResponseTimer(long currentTimeMs)
		{
			this.currentTimeMs = currentTimeMs;
			this.warningTimeoutMsg = currentTimeMs + MS_WARNING_TIMEOUT;
			this.missingResponseTimeout = currentTimeMs + MS_RESPONSE_TIMEOUT;
			this.hasWarned = false;
		}

		private void updateCurrentTime() throws TimeoutException
		{
			currentTimeMs = System.currentTimeMillis();

			if (!hasWarned && currentTimeMs > warningTimeoutMsg)
			{
				SystemConsole.logWarning("No end of packet seen from RESPONSE chain in 10 seconds. Retrying for another 50 seconds.");
				hasWarned = true;
			}

			if (currentTimeMs > missingResponseTimeout)
			{
				throw new TimeoutException();
			}
		}
	}

	/**
	 * Collects the kept words of one reply; the first word is read as the header.
	 */
	private static class Response
	{
		private List<ResponseWord> words = new ArrayList<ResponseWord>();
		private boolean responseGenerated = false;

		private synchronized void queueWordRx(final ResponseWord packet)
		{
			words.add(packet);
		}

		/**
		 * Packs each word's 32-bit value as a little-endian int, 4 bytes per word, and may be
		 * called only once per response.
		 */
		private synchronized ByteBuffer coalesce()
		{
			if (responseGenerated)
			{
				throw new UnsupportedOperationException("Cannot reprocess a response packet.");
			}

			ByteBuffer buf = ByteBuffer.allocateDirect(words.size() * (Integer.SIZE/Byte.SIZE));
			buf.order(ByteOrder.LITTLE_ENDIAN);
			for (ResponseWord packet: words)
			{
				buf.putInt(packet.getValue());
			}

			buf.flip();

			responseGenerated = true;
			return buf;
		}

		/**
		 * Returns null when no word was kept.
		 */
		private synchronized PacketHeader getHeader()
		{
			if (words.size() > 0)
			{
				return PacketHeader.parse(words.get(0).getValue());
			} else {
				return null;
			}
		}

		@Override
		public String toString()
		{
			String ret = String.format("Response (%d)\n\t", words.size());
			if (!words.isEmpty())
			{
				ret += PacketHeader.parse(words.get(0).getValue()).toString();
			}
			for (int i = 1; i < words.size(); i ++)
			{
				ret += String.format("\n\t0x%04X", words.get(i).getValue());
			}
			ret += "\n";
			return ret;
		}
	}

	/**
	 * A distinct subclass so sendPacket can check that the future came from receivePacket before
	 * completing it; keeps the size passed there.
	 */
	private static class ConfigResponseFuture extends SimpleFuture<ByteBuffer>
	{
		private int expectSize;

		private ConfigResponseFuture(int expectSize)
		{
			this.expectSize = expectSize;
		}
	}
}
