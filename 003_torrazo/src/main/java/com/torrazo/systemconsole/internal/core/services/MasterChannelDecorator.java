package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Decorator wrapping a master channel, exposing memory read, write,
 * download and upload commands.
 *
 */
public class MasterChannelDecorator implements IChannelDecorator<IMasterChannel> {

	// Read and write timeout settings, in seconds.
	private static final int DEFAULT_TIMEOUT = 10;
	private static final int EXTENDED_TIMEOUT = 50;
	private static final String INITIAL_TIMEOUT_WARNING =
		"This transaction has not completed in 10 seconds.  System Console will keep trying for 50 more seconds.";
	private static final String INITIAL_TIMEOUT_WARNING_NO_FINAL =
		"This transaction has not completed in 10 seconds.  System Console will keep trying forever.";
	private final String FINAL_TIMEOUT_ERROR =
		"This transaction did not complete in 60 seconds.  System Console is giving up.";
	private static final int ALIGN_MASK = 3;

	/**
	 * Returns null when the node offers no master channel factory or no master channel.
	 */
	public static MasterChannelDecorator create(ISystemNode node) throws Exception {
		MasterChannelDecorator dec = new MasterChannelDecorator(node);
		IMasterChannel chan = getInterfaceOrSuperinterface(node, IMasterChannel.class);

		if (dec.factory != null && chan != null) {
			dec.wrapChannel(chan);
			return dec;
		}
		return null;
	}

	private final IMasterChannelFactory factory;
	private IMasterChannel channel;
	private final boolean timeoutEnabled;

	public MasterChannelDecorator(ISystemNode node) {
		factory = getInterfaceOrSuperinterface(node, IMasterChannelFactory.class);
		// Timeouts stay enabled unless root arguments exist and disable them.
		boolean te = true;
		if (node != null) {
			String[] rawArgs = node.getInterface(String[].class, IInterfaceContext.Route.ROOT);
			if (rawArgs != null) {
				SystemConsoleArguments args = new SystemConsoleArguments(rawArgs);
				te = !args.isTimeoutDisabled();
			}
		}
		timeoutEnabled = te;
	}

	private static <T> T getInterfaceOrSuperinterface(ISystemNode node, Class<T> target) {
		if (node != null) {
			// The first available interface assignable to target wins, so the result follows the
			// node's interface order.
			for (Class<?> clazz : node.getAvailableInterfaces()) {
				if (target.isAssignableFrom(clazz))
					return target.cast(node.getInterface(clazz, IInterfaceContext.Route.THIS));
			}
		}

		return null;
	}

	@Override
	public void wrapChannel(IMasterChannel yourChannel) throws Exception {
		this.channel = yourChannel;
	}

	@ISystemPlugin.Command(name="read_memory", help="MASTER_READ_MEMORY", paramNames={"address", "size"})
	public List<String> readMemory(long baseAddress, int size) {
		return peekMemoryService(baseAddress, size, null);
	}

	@ISystemPlugin.Command(name="read_8", help="MASTER_READ_8", paramNames={"address", "size"})
	public List<String> readByte(long baseAddress, int size) {
		return peekMemoryService(baseAddress, size, IMemoryService.TransferSize.TRANSFER_8);
	}

	@ISystemPlugin.Command(name="read_16", help="MASTER_READ_16", paramNames={"address", "size"})
	public List<String> readHalfwords(long baseAddress, int size) {
		return peekMemoryService(baseAddress, size, IMemoryService.TransferSize.TRANSFER_16);
	}

	@ISystemPlugin.Command(name="read_32", help="MASTER_READ_32", paramNames={"address", "size"})
	public List<String> readWords(long baseAddress, int size) {
		return peekMemoryService(baseAddress, size, IMemoryService.TransferSize.TRANSFER_32);
	}

	// Shared implementation of the master read commands.
	// If "transferSize" is null the whole range is read in a single transaction
	// and returned as bytes.
	private List<String> peekMemoryService(long baseAddress, int size, IMemoryService.TransferSize transferSize) {
		IAddress address = new Address32(baseAddress);

		throwExceptionOnUnalignedAccesses(transferSize, address);

		try {
			if (transferSize == null) {
				Future<ByteBuffer> future = channel.readMemory(address, size);
				ByteBuffer data = waitForFutureResponse(future);
				return makeValuesFromByteBuffer(data);
			} else {
				// There is one slot per element, so size 3 with TRANSFER_16 gives 6 bytes. A size
				// of 0 yields an empty list.
				ByteBuffer data = ByteBuffer.allocate(size * transferSize.getSizeInBytes());
				// Values are assembled, and later decoded, in the factory's byte order.
				data.order(factory.getEndianFlavour().order());
				List<Future<ByteBuffer>> readList = new ArrayList<Future<ByteBuffer>>();
				// Schedule all the memory reads
				for (int i = 0; i < size; i++) {
					// All reads are issued before any is awaited, so the transactions can overlap;
					// results are still collected in request order.
					readList.add(channel.readMemory(address, transferSize));
					address = new Address32(address.getLowerValue() + transferSize.getSizeInBytes());
				}

				for (Future<ByteBuffer> f : readList) {
					ByteBuffer b = waitForFutureResponse(f);

					switch (transferSize) {
					case TRANSFER_8: data.put(b.get()); break;
					case TRANSFER_16: data.putShort(b.getShort()); break;
					case TRANSFER_32: data.putInt(b.getInt()); break;
					default:
						throw new RuntimeException(
								"Master command TCL scripting does not support the TransferSize " + transferSize.toString());
					}
				}

				data.rewind();
				switch (transferSize) {
				case TRANSFER_8: return makeValuesFromByteBuffer(data);
				case TRANSFER_16: return makeHalfwordValuesFromByteBuffer(data);
				case TRANSFER_32: return makeWordValuesFromByteBuffer(data);
				default: return Collections.emptyList();
				}
			}
		} catch (Exception e) {
			SystemConsole.logSevere(e.getMessage(), e);
			// Only the message survives in the rethrown exception; the cause is logged just above.
			throw new RuntimeException(e.getMessage());
		}
	}

	// This method provides 2 types of timeouts for the variety of the master* commands.
	// 1.  When timeouts are enabled, the transaction provides a warning at 10 seconds and
	//     an exception at 60 seconds.  The transaction has 50 seconds once the 10 second warning has been displayed.
	// 2.  When timeouts are disabled, the transaction still warns at 10 seconds but is then allowed
	//     to wait forever.
	// Timeouts are enabled unless the System Console arguments disable them.
	private <T> T waitForFutureResponse(Future<T> future) throws InterruptedException, ExecutionException, Exception {
		T data = null;
		try {
			// With timeouts enabled, a warning comes after 10 s, then up to 50 s more are allowed,
			// so the call gives up after 60 s in total. An ExecutionException from the channel
			// passes through unchanged.
			data = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		} catch (TimeoutException toe) {
			try {
				if (!timeoutEnabled) {
					SystemConsole.logWarning(INITIAL_TIMEOUT_WARNING_NO_FINAL);
					data = future.get();
				} else {
					SystemConsole.logWarning(INITIAL_TIMEOUT_WARNING);
					data = future.get(EXTENDED_TIMEOUT, TimeUnit.SECONDS);
				}
			} catch (TimeoutException toe2) {
				throw new Exception(FINAL_TIMEOUT_ERROR);
			}
		}

		return data;
	}

	private void throwExceptionOnUnalignedAccesses(IMemoryService.TransferSize transferSize, IAddress address) {
		// Throw exception for unaligned accesses. ie. 32 bits aligned to non 32 bit boundary on 32 bit transfers
		if (transferSize != null) {
			int addressSize = transferSize.getSizeInBytes();
			// Example: 0x1002 with TRANSFER_32 leaves remainder 2 and is rejected. TRANSFER_8
			// never fails, and a null transferSize skips the check.
			long addressRemainder = address.getLowerValue() % addressSize;
			if (addressRemainder != 0) {
				throw new RuntimeException("Unaligned access not allowed. Base address should respect "+ (addressSize*8) + " bit boundaries.");
			}
		}
	}

	private List<String> makeValuesFromByteBuffer(ByteBuffer data) {
		List<String> readValues = new LinkedList<String>();
		while (data.hasRemaining()) {
			// Masking keeps the byte unsigned, so -1 prints as 0xff rather than 0xffffffff.
			int b = data.get() & 0xff;
			readValues.add(String.format("0x%02x", b));
		}
		return readValues;
	}

	private List<String> makeHalfwordValuesFromByteBuffer(ByteBuffer data) {
		List<String> readValues = new LinkedList<String>();
		// Decoding runs from index 0 up to capacity, whatever the current position or limit.
		data.position(0);
		if (data.capacity()%2 == 0) {  // Check that an integer # of half word values have been returned.
			while (data.position() < data.capacity()) {
				int value = data.getChar();
				value &= 0xffff;
				readValues.add(String.format("0x%04x", value));
			}
		} else {
			return Collections.emptyList();
		}
		return readValues;
	}

	private List<String> makeWordValuesFromByteBuffer(ByteBuffer data) {
		List<String> readValues = new LinkedList<String>();
		data.position(0);
		if (data.capacity()%4 == 0) {  // Check that an integer # of 32-bit values have been returned.
			while (data.position() < data.capacity()) {
				readValues.add(String.format("0x%08x", data.getInt()));
			}
		} else {
			return Collections.emptyList();
		}
		return readValues;
	}


	@ISystemPlugin.Command(name="write_memory", help="MASTER_WRITE_MEMORY", paramNames={"address", "values"}, varargs=true)
	public void writeMemory(long baseAddress, List<String> values) {
		pokeMemoryService(baseAddress, values, null);
	}

	@ISystemPlugin.Command(name="write_8", help="MASTER_WRITE_8", paramNames={"address", "values"}, varargs=true)
	public void writeBytes(long baseAddress, List<String> values) {
		pokeMemoryService(baseAddress, values, IMemoryService.TransferSize.TRANSFER_8);
	}

	@ISystemPlugin.Command(name="write_16", help="MASTER_WRITE_16", paramNames={"address", "values"}, varargs=true)
	public void writeHalfwords(long baseAddress, List<String> values) {
		pokeMemoryService(baseAddress, values, IMemoryService.TransferSize.TRANSFER_16);
	}

	@ISystemPlugin.Command(name="write_32", help="MASTER_WRITE_32", paramNames={"address", "values"}, varargs=true)
	public void writeWords(long baseAddress, List<String> values) {
		pokeMemoryService(baseAddress, values, IMemoryService.TransferSize.TRANSFER_32);
	}

	private void pokeMemoryService(long baseAddress, List<String> values, IMemoryService.TransferSize transferSize) {
		IAddress address = new Address32(baseAddress);

		throwExceptionOnUnalignedAccesses(transferSize, address);

		ByteBuffer buffer = ByteBuffer.allocate(0);

		if (transferSize == null) {
			// write_memory sends all the bytes as a single transaction.
			buffer = makeByteBufferFromByteValues(values);
			try {
				Future<Void> future = channel.writeMemory(address, buffer);
				waitForFutureResponse(future);
			} catch (Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
				throw new RuntimeException(e.getMessage());
			}
		} else {
			switch (transferSize) {
			// Values wider than the transfer are cut to its low bits, so 0x1ff written with
			// write_8 stores 0xff.
			case TRANSFER_8: buffer = makeByteBufferFromByteValues(values); break;
			case TRANSFER_16: buffer = makeHalfBufferFromHalfValues(values, factory.getEndianFlavour().order()); break;
			case TRANSFER_32: buffer = makeWordBufferFromWordValues(values, factory.getEndianFlavour().order()); break;
			default: break;
			}
			buffer.rewind();
			List<Future<Void>> writeList = new ArrayList<Future<Void>>();
			try {
				// Each element becomes its own transaction at the next address; an empty list
				// issues none.
				for (int i = 0; i < buffer.capacity(); i +=  transferSize.getSizeInBytes()) { // iterate in # of write words (8, 16, and 32)
					buffer.position(i);
					ByteBuffer buff = ByteBuffer.allocate(transferSize.getSizeInBytes());
					buffer.order(factory.getEndianFlavour().order());
					// Fill in the word for this iteration from the rest of the buffer
					for (int j = 0; j < transferSize.getSizeInBytes(); j++) {
						buff.put(buffer.get());
					}
					buff.rewind();
					writeList.add(channel.writeMemory(address, buff, transferSize));
					address = new Address32(address.getLowerValue() + transferSize.getSizeInBytes());
				}

				for (Future<Void> f : writeList) {
					waitForFutureResponse(f);
				}
			} catch (Exception e) {
				SystemConsole.logSevere(e.getMessage(), e);
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	private ByteBuffer makeByteBufferFromByteValues(List<String> byteValues) {
		ByteBuffer writeData;
		writeData = ByteBuffer.allocate(byteValues.size());
		for (String byteValue : byteValues) {
			int value = stringToInt(byteValue);
			value &= 0xff;
			writeData.put((byte) value);
		}
		writeData.flip();
		return writeData;
	}

	private ByteBuffer makeHalfBufferFromHalfValues(List<String> halfValues, ByteOrder byteOrder) {
		ByteBuffer writeData = ByteBuffer.allocate(halfValues.size() * IMemoryService.TransferSize.TRANSFER_16.getSizeInBytes());
		writeData.order(byteOrder);
		for (String halfValue : halfValues) {
			int value = stringToInt(halfValue);
			value &= 0xffff;
			writeData.putChar((char) value);
		}
		return writeData;
	}

	private ByteBuffer makeWordBufferFromWordValues(List<String> wordValues, ByteOrder byteOrder) {
		ByteBuffer writeData = ByteBuffer.allocate(wordValues.size() * IMemoryService.TransferSize.TRANSFER_32.getSizeInBytes());
		writeData.order(byteOrder);
		for (String wordValue : wordValues) {
			int value = stringToInt(wordValue);
			writeData.putInt(value);
		}
		return writeData;
	}

	private static int stringToInt(String stringValue) {
		long longValue = stringToLong(stringValue);
		// Only the low 32 bits are kept, so 0xFFFFFFFF (4294967295 as a long) becomes -1 and still
		// writes all ones.
		return (int) longValue;
	}

	private static long stringToLong(String stringValue) {
		// Upper-casing lets both 0x and 0X select hex. Any other leading 0 selects octal, so 010
		// is 8 and 08 is rejected. A signed value is always read as decimal, so -010 is -10 and
		// -0x10 is rejected.
		stringValue = stringValue.toUpperCase();
		final long longValue;
		try {
			if (stringValue.startsWith("0X")) {
				stringValue = stringValue.substring(2);
				longValue = Long.parseLong(stringValue, 16);
			} else if (stringValue.startsWith("0")) {
				longValue = Long.parseLong(stringValue, 8);
			} else {
				longValue = Long.parseLong(stringValue, 10);
			}
		} catch (NumberFormatException e) {
			// The message shows the upper-cased text, with any hex prefix stripped.
			throw new IllegalArgumentException("the value " + stringValue + " doesn't contain a number");
		}
		return longValue;
	}

	///////////////////////////
	// Download & Upload


	/**
	 * Downloads contents of a file to the given address.
	 *
	 * @param filename Name of file to download
	 * @param address  Start address to download file to
	 * @throws Exception Any exception thrown while downloading
	 */
	@ISystemPlugin.Command(
			name="write_from_file", remoteSafe=false,
			paramNames={"filename", "address"},
			help = "MASTER_DOWNLOAD"
			)
	public void downloadFile(String filename, long address) throws Exception {
		InputStream is = null;
		try {
			File file = new File(filename);
			is = new FileInputStream(file);
			download(is, address);
		}
		finally {
			if (is != null) {
				try { is.close(); } catch (IOException ioe) { /* do nothing */ }
			}
		}
	}

	/**
	 * Performs download, pulling file contents from the given
	 * InputStream.
	 *
	 * @param is        The InputStream to pull file contents from
	 * @param address   The address to download to
	 * @throws Exception Any errors during download
	 */
	void download(InputStream is, long address) throws Exception {
		int valid = 0;
		// A 16 KiB staging area whose backing array is filled directly by the stream reads.
		ByteBuffer write = ByteBuffer.allocate(1<<14);
		byte[] buffer = write.array();
		List<Future<Void>> responses = new LinkedList<Future<Void>>();
		// Pull contents from the stream, pushing them to the write
		// buffer, sending them as we go.  We keep going until we
		// run out of data from the input file and we also have to
		// clean out the buffer
		for (boolean done = false; !done || valid > 0;) {
			// After read returns -1, done is set and no more reads happen; the loop then only
			// drains the bytes still buffered. Bytes past the last whole word stay in the buffer
			// and are joined by the next read.
			int n = done ? 0 : is.read(buffer, valid, buffer.length - valid);
			if (n >= 0)
				valid += n;
			else
				done = true;
			int limit = nextTransferSize(address, valid);
			// Nothing is left to send, so the loop ends.
			if (limit == 0) break;
			write.limit(limit);
			write.position(0);
			// Do the writing
			responses.add(channel.writeMemory(
					createAddress(address), write));
			address += limit;
			valid -= limit;
			if (valid != 0) {
				System.arraycopy(buffer, limit, buffer, 0, valid);
			}
			// Only the oldest write is checked, and only once it is already done, so results are
			// collected in issue order without blocking. get() rethrows a failed write.
			Future<Void> first = responses.iterator().next();
			if (first.isDone()) {
				first.get();
				responses.remove(0);
			}
		}
		// Finish any remaining operations
		while (!responses.isEmpty()) {
			// Each outstanding write is awaited in issue order; the first failure propagates, and
			// the later writes are not awaited.
			responses.remove(0).get();
		}
	}

	/**
	 * Returns how many bytes to send next at address, never more than max. First it reaches the
	 * next 4-byte boundary, then it sends whole words. For example, address 0x1002 with max 100
	 * gives 2 (3 & -0x1002), reaching 0x1004. The next call gives 96, and the last call gives the
	 * remaining 2. A max of 0 gives 0.
	 */
	private int nextTransferSize(long address, int max) {
		// Best behaviour is to write in a way the hardware can
		// cope with: first up to the next word boundary, then
		// whole words.
		if ((address & ALIGN_MASK) != 0)
			return Math.min(max, ALIGN_MASK&(int) -address);
		if (max > ALIGN_MASK)
			return max & ~ALIGN_MASK;
		// Less than one word remains.
		return max;
	}

	/**
	 * Uploads; writes from memory to a file
	 *
	 * @param filename  The name of file to write to
	 * @param address   The address to read from
	 * @param count     The number of bytes to write
	 * @throws Exception Any errors while uploading
	 */
	@ISystemPlugin.Command(
			name="read_to_file", remoteSafe=false,
			paramNames={"filename", "address", "count"},
			help = "MASTER_UPLOAD"
			)
	public void uploadFile(String filename, long address, int count) throws Exception {
		OutputStream os = null;
		try {
			File file = new File(filename);
			os = new FileOutputStream(file);
			upload(os, address, count);
		}
		finally {
			if (os != null) {
				try { os.close(); } catch (IOException ioe) { /* do nothing */ }
			}
		}
	}

	/**
	 * Performs upload, pushing file contents to the given
	 * OutputStream.
	 *
	 * @param os      The OutputStream to push file contents to
	 * @param address The address to upload from
	 * @param count   The number of bytes to read
	 * @throws Exception Any errors during upload
	 */
	void upload (OutputStream os, long address, int count) throws Exception {
		List<Future<ByteBuffer>> responses = new LinkedList<Future<ByteBuffer>>();
		while (count > 0 || !responses.isEmpty()) {
			if (count > 0) {
				// Each read is at most 16 KiB and split as in download, so an unaligned start
				// first reads only up to the next 4-byte boundary.
				int limit = nextTransferSize(address, Math.min(count, 1<<14));
				Future<ByteBuffer> resp = channel.readMemory(
						createAddress(address), limit);
				address += limit;
				count -= limit;
				responses.add(resp);
			}
			// While reads remain to be issued, only completed responses are drained; once all are
			// issued, each one is awaited so the loop can end. Data reaches the stream in address
			// order.
			while (!responses.isEmpty()) {
				Future<ByteBuffer> first = responses.get(0);
				if (count > 0 && !first.isDone())
					break;
				responses.remove(0);
				ByteBuffer buffer = first.get();
				// Assumes an array-backed buffer
				os.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
			}
		}
	}

	private Address32 createAddress(long address) {
		return new Address32(address);
	}

}
