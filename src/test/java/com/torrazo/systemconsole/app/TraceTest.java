package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Trace capture on the stand-in's trace system, found through the test design linked to the
 * device: the monitors see the master's writes, the capture goes through a file and back.
 */
public class TraceTest
{
   /** The design's project folder, programmed and linked to the stand-in device. */
   static final String LINK = "set p {%s}\n"
      + "proc standin {} { foreach d [get_service_paths device] { if {[string match *STANDIN@* [marker_get_info $d]]} { return $d } } }\n"
      + "proc waitfor {script} { for {set i 0} {$i < 200 && ![uplevel 1 $script]} {incr i} { after 100 } }\n"
      + "device_download_sof [standin] $p/top.sof\n"
      + "waitfor {expr {[lsearch [get_service_paths packet] *phy_1] >= 0}}\n"
      + "design_link [design_load $p] [standin]\n"
      + "waitfor {expr {[get_service_paths trace] ne {}}}\n";

   static String project() throws Exception
   {
      return new File(TraceTest.class.getResource("trace/top.qpf").toURI()).getParent();
   }

   @Test
   public void captureOfTheMastersWritesGoesThroughAFileAndBack() throws Exception
   {
      File saved = File.createTempFile("capture", ".txt");
      saved.deleteOnExit();
      File f = ShellTest.script(String.format(LINK, project())
         + "set tc [claim_service trace [lindex [get_service_paths trace] 0] {}]\n"
         + "puts \"monitors=[trace_get_monitors $tc]\"\n"
         + "trace_set_trigger_mode $tc POST\n"
         + "trace_start $tc FIFO\n"
         + "puts \"status=[trace_get_status $tc]\"\n"
         + "set mc [claim_service master [lsearch -inline [get_service_paths master] *phy_0/master] {}]\n"
         + "foreach {a v} {0x100 0x11 0x104 0x22 0x108 0x33 0x10c 0x44} { master_write_32 $mc $a $v }\n"
         + "after 300\n"
         + "trace_stop $tc\n"
         + "waitfor {expr {[trace_get_status $tc] eq {IDLE}}}\n"
         + "puts \"status=[trace_get_status $tc]\"\n"
         + "trace_save $tc {" + saved + "}\n"
         + "set in [open {" + saved + "}]; puts [read $in]; close $in\n"
         + "add_service trace_decoder altera_trace_dummy_monitor.capture {\n"
         + "  trace_decoder_define_key addr Address\n"
         + "  proc decode {} { trace_decoder_add_key_result addr {} address [format 0x%x [trace_decoder_get_data_32 0]] }\n"
         + "  trace_decoder_set_callback decode\n"
         + "}\n"
         + "set db [trace_load {" + saved + "}]\n"
         + "puts \"loaded=[expr {[lsearch [get_service_paths trace_db] $db] >= 0}]\"\n");
      ShellTest.Run r = ShellTest.shell(null, "--script=" + f);
      assertEquals(r.out, 0, r.code);
      assertTrue(r.out, r.out.contains("monitors=ch1_altera_trace_dummy_monitor.capture stats.capture"));
      assertTrue(r.out, r.out.contains("status=RUNNING") && r.out.contains("status=IDLE"));
      // The first packet of each monitor is dropped as a possible fragment, the last is held back.
      assertTrue(r.out, Pattern.compile("(?m)^1 \\d+ 0401000022000000$").matcher(r.out).find());
      assertTrue(r.out, Pattern.compile("(?m)^1 \\d+ 0801000033000000$").matcher(r.out).find());
      // The stats gatherer counted the four writes (words and cycles).
      assertTrue(r.out, Pattern.compile("(?m)^2 \\d+ 00000000000000000000000400000008$").matcher(r.out).find());
      assertTrue(r.out, r.out.contains("loaded=1"));
   }
}
