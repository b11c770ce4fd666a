/*
 * Draws hover annotations on the chart as the mouse moves and reports the measured eye width to
 * "EyeWidth" listeners. mouseMoved reads the mouse's domain and range through Utility and clears
 * the annotations it added before. In 2D mode it then measures one series' horizontal opening at
 * the mouse's BER; in any other mode it outlines the series under the mouse and marks that series'
 * horizontal and vertical extents. Every annotation goes through addAnnotation, which records it
 * and restarts a 100 ms timer. Once a timer tick finds either mouse lookup missing, it clears the
 * marks, and showEyeWidths redraws the extents of the model's target series; a TARGET_SERIES_INDEX
 * property change does the same.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.TextAnchor;

public class ChartPanelMouseMotionListener implements MouseMotionListener,
		PropertyChangeListener {

	private final ChartPanel chartPanel;
	/**
	 * Captured once from the panel's chart in the constructor; all annotations are added to and
	 * removed from this plot.
	 */
	private final XYPlot plot;

	private final EyeMonitorModel chartModel;

	/**
	 * Restarted by each addAnnotation and each chart change, then repeats every 100 ms until its
	 * action stops it.
	 */
	private final Timer timer;

	/**
	 * Holds only the annotations this listener added, so clearAnnotations removes them without
	 * touching any other annotation on the plot.
	 */
	private final ArrayList<XYAnnotation> annotationArray = new ArrayList<XYAnnotation>();

	/**
	 * Values of 1.0 or more print as "1"; smaller values go through Utility.formatBigDecimal.
	 */
	private static String formatBerString(double ber) {
		if (ber >= 1.0)
			return "1";
		return Utility.formatBigDecimal(ber);
	}

	ChartPanelMouseMotionListener(ChartPanel chartPanel,
			final EyeMonitorModel chartModel) {
		this.chartPanel = chartPanel;

		final JFreeChart chart = chartPanel.getChart();

		// The panel must already hold a chart, because the plot is read from it here and kept.
		assert chart != null;

		this.plot = chart.getXYPlot();

		this.chartModel = chartModel;

		// Any chart change restarts the timer, so the mouse-position check runs again about 100 ms
		// later.
		chartPanel.getChart().addChangeListener(new ChartChangeListener() {
			@Override
			public void chartChanged(ChartChangeEvent event) {
				timer.restart();
			}
		});

		// Once the mouse has left the plot area, drop the hover annotations
		// and fall back to showing the eye widths.
		timer = new Timer(100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				XYSeriesCollection dataset = Utility
				.getDataset(ChartPanelMouseMotionListener.this.chartPanel);

				// With no dataset the timer only stops, leaving any annotations as they are.
				if (dataset == null) {
					timer.stop();
					return;
				}

				final int domain = Utility.getMousePositionDomain(ChartPanelMouseMotionListener.this.chartPanel);
				final Integer range = Utility.getMousePositionRange(ChartPanelMouseMotionListener.this.chartPanel);

				// The timer keeps repeating while the mouse is over both axis ranges; it stops
				// as soon as either lookup misses.
				if (domain == -1 || range == null) {
					timer.stop();

					clearAnnotations();
					showEyeWidths();
				}

			}
		});
	}

	/**
	 * Every hover mark must be added here; anything put on the plot directly would survive
	 * clearAnnotations.
	 */
	private void addAnnotation(XYAnnotation annotation) {
		plot.addAnnotation(annotation);
		annotationArray.add(annotation);
		timer.restart();
	}

	/**
	 * Besides removing this listener's marks, reports the model's own eye width, so listeners fall
	 * back to it while no hover measurement is shown.
	 */
	private void clearAnnotations() {
		for (XYAnnotation annotation : annotationArray)
			plot.removeAnnotation(annotation);
		annotationArray.clear();
		
		firePropertyChange(chartModel.getEyeWidth());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}


	@Override
	public void mouseMoved(MouseEvent e) {

		final XYSeriesCollection dataset = Utility.getDataset(chartPanel);

		// Each early return below happens before clearAnnotations, so the previous hover marks
		// stay when the dataset or a mouse lookup is missing.
		if (dataset == null)
			return;

		final int domain = Utility.getMousePositionDomain(chartPanel);

		if (domain == -1)
			return;

		// offsetDomain is the phase step shown in label text; domain stays the plot x used to
		// place annotations.
		final int offsetDomain = chartModel.getOffsetPhaseStep(domain);

		final Integer range = Utility.getMousePositionRange(chartPanel);

		if (range == null)
			return;

		// -1 means no series lies under the mouse; the non-2D branch relies on this.
		final int seriesIndex = Utility.getSeriesIndex(chartPanel, domain, range);

		clearAnnotations();

		
		if (chartModel.getChartMode() == EChartMode.CHART_MODE_2D) {
			
			// In 1D eye Q mode the fixed step 0x3f is used; otherwise Integer.MIN_VALUE from the
			// model means no step is set, and the method returns after the clear above.
			int targetPhaseStep = chartModel.getVerticalPhaseStepToScan();
			
			if (chartModel.getOneDEyeQMode())
				targetPhaseStep = 0x3f;
			
			if (targetPhaseStep == Integer.MIN_VALUE)
				return;

			final double rangeDouble = Utility.getMousePositionRangeDouble(chartPanel);
			
			int eyeWidth = 0;
			{
				// The series for a phase step is 0x3f entries further on, so step 0x3f in 1D eye Q
				// mode reads series 126.
				XYSeries series = dataset.getSeries(targetPhaseStep + 0x3f);
	
				// minX is the first item from the left whose Y is below the mouse BER, maxX the
				// first such item from the right; item indices serve directly as x values.
				int minX = -1;
				for (int i = 0; i < series.getItemCount(); i++)
					if (series.getY(i).doubleValue() < rangeDouble) {
						minX = i;
						break;
					}
	
				int maxX = -1;
				for (int i = series.getItemCount() - 1; i >= 0; i--)
					if (series.getY(i).doubleValue() < rangeDouble) {
						maxX = i;
						break;
					}
	
				// Needs two distinct crossings: minX 10 and maxX 40 give a line at the mouse BER
				// and eyeWidth 31, while one or no crossing leaves eyeWidth 0.
				if (minX != -1 && maxX != -1 && maxX > minX) {
					
					double y = rangeDouble;
					
					XYLineAnnotation lineAnnotation = new XYLineAnnotation(minX, y, maxX, y);
					addAnnotation(lineAnnotation);

					eyeWidth = maxX - minX + 1;

					{
						String text = String.valueOf(chartModel
								.getOffsetPhaseStep(minX));
	
						XYPointerAnnotation annotation = new XYPointerAnnotation(
								text, minX, 1e-13, 3 * Math.PI / 2);
	
						annotation.setTipRadius(0);
						annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
						addAnnotation(annotation);
					}
	
					{
						String text = String.valueOf(chartModel
								.getOffsetPhaseStep(maxX));
	
						XYPointerAnnotation annotation = new XYPointerAnnotation(
								text, maxX, 1e-13, 3 * Math.PI / 2);
	
						annotation.setTipRadius(0);
						annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
						addAnnotation(annotation);
	
					}
	
					{
						String text = "BER: " + formatBerString(rangeDouble);
	
						double angle;
						// Above 1e-6 the label angle is π/4, otherwise 7π/4, the same angle
						// mirrored across the horizontal.
						if (rangeDouble > 1e-6)
							angle = Math.PI / 4;
						else
							angle = 2 * Math.PI - Math.PI / 4;
						
						XYPointerAnnotation berAnnotation = new XYPointerAnnotation(
								text, 0, rangeDouble, angle);
	
						berAnnotation.setTipRadius(0);
						berAnnotation.setTextAnchor(TextAnchor.CENTER_LEFT);
						setBoldFont(berAnnotation);
						addAnnotation(berAnnotation);
					}
	
				}
			}

			{
				String text = chartModel.getEyeOpeningTooltipString(eyeWidth);
				TextAnchor anchor;
				double angle;
				// Mouse domains below 16 anchor the tooltip by its left edge and larger ones by
				// its right edge, with angles mirrored to match.
				if (domain < 16) {
					anchor = TextAnchor.CENTER_LEFT;
					if (rangeDouble > 1e-6)
						angle = Math.PI / 4;
					else
						angle = 2 * Math.PI - Math.PI / 4;				}
				else {
					anchor = TextAnchor.CENTER_RIGHT;
					if (rangeDouble > 1e-6)
						angle = Math.PI / 2 + Math.PI / 4;
					else
						angle = Math.PI + Math.PI / 4;
				}
			
				XYPointerAnnotation annotation = new XYPointerAnnotation(
						text, domain, rangeDouble, angle);
	
				annotation.setTipRadius(0);
				annotation.setTextAnchor(anchor);
				
				setBoldFont(annotation);
	
				addAnnotation(annotation);
			
			}
			
			// Fires the Integer width, 0 when no opening was found.
			firePropertyChange(eyeWidth);
			
		} else {

			// With no series under the mouse, only the offset phase step and the integer range are
			// shown.
			if (seriesIndex == -1) {

				String text = "(" + offsetDomain + ", " + range + ")";

				XYPointerAnnotation annotation = new XYPointerAnnotation(text,
						domain, range, Math.PI / 4);

				annotation.setTipRadius(0);

				addAnnotation(annotation);

			} else {

				// Only series indices below 31 get a translucent outline, and only when Utility
				// returns one.
				if (seriesIndex < 31) {
					XYSeries series = dataset.getSeries(seriesIndex);

					double[] seriesOutline = Utility.getSeriesPointOutline(series);

					if (seriesOutline != null) {
						XYPolygonAnnotation annotation = new XYPolygonAnnotation(
								seriesOutline, new BasicStroke(5.0f),
								new Color(0, 0, 0, 50));
						addAnnotation(annotation);
					}
				}

				int ber = Utility.convertSeriesIndexToBER(seriesIndex);
				double recordedBer = chartModel.getBER(offsetDomain,
						range.intValue());

				String text;

				// A ber of 6 gives "Target BER = 1E-6 : "; zero or negative shows 1E0.
				if (ber <= 0) {
					text = "(" + offsetDomain + ", " + range
							+ ") Target BER = 1E0 : ";
				} else {
					text = "(" + offsetDomain + ", " + range
							+ ") Target BER = 1E-" + ber + " : ";
				}

				// A recorded BER of exactly 1.0 prints 1, and 1e-14 or less prints 0, so 1e-15
				// shows 0.
				if (recordedBer == 1.0)
					text += 1;
				else if (recordedBer <= 1e-14)
					text += 0;
				else
					text += formatBerString(recordedBer);

				XYPointerAnnotation annotation = new XYPointerAnnotation(text,
						domain, range, Math.PI / 4);

				annotation.setTipRadius(0);
				setBoldFont(annotation);

				addAnnotation(annotation);

				int horizontalEyeWidth;
				{
					// Two unlabeled pointers at fixed y -55 mark the series' min and max x; minX 5
					// and maxX 25 give width 21, labelled at x 15.
					int minX = (int)dataset.getSeries(seriesIndex).getMinX();
					int maxX = (int)dataset.getSeries(seriesIndex).getMaxX();
	
					{
						XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
								"", minX, -55, 0);
	
						pointerAnnotation.setTipRadius(0);
						addAnnotation(pointerAnnotation);
					}
	
					{
						XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
								"", maxX, -55, Math.PI);
	
						pointerAnnotation.setTipRadius(0);
						addAnnotation(pointerAnnotation);
					}
	
					horizontalEyeWidth = maxX - minX + 1;
					String eyeOpeningText = chartModel
							.getEyeOpeningTooltipString(horizontalEyeWidth);
					
					XYTextAnnotation pointerAnnotation = new XYTextAnnotation(
							eyeOpeningText, minX + (maxX - minX) / 2, -55);
					setBoldFont(pointerAnnotation);
	
					addAnnotation(pointerAnnotation);
				}
				{
					// The vertical extent is marked the same way at fixed x 30, labelled with the
					// plain count.
					int minY = (int)dataset.getSeries(seriesIndex).getMinY();
					int maxY = (int)dataset.getSeries(seriesIndex).getMaxY();
	
					{
						XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
								"", 30, minY, 3 * Math.PI / 2);
	
						pointerAnnotation.setTipRadius(0);
						addAnnotation(pointerAnnotation);
					}
	
					{
						XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
								"", 30, maxY, Math.PI / 2);
	
						pointerAnnotation.setTipRadius(0);
						addAnnotation(pointerAnnotation);
					}
	
					int verticalEyeWidth = maxY - minY + 1;
					
					XYTextAnnotation pointerAnnotation = new XYTextAnnotation(
							new Integer(verticalEyeWidth).toString(), 30, minY
									+ (maxY - minY) / 2);
					setBoldFont(pointerAnnotation);
	
					addAnnotation(pointerAnnotation);
	
					
					// Fires a "horizontal/vertical" string, for example "21/9".
					firePropertyChange(horizontalEyeWidth + "/" + verticalEyeWidth);
					
				}
			}

		}
	}

	/**
	 * Stays null until the first listener is added, so firePropertyChange does nothing before
	 * then.
	 */
	private PropertyChangeSupport changeSupport;

	/**
	 * The old value is always "", so PropertyChangeSupport delivers every non-empty value, even
	 * one equal to the last; null becomes "N/A".
	 */
	private void firePropertyChange(Object eyeWidth) {
		
		if (changeSupport != null) {
			
			if (eyeWidth == null)
				eyeWidth = "N/A";
			
			changeSupport.firePropertyChange("EyeWidth", "", eyeWidth);
		}
	}

	private void showEyeWidths() {

		// Resting marks are drawn only in 3D mode; each guard returns with the plot left as
		// clearAnnotations left it.
		if (chartModel.getChartMode() != EChartMode.CHART_MODE_3D)
			return;
		
		final XYSeriesCollection dataset = Utility.getDataset(chartPanel);

		if (dataset == null)
			return;

		final int seriesIndex = chartModel.getTargetSeriesIndex();
		
		if (seriesIndex == -1)
			return;

		if (seriesIndex >= dataset.getSeriesCount())
			return;
		
		// An empty series has no minimum or maximum to mark, so it is skipped.
		if (dataset.getSeries(seriesIndex).getItemCount() == 0)
			return;

		int minX, maxX, horizontalEyeWidth;
		{
			minX = (int)dataset.getSeries(seriesIndex).getMinX();
			maxX = (int)dataset.getSeries(seriesIndex).getMaxX();

			{
				XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
						"", minX, -55, 0);

				pointerAnnotation.setTipRadius(0);
				addAnnotation(pointerAnnotation);
			}

			{
				XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
						"", maxX, -55, Math.PI);

				pointerAnnotation.setTipRadius(0);
				addAnnotation(pointerAnnotation);
			}

			horizontalEyeWidth = maxX - minX + 1;
			String text = chartModel.getEyeOpeningTooltipString(horizontalEyeWidth);
			
			XYTextAnnotation pointerAnnotation = new XYTextAnnotation(
					text, minX + (maxX - minX) / 2, -55);
				setBoldFont(pointerAnnotation);

				addAnnotation(pointerAnnotation);
		}
		{
			int minY = (int)dataset.getSeries(seriesIndex).getMinY();
			int maxY = (int)dataset.getSeries(seriesIndex).getMaxY();

			{
				XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
						"", 30, minY, 3 * Math.PI / 2);

				pointerAnnotation.setTipRadius(0);
				addAnnotation(pointerAnnotation);
			}

			{
				XYPointerAnnotation pointerAnnotation = new XYPointerAnnotation(
						"", 30, maxY, Math.PI / 2);

				pointerAnnotation.setTipRadius(0);
				addAnnotation(pointerAnnotation);
			}

			int verticalEyeWidth = maxY - minY + 1;
			
			XYTextAnnotation pointerAnnotation = new XYTextAnnotation(
				new Integer(verticalEyeWidth).toString(), 30, minY
						+ (maxY - minY) / 2);

			setBoldFont(pointerAnnotation);
			
			addAnnotation(pointerAnnotation);
			
			firePropertyChange(horizontalEyeWidth + "/" + verticalEyeWidth);

		}
	}


	/**
	 * Bold, five points larger than the annotation's current font.
	 */
	private void setBoldFont(XYTextAnnotation annotation) {
		annotation.setFont(annotation.getFont().deriveFont(Font.BOLD,
				annotation.getFont().getSize() + 5));
	}


	private void setBoldFont(XYPointerAnnotation annotation) {
		annotation.setFont(annotation.getFont().deriveFont(Font.BOLD,
				annotation.getFont().getSize() + 5));
	}


	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the target series index property redraws the resting marks; every other property is
		// ignored.
		if (evt.getPropertyName().compareTo("TARGET_SERIES_INDEX") == 0) {
			clearAnnotations();
			showEyeWidths();
		}
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		// Other names are logged as SEVERE but still registered, although this class only ever
		// fires "EyeWidth".
		if (!propertyName.equals("EyeWidth"))
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE,
					"Unknown property: " + propertyName);

		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

}
