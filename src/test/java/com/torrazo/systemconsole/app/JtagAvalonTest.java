package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The JTAG-Avalon agents of the JTAG stand-in (wrapper, RAM block, fast downloader), each reached
 * through the master service of its memory node.
 */
public class JtagAvalonTest
{
   @Test
   public void eachAgentsMasterReadsBackWhatWasWritten() throws Exception
   {
      String out = JtagStandInTest.run("set p [get_service_paths master]\n"
         + "foreach {n v} {jtagmem_0 0x11223344 download_0 0x55667788 isme_0_ram 0x99aabbcc} {\n"
         + " set c [claim_service master [lsearch -inline $p */$n] \"\"]\n"
         + " master_write_32 $c 0x40 [list $v 0xdeadbeef]\n puts \"$n=[master_read_32 $c 0x40 2]\"\n}\n");
      assertTrue(out, out.contains("jtagmem_0=0x11223344 0xdeadbeef"));
      assertTrue(out, out.contains("download_0=0x55667788 0xdeadbeef"));
      assertTrue(out, out.contains("isme_0_ram=0x99aabbcc 0xdeadbeef"));
   }
}
