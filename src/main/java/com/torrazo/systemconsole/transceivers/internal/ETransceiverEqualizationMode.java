/*
 * Maps transceiver equalization modes between display labels, negative integer control codes and
 * enum constants, and filters which modes the UI may offer. Each constant gives its own label and
 * code. The adaptive flag is true only for the two adaptation modes, and continuous adaptation is
 * hidden unless the startup options allow hidden features. The static helpers build on one
 * another: allowedValues drops hidden modes, getAllowedNonManualValues then also drops MANUAL, and
 * isAdaptiveMode first resolves a code through getEnumValue.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.util.ArrayList;
import java.util.List;

public enum ETransceiverEqualizationMode
{
   MANUAL
   {
      @Override
      public String toString()
      {
         return "Manual";
      }
   
      @Override
      public int toInt()
      {
         return -1;
      }
   },
   ONE_TIME_ADAPTATION
   {
      @Override
      public String toString()
      {
         return "One-time adaptation";
      }
   
      @Override
      public int toInt()
      {
         return -2;
      }
   
      @Override
      protected boolean isAdaptiveMode()
      {
         return true;
      }
   },
   CONTINUOUS_ADAPTATION
   {
      @Override
      public String toString()
      {
         return "Continuous adaptation";
      }
   
      @Override
      public int toInt()
      {
         return -3;
      }
   
      @Override
      protected boolean isAdaptiveMode()
      {
         return true;
      }
   
      @Override
      protected boolean isModeHidden()
      {
         // This is checked on each call, so the visible set follows the startup options at the
         // time of the query.
         return !TransceiverPluginProvider.StartupOptions.allowsHiddenFeatures();
      }
   };
   
   public abstract int toInt();
   
   protected boolean isModeHidden()
   {
      return false;
   }
   
   protected boolean isAdaptiveMode()
   {
      return false;
   }
   
   /**
    * Returns the matching constant, or else the code itself boxed as an Integer. For example, -2
    * gives ONE_TIME_ADAPTATION, while 5 comes back as 5, so callers must check the type.
    */
   public static Object getEnumValue(int eqCtrl)
   {
      for (ETransceiverEqualizationMode value : values())
      {
         if (eqCtrl == value.toInt())
         {
            return value;
         }
      }
      return eqCtrl;
   }

   public static ETransceiverEqualizationMode getEnumValue(String eqCtrl)
   {
      for (ETransceiverEqualizationMode value : values())
      {
         if (eqCtrl.equals(value.toString()))
         {
            return value;
         }
      }
      // Any label that matches no constant falls back to MANUAL, and a null argument throws
      // NullPointerException at equals.
      return MANUAL;
   }

   public static ETransceiverEqualizationMode[] allowedValues()
   {
      List<ETransceiverEqualizationMode> modes = new ArrayList<ETransceiverEqualizationMode>();
      for (ETransceiverEqualizationMode value : values())
      {
         if (!value.isModeHidden())
         {
            modes.add(value);
         }
      }

      return modes.toArray(new ETransceiverEqualizationMode[modes.size()]);
   }

   public static ETransceiverEqualizationMode[] getAllowedNonManualValues()
   {
      List<ETransceiverEqualizationMode> modes = new ArrayList<ETransceiverEqualizationMode>();
      for (ETransceiverEqualizationMode m : allowedValues())
      {
         if (!m.equals(MANUAL))
         {
            modes.add(m);
         }
      }
      return modes.toArray(new ETransceiverEqualizationMode[modes.size()]);
   }
   
   public static boolean isAdaptiveMode(int eqCtrl)
   {
      Object value = getEnumValue(eqCtrl);
      // A code with no mode, such as 0, yields false because the boxed Integer fails the
      // instanceof test.
      return (value instanceof ETransceiverEqualizationMode && ((ETransceiverEqualizationMode) value).isAdaptiveMode());
   }

   /**
    * Returns the codes as strings: only "-2" when continuous adaptation is hidden, or "-2" and
    * "-3" when hidden features are allowed.
    */
   public static ArrayList<String> getAdaptiveValues()
   {
      ArrayList<String> ret = new ArrayList<String>();
      for (ETransceiverEqualizationMode value : values())
      {
         if (value.isAdaptiveMode() && !value.isModeHidden())
         {
            ret.add(String.valueOf(value.toInt()));
         }
      }
      return ret;
   }
}
