/*
 * Checks that the program's rta command and its dialog's Configure button write a .rbf file's
 * bytes to the pins file named by the JTAG_STANDIN_FPP variable. Each test launches a separate
 * process and reads its output and exit code. The dialog path runs this class's own main, which
 * starts the program's Main, drives the file chooser and buttons with a Robot, and prints the
 * dialog's final text with a "dialog: " prefix for the test to match. A missing file must yield an
 * error message, no timing line, exit code 0 and an empty pins file.
 */
package com.torrazo.fppOvj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.testing.Launch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * `rta <file.rbf>` and the dialog's Configure button configure the stand-in board's FPP pins
 * through the encoder and the virtual JTAG node (needs a display: xvfb-run). Files: 300 bytes ending
 * in bytes that do not repeat (a remainder longer than a chunk), and 10 KB of random bytes (data
 * that does not shrink).
 */
public class FppOvjTest
{
   /**
    * Created in main; click and keys work only after main has set it.
    */
   static Robot robot;

   /**
    * rbf(290, 10) gives 300 bytes whose last 10 are random; rbf(1, 10239) gives 10240 bytes that
    * are random after the leading 0xFF.
    */
   static final byte[][] FILES = { rbf(290, 10), rbf(1, 10239) };

   @Test
   public void rtaSendsTheFileToTheConfigurationPinsAndReportsAMissingFile() throws Exception
   {
      File file = null;
      // Each file gets its own temp file; the last one also serves as the base of the missing path
      // below.
      for (byte[] rbf : FILES)
      {
         file = File.createTempFile("config", ".rbf");
         Launch r = configure(rbf, file, Main.class.getName(), "rta", file.getPath());
         // The pattern demands the progress line reach 100% and be followed directly by the timing
         // line; r.out is the assertion message, so a failure prints the program's output.
         assertTrue(r.out, r.out.matches("(?s).*configuring with .*100%\nConfiguration : \\d+ msec\n.*"));
      }
      String missing = file.getPath() + ".missing.rbf";
      // No environment is passed here, so the pins file is not involved; only the error text and
      // the exit code are checked.
      Launch r = Launch.run(null, Collections.<String, String>emptyMap(), Main.class.getName(), "rta", missing);
      assertTrue(r.out, r.out.contains("java.io.FileNotFoundException: " + missing + " (No such file or directory)"));
      assertFalse(r.out, r.out.contains("Configuration :"));
      assertEquals(r.out, 0, r.code);
   }

   @Test
   public void rtaWithoutAFileEnds() throws Exception
   {
      // Without a file argument, rta must still exit with code 0 rather than hang or fail.
      Launch r = Launch.run(null, Collections.<String, String>emptyMap(), Main.class.getName(), "rta");
      assertEquals(r.out, 0, r.code);
   }

   @Test
   public void configureInTheDialogSendsTheOpenedFileToTheConfigurationPins() throws Exception
   {
      File file = File.createTempFile("config", ".rbf");
      Launch r = configure(FILES[0], file, FppOvjTest.class.getName(), file.getPath());
      assertTrue(r.out, r.out.contains("dialog: Configuration : "));
   }

   @Test
   public void configureAfterOpeningAFileThatCannotBeReadSendsNothing() throws Exception
   {
      File file = File.createTempFile("config", ".rbf"), pins = File.createTempFile("pins", ".bin");
      file.deleteOnExit();
      pins.deleteOnExit();
      Files.write(file.toPath(), FILES[0]);
      // The readable file is opened first and the missing one second, so the dialog's last opened
      // file is the unreadable one.
      Launch r = Launch.run(null, Collections.singletonMap("JTAG_STANDIN_FPP", pins.getPath()),
         FppOvjTest.class.getName(), file.getPath(), file.getPath() + ".missing.rbf");
      assertEquals(r.out, 0, r.code);
      assertFalse(r.out, r.out.contains("dialog: Configuration :"));
      // Zero length proves Configure wrote nothing to the pins.
      assertEquals(r.out, 0, pins.length());
   }

   /** Runs main with rbf in file; the pins get the file's bytes, then the 0xFF clocks that end the configuration. */
   static Launch configure(byte[] rbf, File file, String main, String... args) throws Exception
   {
      File pins = File.createTempFile("pins", ".bin");
      file.deleteOnExit();
      pins.deleteOnExit();
      Files.write(file.toPath(), rbf);
      Map<String, String> env = Collections.singletonMap("JTAG_STANDIN_FPP", pins.getPath());
      // Exit code 0 is required first, which also catches the exit code 1 that waitFor uses on a
      // timeout.
      Launch r = Launch.run(null, env, main, args);
      assertEquals(r.out, 0, r.code);
      byte[] got = Files.readAllBytes(pins.toPath());
      // copyOf pads a short pins file with zeros, so too few bytes fail the comparison instead of
      // throwing; bytes beyond rbf.length are not compared.
      assertArrayEquals(r.out, rbf, Arrays.copyOf(got, rbf.length));
      return r;
   }

   /** 0xFF, then runs of 1-5 equal bytes up to n bytes, then tail random bytes. */
   static byte[] rbf(int n, int tail)
   {
      // Seeding with n makes each file the same on every run.
      Random rnd = new Random(n);
      byte[] b = new byte[n + tail];
      rnd.nextBytes(b);
      b[0] = (byte) 0xFF;
      // k counts the copies still due: drawing k = 3 at i = 1 keeps b[1] random and copies it into
      // b[2] and b[3], after which a new k is drawn.
      for (int i = 1, k = 0; i < n; i++, k--)
         if (k > 0)
            b[i] = b[i - 1];
         else
            k = rnd.nextInt(5);
      return b;
   }

   /** Starts the dialog as Main does, opens each of args with its Open button and presses Configure, with Robot. */
   public static void main(String[] args) throws Exception
   {
      Main.main(new String[0]);
      FPPoverVJ d = null;
      // Scans all windows; if several match, the last one wins.
      for (Window w : Window.getWindows())
         d = w instanceof FPPoverVJ ? (FPPoverVJ) w : d;
      FPPoverVJ dialog = d;
      robot = new Robot();
      robot.setAutoDelay(20);
      // The open button is read by reflection; jButton1 and jTextArea1 are reached directly.
      Field open = FPPoverVJ.class.getDeclaredField("jButton2");
      open.setAccessible(true);
      // Waits until the dialog reports a connection and Configure is enabled before clicking
      // anything.
      waitFor(() -> dialog.jTextArea1.getText().startsWith("Connected") && dialog.jButton1.isEnabled());
      for (String file : args)
      {
         click((Component) open.get(dialog));
         waitFor(() -> chooser() != null);
         // Clicks the chooser's file-name field to focus it, then types the path and Enter, which
         // closes the chooser.
         click(chooser());
         keys(file + "\n");
         waitFor(() -> chooser() == null);
      }
      click(dialog.jButton1);
      // The enabled-button condition lets the wait end when a configuration finishes without
      // printing the timing line, as in the unreadable-file test.
      waitFor(() -> dialog.jTextArea1.getText().startsWith("Configuration :") || dialog.jButton1.isEnabled());
      System.out.println("dialog: " + dialog.jTextArea1.getText());
      // exit is needed because the dialog's windows would keep the process alive; the tests read
      // the printed line and expect code 0.
      System.exit(0);
   }

   /** The file name field of the open file chooser, or null. */
   static JTextField chooser()
   {
      // Only a showing dialog whose content pane directly holds a JFileChooser counts; the first
      // text field inside it, found depth-first, is taken as the file-name field.
      for (Window w : Window.getWindows())
         if (w.isShowing() && w instanceof JDialog)
            for (Component c : ((JDialog) w).getContentPane().getComponents())
               if (c instanceof JFileChooser)
                  return find((JFileChooser) c);
      return null;
   }

   static JTextField find(Container c)
   {
      for (Component k : c.getComponents())
      {
         // Depth-first in component order, so the first text field found anywhere in a branch is
         // returned.
         JTextField r = k instanceof JTextField ? (JTextField) k : k instanceof Container ? find((Container) k) : null;
         if (r != null)
            return r;
      }
      return null;
   }

   static void click(Component c) throws Exception
   {
      // Presses and releases button 1 at the component's center in screen coordinates, then waits
      // until the event queue is idle.
      Point p = c.getLocationOnScreen();
      robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.waitForIdle();
   }

   /** Types keys: the text's characters (none needing shift), \n as Enter. */
   static void keys(String text)
   {
      for (char ch : text.toCharArray())
      {
         // No shift key is pressed, so a character that needs one would come out as its unshifted
         // key.
         int k = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
         robot.keyPress(k);
         robot.keyRelease(k);
      }
      robot.waitForIdle();
   }

   static void waitFor(BooleanSupplier s) throws Exception
   {
      // Polls every 100 ms for up to 60 s; on a timeout it prints "timed out" and exits with code
      // 1 for the calling test to see.
      for (long end = System.currentTimeMillis() + 60000; !s.getAsBoolean(); Thread.sleep(100))
         if (System.currentTimeMillis() > end)
         {
            System.out.println("timed out");
            System.exit(1);
         }
   }
}
