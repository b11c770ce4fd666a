package com.torrazo.systemconsole.internal.plugin.jtag;

/**
 * If scanThread0 throws, run ends early and uart.thread is left as it was.
 */
class UartThread extends Thread {
    final UART uart;

    UartThread(UART uart, String name) {
        super(name);
        this.uart = uart;
    }

    /* 
     * Start the thread, call the service, and when that is complete,
     * set the internal service thread to null to mark it as not running.
     */
    @Override
    public void run() {
        uart.scanThread0();
        uart.thread= null;
    }
}
