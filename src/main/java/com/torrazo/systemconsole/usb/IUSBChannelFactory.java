/*
 * Declares a factory that opens IUSBChannel instances for one cable and reports its serial; its
 * claim type USBClaim can be constructed only inside this interface and calls every claim
 * incompatible.
 */
package com.torrazo.systemconsole.usb;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IClaim;

import java.util.List;

public interface IUSBChannelFactory extends
        IChannelFactory<IUSBChannel, IUSBChannelFactory.USBClaim> {

    class USBClaim implements IClaim {

        private USBClaim() {
        }

        public boolean isCompatible(IClaim claim) {
            return false;
        }

    }

    Class<IUSBChannel> getFlavour();

    IUSBChannel create(List<USBClaim> claims) throws ChannelException;

    String getSerial();

}
