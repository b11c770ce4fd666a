/*
 * Exposes the operations of a JTAG channel as console commands. lock and unlock keep a nesting
 * count, so only the outermost lock touches the channel and only the matching final unlock
 * releases it. The access and state commands each wrap their channel call in lock and unlock with
 * a fixed timeout, releasing in a finally block. Until wrapChannel sets a channel, lock throws
 * ChannelClosedException, so every command that locks fails the same way.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * JtagChannelDecorator exposes the operations of a JTAG specific channel
 * as commands.
 *
 */
public class JtagChannelDecorator implements IChannelDecorator<IJtagChannel> {

    /**
     * The timeout passed to lock by each command that locks implicitly.
     */
    private final static int DEFAULT_LOCK_TIMEOUT = 5000;

    private IJtagChannel  channel;
    /**
     * Nesting depth of lock calls; zero means this decorator does not hold the channel lock.
     */
    private int           locked;

    @Override
    public void wrapChannel(IJtagChannel channel) throws Exception {
        this.channel = channel;
    }

    @ISystemPlugin.Command(name="lock", paramNames="timeout", autoOpen = true, help="LOCK")
    public synchronized int lock(int timeout) throws ChannelException, InterruptedException {
        if (channel == null) throw new ChannelClosedException();
        // Only the first acquisition locks the channel; for example lock, lock, unlock leaves the
        // count at 1 and the channel still held.
        if  (locked == 0) channel.lock(timeout);
        // The count is raised after the channel call, so if channel.lock throws, the count stays
        // at zero.
        locked++;
        return 0;
    }

    @ISystemPlugin.Command(name="unlock", autoOpen = true, help="UNLOCK")
    public synchronized int unlock() throws ChannelException {
        // Short-circuiting skips an unlock at count zero, decrements otherwise and releases the
        // channel only when the count reaches zero.
        if (locked > 0 && --locked == 0 && channel != null) channel.unlock();
        return 0;
    }
    
    @ISystemPlugin.Command(name="access_ir", paramNames={"ir", "delay"}, autoOpen = true, help="ACCESS_IR")
    public String accessIR(@ISystemPlugin.Option(option="ir") boolean ir, int instruction, int delay) throws ChannelException, InterruptedException {
        lock(DEFAULT_LOCK_TIMEOUT);
        try {
            String capture = null;

            // When ir is true the instruction goes to the IR and the method returns null;
            // otherwise the overlay value captured by accessOverlay is returned as a decimal
            // string.
            if (ir) {
                channel.accessIr(instruction);
            } else {
                capture = Integer.toString(channel.accessOverlay(instruction, true));
            }
            if (delay > 0) channel.delay(delay);
            return capture;
        } finally {
            // The finally block restores the count even when the access throws.
            unlock();
        }
    }
    
    @ISystemPlugin.Command(name="access_dr", paramNames={"length", "delay", "values"}, autoOpen = true, help="ACCESS_DR")
    public List<String> accessDR(int length, int delay, List<String> values) throws ChannelException, InterruptedException {
        lock(DEFAULT_LOCK_TIMEOUT);
        try {
            // Rounds bits up to whole bytes; for example, length 10 gives 2 bytes.
            int bytes = (length + 7) / 8;
            ByteBuffer write = CommandUtilities.makeByteBufferFromByteValues(values);

            // Extra supplied bytes are accepted, but fewer than needed is an error.
            if (bytes > write.remaining()) {
                throw new IllegalArgumentException(String.format("trying to shift %d bits but the specified data is %d bits long. Please provide more data", length, write.remaining() * 8));
            }

            ByteBuffer read = ByteBuffer.allocate(bytes);
            channel.accessDr(length, write, read);
            if (delay > 0) channel.delay(delay);
            // The flip switches read from filling to draining, so makeValuesFromByteArray starts
            // at the first byte.
            read.flip();
            return CommandUtilities.makeValuesFromByteArray(read);
        } finally {
            unlock();
        }
    }

    @ISystemPlugin.Command(name="run_test_idle", paramNames={"clocks"}, help="RUN_TEST_IDLE")
    public void runTestIdle(int clocks) throws ChannelException, InterruptedException {
        lock(DEFAULT_LOCK_TIMEOUT);
        try {
            channel.runTestIdle(clocks);
        } finally {
            unlock();
        }
    }

    @ISystemPlugin.Command(name="test_logic_reset", help="TEST_LOGIC_RESET")
    public void testLogicReset() throws ChannelException, InterruptedException {
        lock(DEFAULT_LOCK_TIMEOUT);
        try {
            channel.testLogicReset();
        } finally {
            unlock();
        }
    }
}
