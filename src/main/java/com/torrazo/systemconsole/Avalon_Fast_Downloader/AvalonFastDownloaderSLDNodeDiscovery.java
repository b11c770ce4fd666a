/*
 * Checks each direct child of one device node for a debug marker. For each child whose marker type
 * name equals JtagAvalonMasterChannelFactory.DOWNLOADER_DEBUGTYPE, it calls
 * JtagAvalonMasterChannelFactory.create on that child. Nodes deeper than one level below the
 * device are not visited.
 */
package com.torrazo.systemconsole.Avalon_Fast_Downloader;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.plugin.jtagavalon.JtagAvalonMasterChannelFactory;

/**
 * Gives each Avalon_Fast_Downloader node behind a JTAG device its memory node.
 */
class AvalonFastDownloaderSLDNodeDiscovery implements Runnable
{
	private final ISystemNode device;

	AvalonFastDownloaderSLDNodeDiscovery(ISystemNode device)
	{
		this.device = device;
	}

	@Override
	public void run()
	{
		for (ISystemNode node : device.getChildren())
		{
			IDebugMarker marker = node.getInterface(IDebugMarker.class, IInterfaceContext.Route.THIS);
			// Children without a marker are skipped, and only an exact type-name match leads to
			// create.
			if (marker != null && JtagAvalonMasterChannelFactory.DOWNLOADER_DEBUGTYPE.equals(marker.getDebugTypeName()))
				JtagAvalonMasterChannelFactory.create(node);
		}
	}
}
