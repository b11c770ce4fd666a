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

    /**
     * Create a tcl list of byte values from a byte buffer.  The byte values are presented
     * as hex text without zero padding, e.g. 0x1 (lsb) 0x2... 0x4 (msb).
     * @param readData A ByteBuffer containing the bytes.
     * @return The list of byte values.
     */
    public static List<String> makeValuesFromByteArray(ByteBuffer readData) {
        // Consumes the buffer from position to limit and leaves it with nothing remaining.
        List<String> readValues = new ArrayList<String>(readData.remaining());

        while (readData.hasRemaining()) {
            // The mask makes the byte unsigned, so byte -1 becomes 255, shown as "0xff".
            int b = readData.get() & 0xFF;
            readValues.add("0x" + Integer.toString(b, 16));
        }

        return readValues;
    }

    /**
     * Create a tcl list of word values from a byte buffer.  If there are trailing asymmetric bytes
     * they are ignored.
     * @param readData A ByteBuffer containing word data.
     * @return The list of word values.
     */
    public static List<Integer> makeValuesFromWordArray(ByteBuffer readData) {
        List<Integer> readValues = new ArrayList<Integer>(readData.remaining() / 4);

        // One to three trailing bytes are left unread. getInt uses the buffer's current byte
        // order.
        while (readData.remaining() >= 4) {
            readValues.add(readData.getInt());
        }

        return readValues;
    }

    /**
     * Return a byte-ordered bytebuffer full of 8-bit byte values.
     * @param byteValues List of numbers to be added to the buffer.
     * @return The bytebuffer, ready for reading.
     */
    public static ByteBuffer makeByteBufferFromByteValues(List<String> byteValues) {
        // Capacity is one byte per string, so every value fits.
        ByteBuffer writeData = ByteBuffer.allocate(byteValues.size());

        for (String byteValue : byteValues) {
            int value = AltString.stringToInt(byteValue);
            // Keeps the low 8 bits only, so 0x1FF is stored as 0xFF.
            value &= 0x00FF;
            writeData.put((byte) value);
        }

        // Flipped so the caller reads from index 0 up to the number of values written.
        writeData.flip();

        return writeData;
    }

    /**
     * Return a byte-ordered bytebuffer full of 8-bit byte values, from a tcl argument.
     * @param arg List of numbers to be added to the buffer.
     * @return The bytebuffer, ready for reading.
     */
    public static ByteBuffer makeByteBufferFromByteValues(TclUtilities.ITclObject arg) {
        List<Integer> byteValues = (List<Integer>) arg.convert(List.class, new Class[]{Integer.class});

        ByteBuffer writeData = ByteBuffer.allocate(byteValues.size());

        for (Integer byteValue : byteValues) {
            int value = byteValue;
            // Keeps the low 8 bits, so 256 is stored as 0.
            value &= 0x00FF;
            writeData.put((byte) value);
        }

        writeData.flip();

        return writeData;
    }

    /**
     * Return a word-ordered bytebuffer full of 16-bit half values, from a tcl argument.
     * @param arg List of numbers to be added to the buffer.
     * @return The bytebuffer, positioned after the last value.
     */
    public static ByteBuffer makeHalfBufferFromHalfValues(TclUtilities.ITclObject arg, ByteOrder byteOrder) {
        List<Integer> halfValues = (List<Integer>) arg.convert(List.class, new Class[]{Integer.class});

        ByteBuffer writeData = ByteBuffer.allocate(halfValues.size() * IMemoryService.TransferSize.TRANSFER_16.getSizeInBytes());
        // The order must be set before the puts for putChar to honour it.
        writeData.order(byteOrder);
        for (Integer halfValue : halfValues) {
            int value = halfValue;
            // Keeps the low 16 bits, so -1 becomes 0xFFFF.
            value &= 0x0000FFFF;
            writeData.putChar((char) value);
        }

        return writeData;
    }

    /**
     * Return a word-ordered bytebuffer full of 32-bit numbers.  The input could be integers
     * with one or two upper bits, so need to be read as long and converted to a 32-bit byte-ordered int.
     * @param arg List of numbers to be added to the buffer.
     * @return The bytebuffer, positioned after the last value.
     */
    public static ByteBuffer makeWordBufferFromWordValues(TclUtilities.ITclObject arg, ByteOrder byteOrder) {
        // Values are parsed as long so that 0x80000000 to 0xFFFFFFFF are accepted. intValue keeps
        // the low 32 bits, so 0xFFFFFFFF is written as the int -1 with the same bit pattern.
        List<Long> wordValues = (List<Long>) arg.convert(List.class, new Class[]{Long.class});

        ByteBuffer writeData = ByteBuffer.allocate(wordValues.size() * IMemoryService.TransferSize.TRANSFER_32.getSizeInBytes());
        writeData.order(byteOrder);
        for (Long wordValue : wordValues) {
            int value = wordValue.intValue();
            writeData.putInt(value);
        }

        return writeData;
    }

}
