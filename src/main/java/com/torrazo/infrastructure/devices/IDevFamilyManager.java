package com.torrazo.infrastructure.devices;

import java.util.Collection;
import java.util.List;

/**
 * Read-only view of device families, their traits and parts, all keyed by family name strings.
 */
public interface IDevFamilyManager {
   // Giving "Unknown" a special meaning.
   // Some preference values are set to "Unknown" and the <>FamilyManagers
   // need to know what this means.
   public final static String UNKNOWN_DEVICE_NAME = "Unknown";
   /**
    * Same text as UNKNOWN_DEVICE_NAME, so a preference value of "Unknown" cannot tell by its text
    * whether it meant a device or a family.
    */
   public final static String UNKNOWN_FAMILY_NAME = "Unknown";
   /**
    * The text shown to users comes from DevStrings and can differ from UNKNOWN_FAMILY_NAME, so
    * compare stored values against the name constant, not this.
    */
   public final static String UNKNOWN_FAMILY_DISPLAY_NAME 
         = DevStrings.UNKNOWN_DEVICE_FAMILY_DISPLAY_NAME.toString();

   // Aut means 'choose the best family' and 'depends on Fitter parameters'.
   // It is our speical way to say that no specific family and no specific
   // Fitter parameters will be used.
   public final static String AUTO_DEVICE_NAME = "Auto";
   
   // This is the trait name to identify families that are installed:
   public final static String TRAIT_INSTALLED = "INSTALLED";
   // This is the trait name to identify families that
   // are not listed in the install manifest:
   //  e.g. MAX II
   public final static String TRAIT_NOT_LISTED = "NOT_LISTED";

   // This is the trait name to identify the default family:
   public final static String TRAIT_DEFAULT_FAMILY = "IS_DEFAULT_FAMILY";
   
   public boolean isValidDeviceFamily(String device);
   public IDevFamily getDeviceFamily(String device);
   public boolean isValidDeviceFamilyTrait(String trait);
   public Collection<String> getDeviceFamilies();
   public Collection<String> getListedDeviceFamilies();
   public String getDefaultFamily();
   public IDevFamily getUnknownDevFamily();
   public Collection<String> getTraits();
   public Collection<String> getTraits(String device);
   public boolean checkFamilyEquivalence(String family,
         String[] deviceFamilies);
   public boolean isUnknownFamily(String family);
   public boolean isInstalledFamily(String family);
   public String getPreferredName(String family);
   public boolean isValidPartName(String family, String part);
   public List<String> getPartNames(String family);
   public String getSpeedGradeOfPart(String family, String part);
   public String getFamilyFromPart(String selectedFamily);

   /**
    * Get the string that represents the "Unknown" device name in GUI.
    */
   public String getUnknownDeviceName();
   /**
    * Get the string that represents the "Auto" (automatic) device name in GUI.
    */
   public String getAutoDeviceName();
}
