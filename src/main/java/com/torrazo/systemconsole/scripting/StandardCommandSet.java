/*
 * Implements the JTAG debug and plugin enable/disable commands by resolving a virtual-filesystem
 * path to a node and asking it for the service or plugin interface. JTAG commands open the channel
 * service on demand and return a neutral value (empty list, -1, false or nothing) if opening
 * fails. Byte data crosses the script boundary as lists of number strings: inputs may be hex,
 * octal or decimal and are masked to one byte, and outputs are formatted as two-digit hex. A bad
 * path, or a node without the requested interface, raises RuntimeException.
 */
package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IJTAGDebug;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class StandardCommandSet implements ICommandSet {

    final private ISystemFilesystem fs;
    final private ISystemConsole sysc;

    public StandardCommandSet(ISystemConsole model) {
        sysc = model;
        fs = sysc.getVirtualFilesystem();
    }

    /**
     * Opens the service only when it is not already open. An exception from open() is logged as
     * severe on the node's Logger and turned into false, so callers can return their fallback
     * value instead of propagating it.
     */
    private boolean ensureOpenService(IChannelService service) {
        if (!service.isOpen()) {
            try {
                service.open();
            } catch (Exception e) {
                Logger logger = service.getNode().getInterface(Logger.class);
                logger.severe(e.getMessage());
                return false;
            }
        }
        return true;
    }

    private List<String> makeValuesFromByteArray(byte[] readData) {
        List<String> readValues = new LinkedList<String>();
        for (byte b : readData) {
            // %02x on a byte prints its unsigned 8-bit value, so a byte of -1 becomes "0xff" and
            // 10 becomes "0x0a".
            readValues.add(String.format("0x%02x", b));
        }
        return readValues;
    }

    private byte[] makeByteArrayFromByteValues(List<String> byteValues) {
        byte writeData[] = new byte[byteValues.size()];
        int i = 0;
        for (String byteValue : byteValues) {
            int value = stringToInt(byteValue);
            // Keeps only the low 8 bits, so "0x1ff", "511" and "-1" all become the byte 0xff.
            value &= 0xff;
            writeData[i] = (byte) value;
            i++;
        }
        return writeData;
    }

    /**
     * Converts <code>stringValue</code> to a long value. The string value can
     * be either hexadecimal (if it starts with 0x) or octal (if it starts with
     * a 0), or decimal (otherwise)
     *
     * @param stringValue the string that represents a number
     * @return the parsed long
     * @throws IllegalArgumentException if <code>stringValue</code> does not
     * contain a valid number.
     */
    static long stringToLong(String stringValue) {
        // Upper-casing lets both "0x" and "0X" match the hex prefix. The error message therefore
        // shows the upper-cased text, and for hex input the text after the prefix is removed.
        stringValue = stringValue.toUpperCase();
        try {
            if (stringValue.startsWith("0X")) {
                stringValue = stringValue.substring(2);
                return Long.parseLong(stringValue, 16);
            }
            // A leading zero selects octal, so "010" is 8 and "09" fails. A lone "0" also takes
            // this branch and parses as 0. An empty string falls through to decimal parsing, which
            // throws.
            if (stringValue.startsWith("0")) {
                return Long.parseLong(stringValue, 8);
            }
            return Long.parseLong(stringValue, 10);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "the value " + stringValue + " doesn't contain a number");
        }
    }

    /**
     * Converts <code>stringValue</code> to an int value, truncating the parsed
     * long. The string value can be either hexadecimal (if it starts with 0x)
     * or octal (if it starts with a 0), or decimal (otherwise)
     *
     * @param stringValue the string that represents a number
     * @return the parsed int
     * @throws IllegalArgumentException if <code>stringValue</code> does not
     * contain a valid number.
     */
    static int stringToInt(String stringValue) {
        long longValue = stringToLong(stringValue);
        // The cast keeps the low 32 bits, so "0x100000001" yields 1.
        return (int) longValue;
    }

    @Override
    public List<String> jtagDebugLoop(String servicePath, final List<String> values) {
        // The lookup throws for an unknown path or a node without IJTAGDebug, so those cases never
        // reach the open check.
        final IJTAGDebug jtagDebug = getServiceFromPathOrThrow(servicePath, IJTAGDebug.class);
        if (jtagDebug == null || !ensureOpenService(jtagDebug)) {
            return Collections.emptyList();
        }
        byte[] writeData = makeByteArrayFromByteValues(values);
        // The read array is sized from the buffer's remaining bytes, so the result list has as
        // many entries as the buffer returned by loop.
        ByteBuffer readBytes = jtagDebug.loop(ByteBuffer.wrap(writeData));
        byte readBytesArray[] = new byte[readBytes.remaining()];
        readBytes.get(readBytesArray);

        List<String> readValues = makeValuesFromByteArray(readBytesArray);
        return readValues;
    }

    @Override
    public int jtagDebugSampleClock(String servicePath) {
        final IJTAGDebug jtagDebug = getServiceFromPathOrThrow(servicePath, IJTAGDebug.class);
        if (jtagDebug == null || !ensureOpenService(jtagDebug)) {
            return -1;
        }
        return jtagDebug.sampleClock();
    }

    @Override
    public int jtagDebugSampleReset(String servicePath) {
        final IJTAGDebug jtagDebug = getServiceFromPathOrThrow(servicePath, IJTAGDebug.class);
        if (jtagDebug == null || !ensureOpenService(jtagDebug)) {
            return -1;
        }
        return jtagDebug.sampleReset();
    }

    @Override
    public boolean jtagDebugSenseClock(String servicePath) {
        final IJTAGDebug jtagDebug = getServiceFromPathOrThrow(servicePath, IJTAGDebug.class);
        if (jtagDebug == null || !ensureOpenService(jtagDebug)) {
            return false;
        }
        // A failure while sensing the clock is logged like an open failure and reported as false,
        // the same value as a stopped clock.
        try {
            return jtagDebug.isClockRunning();
        } catch (Exception e) {
            Logger logger = jtagDebug.getNode().getInterface(Logger.class);
            logger.severe(e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the node first, then the interface, with a distinct message for each kind of
     * failure.
     */
    private <T> T getServiceFromPathOrThrow(String path, Class<T> clazz) {
        ISystemNode n = fs.findPath(path);
        if (n == null) {
            throw new RuntimeException("The path " + path + " is not valid.");
        }
        T service = n.getInterface(clazz);
        if (service == null) {
            throw new RuntimeException("service cannot be found at " + path);
        }
        return service;
    }

    @Override
    public void jtagDebugResetSystem(String servicePath) {
        final IJTAGDebug jtagDebug = getServiceFromPathOrThrow(servicePath, IJTAGDebug.class);
        if (jtagDebug == null || !ensureOpenService(jtagDebug)) {
            return;
        }
        jtagDebug.resetSystem();
    }

    @Override
    public boolean isPluginEnabled(String pluginPath) {
        // Any failure, including the RuntimeException from the lookup, is rethrown wrapped in a
        // new RuntimeException.
        try {
            ISystemPlugin p = getPluginOrThrow(pluginPath);
            return p.getEnabled();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void pluginDisable(String pluginPath) {
        ISystemPlugin p = getPluginOrThrow(pluginPath);
        p.setEnabled(false);
    }

    @Override
    public void pluginEnable(String pluginPath) {
        ISystemPlugin p = getPluginOrThrow(pluginPath);
        p.setEnabled(true);
    }

    public ISystemPlugin getPluginOrThrow(String servicePath) {
        ISystemNode n = fs.findPath(servicePath);
        if (n == null) {
            throw new RuntimeException("The given path, " + servicePath + ", is not valid.");
        }
        ISystemPlugin p = n.getInterface(ISystemPlugin.class);
        if (p == null) {
            throw new RuntimeException("No System Console plugin was found at path " + servicePath);
        }
        return p;
    }
}
