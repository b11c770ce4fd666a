/*
 * Declares the scriptable trace service, which creates trace manager channels from a path of
 * manager claims and also exposes the channel interface and its decorator.
 */
package com.torrazo.systemconsole.trace.manager;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IClaim;

import java.util.List;

@ISystemPlugin.Service(name = "trace", isScriptable = true, isLegacy = false, secondaryInterfaces = {
        ITraceManagerChannel.class, TraceManagerChannelDecorator.class })
public interface ITraceManagerChannelFactory extends IChannelFactory<ITraceManagerChannel, ITraceManagerChannelFactory.ManagerClaim> {

    ITraceManagerChannel create(List<ManagerClaim> path) throws Exception;

    class ManagerClaim implements IClaim {

        /**
         * Private, so only code inside this interface can create a claim.
         */
        private ManagerClaim() {}

        @Override
        public boolean isCompatible(IClaim other) {
            // Returns false for every claim, so no manager claim is treated as compatible with
            // another.
            return false;
        }
    }
}
