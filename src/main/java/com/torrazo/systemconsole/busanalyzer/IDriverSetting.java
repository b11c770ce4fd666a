package com.torrazo.systemconsole.busanalyzer;

/**
 * This interface defines a driver settable option that is written to the bus
 * analyzer.
 */
public interface IDriverSetting
{
   /**
    * This defines the type of the event.
    */
   public static enum EDriverSettingType
   {
      /**
       * BOOLEAN settings still travel as a long through getValue and settingChanged, and only 0
       * and 1 are expected values.
       */
      BOOLEAN,
      /**
       * NUMBER settings take any long the driver accepts. setValue throws IllegalArgumentException
       * for the rest.
       */
      NUMBER;
   }

   /**
    * This defines a listener used to detect when a setting changes.
    */
   public interface IDriverSettingListener
   {
      /**
       * We have detected a change in the driver setting that should be written
       * to core memory.
       */
      void settingChanged(long newValue);
   }

   /**
    * Gets the name of the driver setting.
    */
   public String getName();

   /**
    * Get the value of the driver setting.
    * 
    * If it is a boolean, it should be a long with a number of 0 or 1, if it is
    * not this represents an error and a warning should be logged.
    */
   public Long getValue();

   /**
    * Set the value of the driver setting.
    * 
    * This throws if the value is not acceptable to the driver.
    */
   public void setValue(long value) throws IllegalArgumentException;

   /**
    * This returns the type of the event.
    */
   public EDriverSettingType getType();

   /**
    * This listener is called whenever the value of the driver setting changes.
    */
   public void registerListener(IDriverSettingListener listener);
}
