/*
 * Builds a java command from the running JDK and class path, adds an export flag and the native
 * library directory, and runs the given main class in the given directory with extra environment
 * variables. Output and errors go to one temporary log. The caller waits up to 240 seconds, and a
 * process still running then is killed. The result holds the log text and the exit code, and a
 * timeout fails with the output in the message.
 */
package com.torrazo.testing;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts a main class of this build as its own process, with the options the README starts the
 * programs with, and keeps its exit code and output.
 */
public final class Launch
{
   /**
    * The child's exit code and its combined stdout and stderr.
    */
   public int code;
   public String out;

   public static Launch run(File dir, Map<String, String> env, String main, String... args) throws Exception
   {
      List<String> cmd = new ArrayList<String>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java",
         "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
         "-Dtorrazo.library.dir=" + new File("target/native").getAbsolutePath(),
         "-cp", System.getProperty("java.class.path"), main));
      cmd.addAll(Arrays.asList(args));
      // Output goes to a file rather than a pipe, so a child that prints a lot never blocks on a
      // full pipe while this thread waits.
      File log = File.createTempFile("launch", ".log");
      log.deleteOnExit();
      // A null dir makes the child run in this process's working directory.
      ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).directory(dir);
      pb.environment().putAll(env);
      Process p = pb.start();
      boolean done = p.waitFor(240, TimeUnit.SECONDS);
      if (!done)
         p.destroyForcibly().waitFor();
      Launch r = new Launch();
      r.out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      // The timeout is asserted before exitValue, which throws if the process has not ended.
      assertTrue("timed out\n" + r.out, done);
      r.code = p.exitValue();
      return r;
   }
}
