/*
 * Decodes a video data packet into an AvStVideoData result. It appends a summary to resultString,
 * builds a display node that goes first under packetInfo, and flags a size mismatch. It searches
 * previousPackets twice: once for a pixel-data packet whose display tree it attaches, and once for
 * a control packet whose width and height give the expected size. Events not yet decoded are
 * decoded in partial mode through the shared AvStVideoDecoder.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;
import com.torrazo.systemconsole.trace.database.internal.AvStData;
import com.torrazo.systemconsole.trace.database.internal.TraceUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class DataPacketDecoder implements IPacketDecoder
{
	/**
	 * Used only to partially decode events that have no decoded data yet, while searching for a
	 * control packet.
	 */
	private final AvStVideoDecoder avStVideoDecoder;

	public DataPacketDecoder(AvStVideoDecoder avStVideoDecoder)
	{
		this.avStVideoDecoder = avStVideoDecoder;
	}

	@Override
	public AvStVideoData decodePacket(ITraceDecodedData decodedPacket, List<ITraceEvent> previousPackets,
			IMutableTraceDisplayNode packetInfo, StringBuilder resultString)
	{
		// Stays NORMAL unless the size check below fails, which raises it to HIGH.
		ITraceDecodedData.Level level = ITraceDecodedData.Level.NORMAL;
		resultString.append(" Data");
		IMutableTraceDisplayNode videoDataInfo = new TraceDisplayNodeText(AvStVideoDecoder.VideoKey.PACKET_TYPE
				, AvStVideoDecoder.VideoPacketType.VIDEO_DATA.getName(), ""
				, AvStVideoDecoder.VideoPacketType.VIDEO_DATA.getName());
		// -1 marks a packet with no RV field; both the size display and the size check are skipped
		// for such a packet.
		long rawDataSize = -1;
		if (decodedPacket.getFields().get(AvStData.FieldKey.RV) != null)
			rawDataSize = (Long) decodedPacket.getFields().get(AvStData.FieldKey.RV);

		if (rawDataSize != -1)
		{
			// Groups thousands, so a size of 307201 shows as 307,201.
			DecimalFormat df = new DecimalFormat("###,###");
			String eventPacketSize = df.format(rawDataSize);
			resultString.append(", Size:" + eventPacketSize);
			videoDataInfo.addChild(new TraceDisplayNodeText(AvStVideoDecoder.VideoKey.PACKET_SIZE, "Packet size", "", eventPacketSize));
		}

		// Only the first event in list order that passes the test below is used.
		ITraceDecodedData prevPixelPacket = null;
		// try to find a previous pixelData packet
		for (ITraceEvent te : previousPackets)
		{
			// first byte 0x80 = indicator of 'Pixel data' packet
			if (te.getRawData() != null && (te.getRawData()[0] & 0x80) != 0)
			{
				prevPixelPacket = te.getDecodedData();
				break;
			}
		}

		// if the previous pixelData packet was found, add its hierarchical info to the current 'node' - extracted from fields
		if (prevPixelPacket != null)
		{
			Map<Object, Object> fields = prevPixelPacket.getFields();
			if (fields != null)
			{
				IMutableTraceDisplayNode root = (IMutableTraceDisplayNode) fields.get(ITraceDecodedData.Field.HIERARCHICAL_INFO);
				// A locked tree is not attached here.
				if (root != null && !root.isLocked())
					videoDataInfo.addChild(root);
			}
		}

		//Find previous control to verify packet size
		ITraceDecodedData prevControlPacket = null;

		// Stops at the first event in list order whose display tree has a packet type equal to the
		// control packet name; undecoded events are decoded in PARTIAL mode just for this test.
		for (ITraceEvent prevPacketEvent : previousPackets)
		{
			ITraceDecodedData prevPacket;
			if (prevPacketEvent.isDecoded())
				prevPacket = prevPacketEvent.getDecodedData();
			else
				prevPacket = avStVideoDecoder.decode(prevPacketEvent, previousPackets, AvStVideoDecoder.DecoderMode.PARTIAL);
			ITraceDisplayNode root = (ITraceDisplayNode) prevPacket.getFields().get(ITraceDecodedData.Field.HIERARCHICAL_INFO);
			if (root != null && AvStVideoDecoder.VideoPacketType.VIDEO_CONTROL.getName().equals(TraceUtils.getHierarchicalValue(root, AvStVideoDecoder.VideoKey.PACKET_TYPE)))
			{
				prevControlPacket = prevPacket;
				break;
			}
		}

		if (prevControlPacket != null)
		{
			ITraceDisplayNode root = (ITraceDisplayNode) prevControlPacket.getFields().get(ITraceDecodedData.Field.HIERARCHICAL_INFO);
			int width = (Integer) TraceUtils.getHierarchicalValue(root, AvStVideoDecoder.VideoKey.WIDTH);
			int height = (Integer) TraceUtils.getHierarchicalValue(root, AvStVideoDecoder.VideoKey.HEIGHT);
			// The expected size is width*height plus one header byte. For 640x480, a size of
			// 307201 passes, while 307200 adds the mismatch note and raises the level.
			if (rawDataSize != -1 && width * height != rawDataSize - 1)
			{
				DecimalFormat df = new DecimalFormat("###,###");
				resultString.append(", Mismatch - expected packet size was "
						+ df.format(width * height) + " (" + width + "x" + height+")");
				// Inserted at index 0 so the mismatch note is the first child of the data node.
				videoDataInfo.insertChild(new TraceDisplayNodeText(
						"Size mismatch",
						"This video data packet's size should be equal to the (width*height)+1 of the "
								+ "previous control packet. (Plus 1 for the video data packet's header)",
								"Expected size " + df.format(width * height) + " (" + width + "x" + height+")"), 0);
				level = ITraceDecodedData.Level.HIGH;
			}
		}
		// The data node goes first among packetInfo's children.
		packetInfo.insertChild(videoDataInfo, 0);
		// The result carries the incoming packet's field map, not a new one.
		AvStVideoData decodedData = new AvStVideoData(level, resultString.toString(), decodedPacket.getFields());
		return decodedData;
	}
}
