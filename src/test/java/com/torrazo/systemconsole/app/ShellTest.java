/*
 * Runs the console's Shell main class as its own JVM with the native library folder on both
 * library properties and returns its merged output and exit code in a Run. Arguments become
 * switches; given input is typed only after the greeting's help help has been read, otherwise
 * standard input is closed at once. A watchdog kills the process after 120 s, and script writes
 * Tcl text to a temporary file for --script. The other test classes build on shell and script.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the console program as its own process, as the README does.
 */
public class ShellTest
{
   /**
    * Holds one run's exit code and all of its output, standard error included.
    */
   static final class Run
   {
      int code;
      String out;
   }

   static Run shell(String input, String... args) throws Exception
   {
      List<String> cmd = new ArrayList<String>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java",
         "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
         "-Dtorrazo.library.dir=" + new File("target/native").getAbsolutePath(),
         "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
         "-cp", System.getProperty("java.class.path"), Shell.class.getName()));
      cmd.addAll(Arrays.asList(args));
      // Standard error is merged so the greeting, errors and output are read from one stream in
      // order.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // A program that does not end is stopped after two minutes, which closes its output.
      p.onExit().orTimeout(120, TimeUnit.SECONDS).exceptionally(e -> p.destroyForcibly());
      StringBuilder out = new StringBuilder();
      InputStream in = p.getInputStream();
      // Without input, standard input is closed so the console sees end of input right away.
      if (input != null)
      {
         // Types only once the console has greeted, as a person would.
         while (out.indexOf("help help") < 0)
         {
            int c = in.read();
            if (c < 0)
               break;
            out.append((char) c);
         }
         // The terminal stays open: the typed commands end the program.
         p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
         p.getOutputStream().flush();
      }
      else
         p.getOutputStream().close();
      Run r = new Run();
      // Adds whatever follows the bytes already read for the greeting, reading until the process
      // closes its output.
      r.out = out + new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // Exit code 137 is the code of a process killed by signal 9, so a run stopped by the
      // watchdog fails here as a timeout.
      assertTrue("timed out: " + r.out, p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() != 137);
      r.code = p.exitValue();
      return r;
   }

   static File script(String text) throws Exception
   {
      File f = File.createTempFile("shell", ".tcl");
      // The file is removed when the test JVM exits, not when the console finishes with it.
      f.deleteOnExit();
      Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return f;
   }

   @Test
   public void helpPrintsTheSwitchesAndExitsZero() throws Exception
   {
      Run r = shell(null, "--help");
      assertEquals(r.out, 0, r.code);
      assertTrue(r.out, r.out.contains("--script"));
   }

   @Test
   public void scriptRunsAndExitsWithItsResult() throws Exception
   {
      File f = script("puts \"first [expr {6 * 7}]\"\nputs second\nexpr {1 + 2}\n");
      Run r = shell(null, "--script=" + f);
      assertTrue(r.out, r.out.contains("first 42\nsecond"));
      // The script's last result, expr {1 + 2}, becomes the exit code 3.
      assertEquals(r.out, 3, r.code);
   }

   @Test
   public void failingScriptReportsTheErrorAndExitsNonZero() throws Exception
   {
      File f = script("puts before\nerror \"broken on purpose\"\nputs after\n");
      Run r = shell(null, "--script=" + f);
      assertTrue(r.out, r.out.contains("broken on purpose"));
      // The script stops at the error, so the line after it never prints.
      assertTrue(r.out, !r.out.contains("after"));
      assertNotEquals(0, r.code);
   }

   @Test
   public void cliAnswersFromTheProgramsStateAndGoesOnAfterAMistake() throws Exception
   {
      // With --debug the console also reports its plugins, and the misspelled command must not end
      // the session before the next lines run.
      Run r = shell("puts [get_service_types]\nno_such_command\nputs \"v=[get_version]\"\nexit\n", "--cli", "--debug");
      // With --debug, plugin registration is logged, so this text appears only when a plugin
      // cannot be registered.
      assertFalse(r.out, r.out.contains("Could not register"));
      assertTrue(r.out, r.out.contains(" plugin "));
      assertTrue(r.out, r.out.contains("invalid command name \"no_such_command\""));
      assertTrue(r.out, r.out.contains("v=1.0"));
      assertEquals(r.out, 0, r.code);
   }
}
