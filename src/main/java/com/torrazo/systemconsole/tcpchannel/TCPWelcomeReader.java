package com.torrazo.systemconsole.tcpchannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TCPWelcomeReader
{
    /**
     * Connect to an address:port and read out a line of tokens, as would be sent by
     * 
     * <pre>
     * puts $channel [channel -list]
     * </pre>
     * 
     * in Tcl.
     * 
     * Any connection error, or timeout (10 seconds), will cause just an empty array to be returned.
     * 
     * @param address
     * @param port
     * @return an array of channel tokens that we read from the connection
     */
    static String[] connectForTokens(InetAddress address, int port)
    {
        SocketChannel sc = null;
        Selector sel = null;
        String[] tokens = new String[0];
        try
        {
            SocketAddress sa = new InetSocketAddress(address, port);
            sc = SocketChannel.open(sa);
            // Non-blocking mode with a selector lets each wait be capped by the time left before
            // the 10 second deadline, which a blocking read could overrun.
            sc.configureBlocking(false);
            sel = Selector.open();
            sc.register(sel, SelectionKey.OP_READ);
            long endTime = System.currentTimeMillis() + 10000L;
            StringBuilder sb = new StringBuilder(1024);
            ByteBuffer bb = ByteBuffer.allocate(1024);
            boolean hasLineFeed = false;
            // The remaining time is recomputed on every pass, so wake-ups that bring no data still
            // count against the deadline.
            for (long delta; (delta = endTime - System.currentTimeMillis()) > 0;)
            {
                sel.select(delta);
                bb.clear();
                // After a select that timed out, this read returns 0 and the loop simply tries
                // again.
                int n = sc.read(bb);
                if (n < 0)
                {
                    // The connection closed
                    break;
                }
                bb.flip();
                // Each byte becomes one char, so only single-byte text arrives intact, and the
                // line is capped at 1024 characters.
                while (bb.hasRemaining() && sb.length() < 1024)
                {
                    char ch = (char) bb.get();
                    if (ch == '\n')
                    {
                        hasLineFeed = true;
                        break;
                    }
                    sb.append(ch);
                }
                if (hasLineFeed || sb.length() >= 1024)
                {
                    break;
                }
            }
            // A 1024-character line with no newline, a closed connection or a timeout all leave
            // this false, and the empty array is returned.
            if (hasLineFeed)
            {
                // The split is on single whitespace characters, so two adjacent spaces produce an
                // empty token.
                tokens = sb.toString().split("\\s");
            }
        }
        catch (Exception ex)
        {
            // do nothing
        }
        finally
        {
            try
            {
                if (sel != null)
                {
                    sel.close();
                }
            }
            catch (IOException ex)
            {
                // do nothing
            }
            try
            {
                if (sc != null)
                {
                    sc.close();
                }
            }
            catch (IOException ex)
            {
                // do nothing
            }
        }
        return tokens;
    }

}
