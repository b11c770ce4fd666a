/*
 * Builds a small project in a temp folder and runs console scripts on it to check loading a
 * design, linking it to the STANDIN device, its debug files and dot output, and the hash reported
 * after downloading the .sof. The project has a .qpf and .qsf, a system description with one
 * master bridge and an on-chip memory, a generated .sof, and a .jdi carrying that .sof's hash.
 * Each test runs one script through ShellTest, requires exit code 0, and matches the printed
 * lines. A final test queries the device database for the same part.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.infrastructure.devices.DevFamilyManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * The design jobs of the console on a small project made here and the JTAG stand-in device.
 */
public class DesignsTest
{
   /**
    * Tcl helper returning the first device path whose marker info matches *STANDIN@1*, or an empty
    * result when none does.
    */
   static final String STANDIN = "proc standin {} { foreach d [get_service_paths device] {"
      + " if {[string match *STANDIN@1* [marker_get_info $d]]} { return $d } } }\n";

   static File project() throws Exception
   {
      File dir = Files.createTempDirectory("design").toFile();
      write(dir, "top.qpf", "PROJECT_REVISION = \"top\"\n");
      // Family and device here must match what the device database test below expects for the
      // part.
      write(dir, "top.qsf", "set_global_assignment -name FAMILY \"Stand-in\"\nset_global_assignment -name DEVICE STANDIN\n");
      // The memory's s1 is connected to master_0 at base 0x1000, which the link test later expects
      // as BASE_ADDRESS 4096.
      write(dir, "sys.sopcinfo", "<EnsembleReport name=\"sys\" kind=\"sys\" fabric=\"QSYS\">\n"
         + "<module name=\"master_0\" kind=\"altera_jtag_avalon_master\" path=\"master_0\">\n"
         + "<assignment><name>debug.hostConnection</name><value>type jtag id 110:132</value></assignment>\n"
         + "<interface name=\"master\" kind=\"avalon_master\"><type>avalon</type><isStart>true</isStart>\n"
         + "<assignment><name>debug.providesServices</name><value>master</value></assignment></interface></module>\n"
         + "<module name=\"onchip_memory\" kind=\"altera_avalon_onchip_memory2\" path=\"onchip_memory\">\n"
         + "<interface name=\"s1\" kind=\"avalon_slave\"><type>avalon</type><isStart>false</isStart>\n"
         + "<parameter name=\"addressSpan\"><value>4096</value></parameter></interface></module>\n"
         + "<connection name=\"c\" kind=\"avalon\" start=\"master_0.master\" end=\"onchip_memory.s1\">\n"
         + "<parameter name=\"baseAddress\"><value>0x1000</value></parameter>\n"
         + "<startModule>master_0</startModule><startConnectionPoint>master</startConnectionPoint>\n"
         + "<endModule>onchip_memory</endModule><endConnectionPoint>s1</endConnectionPoint></connection>\n"
         + "</EnsembleReport>\n");
      // A .sof of two packets (device name, tool version); the stand-in programmer reports the
      // first 80 bits of its SHA-256 as the design hash, which the .jdi must carry.
      byte[] device = "STANDIN".getBytes(StandardCharsets.US_ASCII);
      // Using nanoTime makes every project's .sof differ, so each project has its own hash.
      byte[] version = Long.toString(System.nanoTime()).getBytes(StandardCharsets.US_ASCII);
      // The header and two packets need 4 + (2 + 4) + (2 + 4) = 16 bytes plus the data; with 7
      // device bytes and a 15-digit version that is 38 bytes.
      byte[] sof = ByteBuffer.allocate(16 + device.length + version.length).order(ByteOrder.LITTLE_ENDIAN)
         .put("SOF\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) 2).putInt(device.length).put(device)
         .putShort((short) 1).putInt(version.length).put(version).array();
      Files.write(new File(dir, "top.sof").toPath(), sof);
      StringBuilder hash = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(sof))
         hash.append(String.format("%02X", b));
      // The file entry ties top.sof to the STANDIN device, and the nodes give the hierarchy paths
      // under sys:u0.
      write(dir, "top.jdi", "<sld_project_info><project><hash md5_digest_80b=\"0x" + hash.substring(0, 20) + "\"/></project>\n"
         + "<file_info><file device=\"STANDIN\" path=\"top.sof\" usercode=\"0xFFFFFFFF\"/></file_info>\n"
         + "<sld_infos><sld_info hpath=\"sys:u0\" name=\"u0\"><assignment_values>"
         + "<assignment_value text=\"QSYS_NAME sys HAS_SOPCINFO 1\"/></assignment_values></sld_info></sld_infos>\n"
         + "<node hpath=\"sys:u0|master_0\" sld_node_info=\"0x04206E00\"/><node hpath=\"sys:u0|jtag_uart\" sld_node_info=\"0x0C006E00\"/>\n"
         + "<node hpath=\"sys:u0|cpu\" sld_node_info=\"0x09104600\"/></sld_project_info>\n");
      return dir;
   }

   static void write(File dir, String name, String text) throws Exception
   {
      Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   static String run(String script, String... args) throws Exception
   {
      String[] all = new String[args.length + 1];
      System.arraycopy(args, 0, all, 0, args.length);
      // Extra arguments come before --script; "puts end" is appended to every script.
      all[args.length] = "--script=" + ShellTest.script(script + "puts end\n");
      ShellTest.Run r = ShellTest.shell(null, all);
      // Every script here must exit with code 0, so a failing command not wrapped in catch fails
      // the test.
      assertEquals(r.out, 0, r.code);
      return r.out;
   }

   @Test
   public void loadMakesTheDesignNodeAndAnEmptyFolderGivesTheError() throws Exception
   {
      File dir = project(), empty = Files.createTempDirectory("empty").toFile();
      String out = run(STANDIN + "set d [design_load " + dir + "]\nputs \"d=$d w=[design_get_warnings $d].\"\n"
         + "puts \"c=[device_get_connections [standin]]\"\ncatch {design_load " + empty + "} e\nputs \"e=$e\"\n");
      // The dot right after the warnings shows they are empty.
      assertTrue(out, out.contains("d=/designs/top.qsf w=."));
      assertTrue(out, out.contains("c={/connections/StandIn-Cable [sim-1]/STANDIN@1}"));
      // catch keeps the script going, so the error text is printed rather than ending the run.
      assertTrue(out, out.contains("e=design_load: " + empty + " does not contain any Quartus project files"));
   }

   @Test
   public void virtualInterfaceThatListsTheMasterServiceLoadsWithoutWarnings() throws Exception
   {
      File dir = project();
      String sopc = new String(Files.readAllBytes(new File(dir, "sys.sopcinfo").toPath()), StandardCharsets.UTF_8);
      // A bridge_0 module with a virtualInterface.link assignment is inserted before the memory
      // module; loading must still give no warnings.
      write(dir, "sys.sopcinfo", sopc.replace("<module name=\"onchip_memory\"",
         "<module name=\"bridge_0\" kind=\"debug_bridge\" path=\"bridge_0\">\n"
         + "<assignment><name>debug.virtualInterface.link</name><value>debug.providesServices master</value></assignment></module>\n"
         + "<module name=\"onchip_memory\""));
      String out = run("set d [design_load " + dir + "]\nputs \"w=[design_get_warnings $d].\"\n");
      assertTrue(out, out.contains("w=."));
   }

   @Test
   public void linkedDesignShowsItsMasterAndModulesUnderTheDevice() throws Exception
   {
      File dir = project();
      // The .sof is downloaded before linking, and the design is linked to the STANDIN device
      // before it is instantiated.
      String out = run(STANDIN + "set d [design_load " + dir + "]\ndevice_download_sof [standin] " + dir + "/top.sof\n"
         + "design_link $d [standin]\nputs \"i=[design_instantiate $d]\"\n"
         + "set m [lsearch -inline [get_service_paths master] *master_0.master]\nputs \"m=$m\"\n"
         + "puts \"s=[marker_get_info $m/onchip_memory.s1]\"\n");
      assertTrue(out, out.contains("i=/devices/top.qsf"));
      // The device index varies, so \d+ matches any number.
      assertTrue(out, out.matches("(?s).*m=/devices/\\d+/\\(link\\)/JTAG/master_0.jtag/phy_0/master_0.master\n.*"));
      // BASE_ADDRESS is printed in decimal: 4096 is the 0x1000 set in the sopcinfo.
      assertTrue(out, out.contains("s=TYPE_NAME altera_avalon_onchip_memory2.s1 FULL_HPATH sys:u0|onchip_memory BASE_ADDRESS 4096"));
   }

   @Test
   public void debugFilesAndDottyAreWrittenFromTheDesign() throws Exception
   {
      File dir = project(), zip = new File(dir, "debug.zip"), dot = new File(dir, "d.dot");
      write(dir, "notes.txt", "debug notes");
      run("set d [design_load " + dir + "]\ndesign_update_debug_files $d " + dir + "/notes.txt\n"
         + "design_extract_debug_files $d " + zip + "\ndesign_extract_dotty $d " + dot + "\n");
      try (ZipFile z = new ZipFile(zip))
      {
         assertEquals("debug notes", new String(z.getInputStream(z.getEntry("notes.txt")).readAllBytes(), StandardCharsets.UTF_8));
      }
      // Besides the zip, the update must leave top.sof.bak in the project folder.
      assertTrue(new File(dir, "top.sof.bak").isFile());
      assertTrue(new String(Files.readAllBytes(dot.toPath()), StandardCharsets.UTF_8).contains("master_0_master"));
   }

   @Test
   public void downloadedSofMakesTheDeviceReportTheDesignsHash() throws Exception
   {
      File dir = project();
      String out = run(STANDIN + "set d [design_load " + dir + "]\ndevice_download_sof [standin] " + dir + "/top.sof\n"
         + "puts \"h=[lindex [marker_get_info $d] 3] [lindex [marker_get_info [standin]] 5] [device_get_design [standin]]\"\n");
      assertTrue(out, out.contains("1 device(s) programmed"));
      // \1 requires the device's value to equal the design's, 1 to 20 hex digits after 0x, and the
      // device to report /designs/top.qsf.
      assertTrue(out, out.matches("(?s).*h=(0x\\p{XDigit}{1,20}) \\1 /designs/top.qsf\n.*"));
   }

   @Test
   public void projectDirIsLoadedBeforeTheScript() throws Exception
   {
      // The design must already be listed when the script's first line runs.
      String out = run("puts \"p=[get_service_paths design]\"\n", "--project_dir=" + project());
      assertTrue(out, out.contains("p=/designs/top.qsf"));
   }

   @Test
   public void deviceDatabaseKnowsTheStandInsFamilyAndPart()
   {
      // The part name written in the .qsf must resolve to its family, and the pair must be
      // accepted as valid.
      DevFamilyManager m = DevFamilyManager.getInstance();
      assertEquals("Stand-in", m.getFamilyFromPart("STANDIN"));
      assertTrue(m.isValidPartName("Stand-in", "STANDIN"));
   }
}
