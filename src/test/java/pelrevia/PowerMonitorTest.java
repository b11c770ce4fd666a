/*
 * Runs the pelrevia app with chip register values passed as JTAG_STANDIN_I2C and checks its
 * results. The rta tests match the printed currents and a zero exit code. The logging test runs
 * this class's main, which clicks through the window with a Robot once startup ends, then reads
 * the log left in target/power-monitor.
 */
package pelrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.testing.Launch;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * `rta` reads the two power-monitor chips of the stand-in board once and prints the eight currents
 * (needs a display: xvfb-run).
 */
public class PowerMonitorTest
{
   @Test
   public void rtaPrintsTheCurrentsWorkedOutFromTheChipsRegisters() throws Exception
   {
      // LINEAR11 words, exponent -10, signed 11-bit mantissa: 0xB600 = -512/1024 A, 0xB400 = -1 A,
      // 0xB200 = 0.5 A, 0xB100 = 0.25 A; 0xD320 = 800/64 A. Channel 3 is shown divided by 3.
      String regs = "92:1:0x8B=0xB600 92:3:0x8B=0xB600 92:5:0x8B=0xB400 92:7:0x8B=0xB200 "
         + "94:1:0x8B=0xD320 94:3:0x8B=0xB600 94:5:0x8B=0xB100 92:7:0x8D=0xE2D0";
      Launch r = Launch.run(null, Collections.singletonMap("JTAG_STANDIN_I2C", regs), pelreviaApp.class.getName(), "rta");
      // Channels 1, 3, 5 and 7 print in order: Dev1 gets -500, then -500 / 3 = -166.67 shown as
      // -166, then -1000 and 500. Dev2's last value is expected as 0mA, and 94:7 has no 0x8B
      // entry.
      assertTrue(r.out, r.out.contains("Dev1: -500mA, -166mA, -1000mA, 500mA \n\rDev2: 12500mA, -166mA, 250mA, 0mA\n"));
      assertEquals(r.out, 0, r.code);
   }

   @Test
   public void rtaReadsCurrentsWithANonNegativeExponent() throws Exception
   {
      // 0x0002: exponent 0, 2 A; 0x0803: exponent 1, 6 A, shown divided by 3.
      String regs = "92:1:0x8B=0x0002 92:3:0x8B=0x0803";
      Launch r = Launch.run(null, Collections.singletonMap("JTAG_STANDIN_I2C", regs), pelreviaApp.class.getName(), "rta");
      // 6000 / 3 gives 2000mA; channels 5 and 7 have no values and show 0mA.
      assertTrue(r.out, r.out.contains("Dev1: 2000mA, 2000mA, 0mA, 0mA \n\r"));
      assertEquals(r.out, 0, r.code);
   }

   @Test
   public void closingTheWindowWhileLoggingKeepsTheLoggedRows() throws Exception
   {
      File dir = new File("target/power-monitor"), log = new File(dir, "ltc2978.log");
      dir.mkdirs();
      // Deleting an old log keeps rows from an earlier run from passing the test.
      log.delete();
      Launch r = Launch.run(dir, Collections.singletonMap("JTAG_STANDIN_I2C", "92:1:0x8B=0xB200"), PowerMonitorTest.class.getName());
      String rows = log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
      // 92:1 at 0.5 A gives 500 in the first column and 0 in the other seven.
      assertTrue(r.out + rows, rows.contains("device2_ch7\n500,0,0,0,0,0,0,0\n"));
   }

   /** Starts the window, ticks Log and presses Start with the mouse, and closes the window. */
   public static void main(String[] args) throws Exception
   {
      pelreviaApp.main(args);
      Thread.sleep(1000);
      pelreviaView v = (pelreviaView) pelreviaApp.getApplication().getMainView();
      JFrame f = v.getFrame();
      // Polls every 100 ms until timer1 is set and the cursor is back to the default, so no click
      // lands while the view is still starting.
      while (v.timer1 == null || f.getCursor().getType() != Cursor.DEFAULT_CURSOR)
         Thread.sleep(100);
      Robot robot = new Robot();
      for (Component c : new Component[] { find(f.getContentPane()), v.monitor_start })
      {
         // If find returned null, this throws NullPointerException.
         Point p = c.getLocationOnScreen();
         robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
         robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
         robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
         Thread.sleep(500);
      }
      Thread.sleep(5000);
      // WINDOW_CLOSING is posted on the event thread, as a press of the close button would send
      // it.
      SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
      Thread.sleep(10000);
   }

   /**
    * Searches depth-first in component order and returns the first JCheckBox, or null when there
    * is none.
    */
   static Component find(java.awt.Container c)
   {
      for (Component k : c.getComponents())
      {
         Component r = k instanceof JCheckBox ? k : k instanceof java.awt.Container ? find((java.awt.Container) k) : null;
         if (r != null)
            return r;
      }
      return null;
   }
}
