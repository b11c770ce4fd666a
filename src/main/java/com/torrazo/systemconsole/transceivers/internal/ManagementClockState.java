/*
 * Holds one channel's management clock choice alongside its fixed serialization factor, data rate
 * and PLL frequency. getManagementClock returns the default while isDefault holds, and otherwise
 * the custom value converted to MHz. setCustomManagementClock is the only mutator, and the copy
 * constructor takes a snapshot of every field.
 */
package com.torrazo.systemconsole.transceivers.internal;

/**
 *  The purpose of this file is to hold current state.
 */
public class ManagementClockState
{
   private final double defaultManagementClock;
   private final double serializationFactor;
   private final double dataRate;
   private final double pllFreq;
   /**
    * Custom value, in the unit held by customManagementClockUnit; it starts equal to the default.
    */
   private double customManagementClock;
   private Object customManagementClockUnit;
   /*
    *   Indicate whether or not the settings are currently default values
    */
   private boolean isDefault;
   /**
    * Starts in default mode, with the custom clock equal to the default and the unit in MHz.
    */
   public ManagementClockState(double defaultManagementClock, double serializationFactor,
                               double dataRate, double pllFreq)
   {
      this.customManagementClock = 100.0;
      this.customManagementClockUnit = EClockUnit.MHZ_UNIT;
      this.isDefault = true;
      this.defaultManagementClock = defaultManagementClock;
      this.serializationFactor = serializationFactor;
      this.dataRate = dataRate;
      this.pllFreq = pllFreq;
      customManagementClock = defaultManagementClock;
   }
   /**
    * Copies every field, including the default flag and the custom unit.
    */
   public ManagementClockState(ManagementClockState s)
   {
      this.customManagementClock = 100.0;
      this.customManagementClockUnit = EClockUnit.MHZ_UNIT;
      this.isDefault = true;
      this.defaultManagementClock = s.defaultManagementClock;
      this.serializationFactor = s.serializationFactor;
      this.dataRate = s.dataRate;
      this.pllFreq = s.pllFreq;
      this.customManagementClock = s.customManagementClock;
      this.customManagementClockUnit = s.customManagementClockUnit;
      this.isDefault = s.isDefault;
   }
   /**
    * 100 MHz default, with zero serialization factor, data rate and PLL frequency.
    */
   public ManagementClockState()
   {
      this.customManagementClock = 100.0;
      this.customManagementClockUnit = EClockUnit.MHZ_UNIT;
      this.isDefault = true;
      this.defaultManagementClock = 100.0;
      this.serializationFactor = 0.0;
      this.dataRate = 0.0;
      this.pllFreq = 0.0;
   }
   /**
    * The result is in MHz: custom "2.5" gives 2500.0 with GHz and 2.5 with MHz. In default mode
    * the custom values are ignored but kept.
    */
   public double getManagementClock()
   {
      return isDefault ?
            defaultManagementClock :
            (customManagementClockUnit.equals(EClockUnit.GHZ_UNIT) ?
                  customManagementClock * 1000 :
                  customManagementClock);
   }
   public double getSerializationFactor()
   {
      return serializationFactor;
   }
   public Double getDataRate()
   {
      return dataRate;
   }
   public double getPllFreq()
   {
      return pllFreq;
   }
   /**
    * Text such as "100.0" followed by the separator and the MHz unit; the default is always
    * expressed in MHz.
    */
   public String getDefaultManagementClock()
   {
      return String.valueOf(defaultManagementClock) + FrequencyRatioManager.SPACE_TEXT + EClockUnit.MHZ_UNIT;
   }
   public String getCustomManagementClock()
   {
      return String.valueOf(customManagementClock);
   }
   public Object getCustomManagementClockUnit()
   {
      return customManagementClockUnit;
   }
   public boolean isDefault()
   {
      return isDefault;
   }
   /**
    * Stores the value and unit even when isDefault is true. A non-numeric clock throws
    * NumberFormatException before any field changes.
    */
   public void setCustomManagementClock(String clock, EClockUnit unit, boolean isDefault)
   {
      this.customManagementClock = Double.valueOf(clock);
      this.customManagementClockUnit = unit;
      this.isDefault = isDefault;
   }
}
