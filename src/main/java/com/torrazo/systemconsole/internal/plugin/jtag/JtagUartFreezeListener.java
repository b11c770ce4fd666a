/*
 * Closes the given JTAG UART service's driver whenever the device reports a freeze; a report that
 * the device is no longer frozen is ignored and leaves the service untouched.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.jtag.IJtagDevice;

class JtagUartFreezeListener implements IJtagDevice.FreezeListener {
    final JtagUartService service;
    
    JtagUartFreezeListener(JtagUartService service) {
        this.service = service;
    }
    
    @Override
    public void setFrozen(boolean frozen) {
        if (frozen) {
            // Release the UART while the device is frozen
            service.closeDriver();
        }
    }
}
