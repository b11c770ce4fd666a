package com.torrazo.fppOvj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.testing.Launch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/**
 * `rta <file.rbf>` configures the stand-in board's FPP pins through the encoder and the virtual
 * JTAG node, prints its result and exits (needs a display: xvfb-run).
 */
public class FppOvjTest
{
   @Test
   public void rtaSendsTheFileToTheConfigurationPinsAndReportsAMissingFile() throws Exception
   {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      Random rnd = new Random(3);
      for (int i = 0; i < 8; i++)
         data.write(0xFF);
      while (data.size() < 6000)
      {
         int value = rnd.nextInt(256), n = 1 + rnd.nextInt(5);
         for (int i = 0; i < n; i++)
            data.write(value);
      }
      for (int i = 0; i < 16; i++)
         data.write(0xFF);
      byte[] rbf = data.toByteArray();
      File file = File.createTempFile("config", ".rbf"), pins = File.createTempFile("pins", ".bin");
      file.deleteOnExit();
      pins.deleteOnExit();
      Files.write(file.toPath(), rbf);
      Map<String, String> env = Collections.singletonMap("JTAG_STANDIN_FPP", pins.getPath());

      Launch r = Launch.run(null, env, Main.class.getName(), "rta", file.getPath());
      assertTrue(r.out, r.out.matches("(?s).*configuring with .*100%\nConfiguration : \\d+ msec\n.*"));
      assertEquals(r.out, 0, r.code);
      // the pins get the file's bytes, then the 0xFF clocks that end the configuration
      byte[] got = Files.readAllBytes(pins.toPath());
      assertArrayEquals(rbf, Arrays.copyOf(got, rbf.length));

      String missing = file.getPath() + ".missing.rbf";
      r = Launch.run(null, env, Main.class.getName(), "rta", missing);
      assertTrue(r.out, r.out.contains("java.io.FileNotFoundException: " + missing + " (No such file or directory)"));
      assertFalse(r.out, r.out.contains("Configuration :"));
      assertEquals(r.out, 0, r.code);
   }
}
