package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JLabel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/** General routines to facilitate building the GUI. */
public class Utility {
  
  /** The number of series (color levels) used to display BER values. */
  public static final int SERIES_COUNT = 32;
  
  /**
   * The number of ticks along the y-axis. Used to define {@link #TICK_TEXT TICK_TEXT} items.
   */
  public static final int TICK_COUNT = 8;
  
  /** The number of BER ranges used when building BER text. */
  public static final int BER_COUNT = TICK_COUNT * 2 - 2;
  
  /** The maximum possible horizontal step setting. */
  public static final int HORIZONTAL_PHASE_STEP_MAX = 32;
  
  /** The maximum possible vertical step setting. */
  public static final int VERTICAL_PHASE_STEP_MAX = 64;
  
  /** The width of a sample in pixels. */
  private static int sampleWidth;
  
  /** The height of a sample in pixels. */
  private static int sampleHeight;
  
  /** @return The sample width in pixels. */
  public static int getSampleWidth() {
    return Utility.sampleWidth;
  }
  
  /** Sets the width of a sample in pixels. */
  public static void setSampleWidth( int sampleWidth ) {
    // This value is shared by every user of the class and stays 0 until set.
    Utility.sampleWidth = sampleWidth;
  }
  
  /** @return The sample height in pixels. */
  public static int getSampleHeight() {
    return Utility.sampleHeight;
  }
  
  /** Sets the height of a sample in pixels. */
  public static void setSampleHeight( int sampleHeight ) {
    Utility.sampleHeight = sampleHeight;
  }
  
  /**
   * Generates the text entries used for the y-axis ticks.
   * 
   * @see #TICK_COUNT
   */
  private static String[] getTickText() {
    String[] returnValue = new String[Utility.TICK_COUNT];
    
    // Tick 0 is the lowest band and tick 7 the highest. Tick 1 reads "1E-12 <= BER < 1E-10" and
    // tick 5 reads "1E-4 <= BER < 1E-2".
    for ( int i = 0; i < Utility.TICK_COUNT; i++ ) {
      if ( i == 0 ) {
        // if one of these is changed, change the matching text in getBERText as well
        returnValue[i] = "BER < 1E-12";
        
      } else if ( i == ( Utility.TICK_COUNT - 1 ) ) {
        returnValue[i] = "BER = 1";
        
      } else if ( i == ( Utility.TICK_COUNT - 2 ) ) {
        returnValue[i] = "1E-2 <= BER < 1";
        
      } else {
        // each tick covers two decades
        returnValue[i] =
          "1E-" + Integer.toString( 2 * ( Utility.TICK_COUNT - i - 1 ) ) + " <= BER < 1E-"
              + Integer.toString( 2 * ( Utility.TICK_COUNT - i - 2 ) );
      }
    }
    
    return returnValue;
  }
  
  /**
   * Used for the y-axis ticks.
   * 
   * @see #getTickText
   */
  public static final String[] TICK_TEXT = Utility.getTickText();
  
  /** Generates color palette used for the series. */
  private static Color[] getSeriesColor() {
    Color[] returnValue = new Color[Utility.SERIES_COUNT];
    
    // scale so that red reaches 255 at the last series (y = a * x^2)
    double powMultiplier = 255.0 / Math.pow( Utility.SERIES_COUNT - 1, 2 );
    // scale so that blue is 255 at the first series (y = a * sqrt(31 - x))
    double sqrtMultiplier = 255.0 / Math.sqrt( Utility.SERIES_COUNT - 1 );
    
    for ( int i = 0; i < Utility.SERIES_COUNT; i++ ) {
      // red grows quadratically with the series index
      double red = powMultiplier * Math.pow( i, 2 );
      // blue shrinks with the square root of the remaining series count
      double blue = sqrtMultiplier * Math.sqrt( Utility.SERIES_COUNT - 1 - i );
      
      // Both channels stay within 0 to 255, as the Color constructor requires, and the casts
      // truncate. Series 15 gets red 255 * 225 / 961 = 59 and blue 45.8 * 4 = 183.
      returnValue[i] = new Color( (int)red, 0, (int)blue );
    }
    
    return returnValue;
  }
  
  /** Used for the series. */
  public static final Color[] SERIES_COLOR = Utility.getSeriesColor();
  
  /**
   * Find the highest Y value in the series for the specified X value, or -1 if there is none.
   * 
   * @see #getSeriesOutline
   * @see #getSeriesPointOutline
   */
  private static int findMaxY( XYSeries series, int x ) {
    // Only values of 0 or more can beat the -1 start, so negative Y values are never returned. A
    // column holding only negative values reads as empty. Every call scans the whole series.
    int returnValue = -1;
    
    for ( int i = 0; i < series.getItemCount(); i++ ) {
      if ( series.getX( i ).intValue() == x ) {
        int y = series.getY( i ).intValue();
        
        if ( y > returnValue ) {
          returnValue = y;
        }
      }
    }
    
    return returnValue;
  }
  
  /**
   * Find the lowest Y value in the series for the specified X value, or Integer.MAX_VALUE if there
   * is none.
   * 
   * @see #getSeriesOutline
   * @see #getSeriesPointOutline
   */
  private static int findMinY( XYSeries series, int x ) {
    int returnValue = Integer.MAX_VALUE;
    
    for ( int i = 0; i < series.getItemCount(); i++ ) {
      if ( series.getX( i ).intValue() == x ) {
        int y = series.getY( i ).intValue();
        
        if ( y < returnValue ) {
          returnValue = y;
        }
      }
    }
    
    return returnValue;
  }
  
  /**
   * Return the series outline for the specified series. Used to make the series appear to be a
   * solid bar.
   * 
   * @see #findMaxY
   * @see #findMinY
   */
  public static double[] getSeriesOutline( XYSeries series ) {
    // Each sample fills the unit cell from (x, y) to (x + 1, y + 1). The result is a flat x, y, x,
    // y ... array that traces the upper boundary left to right, then the lower boundary right to
    // left. Columns without items are skipped.
    int minX = (int)series.getMinX();
    int maxX = (int)series.getMaxX();
    
    ArrayList<Integer> array = new ArrayList<Integer>();
    
    if ( minX == maxX ) {
      // we just need to add a single rectangle
      
      // ok, just find the highest and add the upper plane
      int y = Utility.findMaxY( series, minX );
      
      if ( y != -1 ) {
        // The corners go top left, top right, bottom right, bottom left. A column at x = 3 holding
        // y from 5 to 9 gives (3, 10), (4, 10), (4, 5), (3, 5).
        array.add( minX );
        array.add( y + 1 );
        array.add( minX + 1 );
        array.add( y + 1 );
        
        // and next find the lowest and add the lower plane
        y = Utility.findMinY( series, minX );
        
        array.add( minX + 1 );
        array.add( y );
        array.add( minX );
        array.add( y );
      }
      
    } else {
      // let's find the 2-D shape of the upper boundary
      
      // let's find the upper left corner and iterate to the right
      boolean foundMax = false;
      // While the column maxima do not fall, points sit at the left of each cell top. From the
      // first fall, or from the last column, they sit at the right, with one corner point in
      // between. Maxima 2, 4, 3 at x = 0, 1, 2 give (0, 3), (1, 5), (2, 5), (3, 4).
      int lastY = -1;
      
      for ( int x = minX; x <= maxX; x++ ) {
        int y = Utility.findMaxY( series, x );
        
        if ( y != -1 ) {
          // have we not reached the corner yet?
          if ( !foundMax ) {
            // is this the corner?
            if ( ( y < lastY ) || ( x == maxX ) ) {
              // we found the corner
              foundMax = true;
              
              // add upper left corner
              array.add( x );
              array.add( lastY + 1 );
              
            } else {
              // keep iterating to get to the edge
              lastY = y;
            }
          }
          
          if ( foundMax ) {
            // the edge is on the right side above, so we add (x + 1)
            array.add( x + 1 );
          } else {
            // this is the top edge until we reach the corner
            array.add( x );
          }
          array.add( y + 1 );
        }
      }
      
      // let's find the lower right corner and iterate to the left
      boolean foundMin = false;
      // Mirror of the upper pass, walked right to left. Before the first rise, points sit at the
      // right of each cell bottom; from then on they sit at the left. Minima 1, 0, 2 at x = 0, 1,
      // 2 give (3, 2), (2, 0), (1, 0), (0, 1).
      int lastMinY = Integer.MAX_VALUE;
      
      for ( int x = maxX; x >= minX; x-- ) {
        int y = Utility.findMinY( series, x );
        
        if ( y != Integer.MAX_VALUE ) {
          // have we not reached the corner yet?
          if ( !foundMin ) {
            // is this the corner?
            if ( ( y > lastMinY ) || ( x == minX ) ) {
              // we found the corner
              foundMin = true;
              
              // add lower right corner
              array.add( x + 1 );
              array.add( lastMinY );
              
            } else {
              // keep iterating to get to the edge
              lastMinY = y;
            }
          }
          
          if ( foundMin ) {
            // the edge is on the left side, so we add (x)
            array.add( x );
          } else {
            // this is the bottom edge until we reach the corner
            array.add( x + 1 );
          }
          array.add( y );
        }
      }
    }
    
    return Utility.convertIntegerArrayListToArray( array );
  }
  
  /**
   * Return the midline of the series for the specified series, using the centers of the points.
   * 
   * @see #findMaxY
   * @see #findMinY
   */
  public static double[] getSeriesCenterpointOutline( XYSeries series ) {
    int minX = (int)series.getMinX();
    int maxX = (int)series.getMaxX();
    
    ArrayList<Double> array = new ArrayList<Double>();
    
    if ( minX == maxX ) {
      // we just need to add a single line
      
      // find the highest posted point
      int y = Utility.findMaxY( series, minX );
      
      if ( y != -1 ) {
        // The + 0.5 moves each point to the center of its unit cell. A single column yields only
        // two points: a vertical line from the highest center to the lowest.
        array.add( minX + 0.5 );
        array.add( y + 0.5 );
        
        // find the lowest posted point
        y = Utility.findMinY( series, minX );
        
        array.add( minX + 0.5 );
        array.add( y + 0.5 );
      }
      
    } else {
      // let's find the upper points, iterating left to right
      for ( int x = minX; x <= maxX; x++ ) {
        int y = Utility.findMaxY( series, x );
        
        if ( y != -1 ) {
          array.add( x + 0.5 );
          array.add( y + 0.5 );
        }
      }
      
      // let's find the lower points, iterating right to left
      for ( int x = maxX; x >= minX; x-- ) {
        // Lower points run right to left so that, after the upper points, the list goes round the
        // shape in one direction.
        int y = Utility.findMinY( series, x );
        
        if ( y != Integer.MAX_VALUE ) {
          array.add( x + 0.5 );
          array.add( y + 0.5 );
        }
      }
    }
    
    return Utility.convertDoubleArrayListToArray( array );
  }
  
  /**
   * Return the series outline for the specified series, using the point coordinates.
   * 
   * @see #findMaxY
   * @see #findMinY
   */
  public static double[] getSeriesPointOutline( XYSeries series ) {
    int minX = (int)series.getMinX();
    int maxX = (int)series.getMaxX();
    
    ArrayList<Integer> array = new ArrayList<Integer>();
    
    if ( minX == maxX ) {
      // we just need to add a single line
      
      // find the highest posted point
      int y = Utility.findMaxY( series, minX );
      
      if ( y != -1 ) {
        // Same as getSeriesCenterpointOutline, but on the item coordinates themselves, without the
        // half-cell offset.
        array.add( minX );
        array.add( y );
        
        // find the lowest posted point
        y = Utility.findMinY( series, minX );
        
        array.add( minX );
        array.add( y );
      }
      
    } else {
      // let's find the upper points, iterating left to right
      for ( int x = minX; x <= maxX; x++ ) {
        int y = Utility.findMaxY( series, x );
        
        if ( y != -1 ) {
          array.add( x );
          array.add( y );
        }
      }
      
      // let's find the lower points, iterating right to left
      for ( int x = maxX; x >= minX; x-- ) {
        int y = Utility.findMinY( series, x );
        
        if ( y != Integer.MAX_VALUE ) {
          array.add( x );
          array.add( y );
        }
      }
    }
    
    return Utility.convertIntegerArrayListToArray( array );
  }
  
  /**
   * Find the outline of the BER data points as a closed polygon.
   * 
   * @param berArray
   *          The data points displayed, indexed by vertical then horizontal phase step.
   * @param targetSeriesIndex
   *          The series whose outline is returned, or -1 for all data
   */
  public static ArrayList<Integer> getSeriesPointOutline( Double[][] berArray,
      int targetSeriesIndex ) {
    ArrayList<Integer> array = new ArrayList<Integer>();
    // The array needs at least one row; berArray[0] sets the column count used for every row.
    int verticalPhaseStepMax = berArray.length;
    int horizontalPhaseStepMax = berArray[0].length;
    
    // upper boundary, left to right
    for ( int horizontalPhaseStep = 0; horizontalPhaseStep < horizontalPhaseStepMax; horizontalPhaseStep++ ) {
      // scan the column from top to bottom
      boolean foundData = false;
      for ( int verticalPhaseStep = verticalPhaseStepMax - 1; verticalPhaseStep >= 0; verticalPhaseStep-- ) {
        double ber = berArray[verticalPhaseStep][horizontalPhaseStep];
        
        // NEGATIVE_INFINITY marks an unscanned point. Before any scanned point is seen, an
        // unscanned point does not end the column scan by itself.
        if ( ber == Double.NEGATIVE_INFINITY ) {
          // this point was not scanned
          
          if ( foundData ) {
            // stop at the first unscanned point after data was found
            break;
          }
          continue;
          
        } else {
          foundData = true;
        }
        
        // accept the point if no series is targeted or it lies within the targeted series
        if ( ( targetSeriesIndex == -1 )
            || ( ( targetSeriesIndex + 1 ) > Utility.convertBERtoSeriesIndex( ber ) ) )
        {
          // The test keeps points whose series index is at most targetSeriesIndex. A BER of 1E-6
          // is series 16, so it passes for target 16 but not for 15. Each boundary adds at most
          // one point per column.
          array.add( horizontalPhaseStep );
          // Rows are shifted by VERTICAL_PHASE_STEP_MAX - 1 whatever the array height, so row 63
          // becomes 0 and row 0 becomes -63.
          array.add( verticalPhaseStep - ( Utility.VERTICAL_PHASE_STEP_MAX - 1 ) );
          break;
        }
      }
    }
    
    // lower boundary, right to left
    for ( int horizontalPhaseStep = horizontalPhaseStepMax - 1; horizontalPhaseStep >= 0; horizontalPhaseStep-- ) {
      // scan the column from bottom to top
      boolean foundData = false;
      for ( int verticalPhaseStep = 0; verticalPhaseStep < verticalPhaseStepMax; verticalPhaseStep++ ) {
        double ber = berArray[verticalPhaseStep][horizontalPhaseStep];
        
        if ( ber == Double.NEGATIVE_INFINITY ) {
          // this point was not scanned
          
          if ( foundData ) {
            // stop at the first unscanned point after data was found
            break;
          }
          continue;
          
        } else {
          foundData = true;
        }
        
        // accept the point if no series is targeted or it lies within the targeted series
        if ( ( targetSeriesIndex == -1 )
            || ( ( targetSeriesIndex + 1 ) > Utility.convertBERtoSeriesIndex( ber ) ) )
        {
          array.add( horizontalPhaseStep );
          array.add( verticalPhaseStep - ( Utility.VERTICAL_PHASE_STEP_MAX - 1 ) );
          break;
        }
      }
    }
    
    // Only a list of three or more points is closed; one or two points are returned as they are.
    if ( array.size() > 4 ) {
      // close the polygon by repeating the first point
      array.add( array.get( 0 ) );
      array.add( array.get( 1 ) );
    }
    
    return array;
  }
  
  /** Converts the specified ArrayList to an array of doubles. */
  private static double[] convertIntegerArrayListToArray( ArrayList<Integer> array ) {
    double[] returnValue = new double[array.size()];
    
    for ( int i = 0; i < array.size(); i++ ) {
      returnValue[i] = array.get( i );
    }
    
    return returnValue;
  }
  
  /** Converts the specified ArrayList to an array of doubles. */
  private static double[] convertDoubleArrayListToArray( ArrayList<Double> array ) {
    double[] returnValue = new double[array.size()];
    
    for ( int i = 0; i < array.size(); i++ ) {
      returnValue[i] = array.get( i );
    }
    
    return returnValue;
  }
  
  /**
   * Get the XYPlot associated with the chart associated with a ChartPanel.
   */
  public static XYPlot getXYPlot( ChartPanel chartPanel ) {
    JFreeChart chart = chartPanel.getChart();
    // These asserts only run when assertions are enabled; otherwise a null passes on to the
    // caller.
    assert ( chart != null );
    XYPlot returnValue = chart.getXYPlot();
    assert ( returnValue != null );
    
    return returnValue;
  }
  
  /**
   * Get the {@link XYItemRenderer} associated with an {@link XYPlot} associated with a
   * {@link ChartPanel}.
   */
  public static XYItemRenderer getRenderer( ChartPanel chartPanel ) {
    XYItemRenderer returnValue = Utility.getXYPlot( chartPanel ).getRenderer();
    assert ( returnValue != null );
    return returnValue;
  }
  
  /**
   * Get the {@link XYSeriesCollection} associated with an {@link XYPlot} associated with a
   * {@link ChartPanel}.
   */
  public static XYSeriesCollection getDataset( ChartPanel chartPanel ) {
    // The cast throws ClassCastException if the plot holds any other dataset type.
    XYSeriesCollection returnValue =
      (XYSeriesCollection)Utility.getXYPlot( chartPanel ).getDataset();
    assert ( returnValue != null );
    
    return returnValue;
  }
  
  /**
   * Returns the x value in terms of phase for the current mouse position if it is on the canvas,
   * otherwise it returns -1.
   */
  public static int getMousePositionDomain( ChartPanel chartPanel ) {
    // getMousePosition gives null when the pointer is not over the panel.
    Point point = chartPanel.getMousePosition();
    
    if ( point == null ) {
      return -1;
    }
    
    Rectangle2D dataArea = chartPanel.getScreenDataArea();
    assert ( dataArea != null );
    assert ( !dataArea.isEmpty() );
    
    if ( !dataArea.contains( point ) ) {
      // return invalid X position if mouse is not in the plot area
      return -1;
    }
    
    XYPlot plot = Utility.getXYPlot( chartPanel );
    assert ( plot != null );
    RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
    assert ( domainAxisEdge != null );
    
    // This is the on-screen pixel width of one domain unit. Adding half of it before converting,
    // then truncating, rounds to the nearest sample. With 40-pixel samples, a pointer at 0.6 of a
    // sample becomes 1.1 and gives 1.
    double domainSampleWidth = plot.getDomainAxis().valueToJava2D( 1, dataArea, domainAxisEdge )
        - plot.getDomainAxis().valueToJava2D( 0, dataArea, domainAxisEdge );
    
    // shift by half a sample so the value rounds to the nearest sample
    return (int)( plot.getDomainAxis().java2DToValue( point.getX() + ( domainSampleWidth / 2 ),
        dataArea, domainAxisEdge ) );
  }
  
  /**
   * Returns the y value in terms of voltage for the current mouse position if it is on the canvas,
   * otherwise it returns null.
   */
  public static Integer getMousePositionRange( ChartPanel chartPanel ) {
    // null, not -1, marks off canvas here, so every int value stays usable.
    Point point = chartPanel.getMousePosition();
    
    if ( point == null ) {
      return null;
    }
    
    Rectangle2D dataArea = chartPanel.getScreenDataArea();
    assert ( dataArea != null );
    
    if ( !dataArea.contains( point ) ) {
      // return invalid Y position if mouse is not in the plot area
      return null;
    }
    
    XYPlot plot = Utility.getXYPlot( chartPanel );
    assert ( plot != null );
    RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
    assert ( rangeAxisEdge != null );
    
    // The cast truncates toward zero with no half-sample shift, unlike the domain: -0.7 and 0.7
    // both give 0.
    return (int)plot.getRangeAxis().java2DToValue( point.getY(), dataArea, rangeAxisEdge );
  }
  
  /**
   * Returns the y value in terms of voltage for the current mouse position if it is on the canvas,
   * otherwise it returns -1.
   */
  public static double getMousePositionRangeDouble( ChartPanel chartPanel ) {
    // -1 marks off canvas here, so a real range value of -1 reads the same; getMousePositionRange
    // keeps the two apart with null.
    Point point = chartPanel.getMousePosition();
    
    if ( point == null ) {
      return -1;
    }
    
    Rectangle2D dataArea = chartPanel.getScreenDataArea();
    assert ( dataArea != null );
    
    if ( !dataArea.contains( point ) ) {
      // return invalid Y position if mouse is not in the plot area
      return -1;
    }
    
    XYPlot plot = Utility.getXYPlot( chartPanel );
    assert ( plot != null );
    RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
    assert ( rangeAxisEdge != null );
    
    return plot.getRangeAxis().java2DToValue( point.getY(), dataArea, rangeAxisEdge );
  }
  
  /**
   * Returns the series index for the X/Y point specified or -1 if not found.
   */
  public static int getSeriesIndex( ChartPanel chartPanel, int domain, int range ) {
    XYSeriesCollection dataset = Utility.getDataset( chartPanel );
    // Items are matched through XYDataItem.equals on X and Y. The first series holding a match
    // wins.
    XYDataItem dataItem = new XYDataItem( domain, range );
    
    for ( int i = 0; i < dataset.getSeriesCount(); i++ ) {
      XYSeries series = dataset.getSeries( i );
      
      if ( series.getItems().contains( dataItem ) ) {
        return i;
      }
    }
    
    return -1;
  }
  
  /**
   * Returns the correct BER string for the slider positions specified.
   * 
   * @see #TICK_TEXT
   * @see #convertSeriesIndexToBER
   */
  public static String getBERText( int minSliderValue, int maxSliderValue ) {
    // do the math to get the BER range
    int minBERIndex = minSliderValue * ( Utility.BER_COUNT - 1 ) / ( Utility.SERIES_COUNT - 1 ) / 7;
    // Both indexes use the same integer math, slider * 13 / 31 / 7, divided left to right. Slider
    // 16 gives 208 / 31 = 6, then 0. Slider 17 gives 7, then 1. Slider 100 gives 41, then 5.
    // Slider values 0 to 237 cover indexes 0 to 13.
    int maxBERIndex = maxSliderValue * ( Utility.BER_COUNT - 1 ) / ( Utility.SERIES_COUNT - 1 ) / 7;
    
    // and provide the correct value
    String returnValue;
    
    // Each index from 1 to 11 covers one decade: index k reads 1E-(13-k) <= BER < 1E-(12-k), so
    // index 5 gives "1E-8 <= BER < 1E-7". Indexes 0, 12 and 13 have their own text.
    if ( minBERIndex == maxBERIndex ) {
      // if one of these is changed, change the matching text in getTickText as well
      
      int berIndex = minBERIndex;
      
      if ( berIndex == 0 ) {
        returnValue = "BER < 1E-12";
        
      } else if ( berIndex == Utility.BER_COUNT - 1 ) {
        returnValue = "BER = 1";
        
      } else if ( berIndex == Utility.BER_COUNT - 2 ) {
        returnValue = "1E-1 <= BER < 1";
        
      } else {
        returnValue =
          "1E-" + Integer.toString( Utility.BER_COUNT + 2 - berIndex - 3 ) + " <= BER < 1E-"
              + Integer.toString( Utility.BER_COUNT - berIndex - 2 );
      }
      
    } else if ( ( minBERIndex == 0 ) && ( maxBERIndex == Utility.BER_COUNT - 1 ) ) {
      returnValue = "BER";
      
    } else if ( ( minBERIndex == 0 ) && ( maxBERIndex == Utility.BER_COUNT - 2 ) ) {
      returnValue = "BER < 1";
      
    } else if ( minBERIndex == 0 ) {
      returnValue = "BER < 1E-" + Integer.toString( Utility.BER_COUNT - maxBERIndex - 2 );
      
    } else if ( maxBERIndex == Utility.BER_COUNT - 1 ) {
      returnValue = "1E-" + Integer.toString( Utility.BER_COUNT + 2 - minBERIndex - 3 ) + " <= BER";
      
    } else if ( maxBERIndex == Utility.BER_COUNT - 2 ) {
      returnValue = "1E-" + Integer.toString( Utility.BER_COUNT + 2 - minBERIndex - 3 )
          + " <= BER < 1";
      
    } else {
      returnValue = "1E-" + Integer.toString( Utility.BER_COUNT + 2 - minBERIndex - 3 )
          + " <= BER < 1E-" + Integer.toString( Utility.BER_COUNT - maxBERIndex - 2 );
    }
    
    return returnValue;
  }
  
  /**
   * Returns the BER exponent based on the specified series index.
   * 
   * @param seriesIndex
   *          index of the series to be used to determine the corresponding BER value
   * @return the negated base-10 exponent of the BER, from 12 down to 0
   * @see #TICK_TEXT
   * @see #getBERText
   * @see #convertSeriesIndexToBER(double)
   */
  public static int convertSeriesIndexToBER( int seriesIndex ) {
    // Index 16 gives 12 - 192 / 31 = 12 - 6 = 6, and index 30 gives 1.
    if ( seriesIndex >= ( Utility.SERIES_COUNT - 1 ) ) {
      // the last series stands for BER = 1
      return 0;
    }
    
    // 1E-12 is the lowest BER shown
    return 12 - ( ( seriesIndex * 12 ) / ( Utility.SERIES_COUNT - 1 ) );
  }
  
  /**
   * Returns the BER exponent based on the specified series index.
   * 
   * @param seriesIndex
   *          index of the series to be used to determine the corresponding BER value
   * @return the negated base-10 exponent of the BER, from 12.0 down to 0.0
   * @see #TICK_TEXT
   * @see #getBERText
   * @see #convertSeriesIndexToBER(int)
   */
  public static double convertSeriesIndexToBER( double seriesIndex ) {
    if ( seriesIndex >= ( Utility.SERIES_COUNT - 1 ) ) {
      // the last series stands for BER = 1
      return 0;
    }
    
    // Nothing is truncated here: 15.5 gives exactly 6.0, and 10.0 gives about 8.13.
    double scaledSeriesIndex = seriesIndex * 12.0 / ( Utility.SERIES_COUNT - 1 );
    
    return 12.0 - scaledSeriesIndex;
  }
  
  /**
   * Convert the BER exponent to a series index value, where an exponent of 12 or more gives 0 and
   * an exponent of 0 gives SERIES_COUNT - 1, or -1 if the exponent is -1.
   * 
   * @see #SERIES_COUNT
   */
  public static int convertBERtoSeriesIndex( int ber ) {
    if ( ber == -1 ) {
      // no boundaries to track
      return -1;
    }
    
    if ( ber >= 12 ) {
      // 1E-12 and below all map to the first series
      return 0;
    }
    
    // Exponent 6 gives 31 - 186 / 12 = 31 - 15 = 16. Series 16 and 17 both convert to exponent 6,
    // which maps back to 16. Exponents below -1 give indexes above 31; for example, -2 gives 36.
    return ( Utility.SERIES_COUNT - 1 ) - ( ber * ( Utility.SERIES_COUNT - 1 ) / 12 );
  }
  
  /** Converts a BER value to a series index using its negated base-10 exponent. */
  public static int convertBERtoSeriesIndex( double ber ) {
    // The exponent is truncated toward zero, so 3E-7 (exponent 6.52) shares series 16 with 1E-6. A
    // BER of 0 gives an infinite exponent, which the cast turns into Integer.MAX_VALUE, so it maps
    // to series 0. A BER of 1 gives series 31. NaN casts to 0 and also gives series 31; this
    // includes the log of a negative value or of NEGATIVE_INFINITY.
    int intBER = (int)( -1.0 * Math.log10( ber ) );
    return Utility.convertBERtoSeriesIndex( intBER );
  }
  
  /**
   * Series indexes 11 and up have exponents of 8 or less and get 25. Index 10 has exponent 9 and
   * gets 265. Index 0 has exponent 12 and gets 265 * 10^3 = 265000.
   */
  public static int getSeriesIndexTimeout( int seriesIndex ) {
    int ber = Utility.convertSeriesIndexToBER( seriesIndex );
    
    // 25 for 1E-8 or higher
    // 265 for 1E-9
    // 2650 for 1E-10, and so on
    if ( ber <= 8 ) {
      return 25;
    }
    
    return (int)( 265 * Math.pow( 10, ber - 9 ) );
  }
  
  /**
   * Converts the specified highResolutionSeriesIndex to a correctly scaled value of a low
   * resolution (32-point) series index.
   * 
   * @param highResolutionSeriesIndex
   *          high resolution series index
   * @param scanResolution
   *          resolution of the scan
   */
  public static int convertHighResolutionSeriesIndexToSeriesIndex(
                                      Double highResolutionSeriesIndex,
                                      int scanResolution ) {
    // With resolution 64, index 20.0 gives 20 * 64 / 32 = 40 after truncation. Unboxing a null
    // index throws NullPointerException.
    int smallerSeriesIndex =
      (int)( (double)highResolutionSeriesIndex * scanResolution / Utility.SERIES_COUNT );
    // With resolution 64, 40 * 31 / 63 = 19 after truncation. A scanResolution of 1 divides by
    // zero and throws ArithmeticException.
    int lowResolutionSeriesIndex = smallerSeriesIndex * ( Utility.SERIES_COUNT - 1 ) / ( scanResolution - 1 );
    if ( lowResolutionSeriesIndex >= Utility.SERIES_COUNT ) {
      // clamp to the last series
      lowResolutionSeriesIndex = Utility.SERIES_COUNT - 1;
    }
    return lowResolutionSeriesIndex;
  }
  
  /**
   * Returns JLabel text, truncated from the left if necessary.
   */
  public static String getRightAlignText( JLabel label, String text ) {
    // calculate maximum allowed size
    int width = label.getWidth() - 2;
    
    if ( label.getIcon() != null ) {
      // The width left is the label width less a 2 pixel margin, less the icon and a 4 pixel gap.
      width -= label.getIcon().getIconWidth() + 4;
    }
    
    FontMetrics font_metrics;
    Graphics graphics = label.getGraphics();
    
    // getGraphics gives null while the label is not displayable, and then the text is returned
    // untrimmed.
    if ( graphics != null ) {
      font_metrics = graphics.getFontMetrics();
      graphics.dispose();
    } else {
      return text;
    }
    
    if ( font_metrics.stringWidth( text ) > width ) {
      String truncated_text = "";
      
      // drop leading characters and prefix "..." until the text fits
      for ( int i = 1; i < text.length(); i++ ) {
        // Leading characters are dropped one at a time: "abcdef" tries "...bcdef", then "...cdef",
        // and so on. If nothing fits, the last try, "..." plus the final character, is kept. A
        // one-character text that is too wide becomes empty.
        truncated_text = ( "..." + text.substring( i ) );
        if ( font_metrics.stringWidth( truncated_text ) <= width ) {
          break;
        }
      }
      
      text = truncated_text;
      
    }
    return text;
  }
  
  /**
   * Detect which device this instance is running.
   * 
   * @see TransmitterDeviceFamily
   */
  public static TransmitterDeviceFamily getDeviceFamily( ITransceiverChannelTX transmitter ) {
    return new TransmitterDeviceFamily( transmitter );
  }
  
  /**
   * Detect which device this instance is running.
   * 
   * @see ReceiverDeviceFamily
   */
  public static ReceiverDeviceFamily getDeviceFamily( ITransceiverChannelRX receiver ) {
    return new ReceiverDeviceFamily( receiver );
  }
  
  /**
   * Detect which device this instance is running.
   * 
   * @see TransmitterDeviceFamily
   * @see ReceiverDeviceFamily
   */
  public static DeviceFamily.EDeviceFamily getDeviceFamilyEnum(
                                                ITransceiverChannelTX transmitter ) {
    boolean hasReconfig;
    
    // A null transmitter gives UNKNOWN without any call.
    try {
      // any failure while querying is treated as having no reconfig
      hasReconfig = ( transmitter != null ) && ( transmitter.hasTXReconfig() );
    } catch( Exception e ) {
      hasReconfig = false;
    }
    
    if ( hasReconfig ) {
      ITransceiverReconfigAnalog reconfig;
      
      try {
        // A failure here is rethrown without its cause attached.
        reconfig = transmitter.getTXReconfig();
      } catch( Exception e ) {
        throw new RuntimeException( "Reconfig doesn't exist" );
      }
      
      return reconfig.getFamilyType();
      
    } else {
      return DeviceFamily.EDeviceFamily.UNKNOWN;
    }
  }
  
  /**
   * Detect which device this instance is running.
   * 
   * @see TransmitterDeviceFamily
   * @see ReceiverDeviceFamily
   */
  public static DeviceFamily.EDeviceFamily getDeviceFamilyEnum( ITransceiverChannelRX receiver ) {
    boolean hasReconfig;
    
    try {
      // any failure while querying is treated as having no reconfig
      hasReconfig = ( receiver != null ) && ( receiver.hasRXReconfig() );
    } catch( Exception e ) {
      hasReconfig = false;
    }
    
    if ( hasReconfig ) {
      ITransceiverReconfigAnalog reconfig;
      
      try {
        reconfig = receiver.getRXReconfig();
      } catch( Exception e ) {
        throw new RuntimeException( "Reconfig doesn't exist" );
      }
      
      return reconfig.getFamilyType();
      
    } else {
      return DeviceFamily.EDeviceFamily.UNKNOWN;
    }
  }
  
  /** Formats the specified number as a string, in scientific notation outside 1 to 9999. */
  public static String formatBigDecimal( Number n ) {
    String returnValue;
    
    double d = n.doubleValue();
    
    // -0.0 also lands here and prints "0".
    if ( d == 0.0 ) {
      returnValue = String.valueOf( n.intValue() );
      
    } else if ( ( d >= 1.0 ) && ( d <= 9999.0 ) ) {
      // The fraction is dropped: 12.7 prints "12".
      returnValue = String.valueOf( n.intValue() );
      
    } else {
      // Everything else, including negatives, values between 0 and 1 and values above 9999, gets
      // four fraction digits: 12345 gives "1.2345E4" and 0.5 gives "5.0000E-1".
      DecimalFormat format = new DecimalFormat( "0.0000E0" );
      
      returnValue = format.format( n );
    }
    return returnValue;
  }
  
  /** Formats the specified number as a string with two fractional digits. */
  public static String formatDouble( Number number ) {
    // Always prints two fraction digits: 3 gives "3.00".
    DecimalFormat format = new DecimalFormat( "0.00" );
    
    return format.format( number );
  }
  
  public static long absIntToLong( int val ) {
    // Reads the int as unsigned 32 bits: -1 gives 4294967295.
    return val & 0x00000000ffffffffL;
  }
  
  /**
   * The halves only combine when lower is in 0 to 4294967295; a negative lower also sets every bit
   * above bit 31. Upper 1 and lower 4294967295 give 8589934591.
   */
  public static BigInteger newBigIntFromLongs( long upper, long lower ){
    BigInteger resultant = BigInteger.valueOf( upper );
    resultant = resultant.shiftLeft( 32 );
    resultant = resultant.or( BigInteger.valueOf( lower ) );
    return resultant;
  }
  
  public static long absIntToLong( int high32, int low32 ) {
    // The low half is masked so its sign extension cannot overwrite the high half. High 1 and low
    // -1 give 0x1FFFFFFFF, not -1.
    return ( ((long) high32) << 32 ) | absIntToLong( low32 );
  }
  
  /**
   * The mask is given unshifted and applied before the shift. With shift 4 and mask 0x7, put(0xF)
   * gives 0x70. Bits shifted past bit 31 are lost.
   */
  public static class BitField {
    private int shift;
    private int mask;
    
    public BitField( int shift, int mask ) {
      this.shift = shift;
      this.mask = mask;
    }
    
    public int put( int data ) {
      return ( data & mask ) << shift;
    }
  }
}
