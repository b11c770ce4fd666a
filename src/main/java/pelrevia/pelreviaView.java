/*
 * Builds and drives a Swing window that samples eight channels from two devices through i2c_cont
 * and draws each one as a scrolling trace in mA, with a red line at its running peak. A one-shot
 * timer0 starts jtagSelectThread. That thread finds the JTAG channel, creates timer1 through
 * initializeGUI, initializes i2c_cont with the shared c5SoC_container and checks the system ID.
 * Once the frame is laid out, pelreviaView_init sizes the history arrays, hands them and the
 * readout labels to the container and starts drt. After Start, each timer1 tick raises get_data,
 * and drt then shifts every history, calls read_2978, may log a line and repaints through
 * update_graphics. Clicking a small plot moves it into the large panel for its device, and
 * clicking the large panel moves it back.
 */
package pelrevia;

import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * State lives in instance fields that are shared by the Swing event thread, timer1's action, drt
 * and the connection thread. The plot panels, the click handlers and drt all read the same arrays,
 * sizes and scales. Of these fields, only get_data is declared volatile.
 */
public class pelreviaView extends FrameView {

    /**
     * Channel returned by JtagSelect in jtagSelectThread. It stays null until a channel is found,
     * and initializeGUI creates no timer1 while it is null.
     */
    public IJtagChannel vj_inf;
    static String target_device ="EPM2210";
    /**
     * Device ID passed to JtagSelect.autoDetect. jtagSelectThread passes the same text as a
     * literal to serachVJ_direct, so a change to the target needs both places changed.
     */
    static String target_deviceID ="0x020A40DD";
    /**
     * Value expected at sys_id_addr. Any other value read back makes jtagSelectThread drop both
     * the channel and the controller.
     */
    public int sys_id = 0xAC85;
    /**
     * Selects where a sampling pass runs: 0 hands it to drt through get_data, and any other value
     * makes TimerAction do the pass itself on the Swing timer thread. Only 0 is assigned in this
     * class.
     */
    public int use_thread_or_time = 0;
    /**
     * Timer delay in milliseconds chosen by jComboBox2. The 50 here is only a starting value:
     * timer1 is created with 1500 ms and takes speed_val only when the combo's selection next
     * changes.
     */
    public int speed_val = 50;
    /**
     * Shared with i2c_cont and with the paint code. It receives the readout labels and history
     * arrays from pelreviaView_init, and it holds the per-channel peaks and the two total-power
     * values that this view draws and shows.
     */
    LTC2978_c5SoC c5SoC_container = new LTC2978_c5SoC();
    /**
     * Created by initializeGUI only after a channel exists. Start and Stop start and stop it, and
     * window closing stops it. It stays null if no channel was found.
     */
    public Timer timer1;
    public TimerAction act = new TimerAction();
    BootConnect boot = new BootConnect();
    /**
     * Fires after 1 ms. BootConnect stops it on its first firing, so each start of timer0 makes
     * exactly one connection attempt.
     */
    Timer timer0 = new Timer(1, boot);
    public jtagSelectThread jThread = new jtagSelectThread();
    /**
     * Initialized by jtagSelectThread with the channel, the two addresses and the container.
     * read_2978 is called on it once per sampling pass. It is set to null when the system ID does
     * not match and when the window closes.
     */
    OpenCoresI2C_controller i2c_cont = new OpenCoresI2C_controller();
    public dataReadThread jReadThread = new dataReadThread();
    public jtagSelectThread boot_rta = new jtagSelectThread();


    /**
     * Handed to the controller's init in jtagSelectThread, so a change through set_address reaches
     * the hardware only if it is made before that thread runs.
     */
    public int dev_address,sopc_address;
    /**
     * Addresses of the system ID word and the version word, both read through read_sys_id after
     * connecting. max_ver holds the version word that is read, which jLabel20 shows.
     */
    public int sys_id_addr, max_ver_addr,max_ver;

    /**
     * Drawing size in pixels of each plot. They start at 0, so a panel painted before
     * pelreviaView_init draws nothing and reads no array. After that they are 226 by 100 for a
     * small plot and 226 by 400 while that plot fills its device's large panel.
     */
    public int max_plot_dev1_ch1_x = 0;
    public int max_plot_dev1_ch1_y = 0;
    public int max_plot_dev1_ch3_x = 0;
    public int max_plot_dev1_ch3_y = 0;
    public int max_plot_dev1_ch5_x = 0;
    public int max_plot_dev1_ch5_y = 0;
    public int max_plot_dev1_ch7_x = 0;
    public int max_plot_dev1_ch7_y = 0;

    public int max_plot_dev2_ch1_x = 0;
    public int max_plot_dev2_ch1_y = 0;
    public int max_plot_dev2_ch3_x = 0;
    public int max_plot_dev2_ch3_y = 0;
    public int max_plot_dev2_ch5_x = 0;
    public int max_plot_dev2_ch5_y = 0;
    public int max_plot_dev2_ch7_x = 0;
    public int max_plot_dev2_ch7_y = 0;
    /**
     * Length of every history array and the number of slots shifted in each pass; the peak lines
     * also end at this x. No max_plot_*_x may exceed it, because each paint first reads index
     * max_plot_*_x - 1.
     */
    public int max_plot_x = 0;

    /**
     * Sample histories with index 0 as the newest slot. Each pass moves element i-1 into i, so the
     * oldest value, at the last index, is dropped. Paint draws the last index at the left edge and
     * index 0 at the right edge. The container receives these same array objects.
     */
    public int[] data_dev1_ch1;
    public int[] data_dev1_ch3;
    public int[] data_dev1_ch5;
    public int[] data_dev1_ch7;
    public int[] data_dev2_ch1;
    public int[] data_dev2_ch3;
    public int[] data_dev2_ch5;
    public int[] data_dev2_ch7;

    /**
     * Integer divisor from sample value to pixels, starting at 1. Paint doubles it when the peak
     * would rise above 90% of the height. Enlarging divides it by 4 and restoring multiplies it by
     * 4, each only when it is at least 4, so it never reaches 0 and the divisions stay defined.
     */
    public int scalar_val_dev1_ch1 = 1;
    public int scalar_val_dev1_ch3 = 1;
    public int scalar_val_dev1_ch5 = 1;
    public int scalar_val_dev1_ch7 = 1;
    public int scalar_val_dev2_ch1 = 1;
    public int scalar_val_dev2_ch3 = 1;
    public int scalar_val_dev2_ch5 = 1;
    public int scalar_val_dev2_ch7 = 1;

    /**
     * Channel currently in the large panel of each device: 1, 3, 5 or 7. With 0, restoring and
     * update_graphics leave that device's large view untouched.
     */
    public int previous_dev1_ch = 0;
    public int previous_dev2_ch = 0;

    /**
     * Handshake with drt. TimerAction sets it to 1 and drt sets it back to 0 after one pass. A
     * tick that lands during a pass sets it to 1 again, but the 0 written at the end of that pass
     * overrides it, so such ticks are absorbed rather than queued.
     */
    public volatile int get_data = 0;


    /**
     * A single reader thread: it is started in pelreviaView_init and stopped when the window
     * closes.
     */
    dataReadThread drt = new dataReadThread();

    /**
     * Log target opened by Start when the checkbox is ticked. log mirrors the checkbox and is the
     * flag drt checks before writing. The checkbox is disabled while monitoring runs, so log and
     * the open writer cannot drift apart mid-run.
     */
    File file;
    FileWriter filewrite;
    boolean log = false;

  /**
   * The plot panels are created here but sized and attached only in pelreviaView_init. The
   * large views start hidden, and only Start is enabled.
   */
  public pelreviaView(SingleFrameApplication app) {
      super(app);
      initComponents();
      // Default device and bridge addresses; set_address(0) replaces them with 0x66 and 0x0.
      dev_address = 0x5C;
      sopc_address = 0x00;
      // Read after connecting: the word at sys_id_addr is compared with sys_id, and the word at
      // max_ver_addr is shown in jLabel20.
      sys_id_addr = 0x04000004;
      max_ver_addr = 0x04000000;
      // Resolved relative to this class's package. If the file is missing, getResource gives null
      // and the frame keeps its default icon.
      URL filename = this.getClass().getResource("resources/favicon.PNG");
      if(filename!=null)
        getFrame().setIconImage(new ImageIcon(filename,"Icon").getImage());
      jTextArea1.setText("Connecting to the target board...\n\r");

      // The large panels and their name, value, unit and voltage labels stay hidden until a small
      // plot is clicked.
      jPanel_dev1.setVisible(false);
      jPanel_dev2.setVisible(false);
      jLabel2.setVisible(false);
      jLabel4.setVisible(false);
      jLabel5.setVisible(false);
      jLabel6.setVisible(false);
      jLabel8.setVisible(false);
      jLabel12.setVisible(false);
      jLabel22.setVisible(false);
      jLabel23.setVisible(false);

      // At first only Start and the logging box can be used; Start then enables Stop and locks the
      // box.
      monitor_start.setEnabled(true);
      monitor_stop.setEnabled(false);
      jCheckBox1.setEnabled(true);

      // Shutdown order: stop timer1 and clear get_data so that no new pass begins, wait for drt to
      // finish the pass it is in and exit, then close the log and only then the channel. Any
      // exception ends the sequence at the step that threw, and the empty catch discards it. For
      // example, timer1 is null when no channel was found, so none of the later steps run then.
      getFrame().addWindowListener(new java.awt.event.WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent winEvt) {
            try
            {
                // The wait cursor covers the whole shutdown and is reset only when every step
                // succeeds.
                getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                timer1.stop();
                get_data = 0;
                // Timer.stop takes effect at once, so isRunning is already false and this wait
                // normally ends on its first check.
                while(timer1.isRunning())
                  Thread.sleep(100);

                // drt checks loop only after leaving its inner loop. Because get_data is already
                // 0, drt leaves that loop after its current pass, sees loop at 0, and join returns
                // once run ends.
                if(drt.isAlive())
                {
                  drt.loop = 0;
                  drt.join();
                }
                // Closing the log before the channel means no pass can still be writing a line,
                // because drt has already been joined.
                close_log();
                // The channel is closed through the controller's reference to it; the 100 ms pause
                // and the null assignment come after this close.
                i2c_cont.vj_inf.close();
                Thread.sleep(100);
                i2c_cont= null;
                getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            catch(Exception ex){}
         }
      });


      // Drawing panel for device 1, channel 1. It is moved between its small panel and the large
      // device panel, and it takes its size from max_plot_dev1_ch1_x and _y rather than from
      // getWidth, so every move must set those fields too.
      jPanelx_dev1_ch1 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Black background over the drawing area, then a dark green 10 by 10 grid. At 226 by
            // 100, horizontal lines fall every 10 pixels and vertical lines every 22 pixels (226 /
            // 10 in integer division), the last one at x = 198.
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev1_ch1_x, max_plot_dev1_ch1_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev1_ch1_y / 10) * k, max_plot_dev1_ch1_x, (max_plot_dev1_ch1_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev1_ch1_x / 10) * k, 0, (max_plot_dev1_ch1_x / 10) * k, max_plot_dev1_ch1_y);
            }
            // j starts at the oldest sample. Step i draws from data[j] to data[j-1], so the newest
            // sample, index 0, lands at the right edge. With 226 samples the loop draws 225
            // segments and leaves j at 0.
            int j = max_plot_dev1_ch1_x-1;

            g.setColor(Color.GREEN);
            // Auto-range: if the peak divided by the scale would sit above 90% of the height, the
            // scale doubles. It changes only once per paint, so a large peak takes several
            // repaints to fit. Height 100, peak 350, scale 1: 90 - 350 < 0 gives 2, 90 - 175 < 0
            // gives 4, and 90 - 87 ≥ 0 stops there.
            if(max_plot_dev1_ch1_y*0.9-c5SoC_container.dev1_ch1_max/scalar_val_dev1_ch1 < 0){
                scalar_val_dev1_ch1 = scalar_val_dev1_ch1*2;
            }
            for (int i = 0; i < max_plot_dev1_ch1_x - 1; i++) {
                int start_y = max_plot_dev1_ch1_y - data_dev1_ch1[j--] / scalar_val_dev1_ch1;
                int end_y = max_plot_dev1_ch1_y - data_dev1_ch1[j] / scalar_val_dev1_ch1;
                // Values at or near zero are held 2 pixels above the bottom edge so the trace
                // stays visible. Only the lower edge is clamped: a value above full scale gives a
                // negative y and is drawn off the top.
                if(start_y >= max_plot_dev1_ch1_y -2)start_y = max_plot_dev1_ch1_y -2;
                if(end_y >= max_plot_dev1_ch1_y -2)end_y = max_plot_dev1_ch1_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                // The peak is taken from the samples as they are drawn, and this paint only ever
                // raises it. It therefore holds the largest sample seen by any paint since
                // pelreviaView_init set it to 0.
                if(c5SoC_container.dev1_ch1_max < data_dev1_ch1[j]){
                  c5SoC_container.dev1_ch1_max = data_dev1_ch1[j];
                }
            }


            // Red horizontal line at the peak's scaled height, spanning max_plot_x pixels from the
            // left edge.
            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev1_ch1_y-c5SoC_container.dev1_ch1_max/scalar_val_dev1_ch1,
                                max_plot_x,max_plot_dev1_ch1_y-c5SoC_container.dev1_ch1_max/scalar_val_dev1_ch1);

             // Label placement: when the peak line is within 20 pixels of the top, the text goes
             // 15 pixels below the line so it stays inside the panel; otherwise it goes 5 pixels
             // above. Height 100, peak 90, scale 1: the line is at y = 10, so the baseline is at
             // 25.
             if(max_plot_dev1_ch1_y-c5SoC_container.dev1_ch1_max/scalar_val_dev1_ch1 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch1_max),20
                          ,max_plot_dev1_ch1_y-c5SoC_container.dev1_ch1_max/scalar_val_dev1_ch1+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch1_max),20
                          ,max_plot_dev1_ch1_y-c5SoC_container.dev1_ch1_max/scalar_val_dev1_ch1-5);
             }


            double d = max_plot_x*(speed_val/1000.);
            d++;
            // Full-scale value shown in the unit label, height times scale. A 100-pixel small plot
            // at scale 4 shows 400mA, and the same channel enlarged to 400 pixels at scale 1 also
            // shows 400mA.
            jLabel_dev1_ch1_unit.setText(String.format("%dmA", max_plot_dev1_ch1_y*scalar_val_dev1_ch1)) ;



        }
      };


      // Draws like the dev1_ch1 panel but with channel 3's size, scale, peak and unit label.
      // Enlarged to 226 by 400, its horizontal grid lines fall every 40 pixels.
      jPanelx_dev1_ch3 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev1_ch3_x, max_plot_dev1_ch3_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev1_ch3_y / 10) * k, max_plot_dev1_ch3_x, (max_plot_dev1_ch3_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev1_ch3_x / 10) * k, 0, (max_plot_dev1_ch3_x / 10) * k, max_plot_dev1_ch3_y);
            }
            int j = max_plot_dev1_ch3_x-1;
            g.setColor(Color.GREEN);
            // In the large view the threshold is 360 (400 × 0.9). A peak of 1000 at scale 2 gives
            // 500, which doubles the scale to 4; 250 then fits.
            if(max_plot_dev1_ch3_y*0.9-c5SoC_container.dev1_ch3_max/scalar_val_dev1_ch3 < 0){
                scalar_val_dev1_ch3 = scalar_val_dev1_ch3*2;
            }
            for (int i = 0; i < max_plot_dev1_ch3_x - 1; i++) {
                int start_y = max_plot_dev1_ch3_y - data_dev1_ch3[j--] / scalar_val_dev1_ch3;
                int end_y = max_plot_dev1_ch3_y - data_dev1_ch3[j] / scalar_val_dev1_ch3;
                if(start_y >= max_plot_dev1_ch3_y -2)start_y = max_plot_dev1_ch3_y -2;
                if(end_y >= max_plot_dev1_ch3_y -2)end_y = max_plot_dev1_ch3_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev1_ch3_max < data_dev1_ch3[j]){
                  c5SoC_container.dev1_ch3_max = data_dev1_ch3[j];
                }
            }


            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev1_ch3_y-c5SoC_container.dev1_ch3_max/scalar_val_dev1_ch3,
                                max_plot_x,max_plot_dev1_ch3_y-c5SoC_container.dev1_ch3_max/scalar_val_dev1_ch3);

             // Same 20-pixel rule as dev1_ch1: a peak line near the top gets its text below the
             // line.
             if(max_plot_dev1_ch3_y-c5SoC_container.dev1_ch3_max/scalar_val_dev1_ch3 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch3_max),20
                          ,max_plot_dev1_ch3_y-c5SoC_container.dev1_ch3_max/scalar_val_dev1_ch3+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch3_max),20
                          ,max_plot_dev1_ch3_y-c5SoC_container.dev1_ch3_max/scalar_val_dev1_ch3-5);
             }
            jLabel_dev1_ch3_unit.setText(String.format("%dmA", max_plot_dev1_ch3_y*scalar_val_dev1_ch3)) ;
         }
      };


      // Channel 5 panel of device 1, drawn the same way. pelreviaView_init sets its bounds from
      // jPanel_dev1_ch5's own height.
      jPanelx_dev1_ch5 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev1_ch5_x, max_plot_dev1_ch5_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev1_ch5_y / 10) * k, max_plot_dev1_ch5_x, (max_plot_dev1_ch5_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev1_ch5_x / 10) * k, 0, (max_plot_dev1_ch5_x / 10) * k, max_plot_dev1_ch5_y);
            }
            int j = max_plot_dev1_ch5_x-1;
            g.setColor(Color.GREEN);
            if(max_plot_dev1_ch5_y*0.9-c5SoC_container.dev1_ch5_max/scalar_val_dev1_ch5 < 0){
                scalar_val_dev1_ch5 = scalar_val_dev1_ch5*2;
            }
            // The loop bound is this panel's drawing width, not the array length. Both are 226
            // after pelreviaView_init, and both stay 226 in the large view.
            for (int i = 0; i < max_plot_dev1_ch5_x - 1; i++) {
                int start_y = max_plot_dev1_ch5_y - data_dev1_ch5[j--] / scalar_val_dev1_ch5;
                int end_y = max_plot_dev1_ch5_y - data_dev1_ch5[j] / scalar_val_dev1_ch5;
                if(start_y >= max_plot_dev1_ch5_y -2)start_y = max_plot_dev1_ch5_y -2;
                if(end_y >= max_plot_dev1_ch5_y -2)end_y = max_plot_dev1_ch5_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev1_ch5_max < data_dev1_ch5[j]){
                  c5SoC_container.dev1_ch5_max = data_dev1_ch5[j];
                }
            }


            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev1_ch5_y-c5SoC_container.dev1_ch5_max/scalar_val_dev1_ch5,
                                max_plot_x,max_plot_dev1_ch5_y-c5SoC_container.dev1_ch5_max/scalar_val_dev1_ch5);

             if(max_plot_dev1_ch5_y-c5SoC_container.dev1_ch5_max/scalar_val_dev1_ch5 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch5_max),20
                          ,max_plot_dev1_ch5_y-c5SoC_container.dev1_ch5_max/scalar_val_dev1_ch5+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch5_max),20
                          ,max_plot_dev1_ch5_y-c5SoC_container.dev1_ch5_max/scalar_val_dev1_ch5-5);
             }
            jLabel_dev1_ch5_unit.setText(String.format("%dmA", max_plot_dev1_ch5_y*scalar_val_dev1_ch5)) ;
         }
      };


      // Channel 7 panel of device 1, drawn the same way. Its peak is not reset in
      // pelreviaView_init, so it starts from whatever value the container holds.
      jPanelx_dev1_ch7 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev1_ch7_x, max_plot_dev1_ch7_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev1_ch7_y / 10) * k, max_plot_dev1_ch7_x, (max_plot_dev1_ch7_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev1_ch7_x / 10) * k, 0, (max_plot_dev1_ch7_x / 10) * k, max_plot_dev1_ch7_y);
            }
            // As in every panel, the first sample read here is index max_plot_dev1_ch7_x - 1,
            // which must be a valid index of data_dev1_ch7.
            int j = max_plot_dev1_ch7_x-1;
            g.setColor(Color.GREEN);
            if(max_plot_dev1_ch7_y*0.9-c5SoC_container.dev1_ch7_max/scalar_val_dev1_ch7 < 0){
                scalar_val_dev1_ch7 = scalar_val_dev1_ch7*2;
            }
            for (int i = 0; i < max_plot_dev1_ch7_x - 1; i++) {
                int start_y = max_plot_dev1_ch7_y - data_dev1_ch7[j--] / scalar_val_dev1_ch7;
                int end_y = max_plot_dev1_ch7_y - data_dev1_ch7[j] / scalar_val_dev1_ch7;
                if(start_y >= max_plot_dev1_ch7_y -2)start_y = max_plot_dev1_ch7_y -2;
                if(end_y >= max_plot_dev1_ch7_y -2)end_y = max_plot_dev1_ch7_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev1_ch7_max < data_dev1_ch7[j]){
                  c5SoC_container.dev1_ch7_max = data_dev1_ch7[j];
                }
            }

            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev1_ch7_y-c5SoC_container.dev1_ch7_max/scalar_val_dev1_ch7,
                                max_plot_x,max_plot_dev1_ch7_y-c5SoC_container.dev1_ch7_max/scalar_val_dev1_ch7);

             if(max_plot_dev1_ch7_y-c5SoC_container.dev1_ch7_max/scalar_val_dev1_ch7 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch7_max),20
                          ,max_plot_dev1_ch7_y-c5SoC_container.dev1_ch7_max/scalar_val_dev1_ch7+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev1_ch7_max),20
                          ,max_plot_dev1_ch7_y-c5SoC_container.dev1_ch7_max/scalar_val_dev1_ch7-5);
             }
            jLabel_dev1_ch7_unit.setText(String.format("%dmA", max_plot_dev1_ch7_y*scalar_val_dev1_ch7)) ;
         }
      };


      // Device 2, channel 1 draws like the others, except that its peak text is always placed 5
      // pixels above the line, whatever the line's height.
      jPanelx_dev2_ch1 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev2_ch1_x, max_plot_dev2_ch1_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev2_ch1_y / 10) * k, max_plot_dev2_ch1_x, (max_plot_dev2_ch1_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev2_ch1_x / 10) * k, 0, (max_plot_dev2_ch1_x / 10) * k, max_plot_dev2_ch1_y);
            }
            int j = max_plot_dev2_ch1_x-1;
            g.setColor(Color.GREEN);
            if(max_plot_dev2_ch1_y*0.9-c5SoC_container.dev2_ch1_max/scalar_val_dev2_ch1 < 0){
                scalar_val_dev2_ch1 = scalar_val_dev2_ch1*2;
            }
            for (int i = 0; i < max_plot_dev2_ch1_x - 1; i++) {
                int start_y = max_plot_dev2_ch1_y - data_dev2_ch1[j--] / scalar_val_dev2_ch1;
                int end_y = max_plot_dev2_ch1_y - data_dev2_ch1[j] / scalar_val_dev2_ch1;
                if(start_y >= max_plot_dev2_ch1_y -2)start_y = max_plot_dev2_ch1_y -2;
                if(end_y >= max_plot_dev2_ch1_y -2)end_y = max_plot_dev2_ch1_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev2_ch1_max < data_dev2_ch1[j]){
                  c5SoC_container.dev2_ch1_max = data_dev2_ch1[j];
                }
            }

            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev2_ch1_y-c5SoC_container.dev2_ch1_max/scalar_val_dev2_ch1,
                                max_plot_x,max_plot_dev2_ch1_y-c5SoC_container.dev2_ch1_max/scalar_val_dev2_ch1);

             // With no near-top branch, a peak close to the top puts this text partly outside the
             // panel.
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch1_max),20
                          ,max_plot_dev2_ch1_y-c5SoC_container.dev2_ch1_max/scalar_val_dev2_ch1-5);

            jLabel_dev2_ch1_unit.setText(String.format("%dmA", max_plot_dev2_ch1_y*scalar_val_dev2_ch1)) ;
         }
      };


      // Device 2, channel 3, drawn like the device-1 panels, with the same 20-pixel label rule.
      jPanelx_dev2_ch3 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev2_ch3_x, max_plot_dev2_ch3_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev2_ch3_y / 10) * k, max_plot_dev2_ch3_x, (max_plot_dev2_ch3_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev2_ch3_x / 10) * k, 0, (max_plot_dev2_ch3_x / 10) * k, max_plot_dev2_ch3_y);
            }
            int j = max_plot_dev2_ch3_x-1;
            g.setColor(Color.GREEN);
            if(max_plot_dev2_ch3_y*0.9-c5SoC_container.dev2_ch3_max/scalar_val_dev2_ch3 < 0){
                scalar_val_dev2_ch3 = scalar_val_dev2_ch3*2;
            }
            for (int i = 0; i < max_plot_dev2_ch3_x - 1; i++) {
                int start_y = max_plot_dev2_ch3_y - data_dev2_ch3[j--] / scalar_val_dev2_ch3;
                int end_y = max_plot_dev2_ch3_y - data_dev2_ch3[j] / scalar_val_dev2_ch3;
                if(start_y >= max_plot_dev2_ch3_y -2)start_y = max_plot_dev2_ch3_y -2;
                if(end_y >= max_plot_dev2_ch3_y -2)end_y = max_plot_dev2_ch3_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev2_ch3_max < data_dev2_ch3[j]){
                  c5SoC_container.dev2_ch3_max = data_dev2_ch3[j];
                }
            }

            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev2_ch3_y-c5SoC_container.dev2_ch3_max/scalar_val_dev2_ch3,
                                max_plot_x,max_plot_dev2_ch3_y-c5SoC_container.dev2_ch3_max/scalar_val_dev2_ch3);

             if(max_plot_dev2_ch3_y-c5SoC_container.dev2_ch3_max/scalar_val_dev2_ch3 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch3_max),20
                          ,max_plot_dev2_ch3_y-c5SoC_container.dev2_ch3_max/scalar_val_dev2_ch3+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch3_max),20
                          ,max_plot_dev2_ch3_y-c5SoC_container.dev2_ch3_max/scalar_val_dev2_ch3-5);
             }

            jLabel_dev2_ch3_unit.setText(String.format("%dmA", max_plot_dev2_ch3_y*scalar_val_dev2_ch3)) ;
         }
      };


      // Device 2, channel 5, drawn like the device-1 panels. In the large view it is drawn 226 by
      // 400, in the small view 226 by 100.
      jPanelx_dev2_ch5 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev2_ch5_x, max_plot_dev2_ch5_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev2_ch5_y / 10) * k, max_plot_dev2_ch5_x, (max_plot_dev2_ch5_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev2_ch5_x / 10) * k, 0, (max_plot_dev2_ch5_x / 10) * k, max_plot_dev2_ch5_y);
            }
            int j = max_plot_dev2_ch5_x-1;
            g.setColor(Color.GREEN);
            if(max_plot_dev2_ch5_y*0.9-c5SoC_container.dev2_ch5_max/scalar_val_dev2_ch5 < 0){
                scalar_val_dev2_ch5 = scalar_val_dev2_ch5*2;
            }
            for (int i = 0; i < max_plot_dev2_ch5_x - 1; i++) {
                int start_y = max_plot_dev2_ch5_y - data_dev2_ch5[j--] / scalar_val_dev2_ch5;
                int end_y = max_plot_dev2_ch5_y - data_dev2_ch5[j] / scalar_val_dev2_ch5;
                if(start_y >= max_plot_dev2_ch5_y -2)start_y = max_plot_dev2_ch5_y -2;
                if(end_y >= max_plot_dev2_ch5_y -2)end_y = max_plot_dev2_ch5_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev2_ch5_max < data_dev2_ch5[j]){
                  c5SoC_container.dev2_ch5_max = data_dev2_ch5[j];
                }
            }

            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev2_ch5_y-c5SoC_container.dev2_ch5_max/scalar_val_dev2_ch5,
                                max_plot_x,max_plot_dev2_ch5_y-c5SoC_container.dev2_ch5_max/scalar_val_dev2_ch5);

             if(max_plot_dev2_ch5_y-c5SoC_container.dev2_ch5_max/scalar_val_dev2_ch5 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch5_max),20
                          ,max_plot_dev2_ch5_y-c5SoC_container.dev2_ch5_max/scalar_val_dev2_ch5+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch5_max),20
                          ,max_plot_dev2_ch5_y-c5SoC_container.dev2_ch5_max/scalar_val_dev2_ch5-5);
             }

            jLabel_dev2_ch5_unit.setText(String.format("%dmA", max_plot_dev2_ch5_y*scalar_val_dev2_ch5)) ;
         }
      };


      // Device 2, channel 7, drawn like the device-1 panels, with its own scale and peak fields.
      jPanelx_dev2_ch7 = new JPanel()
      {
         @Override
         public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, max_plot_dev2_ch7_x, max_plot_dev2_ch7_y);
            g.setColor(new Color(0, 100, 0));
            for (int k = 0; k < 10; k++) {
                g.drawLine(0, (max_plot_dev2_ch7_y / 10) * k, max_plot_dev2_ch7_x, (max_plot_dev2_ch7_y / 10) * k);
            }
            for (int k = 0; k < 10; k++) {
                g.drawLine((max_plot_dev2_ch7_x / 10) * k, 0, (max_plot_dev2_ch7_x / 10) * k, max_plot_dev2_ch7_y);
            }
            int j = max_plot_dev2_ch7_x-1;
            g.setColor(Color.GREEN);
            if(max_plot_dev2_ch7_y*0.9-c5SoC_container.dev2_ch7_max/scalar_val_dev2_ch7 < 0){
                scalar_val_dev2_ch7 = scalar_val_dev2_ch7*2;
            }
            for (int i = 0; i < max_plot_dev2_ch7_x - 1; i++) {
                int start_y = max_plot_dev2_ch7_y - data_dev2_ch7[j--] / scalar_val_dev2_ch7;
                int end_y = max_plot_dev2_ch7_y - data_dev2_ch7[j] / scalar_val_dev2_ch7;
                if(start_y >= max_plot_dev2_ch7_y -2)start_y = max_plot_dev2_ch7_y -2;
                if(end_y >= max_plot_dev2_ch7_y -2)end_y = max_plot_dev2_ch7_y -2;
                g.drawLine(i,start_y ,i + 1, end_y);
                if(c5SoC_container.dev2_ch7_max < data_dev2_ch7[j]){
                  c5SoC_container.dev2_ch7_max = data_dev2_ch7[j];
                }
            }

            g.setColor(Color.RED);
            g.drawLine(0,max_plot_dev2_ch7_y-c5SoC_container.dev2_ch7_max/scalar_val_dev2_ch7,
                                max_plot_x,max_plot_dev2_ch7_y-c5SoC_container.dev2_ch7_max/scalar_val_dev2_ch7);

             if(max_plot_dev2_ch7_y-c5SoC_container.dev2_ch7_max/scalar_val_dev2_ch7 < 20){
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch7_max),20
                          ,max_plot_dev2_ch7_y-c5SoC_container.dev2_ch7_max/scalar_val_dev2_ch7+15);
             }
             else{
             g.drawString(String.format("%dmA",c5SoC_container.dev2_ch7_max),20
                          ,max_plot_dev2_ch7_y-c5SoC_container.dev2_ch7_max/scalar_val_dev2_ch7-5);
             }

            jLabel_dev2_ch7_unit.setText(String.format("%dmA", max_plot_dev2_ch7_y*scalar_val_dev2_ch7)) ;
         }
      };
  }


    /**
     * Called once the frame is laid out. It derives plot sizes from the small panels, allocates
     * the histories, attaches each drawing panel to its small panel, hands arrays and labels to
     * the container and starts drt. A second call would throw IllegalThreadStateException at
     * drt.start, because a Thread can be started only once.
     */
    public void pelreviaView_init()
    {

        int max_plot_y;
        // Must run after the frame is laid out. Before that getWidth() is 0, so the length becomes
        // -4 and new int[-4] throws NegativeArraySizeException. With the 226-pixel layout width
        // and the 2-pixel etched border on each side, the panel is 230 wide, giving 226, the same
        // length that pelreviaView_init_rta uses.
        max_plot_x = jPanel_dev1_ch1.getWidth()-4;
        // Every small panel is laid out 104 pixels high, so this is 100, and the later reads from
        // the ch5 to dev2_ch7 panels give the same 100.
        max_plot_y = jPanel_dev1_ch1.getHeight()-4;

        // Allocated before the container receives them, because the container holds these array
        // objects themselves. Replacing an array later would leave the container and the paint
        // code looking at different data.
        data_dev1_ch1 = new int[max_plot_x];
        data_dev1_ch3 = new int[max_plot_x];
        data_dev1_ch5 = new int[max_plot_x];
        data_dev1_ch7 = new int[max_plot_x];

        data_dev2_ch1 = new int[max_plot_x];
        data_dev2_ch3 = new int[max_plot_x];
        data_dev2_ch5 = new int[max_plot_x];
        data_dev2_ch7 = new int[max_plot_x];


        max_plot_dev1_ch1_x =  max_plot_x;
        max_plot_dev1_ch1_y =  max_plot_y;
        // The offset (2, 2) places the drawing panel inside the etched border. add makes it a
        // child of the small panel, which is where jPanel_dev1MouseClicked returns it.
        jPanelx_dev1_ch1.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev1_ch1.add(jPanelx_dev1_ch1);

        max_plot_dev1_ch3_x =  max_plot_x;
        max_plot_dev1_ch3_y =  max_plot_y;
        jPanelx_dev1_ch3.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev1_ch3.add(jPanelx_dev1_ch3);

        max_plot_dev1_ch5_x =  max_plot_x;
        max_plot_dev1_ch5_y =  max_plot_y;
        max_plot_y = jPanel_dev1_ch5.getHeight()-4;
        jPanelx_dev1_ch5.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev1_ch5.add(jPanelx_dev1_ch5);

        max_plot_dev1_ch7_x =  max_plot_x;
        max_plot_dev1_ch7_y =  max_plot_y;
        max_plot_y = jPanel_dev1_ch7.getHeight()-4;
        jPanelx_dev1_ch7.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev1_ch7.add(jPanelx_dev1_ch7);

        max_plot_dev2_ch1_x =  max_plot_x;
        max_plot_dev2_ch1_y =  max_plot_y;
        max_plot_y = jPanel_dev2_ch1.getHeight()-4;
        jPanelx_dev2_ch1.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev2_ch1.add(jPanelx_dev2_ch1);

        max_plot_dev2_ch3_x =  max_plot_x;
        max_plot_dev2_ch3_y =  max_plot_y;
        max_plot_y = jPanel_dev2_ch3.getHeight()-4;
        jPanelx_dev2_ch3.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev2_ch3.add(jPanelx_dev2_ch3);

        max_plot_dev2_ch5_x =  max_plot_x;
        max_plot_dev2_ch5_y =  max_plot_y;
        max_plot_y = jPanel_dev2_ch5.getHeight()-4;
        jPanelx_dev2_ch5.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev2_ch5.add(jPanelx_dev2_ch5);

        max_plot_dev2_ch7_x =  max_plot_x;
        max_plot_dev2_ch7_y =  max_plot_y;
        max_plot_y = jPanel_dev2_ch7.getHeight()-4;
        jPanelx_dev2_ch7.setBounds(2, 2, max_plot_x, max_plot_y);
        jPanel_dev2_ch7.add(jPanelx_dev2_ch7);



        // Readout labels passed to the container by reference. update_graphics later copies their
        // text into the large-view labels, so the large view shows whatever is written into these
        // same objects.
        c5SoC_container.dev1_ch1_a = dev1_ch1;
        c5SoC_container.dev1_ch3_a = dev1_ch3;
        c5SoC_container.dev1_ch5_a = dev1_ch5;
        c5SoC_container.dev1_ch7_a = dev1_ch7;
        c5SoC_container.dev2_ch1_a = dev2_ch1;
        c5SoC_container.dev2_ch3_a = dev2_ch3;
        c5SoC_container.dev2_ch5_a = dev2_ch5;
        c5SoC_container.dev2_ch7_a = dev2_ch7;
        c5SoC_container.dev1_temp = dev1_temp;
        c5SoC_container.dev2_temp = dev2_temp;

        c5SoC_container.data_dev1_ch1 = data_dev1_ch1;
        c5SoC_container.data_dev1_ch3 = data_dev1_ch3;
        c5SoC_container.data_dev1_ch5 = data_dev1_ch5;
        c5SoC_container.data_dev1_ch7 = data_dev1_ch7;
        c5SoC_container.data_dev2_ch1 = data_dev2_ch1;
        c5SoC_container.data_dev2_ch3 = data_dev2_ch3;
        c5SoC_container.data_dev2_ch5 = data_dev2_ch5;
        c5SoC_container.data_dev2_ch7 = data_dev2_ch7;


        // The even-numbered labels are handed over separately from the odd-numbered readouts;
        // their text is the fourth line of each large view, jLabel22 and jLabel23.
        c5SoC_container.dev1_ch0_v = dev1_ch0;
        c5SoC_container.dev1_ch2_v = dev1_ch2;
        c5SoC_container.dev1_ch4_v = dev1_ch4;
        c5SoC_container.dev1_ch6_v = dev1_ch6;

        c5SoC_container.dev2_ch0_v = dev2_ch0;
        c5SoC_container.dev2_ch2_v = dev2_ch2;
        c5SoC_container.dev2_ch4_v = dev2_ch4;
        c5SoC_container.dev2_ch6_v = dev2_ch6;

        // Only this channel's peak is reset here; the other seven keep the values the container
        // starts them with.
        c5SoC_container.dev1_ch1_max = 0;

        // From here on drt runs continuously, but it works only while get_data is 1. That needs
        // timer1, so it needs a channel and a press of Start.
        drt.start();
    }

   /**
    * Sets up the container with a fixed history length of 226 without reading any panel sizes and
    * without starting drt. The arrays are still shared by reference as in pelreviaView_init.
    */
   public void pelreviaView_init_rta()
   {

        int max_plot_y;
        // No panel size is set here, so every max_plot_*_x stays 0 and the plot panels draw
        // nothing even if shown. With drt not started, a tick does a pass only when
        // use_thread_or_time is nonzero, in which case TimerAction performs the pass itself.
        max_plot_x = 226;
        max_plot_y = 1;

        // As in pelreviaView_init, the container receives these array objects. If both methods
        // run, the container and this view keep whichever arrays were allocated last.
        data_dev1_ch1 = new int[max_plot_x];
        data_dev1_ch3 = new int[max_plot_x];
        data_dev1_ch5 = new int[max_plot_x];
        data_dev1_ch7 = new int[max_plot_x];

        data_dev2_ch1 = new int[max_plot_x];
        data_dev2_ch3 = new int[max_plot_x];
        data_dev2_ch5 = new int[max_plot_x];
        data_dev2_ch7 = new int[max_plot_x];

        c5SoC_container.dev1_ch1_a = dev1_ch1;
        c5SoC_container.dev1_ch3_a = dev1_ch3;
        c5SoC_container.dev1_ch5_a = dev1_ch5;
        c5SoC_container.dev1_ch7_a = dev1_ch7;
        c5SoC_container.dev2_ch1_a = dev2_ch1;
        c5SoC_container.dev2_ch3_a = dev2_ch3;
        c5SoC_container.dev2_ch5_a = dev2_ch5;
        c5SoC_container.dev2_ch7_a = dev2_ch7;
        c5SoC_container.dev1_temp = dev1_temp;
        c5SoC_container.dev2_temp = dev2_temp;

        c5SoC_container.data_dev1_ch1 = data_dev1_ch1;
        c5SoC_container.data_dev1_ch3 = data_dev1_ch3;
        c5SoC_container.data_dev1_ch5 = data_dev1_ch5;
        c5SoC_container.data_dev1_ch7 = data_dev1_ch7;
        c5SoC_container.data_dev2_ch1 = data_dev2_ch1;
        c5SoC_container.data_dev2_ch3 = data_dev2_ch3;
        c5SoC_container.data_dev2_ch5 = data_dev2_ch5;
        c5SoC_container.data_dev2_ch7 = data_dev2_ch7;


        c5SoC_container.dev1_ch0_v = dev1_ch0;
        c5SoC_container.dev1_ch2_v = dev1_ch2;
        c5SoC_container.dev1_ch4_v = dev1_ch4;
        c5SoC_container.dev1_ch6_v = dev1_ch6;

        c5SoC_container.dev2_ch0_v = dev2_ch0;
        c5SoC_container.dev2_ch2_v = dev2_ch2;
        c5SoC_container.dev2_ch4_v = dev2_ch4;
        c5SoC_container.dev2_ch6_v = dev2_ch6;

        c5SoC_container.dev1_ch1_max = 0;
   }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel24 = new javax.swing.JLabel();
        jLabel30 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        monitor_start = new javax.swing.JButton();
        monitor_stop = new javax.swing.JButton();
        jComboBox2 = new javax.swing.JComboBox<>();
        jCheckBox1 = new javax.swing.JCheckBox();
        jLabel18 = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        dev2_temp = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jPanel_dev2_ch7 = new javax.swing.JPanel();
        jPanel_dev2_ch5 = new javax.swing.JPanel();
        jPanel_dev2_ch3 = new javax.swing.JPanel();
        jPanel_dev2_ch1 = new javax.swing.JPanel();
        dev2_ch1 = new javax.swing.JLabel();
        dev2_ch3 = new javax.swing.JLabel();
        dev2_ch5 = new javax.swing.JLabel();
        dev2_ch7 = new javax.swing.JLabel();
        jPanel_dev2 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel_dev2_ch1_unit = new javax.swing.JLabel();
        jLabel_dev2_ch3_unit = new javax.swing.JLabel();
        jLabel_dev2_ch5_unit = new javax.swing.JLabel();
        jLabel_dev2_ch7_unit = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        dev2_ch0 = new javax.swing.JLabel();
        dev2_ch2 = new javax.swing.JLabel();
        dev2_ch4 = new javax.swing.JLabel();
        dev2_ch6 = new javax.swing.JLabel();
        jLabel23 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jLabel17 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        dev1_temp = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        dev1_ch1 = new javax.swing.JLabel();
        dev1_ch3 = new javax.swing.JLabel();
        dev1_ch5 = new javax.swing.JLabel();
        dev1_ch7 = new javax.swing.JLabel();
        jPanel_dev1_ch7 = new javax.swing.JPanel();
        jPanel_dev1_ch5 = new javax.swing.JPanel();
        jPanel_dev1_ch3 = new javax.swing.JPanel();
        jPanel_dev1_ch1 = new javax.swing.JPanel();
        jLabel31 = new javax.swing.JLabel();
        jLabel38 = new javax.swing.JLabel();
        jLabel37 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jPanel_dev1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel_dev1_ch1_unit = new javax.swing.JLabel();
        jLabel_dev1_ch3_unit = new javax.swing.JLabel();
        jLabel_dev1_ch5_unit = new javax.swing.JLabel();
        jLabel_dev1_ch7_unit = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        dev1_ch0 = new javax.swing.JLabel();
        dev1_ch2 = new javax.swing.JLabel();
        dev1_ch4 = new javax.swing.JLabel();
        dev1_ch6 = new javax.swing.JLabel();
        jLabel22 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();

        mainPanel.setMinimumSize(new java.awt.Dimension(350, 506));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(522, 490));
        // Absolute layout: each child below has fixed pixel bounds, so the plot sizes read later
        // follow directly from these constraints.
        mainPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        // Status text for connection messages; jtagSelectThread and initializeGUI append to it.
        mainPanel.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 550, 360, 68));

        // Texts, fonts and icons below are looked up by key in the application's resource map for
        // this class.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(pelrevia.pelreviaApp.class).getContext().getResourceMap(pelreviaView.class);
        jLabel24.setIcon(resourceMap.getIcon("jLabel24.icon")); // NOI18N
        jLabel24.setText(resourceMap.getString("jLabel24.text")); // NOI18N
        jLabel24.setName("jLabel24"); // NOI18N
        mainPanel.add(jLabel24, new org.netbeans.lib.awtextra.AbsoluteConstraints(5, 5, 170, -1));

        jLabel30.setText(resourceMap.getString("jLabel30.text")); // NOI18N
        jLabel30.setName("jLabel30"); // NOI18N
        mainPanel.add(jLabel30, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 530, -1, -1));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("jPanel1.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel1.border.titleFont"))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        monitor_start.setFont(resourceMap.getFont("monitor_stop.font")); // NOI18N
        monitor_start.setText(resourceMap.getString("monitor_start.text")); // NOI18N
        monitor_start.setName("monitor_start"); // NOI18N
        // Start and Stop call the handlers further down; the constructor enables only Start.
        monitor_start.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                monitor_startActionPerformed(evt);
            }
        });
        jPanel1.add(monitor_start, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 60, 25));

        monitor_stop.setFont(resourceMap.getFont("monitor_stop.font")); // NOI18N
        monitor_stop.setText(resourceMap.getString("monitor_stop.text")); // NOI18N
        monitor_stop.setName("monitor_stop"); // NOI18N
        monitor_stop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                monitor_stopActionPerformed(evt);
            }
        });
        jPanel1.add(monitor_stop, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 20, 60, 25));

        jComboBox2.setFont(resourceMap.getFont("jComboBox2.font")); // NOI18N
        // The order Fast, Medium, Slow matches the switch in jComboBox2ActionPerformed. The
        // initial selection is made before the listener is added, so it fires no action and
        // speed_val keeps its field value.
        jComboBox2.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Fast", "Medium", "Slow" }));
        jComboBox2.setSelectedIndex(1);
        jComboBox2.setName("jComboBox2"); // NOI18N
        jComboBox2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox2ActionPerformed(evt);
            }
        });
        jPanel1.add(jComboBox2, new org.netbeans.lib.awtextra.AbsoluteConstraints(255, 20, 80, 25));

        jCheckBox1.setFont(resourceMap.getFont("monitor_stop.font")); // NOI18N
        jCheckBox1.setText(resourceMap.getString("jCheckBox1.text")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        // Ticking the box only sets log; the file itself is opened by Start.
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });
        jPanel1.add(jCheckBox1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, -1, -1));

        jLabel18.setFont(resourceMap.getFont("monitor_stop.font")); // NOI18N
        jLabel18.setText(resourceMap.getString("jLabel18.text")); // NOI18N
        jLabel18.setName("jLabel18"); // NOI18N
        jPanel1.add(jLabel18, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 25, -1, -1));

        jLabel19.setFont(resourceMap.getFont("jLabel18.font")); // NOI18N
        jLabel19.setText(resourceMap.getString("jLabel19.text")); // NOI18N
        jLabel19.setName("jLabel19"); // NOI18N
        jPanel1.add(jLabel19, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 60, -1, -1));

        jLabel20.setFont(resourceMap.getFont("jLabel18.font")); // NOI18N
        jLabel20.setText(resourceMap.getString("jLabel20.text")); // NOI18N
        jLabel20.setName("jLabel20"); // NOI18N
        // Receives the version word read after connecting.
        jPanel1.add(jLabel20, new org.netbeans.lib.awtextra.AbsoluteConstraints(225, 60, -1, -1));

        // Control group at the bottom right, below the device 2 group.
        mainPanel.add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 540, 340, 80));

        // Device 2 group. Its children sit at the same offsets as device 1's inside jPanel4, so
        // the two halves line up.
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("jPanel3.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel3.border.titleFont"))); // NOI18N
        jPanel3.setFont(resourceMap.getFont("jPanel4.font")); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N
        jPanel3.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        dev2_temp.setFont(resourceMap.getFont("dev2_temp.font")); // NOI18N
        dev2_temp.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev2_temp.setText(resourceMap.getString("dev2_temp.text")); // NOI18N
        dev2_temp.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev2_temp.setName("dev2_temp"); // NOI18N
        jPanel3.add(dev2_temp, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 460, 40, -1));

        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N
        jPanel3.add(jLabel11, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 460, -1, -1));

        jLabel7.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N
        jPanel3.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, -1, -1));

        jLabel3.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        jPanel3.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, -1, -1));

        jLabel1.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jPanel3.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 280, -1, -1));

        jLabel9.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N
        jPanel3.add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 390, 20, -1));

        // Small plot panels are 226 by 100 inside an etched border, 104 high in total, stacked at
        // y = 20, 130, 240 and 350. A click on one enlarges that channel.
        jPanel_dev2_ch7.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev2_ch7.setName("jPanel_dev2_ch7"); // NOI18N
        jPanel_dev2_ch7.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev2_ch7MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev2_ch7Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev2_ch7);
        jPanel_dev2_ch7.setLayout(jPanel_dev2_ch7Layout);
        jPanel_dev2_ch7Layout.setHorizontalGroup(
            jPanel_dev2_ch7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev2_ch7Layout.setVerticalGroup(
            jPanel_dev2_ch7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel3.add(jPanel_dev2_ch7, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 350, -1, 104));

        jPanel_dev2_ch5.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev2_ch5.setName("jPanel_dev2_ch5"); // NOI18N
        jPanel_dev2_ch5.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev2_ch5MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev2_ch5Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev2_ch5);
        jPanel_dev2_ch5.setLayout(jPanel_dev2_ch5Layout);
        jPanel_dev2_ch5Layout.setHorizontalGroup(
            jPanel_dev2_ch5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev2_ch5Layout.setVerticalGroup(
            jPanel_dev2_ch5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel3.add(jPanel_dev2_ch5, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 240, -1, 104));

        jPanel_dev2_ch3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev2_ch3.setName("jPanel_dev2_ch3"); // NOI18N
        jPanel_dev2_ch3.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev2_ch3MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev2_ch3Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev2_ch3);
        jPanel_dev2_ch3.setLayout(jPanel_dev2_ch3Layout);
        jPanel_dev2_ch3Layout.setHorizontalGroup(
            jPanel_dev2_ch3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev2_ch3Layout.setVerticalGroup(
            jPanel_dev2_ch3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel3.add(jPanel_dev2_ch3, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 130, -1, 104));

        jPanel_dev2_ch1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev2_ch1.setName("jPanel_dev2_ch1"); // NOI18N
        jPanel_dev2_ch1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev2_ch1MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev2_ch1Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev2_ch1);
        jPanel_dev2_ch1.setLayout(jPanel_dev2_ch1Layout);
        jPanel_dev2_ch1Layout.setHorizontalGroup(
            jPanel_dev2_ch1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev2_ch1Layout.setVerticalGroup(
            jPanel_dev2_ch1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel3.add(jPanel_dev2_ch1, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 20, -1, 104));

        dev2_ch1.setFont(resourceMap.getFont("dev2_ch5.font")); // NOI18N
        dev2_ch1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev2_ch1.setText(resourceMap.getString("dev2_ch1.text")); // NOI18N
        dev2_ch1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev2_ch1.setName("dev2_ch1"); // NOI18N
        jPanel3.add(dev2_ch1, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 60, -1, -1));

        dev2_ch3.setFont(resourceMap.getFont("dev2_ch5.font")); // NOI18N
        dev2_ch3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev2_ch3.setText(resourceMap.getString("dev2_ch3.text")); // NOI18N
        dev2_ch3.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev2_ch3.setName("dev2_ch3"); // NOI18N
        jPanel3.add(dev2_ch3, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 170, -1, -1));

        dev2_ch5.setFont(resourceMap.getFont("dev2_ch5.font")); // NOI18N
        dev2_ch5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev2_ch5.setText(resourceMap.getString("dev2_ch5.text")); // NOI18N
        dev2_ch5.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev2_ch5.setName("dev2_ch5"); // NOI18N
        jPanel3.add(dev2_ch5, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 280, -1, -1));

        dev2_ch7.setFont(resourceMap.getFont("dev2_ch5.font")); // NOI18N
        dev2_ch7.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev2_ch7.setText(resourceMap.getString("dev2_ch7.text")); // NOI18N
        dev2_ch7.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev2_ch7.setName("dev2_ch7"); // NOI18N
        jPanel3.add(dev2_ch7, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 390, -1, -1));

        // The large panel for device 2, placed at (80, 20) over the small-panel area. Its interior
        // is 226 by 400, four times a small plot's height, which is why the scale is divided or
        // multiplied by 4 on each switch.
        jPanel_dev2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev2.setName("jPanel_dev2"); // NOI18N
        jPanel_dev2.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev2MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev2Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev2);
        jPanel_dev2.setLayout(jPanel_dev2Layout);
        jPanel_dev2Layout.setHorizontalGroup(
            jPanel_dev2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev2Layout.setVerticalGroup(
            jPanel_dev2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
        );

        jPanel3.add(jPanel_dev2, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 20, -1, 404));

        jLabel5.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        jLabel5.setPreferredSize(new java.awt.Dimension(54, 14));
        // The large view's name, value, unit and voltage labels (jLabel5, jLabel6, jLabel12,
        // jLabel23) are filled by set_ch2_display and refreshed by update_graphics.
        jPanel3.add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(12, 230, 70, -1));

        jLabel6.setFont(resourceMap.getFont("jLabel6.font")); // NOI18N
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jLabel6.setName("jLabel6"); // NOI18N
        jPanel3.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 230, 70, -1));

        jLabel_dev2_ch1_unit.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel_dev2_ch1_unit.setText(resourceMap.getString("jLabel_dev2_ch1_unit.text")); // NOI18N
        jLabel_dev2_ch1_unit.setName("jLabel_dev2_ch1_unit"); // NOI18N
        // The unit labels sit above each plot's top-right corner and show the full-scale value set
        // by paint.
        jPanel3.add(jLabel_dev2_ch1_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 15, -1, -1));

        jLabel_dev2_ch3_unit.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel_dev2_ch3_unit.setText(resourceMap.getString("jLabel_dev2_ch3_unit.text")); // NOI18N
        jLabel_dev2_ch3_unit.setName("jLabel_dev2_ch3_unit"); // NOI18N
        jPanel3.add(jLabel_dev2_ch3_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 125, -1, -1));

        jLabel_dev2_ch5_unit.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel_dev2_ch5_unit.setText(resourceMap.getString("jLabel_dev2_ch5_unit.text")); // NOI18N
        jLabel_dev2_ch5_unit.setName("jLabel_dev2_ch5_unit"); // NOI18N
        jPanel3.add(jLabel_dev2_ch5_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 235, -1, -1));

        jLabel_dev2_ch7_unit.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel_dev2_ch7_unit.setText(resourceMap.getString("jLabel_dev2_ch7_unit.text")); // NOI18N
        jLabel_dev2_ch7_unit.setName("jLabel_dev2_ch7_unit"); // NOI18N
        jPanel3.add(jLabel_dev2_ch7_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 345, -1, -1));

        jLabel12.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N
        jPanel3.add(jLabel12, new org.netbeans.lib.awtextra.AbsoluteConstraints(325, 15, -1, -1));

        dev2_ch0.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        dev2_ch0.setText(resourceMap.getString("dev2_ch0.text")); // NOI18N
        dev2_ch0.setName("dev2_ch0"); // NOI18N
        jPanel3.add(dev2_ch0, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 80, -1, -1));

        dev2_ch2.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        dev2_ch2.setText(resourceMap.getString("dev2_ch2.text")); // NOI18N
        dev2_ch2.setName("dev2_ch2"); // NOI18N
        jPanel3.add(dev2_ch2, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 190, -1, -1));

        dev2_ch4.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        dev2_ch4.setText(resourceMap.getString("dev2_ch4.text")); // NOI18N
        dev2_ch4.setName("dev2_ch4"); // NOI18N
        jPanel3.add(dev2_ch4, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 300, -1, -1));

        dev2_ch6.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        dev2_ch6.setText(resourceMap.getString("dev2_ch6.text")); // NOI18N
        dev2_ch6.setName("dev2_ch6"); // NOI18N
        jPanel3.add(dev2_ch6, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 410, -1, -1));

        jLabel23.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel23.setText(resourceMap.getString("jLabel23.text")); // NOI18N
        jLabel23.setName("jLabel23"); // NOI18N
        jPanel3.add(jLabel23, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 250, -1, -1));

        jLabel15.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel15.setText(resourceMap.getString("jLabel15.text")); // NOI18N
        jLabel15.setName("jLabel15"); // NOI18N
        // Total power of device 2, written by update_graphics.
        jPanel3.add(jLabel15, new org.netbeans.lib.awtextra.AbsoluteConstraints(325, 470, 70, -1));

        jLabel17.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel17.setText(resourceMap.getString("jLabel17.text")); // NOI18N
        jLabel17.setName("jLabel17"); // NOI18N
        jPanel3.add(jLabel17, new org.netbeans.lib.awtextra.AbsoluteConstraints(255, 470, -1, -1));

        mainPanel.add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 40, 400, 490));

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("jPanel4.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel4.border.titleFont"))); // NOI18N
        jPanel4.setFont(resourceMap.getFont("jPanel4.font")); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N
        jPanel4.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        dev1_temp.setFont(resourceMap.getFont("dev1_temp.font")); // NOI18N
        dev1_temp.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev1_temp.setText(resourceMap.getString("dev1_temp.text")); // NOI18N
        dev1_temp.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev1_temp.setName("dev1_temp"); // NOI18N
        // Temperature readout for device 1, handed to the container in pelreviaView_init.
        jPanel4.add(dev1_temp, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 460, 40, -1));

        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N
        jPanel4.add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 460, -1, -1));

        dev1_ch1.setFont(resourceMap.getFont("dev1_ch1.font")); // NOI18N
        dev1_ch1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev1_ch1.setText(resourceMap.getString("dev1_ch1.text")); // NOI18N
        dev1_ch1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev1_ch1.setName("dev1_ch1"); // NOI18N
        jPanel4.add(dev1_ch1, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 60, -1, -1));

        dev1_ch3.setFont(resourceMap.getFont("dev1_ch1.font")); // NOI18N
        dev1_ch3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev1_ch3.setText(resourceMap.getString("dev1_ch3.text")); // NOI18N
        dev1_ch3.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev1_ch3.setName("dev1_ch3"); // NOI18N
        jPanel4.add(dev1_ch3, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 170, -1, -1));

        dev1_ch5.setFont(resourceMap.getFont("dev1_ch1.font")); // NOI18N
        dev1_ch5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev1_ch5.setText(resourceMap.getString("dev1_ch5.text")); // NOI18N
        dev1_ch5.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev1_ch5.setName("dev1_ch5"); // NOI18N
        jPanel4.add(dev1_ch5, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 280, -1, -1));

        dev1_ch7.setFont(resourceMap.getFont("dev1_ch1.font")); // NOI18N
        dev1_ch7.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dev1_ch7.setText(resourceMap.getString("dev1_ch7.text")); // NOI18N
        dev1_ch7.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dev1_ch7.setName("dev1_ch7"); // NOI18N
        jPanel4.add(dev1_ch7, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 390, -1, -1));

        jPanel_dev1_ch7.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev1_ch7.setName("jPanel_dev1_ch7"); // NOI18N
        jPanel_dev1_ch7.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev1_ch7MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev1_ch7Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev1_ch7);
        jPanel_dev1_ch7.setLayout(jPanel_dev1_ch7Layout);
        jPanel_dev1_ch7Layout.setHorizontalGroup(
            jPanel_dev1_ch7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev1_ch7Layout.setVerticalGroup(
            jPanel_dev1_ch7Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel4.add(jPanel_dev1_ch7, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 350, -1, 104));

        jPanel_dev1_ch5.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev1_ch5.setName("jPanel_dev1_ch5"); // NOI18N
        jPanel_dev1_ch5.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev1_ch5MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev1_ch5Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev1_ch5);
        jPanel_dev1_ch5.setLayout(jPanel_dev1_ch5Layout);
        jPanel_dev1_ch5Layout.setHorizontalGroup(
            jPanel_dev1_ch5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev1_ch5Layout.setVerticalGroup(
            jPanel_dev1_ch5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel4.add(jPanel_dev1_ch5, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 240, -1, 104));

        jPanel_dev1_ch3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev1_ch3.setName("jPanel_dev1_ch3"); // NOI18N
        jPanel_dev1_ch3.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev1_ch3MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev1_ch3Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev1_ch3);
        jPanel_dev1_ch3.setLayout(jPanel_dev1_ch3Layout);
        jPanel_dev1_ch3Layout.setHorizontalGroup(
            jPanel_dev1_ch3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev1_ch3Layout.setVerticalGroup(
            jPanel_dev1_ch3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel4.add(jPanel_dev1_ch3, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 130, -1, 104));

        jPanel_dev1_ch1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev1_ch1.setName("jPanel_dev1_ch1"); // NOI18N
        jPanel_dev1_ch1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev1_ch1MouseClicked(evt);
            }
        });

        // 226 by 100 inside a 2-pixel etched border; pelreviaView_init derives the plot size
        // and history length from this.
        org.jdesktop.layout.GroupLayout jPanel_dev1_ch1Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev1_ch1);
        jPanel_dev1_ch1.setLayout(jPanel_dev1_ch1Layout);
        jPanel_dev1_ch1Layout.setHorizontalGroup(
            jPanel_dev1_ch1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev1_ch1Layout.setVerticalGroup(
            jPanel_dev1_ch1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        jPanel4.add(jPanel_dev1_ch1, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 20, -1, 104));

        jLabel31.setText(resourceMap.getString("jLabel31.text")); // NOI18N
        jLabel31.setName("jLabel31"); // NOI18N
        jPanel4.add(jLabel31, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, -1, -1));

        jLabel38.setText(resourceMap.getString("jLabel38.text")); // NOI18N
        jLabel38.setName("jLabel38"); // NOI18N
        jPanel4.add(jLabel38, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, -1, -1));

        jLabel37.setText(resourceMap.getString("jLabel37.text")); // NOI18N
        jLabel37.setName("jLabel37"); // NOI18N
        jPanel4.add(jLabel37, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, -1, -1));

        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N
        jPanel4.add(jLabel13, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 390, -1, -1));

        jPanel_dev1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel_dev1.setName("jPanel_dev1"); // NOI18N
        jPanel_dev1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanel_dev1MouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel_dev1Layout = new org.jdesktop.layout.GroupLayout(jPanel_dev1);
        jPanel_dev1.setLayout(jPanel_dev1Layout);
        jPanel_dev1Layout.setHorizontalGroup(
            jPanel_dev1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 226, Short.MAX_VALUE)
        );
        jPanel_dev1Layout.setVerticalGroup(
            jPanel_dev1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
        );

        // The large panel for device 1, placed like jPanel_dev2: interior 226 by 400, shown in
        // place of the four small plots.
        jPanel4.add(jPanel_dev1, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 20, -1, 404));

        jLabel2.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(47, 14));
        jPanel4.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(12, 230, 70, -1));

        jLabel4.setFont(resourceMap.getFont("jLabel6.font")); // NOI18N
        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jLabel4.setName("jLabel4"); // NOI18N
        jPanel4.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 230, 70, -1));

        jLabel_dev1_ch1_unit.setFont(resourceMap.getFont("jLabel_dev1_ch1_unit.font")); // NOI18N
        jLabel_dev1_ch1_unit.setText(resourceMap.getString("jLabel_dev1_ch1_unit.text")); // NOI18N
        jLabel_dev1_ch1_unit.setName("jLabel_dev1_ch1_unit"); // NOI18N
        jPanel4.add(jLabel_dev1_ch1_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 15, -1, -1));

        jLabel_dev1_ch3_unit.setFont(resourceMap.getFont("jLabel_dev1_ch1_unit.font")); // NOI18N
        jLabel_dev1_ch3_unit.setText(resourceMap.getString("jLabel_dev1_ch3_unit.text")); // NOI18N
        jLabel_dev1_ch3_unit.setName("jLabel_dev1_ch3_unit"); // NOI18N
        jPanel4.add(jLabel_dev1_ch3_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 125, -1, -1));

        jLabel_dev1_ch5_unit.setFont(resourceMap.getFont("jLabel_dev1_ch1_unit.font")); // NOI18N
        jLabel_dev1_ch5_unit.setText(resourceMap.getString("jLabel_dev1_ch5_unit.text")); // NOI18N
        jLabel_dev1_ch5_unit.setName("jLabel_dev1_ch5_unit"); // NOI18N
        jPanel4.add(jLabel_dev1_ch5_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 235, -1, -1));

        jLabel_dev1_ch7_unit.setFont(resourceMap.getFont("jLabel_dev1_ch1_unit.font")); // NOI18N
        jLabel_dev1_ch7_unit.setText(resourceMap.getString("jLabel_dev1_ch7_unit.text")); // NOI18N
        jLabel_dev1_ch7_unit.setName("jLabel_dev1_ch7_unit"); // NOI18N
        jPanel4.add(jLabel_dev1_ch7_unit, new org.netbeans.lib.awtextra.AbsoluteConstraints(315, 345, -1, -1));

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N
        jPanel4.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(325, 15, -1, -1));

        dev1_ch0.setText(resourceMap.getString("dev1_ch0.text")); // NOI18N
        dev1_ch0.setName("dev1_ch0"); // NOI18N
        jPanel4.add(dev1_ch0, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 80, -1, -1));

        dev1_ch2.setText(resourceMap.getString("dev1_ch2.text")); // NOI18N
        dev1_ch2.setName("dev1_ch2"); // NOI18N
        jPanel4.add(dev1_ch2, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 190, -1, -1));

        dev1_ch4.setText(resourceMap.getString("dev1_ch4.text")); // NOI18N
        dev1_ch4.setName("dev1_ch4"); // NOI18N
        jPanel4.add(dev1_ch4, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 290, -1, -1));

        dev1_ch6.setText(resourceMap.getString("dev1_ch6.text")); // NOI18N
        dev1_ch6.setName("dev1_ch6"); // NOI18N
        jPanel4.add(dev1_ch6, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 410, -1, -1));

        jLabel22.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel22.setText(resourceMap.getString("jLabel22.text")); // NOI18N
        jLabel22.setName("jLabel22"); // NOI18N
        jPanel4.add(jLabel22, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 250, -1, -1));

        jLabel14.setText(resourceMap.getString("jLabel14.text")); // NOI18N
        jLabel14.setName("jLabel14"); // NOI18N
        // Total power of device 1, written by update_graphics.
        jPanel4.add(jLabel14, new org.netbeans.lib.awtextra.AbsoluteConstraints(325, 470, 70, -1));

        jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
        jLabel16.setName("jLabel16"); // NOI18N
        jPanel4.add(jLabel16, new org.netbeans.lib.awtextra.AbsoluteConstraints(255, 470, -1, -1));

        mainPanel.add(jPanel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 400, 490));

        // Makes mainPanel the content of this FrameView's frame.
        setComponent(mainPanel);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Needs timer1, which exists only after a channel was found; only IOException is caught here.
     */
    private void monitor_startActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_monitor_startActionPerformed
        try{
          timer1.start();
          monitor_start.setEnabled(false);
          monitor_stop.setEnabled(true);
          // Locking the box while running keeps log and the open writer in step until Stop.
          jCheckBox1.setEnabled(false);
          if(jCheckBox1.isSelected()){
            // A relative path, so the file lands in the process's working directory; FileWriter
            // truncates any earlier log of that name.
            file =  new File("./ltc2978.log");
            filewrite =  new FileWriter(file);
            // A plain text line comes before the CSV header, so a reader of the file must skip one
            // line. The column order matches the order in which drt writes element 0 of each
            // history.
            filewrite.write("Start logging the results\n");
            filewrite.write("device1_ch1,device1_ch3,device1_ch5,device1_ch7,device2_ch1,device2_ch3,device2_ch5,device2_ch7\n");

          }
        }
        catch (IOException ex) {
                Logger.getLogger(pelreviaView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_monitor_startActionPerformed

    /**
     * Stopping timer1 prevents new passes; a pass drt has already begun runs to completion.
     */
    private void monitor_stopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_monitor_stopActionPerformed
        try{
          timer1.stop();
          monitor_start.setEnabled(true);
          monitor_stop.setEnabled(false);
          jCheckBox1.setEnabled(true);

          if(jCheckBox1.isSelected()){
            // Blocks the event thread for one second before closing, which leaves time for a pass
            // drt has already begun to finish its write.
            Thread.sleep(1000);
            filewrite.close();

          }
        }
        catch(Exception ex){
        Logger.getLogger(pelreviaView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_monitor_stopActionPerformed

    /**
     * Maps the speed choice to the timer delay in milliseconds: Fast 1, Medium 2000, Slow 6000.
     * timer1 exists only after initializeGUI has run with a connected channel; a choice made
     * before that sets only speed_val.
     */
    private void jComboBox2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox2ActionPerformed
        switch(jComboBox2.getSelectedIndex()){
            case 0: speed_val = 1;break;
            case 1: speed_val = 2000;break;
            case 2: speed_val = 6000;break;
        }
        // setDelay applies to the ticks after this one on a running timer.
        if(timer1!=null)
          timer1.setDelay(speed_val);
    }//GEN-LAST:event_jComboBox2ActionPerformed

    /**
     * Each small-panel click passes its channel number; set_ch1_display and set_ch2_display only
     * act on the values 1, 3, 5 and 7.
     */
    private void jPanel_dev1_ch1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev1_ch1MouseClicked
        set_ch1_display(1);
    }//GEN-LAST:event_jPanel_dev1_ch1MouseClicked

    /**
     * Returns the enlarged plot to its small panel. It shows the four small plots again, hides the
     * large view, then resizes and re-parents the drawing panel of the channel recorded in
     * previous_dev1_ch.
     */
    private void jPanel_dev1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev1MouseClicked
        enable_display_ch1();
        jLabel2.setVisible(false);
        jLabel4.setVisible(false);
        jLabel8.setVisible(false);
        jPanel_dev1.setVisible(false);
        jLabel22.setVisible(false);

        // previous_dev1_ch is not cleared here, so update_graphics keeps copying that channel's
        // text into the hidden large labels until another channel is enlarged.
        switch(previous_dev1_ch){
            case 1:
                   max_plot_dev1_ch1_x = jPanel_dev1_ch1.getWidth()-4;
                   max_plot_dev1_ch1_y = jPanel_dev1_ch1.getHeight()-4;
                   jPanelx_dev1_ch1.setBounds(2, 2, max_plot_dev1_ch1_x, max_plot_dev1_ch1_y);
                   // add removes the drawing panel from jPanel_dev1, because a component has only
                   // one parent.
                   jPanel_dev1_ch1.add(jPanelx_dev1_ch1);
                   // Reverses the divide-by-4 of enlarging for a panel four times shorter: 4 in
                   // the large view becomes 16. A scale below 4 is kept, and paint's auto-range
                   // doubles it again if the peak no longer fits in 90 pixels.
                   if(scalar_val_dev1_ch1>=4){
                     scalar_val_dev1_ch1 = scalar_val_dev1_ch1*4;
                   }
                   break;
            case 3:
                   max_plot_dev1_ch3_x = jPanel_dev1_ch3.getWidth()-4;
                   max_plot_dev1_ch3_y = jPanel_dev1_ch3.getHeight()-4;
                   jPanelx_dev1_ch3.setBounds(2, 2, max_plot_dev1_ch3_x, max_plot_dev1_ch3_y);
                   jPanel_dev1_ch3.add(jPanelx_dev1_ch3);
                   if(scalar_val_dev1_ch3>=4){
                     scalar_val_dev1_ch3 = scalar_val_dev1_ch3*4;
                   }
                   break;
            case 5:
                   max_plot_dev1_ch5_x = jPanel_dev1_ch3.getWidth()-4;
                   max_plot_dev1_ch5_y = jPanel_dev1_ch3.getHeight()-4;
                   jPanelx_dev1_ch5.setBounds(2, 2, max_plot_dev1_ch5_x, max_plot_dev1_ch5_y);
                   jPanel_dev1_ch5.add(jPanelx_dev1_ch5);
                   if(scalar_val_dev1_ch5>=4){
                     scalar_val_dev1_ch5 = scalar_val_dev1_ch5*4;
                   }
                   break;
            case 7:
                   max_plot_dev1_ch7_x = jPanel_dev1_ch3.getWidth()-4;
                   max_plot_dev1_ch7_y = jPanel_dev1_ch3.getHeight()-4;
                   jPanelx_dev1_ch7.setBounds(2, 2, max_plot_dev1_ch7_x, max_plot_dev1_ch7_y);
                   jPanel_dev1_ch7.add(jPanelx_dev1_ch7);
                   if(scalar_val_dev1_ch7>=4){
                     scalar_val_dev1_ch7 = scalar_val_dev1_ch7*4;
                   }
                   break;
        }
    }//GEN-LAST:event_jPanel_dev1MouseClicked

    private void jPanel_dev1_ch3MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev1_ch3MouseClicked
        set_ch1_display(3);
    }//GEN-LAST:event_jPanel_dev1_ch3MouseClicked

    private void jPanel_dev1_ch5MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev1_ch5MouseClicked
        set_ch1_display(5);
    }//GEN-LAST:event_jPanel_dev1_ch5MouseClicked

    private void jPanel_dev1_ch7MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev1_ch7MouseClicked
        set_ch1_display(7);
    }//GEN-LAST:event_jPanel_dev1_ch7MouseClicked

    private void jPanel_dev2_ch1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev2_ch1MouseClicked
        set_ch2_display(1);
    }//GEN-LAST:event_jPanel_dev2_ch1MouseClicked

    private void jPanel_dev2_ch3MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev2_ch3MouseClicked
        set_ch2_display(3);
    }//GEN-LAST:event_jPanel_dev2_ch3MouseClicked

    private void jPanel_dev2_ch5MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev2_ch5MouseClicked
        set_ch2_display(5);
    }//GEN-LAST:event_jPanel_dev2_ch5MouseClicked

    private void jPanel_dev2_ch7MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev2_ch7MouseClicked
        set_ch2_display(7);
    }//GEN-LAST:event_jPanel_dev2_ch7MouseClicked

    private void jPanel_dev2MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jPanel_dev2MouseClicked
        enable_display_ch2();
        jPanel_dev2.setVisible(false);
        jLabel5.setVisible(false);
        jLabel6.setVisible(false);
        jLabel12.setVisible(false);
        jLabel23.setVisible(false);

        switch(previous_dev2_ch){
            case 1:
                   max_plot_dev2_ch1_x = jPanel_dev2_ch1.getWidth()-4;
                   max_plot_dev2_ch1_y = jPanel_dev2_ch1.getHeight()-4;
                   jPanelx_dev2_ch1.setBounds(2, 2, max_plot_dev2_ch1_x, max_plot_dev2_ch1_y);
                   jPanel_dev2_ch1.add(jPanelx_dev2_ch1);
                   if(scalar_val_dev2_ch1>=4){
                     scalar_val_dev2_ch1 = scalar_val_dev2_ch1*4;
                   }
                   break;
            case 3:
                   max_plot_dev2_ch3_x = jPanel_dev2_ch3.getWidth()-4;
                   max_plot_dev2_ch3_y = jPanel_dev2_ch3.getHeight()-4;
                   jPanelx_dev2_ch3.setBounds(2, 2, max_plot_dev2_ch3_x, max_plot_dev2_ch3_y);
                   jPanel_dev2_ch3.add(jPanelx_dev2_ch3);
                   if(scalar_val_dev2_ch3>=4){
                     scalar_val_dev2_ch3 = scalar_val_dev2_ch3*4;
                   }
                   break;
            case 5:
                   max_plot_dev2_ch5_x = jPanel_dev2_ch3.getWidth()-4;
                   max_plot_dev2_ch5_y = jPanel_dev2_ch3.getHeight()-4;
                   jPanelx_dev2_ch5.setBounds(2, 2, max_plot_dev2_ch5_x, max_plot_dev2_ch5_y);
                   jPanel_dev2_ch5.add(jPanelx_dev2_ch5);
                   if(scalar_val_dev2_ch5>=4){
                     scalar_val_dev2_ch5 = scalar_val_dev2_ch5*4;
                   }
                   break;
            case 7:
                   max_plot_dev2_ch7_x = jPanel_dev2_ch3.getWidth()-4;
                   max_plot_dev2_ch7_y = jPanel_dev2_ch3.getHeight()-4;
                   jPanelx_dev2_ch7.setBounds(2, 2, max_plot_dev2_ch7_x, max_plot_dev2_ch7_y);
                   jPanel_dev2_ch7.add(jPanelx_dev2_ch7);
                   if(scalar_val_dev2_ch7>=4){
                     scalar_val_dev2_ch7 = scalar_val_dev2_ch7*4;
                   }
                   break;
        }
    }//GEN-LAST:event_jPanel_dev2MouseClicked

    /**
     * Sets only the flag; Start opens the file and drt writes to it while log is true.
     */
    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox1ActionPerformed
        if(jCheckBox1.isSelected()){
          log = true;
        }
        else{
          log = false;
        }
    }//GEN-LAST:event_jCheckBox1ActionPerformed

    /**
     * Enlarges one device-1 channel. It hides every small plot and its labels, sizes the chosen
     * drawing panel to the large panel's interior, moves it there, records the channel and fills
     * the large view's labels from that channel's small-view labels. A value other than 1, 3, 5 or
     * 7 hides the small view and shows an empty large panel.
     */
    private void set_ch1_display(int ch){
      disable_display_ch1();
      switch(ch) {
        case 1:    max_plot_dev1_ch1_x = jPanel_dev1.getWidth()-4;
                   max_plot_dev1_ch1_y = jPanel_dev1.getHeight()-4;
                   jPanelx_dev1_ch1.setBounds(2, 2, max_plot_dev1_ch1_x, max_plot_dev1_ch1_y);
                   // Adding to jPanel_dev1 takes the drawing panel out of its small panel, so only
                   // one of the two ever shows it.
                   jPanel_dev1.add(jPanelx_dev1_ch1);
                   previous_dev1_ch = 1;
                   // The large plot is four times as tall, so the scale is divided by 4 to keep
                   // the same full scale: 8 becomes 2, and 800mA over 100 pixels stays 800mA over
                   // 400. Below 4 it is left alone, since integer division would give 0.
                   if(scalar_val_dev1_ch1>=4){
                     scalar_val_dev1_ch1 = scalar_val_dev1_ch1/4;
                   }
                   // Copies name, current value, unit (full scale) and voltage text;
                   // update_graphics then refreshes value, unit and voltage on every pass.
                   jLabel2.setText(jLabel31.getText());
                   jLabel4.setText(dev1_ch1.getText());
                   jLabel8.setText(jLabel_dev1_ch1_unit.getText());
                   jLabel22.setText(dev1_ch0.getText());
                   break;
          case 3:  max_plot_dev1_ch3_x = jPanel_dev1.getWidth()-4;
                   max_plot_dev1_ch3_y = jPanel_dev1.getHeight()-4;
                   jPanelx_dev1_ch3.setBounds(2, 2, max_plot_dev1_ch3_x, max_plot_dev1_ch3_y);
                   jPanel_dev1.add(jPanelx_dev1_ch3);
                   previous_dev1_ch = 3;
                   if(scalar_val_dev1_ch3>=4){
                     scalar_val_dev1_ch3 = scalar_val_dev1_ch3/4;
                   }
                   jLabel2.setText(jLabel38.getText());
                   jLabel4.setText(dev1_ch3.getText());
                   jLabel8.setText(jLabel_dev1_ch3_unit.getText());
                   jLabel22.setText(dev1_ch2.getText());
                   break;
          case 5:  max_plot_dev1_ch5_x = jPanel_dev1.getWidth()-4;
                   max_plot_dev1_ch5_y = jPanel_dev1.getHeight()-4;
                   jPanelx_dev1_ch5.setBounds(2, 2, max_plot_dev1_ch5_x, max_plot_dev1_ch5_y);
                   jPanel_dev1.add(jPanelx_dev1_ch5);
                   previous_dev1_ch = 5;
                   if(scalar_val_dev1_ch5>=4){
                     scalar_val_dev1_ch5 = scalar_val_dev1_ch5/4;
                   }
                   jLabel2.setText(jLabel37.getText());
                   jLabel4.setText(dev1_ch5.getText());
                   jLabel8.setText(jLabel_dev1_ch5_unit.getText());
                   jLabel22.setText(dev1_ch4.getText());
                   break;
          case 7:  max_plot_dev1_ch7_x = jPanel_dev1.getWidth()-4;
                   max_plot_dev1_ch7_y = jPanel_dev1.getHeight()-4;
                   jPanelx_dev1_ch7.setBounds(2, 2, max_plot_dev1_ch7_x, max_plot_dev1_ch7_y);
                   jPanel_dev1.add(jPanelx_dev1_ch7);
                   previous_dev1_ch = 7;
                   if(scalar_val_dev1_ch7>=4){
                     scalar_val_dev1_ch7 = scalar_val_dev1_ch7/4;
                   }
                   jLabel2.setText(jLabel13.getText());
                   jLabel4.setText(dev1_ch7.getText());
                   jLabel8.setText(jLabel_dev1_ch7_unit.getText());
                   jLabel22.setText(dev1_ch6.getText());
                   break;
      }
      // The large view is shown for any value of ch, after its labels have been filled.
      jLabel2.setVisible(true);
      jLabel4.setVisible(true);
      jLabel8.setVisible(true);
      jPanel_dev1.setVisible(true);
      jLabel22.setVisible(true);
    }

    /**
     * Device-2 version of set_ch1_display, using jPanel_dev2 and the labels jLabel5, jLabel6,
     * jLabel12 and jLabel23, with the same divide-by-4 rule for the scale.
     */
    private void set_ch2_display(int ch){
      disable_display_ch2();
      switch(ch){
          case 1:  max_plot_dev2_ch1_x = jPanel_dev2.getWidth()-4;
                   max_plot_dev2_ch1_y = jPanel_dev2.getHeight()-4;
                   jPanelx_dev2_ch1.setBounds(2, 2, max_plot_dev2_ch1_x, max_plot_dev2_ch1_y);
                   jPanel_dev2.add(jPanelx_dev2_ch1);
                   previous_dev2_ch = 1;
                   if(scalar_val_dev2_ch1>=4){
                     scalar_val_dev2_ch1 = scalar_val_dev2_ch1/4;
                   }
                   jLabel5.setText(jLabel7.getText());
                   jLabel6.setText(dev2_ch1.getText());
                   jLabel12.setText(jLabel_dev2_ch1_unit.getText());
                   jLabel23.setText(dev2_ch0.getText());
                   break;
          case 3:  max_plot_dev2_ch3_x = jPanel_dev2.getWidth()-4;
                   max_plot_dev2_ch3_y = jPanel_dev2.getHeight()-4;
                   jPanelx_dev2_ch3.setBounds(2, 2, max_plot_dev2_ch3_x, max_plot_dev2_ch3_y);
                   jPanel_dev2.add(jPanelx_dev2_ch3);
                   previous_dev2_ch = 3;
                   if(scalar_val_dev2_ch3>=4){
                     scalar_val_dev2_ch3 = scalar_val_dev2_ch3/4;
                   }
                   jLabel5.setText(jLabel3.getText());
                   jLabel6.setText(dev2_ch3.getText());
                   jLabel12.setText(jLabel_dev2_ch3_unit.getText());
                   jLabel23.setText(dev2_ch2.getText());
                   break;
          case 5:  max_plot_dev2_ch5_x = jPanel_dev2.getWidth()-4;
                   max_plot_dev2_ch5_y = jPanel_dev2.getHeight()-4;
                   jPanelx_dev2_ch5.setBounds(2, 2, max_plot_dev2_ch5_x, max_plot_dev2_ch5_y);
                   jPanel_dev2.add(jPanelx_dev2_ch5);
                   previous_dev2_ch = 5;
                   if(scalar_val_dev2_ch5>=4){
                     scalar_val_dev2_ch5 = scalar_val_dev2_ch5/4;
                   }
                   jLabel5.setText(jLabel1.getText());
                   jLabel6.setText(dev2_ch5.getText());
                   jLabel12.setText(jLabel_dev2_ch5_unit.getText());
                   jLabel23.setText(dev2_ch4.getText());
                   break;
          case 7:  max_plot_dev2_ch7_x = jPanel_dev2.getWidth()-4;
                   max_plot_dev2_ch7_y = jPanel_dev2.getHeight()-4;
                   jPanelx_dev2_ch7.setBounds(2, 2, max_plot_dev2_ch7_x, max_plot_dev2_ch7_y);
                   jPanel_dev2.add(jPanelx_dev2_ch7);
                   previous_dev2_ch = 7;
                   if(scalar_val_dev2_ch7>=4){
                     scalar_val_dev2_ch7 = scalar_val_dev2_ch7/4;
                   }
                   jLabel5.setText(jLabel9.getText());
                   jLabel6.setText(dev2_ch7.getText());
                   jLabel12.setText(jLabel_dev2_ch7_unit.getText());
                   jLabel23.setText(dev2_ch6.getText());
                   break;
      }
      jPanel_dev2.setVisible(true);
      jLabel5.setVisible(true);
      jLabel6.setVisible(true);
      jLabel12.setVisible(true);
      jLabel23.setVisible(true);
    }

    /**
     * Only sel 0 changes anything, setting 0x66 and 0x0. The change reaches the device only if it
     * is made before jtagSelectThread passes the addresses to the controller.
     */
    public void set_address(int sel){
      if(sel==0){dev_address = 0x66;sopc_address=0x0;}
    }

    /**
     * Closes the log writer, if one was opened.
     */
    private void close_log(){
      // Called from window closing and from drt after a read failure. filewrite is not set to
      // null, so the next Start replaces it with a new writer.
      try{
        if(filewrite!=null)
          filewrite.close();
      }
      catch(IOException ex){
        Logger.getLogger(pelreviaView.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    /**
     * Hides the four small plots of device 1 with their value, voltage, name and unit labels;
     * enable_display_ch1 shows exactly the same set.
     */
    private void disable_display_ch1(){
      jPanel_dev1_ch1.setVisible(false);
      jPanel_dev1_ch3.setVisible(false);
      jPanel_dev1_ch5.setVisible(false);
      jPanel_dev1_ch7.setVisible(false);
      dev1_ch1.setVisible(false);
      dev1_ch3.setVisible(false);
      dev1_ch5.setVisible(false);
      dev1_ch7.setVisible(false);
      dev1_ch0.setVisible(false);
      dev1_ch2.setVisible(false);
      dev1_ch4.setVisible(false);
      dev1_ch6.setVisible(false);
      jLabel31.setVisible(false);
      jLabel38.setVisible(false);
      jLabel37.setVisible(false);
      jLabel13.setVisible(false);
      jLabel_dev1_ch1_unit.setVisible(false);
      jLabel_dev1_ch3_unit.setVisible(false);
      jLabel_dev1_ch5_unit.setVisible(false);
      jLabel_dev1_ch7_unit.setVisible(false);
    }

    private void enable_display_ch1(){
      jPanel_dev1_ch1.setVisible(true);
      jPanel_dev1_ch3.setVisible(true);
      jPanel_dev1_ch5.setVisible(true);
      jPanel_dev1_ch7.setVisible(true);
      dev1_ch1.setVisible(true);
      dev1_ch3.setVisible(true);
      dev1_ch5.setVisible(true);
      dev1_ch7.setVisible(true);
      dev1_ch0.setVisible(true);
      dev1_ch2.setVisible(true);
      dev1_ch4.setVisible(true);
      dev1_ch6.setVisible(true);
      jLabel31.setVisible(true);
      jLabel38.setVisible(true);
      jLabel37.setVisible(true);
      jLabel13.setVisible(true);
      jLabel_dev1_ch1_unit.setVisible(true);
      jLabel_dev1_ch3_unit.setVisible(true);
      jLabel_dev1_ch5_unit.setVisible(true);
      jLabel_dev1_ch7_unit.setVisible(true);
    }

    /**
     * Device-2 version of disable_display_ch1, covering the same kinds of components in jPanel3.
     */
    private void disable_display_ch2(){
      jPanel_dev2_ch1.setVisible(false);
      jPanel_dev2_ch3.setVisible(false);
      jPanel_dev2_ch5.setVisible(false);
      jPanel_dev2_ch7.setVisible(false);
      dev2_ch1.setVisible(false);
      dev2_ch3.setVisible(false);
      dev2_ch5.setVisible(false);
      dev2_ch7.setVisible(false);
      dev2_ch0.setVisible(false);
      dev2_ch2.setVisible(false);
      dev2_ch4.setVisible(false);
      dev2_ch6.setVisible(false);
      jLabel7.setVisible(false);
      jLabel3.setVisible(false);
      jLabel1.setVisible(false);
      jLabel9.setVisible(false);
      jLabel_dev2_ch1_unit.setVisible(false);
      jLabel_dev2_ch3_unit.setVisible(false);
      jLabel_dev2_ch5_unit.setVisible(false);
      jLabel_dev2_ch7_unit.setVisible(false);
    }

    private void enable_display_ch2(){
      jPanel_dev2_ch1.setVisible(true);
      jPanel_dev2_ch3.setVisible(true);
      jPanel_dev2_ch5.setVisible(true);
      jPanel_dev2_ch7.setVisible(true);
      dev2_ch1.setVisible(true);
      dev2_ch3.setVisible(true);
      dev2_ch5.setVisible(true);
      dev2_ch7.setVisible(true);
      dev2_ch0.setVisible(true);
      dev2_ch2.setVisible(true);
      dev2_ch4.setVisible(true);
      dev2_ch6.setVisible(true);
      jLabel7.setVisible(true);
      jLabel3.setVisible(true);
      jLabel1.setVisible(true);
      jLabel9.setVisible(true);
      jLabel_dev2_ch1_unit.setVisible(true);
      jLabel_dev2_ch3_unit.setVisible(true);
      jLabel_dev2_ch5_unit.setVisible(true);
      jLabel_dev2_ch7_unit.setVisible(true);
    }

     /**
      * Called by jtagSelectThread once a channel is found. timer1 is created stopped with a 1500
      * ms delay, and the combo's delay applies only after its next change.
      */
     public void initializeGUI() {

        // Without a channel no timer is made, so Start has nothing to start.
        if(vj_inf==null)
        {
            String st=jTextArea1.getText();
            jTextArea1.setText(st+"Please check system\r\n and restart program");
            return;
        }
        // This TimerAction is local, so the act field is not the listener that timer1 calls.
        TimerAction act = new TimerAction();
        timer1 = new Timer(1500,act);
    }

    //---------------------------------------------------------
    //-- timer program start

    class TimerAction implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            // Mode 0 leaves sampling to drt. get_data is raised here, and drt clears it after
            // running one pass. Any other value samples directly on the Swing timer thread.
            if(use_thread_or_time==0){
              get_data = 1;
              drt.isAlive();
            }
            else{
              // Same shift as in drt. This branch reads and repaints but writes no log line, even
              // with log set.
              for(int i=(max_plot_x-1);i>0;i--)
              {
                data_dev1_ch1[i] = data_dev1_ch1[i-1];
                data_dev1_ch3[i] = data_dev1_ch3[i-1];
                data_dev1_ch5[i] = data_dev1_ch5[i-1];
                data_dev1_ch7[i] = data_dev1_ch7[i-1];

                data_dev2_ch1[i] = data_dev2_ch1[i-1];
                data_dev2_ch3[i] = data_dev2_ch3[i-1];
                data_dev2_ch5[i] = data_dev2_ch5[i-1];
                data_dev2_ch7[i] = data_dev2_ch7[i-1];
              }
              // A failed read is only logged; the tick still repaints with the shifted histories.
              try{i2c_cont.read_2978();}
              catch(Exception ex)
              {
                Logger.getLogger(pelreviaView.class.getName()).log(Level.SEVERE, null, ex);
              }
              update_graphics();
            }
        }
    }


    /**
     * Background sampler. It checks loop and get_data continuously without sleeping, and it runs
     * one full pass each time get_data becomes 1.
     */
    public class dataReadThread extends Thread {
        /**
         * Set to 0 by window closing. It is checked only after the inner loop ends, so a pass in
         * progress always completes.
         */
        public int loop = 1;

        public void run() {
            while (loop == 1){
              while(get_data==1){
                // Descending copy, so each slot is read before it is overwritten. For 226 samples,
                // 225 moves run from data[224]→data[225] down to data[0]→data[1]; the value at 225
                // is lost, and data[0] is unchanged until read_2978 runs. An ascending copy would
                // spread data[0] into every slot.
                for(int i=(max_plot_x-1);i>0;i--)
                {
                  data_dev1_ch1[i] = data_dev1_ch1[i-1];
                  data_dev1_ch3[i] = data_dev1_ch3[i-1];
                  data_dev1_ch5[i] = data_dev1_ch5[i-1];
                  data_dev1_ch7[i] = data_dev1_ch7[i-1];

                  data_dev2_ch1[i] = data_dev2_ch1[i-1];
                  data_dev2_ch3[i] = data_dev2_ch3[i-1];
                  data_dev2_ch5[i] = data_dev2_ch5[i-1];
                  data_dev2_ch7[i] = data_dev2_ch7[i-1];
                }
                // On a read failure, monitoring is stopped from this thread: the timer halts, the
                // log writer is closed and Start is enabled again. The inner loop still continues
                // for as long as get_data stays 1.
                try{i2c_cont.read_2978();}
                catch(Exception ex)
                {
                  // These calls reset the buttons as Stop does, but the logging checkbox stays
                  // disabled.
                  monitor_stop.setEnabled(false);
                  monitor_start.setEnabled(true);
                  timer1.stop();
                  close_log();
                  Logger.getLogger(pelreviaView.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Writes element 0 of each history in header order, one line per pass. log and
                // filewrite are set together by the checkbox and Start.
                if(log){
                  try{
                    String str=null;
                    str = data_dev1_ch1[0] + "," + data_dev1_ch3[0]+"," +data_dev1_ch5[0]+"," +data_dev1_ch7[0]+","+
                          data_dev2_ch1[0] + "," + data_dev2_ch3[0]+"," +data_dev2_ch5[0]+"," +data_dev2_ch7[0]+"\n";
                    filewrite.write(str);
                  }
                  catch (IOException ex) {
                          Logger.getLogger(pelreviaView.class.getName()).log(Level.SEVERE, null, ex);
                  }
                }

                update_graphics();
                // One pass per timer tick; the next tick raises get_data again.
                get_data = 0;
              }
            }
        }

    }

    /**
     * Refreshes the large-view text for each device's enlarged channel, then the two total-power
     * labels, then every plot panel. drt or TimerAction calls it once per pass.
     */
    private void update_graphics(){
      switch(previous_dev1_ch){
        case 1: jLabel4.setText(dev1_ch1.getText());
                jLabel8.setText(jLabel_dev1_ch1_unit.getText());
                jLabel22.setText(dev1_ch0.getText());
                break;
        case 3: jLabel4.setText(dev1_ch3.getText());
                jLabel8.setText(jLabel_dev1_ch3_unit.getText());
                jLabel22.setText(dev1_ch2.getText());
                break;
        case 5: jLabel4.setText(dev1_ch5.getText());
                jLabel8.setText(jLabel_dev1_ch5_unit.getText());
                jLabel22.setText(dev1_ch4.getText());
                break;
        case 7: jLabel4.setText(dev1_ch7.getText());
                jLabel8.setText(jLabel_dev1_ch7_unit.getText());
                jLabel22.setText(dev1_ch6.getText());
                break;
      }
      switch(previous_dev2_ch){
        case 1: jLabel6.setText(dev2_ch1.getText());
                jLabel12.setText(jLabel_dev2_ch1_unit.getText());
                jLabel23.setText(dev2_ch0.getText());
                break;
        case 3: jLabel6.setText(dev2_ch3.getText());
                jLabel12.setText(jLabel_dev2_ch3_unit.getText());
                jLabel23.setText(dev2_ch2.getText());
                break;
        case 5: jLabel6.setText(dev2_ch5.getText());
                jLabel12.setText(jLabel_dev2_ch5_unit.getText());
                jLabel23.setText(dev2_ch4.getText());
                break;
        case 7: jLabel6.setText(dev2_ch7.getText());
                jLabel12.setText(jLabel_dev2_ch7_unit.getText());
                jLabel23.setText(dev2_ch6.getText());
                break;
      }

      // %5.2f gives two decimals and a minimum width of 5: 3.14159 shows as " 3.14mW" and 1234.5
      // as "1234.50mW".
      jLabel14.setText(String.format("%5.2fmW",c5SoC_container.total_power_dev1));
      jLabel15.setText(String.format("%5.2fmW",c5SoC_container.total_power_dev2));

    // updateUI reinstalls each panel's look-and-feel delegate, which revalidates and repaints it.
    // Both the drawing panel and its holder are refreshed.
    jPanelx_dev1_ch1.updateUI();
    jPanel_dev1_ch1.updateUI();

    jPanelx_dev1_ch3.updateUI();
    jPanel_dev1_ch3.updateUI();

    jPanelx_dev1_ch5.updateUI();
    jPanel_dev1_ch5.updateUI();

    jPanelx_dev1_ch7.updateUI();
    jPanel_dev1_ch7.updateUI();

    jPanelx_dev2_ch1.updateUI();
    jPanel_dev2_ch1.updateUI();

    jPanelx_dev2_ch3.updateUI();
    jPanel_dev2_ch3.updateUI();

    jPanelx_dev2_ch5.updateUI();
    jPanel_dev2_ch5.updateUI();

    jPanelx_dev2_ch7.updateUI();
    jPanel_dev2_ch7.updateUI();

    // The large panels are refreshed too, whether or not they are showing.
    jPanel_dev1.updateUI();
    jPanel_dev2.updateUI();

    }

    /**
     * One connection attempt per firing of timer0. Each firing creates a fresh jtagSelectThread
     * and sets the wait cursor, which that thread resets, and stops timer0 so it does not fire
     * again.
     */
    class BootConnect implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
          jtagSelectThread tr = new jtagSelectThread();
          getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          tr.start();
          timer0.stop();
        }
    }


    /**
     * Connects to the board. It opens the JTAG selection near the frame, finds the device, stores
     * the channel and creates timer1, then initializes i2c_cont and checks the system ID before
     * reading the version.
     */
    public class jtagSelectThread extends Thread {
        public jtagSelectThread() {
        }

        public void run() {

            IJtagChannel m = null;
            String st;
            String str = "";
            JtagSelect js = new JtagSelect();
            try {
                Point p = getFrame().getLocation();
                // The selection UI opens 20 pixels right of and below the frame's top-left corner.
                js.setPosition(p.x+20, p.y+20);
                js.autoDetect(target_deviceID);
                m = js.serachVJ_direct("0x020A40DD","1");
            } catch (Exception ex) {
                str = jTextArea1.getText();
                str += ex+"\n\r";
                jTextArea1.setText(str);
                getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            // When no channel is returned, vj_inf keeps its previous value and the steps below
            // still run with it.
            if (m != null) {
                vj_inf = m;
                jTextArea1.setText("Connected to the target");
                initializeGUI();
            }

            // From here on, i2c_cont and this view share the container and the arrays used by
            // every sampling pass.
            i2c_cont.OpenCoresI2C_ctonroller_init(vj_inf,dev_address,sopc_address,c5SoC_container);
              // check the system id
              int ret=i2c_cont.read_sys_id(sys_id_addr);
              // Any value other than 0xAC85 counts as the wrong target: the channel and controller
              // are dropped, and timer1, if already created, is left in place.
              if (sys_id != ret)
              {
                  st=jTextArea1.getText();
                  jTextArea1.setText(st+"Could not find the target system");

                  vj_inf=null;
                  i2c_cont=null;
                  getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                  return;
              }

            // The version word is shown after a leading space in jLabel20; 7 appears as " 7".
            max_ver = i2c_cont.read_sys_id(max_ver_addr);
            jLabel20.setText(" "+max_ver);
            getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JLabel dev1_ch0;
    public javax.swing.JLabel dev1_ch1;
    public javax.swing.JLabel dev1_ch2;
    public javax.swing.JLabel dev1_ch3;
    public javax.swing.JLabel dev1_ch4;
    public javax.swing.JLabel dev1_ch5;
    public javax.swing.JLabel dev1_ch6;
    public javax.swing.JLabel dev1_ch7;
    public javax.swing.JLabel dev1_temp;
    public javax.swing.JLabel dev2_ch0;
    public javax.swing.JLabel dev2_ch1;
    public javax.swing.JLabel dev2_ch2;
    public javax.swing.JLabel dev2_ch3;
    public javax.swing.JLabel dev2_ch4;
    public javax.swing.JLabel dev2_ch5;
    public javax.swing.JLabel dev2_ch6;
    public javax.swing.JLabel dev2_ch7;
    public javax.swing.JLabel dev2_temp;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JComboBox<String> jComboBox2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel30;
    private javax.swing.JLabel jLabel31;
    private javax.swing.JLabel jLabel37;
    private javax.swing.JLabel jLabel38;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    public javax.swing.JLabel jLabel_dev1_ch1_unit;
    public javax.swing.JLabel jLabel_dev1_ch3_unit;
    public javax.swing.JLabel jLabel_dev1_ch5_unit;
    public javax.swing.JLabel jLabel_dev1_ch7_unit;
    private javax.swing.JLabel jLabel_dev2_ch1_unit;
    private javax.swing.JLabel jLabel_dev2_ch3_unit;
    private javax.swing.JLabel jLabel_dev2_ch5_unit;
    private javax.swing.JLabel jLabel_dev2_ch7_unit;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    public javax.swing.JPanel jPanel_dev1;
    public javax.swing.JPanel jPanel_dev1_ch1;
    public javax.swing.JPanel jPanel_dev1_ch3;
    public javax.swing.JPanel jPanel_dev1_ch5;
    public javax.swing.JPanel jPanel_dev1_ch7;
    public javax.swing.JPanel jPanel_dev2;
    public javax.swing.JPanel jPanel_dev2_ch1;
    public javax.swing.JPanel jPanel_dev2_ch3;
    public javax.swing.JPanel jPanel_dev2_ch5;
    public javax.swing.JPanel jPanel_dev2_ch7;
    private javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JTextArea jTextArea1;
    private javax.swing.JPanel mainPanel;
    public javax.swing.JButton monitor_start;
    public javax.swing.JButton monitor_stop;
    // End of variables declaration//GEN-END:variables
    public javax.swing.JPanel jPanelx_dev1_ch1;
    public javax.swing.JPanel jPanelx_dev1_ch3;
    public javax.swing.JPanel jPanelx_dev1_ch5;
    public javax.swing.JPanel jPanelx_dev1_ch7;
    public javax.swing.JPanel jPanelx_dev2_ch1;
    public javax.swing.JPanel jPanelx_dev2_ch3;
    public javax.swing.JPanel jPanelx_dev2_ch5;
    public javax.swing.JPanel jPanelx_dev2_ch7;

    public ISystemNode[] nodelist;
    public int blaster_count;
    public int bl_sel;

    public ISystemFilesystem fs;
}
