/*
 * Builds the byte-encoded commands that fill the SLD hub's request FIFO. Each is a Request holding
 * a command code, an optional configuration kind, a flipped ByteBuffer and the number of response
 * bits it yields. The first byte of every command carries the command code in bits 7:5 and a 5-bit
 * argument below it, and longer counts spill into the following bytes. The low-level factories are
 * combined by getQueryHubInfoCmd and sldHubConfigInfoNibbleQuery into an ordered sequence for a
 * hub-info read, in which only the final request carries the response size. ensureEop can later
 * rewrite a request's buffer in place, and toString decodes buffers back into readable fields.
 */
package com.torrazo.systemconsole.sldhubchannel;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Package-private types and static factories for populating the SLD-Hub's
 * request FIFO.
 *
 * @invariant this.cmd == this.buffer.get(0) & 0xE0
 * @invariant this.config == (this.buffer.get(0) & 0x1F)
 *
 */
class Request {
    // The max requests sent for a configuration request query (retrieve_info or reset)

    static final int CONFIG_REQUEST_SIZE = 1;
    /**
     * Retrieve-info answers with 8 bits, which the ceiling division below turns into 1 response
     * byte; reset answers with none, so its response size is 0.
     */
    static final int CONFIG_RETRIEVE_INFO_SIZE_IN_BITS = 8;
    static final int CONFIG_RETRIEVE_INFO_RESPONSE_SIZE
            = (Request.CONFIG_RETRIEVE_INFO_SIZE_IN_BITS + 7) / 8;
    static final int CONFIG_RESET_SIZE_IN_BITS = 0;
    static final int CONFIG_RESET_RESPONSE_SIZE
            = Request.CONFIG_RESET_SIZE_IN_BITS / 8;
    // The max request count for a query involving a fixed-IR scan.
    static final int FIXED_IR_REQUEST_SIZE = 5;
    // The max response count for a query involving a fixed-IR scan (response count below).
    static final int FIXED_IR_RESPONSE_SIZE = 0;
    /**
     * Upper bound for a TDO capture duration: duration minus one is stored in 15 bits (5 + 8 + 2),
     * so 32768 is the largest count that fits.
     */
    static final int MAX_RESPONSE_FIFO_SIZE = 32768; // 32KiB
    /**
     * Long shift and long TDI lengths are stored as length minus one in 13 bits (5 in the command
     * byte, 8 in the next), so 8192 is the largest length.
     */
    static final int MAX_LONG_SHIFT = 8192;
    /**
     * Zero TDI byte that sldHubConfigInfoNibbleQuery passes to its five-bit short shifts.
     */
    static final byte DONT_CARE = 0x00;
    /**
     * Command kind, set by every factory; toString and ensureEop switch on it to decide how the
     * buffer is read.
     */
    Cmd cmd;
    /**
     * Only createConfiguration sets this, so it stays null for every other command kind.
     */
    Config config = null;
    /**
     * Encoded bytes, flipped by each factory so that position is 0 and limit is the byte count;
     * RequestResponse sums remaining() to get the request size.
     */
    ByteBuffer buffer;
    /**
     * Bits the hub should return for this request; the TDO capture factory leaves it at 0.
     */
    int numResponseBits;
    /**
     * Shift that places the 3-bit command code in bits 7:5 of the first byte, leaving bits 4:0 for
     * the low part of a count or a configuration value.
     */
    private static final int CMD_OFFSET = 5;

    /**
     * Only the static factories create requests, so every instance gets its fields and a flipped
     * buffer set together.
     */
    private Request() {
    }

    /**
     * Reads bit theBit counted from the buffer's current position, where bit 0 is the least
     * significant bit of the first byte; theBit 10 at position 0 tests mask 0x04 in byte 1. An
     * index at or past the capacity yields 0 instead of an exception, and the absolute get leaves
     * the position unchanged.
     */
    public static byte getBit(ByteBuffer buf, int theBit) {
        int mask = 1 << (theBit % Byte.SIZE);
        int index = buf.position() + (theBit / Byte.SIZE);
        byte lastBit = 0;
        // If index < buf.capacity()
        if (index < buf.capacity()) {
            lastBit = (buf.get(index) & mask) == 0 ? (byte) 0 : 1;
        }
        return lastBit;
    }

    public static Request createConfiguration(Config config) {
        Request request = new Request();
        request.cmd = Cmd.CONFIG;
        request.config = config;
        request.buffer = ByteBuffer.allocate(CONFIG_REQUEST_SIZE);
        // The CONFIG code is 0, so RETRIEVE_INFO encodes as 0x00 and RESET as 0x01.
        byte command = (byte) ((Cmd.CONFIG.value() << CMD_OFFSET) | config.value());
        request.buffer.put(command);
        request.buffer.flip();
        // Any config other than RETRIEVE_INFO, which here means RESET, expects no response bits.
        if (config == Config.RETRIEVE_INFO) {
            // responds with exactly one byte containing the "retrieve_info" data.
            request.numResponseBits = CONFIG_RETRIEVE_INFO_SIZE_IN_BITS;
        } else {
            request.numResponseBits = CONFIG_RESET_SIZE_IN_BITS;
        }
        return request;
    }

    /**
     * Emits a fixed five-byte short TMS/TDI command that loads the given IR value. The command
     * byte declares 15 bits, which fill four data bytes of four bits each, with TMS in the high
     * nibble and TDI in the low one. The IR's three low nibbles go into the TDI halves of the last
     * three bytes, so at most 12 IR bits are carried. For USER1 (0xE) the bytes are 8E 30 0E 00
     * 60.
     */
    public static Request createFixedIr(Request.Ir ir, int numResponseBits) {
        Request request = new Request();
        // Five byte long cmd
        request.buffer = ByteBuffer.allocate(FIXED_IR_REQUEST_SIZE);
        request.cmd = Cmd.SHORT_TMS_TDI;
        // weirdness: "short" means [1 .. 32], but encoding is [N-1]
        // so to get an 8-bit shift count cmd, we should encode 7. What??
        int numShiftBits = 15; // 15 bits, encoded [N-1] in the command byte
        // (4 << 5) | 14 gives 0x8E.
        byte command = (byte) ((Cmd.SHORT_TMS_TDI.value() << CMD_OFFSET) | (numShiftBits - 1));
        request.buffer.put(command);
        // Populate the each of two 8 bit TMS-TDI fields...

        // One bits for the TMS and TDI fields: decoded little-endian
        byte data = 0x30;
        request.buffer.put(data);
        // Two byte-shift commands
        data = (byte) (ir.value() & 0xF);
        request.buffer.put(data);
        data = (byte) ((ir.value() >> 4) & 0xF);
        request.buffer.put(data);
        // One state-transition commands (0x60 needed ???)
        data = (byte) (0x60 | ((ir.value() >> 8) & 0xF));
        request.buffer.put(data);
        request.buffer.flip();
        request.numResponseBits = numResponseBits;
        return request;
    }

    /**
     * Same encoding as the Ir overload but takes a raw IR value; bits above bit 11 are dropped.
     */
    public static Request createFixedIr(int ir, int numResponseBits) {
        Request request = new Request();
        // Five byte long cmd
        request.buffer = ByteBuffer.allocate(FIXED_IR_REQUEST_SIZE);
        request.cmd = Cmd.SHORT_TMS_TDI;
        // weirdness: "short" means [1 .. 32], but encoding is [N-1]
        // so to get an 8-bit shift count cmd, we should encode 7. What??
        int numShiftBits = 15; // 15 bits, encoded [N-1] in the command byte
        byte command = (byte) ((Cmd.SHORT_TMS_TDI.value() << CMD_OFFSET) | (numShiftBits - 1));
        request.buffer.put(command);
        // Populate the each of two 8 bit TMS-TDI fields...

        // One bits for the TMS and TDI fields: decoded little-endian
        byte data = 0x30;
        request.buffer.put(data);
        // Two byte-shift commands
        data = (byte) (ir & 0xF);
        request.buffer.put(data);
        data = (byte) ((ir >> 4) & 0xF);
        request.buffer.put(data);
        // One state-transition commands (0x60 needed ???)
        data = (byte) (0x60 | ((ir >> 8) & 0xF));
        request.buffer.put(data);
        request.buffer.flip();
        request.numResponseBits = numResponseBits;
        return request;
    }

    /**
     * Packs up to 32 TMS/TDI bit pairs into one command byte holding length minus one, followed by
     * one byte per four bits, each with TMS in the high nibble and TDI in the low nibble.
     * ceil(length/8) bytes are consumed from each non-null input, least significant bits first,
     * and a null input sends zeros. Throws if length is outside 1..32 or an input has fewer bytes
     * left than needed.
     */
    public static Request createShortTmsTdi(int length, ByteBuffer tms, ByteBuffer tdi, int numResponseBits) throws Exception {
        if (length < 1 || length > 32) {
            throw new IllegalArgumentException("Length should be between 1 and 32 inclusive");
        } else {
            // i counts input bytes and size below counts output bytes; length 5 needs 1 input byte
            // but 2 output bytes, and length 3 needs 1 of each.
            int i = (length + 7) / 8;
            int remainingBits = length % 8;
            // && binds tighter than ||, so each input's remaining count is checked only when that
            // input is non-null.
            if (((tms != null) && (i > tms.remaining())) || ((tdi != null)) && (i > tdi.remaining())) {
                throw new IllegalArgumentException("Length is larger than the number of data bits to send");
            } else {
                Request request = new Request();
                request.cmd = Cmd.SHORT_TMS_TDI;
                int size = (length + 3) / 4; //buffer size
                request.buffer = ByteBuffer.allocate(1 + size);
                byte command = (byte) (((Cmd.SHORT_TMS_TDI.value() << CMD_OFFSET) | ((length - 1) & 0x1F)) & 0xFF);
                request.buffer.put(command);
                int j;
                for (j = 0; j < i; j++) {
                    byte tmsByte = 0;
                    byte tdiByte = 0;
                    byte tmsLowerNibble = 0;
                    byte tmsUpperNibble = 0;
                    byte tdiLowerNibble = 0;
                    byte tdiUpperNibble = 0;
                    if (tms != null) {
                        tmsByte = tms.get();
                        // On the final input byte only the low remainingBits bits are kept; length
                        // 5 masks with ~(0xFF << 5), which is 0x1F.
                        if ((remainingBits > 0) && (j == (i - 1))) {
                            tmsByte = (byte) (tmsByte & ~(0xFF << remainingBits));
                        }
                        tmsLowerNibble = (byte) (tmsByte & 0x0F);
                        tmsUpperNibble = (byte) (tmsByte & 0xF0);
                    }
                    if (tdi != null) {
                        tdiByte = tdi.get();
                        if ((remainingBits > 0) && (j == (i - 1))) {
                            tdiByte = (byte) (tdiByte & ~(0xFF << remainingBits));
                        }
                        tdiLowerNibble = (byte) (tdiByte & 0x0F);
                        tdiUpperNibble = (byte) (tdiByte & 0xF0);
                    }
                    // packing
                    request.buffer.put((byte) ((tmsLowerNibble << 4) | tdiLowerNibble));
                    // Each input byte yields two output bytes, low nibbles first. When the length
                    // ends within the low four bits of the last input byte, the buffer is already
                    // full and the upper-nibble byte is skipped; length 3 with TMS 1 and TDI 0
                    // gives 82 10.
                    if (request.buffer.hasRemaining()) {
                        // tdiUpperNibble is a signed byte, so the mask after >> 4 removes any
                        // sign-extended bits.
                        request.buffer.put((byte) (tmsUpperNibble | ((tdiUpperNibble >> 4) & 0x0F)));
                    }
                }
                request.buffer.flip();
                request.numResponseBits = numResponseBits;
                return request;
            }
        }
    }

    /**
     * Builds two header bytes holding length minus one (low 5 bits in the first, next 8 in the
     * second), followed by ceil(length/8) data bytes. tdi must be non-null. At most that many
     * bytes are consumed from it, a shortfall is padded with zeros and extra bytes stay unread.
     * For length 63 the header is BE 01 and eight data bytes follow.
     */
    public static Request createLongTdi(int length, ByteBuffer tdi, int numResponseBits) throws Exception {
        if (length < 1 || length > MAX_LONG_SHIFT) {
            throw new IllegalArgumentException("Length should be between 1 and " + MAX_LONG_SHIFT + " inclusive");
        } else {
            int numDataBytes = (length + 7) / 8;
            Request request = new Request();
            request.cmd = Cmd.LONG_TDI;

            // buffer.position  = 0, buffer.limit = 2 + numDataBytes
            request.buffer = ByteBuffer.allocate(2 + numDataBytes);
            byte command1 = (byte) (((Cmd.LONG_TDI.value() << CMD_OFFSET) | ((length - 1) & 0x1F)) & 0xFF);
            byte command2 = (byte) (((length - 1) >>> 5) & 0xFF);
            request.buffer.put(command1);
            request.buffer.put(command2);
            // Add the 'tdi' data buffer
            int j = 0;
            // Copy what we can from the supplied tdi data..
            int numTdiBytes = tdi.remaining();
            if (numTdiBytes > numDataBytes) {
                numTdiBytes = numDataBytes;
            }

            for (j = 0; j < numTdiBytes; j++) {
                request.buffer.put(tdi.get());
            }
            // Pad remaining payload buffer with zeros...
            for (; j < numDataBytes; j++) {
                request.buffer.put((byte) 0x0);
            }
            // Position = 0, Limit = 2 + numDataBytes
            request.buffer.flip();
            request.numResponseBits = numResponseBits;
            return request;
        }
    }

    /**
     * Uses the same two-byte length header as createLongTdi but adds no data bytes; length 63
     * encodes as DE 01.
     */
    public static Request createLongShift(int length, int numResponseBits) throws Exception {
        if (length < 1 || length > MAX_LONG_SHIFT) {
            throw new IllegalArgumentException("Length should be between 1 and " + MAX_LONG_SHIFT + " inclusive");
        } else {
            Request request = new Request();
            request.cmd = Cmd.LONG_SHIFT;
            request.buffer = ByteBuffer.allocate(2);
            byte command1 = (byte) (((Cmd.LONG_SHIFT.value() << CMD_OFFSET) | ((length - 1) & 0x1F)) & 0xFF);
            byte command2 = (byte) (((length - 1) >> 5) & 0xFF);
            request.buffer.put(command1);
            request.buffer.put(command2);
            // Position = 0, Limit = 2
            request.buffer.flip();
            request.numResponseBits = numResponseBits;
            return request;
        }
    }

    /**
     * Leaves the end-of-packet bit clear; ensureEop may set it later.
     */
    static Request createWriteTdoCaptureEnableFIFO(int duration, boolean enableTdoCapture) {
        return createWriteTdoCaptureEnableFIFO(duration, enableTdoCapture, false);
    }

    /**
     * Encodes duration minus one in 15 bits over three bytes: bits 4:0 go in the command byte,
     * 12:5 in the second byte, and 14:13 in bits 1:0 of the third. Bit 7 of the third byte is the
     * capture enable and bit 6 the end-of-packet flag. Duration 4 with capture enabled gives 43 00
     * 80. numResponseBits stays 0.
     */
    static Request createWriteTdoCaptureEnableFIFO(int duration, boolean enableTdoCapture, boolean eopGen) throws IllegalArgumentException {
        if (duration < 1 || duration > MAX_RESPONSE_FIFO_SIZE) {
            throw new IllegalArgumentException("Duration should be between 1 and " + MAX_RESPONSE_FIFO_SIZE + " inclusive");
        } else if (!enableTdoCapture & eopGen) {
            throw new IllegalArgumentException("enableTdoCapture cannot be false when eopGen is true");
        } else {
            Request request = new Request();
            request.buffer = ByteBuffer.allocate(3); //bytes hold command, n[14:0], EN, eop_gen
            request.cmd = Cmd.WRITE_TDO_CAPTURE_FIFO;
            int durationArg = duration - 1;
            request.buffer.put((byte) ((Cmd.WRITE_TDO_CAPTURE_FIFO.value() << CMD_OFFSET) | (durationArg & 0x1F)));
            request.buffer.put((byte) ((durationArg >> 5) & 0xFF));
            request.buffer.put((byte) (((enableTdoCapture ? (1 << 7) : 0) | (eopGen ? (1 << 6) : 0) | (durationArg >> 13) & 0x03)));
            // Position = 0, Limit = 3
            request.buffer.flip();
            return request;
        }
    }

    /**
     * Marks a request as the end of a packet and reports whether it could. A RETRIEVE_INFO
     * configuration qualifies unchanged. A TDO capture with bit 7 (enable) set gets bit 6 set in
     * its third byte, using an absolute put that changes the buffer in place without moving its
     * position. Every other request returns false unchanged.
     */
    static boolean ensureEop(Request r) {
        switch (r.cmd) {
            case CONFIG:
                if (r.config == Config.RETRIEVE_INFO) {
                    return true;
                }
                break;
            case WRITE_TDO_CAPTURE_FIFO:
                byte b = r.buffer.get(2);
                if ((b & (1 << 7)) != 0) {
                    r.buffer.put(2, (byte) (b | (1 << 6)));
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Encodes as 82 10: three bits, with TMS set only on the first bit.
     */
    public static Request createRTI2SDR() throws Exception {
        // Moves from Run-Test/Idle to Shift-DR
        return createShortTmsTdi(3, ByteBuffer.wrap(new byte[]{1}), ByteBuffer.wrap(new byte[]{0}), 0);
    }

    /**
     * Encodes as 81 30 or 81 31: both TMS bits are 1, and only bit 0 of the argument reaches TDI.
     */
    public static Request createSDR2UDR(byte bit, int numResponseBits) throws Exception {
        // Shifts a single bit in SDR, then moves through Exit1-DR to Update-DR
        return createShortTmsTdi(2, ByteBuffer.wrap(new byte[]{3}), ByteBuffer.wrap(new byte[]{(byte) (bit & 1)}), numResponseBits);
    }

    public Cmd getCmd() {
        return cmd;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Returns the field itself, so relative reads by the caller move its position and shrink the
     * remaining() used for size counts.
     */
    public ByteBuffer get() {
        return buffer;
    }

    public int getNumResponseBits() {
        return numResponseBits;
    }

    /**
     * Each value is a 3-bit code that factories shift by CMD_OFFSET into the first byte.
     */
    enum Cmd {
        CONFIG(0), WRITE_TDO_CAPTURE_FIFO(2), SHORT_TMS_TDI(4), LONG_TDI(5), LONG_SHIFT(6);
        private final int cmd;

        Cmd(int cmd) {
            this.cmd = cmd;
        }

        int value() {
            return cmd;
        }
    }

    enum Config {
        RETRIEVE_INFO(0), RESET(1);
        private final int config;

        Config(int config) {
            this.config = config;
        }

        int value() {
            return config;
        }
    }

    /**
     * IR values passed to createFixedIr; each fits in the 12 bits it encodes.
     */
    enum Ir {
        USER0(0xC), USER1(0xE), BYPASS(0x3FF);
        private final int ir;

        Ir(int ir) {
            this.ir = ir;
        }

        int value() {
            return ir;
        }
    }

    /**
     * Builds 29 requests: a USER1 IR load, createRTI2SDR, a 63-bit long shift, createSDR2UDR with
     * bit 0, a USER0 IR load, then the 24 requests of a one-node nibble query. The array size must
     * equal 5 plus the nibble query's length, otherwise the copy loop overruns or leaves null
     * slots.
     */
    public static Request[] getQueryHubInfoCmd() throws Exception {
        Request[] cmd = new Request[5 + 3 * 8];
        int cmdIndex = 0;
        // Tell the Hub the node index under test
        // Initiate HUB_INFO query
        cmd[cmdIndex++] = Request.createFixedIr(Request.Ir.USER1, Request.FIXED_IR_RESPONSE_SIZE);
        cmd[cmdIndex++] = Request.createRTI2SDR();
        cmd[cmdIndex++] = Request.createLongShift(63, 0);
        cmd[cmdIndex++] = Request.createSDR2UDR((byte) 0, 0);
        // Get the returned HUB_INFO value
        // Reset the Hub and update the instruction register
        cmd[cmdIndex++] = Request.createFixedIr(Request.Ir.USER0, Request.FIXED_IR_RESPONSE_SIZE);
        // With one node this yields 8 rounds of 3 requests, the last of which carries 64 response
        // bits.
        Request[] hubNibbleQuery = sldHubConfigInfoNibbleQuery(1);
        for (Request nibbleCmd : hubNibbleQuery) {
            cmd[cmdIndex++] = nibbleCmd;
        }
        return cmd;
    }

    /**
     * Builds eight rounds per node, each being createRTI2SDR, a TDO capture of duration 4 with
     * capture on, and a 5-bit short shift with TMS 0x18 (encoded 84 80 10). Only the very last
     * short shift carries a response size, set to the total for all rounds: 8 bytes per node, or
     * 64 bits for one node, the eight bytes that packHubNibbles folds into one 32-bit value.
     * numNodes 0 gives an empty array.
     */
    public static Request[] sldHubConfigInfoNibbleQuery(int numNodes) throws Exception {
        int totalResponseBitCount = 8 /*hub_info*/ * numNodes * Byte.SIZE;
        Request[] cmd = new Request[8 * 3 * numNodes];
        int cmdIndex = 0;
        for (int query = 0; query < numNodes; query++) {
            for (int i = 0; i < 8; i++) {
                boolean isLastLoop = query == (numNodes - 1) && i == 7;
                int responseBitCount = 0;
                cmd[cmdIndex++] = Request.createRTI2SDR();
                cmd[cmdIndex++] = Request.createWriteTdoCaptureEnableFIFO(4, true);
                if (isLastLoop) {
                    responseBitCount = totalResponseBitCount;
                }
                cmd[cmdIndex++] = Request.createShortTmsTdi(5, ByteBuffer.wrap(new byte[]{0x18}), ByteBuffer.wrap(new byte[]{Request.DONT_CARE}), responseBitCount);
            }
        }
        return cmd;
    }

    /**
     * Each request's toString starts with a newline and tab, so the result lists one request per
     * line.
     */
    public static String toString(List<Request> requests) {
        String msg = "";
        for (Request request : requests) {
            msg += request.toString();
        }
        return msg;
    }

    /**
     * Varargs form of the List overload, with the same output.
     */
    static String toString(Request... requests) {
        String msg = "";
        for (Request request : requests) {
            msg += request.toString();
        }
        return msg;
    }

    /**
     * Rounds up to whole bytes: 8 bits give 1, 64 give 8 and 0 gives 0.
     */
    public int getNumResponseBytes() {
        return  (numResponseBits + 7) / 8;
    }

    /**
     * Reads only with absolute gets, so the buffer's position is untouched.
     */
    @Override
    public String toString() {
        String msg = "";
        msg += "\n\t";

        switch (cmd) {
            case CONFIG:
                msg += (cmd + "_" + config + " [" + String.format("%02X ", buffer.get(0)) + "]; ");
                break;
            case WRITE_TDO_CAPTURE_FIFO:
                int b1 = buffer.get(0) & 0x1F;
                int b2 = (buffer.get(1) & 0xFF) << 5;
                int b3 = (buffer.get(2) & 0x03) << 13;
                // Reverses the 15-bit split of createWriteTdoCaptureEnableFIFO; 43 00 80 decodes
                // to n 4, eop 0, en 1.
                int duration = 1 + b1 + b2 + b3;
                int eop_gen = (buffer.get(2) & 0x40) >> 6;
                int enable = (buffer.get(2) & 0x80) >> 7;
                msg += (cmd + "(n: " + duration + "; eop: " + eop_gen + "; en: " + enable + ")");
                msg += (String.format(" [%02X %02X %02X ]; ", buffer.get(0), buffer.get(1), buffer.get(2)));
                break;
            case LONG_SHIFT:
                b1 = buffer.get(0) & 0x1F;
                b2 = (buffer.get(1) & 0xFF) << 5;
                int bits = 1 + b1 + b2;
                msg += (cmd + "(n: " + bits + ")");
                msg += " [";
                for (int i = 0; i < 2; i++) {
                    msg += String.format("%02X ", buffer.get(i));
                }
                msg += "]; ";
                break;
            case LONG_TDI:
                b1 = buffer.get(0) & 0x1F;
                b2 = (buffer.get(1) & 0xFF) << 5;
                String tdi = "|";
                bits = 1 + b1 + b2;
                int bytes = (bits + 7) / 8;
                int bitsRemaining = bits;
                for (int i = 0; i < bytes; i++) {
                    int bitsToPrint = bitsRemaining > Byte.SIZE ? Byte.SIZE : bitsRemaining;
                    int tdiMask = (1 << bitsToPrint) - 1;
                    // Produces a format such as %8s, whose padding spaces are then replaced with
                    // zeros.
                    String format = "%%%ds";
                    format = String.format(format, bitsToPrint);
                    // Prepending puts the last data byte leftmost; the final group shows only
                    // length mod 8 bits when the length is not a multiple of 8.
                    tdi = "|" + String.format(format, Integer.toBinaryString((buffer.get(i + 2) & tdiMask))).replace(' ', '0') + tdi;
                    bitsRemaining -= Byte.SIZE;
                }
                msg += (cmd + "(n: " + bits + "; tdi: " + tdi + ")");
                msg += " [";
                for (int i = 0; i < 2 + bytes; i++) {
                    msg += String.format("%02X ", buffer.get(i));
                }
                msg += "]; ";
                break;
            case SHORT_TMS_TDI:
                b1 = buffer.get(0) & 0x1F;
                bits = 1 + b1;
                bytes = (bits + 3) / 4;
                String tms = "|";
                tdi = "|";
                bitsRemaining = bits;
                for (int i = 0; i < bytes; i++) {
                    int bitsToPrint = bitsRemaining > 4 ? 4 : bitsRemaining;

                    int tdiMask = (1 << bitsToPrint) - 1;
                    int tmsMask = tdiMask << 4;
                    String format = "%%%ds";
                    format = String.format(format, bitsToPrint);
                    // The high nibble of each data byte holds four TMS bits and the low nibble
                    // four TDI bits; 84 80 10 decodes to tms |1|1000| and tdi |0|0000|.
                    tms = "|" + String.format(format, Integer.toBinaryString(((buffer.get(i + 1)) & tmsMask) >> 4)).replace(' ', '0') + tms;
                    tdi = "|" + String.format(format, Integer.toBinaryString((buffer.get(i + 1) & tdiMask))).replace(' ', '0') + tdi;
                    bitsRemaining -= 4;
                }
                msg += (cmd + "(n: " + bits + "; tms: " + tms + "; tdi: " + tdi + ")");
                msg += " [";
                for (int i = 0; i < 1 + bytes; i++) {
                    msg += String.format("%02X ", buffer.get(i));
                }
                msg += "]; ";
                break;
            default:
                msg += ("unexpected: cmd code " + String.format("0x%X", cmd));
                break;
        }
        return msg;
    }
}
