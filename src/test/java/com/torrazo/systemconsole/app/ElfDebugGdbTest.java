/*
 * Builds a small 32-bit ELF with gcc and ld from the C source below and checks the console against
 * it: ELF download and verify, section placement, the debugger's symbol and line answers, and a
 * GDB remote session. Shell-based tests run Tcl scripts through ShellTest and compare printed
 * output with values read straight from the ELF's header and program headers. The debugger test
 * runs this class's main in a process of its own through JtagStandInTest and reads what it prints.
 * The GDB test runs a client thread alongside a shell that serves the port, and the two use a
 * marker directory to signal that the client is finished.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.debugger.IDebugger;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.debugger.Debugger;
import com.torrazo.systemconsole.internal.debugger.nios2.Nios2Support;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.ILineMapping;

/**
 * ELF download and verify, the debugger's symbols and lines, and the GDB server, on the JTAG
 * stand-in's processor.
 */
public class ElfDebugGdbTest
{
   static final String SOURCE = "int counter = 7;\nconst int table[2] = { 0x11223344, 0x55667788 };\n\n"
      + "int add(int a, int b)\n{\n\treturn a + b;\n}\n\nint main(void)\n{\n\tcounter = add(counter, table[1]);\n"
      + "\treturn counter;\n}\n";

   /** A 32-bit little-endian ELF with DWARF 2: .text and .rodata load at 0x1000, .data at 0x3000. */
   static File elf() throws Exception
   {
      File dir = Files.createTempDirectory("elf").toFile();
      Files.write(new File(dir, "p.c").toPath(), SOURCE.getBytes(StandardCharsets.US_ASCII));
      // -Ttext and -Tdata fix the load addresses and -e main makes main the entry point, so the
      // ELF header's entry address is main's.
      for (String cmd : new String[] { "gcc -m32 -gdwarf-2 -gstrict-dwarf -fno-asynchronous-unwind-tables -fno-pic -c p.c",
         "ld -m elf_i386 -N --no-warn-rwx-segments -e main -Ttext=0x1000 -Tdata=0x3000 p.o -o p.elf" })
      {
         // Commands are split on single spaces, so no argument may contain a space; the directory
         // holds p.c and receives p.o and p.elf.
         Process p = new ProcessBuilder(cmd.split(" ")).directory(dir).redirectErrorStream(true).start();
         // The merged output is read to its end before waitFor so that a full pipe cannot block
         // the tool, and it is put in the failure message.
         String out = new String(p.getInputStream().readAllBytes());
         assertEquals(cmd + "\n" + out, 0, p.waitFor());
      }
      return new File(dir, "p.elf");
   }

   static ByteBuffer bytes(File f) throws Exception
   {
      // Little-endian to match the ELF's 32-bit fields.
      return ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
   }

   @Test
   public void elfLandsAtItsSegmentsVerifiesAndFailsAfterAChangedWord() throws Exception
   {
      File elf = elf();
      ByteBuffer b = bytes(elf);
      int ph = b.getInt(28);
      String script = "set p [lindex [get_service_paths processor] 0]\nset c [claim_service processor $p \"\"]\n"
         + "set m [claim_service master $p \"\"]\nprocessor_stop $c\nprocessor_download_elf $c {" + elf + "}\n"
         + "puts \"pc=[processor_get_register $c pc]\"\n";
      // In a 32-bit ELF header the entry address is at byte 24, so the pc after the download must
      // equal it.
      String expected = String.format("pc=0x%08x\n", b.getInt(24));
      for (int i = 0; i < 2; i++)
      {
         // Program header entries are 32 bytes apart; 12 bytes in is a segment's physical load
         // address and 4 bytes in its offset in the file.
         int addr = b.getInt(ph + 32 * i + 12);
         script += "puts \"" + i + "=[master_read_32 $m " + addr + " 1]\"\n";
         // The first word each of the first two segments loads must equal the word at that
         // segment's offset in the file.
         expected += String.format("%d=0x%08x\n", i, b.getInt(b.getInt(ph + 32 * i + 4)));
      }
      // After a clean verify, one word is overwritten at 0x3000, the .data load address, and the
      // second verify must fail and name that section and word.
      script += "processor_verify_elf $c {" + elf + "} 0 0 0 0 0 0 0\nputs verified\nmaster_write_32 $m 0x3000 0x12345678\n"
         + "catch {processor_verify_elf $c {" + elf + "} 0 0 0 0 0 0 0} e\nputs \"changed=$e\"\n";
      ShellTest.Run r = ShellTest.shell(null, "--script=" + ShellTest.script(script));
      assertTrue(r.out, r.out.contains(expected + "verified\n"));
      assertTrue(r.out, r.out.contains("changed=processor_verify_elf: Verification failed in section .data 0x3000-0x3003"));
   }

   @Test
   public void sectionsAfterAGapInTheirSegmentLandAtTheirOwnAddresses() throws Exception
   {
      // The new link reuses p.o from the directory elf() built.
      File dir = elf().getParentFile();
      // Moving .rodata to 0x1040 leaves a gap after .text in the same segment; table must then be
      // read back at 0x1040 as 0x11223344 0x55667788 from the source.
      String cmd = "ld -m elf_i386 -N --no-warn-rwx-segments -e main -Ttext=0x1000 -Tdata=0x3000 --section-start=.rodata=0x1040 p.o -o q.elf";
      Process p = new ProcessBuilder(cmd.split(" ")).directory(dir).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(cmd + "\n" + out, 0, p.waitFor());
      ShellTest.Run r = ShellTest.shell(null, "--script=" + ShellTest.script("set p [lindex [get_service_paths processor] 0]\n"
         + "set c [claim_service processor $p \"\"]\nset m [claim_service master $p \"\"]\nprocessor_stop $c\n"
         + "processor_download_elf $c {" + new File(dir, "q.elf") + "}\nputs \"table=[master_read_32 $m 0x1040 2]\"\n"));
      assertTrue(r.out, r.out.contains("table=0x11223344 0x55667788\n"));
   }

   /** Run by the next test in a process of its own: prints what the debugger answers for the ELF. */
   public static void main(String[] args) throws Exception
   {
      final ISystemConsole sysc = SystemConsoleProvider.createDefault();
      sysc.start(true);
      sysc.waitForCurrentTasksToComplete();
      final ISystemFilesystem fs = sysc.getVirtualFilesystem();
      final ISystemNode plugins = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins);
      // The Nios II support plugin is enabled as a mutator task, and get() waits for it before the
      // remaining queued work is drained.
      sysc.addTask(TaskPriority.MUTATOR, () -> {
         fs.findDescendantByName(plugins, Nios2Support.class.getName()).getInterface(ISystemPlugin.class).setEnabled(true);
         return null;
      }).get();
      sysc.waitForCurrentTasksToComplete();
      IProgram program = sysc.addTask(TaskPriority.MUTATOR, () -> {
         IDebugger dbg = fs.findDescendantByName(plugins, Debugger.class.getName()).getInterface(IDebugger.class);
         // The first processor node found becomes the debugger's target, and symbols come from the
         // ELF path given as the first argument.
         IProcessor cpu = fs.findDescendantsByType(null, IProcessor.class).iterator().next().getInterface(IProcessor.class);
         return dbg.addTarget(cpu).loadSymbolInformation(new File(args[0]));
      }).get();
      System.out.println("main=" + program.getGlobalSymbolLocation("main"));
      for (int line = 10; line <= 11; line++)
         for (ILineMapping m : program.getCodeMappingInRange("p.c", line, 1))
            System.out.println("line" + line + "=" + m.getStart());
      System.out.println("vars=" + program.getVariables());
      // Ends the JVM whatever threads the console left running, so the parent's waitFor returns.
      System.exit(0);
   }

   @Test
   public void debuggerAnswersASymbolsAndALinesAddress() throws Exception
   {
      File elf = elf();
      Process p = JtagStandInTest.start(ElfDebugGdbTest.class.getName(), elf.getPath());
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // The output is read to its end first, then the process gets up to 60 s to exit.
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      String main = String.format("0x%08x", bytes(elf).getInt(24));
      assertTrue(out, out.contains("main=" + main + "\nline10=" + main + "\nline11=0x"));
      assertTrue(out, out.contains("vars=[DW_TAG_variable counter @") && out.contains("DW_TAG_variable table @"));
   }

   static void send(OutputStream out, String packet) throws Exception
   {
      int sum = 0;
      // The checksum is the sum of the characters modulo 256 in two lowercase hex digits: "g" is
      // 0x67, so it goes out as "$g#67".
      for (char c : packet.toCharArray())
         sum += c;
      out.write(String.format("$%s#%02x", packet, sum & 0xff).getBytes(StandardCharsets.ISO_8859_1));
   }

   /** The next packet or notification, without acknowledgements and checksum. */
   static String receive(InputStream in) throws Exception
   {
      int c;
      // Leading '+' acknowledgements are skipped; the first other character, '$' for a reply or
      // '%' for a notification, starts the result.
      while ((c = in.read()) == '+')
         ;
      StringBuilder s = new StringBuilder().append((char) c);
      while ((c = in.read()) != '#')
         s.append((char) c);
      // The two checksum digits after '#' are read and dropped, so "+$OK#9a" yields "$OK".
      in.read();
      in.read();
      return s.toString();
   }

   @Test
   public void gdbClientReadsAndWritesContinuesAndStops() throws Exception
   {
      int port;
      try (ServerSocket s = new ServerSocket(0))
      {
         port = s.getLocalPort();
      }
      // The client creates this directory when it finishes, which ends the shell script's wait
      // loop.
      final File done = new File(Files.createTempDirectory("gdb").toFile(), "done");
      final int gdbPort = port;
      // An empty string sends nothing and only reads the next incoming message, which is how the
      // stop notifications after each vCont;t are collected.
      final String[] talk = { "qSupported:multiprocess+", "QStartNoAckMode", "QNonStop:1", "vCont;t:p1.1", "", "vStopped",
         "P1=78563412", "p1", "g", "M1000,4:01020304", "m1000,4", "vCont;c:p1.1", "?", "vCont;t:p1.1", "", "vStopped", "D" };
      final List<String> replies = new ArrayList<String>();
      Thread client = new Thread(() -> {
         try
         {
            Socket s = null;
            // Retries for up to 600 × 100 ms while the shell starts and opens the server; if none
            // succeeds, the failure below is recorded as a reply.
            for (int i = 0; s == null && i < 600; i++)
               try
               {
                  s = new Socket("127.0.0.1", gdbPort);
               }
               catch (Exception e)
               {
                  Thread.sleep(100);
               }
            s.setSoTimeout(20000);
            for (String packet : talk)
            {
               if (!packet.isEmpty())
                  send(s.getOutputStream(), packet);
               replies.add(receive(s.getInputStream()));
            }
            s.close();
         }
         catch (Exception e)
         {
            // Any failure becomes a reply string, so the count check fails and shows it.
            replies.add(e.toString());
         }
         finally
         {
            // The directory is made even after a failure so that the shell does not wait out its
            // full 120 s.
            done.mkdir();
         }
      });
      client.start();
      // The shell adds a GDB server on the first processor at the chosen port, opens it, and polls
      // every 100 ms, at most 1200 times, for the marker directory.
      ShellTest.Run r = ShellTest.shell(null, "--script=" + ShellTest.script("set p [lindex [get_service_paths processor] 0]\n"
         + "open_service gdbserver [add_service gdbserver gdb0 $p " + port + "]\n"
         + "for {set i 0} {$i < 1200 && ![file exists {" + done + "}]} {incr i} { after 100 }\n"));
      client.join(10000);
      String all = String.join("\n", replies);
      // One reply per message in talk means the whole exchange finished; the shell's output is
      // part of the message.
      assertEquals(r.out + all, talk.length, replies.size());
      assertTrue(all, replies.get(0).contains("QNonStop+"));
      assertEquals(all, "%Stop:T00thread:p1.1;", replies.get(4));
      assertEquals(all, "$78563412", replies.get(7));
      // After register 1 is set to 78563412, the g reply starts with register 0's eight digits
      // followed by it.
      assertTrue(all, replies.get(8).startsWith("$0000000078563412"));
      assertEquals(all, "$01020304", replies.get(10));
      assertEquals(all, "%Stop:T00thread:p1.1;", replies.get(14));
      // Every other message, from QStartNoAckMode through the final D, must be answered with a
      // plain OK.
      for (int i : new int[] { 1, 2, 3, 5, 6, 9, 11, 12, 13, 15, 16 })
         assertEquals(all, "$OK", replies.get(i));
   }
}
