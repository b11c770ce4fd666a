/*
 * Registers the monitor channel factory as a scriptable, non-legacy plugin service named
 * "monitor". It also exposes the channel interface, its decorator and the claim type, and any
 * claim it hands out accepts every other claim.
 */
package com.torrazo.systemconsole.monitor;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.monitor.internal.MonitorChannelDecorator;

@ISystemPlugin.Service(name = "monitor", isLegacy = false, isScriptable = true, secondaryInterfaces = {
		IMonitorChannel.class, MonitorChannelDecorator.class,
		IMonitorChannelFactory.MonitorClaim.class })
public interface IMonitorChannelFactory extends
		IChannelFactory<IMonitorChannel, IClaim> {

	// isCompatible returns true for every argument, including claims of other classes and null.
	public static class MonitorClaim implements IClaim {
		@Override
		public boolean isCompatible(IClaim obj) {
			// All claims are compatible with one another
			return true;
		}
	}
}
