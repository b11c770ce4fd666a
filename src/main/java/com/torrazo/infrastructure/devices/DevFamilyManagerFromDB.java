/*
 * Answers device-family questions for the rest of the program by querying an IDeviceDB: which
 * families exist, which are installed or listed, which parts a family holds, and how debug names,
 * display names and aliases map onto each other. getInstance builds one shared instance lazily,
 * and setInstance can replace it. The constructor reads two ini switches once; they later decide
 * whether MAX 10 is forced into the listed families and whether hidden engineering-sample parts
 * are added to part lists. getDeviceFamily resolves any name form into an IDevFamily and memoizes
 * it in a map shared with getUnknownDevFamily; isValidDeviceFamily, isInstalledFamily and
 * getDefaultFamily all build on that lookup. Each caught database exception is rethrown as a
 * RuntimeException.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.infrastructure.common.IQuartusIniDb;
import com.torrazo.infrastructure.common.QuartusIni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the <code>IDevFamilyManager</code> interface by using data from the device database
 * defined in DeviceDB.java.
 *
 */
class DevFamilyManagerFromDB implements IDevFamilyManager {
   /**
    * Stays null until getInstance first runs or setInstance assigns it.
    */
   private static IDevFamilyManager devFamilyManagerSingleton = null; // singleton instance
   /**
    * Every query method goes through this, so after the test constructor it must be set with
    * setManager before any query is made.
    */
   private IDeviceDB mgr;
   /**
    * Preferred default; getDefaultFamily returns it only while isInstalledFamily accepts it.
    */
   protected String defaultFamily = "Cyclone IV GX";
   /**
    * Keyed by the exact string passed to getDeviceFamily, plus the key "Unknown" written by
    * getUnknownDevFamily; entries are never removed, so database changes after the first lookup of
    * a name are not seen.
    */
   private final Map<String, IDevFamily> deviceFamilyCache = new HashMap<String, IDevFamily> ();
   
   /**
    * Set from the ini in the constructor; when true, getListedDeviceFamilies may add the MAX 10
    * display name.
    */
   protected boolean enableZippleBack = false;
   /**
    * Set from the ini in the constructor; when true, getPartNames appends parts that are both
    * NOT_LISTED and ENGINEERING_SAMPLE.
    */
   protected boolean showHiddenESPart = false;
   private static final String ENABLE_ZIPPLEBACK_INI_NAME = "qsys_enable_max_10";
   private static final String SHOW_HIDDEN_ES_PART = "qsys_show_hidden_es_part";
   private static final String ZIPPLEBACK_DISPLAY_NAME = "MAX 10 FPGA";
   /**
    * Takes two %s values, the family name then the trait name, and selects the ids of parts whose
    * die belongs to that family and that carry that trait; the values are placed inside the quotes
    * as given.
    */
   private static final String PART_WITH_TRAIT_TEMPLATE_SQL = "SELECT p.id from part p JOIN die d ON p.die_id == d.id JOIN family f  ON f.id == d.family_id JOIN part_trait pt ON pt.part_id == p.id JOIN trait t ON t.id == pt.trait_id WHERE f.name == \"%s\" AND t.name == \"%s\"";

   /**
    * No argument constructor.
    */
   public DevFamilyManagerFromDB() {
      // The ini switches are read before the database is opened, so both flags are already set if
      // DeviceDB construction fails.
      try {
         IQuartusIniDb ini = QuartusIni.getInstance();
         // The comparison ignores case, so "on", "ON" or "On" enable the switch and any other
         // value leaves it false.
         enableZippleBack = ini.getValue(ENABLE_ZIPPLEBACK_INI_NAME).equalsIgnoreCase("on");
         showHiddenESPart = ini.getValue(SHOW_HIDDEN_ES_PART).equalsIgnoreCase("on");
         mgr = new DeviceDB();
      }
      catch (DeviceDBEnvironmentException e) {
         // A database environment failure makes construction fail unchecked, so getInstance
         // rethrows it to its caller too.
         throw new RuntimeException("Can't initialize DevFamilyManagerFromDB", e);
      }
   }
   
   /**
    * Constructor for testing which does not initialize the DeviceDB manager.
    * @param testConstructor A string to differentiate this constructor.
    */
   public DevFamilyManagerFromDB (String testConstructor) {
   }
   
   /**
    * Protected method for testing which sets the manager.
    * @param mgr A DeviceDB instance.
    */
   protected void setManager(DeviceDB mgr) { this.mgr = mgr; }


   /**
    * @return Returns the singleton instance of this class.
    */
   public static IDevFamilyManager getInstance() {
      
      // Built on the first call only; later calls return the same object until setInstance
      // replaces it.
      if (devFamilyManagerSingleton == null) {
         devFamilyManagerSingleton = new DevFamilyManagerFromDB();
      }
      
      return devFamilyManagerSingleton;
      
   }
   
   
   /**
    * Sets the singleton to the given instance.
    * @param aIDevFamilyManager Another implementation of IDevFamilyManager.
    */
   public static void setInstance(IDevFamilyManager aIDevFamilyManager) {
      
      // Passing null makes the next getInstance build a fresh database-backed instance.
      devFamilyManagerSingleton = aIDevFamilyManager;
      
   }
   
      
   /**
    * @see IDevFamilyManager#checkFamilyEquivalence(String,String[])
    */
   public boolean checkFamilyEquivalence(String target, String[] families) {

      // Stays false for an empty array, so no families means no equivalence.
      boolean ret = false;      
      for (String s : families) {
         
         // An exact string match needs no database access.
         if (s.equals(target)) {
            
            ret = true;
            break;
         }
         
         // If the families are different, we should check equivalences
         // between its family and sub-family
         try {
            
            // Resolves s to a family entity by its name first; for example, with an entity "X"
            // whose display_name is "Y", s = "X" finds "X" here.
            List<String> fams = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY, "name", IDeviceDB.Comparator.EQUAL_TO, s);
            if (fams.size() == 0) {
               
               // returned no entities where name == <s>, so check the display_name instead
               fams = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY, "display_name", IDeviceDB.Comparator.EQUAL_TO, s);
               
            }
            // Only the first matching entity is considered when several share a name or display
            // name.
            if (fams.size() > 0) {

               String matchingFam = fams.get(0);
               // Target may equal the entity's debug name, as in target "X" for s = "Y" found
               // through display_name.
               if (target.equals(matchingFam)) {
                  
                  ret = true;
                  break;
               }
               // Otherwise target may be any display name of that entity, as in target "Y" for s =
               // "X".
               List<String> familyDisplayNames = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, matchingFam, "display_name");
               if (familyDisplayNames.contains(target)) {
                  ret = true;
                  break;
               }
            }

         }
         catch (DeviceDBException e) {
            
            throw new RuntimeException("Problem checking family equivalence", e);
         }
         
      }
    
      return ret;
   }

   
   /**
    * @see IDevFamilyManager#getDefaultFamily()
    */
   public String getDefaultFamily() {

      // Starts from the unknown display name, which is returned when no installed family is found.
      String defaultFamily = IDevFamilyManager.UNKNOWN_FAMILY_DISPLAY_NAME;
      if (isInstalledFamily(this.defaultFamily)) {
         
         defaultFamily = this.defaultFamily;
         
      } else {
         
         try {
            
            // Walks display names in the order the database returns them and picks the first
            // installed one.
            for (String displayName : mgr.getPropertyValues("display_name")) {
               
               if (isInstalledFamily(displayName)) {
                  
                  defaultFamily = displayName;
                  break;
               }
            }
         }
         catch (DeviceDBException e) {
            throw new RuntimeException("Problem getting default family", e);
         }
      }
      
      return defaultFamily;
   }


   /**
    * @see IDevFamilyManager#getDeviceFamilies()
    */
   public List<String> getDeviceFamilies() {

      try {
         
         // Selects every family, including unlisted and uninstalled ones.
         List<List<String>> deviceFamiliesQuery = mgr.customQuery("SELECT display_name FROM family f;");
         List<String> deviceFamilies = new ArrayList<String>();
         for (List<String> entry : deviceFamiliesQuery) {
            
            deviceFamilies.add(entry.get(0));
         }
         // The unknown display name is always appended last, so the list is never empty.
         deviceFamilies.add(IDevFamilyManager.UNKNOWN_FAMILY_DISPLAY_NAME);
         
         return deviceFamilies;
         
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem getting device families", e);
      }
   }

   
   /**
    * @see IDevFamilyManager#getDeviceFamily(String)
    */
   public IDevFamily getDeviceFamily(String familyDisplayNameOrDebugName) {
      // check cache
      IDevFamily cachedDevFamily = deviceFamilyCache.get(familyDisplayNameOrDebugName);
      // A null argument is a valid HashMap key, so its unknown-family result is cached too.
      if (cachedDevFamily != null) return cachedDevFamily;

      // not cached, so calculate the dev family
      try {
         // Falls back to the unknown family unless both a debug name and a display name are
         // resolved below.
         IDevFamily devFamily = getUnknownDevFamily();

         if (familyDisplayNameOrDebugName != null) {

            String preferredDebugName = null;
            String preferredDisplayName = null;

            // An exact entity name is tried first, then display_name, then alias, and the first
            // match in each step wins.
            if (mgr.getEntities(IDeviceDB.EntityType.FAMILY).contains(familyDisplayNameOrDebugName)) {
               
               // the specified string is present in the list of entities, so it's clearly treated as a debug name
               // so it can be used as the debug name OR the display name
               preferredDebugName = familyDisplayNameOrDebugName;
               List<String> displayNames = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, preferredDebugName, "display_name");
               // A family without any display_name keeps preferredDisplayName null and so resolves
               // to the unknown family.
               if (displayNames.size() != 0) {
               
                  preferredDisplayName = displayNames.get(0);
               }
               
            } else {
               
               // the specified string isn't present in the list of entities, so it could still be either treated
               // as either a debug name OR a display_name property of some family
               List<String> matchedDebugNames = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY, "display_name", IDeviceDB.Comparator.EQUAL_TO, familyDisplayNameOrDebugName);
               if (matchedDebugNames.size() != 0) {
                  
                  preferredDebugName = matchedDebugNames.get(0);
                  // getDisplayNameFromDebugName never returns null, so matches found by
                  // display_name or alias always pass the check below.
                  preferredDisplayName = getDisplayNameFromDebugName(preferredDebugName);
                  
               } else {
                  
                  matchedDebugNames = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY, "alias", IDeviceDB.Comparator.EQUAL_TO, familyDisplayNameOrDebugName);
                  if (matchedDebugNames.size() != 0) {
                     
                     preferredDebugName = matchedDebugNames.get(0);
                     preferredDisplayName = getDisplayNameFromDebugName(preferredDebugName);                  
                  } 
               }
            }
            
            List<String> aliases = new ArrayList<String>();
            // The display name goes first, ahead of the family's alias values.
            aliases.add(preferredDisplayName);
            if (preferredDebugName != null && preferredDisplayName != null) {
               
               aliases.addAll(mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, preferredDebugName, "alias"));
               List<String> myTraits = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, preferredDebugName, "trait");
               devFamily = new DevFamily(preferredDebugName, aliases, myTraits);
            } 
         }

         // cache result before returning - it makes sense to cache the result, even if the lookup failed (for consistency
         // purposes).
         deviceFamilyCache.put(familyDisplayNameOrDebugName, devFamily);
         return devFamily;
      }
      catch (DeviceDBException e) {
         throw new RuntimeException("Problem getting device family", e);
      }
   }

   
   /**
    * @see IDevFamilyManager#getListedDeviceFamilies()
    */
   public List<String> getListedDeviceFamilies() {

      try {
         
         // Excludes families that carry the NOT_LISTED trait.
         List<List<String>> deviceFamiliesQuery = mgr.customQuery("SELECT display_name FROM family f WHERE NOT EXISTS (SELECT  1 FROM family_trait ft JOIN trait t ON t.id = ft.trait_id WHERE f.id = ft.family_id AND t.name=\"NOT_LISTED\");");
         List<String> deviceFamilies = new ArrayList<String>();
         for (List<String> entry : deviceFamiliesQuery) {
            String display_name = entry.get(0);
            // Each listed family must also be installed to be returned.
            if (isInstalledFamily(display_name)) {
               deviceFamilies.add(display_name);
            }
         }
         
         // Adds MAX 10 even if it carries NOT_LISTED, provided the ini switch is on, it is
         // installed and it is not already present.
         if (enableZippleBack && !deviceFamilies.contains(ZIPPLEBACK_DISPLAY_NAME) && isInstalledFamily(ZIPPLEBACK_DISPLAY_NAME)) {
            deviceFamilies.add(ZIPPLEBACK_DISPLAY_NAME);
         }
         
         return deviceFamilies;
         
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem getting listed device families", e);
      }
   }

   
   /**
    * @see IDevFamilyManager#getPartNames(String)
    */
   public List<String> getPartNames(String familyDisplayName) {

      try {
         
         List<String> listedParts = new ArrayList<String>();
         // Only an exact display_name match is accepted here, not a debug name or alias.
         List<String> fams = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY, "display_name", IDeviceDB.Comparator.EQUAL_TO, familyDisplayName);
         if (fams.size() > 0) {

            String familyDebugName = fams.get(0);
            List<String> parts = mgr.getRelatedEntities(IDeviceDB.EntityType.PART, IDeviceDB.EntityType.FAMILY, familyDebugName);
            
            // The family's parts are filtered on the NOT_LISTED trait, and that result becomes the
            // base list.
            listedParts = mgr.filterEntities(parts, IDeviceDB.EntityType.PART, "trait", IDeviceDB.Comparator.EQUAL_TO, "NOT_LISTED");

            if (showHiddenESPart) {
               final String partsNotListed = String.format(PART_WITH_TRAIT_TEMPLATE_SQL, familyDebugName, "NOT_LISTED");
               final String partsEngishippable = String.format(PART_WITH_TRAIT_TEMPLATE_SQL, familyDebugName, "ENGINEERING_SAMPLE");
               // Intersects the two id sets, giving the names of this family's parts that have
               // both the NOT_LISTED and ENGINEERING_SAMPLE traits.
               final String engishippableNotListed = String.format("SELECT name from part WHERE id IN (%s) AND id IN (%s)", partsNotListed, partsEngishippable);
               for(List<String> entry : mgr.customQuery(engishippableNotListed)) {
                  listedParts.add(entry.get(0));
               }
            }
         }
         
         // An unmatched display name gives an empty list.
         return listedParts;
         
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem getting part names for " + familyDisplayName, e);
      }
   }

   
   /**
    * @see IDevFamilyManager#getPreferredName(String)
    */
   public String getPreferredName(String aliasedFamily) {

      // Resolves through getDeviceFamily, so unknown names yield the unknown family's display
      // name.
      return getDeviceFamily(aliasedFamily).getDisplayName();
   }
   

   /**
    * @see IDevFamilyManager#getSpeedGradeOfPart(String, String)
    */
   public String getSpeedGradeOfPart(String aFamilyName, String aPartName) {

      try {
         
         // The lookup uses the part name alone; aFamilyName plays no part in it.
         List<String> speedGrades = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.PART, aPartName, "speed_grade");
         if (speedGrades.size() <= 0) {
            
            // A part with no speed_grade property gives an empty string rather than null.
            return "";
         }
         
         return speedGrades.get(0);
         
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem getting speed grade of part " + aPartName, e);
      }

   }
   
   
   /**
    * @see IDevFamilyManager#getFamilyFromPart(String)
    */
   public String getFamilyFromPart(String devicePartName) {

      // TODO - could be more efficient by looking up related family based upon part name
      // rather than iterating over all families.
      
      for (String aDeviceFamily : getDeviceFamilies()) {

         // Families are tried in getDeviceFamilies order, and the first family containing the part
         // wins.
         if (isValidPartName(aDeviceFamily, devicePartName)) {
            
            return aDeviceFamily;
         }
      }
      
      // When no family contains the part, the unknown family's display name is returned.
      return getUnknownDevFamily().getDisplayName();      
   }
   
   
   /**
    * @see IDevFamilyManager#getTraits()
    */
   public Collection<String> getTraits() {

      try {
         
         // All trait values present anywhere in the database.
         return mgr.getPropertyValues("trait");
         
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem getting list of traits", e);
      }
   }
   
   /**
    * @see IDevFamilyManager#getTraits(String)
    */
   
   public Collection<String> getTraits(String family) {
      try {
         
         // The family is matched by display_name only.
         String debugName = getDebugNameFromDisplayName(IDeviceDB.EntityType.FAMILY, family);
         if ("".equals(debugName)) {

            // An unmatched name gets the unknown family's traits, which hold just NOT_LISTED.
            return getUnknownDevFamily().getTraits();
         }
         return mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, debugName, "trait");
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem getting traits for " + family, e);
      }
   }

   /**
    * @see IDevFamilyManager#getUnknownDevFamily()
    */
   public IDevFamily getUnknownDevFamily() {
      // check cache
      IDevFamily unknownDevFamily = deviceFamilyCache.get("Unknown");
      // Shares the family cache with getDeviceFamily, which calls this method on every uncached
      // lookup.
      if (unknownDevFamily != null) return unknownDevFamily;

      // not cached, so compute the dev family
      DevFamily unknownFamily = new DevFamily("Unknown",
                                    Arrays.asList(new String[]{UNKNOWN_FAMILY_DISPLAY_NAME}),
                                    Arrays.asList(new String[]{"NOT_LISTED"}));
      // Marked not installed, so it never counts as an installed family.
      unknownFamily.setInstalled(false);
      // Stored under "Unknown", a key getDeviceFamily also reads, so getDeviceFamily("Unknown")
      // can return this object.
      deviceFamilyCache.put("Unknown", unknownFamily);
      
      return unknownFamily;
   }
   

   /**
    * @see IDevFamilyManager#isInstalledFamily(String)
    */
   public boolean isInstalledFamily(String displayName) {

      boolean ret = false;
      
      // Null is never installed.
      if (displayName != null) {
         
         // Names that do not resolve to a real family are rejected before the installation check
         // runs.
         if (isValidDeviceFamily(displayName)) {
            
            try {
               
               // Only a display name maps to a debug name here; debug names or aliases accepted by
               // isValidDeviceFamily give an empty string.
               String deviceFamilyDebugName = getDebugNameFromDisplayName(IDeviceDB.EntityType.FAMILY, displayName);
               ret = mgr.isInstalledFamily(deviceFamilyDebugName);
               
            }
            catch (DeviceDBException e) {
               
               throw new RuntimeException("Problem checking if " + displayName + " is installed", e);
            }
         }
      }
      
      return ret;
   }

   
   /**
    * @see IDevFamilyManager#isUnknownFamily(String)
    */
   public boolean isUnknownFamily(String deviceFamily) {
      
      IDevFamily devFamily = getDeviceFamily(deviceFamily);

      // Any name that getDeviceFamily cannot resolve counts as unknown.
      return IDevFamilyManager.UNKNOWN_FAMILY_DISPLAY_NAME.equals(devFamily.getDisplayName());
   }


   /**
    * @see IDevFamilyManager#isValidDeviceFamily(String)
    */
   public boolean isValidDeviceFamily(String deviceFamily) {

      // Valid unless the resolved family's display name is the literal "Unknown".
      return !getPreferredName(deviceFamily).equals("Unknown");
   }
   
   
   /**
    * @see IDevFamilyManager#isValidDeviceFamilyTrait(String)
    */
   public boolean isValidDeviceFamilyTrait(String trait) {
      
      // Checks against the traits of all families together, not those of one family.
      return getTraits().contains(trait);
   }


   /**
    * @see IDevFamilyManager#isValidPartName(String, String)
    */
   public boolean isValidPartName(String aFamilyDisplayName, String devicePartName) {

      try {
         // An unmatched display name gives an empty debug name, which is then used for the part
         // lookup.
         String familyDebugName = getDebugNameFromDisplayName(IDeviceDB.EntityType.FAMILY, aFamilyDisplayName);
         List<String> partNames = mgr.getRelatedEntities(IDeviceDB.EntityType.PART, IDeviceDB.EntityType.FAMILY, familyDebugName);
         return partNames.contains(devicePartName);
      }
      catch (DeviceDBException e) {
         
         throw new RuntimeException("Problem checking validity of " + devicePartName, e);
      }
   }

   /**
    * @see IDevFamilyManager#getUnknownDeviceName()
    */
   public String getUnknownDeviceName() {
      // Fixed name used to represent an unknown device.
      return "Unknown";
   }

   /**
    * @see IDevFamilyManager#getAutoDeviceName()
    */
   public String getAutoDeviceName() {
      // Fixed name used to represent an automatically chosen device.
      return "Auto";
   }
   
   /**
    * Returns the first entity whose display_name matches, or an empty string when none does;
    * getTraits(String) tests for that empty string.
    */
   private String getDebugNameFromDisplayName(IDeviceDB.EntityType type, String displayName) throws DeviceDBException {

      String debugName = "";
      List<String> debugNames = mgr.getEntitiesWhere(type, "display_name", IDeviceDB.Comparator.EQUAL_TO, displayName);
      if (debugNames.size() > 0) {

         debugName = debugNames.get(0);
      }

      return debugName;
   }

   private String getDisplayNameFromDebugName(String debugName) throws DeviceDBException {
      // The fallback carries the debug name after a fixed prefix, so callers always get a non-null
      // value.
      String displayName = "NO_DISPLAY_NAME_FOR_DEBUG_NAME:" + debugName;
      List<String> displayNames = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, debugName, "display_name");
      if (displayNames.size() > 0) {
         displayName = displayNames.get(0);
      }
      return displayName;
   }
   
}
