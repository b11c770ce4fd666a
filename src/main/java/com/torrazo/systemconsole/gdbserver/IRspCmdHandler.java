package com.torrazo.systemconsole.gdbserver;

/**
 * Answers the packets of the GDB remote serial protocol. Each method takes the packet's arguments
 * (the text after its command letters) and returns the reply packet's contents; an empty reply
 * means "not supported".
 */
public interface IRspCmdHandler
{
    void setProtocol(GdbRemoteSerialProtocol protocol);

    /** The connection has ended. */
    void shutdown();

    String unsupportedCommand(String packet);

    /** q and Q packets. */
    String query(String value);

    /** H packets; the value keeps its operation letter, e.g. "g0". */
    String setThread(String value);

    String continu(String args);

    String step(String args);

    /** The ? packet. */
    String indicateWhyTargetHalted(String args);

    String readGeneralRegisters(String args);

    String writeGeneralRegisters(String args);

    String readRegister(String args);

    String writeRegister(String args);

    String readMemory(String args);

    String writeMemory(String args);

    String insertBreakpoint(String args);

    String removeBreakpoint(String args);

    String detach(String args);

    /** v packets, without the v. */
    String vExtension(String packet);
}
