/*
 * Tests of the transceiver services, built on DesignsTest's project with a generated system file.
 * In that file a master reaches the PHY, the pattern generator and the checker, and the
 * generator's and checker's streams loop through the PHY. Some tests run a Tcl script in a console
 * of their own through DesignsTest.run and check only its printed output. The others share one
 * debug link, which link() finds after loading the design into DesktopTest's desktop. They open
 * that link on the console's task thread, then drive the auto sweep, the error rate and the
 * toolkit GUI with it.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.internal.AutoSweepControllerPMAAnalog;
import com.torrazo.systemconsole.transceivers.internal.ChannelManager;
import com.torrazo.systemconsole.transceivers.internal.DeviceFamily;
import com.torrazo.systemconsole.transceivers.internal.EyeMonitorModel;
import com.torrazo.systemconsole.transceivers.internal.EyeSweepPanel;
import com.torrazo.systemconsole.transceivers.internal.LinkTableModel;
import com.torrazo.systemconsole.transceivers.internal.TransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.internal.TransceiverChannelTX;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The transceiver services, their auto sweep and the toolkit tool on a design whose PHY, pattern
 * generator and checker sit behind the stand-in's master at the addresses the stand-in keeps them.
 */
public class TransceiversTest
{
   /**
    * Null until link() first finds the design's debug link. After that every desktop test reuses
    * it.
    */
   static ITransceiverDebugLink link;

   /**
    * XML for a memory-mapped slave interface whose address span is given in bytes.
    */
   static String slave(String name, int span)
   {
      return "<interface name=\"" + name + "\" kind=\"avalon_slave\"><type>avalon</type><isStart>false</isStart>"
         + "<parameter name=\"addressSpan\"><value>" + span + "</value></parameter></interface>\n";
   }

   /**
    * XML for a streaming interface. start is true on the source side and false on the sink side.
    */
   static String stream(String name, boolean start)
   {
      return "<interface name=\"" + name + "\" kind=\"avalon_streaming\"><type>avalon_streaming</type><isStart>" + start + "</isStart></interface>\n";
   }

   /**
    * Both endpoints are "module.point". Splitting on the dot gives the module at index 0 and the
    * point at index 1, so a name without a dot throws ArrayIndexOutOfBoundsException. A null base
    * leaves out baseAddress, as the two streaming connections do.
    */
   static String connection(String start, String end, String base)
   {
      String[] s = start.split("\\."), e = end.split("\\.");
      return "<connection name=\"" + end + "\" kind=\"avalon\" start=\"" + start + "\" end=\"" + end + "\">"
         + (base == null ? "" : "<parameter name=\"baseAddress\"><value>" + base + "</value></parameter>")
         + "<startModule>" + s[0] + "</startModule><startConnectionPoint>" + s[1] + "</startConnectionPoint>"
         + "<endModule>" + e[0] + "</endModule><endConnectionPoint>" + e[1] + "</endConnectionPoint></connection>\n";
   }

   static String parameter(String name, Object value)
   {
      // The value goes in through string concatenation, so an enum such as the device family
      // appears as its toString text.
      return "<parameter name=\"" + name + "\"><value>" + value + "</value></parameter>\n";
   }

   /** The project of DesignsTest with the transceiver blocks in its system and the rule checker bypassed. */
   static File project() throws Exception
   {
      File dir = DesignsTest.project();
      DesignsTest.write(dir, "quartus.ini", "bypass_rbc_checking=on\n");
      // The bases place the three slaves back to back on the master: the PHY at 0xC000 with span
      // 2048 (0x800) ends where the generator starts at 0xC800, and the generator's span of 64
      // (0x40) ends at the checker's 0xC840. The last two connections close the loop generator →
      // PHY TX and PHY RX → checker.
      DesignsTest.write(dir, "sys.sopcinfo", "<EnsembleReport name=\"sys\" kind=\"sys\" fabric=\"QSYS\">\n"
         + parameter("deviceFamily", DeviceFamily.EDeviceFamily.STRATIX_IV)
         + "<module name=\"master_0\" kind=\"altera_jtag_avalon_master\" path=\"master_0\">\n"
         + "<assignment><name>debug.hostConnection</name><value>type jtag id 110:132</value></assignment>\n"
         + "<interface name=\"master\" kind=\"avalon_master\"><type>avalon</type><isStart>true</isStart>\n"
         + "<assignment><name>debug.providesServices</name><value>master</value></assignment></interface></module>\n"
         + "<module name=\"phy\" kind=\"altera_xcvr_custom_phy\" version=\"13.1\" path=\"phy\">\n"
         + "<assignment><name>debug.virtualInterface.mgmt</name><value>debug.controlledBy phy_mgmt</value></assignment>\n"
         + parameter("data_rate", "2500 Mbps") + parameter("pll_refclk_freq", "125.0 MHz") + parameter("lanes", 1)
         + parameter("tx_termination", "OCT_100_OHMS") + parameter("rx_termination", "OCT_100_OHMS")
         + parameter("AUTO_PHY_MGMT_CLK_CLOCK_RATE", 100000000) + parameter("serialization_factor", 20)
         + slave("phy_mgmt", 2048) + stream("tx_parallel_data0", false) + stream("rx_parallel_data0", true) + "</module>\n"
         + "<module name=\"gen\" kind=\"altera_avalon_data_pattern_generator\" version=\"13.1\" path=\"gen\">\n"
         + slave("csr_slave", 64) + stream("pattern_out", true) + "</module>\n"
         + "<module name=\"chk\" kind=\"altera_avalon_data_pattern_checker\" version=\"13.1\" path=\"chk\">\n"
         + slave("csr_slave", 64) + stream("pattern_in", false) + "</module>\n"
         + connection("master_0.master", "phy.phy_mgmt", "0xC000") + connection("master_0.master", "gen.csr_slave", "0xC800")
         + connection("master_0.master", "chk.csr_slave", "0xC840") + connection("gen.pattern_out", "phy.tx_parallel_data0", null)
         + connection("phy.rx_parallel_data0", "chk.pattern_in", null) + "</EnsembleReport>\n");
      // Each call rewrites both files in the directory that DesignsTest.project() returns.
      return dir;
   }

   static String load(File dir)
   {
      // The script begins with DesignsTest.STANDIN, then loads the design, downloads top.sof to
      // the device that [standin] returns, and only after that links and instantiates the design.
      return DesignsTest.STANDIN + "set d [design_load " + dir + "]\ndevice_download_sof [standin] " + dir + "/top.sof\n"
         + "design_link $d [standin]\ndesign_instantiate $d\n";
   }

   /** The desktop of DesktopTest with the design loaded in it; its debug link on the device. */
   static ITransceiverDebugLink link() throws Exception
   {
      // Without a DISPLAY variable the test is skipped through Assume rather than failed.
      Assume.assumeTrue(System.getenv("DISPLAY") != null);
      if (link == null)
      {
         DesktopTest.startDesktop();
         // Waits up to 120 seconds for the design to load and be instantiated.
         DesktopTest.desktop.getInterface(ScriptEngine.class).executeScript(load(project())).get(120, TimeUnit.SECONDS);
         ISystemConsole sysc = DesktopTest.sysc;
         // Searches the virtual filesystem on the console's task thread at MUTATOR priority. It
         // keeps the first debug link under /devices/<number>/, which is the one on the device. If
         // none is found it returns null, and the next call to link() runs the whole setup again.
         link = sysc.addTask(TaskPriority.MUTATOR, () -> {
            for (ISystemNode n : sysc.getVirtualFilesystem().findDescendantsByType(null, ITransceiverDebugLink.class))
               if (n.getPath().matches("/devices/\\d+/.*"))
                  return n.getInterface(ITransceiverDebugLink.class);
            return null;
         }).get(60, TimeUnit.SECONDS);
      }
      return link;
   }

   @Test
   public void servicesOfTheDesignSetAndReadTheStandInsRegisters() throws Exception
   {
      // svc opens the first service of a type whose path is under /devices/<number>/ and returns
      // that path. The script then runs both pattern blocks on prbs15, injects one error, reads
      // values back, and makes three calls with out-of-range input under catch so their messages
      // are printed.
      String out = DesignsTest.run(load(project())
         + "proc svc {t} { set p [lsearch -inline -regexp [get_service_paths $t] {^/devices/\\d+/}]; open_service $t $p; return $p }\n"
         + "set g [svc data_pattern_generator]; set k [svc data_pattern_checker]; set a [svc transceiver_reconfig_analog]\n"
         + "set tx [svc transceiver_channel_tx]; set rx [svc transceiver_channel_rx]; set l [svc transceiver_debug_link]\n"
         + "data_pattern_generator_set_pattern $g prbs15\ndata_pattern_checker_set_pattern $k prbs15\n"
         + "data_pattern_generator_start $g\ndata_pattern_checker_start $k\nafter 50\ndata_pattern_generator_inject_error $g\n"
         + "puts \"gen=[data_pattern_generator_get_pattern $g] rx=[transceiver_channel_rx_get_pattern $rx]"
         + " locked=[data_pattern_checker_is_locked $k] data=[data_pattern_checker_get_data $k]\"\n"
         + "data_pattern_generator_stop $g\nputs \"unlocked=[data_pattern_checker_is_locked $k]\"\ndata_pattern_checker_stop $k\n"
         + "transceiver_reconfig_analog_set_logical_channel_address $a 0\ntransceiver_channel_tx_set_vodctrl $tx 3\n"
         + "puts \"vod=[transceiver_reconfig_analog_get_tx_vodctrl $a]\"\ntransceiver_reconfig_analog_set_tx_vodctrl $a 6\n"
         + "puts \"vod=[transceiver_channel_tx_get_vodctrl $tx]\"\n"
         + "catch {transceiver_reconfig_analog_set_tx_vodctrl $a 9} e; puts \"e=$e\"\n"
         + "catch {transceiver_reconfig_analog_set_tx_preemph1t $a -1} e; puts \"e=$e\"\n"
         + "catch {data_pattern_generator_set_pattern $g prbs99} e; puts \"e=$e\"\n"
         + "transceiver_debug_link_start_running $l\n"
         + "puts \"running=[transceiver_debug_link_is_running $l] [data_pattern_generator_is_generating $g] [data_pattern_checker_is_checking $k]\"\n"
         + "transceiver_debug_link_stop_running $l\n");
      // The checker must report the pattern on both sides, a lock, and data whose first number is
      // non-zero and is followed by 1.
      assertTrue(out, out.matches("(?s).*gen=prbs15 rx=prbs15 locked=1 data=[1-9]\\d* 1 .*"));
      // After the generator stops, the checker loses lock. Each VOD value is set through one
      // service and read back through the other (3, then 6), so both services reach the same
      // setting.
      assertTrue(out, out.contains("unlocked=0\nvod=3\nvod=6\n"));
      // VOD 9, pre-emphasis -1 and the pattern name prbs99 are each refused with an error naming
      // the command and the value.
      assertTrue(out, out.contains("e=transceiver_reconfig_analog_set_tx_vodctrl: Illegal value VOD Ctrl: 9"));
      assertTrue(out, out.contains("e=transceiver_reconfig_analog_set_tx_preemph1t: Illegal value Pre-emph 1st Tap: -1"));
      assertTrue(out, out.contains("e=data_pattern_generator_set_pattern: Data Pattern Generator: The specified pattern, prbs99, is not valid."));
      // Starting the debug link also leaves the generator generating and the checker checking.
      assertTrue(out, out.contains("running=1 1 1"));
   }

   @Test
   public void speedSwitchesLiftTheDataRateRestrictionOfEyeQAndDfe() throws Exception
   {
      File dir = project();
      // a rate above the limits of both the eye viewer (3250 Mbps) and the DFE (6375 Mbps)
      DesignsTest.write(dir, "sys.sopcinfo", new String(Files.readAllBytes(new File(dir, "sys.sopcinfo").toPath()), "UTF-8")
         .replace("2500 Mbps", "7000 Mbps"));
      // The two trailing arguments are the options that lift both speed limits. Without them, the
      // 7000 Mbps rate is above both limits.
      String out = DesignsTest.run(load(dir) + "set rx [lsearch -inline -regexp [get_service_paths transceiver_channel_rx] {^/devices/\\d+/}]\n"
         + "open_service transceiver_channel_rx $rx\nputs \"eyeq=[transceiver_channel_rx_has_eyeq $rx] dfe=[transceiver_channel_rx_has_dfe $rx]\"\n",
         "--com.torrazo.systemconsole.transceivers.UNRESTRICTED_EYEQ_SPEED_SUPPORT", "--com.torrazo.systemconsole.transceivers.UNRESTRICTED_DFE_SPEED_SUPPORT");
      assertTrue(out, out.contains("eyeq=1 dfe=1"));
   }

   @Test
   public void autoSweepOverTwoVodSettingsRunsBothCasesAndReportsTheBest() throws Exception
   {
      ITransceiverDebugLink link = link();
      // The link is opened on the console's task thread, and the test waits up to 60 seconds for
      // it.
      DesktopTest.sysc.addTask(TaskPriority.MUTATOR, () -> { link.open(); return null; }).get(60, TimeUnit.SECONDS);
      // The tool class is abstract, so an empty anonymous subclass bound to the desktop editor is
      // what the sweep controller is given.
      AbstractDesktopEditorTool<ISystemConsole> tool = new AbstractDesktopEditorTool<ISystemConsole>("sweep") {};
      tool.setDesktopEditor(DesktopTest.desktop.getInterface(IDesktopEditor.class));
      // As the auto sweep tool does before it shows the receiver's channel.
      link.getTransceiverDebugRX().getGXBChannelNumber();
      AutoSweepControllerPMAAnalog sweep = new AutoSweepControllerPMAAnalog(link, tool);
      sweep.setVodCtrlMin(1);
      sweep.setVodCtrlMax(2);
      sweep.resetSweep();
      // A VOD range of 1 to 2, with every other setting left as it is, gives 2 cases.
      assertEquals(2, sweep.getTotalSweepCount());
      sweep.startSweep();
      DesktopTest.waitFor(() -> !sweep.isSweeping());
      // After the sweep, the current case is the second one (VOD 2). The best is the first one
      // (VOD 1), with no errors and some bits tested.
      assertEquals(2, sweep.getCaseCountCurrent());
      assertEquals(2, sweep.getVodCtrlCurrent());
      assertEquals(1, sweep.getCaseCountBest());
      assertEquals(1, sweep.getVodCtrlBest());
      assertEquals(0, sweep.getErrorsBest());
      assertTrue(String.valueOf(sweep.getTestedBitsBest()), sweep.getTestedBitsBest() > 0);
   }

   /** An auto sweep of the open link, as the auto sweep tool makes it. */
   static AutoSweepControllerPMAAnalog sweep() throws Exception
   {
      ITransceiverDebugLink link = link();
      DesktopTest.sysc.addTask(TaskPriority.MUTATOR, () -> { link.open(); return null; }).get(60, TimeUnit.SECONDS);
      AbstractDesktopEditorTool<ISystemConsole> tool = new AbstractDesktopEditorTool<ISystemConsole>("sweep") {};
      tool.setDesktopEditor(DesktopTest.desktop.getInterface(IDesktopEditor.class));
      link.getTransceiverDebugRX().getGXBChannelNumber();
      return new AutoSweepControllerPMAAnalog(link, tool);
   }

   @Test
   public void autoSweepCountsEachNegativeFirstDfeTapOfItsRangeOnce() throws Exception
   {
      AutoSweepControllerPMAAnalog sweep = sweep();
      // -1, -2 and -3 are swept once each, without the 2nd tap; 0 under both 2nd tap settings.
      sweep.setDfe1stTapMin(ETransceiverDfe1stTap.TAP_ADAPT);
      sweep.setDfe1stTapMax(ETransceiverDfe1stTap.TAP_0);
      sweep.setDfe2ndTapMax(ETransceiverDfe2ndTap.TAP_1);
      sweep.resetSweep();
      // 3 negative 1st-tap settings plus tap 0 under 2 settings of the 2nd tap give 3 + 2 = 5
      // cases.
      assertEquals(5, sweep.getTotalSweepCount());
   }

   @Test
   public void autoSweepWithoutAMinimumStepsThroughTheWholeRangeByTheInterval() throws Exception
   {
      AutoSweepControllerPMAAnalog sweep = sweep();
      // 0, 11 and 22 of the 1st post-tap's 0 to 31
      sweep.setPreEmph1stPostTapMin(Integer.MIN_VALUE);
      // With no minimum the sweep starts at 0. Steps of 11 give 0, 11 and 22, and 33 would pass
      // 31, so 3 cases run and the last one left current is 22.
      sweep.setPreEmph1stPostTapInterval(11);
      sweep.resetSweep();
      assertEquals(3, sweep.getTotalSweepCount());
      sweep.startSweep();
      DesktopTest.waitFor(() -> !sweep.isSweeping());
      assertEquals(3, sweep.getCaseCountCurrent());
      assertEquals(22, sweep.getPreEmph1stPostTapCurrent());
   }

   @Test
   public void aPeriodWithoutErrorsAfterOneWithAnErrorGivesTheChangeOfTheErrorRate() throws Exception
   {
      ITransceiverDebugLink link = link();
      DesktopTest.sysc.addTask(TaskPriority.MUTATOR, () -> { link.open(); return null; }).get(60, TimeUnit.SECONDS);
      ITransceiverChannelRX rx = link.getTransceiverDebugRX();
      // The link is stopped in finally, so it does not stay running for the other tests that share
      // it.
      link.start();
      try
      {
         // Three samples: an error injected before the second, none before the third.
         rx.getBitCount();
         ((TransceiverChannelTX) link.getTransceiverDebugTX()).injectError();
         rx.getBitCount();
         rx.getBitCount();
         // The error-free third period after the second period's error gives a change of -1 in the
         // error rate.
         assertEquals(-1, rx.getRuntimeData(TransceiverChannelRX.DataResultType.PERCENTAGE_BER_CHANGE_SINCE_LAST_SAMPLING_PERIOD).intValue());
      }
      finally
      {
         link.stop();
      }
   }

   @Test
   public void centeringTheEyeOnItsBeginAndEndKeepsTheMeasuredPointsInTheChart() throws Exception
   {
      // As the eye auto sweep does once it has found where the eye begins and ends.
      EyeMonitorModel model = new EyeMonitorModel();
      model.setBER(5, 1e-3);
      model.centerEye(3, 20);
      // The series at the negative offset for the default vertical phase step still holds 1 point
      // after centering, so the point set before centerEye is kept.
      assertEquals(1, model.getDataset().getSeries(EyeMonitorModel.NEGATIVE_OFFSET + EyeMonitorModel.DEFAULT_VERTICAL_PHASE_STEP).getItemCount());
   }

   @Test
   public void toolkitListsTheLinkAndOpensItsAutoSweepPanel() throws Exception
   {
      // Calling link() makes sure the desktop runs and the design's link exists before the toolkit
      // lists links.
      ITransceiverDebugLink link = link();
      SwingUtilities.invokeLater(DesktopTest.button(DesktopTest.frame.getJMenuBar(), "Transceiver Toolkit")::doClick);
      ChannelManager manager = DesktopTest.waitFor(() -> DesktopTest.first(DesktopTest.frame, ChannelManager.class));
      JTabbedPane tabs = DesktopTest.first(manager, JTabbedPane.class);
      JTable links = null;
      // Keeps the last table whose model is a LinkTableModel. Copying it into table below gives
      // the lambda an effectively final reference.
      for (JTable t : DesktopTest.all(manager, JTable.class, new ArrayList<JTable>()))
         if (t.getModel() instanceof LinkTableModel)
            links = t;
      JTable table = links;
      // Polls until the table has a row whose column 1 holds the link's node path, and returns
      // that row's index.
      int row = DesktopTest.waitFor(() -> {
         for (int r = 0; r < table.getRowCount(); r++)
            if (String.valueOf(table.getValueAt(r, 1)).equals(link.getNode().getPath()))
               return r;
         return null;
      });
      // The link table sits on the third tab (index 2), which is selected next.
      assertEquals("Transceiver Links", tabs.getTitleAt(2));
      assertTrue(String.valueOf(table.getValueAt(row, 3)), String.valueOf(table.getValueAt(row, 3)).startsWith("RX_phy_address_0 : "));
      // The tab and the row are selected before Auto Sweep is pressed, so the panel opens with
      // this link selected.
      SwingUtilities.invokeAndWait(() -> { tabs.setSelectedIndex(2); table.setRowSelectionInterval(row, row); });
      SwingUtilities.invokeAndWait(DesktopTest.button(manager, "Transceiver Auto Sweep")::doClick);
      EyeSweepPanel panel = DesktopTest.waitFor(() -> DesktopTest.first(DesktopTest.frame, EyeSweepPanel.class));
      // Waits until the panel's text includes its status label, then returns all of its text at
      // once for the checks below.
      String shown = DesktopTest.waitFor(() -> DesktopTest.texts(panel).contains("Auto sweep status") ? DesktopTest.texts(panel) : null);
      // 2500.00 Mbps and 125.00 MHz are the data_rate and pll_refclk_freq that project() writes
      // into the system file.
      for (String s : new String[] {"RX_phy_address_0", "2500.00 Mbps", "125.00 MHz", "Case count:", "Create Report"})
         assertTrue(shown, shown.contains(s));
      // Closes both tabs with their close buttons, so no view of them stays in the desktop.
      for (String title : new String[] {"Transceiver Link: " + link.getName(), "Transceiver Toolkit"})
         for (JLabel l : DesktopTest.all(DesktopTest.frame, JLabel.class, new ArrayList<JLabel>()))
            if (title.equals(l.getText()))
               SwingUtilities.invokeAndWait(DesktopTest.button(l.getParent(), "x")::doClick);
      // first returns null once no such panel is left in the frame.
      assertEquals(null, DesktopTest.first(DesktopTest.frame, EyeSweepPanel.class));
      assertEquals(null, DesktopTest.first(DesktopTest.frame, ChannelManager.class));
   }
}
