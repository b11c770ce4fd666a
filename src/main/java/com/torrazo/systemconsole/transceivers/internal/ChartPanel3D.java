/*
 * Draws an EyeMonitorModel dataset with JFreeChart in one of two modes. In 2D the range is BER on
 * a log axis; in 3D it is the vertical step from -63 to 63. The x axis always covers phase steps 0
 * to 31. The renderer reads model state for every item, so paint and line visibility follow the
 * model's target series and outline sizes. The panel listens to the model: CHART_MODE switches the
 * range axis, PHASE_STEP moves a crosshair, and FINISHED hides the crosshairs. A mouse motion
 * listener is registered with both the model and the panel, and "EyeWidth" listener registrations
 * are forwarded to it.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Color;
import java.awt.Paint;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JLabel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class ChartPanel3D extends ChartPanel implements PropertyChangeListener {
	
	public static class EyeWidthLabel extends JLabel implements PropertyChangeListener {
		public EyeWidthLabel(String string) {
			super(string);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Shows the event's new value as text; a null new value would throw.
			setText(evt.getNewValue().toString());
		}		
	}

    private final XYPlot plot;
	private final EyeMonitorModel chartModel;
	private EChartMode chartMode;
	private final ChartPanelMouseMotionListener mouseListener;
	
	public ChartPanel3D(EyeMonitorModel chartModel)
	{
		// The chart is built by a static method because it must exist before the superclass
		// constructor runs.
		super(createChart(chartModel));
		this.chartModel = chartModel;
		// With minimum 0 and maximum MAX_VALUE, the chart is drawn at the panel's real size at any
		// size instead of being scaled.
		setMinimumDrawHeight(0);
		setMinimumDrawWidth(0);
     	setMaximumDrawHeight(Integer.MAX_VALUE);
        setMaximumDrawWidth(Integer.MAX_VALUE);
        
        plot = getChart().getXYPlot();
     	// setChartMode uses plot, so plot must be set first. chartMode starts null, so this first
     	// call applies the range axis.
     	privateSetChartMode(chartModel.getChartMode());
     	
        this.setDomainZoomable(false);
        this.setRangeZoomable(false); 
        
        chartModel.addPropertyChangeListener(this);
      	mouseListener = new ChartPanelMouseMotionListener(this, chartModel);
      	chartModel.addPropertyChangeListener(mouseListener);
      	addMouseMotionListener(mouseListener);
	}
	
    static class HorizontalNumberTickUnit extends NumberTickUnit {
    	
    	private final IPhaseStepOffsetProvider offsetProvider;
		
    	public HorizontalNumberTickUnit(double size, IPhaseStepOffsetProvider offsetProvider) {
			super(size);
			this.offsetProvider = offsetProvider;
		}
    	
		@Override
    	public String valueToString(double value) {
    		// The tick position is truncated to int, and the label is the model's offset phase
    		// step for it rather than the raw position.
    		return String.valueOf(offsetProvider.getOffsetPhaseStep((int) value));
    	}
		
		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}
    }

	private static JFreeChart createChart(final EyeMonitorModel chartModel) {
        
        final XYSeriesCollection dataset = chartModel.getDataset();
        
        NumberAxis xAxis = new NumberAxis("Horizontal Phase Step");
        NumberAxis yAxis = new NumberAxis();
        xAxis.setRange(0, 31);
        
        TickUnits source = new TickUnits();
        // The only tick unit has size 1, giving one tick per phase step across 0 to 31.
        source.add(new HorizontalNumberTickUnit(1, chartModel));
        xAxis.setStandardTickUnits(source);
        
        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, null);
        plot.setBackgroundPaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setOrientation(PlotOrientation.VERTICAL);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false) {
        	@Override
    		public boolean getItemLineVisible(int series, int item)
        	{
        		if (chartModel.getChartMode() == EChartMode.CHART_MODE_2D) {
        			return super.getItemLineVisible(series, item);
        		}
        		
        		// In 3D only the first getOutlineSize(series) items of a series are joined by
        		// lines.
        		if (item < chartModel.getOutlineSize(series)) {
    				return true;
    			} else {
    				return false;
    			}
    		}

			@Override
    		public Paint getItemPaint(int series, int item)
    		{
    			if (chartModel.getChartMode() == EChartMode.CHART_MODE_2D) {
    				double ber = dataset.getSeries(series).getY(item).doubleValue();
    				int seriesIndex = Utility.convertBERtoSeriesIndex(ber);
					Color color = Utility.SERIES_COLOR[seriesIndex];
    				int targetPhaseStep = chartModel.getVerticalPhaseStepToScan();
    				// series index is offset by 63 from the vertical phase step
    				if ((targetPhaseStep == Integer.MIN_VALUE ||
    						targetPhaseStep == series - 63)) {
    					return color;
    				} else {
    					// Non-target series keep the BER bucket colour at alpha 10.
    					return new Color(color.getRed(), color.getGreen(), color.getBlue(), 10);
    				}
    			}
    		
    			Color color = (Color)super.getItemPaint(series, item);
    			int targetSeriesIndex = chartModel.getTargetSeriesIndex(); 
    			// A target of -1 highlights every series. A highlighted series shows full colour
    			// only for its outline items, and only when its outline size is positive.
    			if (targetSeriesIndex == -1 || targetSeriesIndex == series) {
    				int outlineSize = chartModel.getOutlineSize(series);
    				if (outlineSize > 0) {
        				if (item < outlineSize ) {
            				return color;
            			} else {
            				return new Color(color.getRed(), color.getGreen(), color.getBlue(), 10);
            			}
    				}
    			}
    			return new Color(color.getRed(), color.getGreen(), color.getBlue(), 10);
    		}			
        };
                        			        
        // Series 0 to 31 get fixed colours; the 3D branch reads them back through
        // super.getItemPaint and casts them to Color.
        for (int i=0; i < 32; i++) {
        	renderer.setSeriesPaint(i, Utility.SERIES_COLOR[i]);
        }
        
        plot.setRenderer(renderer);
        plot.setOrientation(PlotOrientation.VERTICAL);
        
        return new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
	}
	
	private void privateSetChartMode(EChartMode mode) {
		setChartMode(mode);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().compareTo("CHART_MODE") == 0) {
			setChartMode((EChartMode) evt.getNewValue());
		} else if (evt.getPropertyName().compareTo("PHASE_STEP") == 0) {
	        // The new value must be an Integer; the model converts it to the centred step where
	        // the crosshair is drawn.
	        plot.setDomainCrosshairValue(chartModel.getCenteredPhaseStep((Integer) evt.getNewValue()));
	        plot.setDomainCrosshairVisible(true);
		} else if (evt.getPropertyName().compareTo("FINISHED") == 0) {
	        plot.setDomainCrosshairVisible(false);
	        plot.setRangeCrosshairVisible(false);
		}
	}
	
    class VerticalNumberTickUnit extends NumberTickUnit {
		public VerticalNumberTickUnit(double size) {
			super(size);
		}
		
    	public String valueToString(double value) {
    		return String.valueOf((int)Math.abs(value));
    	}
    }
    
	public void setChartMode(EChartMode chartMode) {
		// Skips the rebuild when the mode has not changed.
		if (this.chartMode == chartMode) {
			return;
		}
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		if (chartMode == EChartMode.CHART_MODE_3D) {
			NumberAxis rangeAxis = new NumberAxis("Vertical Step");
			rangeAxis.setRange(-63, 63);
			TickUnits source = new TickUnits();
			// JFreeChart picks from 5, 10 and 25 according to the space available on the axis.
			source.add(new NumberTickUnit(5));
			source.add(new NumberTickUnit(10));
			source.add(new NumberTickUnit(25));
			rangeAxis.setStandardTickUnits(source);
			plot.setRangeAxis(rangeAxis);
			
			renderer.setBaseShapesVisible(true);
			renderer.setBaseLinesVisible(true);
		} else {
			LogAxis rangeAxis = new LogAxis("BER");
			// The range runs from 1e-13 to 10, formatted in scientific notation.
			rangeAxis.setRange(0.0000000000001, 10);
			rangeAxis.setNumberFormatOverride(new DecimalFormat("0.E0#"));
			plot.setRangeAxis(rangeAxis);

			renderer.setBaseShapesVisible(true);
			renderer.setBaseLinesVisible(true);
		}
		this.chartMode = chartMode;
	}
	
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// "EyeWidth" listeners are registered with the mouse motion listener instead of the
		// panel's own change support.
		if (propertyName.equals("EyeWidth")) {
			mouseListener.addPropertyChangeListener(propertyName, listener);
		} else {
			super.addPropertyChangeListener(propertyName, listener);
		}
	}
}
