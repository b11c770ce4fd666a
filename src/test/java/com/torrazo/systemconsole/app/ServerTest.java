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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The console's servers, started as the program starts them; clients on 127.0.0.1.
 */
public class ServerTest
{
   private final List<Process> started = new ArrayList<Process>();

   @After
   public void stop()
   {
      for (Process p : started)
         p.destroyForcibly();
   }

   /** Starts the console with the switches and returns the port it reports. */
   int server(StringBuilder out, String... args) throws Exception
   {
      List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
         "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
         "-Dtorrazo.library.dir=" + new File("target/native").getAbsolutePath(),
         "-Dsystemconsole.jtag_server.address=127.0.0.1",
         "-cp", System.getProperty("java.class.path"), Shell.class.getName()));
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      started.add(p);
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
      Pattern port = Pattern.compile("on TCP port (\\d+)");
      for (String line; (line = r.readLine()) != null;)
      {
         out.append(line).append('\n');
         Matcher m = port.matcher(line);
         if (m.find())
            return Integer.parseInt(m.group(1));
      }
      throw new AssertionError(out.toString());
   }

   static String ask(Socket s, String command) throws Exception
   {
      s.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
      StringBuilder reply = new StringBuilder();
      while (reply.indexOf("tcl>") < 0)
      {
         int c = s.getInputStream().read();
         if (c < 0)
            break;
         reply.append((char) c);
      }
      return reply.toString().trim();
   }

   @Test
   public void serverAnswersEachCommandOrItsError() throws Exception
   {
      int port = server(new StringBuilder(), "--server");
      try (Socket s = new Socket("127.0.0.1", port))
      {
         s.setSoTimeout(30000);
         assertTrue(ask(s, "package require systemconsole 1.0").startsWith("return {1.0}"));
         assertTrue(ask(s, "expr {6*7}").startsWith("return {42}"));
         String error = ask(s, "set nosuchvar");
         assertTrue(error, error.startsWith("error {") && error.contains("no such variable"));
         assertTrue(ask(s, "puts hello; return done").startsWith("puts stdout {hello}\nreturn {done}"));
      }
   }

   @Test
   public void secondStartServerReportsTheFirstOnesPort() throws Exception
   {
      StringBuilder first = new StringBuilder(), second = new StringBuilder();
      int port = server(first, "--start_server");
      assertEquals(second.toString(), port, server(second, "--start_server"));
      assertTrue(first.toString(), first.toString().contains("started"));
      assertTrue(second.toString(), second.toString().contains("running"));
   }

   @Test
   public void jtagServerGreetsAndSpdyFramesRoundTrip() throws Exception
   {
      try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
      {
         int port = free.getLocalPort();
         free.close();
         server(new StringBuilder(), "--jtag_server", "--jtag_server_port=" + port);
         try (Socket s = new Socket("127.0.0.1", port))
         {
            s.setSoTimeout(30000);
            byte[] greeting = new byte[15];
            new DataInputStream(s.getInputStream()).readFully(greeting);
            assertEquals("JTAG Server", new String(greeting, 3, 11, StandardCharsets.US_ASCII));
         }
      }
      // A stream opened by one session carries headers and a packet to the other, which echoes it.
      try (ServerSocket listen = new ServerSocket(0); Socket c = new Socket("127.0.0.1", listen.getLocalPort());
         Socket a = listen.accept())
      {
         final BlockingQueue<String> echoed = new ArrayBlockingQueue<String>(1);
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
         Stream stream = client.open(headers);
         ByteBuffer frame = ByteBuffer.wrap("frame".getBytes());
         frame.mark();
         stream.sendPacket(frame);
         assertEquals("loop:frame", echoed.poll(20, TimeUnit.SECONDS));
         client.stop();
         server.stop();
      }
   }
}
