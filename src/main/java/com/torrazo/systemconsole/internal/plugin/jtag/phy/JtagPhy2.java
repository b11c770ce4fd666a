package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery.ConnectionUsage;
import com.torrazo.systemconsole.internal.utilities.ByteStreamPacketChannel;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;

/**
 * Services of a JTAG phy node of version 1 and later: a byte stream through its data register,
 * packets and debug channels over that stream, and the debug register. Its marker says what its
 * packets reach is known from the design, which a linked design's fabric then shows.
 */
public final class JtagPhy2
{
	private JtagPhy2()
	{
	}

	public static void create(ISystemNode sldNode, ISystemNode phyNode) throws Exception
	{
		phyNode.putInterface(IByteStreamChannelFactory.class, new JtagByteStreamService(sldNode, phyNode));
		phyNode.putInterface(IByteStreamService.class, new LegacyByteStreamService(phyNode));
		phyNode.putInterface(IJTAGDebug.class, new JtagDebugService2(phyNode));
		IPacketChannelFactory pcf = ByteStreamPacketChannel.create(phyNode);
		phyNode.putInterface(IPacketChannelFactory.class, pcf);
		phyNode.putInterface(IDebugChannelFactory.class, new DebugChannelFactory(pcf));
		phyNode.putInterface(IDebugMarker.class, DebugMarker.createForUsage(ConnectionUsage.CONFIGROM));
	}
}
