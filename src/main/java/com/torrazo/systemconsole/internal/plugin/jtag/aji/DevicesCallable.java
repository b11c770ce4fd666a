package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;

import java.util.concurrent.Callable;

/**
 * Internal execution class for getting devices from a cable connection.
 * 
 */
class DevicesCallable implements Callable<JtagDevice[]> {
    final AJICable cable;

    DevicesCallable(AJICable cable) {
        this.cable = cable;
    }

    @Override
    public JtagDevice[] call() throws Exception {
        // The device query is keyed by cable name, and any exception from getDevices0 reaches
        // whoever runs this Callable.
        return cable.getDevices0(cable.getCableName());
    }

}
