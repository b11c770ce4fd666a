/*
 * Draws the COMBINED display as one chart of stacked subplots that share a time axis, one subplot
 * for each enabled metric a data node has results for. updateViewed rebuilds every subplot from
 * the NodeManager tree and MetricManager's enabled list. updateData rebuilds only while no subplot
 * exists and otherwise just repaints. Each subplot holds an actual series in dataset 0 and an
 * average series in dataset 1, and CombinedPlotMouseMotionListener is poked after each change to
 * refresh its indicators. showExportDialog writes dataset 0 of every subplot to a CSV file.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.CombinedPlotMouseMotionListener;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.DomainAxis;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.MultilineNumberAxis;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.SimpleCombinedPlot;
import com.torrazo.systemconsole.busanalyzer.gui.monitorpane.MetricManager;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.ESeriesType;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.ResultsXYSeries;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Panel for displaying data in COMBINED mode.
 */
@SuppressWarnings("serial")
class CombinedDisplayTypePanel extends ChartPanel implements IDisplayTypePanel
{
   public static final Color DEFAULT_BACKGROUND_COLOR = UIManager.getColor("Panel.background");
   /**
    * Paired with the default colour to alternate range-axis label colours between neighbouring
    * nodes; getLighter shows how each channel is derived.
    */
   public static final Color LIGHTER_BACKGROUND_COLOR = getLighterColor(DEFAULT_BACKGROUND_COLOR);

   private final NodeManager nodeManager = NodeManager.getNodeManager();
   private final MetricManager metricManager = MetricManager.getMetricManager();
   private final DefaultTreeModel model = new DefaultTreeModel(null);
   /**
    * Fills the average series (dataset 1) as a translucent blue area.
    */
   private final XYAreaRenderer averageRenderer = new XYAreaRenderer(4);   // Type AREA
   /**
    * Draws the actual series (dataset 0) in translucent red. The overrides read series 0 of the
    * renderer's plot and choose an area when it is grouped and a line when not, so exactly one of
    * the two is on. A dataset that is not an XYSeriesCollection of ResultsXYSeries fails the
    * casts.
    */
   private final XYAreaRenderer actualRenderer = new XYAreaRenderer(4)     // Type AREA, lines when not grouped
   {
      @Override
      public boolean getPlotLines()
      {
         XYSeriesCollection dataset = (XYSeriesCollection)getPlot().getDataset();
         ResultsXYSeries series = (ResultsXYSeries)dataset.getSeries(0); // Assume single series
         return !series.isGrouped();
      }

      @Override
      public boolean getPlotArea()
      {
         XYSeriesCollection dataset = (XYSeriesCollection)getPlot().getDataset();
         ResultsXYSeries series = (ResultsXYSeries)dataset.getSeries(0); // Assume single series
         return series.isGrouped();
      }
   };
   private final CombinedDomainXYPlot combinedPlot;
   /**
    * Subplots currently inside combinedPlot, in display order; updateViewed removes exactly these,
    * and exportData and getPreferredSize walk them.
    */
   private final List<XYPlot> plotList = new ArrayList<XYPlot>();
   private final MouseMotionListener mouseMotionListener;

   public CombinedDisplayTypePanel()
   {
      super(null);

      // Lifting the draw-size limits makes ChartPanel draw at the panel's real size instead of
      // scaling a clamped buffer.
      setMinimumDrawHeight(0);
      setMinimumDrawWidth(0);
      setMaximumDrawHeight(Integer.MAX_VALUE);
      setMaximumDrawWidth(Integer.MAX_VALUE);

      actualRenderer.setSeriesPaint(0, new Color(255, 0, 0, 50));
      averageRenderer.setSeriesPaint(0, new Color(0, 0, 255, 50));

      NumberAxis domainAxis = new DomainAxis();
      combinedPlot = new SimpleCombinedPlot(domainAxis);

      JFreeChart chart = new JFreeChart(null, combinedPlot);
      // The legend is hidden because the range-axis labels carry the node and metric names.
      chart.getLegend().setVisible(false);

      setChart(chart);
      setDomainZoomable(false);
      setRangeZoomable(false);
      setPopupMenu(null);

      mouseMotionListener = new CombinedPlotMouseMotionListener(this, combinedPlot);
      addMouseMotionListener(mouseMotionListener);

      // plotList is still empty here, so this takes the updateViewed path and builds the first
      // subplots.
      updateData();
   }

   @Override
   public void setChartType(EChartType chartType)
   {
      // Nothing to do
   }

   @Override
   public void setZoomLevel(int zoomLevel)
   {
   }

   @Override
   public void updateViewed()
   {
      // Old subplots are removed first; without this, each call would stack another copy of every
      // subplot.
      for (XYPlot plot : plotList)
         combinedPlot.remove(plot);

      plotList.clear();

      DefaultMutableTreeNode root = nodeManager.getDataTreeRoot(EDisplayType.COMBINED_DISPLAY);
      model.setRoot(root);

      List<String> enabledMetrics = metricManager.getEnabledMetrics();
      // Sorting in place orders a node's subplots alphabetically by metric.
      sortStringList(enabledMetrics);

      // Flips only after a node that produced at least one subplot, so neighbouring visible nodes
      // alternate label colours and nodes without subplots don't advance it.
      boolean isDark = true;

      for (int i = 0; i < root.getChildCount(); i++)
      {
         TreeNode node = root.getChildAt(i);
         DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode)node;
         CheckableNode checkableNode = (CheckableNode)dataNode.getUserObject();
         Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> resultMap = checkableNode.getProviderResults();

         // Nodes with no results yet get no subplot.
         if (resultMap != null)
         {
            String nodeName = checkableNode.getName();
            boolean addedNode = false;

            // For each enabled metric, the inner loop adds a subplot for the first key with that
            // name and then breaks. A node therefore gets at most one subplot per enabled metric,
            // and metrics it lacks add nothing.
            for (String enabledMetric : enabledMetrics)
            {
               for (ITraceDecoder.ITraceDecodeKey decodeKey : resultMap.keySet())
               {
                  String metricName = decodeKey.getName();

                  if (metricName.equals(enabledMetric))
                  {
                     String text;

                     // Only a node's first subplot shows the bold node name above the metric. For
                     // node A with metrics x and y, the labels are "A / x" and then just "y".
                     if (addedNode)
                        text = "<html><i>" + metricName + "</i></html>";
                     else
                        text = "<html><b>" + nodeName + "</b><br><i>" + metricName + "</i></html>";

                     MultilineNumberAxis rangeAxis = new MultilineNumberAxis(text, decodeKey);
                     rangeAxis.setLabelPaint(isDark ? DEFAULT_BACKGROUND_COLOR : LIGHTER_BACKGROUND_COLOR);

                     // The domain axis is left null because the combined plot supplies the shared
                     // one.
                     XYPlot plot = new XYPlot(null, null, rangeAxis, null);

                     {
                        // The history is looked up by the metric name joined with the series type;
                        // index 0 is what actualRenderer and exportData read.
                        XYSeriesCollection actualDataset = new XYSeriesCollection(checkableNode.getHistory(metricName + ESeriesType.ACTUAL, nodeName));
                        plot.setDataset(0, actualDataset);
                        plot.setRenderer(0, actualRenderer);
                     }

                     {
                        XYSeriesCollection averageDataset = new XYSeriesCollection(checkableNode.getHistory(metricName + ESeriesType.AVERAGE, nodeName));
                        plot.setDataset(1, averageDataset);
                        plot.setRenderer(1, averageRenderer);
                     }

                     plotList.add(plot);
                     combinedPlot.add(plot);

                     addedNode = true;
                     break;
                  }
               }
            }

            if (addedNode)
               isDark = !isDark;
         }
      }

      // Update plot indicators
      mouseMotionListener.mouseMoved(null);
      // Revalidating lets the layout pick up the new height from getPreferredSize.
      revalidate();
   }

   private static void sortStringList(List<String> stringList)
   {
      Collections.sort(stringList, new Comparator<String>()
      {
         @Override
         public int compare(String s1, String s2)
         {
            // Plain String order, so it is case-sensitive and uppercase names sort before
            // lowercase ones.
            return s1.compareTo(s2);
         }
      });
   }

   @Override
   public void updateData()
   {
      // Without subplots this rebuilds. Otherwise it only repaints and refreshes indicators, so
      // nodes or metrics added since the last updateViewed stay hidden until it runs again.
      if (plotList.isEmpty())
         updateViewed();
      else
      {
         repaint();
         mouseMotionListener.mouseMoved(null); // Update plot indicators
      }
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension size = super.getPreferredSize();

      int subPlotCount = plotList.size();

      // Each subplot asks for 60 pixels, so 5 subplots give a height of 300. With none,
      // ChartPanel's own preferred size is kept, and the width always comes from super.
      if (subPlotCount > 0)
         size.setSize(size.width, subPlotCount * 60);

      return size;
   }

   private static Color getLighterColor(Color c)
   {
      return new Color(getLighter(c.getRed()), getLighter(c.getGreen()), getLighter(c.getBlue()));
   }

   private static int getLighter(int value)
   {
      double factor = 1.05;
      // Scales a channel by 1.05, truncates and caps at 255. For example, 238 becomes 249 and 250
      // becomes 262, which is capped to 255.
      return Math.min(255, (int)(value * factor));
   }

   ////////////////////////////////////////////////////////////
   // Export data

   public void showExportDialog()
   {
      FileFilter filter = new FileFilter()
      {
         @Override
         public boolean accept(File file)
         {
            // Directories stay visible for navigation; the ".csv" check is case-sensitive.
            return file.isDirectory() || file.getName().endsWith(".csv");
         }

         @Override
         public String getDescription()
         {
            return "Comma Separated Values (*.csv)";
         }
      };

      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setFileFilter(filter);
      fileChooser.setSelectedFile(new File("output.csv"));

      int rc = fileChooser.showDialog(getParent(), "Export Data");

      // Cancel and error both leave without writing.
      if (rc != JFileChooser.APPROVE_OPTION)
         return;

      // Ask for confirmation before replacing an existing file
      File outputFile = fileChooser.getSelectedFile();

      // Declining the replace prompt returns before the file is touched.
      if (outputFile.exists())
      {
         int option = JOptionPane.showConfirmDialog(getParent(),
               "A file named \"" + outputFile.getName() + "\" already exists.  Do you want to replace it?",
               "Export Data",
               JOptionPane.OK_CANCEL_OPTION);

         if (option != JOptionPane.OK_OPTION)
            return;
      }

      // The success message appears only after exportData returns, and only IOException is
      // reported to the user.
      try
      {
         exportData(outputFile);

         JOptionPane.showMessageDialog(getParent(), "Exported to \"" + outputFile.getName() + "\" successfully.");
      }
      catch (IOException e)
      {
         JOptionPane.showMessageDialog(getParent(), "Failed to export to \"" + outputFile.getName() + "\".", "", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Writes one block per subplot: the series key of dataset 0, a header row, one "seconds, value"
    * row per item, and then a blank line. Only the actual series is exported, not the average.
    */
   private void exportData(File outputFile) throws IOException
   {
      // FileWriter truncates an existing file and uses the platform default encoding.
      FileWriter fileWriter = new FileWriter(outputFile);

      for (XYPlot plot : plotList)
      {
         int seriesIndex = 0;
         XYDataset dataset = plot.getDataset(seriesIndex);

         fileWriter.write(dataset.getSeriesKey(seriesIndex).toString());
         fileWriter.write('\n');

         // Get the metric name from the axis label
         String label = plot.getRangeAxis().getLabel();
         // Takes the text between the first <i> and </i> of the HTML axis label, so
         // "<html><b>A</b><br><i>x</i></html>" yields "x". A label without both tags is used
         // whole.
         int start = label.indexOf("<i>");
         int end = label.indexOf("</i>");
         String metric;

         if (start != -1 && end != -1)
         {
            start += "<i>".length();
            metric = label.substring(start, end);
         }
         else
            metric = label;

         fileWriter.write("Seconds from start");
         fileWriter.write(", ");
         fileWriter.write(metric);
         fileWriter.write('\n');

         for (int i = 0; i < dataset.getItemCount(seriesIndex); i++)
         {
            // Dividing by 1e12 treats x as picoseconds, so an x of 2.5e12 is written as 2.5
            // seconds.
            fileWriter.write(String.valueOf(dataset.getXValue(seriesIndex, i) / 1.0e12));
            fileWriter.write(", ");
            fileWriter.write(String.valueOf(dataset.getYValue(seriesIndex, i)));
            fileWriter.write('\n');
         }

         fileWriter.write('\n');
      }

      fileWriter.close();
   }
}
