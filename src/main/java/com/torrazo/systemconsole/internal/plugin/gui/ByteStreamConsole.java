package com.torrazo.systemconsole.internal.plugin.gui;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.internal.plugin.gui.console.IConsoleCommandHandler;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Create a simple console displaying the output of the byte stream and
 * returning any command issued in the console to that stream.
 */
public class ByteStreamConsole extends JConsole {
    /**
     * Creates a new frame and binds a console to that frame.
     * 
     * @param node the associated node
     */
    public static void createFrame(final ISystemNode node) {
        try {
            // invokeAndWait builds the frame on the event thread and registers both interfaces on
            // the node before createFrame returns. Any failure, including an interrupt, is logged
            // here and not rethrown.
            SwingUtilities.invokeAndWait(new Runnable() {
                                             public void run() {
                                                 JFrame frame = new JFrame();
                                                 frame.setSize(500, 600);
                                                 frame.getContentPane().setLayout(new BorderLayout());
                                                 ByteStreamConsole console = new ByteStreamConsole();
                                                 frame.getContentPane().add("Center", console);
                                                 frame.setVisible(true);
                                                 node.putInterface(ByteStreamConsole.class, console);
                                                 node.putInterface(JFrame.class, frame);
                                                 IByteStreamService bs = node
                                                         .getInterface(IByteStreamService.class);
                                                 // The console is bound only if the node already has
                                                 // a byte stream. Otherwise it stays unbound until
                                                 // setByteStream is called.
                                                 if (bs != null)
                                                     console.setByteStream(bs);
                                             }
                                         });
        } catch (Throwable t) {
            final Logger log = node.getInterface(Logger.class);
            if (log != null)
                log.log(Level.WARNING, "Unable to create frame", t);
        }
    }

    private IByteStreamService bs;
    private Timer outputPoll;
    private byte[] buff;
    /**
     * This field initializer runs before the constructor body. createChannelListener can be
     * overridden, and an override runs before the subclass's own fields are set.
     */
    private ChannelListener listener = createChannelListener();

    /**
     * Create an unassociated console.
     */
    public ByteStreamConsole() {
        // Each poll reads at most 256 bytes. A larger backlog is drained over successive 50 ms
        // ticks.
        buff = new byte[256];
        try {
            setAsnycCommandHandler(createCommandHandler());
        } catch (Exception cause) {
            // If the command handler cannot be created, the error is printed in the console and
            // the console stays usable for output.
            PrintStream err = getErrorStream();
            err.println(cause.toString());
        }
    }

    /**
     * Create a console bound to the given byte stream.
     * 
     * @param bs the byte stream associated to the console
     */
    public ByteStreamConsole(IByteStreamService bs) {
        this();
        setByteStream(bs);
    }

    /**
     * Create a console bound to a byte stream channel that the factory opens.
     *
     * @param factory the factory of the console's channel
     * @param name the name of the console
     */
    public ByteStreamConsole(IByteStreamChannelFactory factory, String name) {
        this();
        setName(name);
        setByteStream(new ChannelByteStream(factory));
    }

    /**
     * A byte stream service over one channel of a factory, made on open and closed on close.
     */
    static class ChannelByteStream implements IByteStreamService {
        private final IByteStreamChannelFactory factory;
        private final List<IChannelListener> listeners = new CopyOnWriteArrayList<IChannelListener>();
        private IByteStreamChannel channel;

        ChannelByteStream(IByteStreamChannelFactory factory) {
            this.factory = factory;
        }

        public synchronized void open() throws Exception {
            if (!isOpen()) {
                channel = factory.create(Collections.<IClaim>emptyList());
                for (IChannelListener l : listeners)
                    l.channelOpened(this);
            }
        }

        public synchronized void close() {
            if (channel != null) {
                channel.close();
                channel = null;
                for (IChannelListener l : listeners)
                    l.channelClosed(this);
            }
        }

        public synchronized boolean isOpen() {
            return channel != null && channel.isOpen();
        }

        public ISystemNode getNode() {
            return null;
        }

        public Class<? extends IChannelService> getFlavor() {
            return IByteStreamService.class;
        }

        public void addChannelListener(IChannelListener l) {
            listeners.add(l);
        }

        public void removeChannelListener(IChannelListener l) {
            listeners.remove(l);
        }

        public InputStream getInput() throws Exception {
            return channel.getInput();
        }

        public OutputStream getOutput() throws Exception {
            return channel.getOutput();
        }
    }

    /**
     * Binds this console to the given byte stream.
     * Only channel open and close events from at most this byte-stream
     * are processed and are observed.
     * 
     * @param bs the byte stream to bind to this console, or <code>null</code> 
     *            to unbind the console
     */
    public synchronized void setByteStream(IByteStreamService bs) {
        // The listener is detached before the old stream is closed. channelClosed is then called
        // directly, so polling of the old stream stops even though the listener no longer observes
        // it.
        if (this.bs != null) {
            this.bs.removeChannelListener(listener);
            this.bs.close();
            listener.channelClosed(this.bs);
        }
        this.bs = bs;
        if (this.bs != null) {
            this.bs.addChannelListener(listener);
            try {
                this.bs.open();
            } catch (Exception ex) {
                ex.printStackTrace(getErrorStream());
            }
            // Polling starts only if the stream is actually open after the open attempt.
            if (this.bs.isOpen() && outputPoll == null)
                listener.channelOpened(this.bs);
        }
    }

    /**
     * Returns the byte stream currently bound to this console, or
     * <code>null</code> if the console is unbound.
     */
    public IByteStreamService getByteStream() {
        return bs;
    }

    /**
     * Checks for any data that can be received via the underlying byte stream.
     */
    protected synchronized void pollForOutput() {
        // This runs on the timer thread. It is synchronized with setByteStream, so the stream
        // cannot be swapped during a read.
        if (bs.isOpen()) {
            try {
                InputStream in = bs.getInput();
                int avail = in.available();
                // Reading only when bytes are available keeps the timer thread from blocking
                // inside read.
                if (avail > 0) {
                    int count = in.read(buff);
                    OutputStream out = getOutputStream();
                    // read may return fewer bytes than were available, so count bounds the write.
                    out.write(buff, 0, count);
                    out.flush();
                }
            } catch (Throwable t) {
                // An error is printed to the console and polling continues on the next tick.
                t.printStackTrace(getErrorStream());
            }
        }
    }

    /**
     * Creates a new command handler for this console.
     * 
     * @return the new console command handler
     */
    protected CommandHandler createCommandHandler() {
        return new CommandHandler();
    }

    /**
     * Creates a channel listener, by default initiates polling at 50 msec. intervals
     * when the channel is opened and stops the periodic action when the channel is
     * closed.
     */
    protected ChannelListener createChannelListener() {
        return new ChannelListener();
    }

    /**
     * A simple listener that responds to channel open and close events by
     * starting and canceling the periodic callback used for polling data from
     * the byte stream channel.
     */
    protected class ChannelListener implements IChannelService.IChannelListener {
        /**
         * This implementation stops polling in the event the channel service
         * is closed.
         * 
         * @param channel the closed channel
         */
        public void channelClosed(IChannelService channel)  {
            stopPolling();
        }
 
        /**
         * This implementation starts polling in the event the channel service
         * is opened.
         * 
         * @param channel the opened channel
         */
        public void channelOpened(IChannelService channel) {
            startPolling();
        }
 
        /**
         * Cancels the timer used to poll the channel service for data.
         */
        final void stopPolling() {
            if (outputPoll != null) {
                outputPoll.cancel();
                outputPoll = null;
            }
        }

        /**
         * Starts a timer that will poll the channel service for data.
         */
        final void startPolling() {
            outputPoll = new Timer();
            // A delay of 0 polls at once, then every 50 ms on the Timer's own thread.
            outputPoll.schedule(new TimerTask() {
                                    public void run() {
                                        pollForOutput();
                                    }
                              }, /* Delay  */ 0L, /* Period */ 50L);
        }
    }

    /**
     * A simple command handler that forwards commands entered into this console
     * to the associated byte stream.
     */
    protected class CommandHandler implements IConsoleCommandHandler {
        public void evaluateCommand(String cmd) {
            try {
                // Commands entered while the console is unbound or the stream is closed are
                // dropped.
                if (bs != null && bs.isOpen()) {
                    OutputStream out = bs.getOutput();
                    // The command is sent in the platform default charset, and no line terminator
                    // is added.
                    out.write(cmd.getBytes());
                    out.flush();
                }
            } catch (Throwable t) {
                t.printStackTrace(getErrorStream());
            }
        }

        public ICompletionInfo getCompletions(String cmd)
        {
            // Returning null offers no completions.
            return null;
        }
        /**
         * Every entry counts as complete, so each one is sent as soon as it is submitted.
         */
        public boolean isCommandComplete(String cmd) { return true; }
    }
    
    /**
     * This builds the same frame as createFrame but registers nothing on a node and binds no
     * stream. Run it on the event thread, then read the getters.
     */
    public static class FrameMaker implements Runnable {
        private JFrame frame;
        private ByteStreamConsole console;

        public void run() {
            frame = new JFrame();
            frame.setSize(500, 600);
            frame.getContentPane().setLayout(new BorderLayout());
            console = new ByteStreamConsole();
            frame.getContentPane().add("Center", console);
            frame.setVisible(true);
        }
        
        public JFrame getFrame() { return frame; }
        public ByteStreamConsole getConsole() { return console; }
    }

}
