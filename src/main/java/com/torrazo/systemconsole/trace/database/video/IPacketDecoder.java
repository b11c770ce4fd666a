/*
 * Contract shared by DataPacketDecoder and PixelCaptureDecoder: given a decoded packet, a list of
 * trace events, a display node to extend and a summary buffer, return AvStVideoData.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceEvent;

import java.util.List;

public interface IPacketDecoder
{
	AvStVideoData decodePacket(ITraceDecodedData decodedPacket, List<ITraceEvent> previousPackets, IMutableTraceDisplayNode packetInfo, StringBuilder resultString) throws Exception;
}
