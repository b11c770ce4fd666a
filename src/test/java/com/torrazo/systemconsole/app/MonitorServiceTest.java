package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The monitor service reads a range of the stand-in master's memory at each interval; its Tcl
 * callback, run while the console is idle between commands (here between the short waits), sees
 * what was written in between.
 */
public class MonitorServiceTest
{
   @Test
   public void callbackSeesTheValuesWrittenBetweenReads() throws Exception
   {
      // The master is claimed with its own handle for writing, while the monitor is given the
      // path, since monitor_add_range and monitor_read_data take the master's path rather than a
      // claim.
      ShellTest.Run r = ShellTest.shell("set m [lsearch -inline [get_service_paths master] *phy_0/master]\n"
         + "set mc [claim_service master $m {}]\n"
         + "set c [claim_service monitor [lindex [get_service_paths monitor] 0] {}]\n"
         + "master_write_32 $mc 0x100 {0x11111111 0x22222222}\n"
         + "monitor_add_range $c $m 0x100 8\n"
         + "monitor_set_interval $c 100\n"
         + "set seen {}\n"
         + "proc cb {} { global c m seen; lappend seen [monitor_read_data $c $m 0x100 8] }\n"
         + "monitor_set_callback $c cb\n"
         + "monitor_set_enabled $c 1\n"
         + "if {$seen eq {}} { after 200 }\n".repeat(10)
         + "master_write_32 $mc 0x104 0xcafebabe\n"
         + "if {[string first 0xca $seen] < 0} { after 200 }\n".repeat(10)
         + "monitor_set_enabled $c 0\n"
         + "puts \"seen=[lsort -unique $seen]\"\n"
         + "exit\n", "--cli");
      // Bytes are read lowest address first, so 0xcafebabe written at 0x104 shows as 0xbe 0xba
      // 0xfe 0xca; lsort -unique folds repeated reads down to the snapshot taken before the write
      // and the one taken after it.
      assertTrue(r.out, r.out.contains("seen={0x11 0x11 0x11 0x11 0x22 0x22 0x22 0x22} {0x11 0x11 0x11 0x11 0xbe 0xba 0xfe 0xca}"));
      assertEquals(r.out, 0, r.code);
   }

   @Test
   public void closingTheMonitorServiceStopsItsCallbacks() throws Exception
   {
      // The counter callback needs no master claim; only the monitor range and interval are set.
      ShellTest.Run r = ShellTest.shell("set m [lsearch -inline [get_service_paths master] *phy_0/master]\n"
         + "set c [claim_service monitor [lindex [get_service_paths monitor] 0] {}]\n"
         + "monitor_add_range $c $m 0x100 8\n"
         + "monitor_set_interval $c 100\n"
         + "set n 0\n"
         + "proc cb {} { global n; incr n }\n"
         + "monitor_set_callback $c cb\n"
         + "monitor_set_enabled $c 1\n"
         + "if {$n == 0} { after 200 }\n".repeat(10)
         + "puts \"before=[expr {$n > 0}]\"\n"
         + "close_service monitor $c\n"
         + "after 200\n".repeat(5)
         + "set n 0\n"
         + "after 200\n".repeat(5)
         + "puts \"after=$n\"\n"
         + "exit\n", "--cli");
      assertTrue(r.out, r.out.contains("before=1"));
      // Up to two callbacks are allowed after the reset, and \r? accepts either line ending from
      // the console.
      assertTrue(r.out, r.out.matches("(?s).*\nafter=[012]\r?\n.*"));
      assertEquals(r.out, 0, r.code);
   }
}
