/*
 * Decodes a video control packet into width, height and interlace format. The symbols after the
 * first beat are placed into nine nibbles, in an order that depends on symbols per beat. The
 * rebuilt bytes are then read as two 16-bit sizes followed by a format nibble. Results go into a
 * control node inserted first under the caller's root and into text appended to the caller's
 * summary builder, so both arguments change in place.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeNumber;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;
import com.torrazo.systemconsole.trace.database.internal.AvStData;
import com.torrazo.systemconsole.trace.database.internal.TraceUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class ControlPacketDecoder implements IPacketDecoder {

    /**
     * symbolsInParallel sets the read order and the expected beat count; bitsPerSymbol sets how
     * the beats are split into symbol bytes.
     */
    private final int symbolsInParallel;
    private final int symbolsInSequence;
    private final int bitsPerSymbol;

    public ControlPacketDecoder( int symbolsInParallel, int symbolsInSequence, int bitsPerSymbol) {
        this.symbolsInParallel = symbolsInParallel;
        this.symbolsInSequence = symbolsInSequence;
        this.bitsPerSymbol = bitsPerSymbol;

    }

    @Override
    public AvStVideoData decodePacket( ITraceDecodedData decoded,
            List<ITraceEvent> previous, IMutableTraceDisplayNode rootNode,
            StringBuilder summary ) throws Exception {

        byte[][] data = (byte[][]) decoded.getFields().get( AvStData.FieldKey.DATA );
        ByteBuffer buffer = ByteBuffer.wrap( TraceUtils.splitDataIntoSymbolsBytes( data, bitsPerSymbol ) );
        // Reading starts after the first symbolsInParallel symbol bytes, skipping the first beat
        // that carried the header nibble.
        buffer.position( symbolsInParallel );
        summary.append( " Control" );

        IMutableTraceDisplayNode videoControlNode = new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.PACKET_TYPE, AvStVideoDecoder.VideoPacketType.VIDEO_CONTROL.getName(), "", AvStVideoDecoder.VideoPacketType.VIDEO_CONTROL.getName() );

        // readOrder[i] is the nibble slot for the i-th symbol read. Within each beat the symbols
        // come in reverse, so with 3 in parallel the first beat fills slots 2, 1, 0. With 2 in
        // parallel, pairs are swapped and the -1 entry drops one symbol, so that 10 symbols fill 5
        // beats.
        int[] readOrder;
        switch( symbolsInParallel ) {
        case 1 : readOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }; break;
        case 2 : readOrder = new int[] { 1, 0, 3, 2, 5, 4, 7, 6, -1, 8 }; break;
        case 3 : readOrder = new int[] { 2, 1, 0, 5, 4, 3, 8, 7, 6 }; break;
        default:
            throw new Exception( "Unsupported \"Symbols In Parallel\" setting in the monitor (" + symbolsInParallel + ")" );
        }

        // Expected beats include the first beat. (length + symbolsInParallel) / symbolsInParallel
        // gives 10 for 1 symbol, (10+2)/2 = 6 for 2, and (9+3)/3 = 4 for 3. A missing RV or any
        // other count adds a warning and then decoding carries on with the expected count.
        long beats = -1;
        if( (decoded.getFields().get( AvStData.FieldKey.RV )) != null ) {
            beats = ((Long) decoded.getFields().get( AvStData.FieldKey.RV ));
        }
        if( ( beats == -1 ) || (beats != ((readOrder.length) + symbolsInParallel) / symbolsInParallel)) {
            IMutableTraceDisplayNode malformedNode = new TraceDisplayNodeText( "Beats warning", "", "The amount of data transmitted differs from expected, "
                    + "expecting " + ( ( readOrder.length ) + symbolsInParallel ) / symbolsInParallel + " beats, but saw " + beats + " beats instead." );
            videoControlNode.addChild( malformedNode );
            beats = ( ( readOrder.length ) + symbolsInParallel ) / symbolsInParallel;
        }
        // Subtracting the first beat leaves exactly readOrder.length symbols, that is 9, 10 or 9.
        // If fewer remain, nothing is decoded, the control node is not attached, and only Control
        // reaches the summary.
        long remainingBytes = (beats * symbolsInParallel) - symbolsInParallel;
        if( buffer.remaining() >= remainingBytes ) {
            // Ten nibble slots in five zeroed bytes, so each nibble can be OR-ed in without
            // clearing.
            byte[] rearranged = new byte[5];
            for( int i = 0; i < remainingBytes; i++ ) {
                byte nibble = buffer.get();
                if( readOrder[i] != -1 ) {
                    // Even slots take the high nibble and odd slots the low one: slot 0 gives
                    // shift 1, moving the nibble up by 4, and slot 1 gives shift 0.
                    int shift = ((readOrder[i] % 2) + 1) % 2;
                    rearranged[readOrder[i] / 2] |= ((nibble & 0x0F) << (shift * 4)) & 0x000000FF;
                }
            }

            ByteBuffer reorderedBuffer = ByteBuffer.wrap( rearranged );
            int width = 1;
            int height = 1;
            int format = 1;
            // These are big-endian reads. Slots 0 to 3 give the width and slots 4 to 7 the height,
            // so nibbles 0, 7, 8, 0 read as 0x0780, which is 1920.
            width = reorderedBuffer.getShort();
            height = reorderedBuffer.getShort();

            summary.append( ", " + width + "x" + height );
            // Fixed indices 0 to 4 put the decoded fields ahead of any beats warning added
            // earlier.
            videoControlNode.insertChild( new TraceDisplayNodeNumber( AvStVideoDecoder.VideoKey.WIDTH, "Width", "", width ), 0 );
            videoControlNode.insertChild( new TraceDisplayNodeNumber( AvStVideoDecoder.VideoKey.HEIGHT, "Height", "", height ), 1 );

            // Slot 8 is the high nibble of the fifth byte. The byte is signed, so a set top bit
            // sign-extends, but each test below looks only at bits 0 to 3.
            format = reorderedBuffer.get() >> 4;
            // Bit 3 marks interlaced and bit 2 then gives the current field. Bits 0 and 1 give the
            // synchronisation: 0 is f0, 1 is f1, 2 is don't know and 3 is don't care.
            if( ( format & 0x8 ) == 0x8 ) {
                String out = "Interlaced";
                videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.FORMAT, "Format", "", out ), 2 );
                if( ( format & 0x4 ) == 0x4 ) {
                    // field 1
                    out += " (f1)";
                    videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.FIELD, "Field", "", "f1" ), 3 );
                } else {
                    out += " (f0)";
                    videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.FIELD, "Field", "", "f0" ), 3 );
                }
                format = ( format & 0x3 );
                out += ", Synchronised on";
                if( format == 0 ) {
                    out += " f0";
                    videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.SYNCHRONISED, "Synchronised on", "", "f0" ), 4 );
                } else if( format == 1 ) {
                    out += " f1";
                    videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.SYNCHRONISED, "Synchronised on", "", "f1" ), 4 );
                } else if( format == 2 ) {
                    out += ": Don't know";
                    videoControlNode.insertChild(
                            new TraceDisplayNodeText(
                                    AvStVideoDecoder.VideoKey.SYNCHRONISED,
                                    "Synchronised on",
                                    "The type is \"Don't know\", so this stream should be handled as genuine interlaced video content "
                                            + "although it may originate from a progressive source converted with a pull-down.",
                                    "Don't know"
                                    ),
                            4 );
                } else if( format == 3 ) {
                    out += ": Don't care";
                    videoControlNode.insertChild(
                            new TraceDisplayNodeText(
                                    AvStVideoDecoder.VideoKey.SYNCHRONISED,
                                    "Synchronised on",
                                    "The type is \"Don't care\", so this stream should be handled as genuine interlaced video material "
                                            + "where the fields are all temporally disjoint.",
                                    "Don't care"),
                            4 );
                }
                summary.append( ", " + out );
            } else {
                // With bit 3 clear, a clear bit 2 means progressive, and bits 0 and 1 tell what
                // the frame was deinterlaced from; a set bit 2 is reported as unknown.
                if( ( format & 0x4 ) == 0 ) {
                    summary.append( ", Progressive" );
                    videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.FORMAT, "Format", "", "Progressive" ), 2 );
                    format = ( format & 0x3 );
                    if( format == 0 ) {
                        videoControlNode.insertChild(
                                new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.DEINTERLACED, "Deinterlaced from", "This is the last field type that the progressive frame was deinterlaced from.", "f0" ), 3 );
                    } else if( format == 1 ) {
                        videoControlNode.insertChild(
                                new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.DEINTERLACED, "Deinterlaced from", "This is the last field type that the progressive frame was deinterlaced from.", "f1" ), 3 );
                    } else if( format == 2 ) {
                        videoControlNode.insertChild(
                                new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.DEINTERLACED, "Deinterlaced from", "This is the last field type that the progressive frame was deinterlaced from.", "unknown" ), 3 );
                    } else if( format == 3 ) {
                        videoControlNode.insertChild(
                                new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.DEINTERLACED, "Deinterlaced from", "This is the last field type that the progressive frame was deinterlaced from.", "not deinterlaced" ), 3 );
                    }
                } else {
                    // Here bit 3 is clear and bit 2 set, so the value is 4 to 7, padded to four
                    // digits: 5 becomes 0101.
                    String binary = Integer.toBinaryString( format );
                    while( binary.length() < 4 )
                        binary = "0" + binary;
                    String out = "Unknown/invalid format (bits:" + binary + ")";
                    summary.append( ", " + out );
                    videoControlNode.insertChild( new TraceDisplayNodeText( AvStVideoDecoder.VideoKey.FORMAT, "Format", "", out ), 2 );
                }
            }
            // Index 0 makes the control node the root's first child.
            rootNode.insertChild(  videoControlNode, 0 );
        }
        // The result is NORMAL level whether or not the fields could be read.
        AvStVideoData avstVideodata = new AvStVideoData( ITraceDecodedData.Level.NORMAL, summary.toString(), decoded.getFields() );
        return avstVideodata;
    }
}
