/*
 * Serves a framed JTAG protocol over an input and output stream, mapping client commands onto
 * IJtagChannel objects made from nodes supplied by a JtagChainProvider. processStreams reads a
 * two-byte header and then its payload. processIncoming and processPayload send stream 0 payloads
 * to decodeCommands and store streams 4 to 8 in per-stream fifos. executeAsManyCommandsAsPossible
 * then runs the queued commands in order, each through the Processor mapped to its Command.
 * Processors queue Response objects per outgoing stream through addResponse, which processStreams
 * sends once no command is pending. Shared state includes the opened-channel table, whose index is
 * the client's device ID, and the last and continue responses.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.internal.utilities.WhitelistHubJtagChannel;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.utilities.AltArgs;
import com.torrazo.version.AlteraVersion;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * To efficiently support large DR we simply put all the data into fifos.. per stream. Then, if a processor wants
 * some data, it checks the appropriate fifo. It may not process that data if there isn't enough data. Then it will
 * have to leave and be called again to process the data.
 * @see processStreams
 */
public class JtagServerProtocol {

    // TODO:
    // think about the locks that get passed into channels
    // implement all the channels
    // implement other commands

    static final String JTAG_SERVER_WELCOME = "JTAG Server\r\n";
    /**
     * Sent as the hardware type string in every entry that GET_HARDWARE lists.
     */
    static final String HARDWARE_TYPE_SYSTEM_CONSOLE = "SystemConsole";
    /**
     * Outgoing queues for streams 0, 1, 4 and 5, indexed through streamToIndex. addResponse
     * appends to them, and getResponse polls them while drainResponsesFromStream frames the bytes.
     */
    private ArrayList< LinkedList< Response > > nextResponses;
    /**
     * Number of bytes processStreams must read next: 2 while a header is awaited, otherwise the
     * payload length decoded from that header, from 1 to 4096.
     */
    private int expectingSize;
    /**
     * Tells processIncoming whether the bytes just read are a header or the payload that header
     * announced.
     */
    private State state;
    /**
     * Stream number taken from the last header; it is -1 until the first header arrives.
     */
    private int processingStream;
    /**
     * Five fifos for incoming streams 4 to 8, at index stream minus 4. Each entry is one payload
     * ByteBuffer, and processors built with this list pull their data from it.
     */
    private ArrayList<LinkedList<Object>> incomingQueues;
    /**
     * One Processor instance per Command, reused for every occurrence of that command. Fields a
     * processor decodes therefore describe only the command currently at the head of
     * outstandingCommands.
     */
    private HashMap<Command, Processor> processors;
    private JtagChainProvider provider;
    /**
     * Nodes from the latest GET_HARDWARE. READ_CHAIN and OPEN_DEVICE search only this list, so
     * they see only devices that listing returned.
     */
    private ArrayList<ISystemNode> connections;
    /**
     * The index is the channel ID that OPEN_DEVICE returns. Slot 0 holds null, so real IDs start
     * at 1. Entries are never removed, so CLOSE_DEVICE leaves every other ID unchanged.
     */
    private ArrayList<IJtagChannel> openedChannels;
    /**
     * Commands decoded from the last stream 0 payload, in arrival order. The head is the command
     * that is running or still waiting for fifo data.
     */
    private LinkedList<OutstandingCommand> outstandingCommands;
    /**
     * Pending watches. Because the map is keyed by channel, each channel has at most one, and
     * serviceWatchDRs polls them while the client is idle.
     */
    private HashMap<IJtagChannel, Future<Void>> outstandingWatchDRs;
    /**
     * Timeout taken from the last LOCK_CHAIN, applied when UNLOCK_LOCK_DEVICE locks its second
     * channel.
     */
    private int lockTimeout = 0;
    /**
     * Random bytes sent in the welcome when authentication is required; AUTHENTICATE_MD5 hashes
     * them ahead of the password.
     */
    private byte[] challenge = new byte[16];
    /**
     * Stored by processStreams so that addResponse can flush at once. Until processStreams runs it
     * is null, and flush requests only queue the response.
     */
    private BufferedOutputStream out;
    private boolean needsAuthentication;
    private String password;
    /**
     * Latest stream 0 response of the current batch. Its error state decides whether the batch's
     * later commands run.
     */
    private Response lastResponse;
    /**
     * lastResponse of the previous finished batch; CONTINUE_COMMANDS repeats its error code.
     */
    private Response continueResponse;

    /**
     * processIncoming switches between these two states, one header followed by one payload.
     */
    private enum State {
        WAITING_FOR_HEADER,
        WAITING_FOR_PAYLOAD,
    }

    /**
     * Each constant carries the one-byte code found in a command record's header; fromCode maps a
     * code back to its constant.
     */
    enum Command {
        GET_HARDWARE(0x80),
        ADD_HARDWARE(0x81),
        GET_POTENTIAL_HARDWARE(0x82),
        GET_VERSION_INFO(0x83),
        GET_DEFINED_DEVICES(0x84),
        LOAD_QUARTUS_DEVICES(0x85),
        GET_PGM_PARTS_PATH(0x86),
        SET_RECORD(0x87),
        GET_RECORDS(0x88),
        GET_QUARTUS_DEVICES(0x89),
        PROGRESS(0x9e),
        OUTPUT(0x9f),
        CHANGE_HARDWARE_SETTINGS(0xa0),
        REMOVE_HARDWARE(0xa1),
        LOCK_CHAIN(0xa2),
        UNLOCK_CHAIN(0xa3),
        SCAN_CHAIN(0xa4),
        READ_CHAIN(0xa5),
        WRITE_CHAIN(0xa6),
        DEFINE_DEVICE(0xa7),
        OPEN_DEVICE(0xa8),
        OPEN_ENTIRE_CHAIN(0xa9),
        SET_PARAMETER(0xaa),
        GET_PARAMETER(0xab),
        SET_PARAMETER_BLOCK(0xac),
        GET_PARAMETER_BLOCK(0xad),
        WATCH_DATA(0xbe),
        CLOSE_DEVICE(0xc0),
        LOCK_DEVICE(0xc1),
        UNLOCK_DEVICE(0xc2),
        LOCK_DEVICE_EXCLUSIVE(0xc3),
        UNLOCK_DEVICE_EXCLUSIVE(0xc4),
        ACCESS_IR(0xc5),
        ACCESS_IR_MULTIPLE(0xc6),
        ACCESS_DR(0xc7),
        ACCESS_DR_MULTIPLE(0xc8),
        ANY_SEQUENCE(0xc9),
        RUN_TEST_IDLE(0xca),
        TEST_LOGIC_RESET(0xcb),
        WATCH_STATUS(0xcc),
        ACCESS_DR_REPEAT_V0(0xcd),
        DELAY_MICROSECONDS(0xce),
        ACCESS_IR_FIFO(0xcf),
        WATCH_DR(0xd0),
        ACCESS_DR_REPEAT_V1(0xd1),
        ACCESS_DR_REPEAT_MULTIPLE(0xd2),
        UNLOCK_LOCK_DEVICE(0xd3),
        ACTIVE_COMMAND(0xe8),
        ACTIVE_COMMAND_REPEAT(0xe9),
        DIRECT_PIN_CONTROL(0xea),
        PASSIVE_DOWNLOAD(0xef),
        AUTHENTICATE_MD5(0xf0),
        PING(0xfd),
        USE_PROTOCOL_VERSION(0xfe),
        CONTINUE_COMMANDS(0xff);

        final int code;
        /**
         * Filled by the static block below. The enum constants already exist when it runs, so
         * values() is complete.
         */
        private static final HashMap< Integer, Command> table = new HashMap<Integer, Command>();
        static {
           for( Command c : values() ) {
               table.put( c.code, c );
           }
        }
        Command(int code) { this.code = code; }

        /**
         * Returns null for a code no constant uses, and decodeCommands still queues such an entry.
         */
        static Command fromCode(int code) {
            return table.get( code );
        }
    }

    /**
     * Status codes written into the first header byte of a reply; AJI_NO_ERROR, code 0, means
     * success.
     */
    enum Error {
        AJI_NO_ERROR(0),
        AJI_FAILURE(1),
        AJI_TIMEOUT(2),
        AJI_UNKNOWN_HARDWARE(0x20),
        AJI_INVALID_CHAIN_ID(0x21),
        AJI_LOCKED(0x22),
        AJI_NOT_LOCKED(0x23),
        AJI_CHAIN_IN_USE(0x24),
        AJI_NO_DEVICES(0x25),
        AJI_CHAIN_NOT_CONFIGURED(0x26),
        AJI_BAD_TAP_POSITION(0x27),
        AJI_DEVICE_DOESNT_MATCH(0x28),
        AJI_IR_LENGTH_ERROR(0x29),
        AJI_DEVICE_NOT_CONFIGURED(0x2a),
        AJI_CHAINS_CLAIMED(0x2b),
        AJI_INVALID_OPEN_ID(0x2c),
        AJI_INVALID_PARAMETER(0x2d),
        AJI_BAD_TAP_STATE(0x2e),
        AJI_TOO_MANY_DEVICES(0x2f),
        AJI_IR_MULTIPLE(0x30),
        AJI_BAD_SEQUENCE(0x31),
        AJI_INSTRUCTION_CLAIMED(0x32),
        AJI_MODE_NOT_AVAILABLE(0x33),
        AJI_FILE_ERROR(0x50),
        AJI_NET_DOWN(0x51),
        AJI_SERVER_ERROR(0x52),
        AJI_NO_MEMORY(0x53),
        AJI_BAD_PORT(0x54),
        AJI_PORT_IN_USE(0x55),
        AJI_BAD_HARDWARE(0x56),
        AJI_BAD_JTAG_CHAIN(0x57),
        AJI_SERVER_ACTIVE(0x58),
        AJI_NOT_PERMITTED(0x59), /* this is what we give! */
        AJI_HARDWARE_DISABLED(0x5a),
        AJI_UNIMPLEMENTED(0x7e),
        AJI_INTERNAL_ERROR(0x7f),
        AJI_NO_HUBS(0x100),
        AJI_TOO_MANY_HUBS(0x101),
        AJI_NO_MATCHING_NODES(0x102),
        AJI_TOO_MANY_MATCHING_NODES(0x103);

        final int code;
        Error(int code) { this.code = code; }
    }

    /**
     * Bit values combined with OR. For example, GET_HARDWARE reports JTAG | SECONDARY = 2048 |
     * 16384 = 18432.
     */
    enum Feature {
        AJI_FEATURE_DUMMY(1),
        AJI_FEATURE_DYNAMIC(2),
        AJI_FEATURE_SPECIAL(4),
        AJI_FEATURE_LED(256),
        AJI_FEATURE_BUTTON(512),
        AJI_FEATURE_INSOCKET(1024),
        AJI_FEATURE_JTAG(2048),
        AJI_FEATURE_PASSIVE(4096),
        AJI_FEATURE_ACTIVE(8192),
        AJI_FEATURE_SECONDARY(16384);

        final int code;
        Feature(int code) { this.code = code; }
    }

    /**
     * Handles one command type. Built without fifos, process gets the command's Arguments on the
     * first call. Built with fifos, decodeArguments reads the arguments and sets how many bytes to
     * expect on streams 4 to 8. The data then collects in bytesOn4 to bytesOn8 over as many calls
     * as needed, and process(null) runs once all of it has arrived.
     */
    private static abstract class Processor {
        /**
         * Bytes still missing on stream 4, with the matching fields for streams 5 to 8.
         * decodeArguments sets the totals, and waitForIncomingDataAndProcess counts them down to
         * zero.
         */
        protected int expectingBytesOn4;
        protected int expectingBytesOn5;
        protected int expectingBytesOn6;
        protected int expectingBytesOn7;
        protected int expectingBytesOn8;

        /**
         * Buffers collecting each stream's data. When complete they are flipped, so process reads
         * them from position 0 up to the expected count.
         */
        protected ByteBuffer bytesOn4;
        protected ByteBuffer bytesOn5;
        protected ByteBuffer bytesOn6;
        protected ByteBuffer bytesOn7;
        protected ByteBuffer bytesOn8;

        private ArrayList<LinkedList<Object>> fifos;
        /**
         * True when the next call starts a new command, which must first decode its arguments.
         */
        boolean firstTime;

        public Processor() {
            this(null);
        }

        public Processor(ArrayList<LinkedList<Object>> fifos) {
            this.fifos = fifos;
            firstTime = true;
        }

        /**
         * Typically things are represented in a number of bits. This is the chip select for instance.
         * @param numberOfBits
         * @return The number of bytes, rounded up.
         */
        protected int numberOfBitsToBytes(int numberOfBits) {
            // For example, 9 bits gives ceil(1.125) = 2 bytes and 0 bits gives 0. A negative bit
            // count gives a non-positive result, and emptyBuffer rejects it if negative.
            return (int) Math.ceil(numberOfBits / 8.0);
        }

        protected static void setFlags(IJtagChannel channel, int flags) {
            IJtagChannel.UnusedBits unusedBits;
            // The low four bits pick how unused bits are handled and bit 4 asks for an exact
            // length. For example, flags 0x13 has low nibble 3, giving ZERO, and bit 0x10 set,
            // giving exactLength true.
            switch (flags & 0xf) {
                case 0: unusedBits = IJtagChannel.UnusedBits.CAPTURE; break;
                case 0xf: unusedBits = IJtagChannel.UnusedBits.DONTCARE; break;
                default: unusedBits = IJtagChannel.UnusedBits.ZERO; break;
            }
            boolean exactLength = (flags & 0x10) != 0;

            channel.setScanFlags(unusedBits, exactLength);
        }

        /**
         * If fifos is null, process(arguments) gets called immediately
         * otherwise it waits for the appropriate data in the fifos
         * @param arguments
         * @return true if the command has been completed
         */
        public final boolean waitForIncomingDataAndProcess(Arguments arguments, boolean executionEnabled ) {
            // On this path executionEnabled is not consulted, so process runs even after an
            // earlier reply in the batch was an error.
            if (fifos == null) {
                return process(arguments);
            }
            // On the first call for a command, the counters are zeroed, decodeArguments sets them,
            // and each buffer starts with zero capacity. Later calls skip this block, so the
            // arguments are read only once.
            if (firstTime) {
                println("first time " + this);
                firstTime = false;
                expectingBytesOn4 = 0;
                expectingBytesOn5 = 0;
                expectingBytesOn6 = 0;
                expectingBytesOn7 = 0;
                expectingBytesOn8 = 0;
                decodeArguments(arguments);
                bytesOn4 = emptyBuffer(expectingBytesOn4);
                bytesOn5 = emptyBuffer(expectingBytesOn5);
                bytesOn6 = emptyBuffer(expectingBytesOn6);
                bytesOn7 = emptyBuffer(expectingBytesOn7);
                bytesOn8 = emptyBuffer(expectingBytesOn8);
            }
            // Copied into arrays so that one loop serves all five streams: index i pairs with
            // fifos.get(i), which is stream 4 + i. The values are written back to the fields
            // afterwards.
            Integer[] expecting = new Integer[] { expectingBytesOn4, expectingBytesOn5, expectingBytesOn6, expectingBytesOn7, expectingBytesOn8 };
            ByteBuffer[] bytes = new ByteBuffer[] { bytesOn4, bytesOn5, bytesOn6, bytesOn7, bytesOn8 };

            for (int i = 0; i < expecting.length; i++ ) {
                boolean thereIsOutstandingData = true;
                // Takes whole payloads until the fifo is empty or the count reaches zero. Each
                // payload must fit within the outstanding count, or append throws
                // BufferOverflowException, so one stream payload cannot span two commands.
                while (thereIsOutstandingData && expecting[i] > 0) {
                    ByteBuffer d = (ByteBuffer) fifos.get(i).poll();
                    if (d != null) {
                        int received = d.remaining();
                        bytes[i] = append(bytes[i], d, expecting[i]);
                        // received is read before append because put consumes d and leaves it with
                        // nothing remaining.
                        expecting[i] -= received;
                    } else {
                        thereIsOutstandingData = false;
                    }
                }
            }
            bytesOn4 = bytes[0];
            bytesOn5 = bytes[1];
            bytesOn6 = bytes[2];
            bytesOn7 = bytes[3];
            bytesOn8 = bytes[4];
            expectingBytesOn4 = expecting[0];
            expectingBytesOn5 = expecting[1];
            expectingBytesOn6 = expecting[2];
            expectingBytesOn7 = expecting[3];
            expectingBytesOn8 = expecting[4];

            // cool, we've got all of the bytes. Now lets process it
            if (expecting[0] == 0 && expecting[1] == 0 && expecting[2] == 0 && expecting[3] == 0 && expecting[4] == 0) {
                // append never grows a buffer past its total, so once flipped each backing array
                // holds exactly the expected bytes.
                bytesOn4.flip();
                bytesOn5.flip();
                bytesOn6.flip();
                bytesOn7.flip();
                bytesOn8.flip();

                // Resetting before process means that if process throws, the next command of this
                // type still decodes its own arguments.
                firstTime = true; // need to save this before process
                boolean result = true;

                // When execution is disabled, the stream data is still consumed and the command
                // counts as done, but process is skipped, so it adds no reply of its own.
                if (executionEnabled) {
                    println("executing the command");
                    result = process(null);
                    firstTime = true; // just to make sure
                }

                return result;
            }
            return false;
        }

        /**
         * Every buffer starts at capacity zero and append grows it. A negative expectation, such
         * as one derived from a negative bit count, is rejected here.
         */
        private static ByteBuffer emptyBuffer(int expected) {
            if (expected < 0) {
                throw new IllegalArgumentException("negative length: " + expected);
            }
            return ByteBuffer.allocate(0);
        }

        /**
         * Appends data to the buffer, growing it as data arrives but never beyond what is still expected.
         */
        private static ByteBuffer append(ByteBuffer buffer, ByteBuffer data, int outstanding) {
            int length = data.remaining();
            if (length > outstanding) {
                throw new BufferOverflowException();
            }
            if (buffer.remaining() < length) {
                // Grows by at least the new chunk and at most the outstanding count, so capacity
                // never exceeds position plus outstanding, the total expected. For example, total
                // 300 with chunks 100, 150 and 50 grows capacity from 0 to 100, then 250, then
                // 300.
                int grownBy = Math.max(length, Math.min(outstanding, buffer.position()));
                ByteBuffer grown = ByteBuffer.allocate(buffer.position() + grownBy);
                // flip limits the old buffer to its filled part, so only received bytes are copied
                // into the larger one.
                buffer.flip();
                grown.put(buffer);
                buffer = grown;
            }
            buffer.put(data);
            return buffer;
        }

        /**
         * Reads the command arguments and sets how many bytes to expect on each fifo.
         * @param arguments
         */
        public void decodeArguments(Arguments arguments) {

        }

        /**
         *
         * @param arguments
         * @return true if the command has been completed
         */
        public abstract boolean process(Arguments arguments);
    }

    /**
     * Keeps track of a command that has arguments that are in the stream somewhere.
     */
    static class OutstandingCommand {
        final Command command;
        /**
         * Wraps a slice of the command payload limited to this command's argument bytes. Its read
         * position advances as the processor reads it.
         */
        final Arguments arguments;

        public OutstandingCommand(Command c, Arguments a) {
            command = c;
            arguments = a;
        }
    }

    /**
     * Builds a reply as a list of serializers plus a running byteCount. array() writes a four-byte
     * header (code byte, zero byte, 16-bit total length including the header) unless both error
     * and command are null, then the body. For example, new Response().put(1) serializes to 00 00
     * 00 08 00 00 00 01.
     */
    static class Response {
        private LinkedList<Serializer> serializers = new LinkedList<Serializer>();
        private int byteCount = 0;
        final Error error;
        /**
         * At most one of error and command is set. Command-coded replies, such as a WATCH_DR
         * notice, carry a command code in the header instead of a status.
         */
        final Command command;

        Response(Error error) {
            this.error = error;
            this.command = null;
        }

        Response(Command command) {
            this.error = null;
            this.command = command;
        }

        /**
         * Produces a reply with no header, used for raw data on streams 4 and 5 and for the
         * welcome. isError is true for it, since its error is null.
         */
        static Response empty() {
            return new Response((Error) null);
        }

        Response() {
            this(Error.AJI_NO_ERROR);
        }

        Response put(final String s) {
            // The byte count uses the string's bytes in the default charset plus one length byte.
            // A string over 255 bytes is rejected only when array() serializes it.
            byteCount += s.getBytes().length + 1; // length prefix
            serializers.add(new Serializer() {
                public void serialize(ByteBuffer b) {
                    byte[] bytes = s.getBytes();
                    if (bytes.length > 255) {
                        throw new IllegalArgumentException("strings can only be up to 255 bytes long");
                    }
                    b.put((byte)bytes.length);
                    b.put(bytes);
                }
            });
            return this;
        }

        Response put(final byte[] bytes) {
            byteCount += bytes.length;
            serializers.add(new Serializer() {
                public void serialize(ByteBuffer b) {
                    b.put(bytes);
                }
            });
            return this;
        }

        Response put(final byte bite) {
            byteCount ++;
            serializers.add(new Serializer() {
                public void serialize(ByteBuffer b) {
                    b.put(bite);
                }
            });
            return this;
        }

        Response put(final int i) {
            byteCount += 4;
            serializers.add(new Serializer() {
                public void serialize(ByteBuffer b) {
                    b.putInt(i);
                }
            });
            return this;
        }

        /**
         * byteCount is fixed from src.remaining() at this point. Serializing writes from src's
         * current position and advances it, so src must not be read elsewhere before array() runs.
         */
        Response put(final ByteBuffer src) {
            byteCount += src.remaining();
            serializers.add(new Serializer() {
                public void serialize(ByteBuffer b) {
                    b.put(src);
                }
            });
            return this;
        }

        byte[] array() {
            final int headerLen = 4; // the size for the error, etc
            // The buffer is sized from byteCount, so each serializer must write exactly the bytes
            // it counted.
            ByteBuffer b = ByteBuffer.allocate(headerLen + byteCount);
            if (error != null || command != null) {
                int code = 0;
                if (error != null) code = error.code;
                if (command != null) code = command.code;
                b.put((byte)(code & 0xff));
                b.put((byte)0);
                // The length field holds the whole reply size, 4 plus byteCount; a reply with one
                // int gives 8.
                b.putShort((short)b.capacity());
            } else {
                // A reply with neither error nor command is rebuilt without header space, so only
                // its body goes out.
                b = ByteBuffer.allocate(byteCount);
            }

            for (Serializer s : serializers) {
                s.serialize(b);
            }
            return b.array();
        }

        /**
         * Also true for empty() and command-coded replies, whose error is null.
         * executeAsManyCommandsAsPossible uses it to stop executing the rest of a batch.
         */
        boolean isError() {
            return !Error.AJI_NO_ERROR.equals( error );
        }

        /**
         * Body length without header. GET_HARDWARE and READ_CHAIN report it as the size of their
         * stream 4 data, which goes out header-less, so the two agree.
         */
        int getLength() {
            return byteCount;
        }

        private interface Serializer {
            void serialize(ByteBuffer b);
        }
    }

    /**
     * Simple structure to dig little pieces of info out. Each call knows what it is expecting.
     */
    static class Arguments {
        /**
         * Reads are big-endian, the ByteBuffer default, and each getter advances the position.
         */
        private ByteBuffer b;

        Arguments(ByteBuffer b) {
            this.b = b;
        }

        byte getByte() { return b.get(); }
        int getInt() { return b.getInt(); }
        /**
         * Reads an unsigned one-byte length followed by that many bytes decoded in the default
         * charset, the layout Response.put(String) writes.
         */
        String getString() {
            int len = b.get() & 0xff;
            byte[] bytes = new byte[len];
            b.get(bytes); // ignoring return value
            return new String(bytes);
        }
        /**
         * Fills the whole destination or throws BufferUnderflowException when fewer bytes remain.
         */
        void getBytes(byte[] destination) { b.get(destination); }

        int getRemaining() { return b.remaining(); }
    }

    /**
     * The protocol version announced in the welcome message.
     */
    static final int PROTOCOL_VERSION = 10;
    /**
     * Node IDs given to WhitelistHubJtagChannel.create when OPEN_DEVICE asks for overlay
     * instruction zero.
     */
    static final int NODEID_ISSP = 18542;
    static final int NODEID_ISME = 6254;
    static final int NODEID_OCP = 2158;
    static final int NODEID_SIGNALTAP = 110;

    /**
     * Draws the challenge from SecureRandom; the other constructor accepts any Random source.
     */
    public JtagServerProtocol(boolean needsAuthentication, String password) {
        this(needsAuthentication, password, new SecureRandom());
    }
    public JtagServerProtocol(boolean needsAuthentication, String password, Random random) {
        // The four queues match the four stream numbers streamToIndex accepts.
        nextResponses = new ArrayList<LinkedList<Response>>();
        nextResponses.add( new LinkedList<Response>() );
        nextResponses.add( new LinkedList<Response>() );
        nextResponses.add( new LinkedList<Response>() );
        nextResponses.add( new LinkedList<Response>() );

        // The welcome has no four-byte header. It holds the length-prefixed greeting and then int
        // 10. With authentication it is followed by the AUTHENTICATE_MD5 code as a four-byte int
        // and the 16 challenge bytes, otherwise by int 0.
        Response welcome = Response.empty()
            .put( JTAG_SERVER_WELCOME )
            .put( PROTOCOL_VERSION )
            ;
        random.nextBytes(challenge);

        this.needsAuthentication = needsAuthentication;
        this.password = password;

        if (this.needsAuthentication) {
            welcome.put( Command.AUTHENTICATE_MD5.code )
                .put( challenge );
        } else {
            welcome.put( 0 );
        }
        // Queued on stream 0 and sent by the first drain in processStreams, before any input is
        // read.
        addResponse( welcome );

        // The first read is a two-byte header.
        expectingSize = 2;

        incomingQueues = new ArrayList<LinkedList<Object>>();
        incomingQueues.add( new LinkedList<Object>() );
        incomingQueues.add( new LinkedList<Object>() );
        incomingQueues.add( new LinkedList<Object>() );
        incomingQueues.add( new LinkedList<Object>() );
        incomingQueues.add( new LinkedList<Object>() );


        state = State.WAITING_FOR_HEADER;
        processingStream = -1;
        processors = new HashMap<Command, Processor>();

        connections = new ArrayList<ISystemNode>();
        openedChannels = new ArrayList<IJtagChannel>();
        // Placeholder so that channel IDs handed out by OPEN_DEVICE start at 1.
        openedChannels.add( (IJtagChannel)null );
        outstandingCommands = new LinkedList<OutstandingCommand>();
        outstandingWatchDRs = new HashMap<IJtagChannel, Future<Void>>();

        // addResponse just made the header-less welcome the last response, and isError is true for
        // it. Replacing it with a no-error reply lets the first batch execute. continueResponse
        // starts as the same object.
        lastResponse = new Response();
        continueResponse = lastResponse;

        // When authentication is required, every command is answered AJI_NOT_PERMITTED until the
        // AUTHENTICATE_MD5 processor below succeeds.
        if (this.needsAuthentication) {
            createDummyProcessors(Error.AJI_NOT_PERMITTED);
        } else {
            createCommandProcessors();
        }


        // Registered after the other processors so that it replaces the placeholder for
        // AUTHENTICATE_MD5 in both cases.
        processors.put( Command.AUTHENTICATE_MD5, new Processor() {
            @Override
            public boolean process(Arguments arguments) {
                // The client must send 16 hash bytes; fewer make getBytes throw
                // BufferUnderflowException.
                byte[] hash = new byte[16];
                arguments.getBytes( hash );

                boolean authenticated = false;
                if (JtagServerProtocol.this.needsAuthentication) {
                    try {
                        if (JtagServerProtocol.this.password != null) {
                            // The expected value is MD5 over the challenge followed by the
                            // password bytes in the default charset, compared with
                            // MessageDigest.isEqual. With no password set,
                            // AJICable.checkPasswordMD5 decides instead.
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            md.update(challenge);
                            md.update(JtagServerProtocol.this.password.getBytes());
                            byte[] digest = md.digest();
                            authenticated = MessageDigest.isEqual(digest, hash);
                        } else {
                            authenticated = AJICable.checkPasswordMD5(challenge, hash);
                        }

                        // On failure AJI_NOT_PERMITTED is queued and then an exception is thrown.
                        // processStreams catches it, adds AJI_INTERNAL_ERROR with a flush that
                        // sends both replies under one stream 0 header, and ends the session.
                        if (!authenticated) {
                            addResponse(new Response(Error.AJI_NOT_PERMITTED));
                            throw new RuntimeException("authentication failed");
                        }
                    } catch (NoSuchAlgorithmException e) {
                        addResponse(new Response(Error.AJI_NOT_PERMITTED));
                        throw new RuntimeException("authentication failed");
                    }
                }

                // Remaps every command, this one included, to fresh processors. A second
                // AUTHENTICATE_MD5 after success therefore gets AJI_UNIMPLEMENTED. Without
                // authentication this also runs, but with no check.
                createCommandProcessors();

                addResponse(new Response());
                return true;
            }
        } );
    }

    /**
     * Must be set before GET_HARDWARE runs, since updateDeviceConnections asks this provider for
     * nodes.
     */
    public void setChainProvider( JtagChainProvider provider ) {
        this.provider = provider;
    }

    /**
     * Loops until the client closes the stream or processing throws. Each pass sends queued
     * replies when no command is pending, flushes, reads exactly expectingSize bytes and hands
     * them to processIncoming.
     */
    public void processStreams(InputStream in, BufferedOutputStream out) throws IOException {
        // read from in, and write to out
        boolean closed = false;
        ByteBuffer header = ByteBuffer.allocate( 2 );

        this.out = out;

        // process responses
        while (!closed) {
            // Replies are held while a command waits for stream data, so a batch's replies go out
            // together. Stream 1 is not drained here; watch notices go out through addResponse's
            // immediate flush.
            if (outstandingCommands.isEmpty()) {
                drainResponsesFromStream( 0, this, out );
                drainResponsesFromStream( 4, this, out );
                drainResponsesFromStream( 5, this, out );
            }
            out.flush();
            byte[] payload = new byte[expectingSize];
            int receivedSize = 0;
            boolean checkForClosure = false; // if we equal 0 when we read... lets see if the client really closed the stream
            // Reads only when bytes are available or a closure check is pending; otherwise it
            // services the pending watches.
            while (receivedSize < expectingSize) {
                if (checkForClosure || in.available() > 0) {
                    checkForClosure = false;
                    println( "expecting " + expectingSize );
                    int read = in.read(payload, receivedSize, expectingSize - receivedSize);

                    if (read == -1) {
                        closed = true;
                        break;
                    }

                    receivedSize += read;
                } else {


                    serviceWatchDRs();

                    // with no watch outstanding, use a blocking read so that closure is detected
                    if (outstandingWatchDRs.isEmpty()) {
                        checkForClosure = true;
                    } else {
                        // reducing spinning (and lots of work)
                        if (in.available() == 0) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                // sleep disturbed
                            }
                        }
                    }


                }
            }

            if (!closed) {
                try {
                    processIncoming( payload );
                } catch (Throwable t) {
                    println(t);
                    addResponse( 0, true, new Response(Error.AJI_INTERNAL_ERROR) );
                    closed = true;
                }
            }
            // On closure every channel opened during the session is closed, the null placeholder
            // in slot 0 excepted.
            if (closed) {
                // let's close streams
                for (IJtagChannel channel : openedChannels) {
                    if (channel != null) channel.close();
                }
            }
        }
    }

    static void printArray( byte[] bytes ) {
    }

    /**
     * Each finished watch that was not cancelled is reported as a WATCH_DR-coded reply on stream 1
     * carrying the channel ID and flushed at once. Finished entries are removed either way, and
     * unfinished ones stay for the next poll.
     */
    private void serviceWatchDRs() {
        Iterator<Map.Entry<IJtagChannel, Future<Void>>> it = outstandingWatchDRs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IJtagChannel, Future<Void>> entry = it.next();
            IJtagChannel channel = entry.getKey();
            Future<Void> f = entry.getValue();
            if (f.isDone()) {
                if ( !f.isCancelled()) {
                    println("watch triggered: " + openedChannels.indexOf(channel));
                    // indexOf returns the channel's slot in openedChannels, the ID that
                    // OPEN_DEVICE gave the client.
                    addResponse(1, true, new Response(Command.WATCH_DR).put( openedChannels.indexOf( channel ) ));
                }
                it.remove();
            } else {
                println("future " + f + " not done yet");
            }
        }
    }

    /**
     * Collects every reply queued for the stream and then frames them. Each header holds the
     * stream in its top four bits and length minus 1 in the low twelve bits.
     */
    private static void drainResponsesFromStream(int stream, JtagServerProtocol protocol, OutputStream out) throws IOException {
        println("trying data on stream " + stream);
        ArrayList<Object> responses = new ArrayList<Object>();
        ByteBuffer header = ByteBuffer.allocate( 2 );

        int len = 0;
        byte[] response = protocol.getResponse( stream );
        while (response != null) {
            len += response.length;
            responses.add( response );
            response = protocol.getResponse( stream );
        }

        if (len > 0) {
            println("sending data on stream " + stream);

            // Two eight-byte replies on stream 0, for example, total 16 bytes and go out behind
            // the single header 0x000F.
            if (stream == 0 || stream == 1) {
                // streams 0 and 1 get a single header for all responses
                short h = (short)(len - 1);
                h += (short)(((short)stream) << 12);
                // The header buffer is reused. After flip its position is 0 and limit 2, so the
                // next putShort overwrites both bytes and array() writes them.
                header.putShort( h );
                header.flip();
                printArray( header.array() );
                out.write( header.array() );
            }

            // On other streams each reply is split into packets of at most 0x1000 bytes, each with
            // its own header. For example, 5000 bytes on stream 4 go out as 4096 bytes under
            // 0x4FFF and 904 bytes under 0x4387.
            for (Object r : responses) {
                response = (byte[]) r;
                int length = response.length;
                final short maximumPayloadSize = 0x1000;

                short packetLen;
                int offset = 0;
                while ((length - offset) > 0) {
                    packetLen = (short)Math.min( length - offset, maximumPayloadSize );
                    if (!(stream == 0 || stream == 1)) {
                        // other streams get a header per packet
                        short h = (short) (packetLen - 1);
                        h += ((short) stream) << 12;
                        header.putShort( h );
                        header.flip();
                        printArray( header.array() );
                        out.write( header.array() );
                    }

                    out.write( response, offset, packetLen );

                    offset += packetLen;
                }
            }
        }
    }

    /**
     * Returns null when the stream's queue is empty, which ends the drain loop; otherwise it
     * serializes the oldest reply.
     */
    byte[] getResponse( int stream ) {
        Response response = nextResponses.get(streamToIndex(stream)).poll();
        if (response == null) return null;
        return response.array();
    }

    /**
     * Alternates between header and payload; the buffer must be exactly expectingSize bytes long.
     */
    void processIncoming( byte[] incoming ) {
        if (incoming.length != expectingSize) {
            throw new IllegalStateException("expecting a buffer of len " +expectingSize+ " but got " + incoming.length);
        }

        ByteBuffer b;

        switch (state) {
            case WAITING_FOR_HEADER:
                println("header: " + Arrays.toString(incoming));
                // For example, header bytes 0x41 0x2C give stream 0x41 >> 4 = 4 and length 1 * 256
                // + 44 + 1 = 301. The largest possible payload is 0xFFF + 1 = 4096 bytes.
                processingStream = (incoming[0] & 0xff) >> 4;
                expectingSize = ((incoming[0] & 0xf)*256) + (incoming[1] & 0xff) + 1;
                state = State.WAITING_FOR_PAYLOAD;
                break;

            case WAITING_FOR_PAYLOAD:
                b = ByteBuffer.wrap( incoming );

                processPayload( processingStream, b );

                // Returns to waiting for a header even when the payload left a command still
                // waiting for data.
                expectingSize = 2;
                state = State.WAITING_FOR_HEADER;

                break;
        }
    }

    void processPayload( int stream, ByteBuffer payload ) {
        println("processing payload on " + stream + ". " + payload);
        final int commandStream = 0;
        final int smallestFifoStream = 4;

        // Allow the streams 4 and above. Below that is .. out of band commands and status stream
        if (stream >= smallestFifoStream) {
            // Streams 4 to 8 go to fifos 0 to 4. A larger stream number, up to 15 from the
            // four-bit field, makes ArrayList.get throw and ends the session. Streams 1 to 3 are
            // neither stored nor decoded.
            incomingQueues.get(stream - smallestFifoStream).offer(payload);
        }

        if (stream == commandStream) {
            decodeCommands(payload);
        }

        // Runs after every payload, so a command waiting for stream data resumes as soon as that
        // payload arrives.
        executeAsManyCommandsAsPossible();
    }

    /**
     * Runs queued commands strictly in order and stops at the first one that cannot complete yet.
     */
    private void executeAsManyCommandsAsPossible() {
        while (outstandingCommands.size() > 0) {
            OutstandingCommand outstanding = outstandingCommands.peek();
            boolean didExecute = false;
            try {
                // Execution stays enabled only while this batch's latest stream 0 reply is not an
                // error. After a failure, the remaining fifo commands consume their data without
                // running.
                didExecute = processors.get(outstanding.command).waitForIncomingDataAndProcess(outstanding.arguments, !lastResponse.isError());
            } catch (UnsupportedOperationException e) {
                // didExecute stays false here, so the command remains at the head of the queue and
                // the loop stops.
                addResponse(new Response(Error.AJI_UNIMPLEMENTED));
            }
            if (!didExecute) break;
            outstandingCommands.poll();

            // A batch ends when the queue empties: its last reply becomes continueResponse and a
            // fresh no-error reply starts the next batch.
            if (outstandingCommands.size() == 0) {
                // If this was indeed the last command let's store the last response so that
                // it can be repeated
                // This pattern is used by SignalTap
                continueResponse = lastResponse;
                lastResponse = new Response();
                println("resetted last response");
            }
        }
    }

    /**
     * The payload is a series of records: a code byte, a zero byte, a 16-bit length that includes
     * these 4 header bytes, then length minus 4 argument bytes. For example, a2 00 00 0c followed
     * by 8 bytes is LOCK_CHAIN with its two int arguments.
     */
    private void decodeCommands(ByteBuffer payload) {
        final int headerLen = 4; // 1 for command, 1 for 0, 2 for length

        // A new batch is accepted only after every command of the last one completed, including
        // any waiting for stream data.
        if (outstandingCommands.size() != 0) {
            throw new IllegalStateException("some commands didn't get executed");
        }

        while (payload.remaining() > 0) {
            int command = ((int) payload.get()) & 0xff;
            byte zero = payload.get();
            if (zero != 0) {
                throw new IllegalArgumentException("found a non-zero field in the command header");
            }
            short len = payload.getShort();


            // The slice starts at the arguments and is limited to this record, so a processor
            // cannot read into the next one. The payload then skips ahead to the next record.
            ByteBuffer arguments = payload.slice();
            int argumentsLen = len - headerLen;
            arguments.limit(argumentsLen );
            payload.position( payload.position() + argumentsLen );
            println("processing " + Command.fromCode(command) + String.format(" (0x%02x)", command ));
            outstandingCommands.offer(new OutstandingCommand( Command.fromCode(command), new Arguments(arguments)));
        }
    }

    /**
     * Shorthand for a stream 0 reply without an immediate flush.
     */
    private void addResponse(Response response) {
        addResponse(0, response);
    }

    private void addResponse(int stream, Response response) {
        addResponse(stream, false, response);
    }

    /**
     * Stream 0 replies also become lastResponse, which gates the rest of the batch. A flush
     * happens only once processStreams has set out, and an IOException from it is printed, not
     * thrown.
     */
    private void addResponse(int stream, boolean flush, Response response) {
        println("adding response: " + (response.error == null ? response.command : response.error));
        if (stream == 0) {
            println("saving last response: " + (response.error == null ? response.command : response.error));
            lastResponse = response;
        }
        nextResponses.get(streamToIndex( stream )).add( response );
        if (out != null && flush) {
            try {
                drainResponsesFromStream( stream, this, out );
                out.flush();
            } catch (IOException e) {
                println( e );
            }
        }
    }

    /**
     * Only streams 0, 1, 4 and 5 have outgoing queues; any other stream throws
     * IllegalArgumentException.
     */
    private static int streamToIndex( int stream ) {
        if (stream == 0 ) return 0;
        else if (stream == 1 ) return 1;
        else if (stream == 4 ) return 2;
        else if (stream == 5 ) return 3;
        // there is an optimization here to do max registration ID
        // but realistically, we're probably not going to use them... so .... skip it
        // until later
        throw new IllegalArgumentException();
    }

    /**
     * Replaces connections with the provider's current node list; READ_CHAIN and OPEN_DEVICE later
     * search the result.
     */
    private void updateDeviceConnections() {
        connections.clear();
        for (ISystemNode n : provider.updateDeviceConnections()) {
            connections.add(n);
        }
    }

    /**
     * Maps every Command to a placeholder that answers generalResponse and prints its argument
     * bytes. Before authentication these placeholders use AJI_NOT_PERMITTED; under the real
     * processors they use AJI_UNIMPLEMENTED.
     */
    private void createDummyProcessors(final Error generalResponse) {
        for (final Command c : Command.values()) {
            processors.put(c, new Processor() {
                @Override
                public boolean process(Arguments arguments) {
                    addResponse(new Response(generalResponse));
                    println("unimplemented command " + c + ". " + arguments );
                    // Bytes from 32 to 126 print as characters and all others as hex.
                    while (arguments.getRemaining() > 0) {
                        byte b = arguments.getByte();
                        if (b>=32 && b<= 126) {
                            print((char) b);
                        } else {
                            print(String.format("0x%02x ", b ));
                        }
                    }
                    println();
                    return true;
                }
            });
        }
    }

    private void createCommandProcessors() {
        // Placeholders go in first, so any command not given a real processor below still answers
        // AJI_UNIMPLEMENTED.
        createDummyProcessors(Error.AJI_UNIMPLEMENTED);

        // Replies int 1 whatever version is requested, without reading the arguments.
        processors.put(Command.USE_PROTOCOL_VERSION, new Processor(){
            @Override
            public boolean process(Arguments arguments) {
                addResponse(new Response().put( 1 ));
                return true;
            }
        });

        // Reads a byte count, waits for that many bytes on stream 4, discards them and reports
        // success.
        processors.put( Command.LOAD_QUARTUS_DEVICES, new Processor( incomingQueues ) {
            @Override
            public void decodeArguments( Arguments arguments ) {
                expectingBytesOn4 = arguments.getInt();
            }

            @Override
            public boolean process( Arguments arguments ) {
                addResponse( new Response() );
                return true;
            }
        } );

        // Replies with the product version string followed by int 0.
        processors.put( Command.GET_VERSION_INFO, new Processor() {
            @Override
            public boolean process( Arguments arguments ) {
                addResponse( new Response() // success, yo!
                    .put(AlteraVersion.getAlteraVersion())
                    .put( 0 ) // that's all
                );
                return true;
            }
        } );

        // Refreshes connections and lists every publishable node. The factory's hashCode acts as
        // the hardware ID that READ_CHAIN and OPEN_DEVICE match later.
        processors.put(Command.GET_HARDWARE, new Processor() {
            public boolean process(Arguments arguments) {
                updateDeviceConnections();
                Response data = Response.empty();

                int count = 0;
                for (ISystemNode n : connections) {
                    IJtagDevice j = n.getInterface(IJtagDevice.class);
                    if (!j.isOkToPublish()) continue;
                    count++;
                    IJtagChannelFactory f = n.getInterface(IJtagChannelFactory.class);
                    // Entry layout: ID int, type string, name string, int 1, empty string,
                    // features int. For a name "abc" that is 4 + 14 + 4 + 4 + 1 + 4 = 31 bytes.
                    data.put(f.hashCode())
                        .put(HARDWARE_TYPE_SYSTEM_CONSOLE)
                        .put(j.getDeviceName())
                        .put(1)
                        .put("")
                        .put(Feature.AJI_FEATURE_JTAG.code | Feature.AJI_FEATURE_SECONDARY.code)
                    ;
                }

                // the summary goes to the command stream, the hardware data goes to stream 4
                addResponse(0, new Response()
                    .put(count)
                    .put(data.getLength())
                );
                // The summary's length field tells the client how many stream 4 bytes follow; with
                // no entries, no data is queued.
                if (count > 0) {
                    addResponse(4, data);
                }
                return true;
            }
        });

        // The chain ID is read and discarded and the timeout is kept in lockTimeout; success is
        // reported without locking anything.
        processors.put(Command.LOCK_CHAIN, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                arguments.getInt();
                lockTimeout = arguments.getInt();
                addResponse( new Response() ); // TODO does this need a lock timeout?

                // signaltap uses this.. let's see what to do
                // in our world, we don't lock unless it is for blaster.
                // ping device should get empty and then issue GET_HARDWARE again

                return true;
            }
        });

        // Discards the chain ID and reports success.
        processors.put(Command.UNLOCK_CHAIN, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                arguments.getInt();
                // TODO handle locks
                addResponse( new Response() );

                return true;
            }
        });

        // The channel ID indexes openedChannels. Any Throwable, including an out-of-range ID or ID
        // 0's null slot, is answered with AJI_NOT_PERMITTED.
        processors.put(Command.LOCK_DEVICE, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                int channelId = arguments.getInt();
                int timeout = arguments.getInt();

                try {
                    IJtagChannel channel = openedChannels.get(channelId);
                    // The channel's pending watch is dropped from the map before locking, so
                    // serviceWatchDRs no longer reports it.
                    outstandingWatchDRs.remove( channel );
                    channel.lock(timeout);
                    addResponse( new Response() );
                } catch ( Throwable t ) {
                    addResponse( new Response(Error.AJI_NOT_PERMITTED) );
                }


                // signaltap uses this.. let's see what to do
                // TODO handle locks

                return true;
            }
        });

        // Unlocks the channel with the given ID; any Throwable, such as a bad ID, is answered with
        // AJI_NOT_PERMITTED.
        processors.put(Command.UNLOCK_DEVICE, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                int channelId = arguments.getInt();
                try {
                    IJtagChannel channel = openedChannels.get(channelId);
                    channel.unlock();
                    addResponse(new Response());
                } catch ( Throwable t ) {
                    addResponse( new Response(Error.AJI_NOT_PERMITTED) );
                }
                // TODO handle locks

                return true;
            }
        });

        // Unlocks the first ID's channel when that ID is below the table size, then locks the
        // second ID's channel with lockTimeout from the last LOCK_CHAIN.
        processors.put(Command.UNLOCK_LOCK_DEVICE, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                int firstId = arguments.getInt();
                int secondId = arguments.getInt();
                IJtagChannel channel = openedChannels.size() > firstId ? openedChannels.get(firstId) : openedChannels.get( secondId );
                try {
                    if (openedChannels.size() > firstId) {
                        channel.unlock();
                    }
                    if (openedChannels.size() > secondId) {
                        openedChannels.get( secondId ).lock(lockTimeout);
                    }
                    addResponse( new Response() );
                } catch( Throwable t ) {
                    addResponse( new Response(Error.AJI_NOT_PERMITTED) );
                }

                // signaltap uses this.. let's see what to do
                // TODO handle locks

                return true;
            }
        });


        // Always replies AJI_UNIMPLEMENTED without reading the arguments.
        processors.put(Command.GET_PARAMETER, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                addResponse(new Response( Error.AJI_UNIMPLEMENTED ));
                return true;
            }
        });

        // Takes a hardware ID from GET_HARDWARE and a tag. Each matching node adds its device ID,
        // IR length, 4 if a hub is possible else 0, two zero ints and its name.
        processors.put(Command.READ_CHAIN, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                Response data = Response.empty();

                int id = arguments.getInt();
                int tag = arguments.getInt();
                int count = 0;
                for (ISystemNode n : connections) {
                    IJtagDevice j = n.getInterface(IJtagDevice.class);
                    IJtagChannelFactory f = n.getInterface(IJtagChannelFactory.class);
                    if (f.hashCode() == id) {
                        data.put(j.getDeviceID())
                            .put(j.getIrLength())
                            .put(j.isHubPossible() ? 4 : 0)
                            .put(0) // signatureID .. not... used.
                            .put(0) // this is specialRegion
                            .put(j.getDeviceName());
                        count++;
                    }
                }

                // if the caller has a tag [disambiguation unique number between
                // this call and any other concurrent call, then they will receive the data.
                addResponse(0, new Response()
                    .put(tag == 0 ? 2 : tag)
                    .put(count)
                    .put(tag == 0 ? data.getLength() : 0)
                );
                // With tag 0 the data goes to stream 4 and the stream 0 reply carries 2, count and
                // data length. A non-zero tag is echoed with count and 0, and no data is queued.
                if (tag == 0) {
                    addResponse(4, data);
                }

                return true;
            }
        });

        // SCAN_CHAIN shares this same processor instance, so both commands get identical replies.
        processors.put(Command.SCAN_CHAIN, processors.get(Command.READ_CHAIN));

        // Arguments: hardware ID, an ignored position, a claim count, then type and instruction
        // int pairs. Only IR claims reach the factory; an overlay claim with instruction 0 asks
        // for the whitelist wrapper.
        processors.put( Command.OPEN_DEVICE, new Processor() {
            @Override
            public boolean process( Arguments arguments ) {
                int id = arguments.getInt();
                arguments.getInt(); // position.. ignore
                int claimCount = arguments.getInt();

                final int USR0 = 0x0c;
                final int USR1 = 0x0e;
                final int PROGRAM = 0x02;

                ArrayList< IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>();

                boolean overlayZero = false;

                for (int i = 0; i < claimCount; i++) {
                    int type = arguments.getInt();
                    int instruction = arguments.getInt();
                    // Bits 0x100 or 0x800 mark a claim shared and bit 0 selects OVERLAY over IR.
                    // For example, type 0x100 with instruction 0x0e gives a shared IR claim, while
                    // type 1 with instruction 0 sets overlayZero.
                    boolean shared = (type & (0x100 | 0x800)) != 0;
                    IJtagChannelFactory.JtagClaim.ClaimType t;
                    switch (type & 1) {
                        case 1: t = IJtagChannelFactory.JtagClaim.ClaimType.OVERLAY; break;
                    default:
                    case 0: t = IJtagChannelFactory.JtagClaim.ClaimType.IR; break;
                    }
                    if (IJtagChannelFactory.JtagClaim.ClaimType.OVERLAY.equals( t ) && instruction == 0) {
                        overlayZero = true;
                    }
                    if (IJtagChannelFactory.JtagClaim.ClaimType.IR.equals( t ) ) {
                        claims.add( new IJtagChannelFactory.JtagClaim(t, instruction, shared) );
                    }
                }

                IJtagChannelFactory f = null;
                // Finds the factory whose hashCode equals the ID. If none matches, f stays null,
                // create throws inside the try, and the reply is AJI_NOT_PERMITTED.
                for (ISystemNode n : connections) {
                    f = n.getInterface(IJtagChannelFactory.class);
                    if (f.hashCode() == id) break;
                    f = null;
                }

                try {
                    IJtagChannel c = f.create( claims );
                    // The wrapper is applied unless the first connection's arguments set the
                    // ACCESS_ALL_AGENTS switch.
                    if (overlayZero && !whitelistDisabled( connections.get( 0 ) ) ) {
                        c = WhitelistHubJtagChannel.create(
                            c,
                            NODEID_ISSP,
                            NODEID_ISME,
                            NODEID_OCP,
                            NODEID_SIGNALTAP
                        );
                    }
                    // The reply carries the new slot's index, the ID later commands use for this
                    // channel.
                    openedChannels.add( c );
                    addResponse( new Response().put( openedChannels.size() - 1 ) );
                } catch ( Exception e ) {
                    addResponse( new Response( Error.AJI_NOT_PERMITTED ) );
                    e.printStackTrace();
                }

                return true;
            }
        });

        // Closes the channel but keeps its slot, so the IDs of other channels are unchanged.
        processors.put(Command.CLOSE_DEVICE, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                int channelId = arguments.getInt();
                openedChannels.get(channelId).close();
                addResponse( new Response() );
                return true;
            }
        } );

        // Arguments: channel ID, instruction and flags. Only flags 0 is handled; anything else
        // gives AJI_INTERNAL_ERROR. The reply's int 0 stands in for the captured IR value.
        processors.put(Command.ACCESS_IR, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                println("Executing ACCESS IR");
                int id = arguments.getInt();
                int instruction = arguments.getInt();
                int flags = arguments.getInt();

                IJtagChannel c = openedChannels.get(id);
                try {
                    if (flags != 0) throw new IllegalStateException("I don't know what to do here yet. Need to capture?");
                    c.accessIr(instruction);
                    addResponse( new Response().put(0) ); // don't care about irCapture.. what would we do with that?
                } catch (Throwable t) {
                    t.printStackTrace();
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                }

                return true;
            }
        } );

        processors.put(Command.ACCESS_DR, new Processor(incomingQueues){
            private int deviceId;
            private int totalDrLength;
            private int flags;
            private int writeOffset;
            private int writeLength;
            private int readOffset;
            private int readLength;
            private int batch;

            @Override
            public void decodeArguments( Arguments arguments ) {
                deviceId = arguments.getInt();
                totalDrLength = arguments.getInt();
                flags = arguments.getInt();
                writeOffset = arguments.getInt();
                writeLength = arguments.getInt();
                readOffset = arguments.getInt();
                readLength = arguments.getInt();
                batch = arguments.getInt();

                // Write data for every scan of the batch arrives on stream 4. For example,
                // writeLength 12 with batch 2 expects 2 * 2 = 4 bytes.
                expectingBytesOn4 = numberOfBitsToBytes(writeLength) * batch;
            }

            @Override
            public boolean process( Arguments arguments ) {
                IJtagChannel channel = openedChannels.get(deviceId);
                int readBytes = numberOfBitsToBytes(readLength);
                ByteBuffer read;

                int l = totalDrLength;

                // Read space is ceil(readLength / 8) bytes per scan in the batch; with readLength
                // 0 nothing is read back.
                if (readLength > 0) {
                    read = ByteBuffer.allocateDirect( readBytes*batch );
                } else {
                    read = null;
                }

                try {
                    // fix the scan
                    setFlags(channel, flags);

                    // Blocks until the scan finishes; write data is passed as null when
                    // writeLength is 0.
                    Future<ByteBuffer> r = channel.accessDrAsync(l, writeOffset, writeLength == 0 ? null : bytesOn4, readOffset, read, batch);
                    // wait for completion; the result itself is not needed
                    r.get();
                } catch ( ChannelException e ) {
                    // Each failure replies AJI_INTERNAL_ERROR and queues no read data.
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    println("access dr channel exception");
                    return true;
                } catch ( InterruptedException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    println("access dr interrupted exception");
                    return true;
                } catch ( ExecutionException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    println("access dr execution exception");
                    return true;
                }

                // Read data goes to stream 4 ahead of the success reply on stream 0;
                // processStreams drains stream 0 first regardless.
                if (read != null) {
                    read.flip();

                    addResponse( 4, Response.empty().put(read) );
                }
                addResponse( new Response() );

                return true;
            }
        } );


        // ACCESS_DR_REPEAT really means, scan a bunch of x times until we get the mask/value we're looking for
        processors.put(Command.ACCESS_DR_REPEAT_V1, new Processor(incomingQueues){
            private int deviceId;
            private int totalDrLength;
            private int flags;
            private int writeOffset;
            private int writeLength;
            private int readOffset;
            private int readLength;
            private int timeout;
            private int checkOffset;
            private int checkLength;

            @Override
            public void decodeArguments( Arguments arguments ) {
                deviceId = arguments.getInt();
                totalDrLength = arguments.getInt();
                flags = arguments.getInt();
                writeOffset = arguments.getInt();
                writeLength = arguments.getInt();
                readOffset = arguments.getInt();
                readLength = arguments.getInt();
                timeout = arguments.getInt();
                checkOffset = arguments.getInt();
                checkLength = arguments.getInt();

                // Write data arrives on stream 4, success mask and value on 5 and 6, failure mask
                // and value on 7 and 8. Each is sized from readLength: readLength 10, for example,
                // gives 2 bytes apiece.
                expectingBytesOn4 = numberOfBitsToBytes(writeLength);
                expectingBytesOn5 = numberOfBitsToBytes(readLength);
                expectingBytesOn6 = numberOfBitsToBytes(readLength);
                expectingBytesOn7 = numberOfBitsToBytes(readLength);
                expectingBytesOn8 = numberOfBitsToBytes(readLength);
            }

            // Matches when value equals expected in every bit the mask sets, over the mask's
            // length. For example, value 0x5A, expected 0x0A and mask 0x0F give (0x5A ^ 0x0A) &
            // 0x0F = 0x50 & 0x0F = 0, a match.
            private boolean maskAndCompare( byte[] value, byte[] mask, byte[] expected ) {
                byte[] masked = new byte[mask.length];
                for (int i=0; i < masked.length;i++) {
                    masked[i] = (byte) (0xff & ((value[i] ^ expected[i]) & mask[i]));
                    if ( masked[i] != 0) return false; // it is an assumption that this means it didn't match
                }
                return true;
            }

            @Override
            public boolean process( Arguments arguments ) {
                println("Doing ACCESS_DR_REPEAT");

                ByteBuffer read;
                byte[] writeData, successMask, successValue, failureMask, failureValue;
                boolean checkFailure;
                long start, duration;
                printArray( bytesOn4.array() );
                printArray( bytesOn5.array() );
                printArray( bytesOn6.array() );
                printArray( bytesOn7.array() );
                printArray( bytesOn8.array() );

                // Each flipped buffer's array holds exactly its expected bytes, because append
                // never over-allocates.
                writeData = bytesOn4.array();
                successMask = bytesOn5.array();
                successValue = bytesOn6.array();
                failureMask = bytesOn7.array();
                failureValue = bytesOn8.array();

                IJtagChannel channel = openedChannels.get(deviceId);
                // The buffer covers the larger of the read span and the check span.
                read = ByteBuffer.allocateDirect( numberOfBitsToBytes(Math.max(readLength, checkLength)) );

                // The failure test runs only when the failure mask has a non-zero byte; an
                // all-zero mask would match any value.
                checkFailure = false;
                for ( byte bite : failureMask ) {
                    checkFailure |= (bite != 0);
                }

                setFlags( channel, flags );
                // The argument counts tens of milliseconds: 50 gives 500 ms, and 0 retries until a
                // match with no limit. decodeArguments rereads the field for each command, so this
                // scaling does not accumulate.
                timeout *= 10;
                start = System.currentTimeMillis();
                duration = 0;
                try {
                    // Each pass does one scan. The time left is passed to get, so a stalled scan
                    // cannot outlast the overall deadline.
                    while (timeout == 0 || duration < timeout) {
                        Future<ByteBuffer> r = channel.accessDrAsync(totalDrLength, writeOffset, writeLength == 0 ? null : ByteBuffer.wrap( writeData ), readOffset, read, 1);
                        if (timeout == 0) {
                            r.get();
                        } else {
                            r.get(timeout - duration, TimeUnit.MILLISECONDS);
                        }
                        read.flip();
                        byte[] value = new byte[read.remaining()];
                        read.get( value );

                        // Failure is tested first, so a value matching both conditions gives
                        // AJI_FAILURE. The status is queued before the captured value on stream 4.
                        if (checkFailure && maskAndCompare( value, failureMask, failureValue )) {
                            addResponse( new Response(Error.AJI_FAILURE) );
                            if (readLength > 0) {
                                addResponse( 4, Response.empty().put(value) );
                            }
                            return true;
                        }
                        if (maskAndCompare( value, successMask, successValue )) {
                            addResponse( new Response() );
                            if (readLength > 0) {
                                addResponse( 4, Response.empty().put(value) );
                            }
                            return true;
                        }
                        read.flip();
                        duration = System.currentTimeMillis() - start;
                    }
                } catch ( ChannelException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    return true;
                } catch ( InterruptedException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    return true;
                } catch ( ExecutionException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    return true;
                } catch ( TimeoutException e ) {
                    // A scan that does not finish within the remaining time gives AJI_TIMEOUT, as
                    // when the loop runs out.
                    addResponse( new Response(Error.AJI_TIMEOUT) );
                    return true;
                }
                addResponse( new Response(Error.AJI_TIMEOUT) );

                return true;
            }
        } );

        // Replies with a header carrying only the previous batch's error code; that batch's body
        // data is not resent.
        processors.put( Command.CONTINUE_COMMANDS, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                // repeats the error of the last response of the previous batch of commands.
                // this is used by the SignalTap code
                addResponse(new Response( continueResponse.error ));
                return true;
            }
        });

        // Arguments are a channel ID and a clock count; a ChannelException gives
        // AJI_INTERNAL_ERROR.
        processors.put( Command.RUN_TEST_IDLE, new Processor(){
            @Override
            public boolean process( Arguments arguments ) {
                int id = arguments.getInt();
                int clocks = arguments.getInt();

                try {
                    openedChannels.get(id).runTestIdle(clocks);
                    addResponse( new Response() );
                } catch ( ChannelException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                }

                return true;
            }
        });

        // this is a fast path... the scan, and then wait for a condition at a poll interval
        // after the DR scan has completed
        processors.put( Command.WATCH_DR, new Processor( incomingQueues ){
            private int deviceId;
            private int totalDrLength;
            private int flags;
            private int writeOffset;
            private int writeLength;
            private int watchOffset, watchLength;
            private int pollInterval;

            private ByteBuffer writeData, watchPolarity, watchMask;

            @Override
            public void decodeArguments( Arguments arguments ) {
                deviceId = arguments.getInt();
                totalDrLength = arguments.getInt();
                flags = arguments.getInt();
                writeOffset = arguments.getInt();
                writeLength = arguments.getInt();
                watchOffset = arguments.getInt();
                watchLength = arguments.getInt();
                pollInterval = arguments.getInt();

                // Write data arrives on stream 4, watch polarity on 5 and watch mask on 6, the
                // last two each ceil(watchLength / 8) bytes.
                expectingBytesOn4 = numberOfBitsToBytes( writeLength );
                expectingBytesOn5 = numberOfBitsToBytes( watchLength );
                expectingBytesOn6 = numberOfBitsToBytes(watchLength);
            }

            @Override
            public boolean process( Arguments arguments ) {
                writeData = bytesOn4;
                watchPolarity = bytesOn5;
                watchMask = bytesOn6;

                IJtagChannel channel = openedChannels.get( deviceId );
                try {
                    setFlags( channel, flags );

                    // A returned future replaces any earlier pending watch on the same channel.
                    // Success is replied at once, and completion is reported later on stream 1 by
                    // serviceWatchDRs.
                    Future<Void> f = channel.watchDr(totalDrLength, writeOffset, writeData, watchOffset, watchPolarity, watchMask, pollInterval);
                    // null means, they actually did it synchronously
                    if (f != null) outstandingWatchDRs.put(channel, f);
                } catch ( ChannelException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    return true;
                } catch ( InterruptedException e ) {
                    addResponse( new Response(Error.AJI_INTERNAL_ERROR) );
                    return true;
                }
                addResponse( new Response() );

                return true;
            }
        } );
    }

    /**
     * Parses the node's String[] interface through SystemConsoleArguments and hands the unused
     * arguments to AltArgs. Returns the ACCESS_ALL_AGENTS switch, false when absent.
     */
    boolean whitelistDisabled(ISystemNode node) {
        String[] args = node.getInterface(String[].class);
        SystemConsoleArguments arguments = new SystemConsoleArguments(args);
        AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());
        boolean accessAllAgents = leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.ACCESS_ALL_AGENTS",false);
        return accessAllAgents;
    }

    private static void print(Object o) {
        String msg = o.toString();
        if (msg.length() > 1 ) {
        }
    }
    private static void println() { print("\n"); }
    private static void println(Object o) {
        print(o); println();
    }

    /**
     * Supplies the nodes GET_HARDWARE lists; each is queried for its IJtagDevice and
     * IJtagChannelFactory interfaces.
     */
    public interface JtagChainProvider {
        List<ISystemNode> updateDeviceConnections();
    }
}
