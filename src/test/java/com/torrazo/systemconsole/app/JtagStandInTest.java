package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The JTAG jobs of the console on the JTAG stand-in (stubs/native/jtag_standin.c).
 */
public class JtagStandInTest
{
   /**
    * ShellTest shows that a script's last result becomes the console's exit code, so a script
    * passed here must end with a command whose result gives 0, such as puts.
    */
   static String run(String script) throws Exception
   {
      ShellTest.Run r = ShellTest.shell(null, "--script=" + ShellTest.script(script));
      // The output is the assertion message, so a failing exit code shows everything the console
      // printed.
      assertEquals(r.out, 0, r.code);
      return r.out;
   }

   /**
    * Builds the command line as java from java.home, then both library properties pointing at the
    * absolute target/native path, then this JVM's class path, the main class and finally the
    * arguments.
    */
   static Process start(String main, String... args) throws Exception
   {
      String lib = new File("target/native").getAbsolutePath();
      String[] cmd = { System.getProperty("java.home") + "/bin/java", "-Dtorrazo.library.dir=" + lib,
         "-Djava.library.path=" + lib, "-cp", System.getProperty("java.class.path"), main };
      // Grows the array by the argument count and copies the arguments into the tail; with the six
      // fixed entries and two arguments the array becomes eight long, with the arguments at
      // positions 6 and 7.
      cmd = Arrays.copyOf(cmd, cmd.length + args.length);
      System.arraycopy(args, 0, cmd, cmd.length - args.length, args.length);
      // Standard error is merged into standard output, so one stream carries everything and the
      // caller must read it to the end.
      return new ProcessBuilder(cmd).redirectErrorStream(true).start();
   }

   @Test
   public void servicePathsListTheNodesAndRefreshRescans() throws Exception
   {
      // Prints each service type's paths as type=paths, then rescans with refresh_connections and
      // lists masters again, so the last line shows the master node is still found after the
      // rescan.
      String out = run("foreach t {device jtag_debug master processor bytestream} { puts \"$t=[get_service_paths $t]\" }\n"
         + "refresh_connections\nputs \"again=[get_service_paths master]\"\n");
      // The (?s) flag lets .* cross line breaks, so the match works wherever the device line falls
      // in the output.
      assertTrue(out, out.matches("(?s).*device=/devices/\\d.*"));
      assertTrue(out, out.contains("jtag_debug={/devices/") && out.contains("/phy_0}"));
      assertTrue(out, out.contains("/phy_0/master}") && out.contains("/nios2_0}") && out.contains("/jtaguart_0}"));
      assertTrue(out, out.matches("(?s).*again=.*/phy_0/master.*"));
   }

   @Test
   public void masterReadsBackWhatWasWritten() throws Exception
   {
      File in = File.createTempFile("master", ".in"), back = File.createTempFile("master", ".back");
      Files.write(in.toPath(), "twelve bytes".getBytes(StandardCharsets.US_ASCII));
      // Claims the master whose path ends in phy_0/master, writes words at 0x100, bytes at 0x200
      // and the file at 0x300, reads the file's 12 bytes back, then catches two errors: a 16-byte
      // read at 0xFFF8 and a claim on a path that does not exist.
      String out = run("set c [claim_service master [lsearch -inline [get_service_paths master] *phy_0/master] \"\"]\n"
         + "master_write_32 $c 0x100 {0x11223344 0xdeadbeef 0x5}\nputs \"w=[master_read_32 $c 0x100 3]\"\n"
         + "master_write_memory $c 0x200 {1 2 3 250}\nputs \"m=[master_read_memory $c 0x200 4]\"\n"
         + "master_write_from_file $c " + in + " 0x300\nmaster_read_to_file $c " + back + " 0x300 12\n"
         + "catch {master_read_memory $c 0xFFF8 16} e\nputs \"past=$e\"\n"
         + "catch {claim_service master /no/such \"\"} e\nputs \"bad=$e\"\n");
      // Words come back as eight hex digits, so the written 0x5 reads as 0x00000005.
      assertTrue(out, out.contains("w=0x11223344 0xdeadbeef 0x00000005"));
      // Bytes come back as two hex digits, so the decimal 250 written reads as 0xfa.
      assertTrue(out, out.contains("m=0x01 0x02 0x03 0xfa"));
      assertEquals("twelve bytes", new String(Files.readAllBytes(back.toPath()), StandardCharsets.US_ASCII));
      assertTrue(out, out.contains("past=master_read_memory: java.lang.Exception: The read response is malformed, expected 16 bytes but got 8 bytes"));
      assertTrue(out, out.contains("bad=claim_service: Path /no/such cannot be found"));
   }

   @Test
   public void jtagDebugAndRawJtagAccess() throws Exception
   {
      // The regexp keeps the part of the jtag_debug path up to and including /JTAG and uses it to
      // claim the sld service, which is then locked with a 1000 ms timeout before the IR and DR
      // scans and unlocked afterwards.
      String out = run("set d [lindex [get_service_paths jtag_debug] 0]\n"
         + "puts \"loop=[jtag_debug_loop $d {0x12 0xab 0xff}] clock=[jtag_debug_sample_clock $d] sense=[jtag_debug_sense_clock $d]\"\n"
         + "jtag_debug_reset_system $d\n"
         + "regexp {^(.*/JTAG)/} $d -> s\nset c [claim_service sld $s lib {{ir 6}}]\n"
         + "sld_lock $c 1000\nsld_access_ir $c 1 6 0\nputs \"idcode=[sld_access_dr $c 32 0 {0 0 0 0}]\"\nsld_unlock $c\n");
      assertTrue(out, out.contains("loop=0x12 0xab 0xff clock=1 sense=1"));
      // Unlike the master's memory reads, the DR reply bytes are printed without zero padding, so
      // the last byte shows as 0xa.
      assertTrue(out, out.contains("idcode=0xdd 0xd0 0xbc 0xa"));
   }

   @Test
   public void uartBytesComeBackThroughTheLoop() throws Exception
   {
      // Receiving is polled up to 100 times with 100 ms between polls until four bytes have
      // arrived, because the looped-back bytes may come over several calls.
      String out = run("set c [claim_service bytestream [lsearch -inline [get_service_paths bytestream] *jtaguart_0] \"\"]\n"
         + "bytestream_send $c {0x6c 0x6f 0x6f 0x70}\nset got {}\n"
         + "for {set i 0} {$i < 100 && [llength $got] < 4} {incr i} { after 100; lappend got {*}[bytestream_receive $c 10] }\n"
         + "puts \"got=$got\"\n"
         // More than the device's queue takes at once is sent whole.
         + "bytestream_send $c [lrepeat 300000 0x41]\nset n 0\n"
         + "for {set i 0} {$i < 100 && $n < 300000} {incr i} { after 100; incr n [llength [bytestream_receive $c 300000]] }\n"
         + "puts \"n=$n\"\n");
      assertTrue(out, out.contains("got=0x6c 0x6f 0x6f 0x70"));
      // The count must reach the full 300000 within the same cap of 100 polls of 100 ms.
      assertTrue(out, out.contains("n=300000"));
   }

   @Test
   public void processorRunControlAndRegisters() throws Exception
   {
      // Stops the processor, writes r5 and reads it back, steps once and takes the difference of
      // pc before and after, then resumes the processor and finally resets it.
      String out = run("set c [claim_service processor [lindex [get_service_paths processor] 0] \"\"]\n"
         + "processor_stop $c\nputs \"stopped=[processor_in_debug_mode $c] n=[llength [processor_get_register_names $c]]\"\n"
         + "processor_set_register $c r5 0x12345678\nputs \"r5=[processor_get_register $c r5]\"\n"
         + "set pc [processor_get_register $c pc]\nprocessor_step $c\nputs \"step=[expr {[processor_get_register $c pc] - $pc}]\"\n"
         + "processor_run $c\nputs \"running=[processor_in_debug_mode $c]\"\n"
         + "processor_reset $c\nputs \"reset=[processor_in_debug_mode $c] [processor_get_register $c pc]\"\n");
      // A stopped processor reports debug mode 1 and 49 register names.
      assertTrue(out, out.contains("stopped=1 n=49"));
      assertTrue(out, out.contains("r5=0x12345678"));
      // A single step moves pc forward by 4.
      assertTrue(out, out.contains("step=4"));
      assertTrue(out, out.contains("running=0"));
      // Reset leaves the processor in debug mode with pc at 0.
      assertTrue(out, out.contains("reset=1 0x00000000"));
   }

   @Test
   public void processorClaimTakesTheShortModeNameAndRegistersTakeA32BitValueButNoFraction() throws Exception
   {
      // Claims the processor with the options lib exc, then writes the largest 32-bit value to r5
      // and tries the fraction 2.5 in r6.
      String out = run("set c [claim_service processor [lindex [get_service_paths processor] 0] lib exc]\nprocessor_stop $c\n"
         + "processor_set_register $c r5 0xffffffff\nputs \"r5=[processor_get_register $c r5]\"\n"
         + "puts \"half=[catch {processor_set_register $c r6 2.5}]\"\n");
      assertTrue(out, out.contains("r5=0xffffffff"));
      // catch returns 1 when its script fails, so half=1 means the fractional value was rejected.
      assertTrue(out, out.contains("half=1"));
   }

   @Test
   public void sofIsSentToTheDevice() throws Exception
   {
      File sof = File.createTempFile("design", ".sof");
      // The file's content includes System.nanoTime, so it differs on each run.
      Files.write(sof.toPath(), ("design " + System.nanoTime()).getBytes(StandardCharsets.US_ASCII));
      // Picks the device whose marker info matches *STANDIN@1*, first tries the SOF name with
      // .missing appended, which must fail, then downloads the real file.
      String out = run("foreach d [get_service_paths device] { if {[string match *STANDIN@1* [marker_get_info $d]]} { set dev $d } }\n"
         + "catch {device_download_sof $dev " + sof + ".missing} e\nputs \"missing=$e\"\n"
         + "device_download_sof $dev " + sof + "\nputs \"programmed\"\n");
      // The console's own message must come directly before the script's programmed line, so it is
      // printed during device_download_sof.
      assertTrue(out, out.contains("1 device(s) programmed\nprogrammed"));
      assertTrue(out, out.contains("missing=device_download_sof: Specified SOF file doesn't exist"));
   }

   @Test
   public void nios2DebugMainReportsTheStandIn() throws Exception
   {
      Process p = start("com.torrazo.systemconsole.internal.plugin.jtag.oci.Nios2Debug");
      // readAllBytes returns only when the process closes its output, so waitFor is called after
      // that and only bounds the exit.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue("timed out", p.waitFor(60, TimeUnit.SECONDS));
      assertTrue(out, out.contains("Using cable \"StandIn-Cable [sim-1]\", device 1, instance 0x00"));
      assertTrue(out, out.contains("DebugMode: true"));
      assertTrue(out, out.contains("Stop reason: STOP_USER"));
   }
}
