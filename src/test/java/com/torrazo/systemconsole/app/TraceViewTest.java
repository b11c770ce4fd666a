/*
 * Tests that drive the desktop's trace tools through their Swing views, on the desktop that
 * DesktopTest starts once per JVM. Each GUI test first runs Tcl through the script engine to
 * register a decoder and load a saved capture, or to link a design. It then clicks a menu button
 * and polls with DesktopTest.waitFor until the panel, combo item, button or data it needs has
 * appeared. It makes its selections on the event thread and reads the results back from a table
 * model or from the chart's datasets. The last test needs no GUI: it feeds sample counts straight
 * into one virtual register of the throughput monitor.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.SimplePanel;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.AlteraThroughputMonitor;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.systemconsole.trace.gui.basic.TraceTableViewPanel;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trace tools on the desktop (shared with DesktopTest, started in this JVM).
 */
public class TraceViewTest
{
   @BeforeClass
   public static void desktop() throws Exception
   {
      // The desktop is started only when no frame exists yet, so this class reuses the one
      // DesktopTest made if that class ran first in the same JVM.
      if (DesktopTest.frame == null)
         DesktopTest.startDesktop();
   }

   static void tcl(String script) throws Exception
   {
      // Waits on what executeScript returns by calling get, so the script has finished before the
      // next GUI step runs.
      DesktopTest.desktop.getInterface(ScriptEngine.class).executeScript(script).get();
   }

   @SuppressWarnings("unchecked")
   static JComboBox<Object> comboWith(Component in, String item) throws Exception
   {
      // Polls until some combo box under the given component lists an item whose text contains the
      // given string, and returns the first such box. The match is on a substring, so
      // "capture.txt" also finds an item that shows a full path.
      return DesktopTest.waitFor(() -> {
         for (JComboBox<?> box : DesktopTest.all(in, JComboBox.class, new ArrayList<JComboBox>()))
            for (int i = 0; i < box.getModel().getSize(); i++)
               if (String.valueOf(box.getModel().getElementAt(i)).contains(item))
                  return (JComboBox<Object>) box;
         return null;
      });
   }

   static Object itemOf(JComboBox<?> box, String item)
   {
      // Returns the model's own element rather than its text, so that setSelectedItem gets an
      // object the model holds. Returns null when no item matches.
      for (int i = 0; i < box.getModel().getSize(); i++)
         if (String.valueOf(box.getModel().getElementAt(i)).contains(item))
            return box.getModel().getElementAt(i);
      return null;
   }

   @Test
   public void traceTableViewShowsTheDecodedRowsOfASavedDatabase() throws Exception
   {
      // The capture is loaded as a file on the class path, and toURI only gives a File when the
      // resource is not inside an archive.
      File saved = new File(TraceViewTest.class.getResource("trace/capture.txt").toURI());
      // The decoder is registered before trace_load. Its callback reports data word 0 of each
      // event in hex as the "address" result, and that result becomes the summary checked below.
      tcl("add_service trace_decoder altera_trace_dummy_monitor.capture {\n"
         + "  proc decode {} { trace_decoder_add_result {} address [format 0x%x [trace_decoder_get_data_32 0]] }\n"
         + "  trace_decoder_set_callback decode\n"
         + "}\n"
         + "trace_load {" + saved + "}\n");
      // The click is queued with invokeLater, so the test thread does not wait on it and can go on
      // to find the panel that the click opens.
      SwingUtilities.invokeLater(DesktopTest.button(DesktopTest.frame.getJMenuBar(), "Trace Table View")::doClick);
      TraceTableViewPanel tool = DesktopTest.waitFor(() -> DesktopTest.first(DesktopTest.frame, TraceTableViewPanel.class));
      JComboBox<Object> box = comboWith(tool, "capture.txt");
      SwingUtilities.invokeAndWait(() -> box.setSelectedItem(itemOf(box, "capture.txt")));
      SwingUtilities.invokeAndWait(DesktopTest.button(tool, "OK")::doClick);
      // Of the tables under the tool, only the one with 5 columns and 4 rows is taken, which is
      // the decoded view of the capture.
      JTable table = DesktopTest.waitFor(() -> {
         for (JTable t : DesktopTest.all(tool, JTable.class, new ArrayList<JTable>()))
            if (t.getModel().getColumnCount() == 5 && t.getModel().getRowCount() == 4)
               return t;
         return null;
      });
      // Each row becomes "column 0 (channel) space column 3 (summary) |", so one string can be
      // checked at both ends.
      String rows = "";
      for (int r = 0; r < 4; r++)
         rows += table.getModel().getValueAt(r, 0) + " " + table.getModel().getValueAt(r, 3) + "|";
      // The Tcl decoder's address result (0x104, 0x108) is each write event's summary.
      assertTrue(rows, rows.startsWith("ch1_altera_trace_dummy_monitor.capture 260|ch1_altera_trace_dummy_monitor.capture 264|"));
      // The last of the four rows comes from the second channel, the statistics gatherer.
      assertTrue(rows, rows.endsWith("ch2_altera_trace_stats_gatherer.capture Provider statistic values|"));
   }

   @Test
   public void busAnalyzerChartsTheStatsGatherersCounters() throws Exception
   {
      // Links the design project from TraceTest before the Bus Analyzer is opened, so that its
      // trace paths are listed.
      tcl(String.format(TraceTest.LINK, TraceTest.project()));
      SwingUtilities.invokeLater(DesktopTest.button(DesktopTest.frame.getJMenuBar(), "Bus Analyzer")::doClick);
      SimplePanel tool = DesktopTest.waitFor(() -> DesktopTest.first(DesktopTest.frame, SimplePanel.class));
      // Selects the service path that contains "trace.h2t/manager", which is the capture the chart
      // reads.
      JComboBox<Object> box = comboWith(tool, "trace.h2t/manager");
      SwingUtilities.invokeAndWait(() -> box.setSelectedItem(itemOf(box, "trace.h2t/manager")));
      // The Start button has no text and is found by its tooltip. The wait also covers the time
      // until it becomes enabled after the selection.
      JButton start = DesktopTest.waitFor(() -> {
         for (JButton b : DesktopTest.all(tool, JButton.class, new ArrayList<JButton>()))
            if ("Start".equals(b.getToolTipText()) && b.isEnabled())
               return b;
         return null;
      });
      SwingUtilities.invokeAndWait(start::doClick);
      // Master traffic for the stats gatherer to count while the capture runs.
      tcl("set mc [claim_service master [lsearch -inline [get_service_paths master] *phy_0/master] {}]\n"
         + "for {set i 0} {$i < 40} {incr i} { master_write_32 $mc 0x200 $i; master_read_32 $mc 0x200 4; after 50 }\n");
      // The chart's plot is a combined plot with one subplot per rate, which the loop below walks.
      CombinedDomainXYPlot plot = (CombinedDomainXYPlot) DesktopTest.first(tool, ChartPanel.class).getChart().getPlot();
      // Both rates are charted, and the writes made above show as a write rate above zero.
      DesktopTest.waitFor(() -> {
         // read turns true once the read subplot holds a third point (i > 1). written turns true
         // once any write sample is above zero. The series count check skips subplots that are
         // still empty.
         boolean read = false, written = false;
         for (Object o : plot.getSubplots())
         {
            XYDataset d = ((XYPlot) o).getDataset(0);
            String label = ((XYPlot) o).getRangeAxis().getLabel();
            for (int i = 0; d.getSeriesCount() > 0 && i < d.getItemCount(0); i++)
            {
               read |= label.contains("Read transfers per second") && i > 1;
               written |= label.contains("Write transfers per second") && d.getYValue(0, i) > 0;
            }
         }
         return read && written;
      });
      // Stop is found like Start, by tooltip and enabled state, and is clicked so the capture does
      // not keep running after the test.
      SwingUtilities.invokeAndWait(DesktopTest.waitFor(() -> {
         for (JButton b : DesktopTest.all(tool, JButton.class, new ArrayList<JButton>()))
            if ("Stop".equals(b.getToolTipText()) && b.isEnabled())
               return b;
         return null;
      })::doClick);
   }

   @Test
   public void throughputRateShowsOnceFiveSampleIntervalsAreSeenEvenWhenTheFirstIsTheLongest()
   {
      // A sample-type key named "__xfers_read" with no units and no upper bound short of
      // Long.MAX_VALUE, which is what the throughput monitor receives for read transfers.
      ITraceDecoder.ITraceDecodeKey reads = new ITraceDecoder.ITraceDecodeKey() {
         public String getName() { return "__xfers_read"; }
         public ITraceDecoder.FieldType getType() { return ITraceDecoder.FieldType.SAMPLE; }
         public String getUnits() { return ""; }
         public Number getMaxValue() { return Long.MAX_VALUE; }
      };
      // Takes the first virtual register that the monitor makes for this single key.
      IVirtualSWRegister rate = new AlteraThroughputMonitor("monitor").getVirtualRegisters(Arrays.asList(reads), 1000000L).get(0);
      Number result = null;
      // 100 reads in each interval: the first interval 2 ms long, the later ones 1 ms.
      for (int i = 0; i < 10 && result == null; i++)
      {
         // Each pass moves the previous and current counts 100 apart, so each interval carries
         // exactly 100 reads.
         rate.setPrevKey(reads, 100L * i);
         rate.setCurKey(reads, 100L * (i + 1));
         // The loop ends at the first non-null result, or after 10 intervals. With 100 reads in 1
         // ms the expected rate is 100 / 0.001 s = 100000 per second. If the 2 ms first interval
         // set the figure, the result would be 50000.
         result = rate.getResult(i == 0 ? 2000000000L : 1000000000L);
      }
      assertEquals(100000L, result);
   }
}
