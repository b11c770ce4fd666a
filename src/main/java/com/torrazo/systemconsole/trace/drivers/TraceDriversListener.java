/*
 * Binds a driver or channel factory to each newly added child node according to its debug type.
 * For every added child it unwraps the node, reads its debug marker and compares the marker's type
 * name by exact string equality: the trace capture type goes to TraceCaptureDriver, the lite
 * controller type to TransLiteMasterChannelFactory, and three JTAG wrapper types to
 * JtagAvalonMasterChannelFactory. Children without a marker, or with any other type, are skipped.
 * Removals are ignored.
 */
package com.torrazo.systemconsole.trace.drivers;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.plugin.jtagavalon.JtagAvalonMasterChannelFactory;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceCaptureDriver;
import com.torrazo.systemconsole.internal.translite.TransLiteMasterChannelFactory;

import java.util.List;

/**
 * Listener for adding trace specific master channel factories
 *
 */
public class TraceDriversListener implements ISystemNode.INodeListener
{

	private final static String TRACE_CAPTURE_DEBUG_TYPE = "altera_trace_controller.h2t";

    // Debug type for TransacTO lite controller.
    private final static String TRACETO_LITE_CONTROLLER_MASTER_TYPE = "altera_trace_transacto_lite.h2t";

	@Override
	public void childrenAdded(ISystemNode parentNode, List<ISystemNode> added) {
		for (ISystemNode link : added) {
			
			// Grab the original node (it's wrapped...)
			ISystemNode node = link.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
			final IDebugMarker info = node.getInterface(IDebugMarker.class);
			if (info == null) continue;
			final String typeName = info.getDebugTypeName();
			if (TRACE_CAPTURE_DEBUG_TYPE.equals(typeName)) {
				TraceCaptureDriver.bind(node);
			}
			else if (TRACETO_LITE_CONTROLLER_MASTER_TYPE.equals(typeName)) { 
	             TransLiteMasterChannelFactory.bind(node);
	        } 
			else if ("alt_jtagavalon_wrapper.jtag".equals(typeName)
					|| "mod_rom_ram_constant.jtag".equals(typeName)
					|| "Avalon_Fast_Downloader.jtag".equals(typeName)) {
				
				// The JTAG types are handled by create rather than bind, and all three share one
				// factory.
				JtagAvalonMasterChannelFactory.create(node);
			}
		}
	}

	@Override
	public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
	}

}
