/*
 * Turns one captured trace event from a video stream monitor into decoded data. Construction reads
 * configuration registers and builds the sub-decoders. In raw mode decode returns the event bytes
 * untouched, and an event whose first byte has its top bit set goes to the pixel capture decoder.
 * Every other event passes through the generic AvSt decoder and then decodeAvStPacket, which picks
 * the packet type from the header nibble and hands data and control packets to their own decoders.
 * Two instance flags, set and cleared by the mode overload of decode, change that routing for one
 * nested call, and any Exception raised on the way becomes an error result.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeNumber;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeRoot;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;
import com.torrazo.systemconsole.trace.database.internal.AvStData;
import com.torrazo.systemconsole.trace.database.internal.AvStDecoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvStVideoDecoder implements ITraceDecoder {

    private final AvStDecoder avstDecoder;
    /**
     * Returned by getNumPreviousEvents as the count of earlier events a caller should pass in
     * previous; this class reads only previous.get(0).
     */
    private final int numPreviousEvents = 10;
    @SuppressWarnings("unused")
    private final int colourSpace;
    /**
     * Taken from registers -2, -3 and -4. Symbols in parallel must be 1 to 3, and symbols in
     * parallel times bits per symbol fixes the bytes expected per beat.
     */
    private final int symbolsInParallel;
    private final int symbolsInSequence;
    private final int bitsPerSymbol;

    private final DataPacketDecoder dataPacketDecoder;
    private final ControlPacketDecoder controlPacketDecoder;
    /**
     * Built only when register -5 reads 0, and null otherwise.
     */
    private final PixelCaptureDecoder pixelCaptureDecoder;

    /**
     * Each flag is set only for the span of one nested decode. partialDecode stops
     * decodeAvStPacket after tagging the packet type, and rawDataDecode makes decode return the
     * event bytes unparsed.
     */
    private boolean partialDecode = false;
    private boolean rawDataDecode = false;

    public enum DecoderMode {
        PARTIAL, RAWDATA,
    };

    public enum VideoKey {
        PACKET_TYPE, VIDEO_PIXEL_IMAGE, PACKET_SIZE, HEIGHT, WIDTH, FORMAT, FIELD, SYNCHRONISED, DEINTERLACED, RAWDATA
    };
    public enum VideoPacketType {
        VIDEO_CONTROL (				"Video control" ),
        VIDEO_DATA (				"Video data" ),
        VIDEO_USER (				"Video user" ),
        VIDEO_ANCILLARY_DATA (		"Video ancillary data" ),
        RESERVED (					"Altera reserved" ) ;

        final String name;

        private VideoPacketType ( String name ) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

    };

    /**
     * A missing negative register counts as 0 through getRegisterValue. Registers 34 and 37 are
     * read directly, and only when register -5 is 0.
     */
    public AvStVideoDecoder(Map<Integer, Integer> regs) {
        avstDecoder = new AvStDecoder(regs);
        colourSpace = getRegisterValue( regs, -1 );
        symbolsInParallel = getRegisterValue( regs, -2 );
        symbolsInSequence = getRegisterValue( regs, -3 );
        bitsPerSymbol = getRegisterValue( regs, -4 );
        dataPacketDecoder = new DataPacketDecoder (this);
        controlPacketDecoder = new ControlPacketDecoder( symbolsInParallel, symbolsInSequence, bitsPerSymbol );
        // Pixel capture decoding
        int opMode = getRegisterValue( regs, -5 );
        if( opMode == 0 ) {
            // Register 34 packs three 8-bit fields: bits 16 to 23, 8 to 15 and 0 to 7. For
            // 0x00102004 they give 0x10, 0x20 and 0x04. lfsrMask keeps the low 16 bits of register
            // 37.
            int maxCountWidth = ( regs.get( 34 ) >> 16 ) & 0x000000FF;
            int monPixelWidth = ( regs.get( 34 ) >> 8 ) & 0x000000FF;
            int monNumPixels = regs.get( 34 ) & 0x000000FF;
            int lfsrMask = regs.get( 37 ) & 0x0000FFFF;
            pixelCaptureDecoder = new PixelCaptureDecoder( lfsrMask, maxCountWidth, monPixelWidth, monNumPixels);
        } else {
            pixelCaptureDecoder = null;
        }
    }

    /**
     * An index with no entry in the map reads as 0, so absent configuration behaves like a zero
     * setting.
     */
    public static int getRegisterValue( Map<Integer, Integer> regs, int registerIndex ){
        Integer value = 0;
        if( ( value = regs.get( registerIndex ) ) != null ){
            return value;
        }
        return 0;
    }

    /**
     * A null mode behaves as a plain decode. For PARTIAL or RAWDATA, the matching flag is set, the
     * two-argument decode runs, and the flag is cleared again; that decode catches every
     * Exception, so the reset is still reached when decoding fails.
     */
    public ITraceDecodedData decode( ITraceEvent event, List<ITraceEvent> previous, DecoderMode mode) {
        if( mode == null ) {
            return decode( event, previous );
        }
        switch( mode ) {
        case PARTIAL:
            partialDecode = true;
            ITraceDecodedData partial = decode( event, previous );
            partialDecode = false;
            return partial;
        case RAWDATA:
            rawDataDecode = true;
            ITraceDecodedData raw = decode( event, previous );
            rawDataDecode = false;
            return raw;
        default:
            break;
        }
        return null;
    }

    /**
     * Raw mode is checked first, so the nested call made for a pixel capture packet returns plain
     * bytes instead of meeting the top-bit test again.
     */
    @Override
    public ITraceDecodedData decode( ITraceEvent event,
            List<ITraceEvent> previous ) {
        try {
            if( rawDataDecode ) {
                Map<Object, Object> rawMap = new HashMap<Object, Object>();
                rawMap.put( VideoKey.RAWDATA, event.getRawData() );
                return new AvStData(ITraceDecodedData.Level.NORMAL, "", rawMap, DecoderMode.RAWDATA);
            } else if( ( event.getRawData() != null ) && (event.getRawData().length > 0) && ( ( event.getRawData()[0] & 0x80 ) != 0 ) ) {
                // we have a pixel capture packet
                ITraceDecodedData decoded = decode( event, previous, DecoderMode.RAWDATA );
                // The pixel capture decoder gets the raw-data result with no display root and no
                // summary builder, unlike the data and control decoders.
                return pixelCaptureDecoder.decodePacket( decoded, previous, null, null);
            }
            ITraceDecodedData decoded = avstDecoder.decode( event, previous );
            return decodeAvStPacket( decoded, event, previous );
        } catch (Exception exp) {
            // Any failure, such as an unsupported event kind or symbols-in-parallel setting,
            // yields a HIGHEST-level result. Its hierarchy shows the raw bytes under Data and the
            // exception text under Decode problem.
            IMutableTraceDisplayNode root = new TraceDisplayNodeRoot();
            IMutableTraceDisplayNode rawDataRoot = new TraceDisplayNodeText("Data", "", "");
            rawDataRoot.addChild(new TraceDisplayNodeText(AvStData.FieldKey.DATA, "", "", Arrays.toString(event.getRawData())));
            root.addChild(rawDataRoot);
            root.addChild(new TraceDisplayNodeText("Decode problem", "", exp.toString()));

            HashMap<Object, Object> fieldMap = new HashMap<Object, Object>();
            fieldMap.put(ITraceDecodedData.Field.HIERARCHICAL_INFO, root);
            return new AvStData(ITraceDecodedData.Level.HIGHEST, "Error decoding data", fieldMap);
        }
    }

    /**
     * DATA events go straight on. DATA_CORRUPTION gets a truncation note placed first in its
     * hierarchy and then decodes like DATA. EVENT_LOSS returns a loss report at once, and any
     * other kind throws.
     */
    public ITraceDecodedData decodeAvStPacket( ITraceDecodedData decoded, ITraceEvent event, List<ITraceEvent> previous ) throws Exception {
        StringBuilder summary = new StringBuilder();
        ITraceDecodedData.Level packetLevel = ITraceDecodedData.Level.NORMAL;
        DecoderMode decoderMode = null;
        if( event.getKind() != ITraceEvent.Kind.DATA ) {
            if( event.getKind() == ITraceEvent.Kind.DATA_CORRUPTION ) {
                @SuppressWarnings("unchecked")
                IMutableTraceDisplayNode root = (IMutableTraceDisplayNode) decoded.getFields().get(
                        ITraceDecodedData.Field.HIERARCHICAL_INFO );
                root.insertChild( new TraceDisplayNodeText("Status", "",
                        "This packet is truncated, it may not contain all the debug data of an non-truncated packet. "
                                + "This does not indicate a problem with the monitored system." ),
                        0 );
            } else if( event.getKind() == ITraceEvent.Kind.EVENT_LOSS ) {
                summary.append( event.getKind().toString() );
                String msg = "One or more events from this monitor have been lost ";
                // With this event at 1500 and previous.get(0) at 1200, the node lists lost after
                // 1200, then before 1500, then a duration of 300. With no previous events, only
                // the before time appears.
                if( previous.size() > 0 ) {
                    msg += "between this event (" + event.getGlobalTime() +") and " + previous.get( 0 ).getGlobalTime();
                } else {
                    msg += "before this event (" + event.getGlobalTime() +")";
                }
                msg += ". The Trace system did not have enough bandwidth to send this event. "
                        + "This does not indicate a problem with the monitored system.";
                IMutableTraceDisplayNode lossNode = new TraceDisplayNodeText( "Event loss", "", msg );
                lossNode.addChild( new TraceDisplayNodeNumber( "Events were lost before", "", event.getGlobalTime() ) );
                if( previous.size() > 0 ) {
                    lossNode.insertChild( new TraceDisplayNodeNumber( "Events were lost after", "", previous.get( 0 ).getGlobalTime() ), 0 );
                    lossNode.addChild( new TraceDisplayNodeNumber( "Missing events duration", "", event.getGlobalTime() - previous.get( 0 ).getGlobalTime() ) );
                }

                Map<Object, Object> avstFields = decoded.getFields();
                // When the AvSt decoder gives no fields, a fresh map with an empty root is made so
                // the loss node still has a parent.
                if( avstFields == null ){
                    avstFields = new HashMap<Object, Object>();
                    avstFields.put( ITraceDecodedData.Field.HIERARCHICAL_INFO, new TraceDisplayNodeRoot() );
                }
                IMutableTraceDisplayNode root = (IMutableTraceDisplayNode) avstFields.get( ITraceDecodedData.Field.HIERARCHICAL_INFO );

                root.insertChild( lossNode, 0 );
                AvStVideoData avstVideodata = new AvStVideoData( packetLevel, summary.toString(), avstFields );
                return avstVideodata;
            } else {
                throw new UnsupportedOperationException( "The event kind '" + event.getKind()
                        + "' is unsupported by this decoder" );
            }
        }

        if( ( symbolsInParallel == 1 ) || (symbolsInParallel == 2) || ( symbolsInParallel == 3 ) ) {
            // expected configurations.
        } else {
            throw new Exception( "Unsupported \"Symbols In Parallel\" setting in the monitor (" + symbolsInParallel + ")" );
        }

        byte[][] data = (byte[][]) decoded.getFields().get( AvStData.FieldKey.DATA );
        // An absent or empty DATA field returns at once, so the summary holds only this marker,
        // without the Video prefix.
        if( ( data == null ) || (data.length == 0) ) {
            summary.append( " (Empty data)" );
            AvStVideoData avstVideodata = new AvStVideoData( packetLevel, summary.toString(), decoded.getFields() );
            return avstVideodata;
        }
        // The beat's bit count is rounded up to whole bytes: 3 symbols of 8 bits give 3 bytes, and
        // 2 symbols of 10 bits give 20 bits and so 3 bytes. A first beat of any other length is
        // labelled an unknown packet and not decoded further.
        int expectedBytesPerBeat = (int) Math.ceil( symbolsInParallel * bitsPerSymbol / 8d );
        if( data[0].length != expectedBytesPerBeat ) {
            summary.append( " (Unknown packet)" );
            AvStVideoData avstVideodata = new AvStVideoData( packetLevel, summary.toString(), decoded.getFields() );
            return avstVideodata;
        }
        byte header = getHeaderNibble( data );
        summary.append("Video");
        @SuppressWarnings("unchecked")
        IMutableTraceDisplayNode rootNode = (IMutableTraceDisplayNode) decoded.getFields().get( ITraceDecodedData.Field.HIERARCHICAL_INFO );

        // Header 0 (data) and header 15 (control) go to their sub-decoders, which build the
        // result. Headers 1 to 8, 9 to 12, 13 and 14 only label the summary and fall through to a
        // generic result.
        if( !partialDecode ) {
            if( header == 0 ) {
                // Data
                return dataPacketDecoder.decodePacket( decoded, previous, rootNode, summary );
            } else if( ( header >= 1 ) && ( header <= 8 ) ) {
                // User Packet
                summary.append( " User" );
            } else if( ( header >= 9 ) && ( header <= 12 ) ) {
                summary.append( " ALTERA RESERVED SPACE" );
            } else if( header == 13 ) {
                // Ancillary
                summary.append( " Ancillary Data" );
            } else if( header == 14 ) {
                // Altera
                summary.append( " ALTERA RESERVED SPACE" );
            } else if( header == 15 ) {
                // Control packet
                return controlPacketDecoder.decodePacket(decoded, previous, rootNode, summary);
            } else {
                summary.append( " (Unknown header: " + header +  ")" );
            }
        } else {
            // partial decode, put in the packet type and return.
            IMutableTraceDisplayNode node = null;
            // Partial mode adds a packet type node only for headers 0 and 15; other headers add
            // nothing but still return a PARTIAL result.
            switch( header ) {
            case 0 :
                node = new TraceDisplayNodeText( VideoKey.PACKET_TYPE, VideoPacketType.VIDEO_DATA.getName(), "", VideoPacketType.VIDEO_DATA.getName() );
                break;
            case 15 :
                node = new TraceDisplayNodeText( VideoKey.PACKET_TYPE, VideoPacketType.VIDEO_CONTROL.getName(), "", VideoPacketType.VIDEO_CONTROL.getName() );
                break;
            }
            if( node != null ) {
                rootNode.addChild( node );
            }
            decoderMode = DecoderMode.PARTIAL;
        }

        // Only the partial branch sets decoderMode, so only that path passes PARTIAL as the decode
        // level; the shorter constructor applies NORMAL.
        if( decoderMode == null ) {
            AvStVideoData avstVideodata = new AvStVideoData( packetLevel, summary.toString(), decoded.getFields() );
            return avstVideodata;
        }
        AvStVideoData avstVideodata = new AvStVideoData( packetLevel, summary.toString(), decoded.getFields(), decoderMode );
        return avstVideodata;
    }

    /**
     * Keeps the low four bits of the last byte in the first beat, giving 0 to 15; a last byte of
     * 0x3F gives 15, a control packet.
     */
    public byte getHeaderNibble( byte[][] data ) {
        return (byte) (data[0][data[0].length - 1] & 0x0F);
    }

    @Override
    public int getNumPreviousEvents() {
        return numPreviousEvents;
    }

    @Override
    public <E extends Enum<E>> Map<Enum<E>, ITraceDecodeKey> getKeyInfo() {
        return Collections.emptyMap();
    }

    public static String getName() {
        return "alt_vip_avst_video_monitor.capture" ;
    }

    /**
     * The negative indices are the ones the constructor reads through getRegisterValue; the whole
     * map is also handed to the AvSt decoder.
     */
    public static List<Integer> getRequiredRegisters() {
        Integer[] toReturn = { -5, -4, -3, -2, -1,
                0, 1, 2, 3,
                32, 33, 34, 35, 36, 37, 38, 39
        };
        return Arrays.asList(toReturn);
    }

}
