package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Option;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService.TransferSize;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.utilities.CommandUtilities;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.utilities.TclUtilities.ITclObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Service for assisting in controlling a master on a bus. Supports reading and
 * writing to the bus, viewing registers and transferring large chunks of data
 * between files and the target bus.
 * 
 */
public class MasterChannelDecorator implements IChannelDecorator<IMasterChannel> {

	/**
	 * The timeouts are in seconds.
	 */
	private final int DEFAULT_TIMEOUT;
	private final int EXTENDED_TIMEOUT;
	private final String INITIAL_TIMEOUT_WARNING;
	private final String INITIAL_TIMEOUT_WARNING_NO_FINAL;
	private final String FINAL_TIMEOUT_ERROR;

	/** The bitmask to mask out lower bits for checking alignment */
	private static final int ALIGN_MASK = 3;

	private final IMasterChannelFactory factory;

	private final ISlavePeripheral cmsis;

	private final boolean timeoutEnabled;

	private IMasterChannel channel;

	/**
	 * Attempt to create a new MasterChannel decorator service to the specified
	 * target
	 * 
	 * @param node
	 *            the target to connect to
	 * @return a new MasterChannel decorator, or null if a master port is not
	 *         available from the target
	 */
	public static MasterChannelDecorator create(ISystemNode node) throws Exception {

		// The constructor runs even when no master channel exists; that case returns null instead
		// of throwing.
		MasterChannelDecorator dec = new MasterChannelDecorator(node);

		// If there are no master channels, then disable the commands, but
		// don't produce an exception
		IMasterChannel chan = getInterfaceOrSuperinterface(node, IMasterChannel.class);
		if (dec.factory == null || chan == null) {
			return null;
		}

		dec.wrapChannel(chan);

		return dec;
	}

	/**
	 * Create a new MasterChannel decorator to the specified target
	 * 
	 * @param node
	 *            the target to connect to
	 */
	public MasterChannelDecorator(ISystemNode node) {
		// A transaction gets 10 seconds, then 50 more, so it gives up after 60 seconds in total.
		this(node, 10, 50);
	}

	/**
	 * Create a new MasterChannel decorator to the specified target
	 * 
	 * @param node
	 *            the target to connect to
	 */
	public MasterChannelDecorator(ISystemNode node, int defaultTimeout, int extendedTimeout) {
		this.DEFAULT_TIMEOUT = defaultTimeout;
		this.EXTENDED_TIMEOUT = extendedTimeout;
		this.INITIAL_TIMEOUT_WARNING = "This transaction has not completed in " + DEFAULT_TIMEOUT
				+ " seconds.  System Console will keep trying for " + EXTENDED_TIMEOUT + " more seconds.";
		this.INITIAL_TIMEOUT_WARNING_NO_FINAL = "This transaction has not completed in " + DEFAULT_TIMEOUT
				+ " seconds.  System Console will keep trying forever.";
		this.FINAL_TIMEOUT_ERROR = "This transaction did not complete in " + (DEFAULT_TIMEOUT + EXTENDED_TIMEOUT)
				+ " seconds.  System Console is giving up.";
		this.factory = getInterfaceOrSuperinterface(node, IMasterChannelFactory.class);
		// When present, this peripheral lets register names stand in for numeric addresses.
		this.cmsis = node != null ? node.getInterface(ISlavePeripheral.class, Route.GROUPS) : null;
		boolean te = true;
		if (node != null) {
			// Timeouts stay enabled unless the root arguments disable them. With no node or no
			// arguments they are enabled.
			String[] rawArgs = node.getInterface(String[].class, Route.ROOT);
			if (rawArgs != null) {
				SystemConsoleArguments args = new SystemConsoleArguments(rawArgs);
				te = !args.isTimeoutDisabled();
			}
		}
		this.timeoutEnabled = te;

	}

	/**
	 * Returns the first available interface assignable to the target, so the order of
	 * getAvailableInterfaces decides which one is used. Returns null for a null node or when
	 * nothing matches.
	 */
	private static <T> T getInterfaceOrSuperinterface(ISystemNode node, Class<T> target) {
		if (node != null) {
			for (Class<?> clazz : node.getAvailableInterfaces()) {
				if (target.isAssignableFrom(clazz)) {
					return target.cast(node.getInterface(clazz, Route.THIS));
				}
			}
		}
		return null;
	}

	public void wrapChannel(IMasterChannel yourChannel) throws Exception {
		this.channel = yourChannel;
	}

	/**
	 * Memory access width choices, given as the width in bytes.
	 * */
	public enum MemFormat {

		_8(1), _16(2), _32(4);

		final int width;

		MemFormat(int w) {
			this.width = w;
		}
	}

	/**
	 * Read a block of memory from the specified system with a single
	 * transfer. Without a format, the raw bytes are returned. With
	 * <tt>_16</tt> or <tt>_32</tt>, the data is returned as a list of hex
	 * strings, one per 16 or 32 bit element.
	 * 
	 * @param baseAddress
	 *            the base address to read from
	 * @param size
	 *            the number of elements of the given format to read
	 * @param format
	 *            one of <tt>_8, _16, or _32</tt>
	 * @return a byte buffer for 8 bit reads, otherwise a list of hex strings
	 */
	@Command(name = "read_memory", help = "MASTER_READ_MEMORY", paramNames = { "address", "size" }, threadSafe = true)
	public Object readMemory(String baseAddress, int size, @Option(option = "format") MemFormat format)
			throws Exception {
		IAddress address = new Address32(decodeAddress(baseAddress));
		int width = format == null ? 1 : format.width;
		// The request length is in bytes. For example, size 3 with _32 reads 12 bytes.
		Future<ByteBuffer> future = channel.readMemory(address, size * width);

		ByteBuffer data = waitForFutureResponse(future);

		if (width == 1) {
			return data;
		} else if (width == 2) {
			List<String> result = new ArrayList<String>(size);

			for (int i = 0; i < size; i++) {
				// The mask prints the value as unsigned: a short of -1 becomes 0xffff.
				result.add(String.format("0x%04x", 0xFFFF & data.getShort()));
			}

			return result;
		} else {
			List<String> result = new ArrayList<String>(size);

			for (int i = 0; i < size; i++) {
				// The long mask keeps all 32 bits unsigned, so a negative int prints as 8 hex
				// digits instead of going negative.
				result.add(String.format("0x%08x", 0xFFFFFFFFL & data.getInt()));
			}

			return result;
		}
	}

	/**
	 * Read a number of bytes from the specified memory location on a system.
	 * Each address holds an 8 bit byte and a separate read is issued for each
	 * byte to be read.
	 * 
	 * @param baseAddress
	 *            the base address to read from
	 * @param size
	 *            the number of bytes to read from the system
	 * @return a byte buffer holding the bytes read
	 */
	@Command(name = "read_8", help = "MASTER_READ_8", paramNames = { "address", "size" }, threadSafe = true)
	public ByteBuffer readByte(String baseAddress, int size) throws Exception {
		IAddress address = new Address32(decodeAddress(baseAddress));
		List<Future<ByteBuffer>> readList = new ArrayList<Future<ByteBuffer>>(size);

		// Read data from slave
		for (int i = 0; i < size; i++) {
			// Every read is issued before any is awaited, so the transfers overlap. read_8 does no
			// alignment check.
			readList.add(channel.readMemory(address, TransferSize.TRANSFER_8));
			address = new Address32(address.getLowerValue() + 1);
		}

		// Collect data
		ByteBuffer result = ByteBuffer.allocate(size);
		for (Future<ByteBuffer> f : readList) {
			// Results are collected in issue order, so the bytes land in address order.
			ByteBuffer b = waitForFutureResponse(f);
			result.put(b.get());
		}
		result.flip();
		return result;
	}

	/**
	 * Read a number of 16 bit halfwords from the specified memory location on
	 * a system. Halfwords are 2 bytes apart in address-space and a separate 16
	 * bit read is issued for each halfword to be read.
	 * 
	 * @param baseAddress
	 *            the base address to read from
	 * @param size
	 *            the number of 16bit halfwords to read from the system
	 * @return a list of hex strings, one per halfword read
	 */
	@Command(name = "read_16", help = "MASTER_READ_16", paramNames = { "address", "size" }, threadSafe = true)
	public List<String> readHalfwords(String baseAddress, int size) throws Exception {
		return peekMemoryService(baseAddress, size, TransferSize.TRANSFER_16);
	}

	/**
	 * Read a number of 32 bit words from the specified memory location on a
	 * system.
	 * 
	 * Each word is allocated in address-space 4 bytes apart and a separate 32
	 * bit read is issued for each word to be read.
	 * 
	 * @param baseAddress
	 *            the base address to read from
	 * @param size
	 *            the number of 32 bit words to read from the system
	 * @return a list of hex strings, one per word read
	 */
	@Command(name = "read_32", help = "MASTER_READ_32", paramNames = { "address", "size" }, threadSafe = true)
	public List<String> readWords(String baseAddress, int size) throws Exception {
		return peekMemoryService(baseAddress, size, TransferSize.TRANSFER_32);
	}

	/**
	 * Reads the specified system memory with one read per element of the given
	 * transfer size.
	 * 
	 * @param baseAddress
	 * @param size
	 * @param transferSize
	 * @return A list of hex Strings which indicate the contents of read memory
	 *         location. Each word read gets its own element in the list.
	 * 
	 * @throws RuntimeException
	 *             if the base address is not aligned to the transfer size
	 */
	private List<String> peekMemoryService(String baseAddress, int size, TransferSize transferSize) throws Exception {
		IAddress address = new Address32(decodeAddress(baseAddress));
		// An unaligned address is rejected before any read is issued.
		throwExceptionOnUnalignedAccesses(transferSize, address);

		// Read data from slave
		List<Future<ByteBuffer>> readList = new ArrayList<Future<ByteBuffer>>(size);
		for (int i = 0; i < size; i++) {
			readList.add(channel.readMemory(address, transferSize));
			address = new Address32(address.getLowerValue() + transferSize.getSizeInBytes());
		}

		// Collect data
		List<String> result = new ArrayList<String>(size);
		for (Future<ByteBuffer> f : readList) {
			ByteBuffer b = waitForFutureResponse(f);

			switch (transferSize) {
			case TRANSFER_16:
				result.add(String.format("0x%04x", 0xFFFF & b.getShort()));
				break;
			case TRANSFER_32:
				result.add(String.format("0x%08x", 0xFFFFFFFFL & b.getInt()));
				break;
			default:
				// Only 16 and 32 bit sizes reach here.
				throw new RuntimeException();
			}
		}

		return result;
	}

	/**
	 * Waits DEFAULT_TIMEOUT seconds first, then logs a warning. It then waits EXTENDED_TIMEOUT
	 * more seconds, or forever when timeouts are disabled. A failure inside the future propagates
	 * as ExecutionException.
	 */
	private <T> T waitForFutureResponse(Future<T> future) throws InterruptedException, ExecutionException, Exception {
		T data = null;
		try {
			data = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		} catch (TimeoutException toe) {
			// try again with infinite or longer timeout
			try {
				if (!timeoutEnabled) {
					SystemConsole.logWarning(INITIAL_TIMEOUT_WARNING_NO_FINAL);
					data = future.get();
				} else {
					SystemConsole.logWarning(INITIAL_TIMEOUT_WARNING);
					data = future.get(EXTENDED_TIMEOUT, TimeUnit.SECONDS);
				}
			} catch (TimeoutException toe2) {
				// This closes the shared channel, which affects every later command on this
				// decorator, not only this transaction.
				this.channel.close();
				throw new Exception(FINAL_TIMEOUT_ERROR);
			}
		}

		return data;
	}

	/**
	 * A helper function to throws a RuntimeException if the requested
	 * transferSize and the start address do not match because of an alignment
	 * violation.
	 * 
	 * @param transferSize
	 * @param address
	 * @throws RuntimeException
	 */
	private void throwExceptionOnUnalignedAccesses(TransferSize transferSize, IAddress address) {
		int addressSize = transferSize.getSizeInBytes();
		// For example, 0x1002 % 4 = 2 is rejected for 32-bit access, while 0x1002 % 2 = 0 is
		// accepted for 16-bit access.
		long addressRemainder = address.getLowerValue() % addressSize;
		if (addressRemainder != 0) {
			throw new RuntimeException("Unaligned access not allowed. Base address should respect " + addressSize * 8
					+ " bit boundaries.");
		}
	}

	/**
	 * Write a block of byte values to the specified memory location on a
	 * system with a single transfer.
	 * 
	 * @param baseAddress
	 *            the address to write to on the system
	 * @param values
	 *            the byte values to write to the system.
	 * @throws Exception
	 */
	@Command(name = "write_memory", help = "MASTER_WRITE_MEMORY", paramNames = { "address", "values" }, varargs = true, threadSafe = true)
	public void writeMemory(String baseAddress, ITclObject values) throws Exception {
		IAddress address = new Address32(decodeAddress(baseAddress));
		ByteBuffer buffer = CommandUtilities.makeByteBufferFromByteValues(values);

		Future<Void> future = channel.writeMemory(address, buffer);
		waitForFutureResponse(future);
	}

	/**
	 * Write a number of bytes to the specified memory location on a system.
	 * Each address holds an 8 bit byte and a separate write is issued for each
	 * byte to be written.
	 * 
	 * @param baseAddress
	 *            the address to write to on the system
	 * @param values
	 *            the byte values to write to the system.
	 * @throws Exception
	 */
	@Command(name = "write_8", help = "MASTER_WRITE_8", paramNames = { "address", "values" }, varargs = true, threadSafe = true)
	public void writeBytes(String baseAddress, ITclObject values) throws Exception {
		pokeMemoryService(baseAddress, values, TransferSize.TRANSFER_8);
	}

	/**
	 * Write a number of 16-bit halfwords to the specified memory location on a
	 * system. A separate write is issued for each halfword to be written.
	 * 
	 * @param baseAddress
	 *            the address to write to on the system
	 * @param value
	 *            the halfword values to write to the system.
	 * @throws Exception
	 */
	@Command(name = "write_16", help = "MASTER_WRITE_16", paramNames = { "address", "values" }, varargs = true, threadSafe = true)
	public void writeHalfwords(String baseAddress, ITclObject value) throws Exception {
		pokeMemoryService(baseAddress, value, TransferSize.TRANSFER_16);
	}

	/**
	 * Write a number of 32-bit words to the specified memory location on a
	 * system. A separate write is issued for each 32-bit word to be written.
	 * 
	 * @param baseAddress
	 *            the address to write to on the system
	 * @param values
	 *            the word values to write to the system.
	 * @throws Exception
	 */
	@Command(name = "write_32", help = "MASTER_WRITE_32", paramNames = { "address", "values" }, varargs = true, threadSafe = true)
	public void writeWords(String baseAddress, ITclObject values) throws Exception {
		pokeMemoryService(baseAddress, values, TransferSize.TRANSFER_32);
	}

	/**
	 * Writes the values to the connected slave, one write per element of the
	 * given transfer size
	 * 
	 * @param baseAddress
	 *            the base address of the burst
	 * @param values
	 *            the values to write
	 * @param transferSize
	 *            the size of the transfer needed
	 * @throws RuntimeException
	 *             if the base address is not aligned to the transfer size
	 */
	private void pokeMemoryService(String baseAddress, ITclObject values, TransferSize transferSize) throws Exception {

		IAddress address = new Address32(decodeAddress(baseAddress));
		throwExceptionOnUnalignedAccesses(transferSize, address);
		ByteBuffer buffer = ByteBuffer.allocate(0);
		switch (transferSize) {
		case TRANSFER_16:
			// Halfwords and words are packed in the byte order the factory reports for the target.
			buffer = CommandUtilities.makeHalfBufferFromHalfValues(values, factory.getEndianFlavour().order());
			break;
		case TRANSFER_32:
			buffer = CommandUtilities.makeWordBufferFromWordValues(values, factory.getEndianFlavour().order());
			break;
		case TRANSFER_8:
			buffer = CommandUtilities.makeByteBufferFromByteValues(values);
			break;
		default:
			throw new RuntimeException();
		}
		// The rewind makes the copy loop below start at the first packed byte.
		buffer.rewind();

		// Write data to Slave
		List<Future<Void>> writeList = new ArrayList<Future<Void>>();

		// Each transferSize-byte slice becomes its own write at the next address. For example, 3
		// words at 0x100 write 0x100, 0x104 and 0x108.
		for (int i = 0; i < buffer.capacity(); i += transferSize.getSizeInBytes()) {
			buffer.position(i);
			ByteBuffer buff = ByteBuffer.allocate(transferSize.getSizeInBytes());
			buffer.order(factory.getEndianFlavour().order());
			for (int j = 0; j < transferSize.getSizeInBytes(); j++)
				buff.put(buffer.get());
			buff.rewind();
			// All writes are issued before any is awaited.
			writeList.add(channel.writeMemory(address, buff, transferSize));
			address = new Address32(address.getLowerValue() + transferSize.getSizeInBytes());
		}

		// Collect on all write requests
		Iterator<Future<Void>> it = writeList.iterator();
		// Waits in issue order; the first failure throws and the remaining writes are not awaited.
		while (it.hasNext()) {
			Future<Void> f = it.next();
			waitForFutureResponse(f);
		}
	}

	/**
	 * Parses a hexadecimal (0x prefix), octal (0 prefix) or decimal number.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not a number
	 */
	private static long stringToLong(String stringValue) {
		// Upper-casing lets both "0x" and "0X" select hex. Examples: "0x1F" gives 31, "017" gives
		// 15 (octal), "17" gives 17.
		stringValue = stringValue.toUpperCase();

		try {
			if (stringValue.startsWith("0X")) {
				stringValue = stringValue.substring(2);
				return Long.parseLong(stringValue, 16);
			}
			// Any leading zero means octal, so "08" or "09" fails and "0" parses as 0.
			if (stringValue.startsWith("0")) {
				return Long.parseLong(stringValue, 8);
			}
			return Long.parseLong(stringValue, 10);
		} catch (NumberFormatException e) {
			// The message shows the upper-cased, and for hex the prefix-stripped, text rather than
			// the caller's input.
			throw new IllegalArgumentException("the value " + stringValue + " doesn't contain a number");
		}
	}

	/**
	 * Download an entire file to a bus address. The data is transferred in
	 * word-aligned chunks of up to 16KB.
	 * 
	 * @param filename
	 *            the path (relative or absolute) to the file to download
	 * @param address
	 *            the address to start transferring data to
	 * @throws Exception
	 */
	@Command(name = "write_from_file", remoteSafe = false, paramNames = { "filename", "address" }, help = "MASTER_DOWNLOAD", threadSafe = true)
	public void downloadFile(String filename, String address) throws Exception {
		InputStream is = null;
		try {
			File file = new File(filename);
			is = new FileInputStream(file);
			// The file is opened before the address is decoded, so a missing file is reported
			// first.
			download(is, decodeAddress(address));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	void download(InputStream is, long address) throws Exception {
		// valid counts the bytes held at the start of buffer that have not been written yet. The
		// loop runs until input is exhausted and nothing is left over.
		int valid = 0;
		ByteBuffer write = ByteBuffer.allocate(16 * 1024);
		byte[] buffer = write.array();
		List<Future<Void>> responses = new LinkedList<Future<Void>>();

		for (boolean done = false; (!done || valid > 0);) {
			// After end of input no more reads happen; each read appends after the bytes already
			// held.
			int n = (done ? 0 : is.read(buffer, valid, buffer.length - valid));
			if (n >= 0) {
				valid += n;
			} else {
				done = true;
			}

			int limit = nextTransferSize(address, valid);
			// A zero length only happens when no bytes are held.
			if (limit == 0)
				break;

			write.limit(limit);
			write.position(0);
			responses.add(channel.writeMemory(createAddress(address), write));
			address += limit;
			valid -= limit;

			// The unwritten tail moves to the front of the buffer. For example, valid 10 and limit
			// 8 move bytes 8..9 to 0..1.
			if (valid != 0)
				System.arraycopy(buffer, limit, buffer, 0, valid);

			// At most the oldest response is retired per chunk, and get() rethrows its failure.
			// Responses are awaited without the timeout handling of waitForFutureResponse.
			Future<Void> first = responses.iterator().next();
			if (first.isDone()) {
				first.get();
				responses.remove(0);
			}
		}
		while (!responses.isEmpty()) {
			responses.remove(0).get();
		}
	}

	/**
	 * Picks the next transfer length: up to the next word boundary if the
	 * address is unaligned, otherwise the largest whole number of words.
	 */
	private int nextTransferSize(long address, int max) {
		// When unaligned, the length goes up to the next word boundary: 0x1001 gives 3 and 0x1002
		// gives 2, capped at max. When aligned, it rounds down to whole words, for example 10
		// gives 8. An aligned tail of 3 or fewer bytes is sent as is.
		if ((address & ALIGN_MASK) != 0) {
			return Math.min(max, ALIGN_MASK & (int) -address);
		} else if (max > ALIGN_MASK) {
			return max & ~ALIGN_MASK;
		} else {
			return max;
		}
	}

	/**
	 * Uploads a large amount of data from the bus to an external file. The file
	 * will be written by storing the data in a binary file., one byte per
	 * location, as read from the target slave.
	 * 
	 * @param filename
	 *            the absolute or relative path to the file to write
	 * @param address
	 *            the address from the bus to read data from
	 * @param count
	 *            the number of bytes to transfer
	 * @throws Exception
	 */
	@Command(name = "read_to_file", remoteSafe = false, paramNames = { "filename", "address",
			"count" }, help = "MASTER_UPLOAD", threadSafe = true)
	public void uploadFile(String filename, String address, int count) throws Exception {

		OutputStream os = null;
		try {
			File file = new File(filename);
			os = new FileOutputStream(file);
			upload(os, decodeAddress(address), count);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	void upload(OutputStream os, long address, int count) throws Exception {
		List<Future<ByteBuffer>> responses = new LinkedList<Future<ByteBuffer>>();
		// Reads are issued in chunks of up to 16KB, shaped like the download chunks. For example,
		// address 0x1002 with count 10 reads 2 bytes, then 8.
		while (count > 0 || !responses.isEmpty()) {
			if (count > 0) {
				int min = Math.min(count, 16 * 1024);
				int limit = nextTransferSize(address, min);
				Future<ByteBuffer> resp = channel.readMemory(createAddress(address), limit);
				address += limit;
				count -= limit;
				responses.add(resp);
			}
			while (!responses.isEmpty()) {
				Future<ByteBuffer> first = responses.get(0);
				// While reads remain to issue, only completed responses at the head are written.
				// After that, each response is waited for in turn, keeping the file in address
				// order.
				if (count > 0 && !first.isDone()) {
					break;
				}
				responses.remove(0);

				ByteBuffer buffer = first.get();

				// Honors the buffer's offset and position so that only the returned bytes are
				// written.
				os.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
			}
		}
	}

	@Command(name = "get_register_names", help = "MASTER_GET_REGISTER_NAMES", threadSafe = true)
	public List<String> getRegisterNames() throws Exception {
		if (this.cmsis == null) {
			// Without a register peripheral the list is empty rather than an error.
			return Collections.emptyList();
		}
		return this.cmsis.getRegisterNames();
	}

	private long decodeAddress(String address) {
		if (this.cmsis != null) {
			// A name that matches a register takes priority and resolves to that register's
			// offset. Anything else must parse as a number.
			ISlaveRegister reg = this.cmsis.getRegister(address);
			if (reg != null) {
				return reg.getOffset();
			}
		}
		return stringToLong(address);
	}

	private Address32 createAddress(long address) {
		return new Address32(address);
	}
}
