/*
 * Sample depths offered in the data panel's combo box, declared from shortest to longest, each
 * giving its length in milliseconds and a label; the stepping methods move by declaration
 * position.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

public enum ESliceRange
{
  EIGHTH_SECOND
  {
    public String toString() { return "125 ms"; }

    public int toMilliseconds() { return 125; }
  },



  QUARTER_SECOND
  {
    public String toString() { return "250 ms"; }

    public int toMilliseconds() { return 250; }
  },



  HALF_SECOND
  {
    public String toString() { return "500 ms"; }

    public int toMilliseconds() { return 500; }
  },



  ONE_SECOND
  {
    public String toString() { return "1 second"; }

    public int toMilliseconds() { return 1000; }
  },



  TWO_SECONDS
  {
    public int toMilliseconds() { return 2000; }
  },



  FOUR_SECONDS
  {
    public int toMilliseconds() { return 4000; }
  },



  EIGHT_SECONDS
  {
    public int toMilliseconds() { return 8000; }
  },



  SIXTEEN_SECONDS
  {
    public int toMilliseconds() { return 16000; }
  },



  THIRTY_TWO_SECONDS
  {
    public int toMilliseconds() { return 32000; }
  },



  ONE_MINUTE
  {
    public String toString() { return "1 minute"; }

    public int toMilliseconds() { return 64000; }
  },



  TWO_MINUTES
  {
    public String toString() { return "2 minutes"; }

    public int toMilliseconds() { return 128000; }
  };



  public abstract int toMilliseconds();



  /**
   * Label for constants without their own: whole seconds by integer division, for example 16000
   * gives "16 seconds".
   */
  public String toString()
  {
    return String.valueOf(toMilliseconds() / 1000) + " seconds";
  }



  public static ESliceRange getDefaultRange()
  {
    return FOUR_SECONDS;
  }
  
  
  /**
   * Position in declaration order, found by scanning values(); for example FOUR_SECONDS gives 5.
   */
  private int getIndex()
  {
    int index = 0;
    for (ESliceRange i : values())
    {
      if (i.equals(this))
        break;
      else
        index += 1;
    }
    return index;
  }
  
  
  public boolean canZoomIn()
  {
    return getIndex() > 0;
  }
  
  
  public boolean canZoomOut()
  {
    return getIndex() < values().length - 1;
  }
  
  
  /**
   * Throws ArrayIndexOutOfBoundsException on EIGHTH_SECOND, so callers check canZoomIn first.
   */
  public ESliceRange nextSmallerValue()
  {
    return values()[getIndex() - 1];
  }
  
  
  /**
   * Throws on TWO_MINUTES, so callers check canZoomOut first.
   */
  public ESliceRange nextLargerValue()
  {
    return values()[getIndex() + 1];
  }
}
