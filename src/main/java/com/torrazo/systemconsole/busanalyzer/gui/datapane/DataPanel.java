/*
 * Builds the data pane: grouping and chart-type toggles with a size slider on top, a scroll pane
 * holding the current IDisplayTypePanel, and sample-depth and first-sample controls below. Button
 * clicks pass through updateDisplayType and updateChartType, which keep toggle states, enabled
 * controls and the shown panel in step, and remember chart type, zoom and last grouping for each
 * new panel. The NodeManager singleton is the shared state: the bottom controls write slice range
 * and offset into it, and its "viewed" and "data" events swap between the placeholder and the
 * chosen grouping, resize the offset slider and refresh the panel.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.PanningMouseListener;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class DataPanel extends JPanel
{
  private final NodeManager nodeManager = NodeManager.getNodeManager();
  private final JScrollPane scrollPane = new JScrollPane();
  private final PanningMouseListener mouseListener;
  private EChartType chartType = EChartType.LINE_CHART;
  /**
   * Last real grouping; updateDisplayType never stores EMPTY_DISPLAY here, so this is the grouping
   * restored once rows are viewed again.
   */
  private EDisplayType displayType = EDisplayType.METRIC_DISPLAY;
  /**
   * Kept equal to the zoom slider value times ten; the start value 100 matches the slider's
   * initial value of 10.
   */
  private int zoomLevel = 100;
  /**
   * Built once and reused; the viewed handler detects the empty state by comparing the current
   * panel with this very object.
   */
  private final IDisplayTypePanel emptyDisplayTypePanel = EDisplayType.EMPTY_DISPLAY.getPanel();
  private IDisplayTypePanel displayTypePanel;
  private final JToggleButton metricButton;
  private final JToggleButton systemButton;
  private final JToggleButton lineButton;
  private final JToggleButton pieButton;
  private final JSlider zoomSlider = new JSlider(1, 100, 10);
  private final JSlider offsetSlider = new JSlider(0, 0, 0);
  
  private JComboBox chartRangeComboBox = new JComboBox(ESliceRange.values());



  @SuppressWarnings("unchecked")
  public DataPanel()
  {
    super(new MigLayout("insets 0"));

    metricButton = new JToggleButton(EDisplayType.METRIC_DISPLAY.toString(), true);
    systemButton = new JToggleButton(EDisplayType.SYSTEM_DISPLAY.toString(), false);
    lineButton = new JToggleButton(EChartType.LINE_CHART.toString(), true);
    pieButton = new JToggleButton(EChartType.PIE_CHART.toString(), false);

    add(new JLabel("Group by:"), "split");
    add(metricButton);
    add(systemButton);
    add(new JSeparator(JSeparator.VERTICAL));
    add(new JLabel("Chart type:"));
    add(lineButton);
    add(pieButton);
    add(new JSeparator(JSeparator.VERTICAL));
    add(new JLabel("Chart size:"));
    add(zoomSlider, "wrap");

    metricButton.addActionListener(createActionListener(EDisplayType.METRIC_DISPLAY));
    systemButton.addActionListener(createActionListener(EDisplayType.SYSTEM_DISPLAY));
    lineButton.addActionListener(createActionListener(EChartType.LINE_CHART));
    pieButton.addActionListener(createActionListener(EChartType.PIE_CHART));

    zoomSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // The slider range 1 to 100 gives zoom levels 10 to 1000; for example a value of 25 gives
        // 250.
        zoomLevel = zoomSlider.getValue() * 10;
        displayTypePanel.setZoomLevel(zoomLevel);
      }
    });

    // With a 0 to 0 range this puts the thumb at the maximum, which the listener below reports as
    // offset -1.
    offsetSlider.setValue(offsetSlider.getMaximum());
    offsetSlider.setInverted(true);
    
    offsetSlider.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            int oldOffset = nodeManager.getMillisecondsSliceOffset();
            int offset;
            
            // The maximum position is reported as -1 rather than a number; the data handler maps
            // -1 back to the maximum, so the thumb stays at that end after each range update.
            if (offsetSlider.getValue() == offsetSlider.getMaximum())
              offset = -1;
            else
              offset = offsetSlider.getValue();
            
            // Only a changed offset is written; setRangeProperties in the data handler fires this
            // listener too, and this check keeps that call from writing back the value it just
            // read.
            if (oldOffset != offset)
              nodeManager.setMillisecondsSliceOffset(offset);
          }
        });

    updateDisplayType(EDisplayType.EMPTY_DISPLAY);

    scrollPane.setViewportView((Component)displayTypePanel);

    add(scrollPane, "push, grow, wrap");

    add(new JLabel("Sample depth:"), "split");
    add(chartRangeComboBox);
    // The default is selected before the listener is added, so this initial choice is not sent to
    // the node manager.
    chartRangeComboBox.setSelectedItem(ESliceRange.getDefaultRange());

    
    chartRangeComboBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
          ESliceRange sliceRange = (ESliceRange)chartRangeComboBox.getSelectedItem();     
          nodeManager.setMillisecondsSliceRange(sliceRange.toMilliseconds());
      }
    });
    
    add(new JSeparator(JSeparator.VERTICAL));
    add (new JLabel("First sample:"));
    add (offsetSlider);

    // Attached here because the updateDisplayType call above ran before this listener existed;
    // later swaps attach it inside updateDisplayType.
    mouseListener = new PanningMouseListener(scrollPane);
    ((Component)displayTypePanel).addMouseListener(mouseListener);
    ((Component)displayTypePanel).addMouseMotionListener(mouseListener);

    nodeManager.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (evt.getPropertyName().equals("viewed"))
        {
          if (nodeManager.isViewedNodeListEmpty())
          {
            if (!displayTypePanel.equals(emptyDisplayTypePanel))
              updateDisplayType(EDisplayType.EMPTY_DISPLAY);
          }
          else
          {
            // Returning from the placeholder builds a new panel for the remembered grouping before
            // telling it which rows are viewed.
            if (displayTypePanel.equals(emptyDisplayTypePanel))
              updateDisplayType(displayType);

            displayTypePanel.updateViewed();
          }
        }
        else if (evt.getPropertyName().equals("data"))
        {
          int minimum = 0;
          // The slider spans the start positions at which a whole slice still fits; for example
          // 10000 ms of events and a 4000 ms slice give 0 to 6000, while events shorter than the
          // slice clamp to 0.
          int maximum = nodeManager.getMillisecondsEventRange() - nodeManager.getMillisecondsSliceRange();
          
          if (maximum < 0)
            maximum = 0;
          
          int offset = nodeManager.getMillisecondsSliceOffset();
          
          int value;
          
          if (offset == -1)
            value = maximum;
          else
            value = offset;
          
          offsetSlider.getModel().setRangeProperties(value, 0, minimum, maximum, false);
          offsetSlider.setInverted(maximum == 0);
          
          displayTypePanel.updateData();
        }
      }
    });
  }



  /**
   * Sets both buttons explicitly, so clicking the already selected toggle, which unselects it,
   * leaves it selected and exactly one chart button stays selected.
   */
  private void updateChartType(EChartType type)
  {
    chartType = type;

    lineButton.setSelected(chartType.equals(EChartType.LINE_CHART));
    pieButton.setSelected(chartType.equals(EChartType.PIE_CHART));
    
    displayTypePanel.setChartType(chartType);
  }



  /**
   * Swaps in a fresh panel for the grouping with the remembered chart type and zoom applied;
   * EMPTY_DISPLAY disables every toggle and the zoom slider, while COMBINED_DISPLAY unselects both
   * grouping buttons and disables the chart and zoom controls.
   */
  private void updateDisplayType(EDisplayType type)
  {
    if (!type.equals(EDisplayType.EMPTY_DISPLAY))
      displayType = type;

    if (type.equals(EDisplayType.EMPTY_DISPLAY))
    {
      metricButton.setEnabled(false);
      systemButton.setEnabled(false);
      lineButton.setEnabled(false);
      pieButton.setEnabled(false);
      zoomSlider.setEnabled(false);

      displayTypePanel = emptyDisplayTypePanel;
    }
    else
    {
      metricButton.setEnabled(true);
      systemButton.setEnabled(true);
      metricButton.setSelected(type.equals(EDisplayType.METRIC_DISPLAY));
      systemButton.setSelected(type.equals(EDisplayType.SYSTEM_DISPLAY));
      lineButton.setEnabled(!type.equals(EDisplayType.COMBINED_DISPLAY));
      pieButton.setEnabled(!type.equals(EDisplayType.COMBINED_DISPLAY));
      zoomSlider.setEnabled(!type.equals(EDisplayType.COMBINED_DISPLAY));

      displayTypePanel = type.getPanel();
      displayTypePanel.setChartType(chartType);
      displayTypePanel.setZoomLevel(zoomLevel);
    }

    scrollPane.setViewportView((Component)displayTypePanel);

    // Attach the panning listeners to the panel now shown in the viewport.
    ((Component)displayTypePanel).removeMouseListener(mouseListener);
    ((Component)displayTypePanel).removeMouseMotionListener(mouseListener);
    ((Component)displayTypePanel).addMouseListener(mouseListener);
    ((Component)displayTypePanel).addMouseMotionListener(mouseListener);
  }



  /**
   * A second click on the active grouping switches to COMBINED_DISPLAY; for example with Metric
   * active, clicking Metric unselects both buttons and clicking it again returns to Metric.
   */
  ActionListener createActionListener(final EDisplayType type)
  {
    return new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (displayType.equals(type))
          updateDisplayType(EDisplayType.COMBINED_DISPLAY);
        else
          updateDisplayType(type);
      }
    };
  }



  ActionListener createActionListener(final EChartType type)
  {
    return new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        updateChartType(type);
      }
    };
  }
}
