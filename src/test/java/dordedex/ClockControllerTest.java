/*
 * This test launches this class as a process of its own through Launch and checks the lines it
 * prints. main starts the clock controller application and waits until the oscillators' crystal
 * frequency is known. It then sets both oscillators and enters four generator outputs whose Set is
 * refused, then reads the generator back, changes one output and sets again. Each stage prints one
 * line.
 */
package dordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.testing.Launch;

import java.awt.Window;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Set and Read of the clock controller against the stand-in board's chips: the test runs this
 * class's main, which starts the program and presses its buttons' actions (needs a display).
 */
public class ClockControllerTest
{
   @Test
   public void setWritesTheChipsAndReadShowsTheGeneratorBack() throws Exception
   {
      Launch r = Launch.run(null, Collections.<String, String>emptyMap(), ClockControllerTest.class.getName());
      assertTrue(r.out, r.out.contains("started at 100.0000 and 148.5000 MHz, set to 156.2500 and 200.0000 MHz"));
      assertTrue(r.out, r.out.contains("refused: Only 1 frequency can be set above 350MHz"));
      assertTrue(r.out, r.out.contains("after the refusal: 2500.0000 100.0000 125.0000 156.2500 50.0000"));
      assertTrue(r.out, r.out.contains("after Set: 2400.0000 400.0000 400.0000 125.0000 100.0000"));
      assertEquals(r.out, 0, r.code);
   }

   /** The oscillator's output frequency from its registers, read back through its controller. */
   static String output(Si57x_controller s) throws Exception
   {
      int[] r = new int[6];
      // Reads the six registers from reg_base on, keeping the low 8 bits of each.
      for (int i = 0; i < 6; i++)
         r[i] = s.vj_read(s.reg_base + i) & 0xff;
      // RFREQ is 38 bits: the low 6 bits of register 1, followed by registers 2 to 5.
      long rfreq = ((long) (r[1] & 0x3f) << 32) | ((long) r[2] << 24) | (r[3] << 16) | (r[4] << 8) | r[5];
      // Output = fxtal × RFREQ / 2^28 / (HS_DIV × N1). HS_DIV is the top 3 bits of register 0 plus
      // 4. N1 is the low 5 bits of register 0 and the top 2 bits of register 1, joined into 7
      // bits, plus 1. The result is printed to 4 decimal places.
      return String.format("%.4f", s.fxtal * rfreq / (1L << 28) / (((r[0] >> 5) + 4) * ((((r[0] & 0x1f) << 2) | (r[1] >> 6)) + 1)));
   }

   static String generator(estimate_freq e)
   {
      // The VCO and the four clock outputs that the estimate holds, in that order.
      return String.format("%.4f %.4f %.4f %.4f %.4f", e.ddr3_F_vco, e.ddr3_clk0e, e.ddr3_clk1e, e.ddr3_clk2e, e.ddr3_clk3e);
   }

   public static void main(String[] args) throws Exception
   {
      clk_controllerApp.main(args);
      // An empty invokeAndWait returns only after the event thread has run what was queued before
      // it, so the main view is in place when it is read.
      SwingUtilities.invokeAndWait(() -> { });
      clk_controllerView v = (clk_controllerView) clk_controllerApp.getApplication().getMainView();
      // fxtal stays 0 until the controller has read the second oscillator, and the read-back below
      // needs it.
      while (v.si571.fxtal == 0)
         Thread.sleep(100);
      String start = output(v.si570) + " and " + output(v.si571);
      SwingUtilities.invokeAndWait(() -> {
         // Each oscillator's Set follows the selection of its own tab.
         v.jTabbedPane1.setSelectedIndex(0);
         v.Si570_clk0_in.setText("156.25");
         v.set_clicked_Si57x();
         v.jTabbedPane1.setSelectedIndex(1);
         v.Si571_clk0_in.setText("200");
         v.set_clicked_Si57x();
         v.jTabbedPane1.setSelectedIndex(2);
         // This first set of generator values (400, 420, 125, 100) is the one whose Set is
         // refused. The second Set differs only in clock 1 being 400.
         v.u38_clk0_in.setText("400");
         v.u38_clk1_in.setText("420");
         v.u38_clk2_in.setText("125");
         v.u38_clk3_in.setText("100");
      });
      System.out.println("started at " + start + " MHz, set to " + output(v.si570) + " and " + output(v.si571) + " MHz");
      // Set is queued with invokeLater, so this thread stays free to find the refusal dialog while
      // it is showing.
      SwingUtilities.invokeLater(v::set_clicked);
      JDialog refusal = null;
      // Polls every 100 ms until some JDialog is showing.
      while (refusal == null)
      {
         Thread.sleep(100);
         for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog)
               refusal = (JDialog) w;
      }
      // The dialog's message is read from the JOptionPane in its content pane.
      System.out.println("refused: " + ((JOptionPane) refusal.getContentPane().getComponent(0)).getMessage());
      SwingUtilities.invokeAndWait(refusal::dispose);
      SwingUtilities.invokeAndWait(v::read_clicked);
      System.out.println("after the refusal: " + generator(v.e_freq));
      SwingUtilities.invokeAndWait(() -> {
         v.u38_clk1_in.setText("400");
         v.set_clicked();
      });
      System.out.println("after Set: " + generator(v.e_freq));
      // Exits with 0, which the test asserts, since the application's threads would otherwise keep
      // the process alive.
      System.exit(0);
   }
}
