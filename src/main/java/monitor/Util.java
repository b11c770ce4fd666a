package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Util {

	// Converts a BigInteger to a byte-flipped BigInteger with the specified number of bytes
	public static BigInteger flipBytes(BigInteger value, int numBytes) {
		byte[] valueBytes = value.toByteArray();
		// Missing high bytes are filled with this sign byte, so negative values sign-extend to
		// numBytes.
		byte signByte = (byte)((valueBytes.length > 0 && ((valueBytes[0] & 0x80) != 0)) ? 0xFF : 0);
		byte flippedBytes[] = new byte[numBytes + 1];
		int f = 1;
		// Takes the numBytes lowest bytes, low byte first, e.g. 0x1234 with 4 bytes gives
		// 0x34120000; higher bytes are dropped.
		for (int i = (valueBytes.length - 1); f <= numBytes; i--)
			flippedBytes[f++] = (i >= 0) ? valueBytes[i] : signByte;
		// A zero leading byte keeps the result non-negative, e.g. -1 with 2 bytes gives 0xFFFF,
		// not -1.
		flippedBytes[0] = 0;
		return new BigInteger(flippedBytes);
	}

	// Convenience overload taking the radix, signedness and prefix from a NumberFormat
	public static String convertToString(BigInteger value, int numBytes, NumberFormat numberFormat,
			boolean pad, boolean prefix) {
		return convertToString(
				value, numBytes, numberFormat.getRadix(), numberFormat.isSigned(),
				pad, prefix ? numberFormat.getPrefix() : null);
	}

	// Converts a BigInteger to a string of the specified base and number of bytes
	//     (the padded length is the number of digits needed for 2^(numBytes*8) - 1)
	public static String convertToString(BigInteger value, int numBytes, int radix, boolean signed,
			boolean pad, String prefix) {
		// Reinterprets within numBytes: unsigned wraps negatives (-1 in 1 byte gives 255), signed
		// wraps high values (200 in 1 byte gives -56). Values outside the width are not clamped.
		if (signed == false) {
			if (value.signum() < 0)
				value = BigInteger.ONE.shiftLeft(numBytes*8).add(value);
		} else {
			if (value.compareTo(BigInteger.ONE.shiftLeft(numBytes*8 - 1)) >= 0)
				value = value.subtract(BigInteger.ONE.shiftLeft(numBytes*8));
		}
		boolean negative = (value.signum() < 0);
		value = value.abs();
		StringBuilder str = new StringBuilder(value.toString(radix));
		if (pad) {
			// Digits for the largest unsigned value, e.g. 1 byte needs 2 hex, 3 decimal or 8
			// binary digits.
			int requiredLength = (int)Math.ceil(Math.log(Math.pow(2, numBytes * 8) - 1) / Math.log(radix));
			while (str.length() < requiredLength)
				str.insert(0, '0');
		}
		// Order gives zeros, then prefix, then sign, e.g. "-0x05".
		if (prefix != null)
			str.insert(0, prefix);
		if (negative)
			str.insert(0, '-');
		return str.toString();
	}

	// Convenience overload taking the radix and signedness from a NumberFormat
	public static BigInteger convertFromString(String str, int numBytes, NumberFormat numberFormat) {
		return convertFromString(str, numBytes, numberFormat.getRadix(), numberFormat.isSigned());
	}

	// Converts a string of the specified base and number of bytes to a BigInteger
	public static BigInteger convertFromString(String str, int numBytes, int radix, boolean signed) {
		// Throws NumberFormatException on bad digits; a leading '-' is accepted and then wrapped
		// like convertToString.
		BigInteger value = new BigInteger(str, radix);
		if (signed == false) {
			if (value.signum() < 0)
				value = BigInteger.ONE.shiftLeft(numBytes*8).add(value);
		} else {
			if (value.compareTo(BigInteger.ONE.shiftLeft(numBytes*8 - 1)) >= 0)
				value = value.subtract(BigInteger.ONE.shiftLeft(numBytes*8));
		}
		return value;
	}

	// Converts an integer to a hex string, prepending any necessary leading zeros
	public static String intToHex(int i, int minWidth) {
		String hex = Integer.toHexString(i);
		while (hex.length() < minWidth)
			hex = '0' + hex;
		return hex;
	}

	// Converts a string of hex digits to an integer
	public static int hexToInt(String hex) {
		// Values above 7FFFFFFF, such as "FFFFFFFF", throw NumberFormatException instead of
		// wrapping negative.
		return Integer.valueOf(hex, 16);
	}


	// Converts a long integer to hex digits, prepending any necessary leading zeros
	public static String longToHex(long l, int minWidth) {
		String hex = Long.toHexString(l);
		while (hex.length() < minWidth)
			hex = '0' + hex;
		return hex;
	}

	// Converts a long integer to octal digits, prepending any necessary leading zeros
	public static String longToOctal(long l, int minWidth) {
		String oct = Long.toOctalString(l);
		while (oct.length() < minWidth)
			oct = '0' + oct;
		return oct;
	}

	// Converts a long integer to binary digits, prepending any necessary leading zeros
	public static String longToBinary(long l, int minWidth) {
		String bin = Long.toBinaryString(l);
		while (bin.length() < minWidth)
			bin = '0' + bin;
		return bin;
	}

	// Converts a string of hex digits to a long integer
	public static long hexToLong(String hex) {
		// As with hexToInt, values above Long.MAX_VALUE throw rather than wrap.
		return Long.valueOf(hex, 16);
	}

	// Converts a string of octal digits to a long integer
	public static long octToLong(String oct) {
		return Long.valueOf(oct, 8);
	}

	// Converts a string of binary digits to a long integer
	public static long binaryToLong(String bin) {
		return Long.valueOf(bin, 2);
	}

	// Converts a little endian value to a big endian one by reversing 32-bit word byte ordering
	public static long swapEndianness32(long value) {
		long swappedValue = 0;
		for (int i = 0; i < 4; i++) {
			swappedValue <<= 8;
			swappedValue |= (value & 0xFF);
			value >>= 8;
		}
		return swappedValue;
	}

	// Converts a little endian value to a big endian one by reversing 32-bit word byte ordering
	public static int swapEndianness32(int value) {
		int swappedValue = 0;
		for (int i = 0; i < 4; i++) {
			swappedValue <<= 8;
			swappedValue |= (value & 0xFF);
			value >>= 8;
		}
		return swappedValue;
	}

	// Converts a little endian value to a big endian one by reversing 16-bit half-word byte ordering
	public static int swapEndianness16(int value) {
		// Only the low 16 bits are used, e.g. 0x1234 gives 0x3412; the result is in 0..0xFFFF.
		int swappedValue = 0;
		for (int i = 0; i < 2; i++) {
			swappedValue <<= 8;
			swappedValue |= (value & 0xFF);
			value >>= 8;
		}
		return swappedValue;
	}

	// Returns true if the specified number is a power of two (or 0), false otherwise
	public static boolean isPowerOf2(int value) {
		// 0 would never reach a 1 bit, so it skips the search
		//     and is reported as a power of two
		if (value != 0) {
			// Find the least significant 1 bit
			while ((value & 1) != 1)
				value >>= 1;

			// Shift the least signficant 1 bit off of the value;
			//     if the result is now 0 then it was originally a power of two
			value >>= 1;
		}

		// Negative inputs give false: the signed shift keeps filling with 1 bits, so the value
		// never reaches 0.
		return (value == 0);
	}

	// Returns true if the specified number is a power of two (or 0), false otherwise
	public static boolean isPowerOf2(long value) {
		// 0 would never reach a 1 bit, so it skips the search
		//     and is reported as a power of two
		if (value != 0) {
			// Find the least significant 1 bit
			while ((value & 1L) != 1L)
				value >>= 1;

			// Shift the least signficant 1 bit off of the value;
			//     if the result is now 0 then it was originally a power of two
			value >>= 1;
		}

		return (value == 0);
	}

	/**
	 * The destination is created or truncated; each channel that was opened is closed, even on
	 * failure.
	 */
	public static void copyFile(String src, String dest) throws IOException {
		File srcFile = new File(src);
		File destFile = new File(dest);
		FileChannel in = null, out = null;
		try {
			in = new FileInputStream(srcFile).getChannel();
			out = new FileOutputStream(destFile).getChannel();
			in.transferTo(0, in.size(), out);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * If the typed name is not an existing file, tries each extension of the active filter in
	 * order; the first existing match is returned and selected in the chooser, otherwise the name
	 * is returned unchanged.
	 */
	public static String processFileChooserFilename(String filename, JFileChooser fileChooser) {
		String result = filename;
		if (isFile(filename) == false) {
			FileFilter fileFilter = fileChooser.getFileFilter();
			if (fileFilter instanceof FileExtensionFilter) {
				String[] fileExts = ((FileExtensionFilter)fileFilter).getFileExtensions();
				for (int i = 0; i < fileExts.length; i++) {
					String newFilePath = filename + '.' + fileExts[i];
					File newFile = new File(newFilePath);
					if (newFile.exists() && newFile.isFile()) {
						result = newFilePath;
						fileChooser.setSelectedFile(newFile);
						break;
					}
				}
			}
		}
		return result;
	}

	public static boolean isFile(File file) {
		return file.exists() && file.isFile();
	}

	public static boolean isFile(String filename) {
		return isFile(new File(filename));
	}

	public static boolean isDirectory(File directory) {
		return directory.exists() && directory.isDirectory();
	}

	public static boolean isDirectory(String pathname) {
		return isDirectory(new File(pathname));
	}

	/**
	 * Rewrites only text directly inside elements with filepath="true", but recurses into every
	 * element.
	 */
	public static void processXMLDocFilePaths(Document doc, String refDir, boolean makeRelative) {
		// Split refDir so we can match up subdirectories exactly
		StringTokenizer refDirTokens = new StringTokenizer(refDir, File.separator);
		String[] refDirParts = new String[refDirTokens.countTokens()];
		for (int i = 0; i < refDirParts.length; i++)
			refDirParts[i] = refDirTokens.nextToken();
		processXMLDocFilePathsElement(doc.getDocumentElement(), refDir, refDirParts, makeRelative);
	}

	private static void processXMLDocFilePathsElement(Element element, String refDir,
		String[] refDirParts, boolean makeRelative) {
		boolean processTextNodes = element.getAttribute("filepath").equals("true");
		for (Node curChildNode = element.getFirstChild(); curChildNode != null;
				curChildNode = curChildNode.getNextSibling()) {
			if (curChildNode instanceof Element) {
				processXMLDocFilePathsElement((Element)curChildNode, refDir,
					refDirParts, makeRelative);
			} else if (processTextNodes && (curChildNode instanceof Text)) {
				String path = curChildNode.getNodeValue();
				// Lets paths written with '\' split correctly on hosts using '/'.
				path = path.replace('\\', File.separatorChar); // convert from any '\'s
				if (makeRelative)
					curChildNode.setNodeValue(makeRelativePath(refDirParts, path));
				else // make absolute
					curChildNode.setNodeValue(makeAbsolutePath(refDir, path));
			}
		}
	}

	/**
	 * For example, ref /a/b/c and path /a/b/d/e.txt give ../d/e.txt.
	 */
	private static String makeRelativePath(String[] refDirParts, String absPath) {
		// Split absPath so we can match up subdirectories exactly
		StringTokenizer absPathTokens = new StringTokenizer(absPath, File.separator);
		String[] absPathParts = new String[absPathTokens.countTokens()];
		for (int i = 0; i < absPathParts.length; i++)
			absPathParts[i] = absPathTokens.nextToken();

		// Find the directory prefix that is the same between the two directories
		int index;
		for (index = 0; (index < refDirParts.length) && (index < absPathParts.length); index++) {
			if (refDirParts[index].equals(absPathParts[index]) == false)
				break;
		}
		// No common first segment, e.g. different drive letters, leaves the path absolute.
		if (index == 0)
			return absPath; // cannot make relative - return the absolute path

		// Create the relative path by starting with enough '..' to get down
		//     to the common directory prefix and then adding the rest of the absolute path
		StringBuffer relPath = new StringBuffer();
		// One ".." for each reference directory level below the common prefix.
		for (int i = index; i < refDirParts.length; i++) {
			relPath.append("..");
			relPath.append(File.separatorChar);
		}
		for (int i = index; i < absPathParts.length; i++) {
			relPath.append(absPathParts[i]);
			if (i < (absPathParts.length - 1))
				relPath.append(File.separatorChar);
		}
		return relPath.toString();
	}

	private static String makeAbsolutePath(String refDir, String relPath) {
		// Check if the path is already absolute
		if (new File(relPath).isAbsolute())
			return relPath;

		// Create the absolute path with java.io.File and return it
		File absFile = new File(refDir + File.separatorChar + relPath);
		try {
			// The canonical form resolves ".." segments; on I/O error an unnormalized absolute
			// path is used.
			return absFile.getCanonicalPath();
		} catch (IOException e) {
			return absFile.getAbsolutePath();
		}
	}

	/**
	 * Returns the list's own equal element, not the argument; null list or no match gives null,
	 * and null elements are skipped.
	 */
	public static <T> T findObjectInList(List<T> list, T object) {
		if (list == null)
			return null;
		Iterator<T> iter = list.iterator();
		while(iter.hasNext()) {
			T listObj = iter.next();
			if ((listObj != null) && listObj.equals(object))
				return listObj;
		}
		return null;
	}

	public static void deleteDirectory(String dir) {
		deleteDirectory(new File(dir));
	}

	/**
	 * Recursive; individual delete failures are ignored, and a plain file passed in is deleted
	 * too.
	 */
	public static void deleteDirectory(File dir) {
		if (Util.isDirectory(dir)) {
			File[] listing = dir.listFiles();
			for (int i = 0; i < listing.length; i++) {
				if (Util.isDirectory(listing[i]))
					deleteDirectory(listing[i]);
                else
                	listing[i].delete();
			}
		}
		dir.delete();
	}

	/**
	 * Returns null on any failure.
	 */
	public static String computeFileMD5(String filename) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		File file = new File(filename);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
		byte buffer[] = new byte[1024 * 10];
		int numRead = 0;
		try {
			while ((numRead = in.read(buffer)) > 0)
				digest.update(buffer, 0, numRead);
			byte md5hash[] = digest.digest();
			// Signum 1 keeps the hash positive; toString drops leading zeros, so the result can be
			// shorter than 32 digits.
			BigInteger bigInt = new BigInteger(1, md5hash);
			return bigInt.toString(16);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { return null; }
		}
	}

	private Util() {}

}
