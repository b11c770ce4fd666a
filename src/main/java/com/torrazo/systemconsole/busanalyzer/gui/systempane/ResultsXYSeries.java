package com.torrazo.systemconsole.busanalyzer.gui.systempane;

import com.torrazo.systemconsole.busanalyzer.IResult;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class ResultsXYSeries extends XYSeries
{
	private final ESeriesType seriesType;
	private final Map<Integer, XYDataItem> cache = new HashMap<Integer, XYDataItem>();
	private List<IResult> resultList;
	private int size;
	private long timestamp;	// the time stamp of the first event
	private int groupSize; 	// 1 means no grouping.
	private static final int MAX_ITEM_COUNT = 500;
	private static int AVERAGE_SAMPLE_COUNT = 25;

	public ResultsXYSeries(String seriesName, ESeriesType seriesType)
    {
        super(seriesName);
		this.seriesType = seriesType;
    }

	@Override
	public XYDataItem getDataItem(int index)
	{
		XYDataItem dataItem = cache.get(index);

		if (dataItem == null)
		{
			// Each item stands for one group; its x is the timestamp of the group's first result,
			// relative to the first event.
			int firstIndex = index * groupSize;
			double x = getTimestamp(firstIndex);
			double y;

			switch (seriesType)
			{
				case ACTUAL:
					y = getActualValue(firstIndex);
					break;

				case AVERAGE:
					y = getAverageValue(firstIndex);
					break;
				
				default:
					throw new RuntimeException("Unknown series type");
			}
			dataItem = new XYDataItem(x, y);
			cache.put(index, dataItem);
		}
		return dataItem;
	}

	private double getValue(int index)
	{
		return ((Number) resultList.get(index).getValue()).doubleValue();
	}

	private double getTimestamp(int index)
	{
		return resultList.get(index).getTimestamp() - timestamp;
	}

	/**
	 * Get the actual value associated with the index. If grouping is in effect
	 * the maximum value for the group will be returned.
	 *
	 * @param index
	 * @return the actual value associated with the index.
	 * @see #getMaxValueOfGroup(int)
	 */
	private double getActualValue(int index)
	{
		if (isGrouped())
			return getMaxValueOfGroup(index);
		else
			return getValue(index);
	}

	private double getAverageValueOfGroup(int index)
	{
		double sum = 0;
		int actualCount = 0; // equal to the group size except for the last group.
		boolean allNaN = true;

		for (int i = index; i < size; ++i)
		{
			double value = getValue(i);
			if (!Double.isNaN(value))
			{
				allNaN = false;
				sum += value;
			}
			++actualCount;
			if (actualCount == groupSize)
				break;
		}
		if (allNaN)
			return Double.NaN;

		return sum / actualCount;
	}

	/**
	 * Get the average value associated with the index. If grouping is in effect
	 * we return the average value for the group, otherwise we return the rolling
	 * average value.
	 *
	 * @param index
	 * @return the average value associated with the index.
	 * @see #getAverageValueOfGroup(int)
	 * @see #getRollingAverageValue(int)
	 */
	private double getAverageValue(int index)
	{
		// Groups no wider than the averaging window fall back to the rolling average ending at the
		// group's first result.
		if (isGrouped() && (groupSize > AVERAGE_SAMPLE_COUNT))
			return getAverageValueOfGroup(index);
		else
			return getRollingAverageValue(index);
	}

	private double getRollingAverageValue(int index)
	{
		int count = AVERAGE_SAMPLE_COUNT;
		double sum = 0;
		int actualWidth = 0;
		boolean allNaN = true;

		for (int i = index - count + 1; i < size; ++i)
		{
			if (i >= 0)
			{
				double value = getValue(i);
				if (!Double.isNaN(value))
				{
					allNaN = false;
					sum += value;
				}
				++actualWidth;
			}
			else
			{
				// adjust count if index is less than AVERAGE_SAMPLE_COUNT
				--count;
			}
			if (actualWidth == count)
				break;
		}
		if (allNaN)
			return Double.NaN;

		// NaN values are left out of the sum but still count in the divisor; NaN is returned only
		// when every value is NaN.
		return sum / actualWidth;
	}

	private double getMaxValueOfGroup(int index)
	{
		// Starting at 0 means a group of only negative or NaN values reports 0.
		double maxValue = 0;
		int actualCount = 0; // equal to the group size except for the last group.

		for (int i = index; i < size; ++i)
		{
			double value = getValue(i);
			if (value > maxValue)
				maxValue = value;
			++actualCount;
			if (actualCount == groupSize)
				break;
		}
		return maxValue;
	}

	@Override
	public int getItemCount()
	{
		// Integer division drops the trailing results that do not fill a whole group, e.g. 1201
		// results in groups of 2 give 600 items.
		return size / groupSize;
	}

	public void update(List<IResult> results, long time)
	{
		resultList = results;
		size = results.size();
		timestamp = time;
		// Results per plotted item, by integer division: 1200 results give groups of 2 (600
		// items), and anything under 1000 gives 0, raised to 1, so up to 999 items are plotted
		// ungrouped.
		groupSize = size / MAX_ITEM_COUNT;
		if (groupSize == 0)
			groupSize = 1;

		// Cached items were built from the previous list and group size, so they must not outlive
		// an update.
		cache.clear();
		fireSeriesChanged();
	}

	public boolean isGrouped()
	{
		return groupSize > 1;
	}

	public static void showSetAveragingWindowSizeDialog(Component parent)
	{
		JComboBox comboBox = new JComboBox(new Integer[] {5, 25, 100, 400});
		comboBox.setEditable(true);
		comboBox.setSelectedItem(AVERAGE_SAMPLE_COUNT);

		JPanel panel = new JPanel(new MigLayout());
		panel.add(new JLabel("Sample count:"));
		panel.add(comboBox, "wrap");
		panel.add(new JLabel("The purple chart shows the average value of the " +
			"previous 'count' samples."), "span");

		boolean done = false;
		while (!done)
		{
			if (JOptionPane.showConfirmDialog(parent, panel, "Set Averaging Window Size",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{
				Integer selectedItem;
				try
				{
					selectedItem = (Integer) comboBox.getSelectedItem();
				}
				catch(ClassCastException ex)
				{
					// Text that is not an integer lands here and is rejected as zero below.
					selectedItem = 0;
				}
				if (selectedItem != null && selectedItem > 0)
				{
					// Shared by every series, but cached items keep their old averages until the
					// next update clears the cache.
					AVERAGE_SAMPLE_COUNT = selectedItem;
					done = true;
					NodeManager.getNodeManager().setMillisecondsSliceOffset(NodeManager.getNodeManager().getMillisecondsSliceRange());
				}
				else
				{
					JOptionPane.showMessageDialog(parent, "Please specify an integer greater than zero",
						"Set Averaging Window Size", JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				done = true;
			}
		}
	}
}
