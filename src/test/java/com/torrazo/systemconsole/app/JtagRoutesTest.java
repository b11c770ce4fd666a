/*
 * Checks two routes from the simulated JTAG hardware to console services. One test opens the
 * packet service on the device whose marker type is "config" over a socket server, switches that
 * connection to the binary protocol and compares raw replies byte for byte. The other writes a
 * design whose debug link on a version 1 JTAG phy feeds a packets-to-master module, patches the
 * project's node list to match, and checks that a master service appears under the link and reads
 * back what it writes.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Routes from the stand-in's hardware to services: the driver provider on the configuration
 * device, and a version 1 JTAG phy whose packets reach a master through a design.
 */
public class JtagRoutesTest
{
   @Test
   public void configDevicesPacketChannelAnswersThroughTheBinaryProtocol() throws Exception
   {
      ServerTest server = new ServerTest();
      // server returns the port the server listens on; the StringBuilder is handed to it along
      // with the "--server" option.
      try (Socket s = new Socket("127.0.0.1", server.server(new StringBuilder(), "--server")))
      {
         // A 30 s read timeout fails the test instead of hanging it if no reply comes.
         s.setSoTimeout(30000);
         ServerTest.ask(s, "package require systemconsole 1.0");
         // c is set only for a packet service whose marker info is exactly TYPE_NAME config.
         ServerTest.ask(s, "foreach p [get_service_paths packet] { if {[marker_get_info $p] eq {TYPE_NAME config}} {"
            + " set c [claim_service packet $p {}] } }");
         s.getOutputStream().write("enable_binary_protocol $c\n".getBytes(StandardCharsets.UTF_8));
         DataInputStream in = new DataInputStream(s.getInputStream());
         // The text reply is consumed a byte at a time up to "{OK}\n" so that the binary reads
         // after it start at the first reply byte.
         for (String got = ""; !got.endsWith("{OK}\n"); got += (char) in.readUnsignedByte())
            ;
         // A command on channel 3, id 5, code 0x42 with two words comes back done (code 0) with them.
         s.getOutputStream().write(ByteBuffer.allocate(24).putInt(1).putInt(16).putInt(0)
            .putInt(0x35002042).putInt(0x11223344).putInt(0xdeadbeef).array());
         byte[] reply = new byte[24];
         in.readFully(reply);
         // BigInteger(1, ...) treats the 24 bytes as unsigned, and %048x pads them to 48 hex
         // digits so leading zero bytes still show. The reply header matches the request's (1, 16,
         // 0), and the two data words come back with their bytes reversed.
         assertEquals("0000000100000010000000000020003544332211efbeadde", String.format("%048x", new BigInteger(1, reply)));
         // Two bytes after the last whole word: that word still ends the command.
         s.getOutputStream().write(ByteBuffer.allocate(26).putInt(1).putInt(18).putInt(0)
            .putInt(0x35002042).putInt(0x11223344).putInt(0xdeadbeef).putShort((short) 0).array());
         // The same 24-byte reply is expected although the request declared 18 bytes and sent 26.
         in.readFully(reply);
         assertEquals("0000000100000010000000000020003544332211efbeadde", String.format("%048x", new BigInteger(1, reply)));
      }
      finally
      {
         // Stops the server whether the checks passed or not.
         server.stop();
      }
   }

   @Test
   public void version1PhysPacketsReachAMasterLinkedFromTheDesign() throws Exception
   {
      File dir = DesignsTest.project();
      DesignsTest.write(dir, "sys.sopcinfo", "<EnsembleReport name=\"sys\" kind=\"sys\" fabric=\"QSYS\">\n"
         + "<module name=\"link\" kind=\"altera_jtag_debug_link\" path=\"link\">\n"
         + "<assignment><name>debug.hostConnection</name><value>type jtag id 110:132</value></assignment>\n"
         + "<interface name=\"h2t\" kind=\"avalon_streaming_source\"><type>avalon_streaming_source</type><isStart>true</isStart>\n"
         + "<assignment><name>debug.providesServices</name><value>packet</value></assignment>\n"
         + "<assignment><name>debug.interfaceGroup</name><value>associatedT2h t2h</value></assignment></interface>\n"
         + "<interface name=\"t2h\" kind=\"avalon_streaming_sink\"><type>avalon_streaming_sink</type><isStart>false</isStart></interface></module>\n"
         + "<module name=\"master\" kind=\"altera_avalon_packets_to_master\" path=\"master\">\n"
         + "<interface name=\"in_stream\" kind=\"avalon_streaming_sink\"><type>avalon_streaming_sink</type><isStart>false</isStart>\n"
         + "<assignment><name>debug.providesServices</name><value>transacto</value></assignment>\n"
         + "<assignment><name>debug.channelOffset</name><value>0</value></assignment></interface></module>\n"
         + "<connection name=\"c\" kind=\"avalon_streaming\" start=\"link.h2t\" end=\"master.in_stream\">\n"
         + "<startModule>link</startModule><startConnectionPoint>h2t</startConnectionPoint>\n"
         + "<endModule>master</endModule><endConnectionPoint>in_stream</endConnectionPoint></connection>\n"
         + "</EnsembleReport>\n");
      // The design's link sits on the version 1 phy node (instance 2).
      String jdi = new String(Files.readAllBytes(new File(dir, "top.jdi").toPath()), StandardCharsets.UTF_8);
      // With (?s) the pattern runs from the first "<node " to the end of the file, so every
      // existing node is replaced by a single node for the link's phy, and the closing tag is
      // written back.
      DesignsTest.write(dir, "top.jdi", jdi.replaceAll("(?s)<node .*", "<node hpath=\"sys:u0|altera_jtag_debug_link:link"
         + "|altera_jtag_phy:phy\" sld_node_info=\"0x0C206E02\"/></sld_project_info>\n"));
      // The design is loaded and the SOF downloaded before linking; the master may appear a little
      // later, so its path is polled up to 100 times at 100 ms.
      String out = DesignsTest.run(DesignsTest.STANDIN + "set d [design_load " + dir + "]\n"
         + "device_download_sof [standin] " + dir + "/top.sof\ndesign_link $d [standin]\n"
         + "for {set i 0} {$i < 100 && [set p [lsearch -inline [get_service_paths master] *link.h2t*]] eq {}} {incr i} { after 100 }\n"
         + "set m [claim_service master $p {}]\nmaster_write_32 $m 0x180 {0xcafef00d 7}\n"
         + "puts \"p=$p r=[master_read_32 $m 0x180 2]\"\n");
      // The master's path must run through the link's jtag node, the h2t interface and channel_0,
      // and the two words written at 0x180 must read back.
      assertTrue(out, out.matches("(?s).*p=\\S+/link.jtag/link.h2t/channel_0/master r=0xcafef00d 0x00000007\n.*"));
   }
}
