package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceSync;

import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TraceUtils
{

	private TraceUtils()
	{
		// disallow instantiation.
	}

	/**
	 * Converts a byte array into a hex string with no spacing between bytes
	 *
	 * @param bytes
	 *            Bytes to convert to hex string
	 * @return Hex string stripped of '0x' or 'h'
	 */
	public static String toHex(byte[] bytes)
	{
		return toHex(bytes, false, false, 0);
	}

	/**
	 * Converts a byte array into a hex string
	 *
	 * @param bytes
	 *            Bytes to convert to hex string
	 * @param addSpace
	 *            Flag to add a space between each byte converted.
	 * @return Hex string stripped of '0x' or 'h'
	 */
	public static String toHex(byte[] bytes, boolean addSpace)
	{
		return toHex(bytes, addSpace, false, 0);
	}

	/**
	 * Converts a byte array into a hex string
	 *
	 * @param bytes
	 *            Bytes to convert to hex string
	 * @param addSpace
	 *            Flag to add a space between each byte converted.
	 * @param addNewLine
	 *            Flag to add a new line after 'x' bytes
	 * @param newLineInterval
	 *            Number of bytes to progress before adding new line
	 * @return Hex string stripped of '0x' or 'h'
	 */
	public static String toHex(byte[] bytes, boolean addSpace, boolean addNewLine, int newLineInterval)
	{
		return toHex(bytes, addSpace, addNewLine, newLineInterval, "\n");
	}

	/**
	 * Converts a byte array into a hex string
	 *
	 * @param bytes
	 *            Bytes to convert to hex string
	 * @param addSpace
	 *            Flag to add a space between each byte converted.
	 * @param addNewLine
	 *            Flag to add a new line after 'x' bytes
	 * @param newLineInterval
	 *            Number of bytes to progress before adding new line
	 * @param newLineString
	 *            String to use as a new line
	 * @return Hex string stripped of '0x' or 'h'
	 */
	public static String toHex(byte[] bytes, boolean addSpace, boolean addNewLine, int newLineInterval, String newLineString)
	{
		// null gives an empty string, not an exception.
		if (bytes == null) return "";

		String digits = "0123456789abcdef";
		// Four chars per byte leaves room for two digits plus separators before the builder grows.
		StringBuilder sb = new StringBuilder(bytes.length << 2);
		int interval = 0;
		int count = 0;
		// Rows start with a five-digit hex byte offset. Example: interval 16 gives "00000: " and
		// then "00010: " after the 16th byte.
		if (addNewLine)
		{
			// Add very first row address
			sb.append("00000: ");
		}

		for (byte b : bytes)
		{
			// Add new line after set number of bytes
			if (addNewLine && interval == newLineInterval)
			{
				sb.append(newLineString);
				interval = 0;
				// Add row address
				String hexStr = Integer.toHexString(count);
				// Pads to five digits. Offsets above 0xfffff print wider.
				for (int i = 0; i < (5 - hexStr.length()); i++)
					sb.append("0");
				sb.append(hexStr);
				sb.append(": ");
			} else if (addSpace && count != 0)
			{
				// Add space before every byte except the first
				// one of a row
				sb.append(" ");
			}

			// Add the byte as HEX
			int bi = b & 0xFF;
			sb.append(digits.charAt(bi >> 4));
			sb.append(digits.charAt(bi & 0xF));
			interval++;
			count++;
		}

		return sb.toString();
	}

	public static long convertToGlobalTime(long localTimeStamp, ITraceSync sync)
	{
		// The int period is widened to long before multiplying. A product beyond the long range
		// wraps without error.
		return sync.getClockPeriod() * localTimeStamp + sync.getTimeOffset();
	}

	public static int computeNumBytes(int bitWidth)
	{
		// Rounds up to whole bytes: 12 bits gives 2, 8 gives 1, 0 gives 0.
		return (bitWidth+7) / 8;
	}

	public static long longValueOf(byte[] bytes, ByteOrder order)
	{
		// At most 8 bytes. An empty array gives 0.
		if (bytes.length > Long.SIZE / 8) throw new IllegalArgumentException(
				"Byte array too large to fit in an long. Byte array size: " + bytes.length);

		long result = 0;

		if (order == ByteOrder.LITTLE_ENDIAN)
		{
			for (int i = bytes.length-1; i >= 0; i--)
			{
				result <<= 8;
				long b = bytes[i] & 0xff;
				// Bytes are read unsigned. Example: little-endian {0x01, 0x02} gives 0x0201. A
				// full 8-byte value with its top bit set comes out negative.
				result |= b;
			}
		} else
		{
			for (int i = 0; i <  bytes.length; i++)
			{
				result <<= 8;
				long b = bytes[i] & 0xff;
				result |= b;
			}

		}
		return result;
	}

	public static byte[] fromString(String string) {
		// Reads the form produced by Arrays.toString, e.g. "[1, -2, 3]" gives {1, -2, 3}. Each
		// value must fit a signed byte.
		String []strings = string.replace("[", "").replace("]", "").split(", ");
		if (strings.length == 1 && strings[0].isEmpty()) return new byte[0];
		byte[] result = new byte[strings.length];
		for (int i = 0; i < result.length; i++)
			result[i] = Byte.parseByte(strings[i]);
		return result;
	}

	/**
	 * Extracts numWords words of wordBitWidth bits each from a single byte[],
	 * starting at its least significant end. Words that aren't byte aligned
	 * are padded with 0's in the MSBs of the result word.
	 */
	public static byte[][] extractWords(byte[] bytes, int wordBitWidth, int numWords)
	{
		// For a single word the input array itself is returned as result[0], and wordBitWidth is
		// not used.
		if (1 == numWords) {
			byte [][] single = new byte[numWords][bytes.length];
			single[0] = bytes;
			return single;
		}

		int wordNumByte = computeNumBytes(wordBitWidth);

		int wordBitWidthRemainder = wordBitWidth % 8;
		if (0 == wordBitWidthRemainder) {
			// Aligned words are sliced from index 0 upward, so word 0 is the first bytes of the
			// array.
			return extractByteAlignedWords(bytes, wordNumByte, numWords);
		}
		// Keeps only the remainder bits in a word's top byte. For a 12-bit word the remainder is
		// 4, giving mask 0x0f.
		int topByteMask = (1 << wordBitWidthRemainder) - 1;
		topByteMask = topByteMask==0?0xff:topByteMask;

		// Bits are numbered from the first byte's MSB. toBit starts at the array's least
		// significant bit, and each word spans fromBit..toBit inclusive.
		int toBit = (bytes.length << 3) - 1;
		int fromBit = toBit - wordBitWidth + 1;
		// "-" binds tighter than "&", so this is (8 - (toBit + 1) % 8) & 7, the number of bits
		// right of toBit in its byte. toBit 23 gives 0, and toBit 11 gives 4.
		int shiftBits = 8 - ((toBit + 1) % 8) & 7; // make shiftBits range [0-7]

		byte [][]result = new byte[numWords][wordNumByte];

		// Fills from the last word backward, so result[numWords - 1] holds the least significant
		// bits. Example: {0xAB, 0xCD, 0xEF}, 12 bits, 2 words gives {0x0A, 0xBC} and {0x0D, 0xEF}.
		for (int i = result.length - 1; i > -1; i--) {
			int fromByte = fromBit >> 3;
			int toByte = (toBit >> 3) + 1; // add one to make is exclusive
			byte word[] = Arrays.copyOfRange(bytes, fromByte, toByte);

			// toByteArray can add a leading sign byte or drop leading zero bytes, hence the trim
			// or left-pad to wordNumByte below.
			BigInteger biggie = new BigInteger(1, word); // 1 to represent positive BigInteger
			biggie = biggie.shiftRight(shiftBits);

			result[i] = biggie.toByteArray();

			if (result[i].length > wordNumByte) {
				// copy the N LSB's that intersect with byte boundaries
				byte temp[] = new byte[wordNumByte];
				System.arraycopy(result[i], result[i].length - wordNumByte, temp, 0, result[i].length - (result[i].length - wordNumByte) );
				result[i] = temp;
			} else if (result[i].length < wordNumByte) {
				byte temp[] = new byte[wordNumByte];
				System.arraycopy(result[i], 0, temp, wordNumByte - result[i].length, result[i].length);
				result[i] = temp;
			}

			// Clears the bits above wordBitWidth that belong to the neighbouring word.
			result[i][0] = (byte) (topByteMask & result[i][0]);

			toBit -= wordBitWidth;
			shiftBits = 8 - ((toBit + 1) % 8) & 7; // make shiftBits range [0-7]
			fromBit = toBit - wordBitWidth + 1;
		}

		return result;
	}

	static byte[][] extractByteAlignedWords(byte[] bytes, int wordNumByte, int numWords)
	{
		byte [][]result = new byte[numWords][wordNumByte];
		int fromByte = 0;
		int toByte = fromByte + wordNumByte;
		for (int i = 0; i < numWords; i++) {
			result[i] = Arrays.copyOfRange(bytes, fromByte, toByte);
			fromByte = toByte;
			toByte = fromByte + wordNumByte;
		}
		return result;
	}

	public static String createFillString(int len, char ch)
	{
		// A length below 1 gives an empty string.
		if (len < 1)
			return "";

		char a[] = new char[len];
		Arrays.fill(a,ch);
		return new String(a);
	}

	/**
	 * Depth-first, node before children, and the first match wins. A matching node whose value is
	 * null counts as no match, and the search goes on.
	 */
	public static <T extends Enum<T>> Object getHierarchicalValue(ITraceDisplayNode node, Enum<T> key)
	{

		// Look at the current node
		Enum<T> k = node.getKey();
		if(k != null && k.equals(key))
			return node.getValue();

		// Traverse children
		for (ITraceDisplayNode child : node.getChildren())
		{
			Object ret = getHierarchicalValue(child, key);

			if(ret != null)
				return ret;
		}

		return null;
	}

	public static <T extends Enum<T>> Object getHierarchicalNode(ITraceDisplayNode node, Enum<T> key)
	{

		// Look at the current node
		Enum<T> k = node.getKey();
		if(k != null && k.equals(key))
			return node;

		// Traverse children
		for (ITraceDisplayNode child : node.getChildren())
		{
			Object ret = getHierarchicalNode(child, key);

			if(ret != null)
				return ret;
		}

		return null;
	}

	public static byte[] splitDataIntoSymbolsBytes(byte[][] data, int bitsPerSymbol) {
		if (data.length == 0)
			return new byte[0];

		// The symbol count comes from the first word's length, and leftover top bits are dropped.
		// A 2-byte word with 5-bit symbols gives 3 symbols.
		int symbolsPerWord = data[0].length * 8 / bitsPerSymbol;

		byte[] byteArray = new byte[symbolsPerWord * data.length];
		int bytePos = 0;
		for (int word = 0; word < data.length; word++) {
			// Read as signed. The shift sign-extends, but the mask keeps only the low bits.
			BigInteger big = new BigInteger(data[word]);
			// Symbols are emitted most significant first within each word.
			for (int symbol = symbolsPerWord - 1; symbol >= 0; symbol--) {
				// Equals 2^bitsPerSymbol - 1, e.g. 5 bits gives 31.
				int mask = (2 << (bitsPerSymbol - 1)) - 1;
				byteArray[bytePos] = (byte) (big.shiftRight(symbol * bitsPerSymbol).byteValue() & mask);
				bytePos++;
			}
		}
		return byteArray;
	}
}
