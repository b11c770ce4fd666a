/*
 * Converts between ByteBuffer contents and lists of values for console commands. Reading turns
 * bytes into hex strings or four-byte groups into ints, consuming the buffer from its position.
 * Building fills byte, 16-bit or 32-bit buffers from string lists or Tcl list objects. The byte
 * builders flip their buffers ready for reading, while the half and word builders leave the
 * position at the end, so callers must flip those before reading.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class CommandUtilities {
	private CommandUtilities() {
	}

	public static List<String> makeValuesFromByteArray(ByteBuffer readData) {
		List<String> readValues = new ArrayList<String>(readData.remaining());
		while (readData.hasRemaining()) {
			// Masking makes the byte unsigned: -1 becomes 255 and prints as "0xff". There is no
			// zero padding, so 5 prints as "0x5".
			int b = ((int) readData.get()) & 0xFF;
			readValues.add("0x" + Integer.toString(b, 16));
		}
		return readValues;
	}

	public static List<Integer> makeValuesFromWordArray(ByteBuffer readData) {
		List<Integer> readValues = new ArrayList<Integer>(readData.remaining() / 4);
		// Up to three trailing bytes are left unread, and getInt follows the buffer's own byte
		// order.
		while (readData.remaining() >= 4) {
			readValues.add(readData.getInt());
		}
		return readValues;
	}

	public static ByteBuffer makeByteBufferFromByteValues(List<String> byteValues) {
		ByteBuffer writeData = ByteBuffer.allocate(byteValues.size());
		for (String byteValue : byteValues) {
			int value = AltString.stringToInt(byteValue);
			// Keeps only the low 8 bits, so a parsed value of 511 is stored as 255.
			value &= 0xFF;
			writeData.put((byte) value);
		}
		writeData.flip();
		return writeData;
	}
	public static ByteBuffer makeByteBufferFromByteValues(TclUtilities.ITclObject arg) {
		// Unchecked cast; the element type is whatever convert produced for the Integer hint.
		List<Integer> byteValues = (List<Integer>) arg.convert(List.class, new Class[] { Integer.class });
		ByteBuffer writeData = ByteBuffer.allocate(byteValues.size());
		for (int value : byteValues) {
			value &= 0xFF;
			writeData.put((byte) value);
		}
		writeData.flip();
		return writeData;
	}

	public static ByteBuffer makeHalfBufferFromHalfValues(TclUtilities.ITclObject arg, ByteOrder byteOrder) {
		List<Integer> halfValues = (List<Integer>) arg.convert(List.class, new Class[] { Integer.class });
		ByteBuffer writeData = ByteBuffer.allocate(halfValues.size()
				* IMemoryService.TransferSize.TRANSFER_16.getSizeInBytes());
		writeData.order(byteOrder);
		for (int value : halfValues) {
			// putChar writes these 16 bits in the byte order set above, so 0x12345 becomes 0x2345.
			value &= 0xFFFF;
			writeData.putChar((char) value);
		}
		// Not flipped: the position sits at the end of the written data.
		return writeData;
	}

	public static ByteBuffer makeWordBufferFromWordValues(TclUtilities.ITclObject arg, ByteOrder byteOrder) {
		List<Long> wordValues = (List<Long>) arg.convert(List.class, new Class[] { Long.class });
		ByteBuffer writeData = ByteBuffer.allocate(wordValues.size()
				* IMemoryService.TransferSize.TRANSFER_32.getSizeInBytes());
		writeData.order(byteOrder);
		for (long wordValue : wordValues) {
			// The narrowing cast keeps the low 32 bits, so 0xFFFFFFFFL is written as -1, which has
			// the same bits.
			int value = (int) wordValue;
			writeData.putInt(value);
		}
		return writeData;
	}

}
