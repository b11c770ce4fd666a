/*
 * Runs console scripts against the Python script stubs/net_standin.py and a USB library, checking
 * that TCP and PLI bytestreams echo bytes, that masters read back written words, and that the USB
 * cable is found. The script is started once for the class, and its first four output lines give a
 * port per service name. Each test builds its Tcl script with those ports, runs it through
 * ShellTest, and searches the printed output.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TCP, PLI and USB connections, against the network stand-in (stubs/net_standin.py) and the USB
 * stand-in library.
 */
public class ConnectionsTest
{
   /**
    * Tcl helper that polls up to 50 times, 100 ms apart, and on each poll asks only for the bytes
    * still missing; it returns whatever it gathered, which may be fewer than n bytes.
    */
   private static final String RECV = "proc recv {c n} {\n set got {}\n"
      + " for {set i 0} {$i < 50 && [llength $got] < $n} {incr i} {\n"
      + "  after 100\n  set got [concat $got [bytestream_receive $c [expr {$n - [llength $got]}]]]\n }\n"
      + " return $got\n}\n";
   private static Process standin;
   private static final Map<String, Integer> ports = new HashMap<String, Integer>();

   @BeforeClass
   public static void startStandin() throws Exception
   {
      standin = new ProcessBuilder("python3", "stubs/net_standin.py").start();
      BufferedReader r = new BufferedReader(new InputStreamReader(standin.getInputStream()));
      // Blocks until the script has printed four lines of the form "name port"; the tests look up
      // tcp_bytestream, tcp_master, pli_bytestream and pli_master.
      for (int i = 0; i < 4; i++)
      {
         String[] words = r.readLine().split(" ");
         ports.put(words[0], Integer.valueOf(words[1]));
      }
   }

   @AfterClass
   public static void stopStandin() throws Exception
   {
      standin.getOutputStream().close();
      standin.waitFor();
   }

   private static String run(String script) throws Exception
   {
      // Only the output is returned; unlike DesignsTest.run, the exit code is not checked here.
      return ShellTest.shell(null, "--script=" + ShellTest.script(script)).out;
   }

   @Test
   public void tcpBytestreamEchoesAndAPortWithoutListenerFails() throws Exception
   {
      int free;
      // Binding port 0 on loopback takes a free port, which is closed again at once, so it is most
      // likely unused when the script later connects and gets refused.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         free = s.getLocalPort();
      }
      String out = run(RECV + "set c [claim_service bytestream [add_service tcp_bytestream tb 127.0.0.1 "
         + ports.get("tcp_bytestream") + "] \"\"]\nbytestream_send $c {1 2 0x7a 255}\nputs \"got [recv $c 4]\"\n"
         + "catch {claim_service bytestream [add_service tcp_bytestream none 127.0.0.1 " + free + "] \"\"} err\n"
         + "puts \"err $err\"\n");
      // The sent values 1, 2, 0x7a and 255 come back printed as two-digit hex bytes.
      assertTrue(out, out.contains("got 0x01 0x02 0x7a 0xff"));
      assertTrue(out, out.contains("Could not claim service") && out.contains("Connection refused"));
   }

   @Test
   public void tcpMasterReadsBackWhatWasWritten() throws Exception
   {
      // The path returned by add_service gets "/master" appended to name the master service; both
      // words written at 0x100 must read back in order.
      String out = run("set c [claim_service master [add_service tcp_master tm 127.0.0.1 " + ports.get("tcp_master")
         + "]/master \"\"]\nmaster_write_32 $c 0x100 {0x12345678 0xcafef00d}\nputs \"read [master_read_32 $c 0x100 2]\"\n");
      assertTrue(out, out.contains("read 0x12345678 0xcafef00d"));
   }

   @Test
   public void pliBytestreamEchoesAndPliMasterReadsBack() throws Exception
   {
      String out = run(RECV + "set c [claim_service bytestream [add_service pli_bytestream pb "
         + ports.get("pli_bytestream") + "] \"\"]\nbytestream_send $c {9 0x7d 7}\nputs \"got [recv $c 3]\"\n"
         + "set m [claim_service master [add_service pli_master pm " + ports.get("pli_master") + "] \"\"]\n"
         + "master_write_32 $m 0x200 {0x11223344 5}\nputs \"read [master_read_32 $m 0x200 2]\"\n");
      assertTrue(out, out.contains("got 0x09 0x7d 0x07"));
      // The word 5 reads back padded to eight hex digits.
      assertTrue(out, out.contains("read 0x11223344 0x00000005"));
   }

   @Test
   public void usbProviderFindsTheSimulatedCable() throws Exception
   {
      // Prints every device with its connections, then claims the first master path containing
      // "USB" and round-trips one word at 0x40.
      String out = run("foreach d [get_service_paths device] { puts \"$d: [device_get_connections $d]\" }\n"
         + "set m [claim_service master [lsearch -inline [get_service_paths master] *USB*] \"\"]\n"
         + "master_write_32 $m 0x40 0xfeedc0de\nputs \"read [master_read_32 $m 0x40 1]\"\n");
      assertTrue(out, out.contains("/connections/StandIn USB cable direct (sim-1)"));
      assertTrue(out, out.contains("read 0xfeedc0de"));
   }
}
