/*
 * Starts the console as its own process with server switches, takes the TCP port it prints, and
 * talks to it over sockets. The Tcl server is driven line by line with ask; the JTAG server is
 * driven with frames whose 2-byte header holds a stream number in the top 4 bits and the payload
 * length minus 1 in the low 12 bits, built by send and command and read by receive. One test
 * answers the JTAG server's MD5 challenge from a non-loopback address, and one also connects two
 * in-process Session objects over a local socket pair. Every started process is kept in started
 * and forcibly stopped after each test.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.spdy.Endpoint;
import com.torrazo.systemconsole.spdy.Session;
import com.torrazo.systemconsole.spdy.Stream;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The console's servers, started as the program starts them; clients on 127.0.0.1, and on this
 * machine's own address for the JTAG server's password, which loopback clients are not asked for.
 */
public class ServerTest
{
   /**
    * Servers do not exit by themselves, so each process is recorded here for stop to kill after
    * the test.
    */
   private final List<Process> started = new ArrayList<Process>();
   /** The address the JTAG server listens on. */
   private String address = "127.0.0.1";

   @After
   public void stop()
   {
      for (Process p : started)
         p.destroyForcibly();
   }

   /** Starts the console with the switches and returns the port it reports. */
   int server(StringBuilder out, String... args) throws Exception
   {
      // The JTAG server's listening address comes from the address field, so a test that needs
      // another address sets the field before calling this.
      List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
         "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
         "-Dtorrazo.library.dir=" + new File("target/native").getAbsolutePath(),
         "-Dsystemconsole.jtag_server.address=" + address,
         "-cp", System.getProperty("java.class.path"), Shell.class.getName()));
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      started.add(p);
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
      // Lines are read and kept until one reports the TCP port; the process's later output is left
      // unread.
      Pattern port = Pattern.compile("on TCP port (\\d+)");
      for (String line; (line = r.readLine()) != null;)
      {
         out.append(line).append('\n');
         Matcher m = port.matcher(line);
         if (m.find())
            return Integer.parseInt(m.group(1));
      }
      // Output that ends without a port line fails the test with everything printed so far.
      throw new AssertionError(out.toString());
   }

   static String ask(Socket s, String command) throws Exception
   {
      // Sends one line, then reads byte by byte until the tcl> prompt appears or the stream ends,
      // so the reply includes everything the server wrote up to the prompt.
      s.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
      StringBuilder reply = new StringBuilder();
      while (reply.indexOf("tcl>") < 0)
      {
         int c = s.getInputStream().read();
         if (c < 0)
            break;
         reply.append((char) c);
      }
      // trim drops the surrounding whitespace, so callers can test the reply with startsWith.
      return reply.toString().trim();
   }

   /** Sends bytes on a stream of the JTAG server protocol: a header (stream, length - 1), then them. */
   static void send(Socket s, int stream, byte[] b) throws Exception
   {
      // For example, one byte on stream 4 gives the header 0x4000 and 12 bytes on stream 0 give
      // 0x000B; 12 bits allow payloads of 1 to 4096 bytes.
      s.getOutputStream().write(ByteBuffer.allocate(2 + b.length).putShort((short) (stream << 12 | b.length - 1)).put(b).array());
   }

   static ByteBuffer receive(Socket s) throws Exception
   {
      DataInputStream in = new DataInputStream(s.getInputStream());
      // The mask drops the stream number and 1 is added back, so the header 0x4003 reads 4 bytes;
      // which stream the frame came on is not returned.
      byte[] b = new byte[(in.readUnsignedShort() & 0xFFF) + 1];
      in.readFully(b);
      return ByteBuffer.wrap(b);
   }

   /**
    * Sends a command with int arguments (its data first, on stream 4) and returns its reply: the
    * error code, then the results from byte 4.
    */
   static ByteBuffer command(Socket s, int code, byte[] data, int... args) throws Exception
   {
      // Data frames go out on stream 4 before the command frame on stream 0 that uses them.
      if (data != null)
         send(s, 4, data);
      // The command frame is the code byte, a zero byte and the total length as a short, followed
      // by the arguments as big-endian ints; two arguments make a 12-byte frame whose length field
      // is 0x000C.
      ByteBuffer c = ByteBuffer.allocate(4 + 4 * args.length).put((byte) code).put((byte) 0).putShort((short) (4 + 4 * args.length));
      for (int a : args)
         c.putInt(a);
      send(s, 0, c.array());
      // Only the first reply frame is returned; any further frames a command produces are read
      // with receive by the caller.
      return receive(s);
   }

   @Test
   public void serverAnswersEachCommandOrItsError() throws Exception
   {
      int port = server(new StringBuilder(), "--server");
      try (Socket s = new Socket("127.0.0.1", port))
      {
         s.setSoTimeout(30000);
         // Each reply starts with return and the braced result.
         assertTrue(ask(s, "package require systemconsole 1.0").startsWith("return {1.0}"));
         assertTrue(ask(s, "expr {6*7}").startsWith("return {42}"));
         String error = ask(s, "set nosuchvar");
         // A failing command is answered with error and its braced message, and the connection
         // stays usable for the next command.
         assertTrue(error, error.startsWith("error {") && error.contains("no such variable"));
         // Output from puts is forwarded as a puts stdout line before the command's return line.
         assertTrue(ask(s, "puts hello; return done").startsWith("puts stdout {hello}\nreturn {done}"));
      }
   }

   @Test
   public void secondStartServerReportsTheFirstOnesPort() throws Exception
   {
      StringBuilder first = new StringBuilder(), second = new StringBuilder();
      int port = server(first, "--start_server");
      // The second process does not start a server of its own but reports the first one's port.
      assertEquals(second.toString(), port, server(second, "--start_server"));
      assertTrue(first.toString(), first.toString().contains("started"));
      assertTrue(second.toString(), second.toString().contains("running"));
   }

   @Test
   public void jtagServerServesTheHubControllerWhoseNodeKeepsWhatIsScannedIn() throws Exception
   {
      // The stand-in programmed with the trace design, whose SLD hub controller holds two nodes.
      ShellTest.Run r = ShellTest.shell(null, "--script=" + ShellTest.script(String.format(TraceTest.LINK, TraceTest.project())
         + "waitfor {expr {[lsearch [get_service_paths sld] */node_2] >= 0}}\nputs [get_service_paths sld]\n"));
      // The trace design's hub on channel_4 must show both nodes before the JTAG server is started
      // on it.
      assertTrue(r.out, r.out.contains("channel_4/node_1") && r.out.contains("channel_4/node_2"));
      int port;
      // A free port is found by binding port 0 on loopback and closing the socket, so the server
      // can bind that port next.
      try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         port = free.getLocalPort();
      }
      server(new StringBuilder(), "--jtag_server", "--jtag_server_port=" + port, "--project_dir=" + TraceTest.project());
      try (Socket s = new Socket("127.0.0.1", port))
      {
         s.setSoTimeout(30000);
         // The first frame on a new connection is the greeting, which is skipped here.
         receive(s);
         ByteBuffer hw = command(s, 0x80, null);
         // The hardware count is polled up to 60 times, 500 ms apart, because the server may not
         // have found the cable yet; the sleep sits in the loop's update clause so it runs only
         // between polls.
         for (int i = 0; i < 60 && hw.getInt(4) == 0; i++, Thread.sleep(500))
            hw = command(s, 0x80, null);
         assertEquals(1, hw.getInt(4));
         // The hardware record comes in its own frame after the reply, and its first int is the id
         // used in the following commands.
         ByteBuffer hardware = receive(s);
         assertTrue(new String(hardware.array(), StandardCharsets.US_ASCII).contains("Sld Hub Controller System"));
         int id = hardware.getInt();
         assertEquals(0, command(s, 0xA5, null, id, 0).get(0));
         // The chain frame follows the 0xA5 reply, and its first two ints must be 0xDD and 10.
         ByteBuffer chain = receive(s);
         assertEquals(0xDD, chain.getInt());
         assertEquals(10, chain.getInt());
         // Open claiming USER0 and USER1, lock; USER1 selects node 1's data register, USER0 writes it and reads it back.
         int channel = command(s, 0xA8, null, id, 0, 2, 0, 0x0C, 0, 0x0E).getInt(4);
         assertEquals(0, command(s, 0xC1, null, channel, 1000).get(0));
         assertEquals(0, command(s, 0xC5, null, channel, 0x0E, 0).get(0));
         assertEquals(0, command(s, 0xC7, new byte[] { 0x20 }, channel, 7, 0xF, 0, 7, 0, 0, 1).get(0));
         assertEquals(0, command(s, 0xC5, null, channel, 0x0C, 0).get(0));
         assertEquals(0, command(s, 0xC7, new byte[] { 0x78, 0x56, 0x34, 0x12 }, channel, 32, 0xF, 0, 32, 0, 0, 1).get(0));
         assertEquals(0, command(s, 0xC7, null, channel, 32, 0xF, 0, 0, 0, 32, 1).get(0));
         // The read comes back in its own frame with the lowest byte first, so the bytes 0x78 0x56
         // 0x34 0x12 read as 0x12345678.
         assertEquals(0x12345678, receive(s).order(ByteOrder.LITTLE_ENDIAN).getInt());
      }
      // The first client's channel was closed with its connection, so a second client locks the nodes again.
      try (Socket s = new Socket("127.0.0.1", port))
      {
         s.setSoTimeout(30000);
         receive(s);
         // The hardware is already known, so the second client gets a count of 1 at once without
         // polling.
         assertEquals(1, command(s, 0x80, null).getInt(4));
         int id = receive(s).getInt();
         assertEquals(0, command(s, 0xA5, null, id, 0).get(0));
         receive(s);
         int channel = command(s, 0xA8, null, id, 0, 2, 0, 0x0C, 0, 0x0E).getInt(4);
         assertEquals(0, command(s, 0xC1, null, channel, 1000).get(0));
      }
   }

   /** Clients from an address that is not loopback must answer the challenge with the password's hash. */
   @Test
   public void jtagServerRefusesAWrongPassword() throws Exception
   {
      InetAddress own = null;
      // Keeps the first IPv4 address that is not loopback on an interface that is up; later
      // matches leave own unchanged.
      for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
         for (InetAddress a : Collections.list(n.getInetAddresses()))
            own = own == null && n.isUp() && !a.isLoopbackAddress() && a instanceof Inet4Address ? a : own;
      // Without such an address the test is skipped rather than failed.
      Assume.assumeNotNull(own);
      // The server is told to listen on that address, because loopback clients are not asked for
      // the password.
      address = own.getHostAddress();
      int port;
      try (ServerSocket free = new ServerSocket(0, 1, own))
      {
         port = free.getLocalPort();
      }
      server(new StringBuilder(), "--jtag_server", "--jtag_server_port=" + port, "--jtag_server_password=secret");
      for (String password : new String[] { "wrong", "secret" })
         try (Socket s = new Socket(own, port))
         {
            s.setSoTimeout(30000);
            ByteBuffer welcome = receive(s);
            // Before the password is given, the hardware query is refused with code 0x59.
            assertEquals(0x59, command(s, 0x80, null).get(0));
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The challenge is the last 16 bytes of the greeting frame; the password's bytes are
            // hashed after it.
            md.update(welcome.array(), welcome.limit() - 16, 16);
            ByteBuffer hash = ByteBuffer.wrap(md.digest(password.getBytes()));
            // The 16-byte digest is sent as four big-endian ints, read in order from the wrapped
            // buffer.
            ByteBuffer reply = command(s, 0xF0, null, hash.getInt(), hash.getInt(), hash.getInt(), hash.getInt());
            if (password.equals("secret"))
            {
               assertEquals(0, reply.get(0));
               assertEquals(0, command(s, 0x80, null).get(0));
            }
            else
            {
               assertEquals(0x59, reply.get(0));
               // After a wrong password the server closes the connection, so the next read hits
               // end of stream.
               assertEquals(-1, s.getInputStream().read());
            }
         }
   }

   @Test
   public void jtagServerGreetsAndSpdyFramesRoundTrip() throws Exception
   {
      try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         int port = free.getLocalPort();
         // The socket is closed before the server starts, so the port is free for it to bind.
         free.close();
         server(new StringBuilder(), "--jtag_server", "--jtag_server_port=" + port);
         try (Socket s = new Socket("127.0.0.1", port))
         {
            s.setSoTimeout(30000);
            byte[] greeting = new byte[15];
            new DataInputStream(s.getInputStream()).readFully(greeting);
            // The 15-byte greeting holds the text JTAG Server in the 11 bytes from offset 3.
            assertEquals("JTAG Server", new String(greeting, 3, 11, StandardCharsets.US_ASCII));
         }
      }
      // A stream opened by one session carries headers and a packet to the other, which echoes it.
      try (ServerSocket listen = new ServerSocket(0); Socket c = new Socket("127.0.0.1", listen.getLocalPort());
         Socket a = listen.accept())
      {
         // Capacity 1 holds the single echo the client expects.
         final BlockingQueue<String> echoed = new ArrayBlockingQueue<String>(1);
         // For each stream the peer opens, the server side installs an endpoint that answers every
         // packet with the stream's name header, a colon and the packet's text, on that same
         // stream.
         Session server = new Session((headers, stream) -> {
            stream.setEndpoint(new Endpoint.Basic()
            {
               public void packetReceived(ByteBuffer buf)
               {
                  byte[] b = new byte[buf.remaining()];
                  buf.get(b);
                  ByteBuffer echo = ByteBuffer.wrap((headers.get("name") + ":" + new String(b)).getBytes());
                  echo.mark();
                  stream.sendPacket(echo);
               }

               public void headersUpdated(HashMap<String, String> h)
               {
               }
            });
            return true;
         }, a.getInputStream(), a.getOutputStream(), true);
         Session client = new Session((h, st) -> {
            st.setEndpoint(new Endpoint.Basic()
            {
               public void packetReceived(ByteBuffer buf)
               {
                  byte[] b = new byte[buf.remaining()];
                  buf.get(b);
                  // The client side hands each packet it receives to the queue for the test thread
                  // to take.
                  echoed.add(new String(b));
               }

               public void headersUpdated(HashMap<String, String> hh)
               {
               }
            });
            return true;
         }, c.getInputStream(), c.getOutputStream(), false);
         HashMap<String, String> headers = new HashMap<String, String>();
         headers.put("name", "loop");
         // The client opens the stream with the header name=loop, which the server reads back into
         // its echo.
         Stream stream = client.open(headers);
         ByteBuffer frame = ByteBuffer.wrap("frame".getBytes());
         frame.mark();
         stream.sendPacket(frame);
         // poll waits up to 20 s and returns null on timeout, which fails the comparison.
         assertEquals("loop:frame", echoed.poll(20, TimeUnit.SECONDS));
         client.stop();
         server.stop();
      }
   }
}
