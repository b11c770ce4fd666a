package com.torrazo.systemconsole.transceivers.internal;

import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.SwingPropertyChangeSupport;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Holds the measured BER for every vertical and horizontal phase step, a copy rotated to center
 * the eye, and the chart dataset built from one of the two. An untested point holds
 * NEGATIVE_INFINITY.
 */
public class EyeMonitorModel implements IPhaseStepOffsetProvider
{		
	public static final String PROPERTY_BER_RESULT = "BER_RESULT";
	public static final String PROPERTY_PHASE_STEP = "PHASE_STEP";
	public static final String PROPERTY_FINISHED = "FINISHED";
	public static final String PROPERTY_CHART_MODE = "CHART_MODE";
	public static final String PROPERTY_TARGET_SERIES_INDEX = "TARGET_SERIES_INDEX";
	public static final String PROPERTY_PROGRESS_BAR_MAX_VALUE = "PROGRESS_BAR_MAX_VALUE";
	public static final String PROPERTY_PROGRESS_BAR_CURRENT_VALUE = "PROGRESS_BAR_CURRENT_VALUE";

	private static final int TOTAL_VERTICAL_PHASE_SAMPLE_POINTS = 127; 	//This is the maximum that we will use. Not all of those values can be used, but we use them to make later if simpler
	private static final int TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS = 32; 
	/**
	 * Array row = vertical step + 63, so step -63 is row 0, step 0 is row 63 and step 63 is row
	 * 126.
	 */
	public static final int NEGATIVE_OFFSET = 63;  //Offset in the array (not actual phase step values which vary between -63 and 63)
	public static final int DEFAULT_VERTICAL_PHASE_STEP = 63; 

    // Use 1 array to store raw ber data 
	private final Double berResult[][] = new Double[TOTAL_VERTICAL_PHASE_SAMPLE_POINTS][TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS];
	// rotated copy, from which the chart data (in centered mode) is taken. Keeping the raw array allows to undo the center eye
	private final Double berResultCentered[][] = new Double[TOTAL_VERTICAL_PHASE_SAMPLE_POINTS][TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS];
	private final XYSeriesCollection dataset;
	private int currentPhaseStepOffset = 0;
	private Integer currentEyeWidth = null;
	private Integer currentEyeHeight = null;
	private EChartMode chartMode = EChartMode.CHART_MODE_2D;
	private final ArrayList<Integer> outlineSizeArray = new ArrayList<Integer>(); // For maintaining the number of points in each series (ber color) for sample point outline
	private int verticalPhaseStepToScan = Integer.MIN_VALUE;
	private int targetSeriesIndex = -1;
	
    private SwingPropertyChangeSupport propertySupport;

	private int currentHorizontalPhaseStep;
	private int horizontalPhaseStepInterval = 1;
	private int verticalPhaseStepInterval = 1;

	private int progressBarMaxValue = 1;
	private int progressBarCurrentValue = 0;
	
	private boolean oneDEyeQMode = false;	
	private double dataRate = 0;
	
	public EyeMonitorModel() {
	    this.dataset = new XYSeriesCollection();
		this.propertySupport = new SwingPropertyChangeSupport(this);

		// reset fills both arrays with NEGATIVE_INFINITY and uses dataset and propertySupport, so
		// it must follow their creation. The dataset has no series yet, so updateDataset creates
		// them.
		reset ();
		this.updateDataset (berResult);
	}
	
	/** Use this constructor to enable eye opening computation and reporting
	 * 
	 */
	public EyeMonitorModel(double dataRate) {
		// A dataRate of 0 leaves the eye opening strings as N/A.
		this ();
		this.dataRate = dataRate;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propertySupport.addPropertyChangeListener(listener);
	}

	  /*
	   * Rotates the raw BER data by the given horizontal offset into the
	   * centered array and refreshes the chart dataset.
	   * 
	   * @param horizontalOffset horizontal phase step that becomes the first column
	   */
	  private void centerEye(int horizontalOffset) {
		  // Stored first because copyArray reads the field. The offset must lie in 0..32 or
		  // System.arraycopy throws.
		  this.currentPhaseStepOffset = horizontalOffset;
		  int verticalCount = TOTAL_VERTICAL_PHASE_SAMPLE_POINTS;
		  int horizontalCount = TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS;

		  // copy shifted ber data from the model into our 2D array.
		  copyArray(berResult, /* -> */ berResultCentered, this.currentPhaseStepOffset, verticalCount, horizontalCount);
		  this.updateDataset (berResultCentered); // update the charting information
	  }
	  
	/**
	 * Finds the eye offset and centers the eye, so that callers don't have
	 * to replicate the centering code.
	 */
	public void centerEye () {
		int horizontalOffset = this.findEyeOffsetAndSetEyeWidth ();
		this.centerEye (horizontalOffset);
	}
	
	
	
	/** Return end point of the eye for the provided begin point
	 * 
	 * @param begin
	 */
	public int getEnd (int begin) {
		  // Wraps below 0, so begin 0 gives 31.
		  int end = begin - 1;
		  if (end < 0)
			  end = TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS -1;
		  return end;		  
	}
	
	/** Given 'begin' and 'end' values provided as an eye range, returns the offset
	 * which will center the eye.
	 * 
	 * @param begin
	 * @param end
	 */
	public int getHorizontalOffset (int begin, int end) {
		 
		int horizontalOffset;
		  if (end > begin) {
			  // Pure calculation with the same formula as centerEye(begin, end), leaving the model
			  // unchanged. With begin 5 and end 15 the offset is (32 - 10)/2 = 11. With begin 20
			  // and end 4 it is 20 - 16/2 = 12.
			  horizontalOffset = (TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS - (end - begin))/2;
		  }
		  else {
			  // the eye range crosses the point 0
			  horizontalOffset = begin - (begin - end )/2;
		  }
		  return horizontalOffset;		
	}
	
	/** Center the eye for provided 'begin' and 'end' values that determine the eye.
	 * Notice that values of begin and end can be numerically less than or greater
	 * than another. if begin less than end then eye is between  'begin' and 'end';
	 * if begin greater than end then eye either extends beyond TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS
	 *  and continues from 0 to 'end' or occupies space between the 'end' and 'begin'.
	 *  For instance, "54 7" means the eye occupies space from 54, 55, 56 ... 31, 0, 1, 2 ... 7.
	 *  While "7 54" means the eye occupies space from 7, 8, 9, .... 53, 54  ....  
	 *  This range doesn't have to correspond to the eye length, which can be less, because the
	 *  eye can have a hole and multiple ranges. This is important to highlight because 
	 *  "7  54" range can correspond to the two eyes:
	 *  
		       ----------  
		 -------           -----------------------
		 |49   54  59  4   9  15   20  25  30  -0  5 10  
		 ^    ^
		 | end  begin
		 |
		 0 
	 *  Note that the eye sizes of 2 out of 3 eyes pictured here are 6, while the 
	 *  range between the begin and end is larger.  
	 *
	 *  However the equation can find the correct centering for the left side. It is not 
	 *  trivial to get the actual eye range which contains the 'begin' and 'end' and
	 *  compute its center. However taking the range between 'end' and 'begin' and 
	 *  compute its 'center' and then compute 16 (half of 32) from the found center yields
	 *  correct results. i.e. any two eye ranges that have the same gaps between their begin
	 *  and end points will yield the same offset to be used for centering. 
	 *  We use this later.
	 * 
	 */
	public void centerEye (int begin, int end) {
		 
		int horizontalOffset;
		  if (end > begin) {
			  horizontalOffset = (TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS - (end - begin))/2;
		  }
		  else {
			  // the eye range crosses the point 0
			  horizontalOffset = begin - (begin - end )/2;
		  }
		  this.centerEye (horizontalOffset);
	}
	
	/*
	   * Copies each row of the source array into the destination array,
	   * rotated left by the given horizontal offset.
	   * 
	   * @param src_array two dimensional double array
	   * @param dest_array destination two dimensional double array with same number of horizontal points
	   * @param src_offset horizontal offset in source array
	   * @param numVertical number of rows to copy
	   * @param numHorizontal number of horizontal points
	   */
	  private void copyArray(Double[][] src_array, Double[][] dest_array, int src_offset, int numVertical, int numHorizontal) {
		  // Each row is rotated left by src_offset. With 32 columns and offset 7, source columns
		  // 7..31 go to 0..24 and source columns 0..6 go to 25..31.
		  for (int vert=0; vert<numVertical; vert++) {
			  // subtracting offset from horizontal number of elements in order to copy correct
			  // number of elements when src_offset is not 0
			  System.arraycopy(src_array[vert], src_offset, dest_array[vert], 0, numHorizontal-src_offset);
			  // src_array[src_offset] to src_array[top] -> dest_array[0] to dest_array[top-src_offset]
			  System.arraycopy(src_array[vert], 0, dest_array[vert], numHorizontal-src_offset, src_offset);
			  // src_array[0] to src_array[src_offset-1] -> dest_array[top-src_offset+1] to dest_array[top] 
		  }
	  }
	 

		/**
		 * Finds the horizontal offset that centers the eye at the middle vertical
		 * phase step (or the first scanned row if the middle one is empty) and sets the eye width.
		 *
		 * @return int horizontal offset that centers the eye, or zero if the eye can't be found
		 */
		private int findEyeOffsetAndSetEyeWidth() {
			// The height is cleared here and set again only by updateDataset in 3D mode.
			this.currentEyeWidth = null; // a default value if we return earlier
			this.currentEyeHeight = null;
			
			// Used directly as an array index here, which is the row of vertical step 0. Only
			// column 0 decides whether a row counts as scanned. If no row has column 0 tested, row
			// 63 is kept.
			int vertical_phase_step = DEFAULT_VERTICAL_PHASE_STEP;
			//if mid point entirely empty find the first row that is not
			if (berResult[vertical_phase_step][0] == Double.NEGATIVE_INFINITY) {
			    for (int i = 0 ; i < TOTAL_VERTICAL_PHASE_SAMPLE_POINTS ; i++) {
		            if (berResult[i][0] != Double.NEGATIVE_INFINITY) {
		                vertical_phase_step = i;
		                break;
		            }
		        }
			}
			
			// 127 - 0 - vertical phase steps 32 - horizontal phase steps
			
			// Test if eye is empty, fully open or fully closed for provided vertical phase.
			// if so there is no need to repeat this analysis for all vertical phases.
			int phaseStepCount = TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS;
			boolean empty = true;
			double berValue = Double.NEGATIVE_INFINITY;
			int firstIndex = -1;
			for (int i = 0 ; i < phaseStepCount ; i++) {
				berValue = berResult[vertical_phase_step][i];
				if (berValue != Double.NEGATIVE_INFINITY) {
					firstIndex = i;
					break;
				}
			}
			if (firstIndex != -1) {
				for (int i = firstIndex + 1 ; i < phaseStepCount ; i++) {
					// not empty if at least one value doesn't match
					double nextValue = berResult[vertical_phase_step][i];
					if (nextValue != Double.NEGATIVE_INFINITY && nextValue != berValue) {
						empty = false;
						break;
					}
				}
			}
			
			// A row whose tested values are all equal, or which has none, gives no edge to center
			// on. The offset is then 0 and the width stays null.
			if (empty) {
				// Even 0 BER doesn't mean an open eye, it can reach start or end
				return 0;
			}
			
			// Convert all results extracted from the model to log(BER)
			Vector<Double> berResultLogarithm = new Vector<Double>();
			for (int i = 0 ; i < phaseStepCount ; i++) {
				double ber = berResult[vertical_phase_step][i];
				if (ber == Double.NEGATIVE_INFINITY)
					berResultLogarithm.add(Double.NEGATIVE_INFINITY);
				else
					berResultLogarithm.add(Math.log10(ber));
			}
			
			// Find the highest BER, we always have at least one point,
			// so we don't handle Double.NEGATIVE_INFINITY
			double biggestBer = Double.NEGATIVE_INFINITY;
			for (int i = 0 ; i < phaseStepCount ; i++) {
				if (berResultLogarithm.get(i) > biggestBer)
					biggestBer = berResultLogarithm.get(i);
			}
			
			int begin = 0;
			if (!berResultLogarithm.contains(biggestBer)) {
				// Suppose that highest point is actually 0 BER
				Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Can't center eye: zero not found");
				return 0;
			}
			
			// Find an index of a highest ber point after which there is either a different but
			// less than highest value or NaN. This index could be used only if the transition
			// is exactly from highest value to non-highest to make sure that there is no
			// non-highest value at the right side of the range.
			int zeroIndex = berResultLogarithm.indexOf(biggestBer);
			// Walks forward from the first highest-BER point, wrapping from 31 to 0, to the first
			// tested point with a lower BER, which becomes begin. The row holds at least two
			// different tested values here, so one is found.
			for (int i = zeroIndex + 1 ; i != zeroIndex ; i++) {
				if (i == phaseStepCount)
					i = 0;
				
				int index = i;
				double ber = berResultLogarithm.get(i);
				if (ber != biggestBer && ber != Double.NEGATIVE_INFINITY) {
					begin = index;
					break;
				}
			}

			int end = 0;
			if (!berResultLogarithm.contains(biggestBer)) {
				// Suppose that highest point is actually 0 BER
				Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Can't center eye: zero not found");
				return 0;
			}

			// Find an index of a highest ber point, before which there is either a different but
			// less than highest value or NaN. This index could be used only if the transition
			// is exactly from non-highest value to highest to make sure that there is no
			// non-highest value at the left side of the range.
			zeroIndex = berResultLogarithm.lastIndexOf(biggestBer);
			int startIndex = zeroIndex - 1;
			if (startIndex < 0)
				startIndex = phaseStepCount - 1;
			// Mirror of the search above: walks backward from the last highest-BER point, wrapping
			// from 0 to 31.
			for (int i = startIndex ; i != zeroIndex ; i--) {
				if (i < 0)
					i = phaseStepCount - 1;
				
				int index = i;
				double ber = berResultLogarithm.get(i);
				if (ber != biggestBer && ber != Double.NEGATIVE_INFINITY) {
					end = index;
					break;
				}
			}

			// Compute the difference.
			int diff = (end - begin);
			// Wrapped distance from begin to end. For instance, begin 28 and end 4 give 4 - 28 +
			// 32 = 8.
			if(diff < 0)
			{
				diff += phaseStepCount;
			}
			// How many points are zero
			int zeroCount = phaseStepCount - diff;
			//Compute offset
			int offset = begin - (zeroCount / 2);
			// Places the middle of the points outside begin..end at column 0 of the rotated view.
			// With begin 10 and end 20: diff 10, zeroCount 22, offset 10 - 11 = -1, wrapped to 31.
			if (offset < 0) {
				offset += phaseStepCount;
			}
			if (diff < 0) {
				this.currentEyeWidth = null;
			} else {
				int count = 0;
				// Counts points from begin up to but not including end, wrapping at 32, whose
				// log10 BER is below -13, that is, BER under 1e-13. Untested points hold
				// NEGATIVE_INFINITY and also pass this test. When begin equals end the count is 0.
				for (int i = begin ; i != end ; i = (i + 1) % phaseStepCount) {
					if (berResultLogarithm.get(i) < -13.0)
						count++;
				}
				this.currentEyeWidth = count;
			}	         
		     return offset;
		}
		  
	  /**
	   * Access the BER value.
	   * The vertical phase step DEFAULT_VERTICAL_PHASE_STEP is assumed.
	   *
	   * @param x int horizontal phase step.
	   * @return double BER value
	   */
	  public double getBER(int x) {
		  return this.getBER(x, DEFAULT_VERTICAL_PHASE_STEP);
	  }

	  /**
	   * Gets the current chart mode for the chart.
	   *
	   * @return the chart mode
	   */
	  public EChartMode getChartMode() {
	    return this.chartMode;
	  }

	  /**
       * Access the BER value.
       *
       * @param x int horizontal phase step.
       * @param y int vertical phase step. The reference is 0 such that vertical phase steps
       * from -NEGATIVE_OFFSET through NEGATIVE_OFFSET are allowed
       *
       * @return double BER value
       */
	  public double getBER(int x, int y) {
	      return this.berResult[y + NEGATIVE_OFFSET][x];
      }
	  
	  /**
	   * Accesses the data set to use in the graph.
       *
       * @return XYSeriesCollection containing the scatter data
       */
	  public XYSeriesCollection getDataset() {
	    return this.dataset;
	  }
	
	public Integer getEyeWidth () {
		return this.currentEyeWidth;
	}
	
	public Integer getEyeHeight () {
		return this.currentEyeHeight;
	}
	
	public String getEyeWidthString () {
		// Without a width the text is a grey N/A in HTML. With a 3D height it is width/height.
		if (this.currentEyeWidth == null) {
			return "<html><font color=gray>"+ TransceiverStrings.NA + "</font></html>";
		}
		if (this.currentEyeHeight == null)
			return String.valueOf (this.currentEyeWidth);
		else
			return String.valueOf (this.currentEyeWidth) + "/" + String.valueOf (this.currentEyeHeight) ;
	}
	
	public Integer getEyeOffset () {
		return this.currentPhaseStepOffset;
	}
	
	/**
	 * Return the maximum value allowed for the phase step. This is same
	 * regardless of the mode: vertical/horizontal.
	 */
	public int getMaxHorizontalPhaseStep() {
        return TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS-1;
    }
	
	public final int getMaxVerticalPhaseStep() {
        return TOTAL_VERTICAL_PHASE_SAMPLE_POINTS - 1;
    }

	/**
	 * Return the minimum field value allowed for phase step.
	 */
	public int getMinHorizontalPhaseStep() {
        return 0;
    }
	public final int getMinVerticalPhaseStep() {
        return 0;
    }
	
	/** Given a zero-based index of phase step returns a phase step corrected by
	 * the offset determining how the eye was centered. For instance if currentPhaseStepOffset
	 * is 7, then phaseStep 0 is transformed to phase step 7.
	 * 
	 * @param phaseStep
	 */
	@Override
	public int getOffsetPhaseStep (int phaseStep) {
		// Assumes phaseStep in 0..31, so one subtraction is enough. For example, 30 + 7 = 37
		// becomes 5.
		int offsetPhaseStep = phaseStep + this.currentPhaseStepOffset;
		if (offsetPhaseStep >= TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS)
			offsetPhaseStep = offsetPhaseStep - TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS ;
		return offsetPhaseStep;
	}
	
	public int getCenteredPhaseStep(int phaseStep) {
		// Inverse of getOffsetPhaseStep. With offset 7, phase step 5 maps to -2 + 32 = 30.
		int centeredPhaseStep = phaseStep - this.currentPhaseStepOffset;
		if (centeredPhaseStep < 0)
			centeredPhaseStep = centeredPhaseStep + TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS ;
		return centeredPhaseStep;
	}

	/**
	 * Get the number of sample points in the series specified by index.
	 * 
	 * @param seriesIndex
	 * @return the number of sample points after reducing the number to the points that are invisible (same BER)
	 */
	public int getOutlineSize(int seriesIndex) 
	{
	    // The assert runs only with assertions enabled. Otherwise an index past the list throws
	    // IndexOutOfBoundsException from get. The list is filled only by a 3D rebuild.
	    assert(seriesIndex < this.outlineSizeArray.size());
		return this.outlineSizeArray.get(seriesIndex);
	}
	public int getTargetSeriesIndex () {
		return this.targetSeriesIndex;
	}
	
	public int getVerticalPhaseStepToScan() {
        // Integer.MIN_VALUE tells callers to scan every vertical step.
        if (this.oneDEyeQMode)
        	return Integer.MIN_VALUE;
        else
        	return this.verticalPhaseStepToScan;
    }
	

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.propertySupport.removePropertyChangeListener(listener);
	}
	/**
	   * Reinitializes the model.
	   */
	  public final void reset(){
	    // reset is final because the constructor calls it. Chart mode, target series and vertical
	    // filter are kept across a reset.
	    this.currentHorizontalPhaseStep = -1;
	    this.currentEyeWidth = null;
	    this.currentEyeHeight = null;
	    this.currentPhaseStepOffset = 0;

	    // clears array containing ber data
	    for (int vert = 0; vert < TOTAL_VERTICAL_PHASE_SAMPLE_POINTS; vert++) {
	    	for (int horiz = 0; horiz < TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS; horiz++) {
	    		berResult[vert][horiz] = Double.NEGATIVE_INFINITY;
	    		berResultCentered[vert][horiz] = Double.NEGATIVE_INFINITY;
	    	}
	    }
	    // clear all series (BER colors)
	    for (int i=0; i<this.dataset.getSeriesCount(); i++) {
	    	this.dataset.getSeries(i).clear();
	    }
	    	    
	    // Old and new values differ, so listeners are always told about the reset.
	    this.propertySupport.firePropertyChange(PROPERTY_BER_RESULT, 0.0, Double.NEGATIVE_INFINITY);	    
	    this.setProgressBarCurrentValue(0);
	  }

    /**
     * Simple interface for normal users phase, not requiring
     * vertical argument
     * 
     * @param x int horizontal phase step.
     * @param ber double, the measured bit error rate.
     * @throws Exception 
     */
    public void setBER(int x, double ber) throws Exception
    {
        this.setBER (x, DEFAULT_VERTICAL_PHASE_STEP, ber);
    }

	static final int zeroBerSeriesIndex = Utility.convertBERtoSeriesIndex(0);

	/**
	 * This is the method called to record the bit error rate measured for tested sample - ber, vertical, horizontal
	 *
	 * @param x int horizontal phase step.
	 * @param y int vertical phase step. The reference is 0 such that vertical phase steps
	 * from -NEGATIVE_OFFSET through NEGATIVE_OFFSET are allowed
	 * @param berArg double, the measured bit error rate.
	 * @throws Exception // Throws exception if scanning the same point more than once
	 */
	public void setBER(int x, int y, double berArg) throws Exception{
		// Don't mark the same place twice
		if (this.berResult[y + NEGATIVE_OFFSET][x] != Double.NEGATIVE_INFINITY) {
			// Thrown before any write, so a duplicate leaves the first value, both arrays and the
			// chart unchanged.
			throw new Exception("Duplicate test of the one sample point");
		}
		// If we are given 0 ber, change it to something really small - this way we can use this as marker
		// that the place is tested
		double ber = berArg;
		// log10 of 0 would give NEGATIVE_INFINITY, the value that marks an untested point, so a
		// zero reading is stored as 1e-14. Its log10 of -14 still passes the below -13 test used
		// for the eye width.
		if (ber == 0) 
			ber = 1e-14;
		// Update ber chart
		this.berResult[y + NEGATIVE_OFFSET][x] = ber;
		// If we are in centering mode, update the copy of array that is centered 
		if (this.currentPhaseStepOffset > 0) {
			// The centered copy is indexed by the rotated column. With offset 7, raw column 3
			// lands at 3 - 7 + 32 = 28. With offset 0 both arrays get the same column.
			x -= this.currentPhaseStepOffset;
			if (x < 0)
				x += TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS;
		}
		
		this.berResultCentered[y + NEGATIVE_OFFSET][x] = ber;
		
		if (this.chartMode == EChartMode.CHART_MODE_3D)
		{
			int seriesIndex = Utility.convertBERtoSeriesIndex(ber);
			XYSeries series = this.dataset.getSeries(seriesIndex);
			if ( seriesIndex != zeroBerSeriesIndex ) {
				// Keeps the points after the outline, from index outlineSizeArray to the last item
				// inclusive, so they can be put back once the outline is rebuilt from the centered
				// array.
				XYSeries oldSeries = null;
				if (!series.isEmpty())
					oldSeries = series.createCopy(outlineSizeArray.get(seriesIndex), series.getItemCount() - 1);
				ArrayList<Integer> outlineArray = Utility.getSeriesPointOutline(berResultCentered, seriesIndex);
				if ( outlineArray.size() > 0 ) {
					series.clear();
				    for (int i=0; i < outlineArray.size(); i=i+2)
				    	series.add(outlineArray.get(i), outlineArray.get(i+1));
				    // The outline list holds x and y alternately, so the number of points is half
				    // its size.
				    outlineSizeArray.set(seriesIndex, outlineArray.size()/2);
				}
				if (oldSeries != null)
					for (Object item : oldSeries.getItems())
						series.add((XYDataItem)item);
			}
			series.add(x, y);
		}	else {
            // This enables display of all the points including repeated points -- used
            // for Shift Left/Right
            //If necessary limits to particular vertical phase step
            if (this.oneDEyeQMode
                || this.verticalPhaseStepToScan == Integer.MIN_VALUE
                || this.verticalPhaseStepToScan == y)
            {
                // Integer.MIN_VALUE means no vertical filter, and 1D EyeQ mode plots every row
                // regardless of the filter. The filter compares the vertical phase step, not the
                // array row.
                XYSeries series = this.dataset.getSeries(y + NEGATIVE_OFFSET);
                series.add (x, ber);
            }
		}	
				
		// This can be optimized to only fire if the value has changed...
		this.propertySupport.firePropertyChange(PROPERTY_BER_RESULT, Double.NEGATIVE_INFINITY, berArg);
	}

	/**
	 * Sets the chart mode for the chart.
	 *
	 * @param chartMode the new chart mode
	 */
	public void setChartMode(EChartMode chartMode) {
		if (this.chartMode == chartMode)
			return;
		
		EChartMode oldChartMode = this.chartMode;
		// The rebuild uses whichever array matches the current offset, so a centered eye stays
		// centered after the mode switch. The event fires after the rebuild, so listeners see the
		// new dataset.
		this.chartMode = chartMode;
		// We have two arrays of data and we have to unwind  it before recalculating the dataset
		if (this.currentPhaseStepOffset == 0)
		      this.updateDataset(berResult);
		else
			this.updateDataset(berResultCentered);
		this.propertySupport.firePropertyChange(PROPERTY_CHART_MODE, oldChartMode, chartMode);
	}

	public void setCurrentPhaseStep(int currentPhaseStep)
	{
	    Utilities.logFine("EyeViewer sweep phase step: "
	        + Integer.toString(currentPhaseStep));
	    if (currentPhaseStep >= TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS || currentPhaseStep < 0){
	      // Horizontal steps are array columns 0..31. The event fires only on change, and after
	      // reset the step is -1, so the first valid step always fires.
	      throw new IndexOutOfBoundsException("Horizontal phase step index is out of range");
	    }
	    
	    if (currentPhaseStep != this.currentHorizontalPhaseStep){
	      final int oldValue = this.currentHorizontalPhaseStep;
	      this.currentHorizontalPhaseStep = currentPhaseStep;
	      this.propertySupport.firePropertyChange(PROPERTY_PHASE_STEP, oldValue, currentPhaseStep);
	    }
	}

	/**
	 * Centering runs first so eye width and offset are current when FINISHED listeners react.
	 */
	public void setFinished() {
		// Once scanning completed, center eye around the closed area
		this.centerEye();
		// Finished processing latest data.
		this.propertySupport.firePropertyChange(PROPERTY_FINISHED, false, true);
		this.setProgressBarCurrentValue(this.progressBarMaxValue);
	}
	

	public void setTargerBitErrorRate (EBitErrorRate bitErrorRate) {
		final int ber = bitErrorRate.getBer();
		final int seriesIndex = Utility.convertBERtoSeriesIndex(ber);
		if (this.targetSeriesIndex != seriesIndex) {
			final int oldValue = this.targetSeriesIndex;
			this.targetSeriesIndex = seriesIndex;
			// We have two arrays of data and we have to unwind  it before recalculating the dataset
			if (this.currentPhaseStepOffset == 0)
			      this.updateDataset(berResult);
			else
				this.updateDataset(berResultCentered);
			this.propertySupport.firePropertyChange(PROPERTY_TARGET_SERIES_INDEX, oldValue, seriesIndex);
		}
	}
	
	
    /** Limits the 2D chart to the given vertical phase step
     * 
     * @param vertical_offset
     */
    public void setVerticalPhaseStepToScan(int vertical_offset) {
        // Rebuilds the dataset but fires no event.
        if (this.verticalPhaseStepToScan != vertical_offset) {
        	this.verticalPhaseStepToScan = vertical_offset;
			// We have two arrays of data and we have to unwind  it before recalculating the dataset
			if (this.currentPhaseStepOffset == 0)
			      this.updateDataset(berResult);
			else
				this.updateDataset(berResultCentered);
        	
        }
    }

	/**
	 * Return zero horizontal phase offset, i.e. moves the eye back to
	 * original position.
	 */
	public void undoCenterEye() {
		// berResultCentered is left as it was, and the next centerEye overwrites it.
		if (this.currentPhaseStepOffset == 0) return;
		  this.currentPhaseStepOffset = 0;
		  
		  this.updateDataset(berResult);
	}
	// -----------------------------------------------------------------------------
	/**
	   * Rebuilds the chart dataset from the given BER array. In 2D mode there is
	   * one series per vertical phase step; in 3D mode there is one series per
	   * BER color and the eye width and height are recalculated.
	   * 
	   * @param berArray BER data to chart
	   */
	private void updateDataset(final Double[][] berArray) {
		// Remove all existing series
		for (int i=0; i<this.dataset.getSeriesCount(); i++)
			this.dataset.removeAllSeries();
		
		// 2D mode has one series per vertical row, 127 in all. 3D mode has one per BER color, 32
		// series, so indices from Utility.convertBERtoSeriesIndex must stay below 32.
		final int seriesCount = this.chartMode == EChartMode.CHART_MODE_2D ? TOTAL_VERTICAL_PHASE_SAMPLE_POINTS : TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS;	
		final XYSeries[] series = new XYSeries[seriesCount];
		// 3D series keep insertion order, so the outline points added first stay at the front and
		// outlineSizeArray marks where the individual points begin. setBER relies on this when it
		// copies the tail with createCopy.
		final boolean autosort = this.chartMode == EChartMode.CHART_MODE_2D;
		
		for (int i = 0; i < series.length; i++) 
		{
	      series[i] = new XYSeries("", autosort);
	      this.dataset.addSeries(series[i]);
		}

		final int verticalCount = TOTAL_VERTICAL_PHASE_SAMPLE_POINTS;
		final int horizontalCount = TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS;
		
		// For 3d slot allows to gather sample point outline
		if (this.chartMode == EChartMode.CHART_MODE_3D){
			this.outlineSizeArray.clear();
			for (int i=0; i < this.dataset.getSeriesCount(); i++) {
				int outlineSize = 0;
				// The zero-BER series gets no outline. Its size is still recorded as 0 so
				// positions in outlineSizeArray line up with series indices.
				if (i != zeroBerSeriesIndex ) {
					final ArrayList<Integer> outlineArray = Utility.getSeriesPointOutline(berArray, i);
					outlineSize = outlineArray.size();
				    for (int j=0; j < outlineArray.size(); j=j+2)
				    	this.dataset.getSeries(i).add(outlineArray.get(j), outlineArray.get(j+1));
				}
				this.outlineSizeArray.add(outlineSize / 2);
			}
			for (int vert_phase = 0; vert_phase < verticalCount; vert_phase++) 
			{
				for (int horiz_phase = 0; horiz_phase < horizontalCount; horiz_phase++) 
				{
					if (berArray[vert_phase][horiz_phase] != Double.NEGATIVE_INFINITY)
					{
						final int seriesIndex = Utility.convertBERtoSeriesIndex(berArray[vert_phase][horiz_phase]);
						final XYSeries tempSeries = this.dataset.getSeries(seriesIndex);
						tempSeries.add(horiz_phase, vert_phase - NEGATIVE_OFFSET);
					}
				}
			}
			// Default to the first series when no target series index is set
			int seriesIndex = this.getTargetSeriesIndex ();
			// -1 means no target is set, so series 0 is measured instead.
			if (seriesIndex == -1)
				seriesIndex = 0;
			// Calculate the dimensions of the eye from the target series
			final int minX = (int)this.dataset.getSeries(seriesIndex).getMinX();
			final int maxX = (int)this.dataset.getSeries(seriesIndex).getMaxX();
			// Bounding box of the target series, inclusive at both ends: x from 3 to 12 gives
			// width 10.
			final int horizontalEyeWidth = maxX - minX + 1;
			final int minY = (int)this.dataset.getSeries(seriesIndex).getMinY();
			final int maxY = (int)this.dataset.getSeries(seriesIndex).getMaxY();
			final int verticalEyeWidth = maxY - minY + 1;
			
			this.currentEyeHeight = verticalEyeWidth;
			this.currentEyeWidth = horizontalEyeWidth;
		}
		else { 
			for (int vert_phase = 0; vert_phase < verticalCount; vert_phase++) 
			{
				for (int horiz_phase = 0; horiz_phase < horizontalCount; horiz_phase++) 
				{
					// The 2D path skips null entries as well as untested ones.
					if (berArray[vert_phase][horiz_phase] != null && berArray[vert_phase][horiz_phase] != Double.NEGATIVE_INFINITY)
					{
						series[vert_phase].add(horiz_phase, berArray[vert_phase][horiz_phase]);
					}
				}
			}
			
					
		}
	}

    /**
     * Represents number of horizontal phase steps to be skipped
     * between two iterations
     *
     * @param horizontalPhaseStepInterval The number to set the count to
     */
    public void setHorizontalPhaseStepInterval(int horizontalPhaseStepInterval)
    {
        this.horizontalPhaseStepInterval = horizontalPhaseStepInterval;
    }

    /**
     * Returns the number of horizontalPhaseSteps to be scanned
     * between each iteration
     *
     * @return the number of horizontal phase steps per iteration
     */
    public int getHorizontalPhaseStepInterval()
    {
        return horizontalPhaseStepInterval;
    }
    
    /**
     * Represents number of vertical phase steps to be skipped
     * between two iterations
     *
     * @param verticalPhaseStepInterval The number to set the count to
     */
    public void setVerticalPhaseStepInterval(int verticalPhaseStepInterval)    
    {
        this.verticalPhaseStepInterval =  verticalPhaseStepInterval;
    }
    
    /**
     * Returns the number of verticalPhaseSteps to be scanned
     * between each iteration
     *
     * @return the number of vertical phase steps per iteration
     */
    public int getVerticalPhaseStepInterval()
    {
        return this.verticalPhaseStepInterval;
    }
    
    /** Take the entire range of Y values that are provided, but display them as one dimensional array (no scroll)
     * 
     * @param oneDEyeQMode
     */
    public void setOneDEyeQMode (boolean oneDEyeQMode) {
	    this.oneDEyeQMode = oneDEyeQMode;
	}

    /** Take the entire range of Y values that are provided, but display them as one dimensional array (no scroll)
     */
    // 1D EyeQ mode is only supported when the viewer is in the 2D mode.
    public boolean getOneDEyeQMode () {
	  // Effective value for callers: the flag counts only in 2D mode, while setBER and
	  // getVerticalPhaseStepToScan read the stored field in any mode.
	  return this.oneDEyeQMode && this.chartMode == EChartMode.CHART_MODE_2D;
	}
    
    /**
     * Set the maximum value for the progress bar
     * @param maxValue
     */
    public void setProgressBarMaxValue (int maxValue) {
    	// The update is fired before the stored value changes
    	this.propertySupport.firePropertyChange (PROPERTY_PROGRESS_BAR_MAX_VALUE, this.progressBarMaxValue, maxValue);
    	this.progressBarMaxValue = maxValue;
    }
	/**
	 * Set the current value for the progress bar
	 * @param currentValue
	 */
    public void setProgressBarCurrentValue (int currentValue) {
		// The update is fired before the stored value changes
		this.propertySupport.firePropertyChange(PROPERTY_PROGRESS_BAR_CURRENT_VALUE, this.progressBarCurrentValue, currentValue);
		// Listeners reading progressBarCurrentValue during the event still see the old value.
		// Equal old and new values produce no event.
		this.progressBarCurrentValue = currentValue;
	}


/** Sets the Ber values and updates the dataset
 * 
 * @param berResult
 * @param isEyeCentered
 */

	public void setBerResult(Double[][] berResult, boolean isEyeCentered) {
		// Rows are copied, so later changes to the caller's array don't reach the model. The
		// source needs at least 127 rows of 32. The centered array is rebuilt only when
		// isEyeCentered is set. In 3D mode the width then replaces the one updateDataset set, and
		// the height is cleared.
		for (int i=0; i < TOTAL_VERTICAL_PHASE_SAMPLE_POINTS; i++)
    		System.arraycopy(berResult[i], 0, this.berResult[i], 0, TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS);
    	// Updating dataset will clear any existing information
		updateDataset (this.berResult);
		// If the eye is centered, re-calculate the eye size and offset 
		if (isEyeCentered)
			this.centerEye ();
		else
		// Otherwise just fill-in the eye size and offset for informational purposes
			this.findEyeOffsetAndSetEyeWidth ();
	}
	
	public Double[][] getBerResult() {
		// Rows are copied so callers can't alter the model's arrays. The Double elements
		// themselves are immutable.
		final Double[][] berResultCopy = new Double[TOTAL_VERTICAL_PHASE_SAMPLE_POINTS][TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS];
	    for (int i=0; i < TOTAL_VERTICAL_PHASE_SAMPLE_POINTS; i++)
	    	System.arraycopy(this.berResult[i], 0, berResultCopy[i], 0, TOTAL_HORIZONTAL_PHASE_SAMPLE_POINTS);
	    return berResultCopy;
	}

    private static final NumberFormat uiNumberFormat = new DecimalFormat ("0.00");

    public String[] getEyeOpeningStrings (int eyeWidth) {
        if (this.dataRate == 0) {
            return new String[]  {TransceiverStrings.NA.toString(), TransceiverStrings.NA.toString()};
        }
        // Treated as one unit interval in ps, matching the " ps" in the report. A dataRate of
        // 10000 gives 100.
        double max = 1000000.0 / this.dataRate;
        // Each of the 32 horizontal steps is 1/32 of the interval. With max 100 and eyeWidth 16:
        // 50 + 10 = 60 ps, 0.60 UI. eyeWidth 32 gives 110, capped to 100.
        double eyeOpening = (max / ((double)32)) * eyeWidth + 10; // adds 10 ps
        if (eyeOpening > max)
            eyeOpening = max;

        double ui = eyeOpening / max;
        if (ui > 1)
            ui = 1;

        // The cast truncates, so 72.9 ps is shown as 72.
        return new String[]  {String.valueOf ((int)eyeOpening), uiNumberFormat.format(ui)};
    }

    /**
     * Eye opening as "<ps> ps (<ui> UI)", or N/A when no data rate is known.
     */
    public String getEyeOpeningReportString (int eyeWidth) {
        if (this.dataRate == 0) {
            return TransceiverStrings.NA.toString();
        }
        String[] text = getEyeOpeningStrings(eyeWidth);
        StringBuffer buffer = new StringBuffer();
        buffer.append(text[0]);
        buffer.append(" ps (");
        buffer.append(text[1]);
        buffer.append(" UI)");
        return buffer.toString();
    }

    /**
     * Tooltip text for the eye opening, or the raw eye width when no data rate is known.
     */
    public String getEyeOpeningTooltipString (int eyeWidth) {
        if (this.dataRate == 0) {
            return String.valueOf (eyeWidth);
        }
        else {
            return "Eye opening: " + this.getEyeOpeningReportString (eyeWidth);
        }
    }
}
