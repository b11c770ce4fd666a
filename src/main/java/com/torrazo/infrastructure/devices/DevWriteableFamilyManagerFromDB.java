package com.torrazo.infrastructure.devices;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * Writes go through the WriteableDeviceDB held in mgr. Most list and install queries are given
 * fixed answers instead of reading the database.
 */
class DevWriteableFamilyManagerFromDB
        extends DevFamilyManagerFromDB
        implements IDevFamilyManager, IDevWriteableFamilyManager {

  public DevWriteableFamilyManagerFromDB() {
    // Bypass creation of a read only device database.
    super("Bypass parent constructor.  We need a writeable DeviceDB.");

    // The checked exception is wrapped so that construction, and therefore getInstance, declares
    // no checked exception.
    try {
      mgr = new WriteableDeviceDB();
    } catch (DeviceDBEnvironmentException e) {
      throw new RuntimeException(
              "Failed to initialize device database.", e);
    }

    // Trigger parent class initialization.
    super.setManager(mgr);
  }

  /**
   * Has no initializer, so the value assigned in the constructor after super() returns is kept. It
   * is also the manager passed to setManager.
   */
  private WriteableDeviceDB mgr;



  /**
   * Singleton.
   */
  private static IDevWriteableFamilyManager instance = null;

  /**
   * @return The active manager.
   */
  public static IDevWriteableFamilyManager getInstance() {
    // Created lazily. Calling setInstance(null) makes the next call build a new manager.
    if (null == instance) {
      instance = new DevWriteableFamilyManagerFromDB();
    }

    return instance;
  }

  /**
   * Sets the active instance of the manager.
   *
   * @param instance The new instance.
   */
  public static void setInstance(IDevWriteableFamilyManager instance) {
    DevWriteableFamilyManagerFromDB.instance = instance;
  }

  /**
   * Populates the Quartus device families.
   */
  @Override
  public void populateQuartusDeviceFamilies() {
    // empty implementation
  }

  @Override
  public InputStream createDecryptedStream(String devList) {
    // empty implementation
    return null;
  }

  @Override
  public boolean isFamilyInstalled(Collection<String> families, String installDir) {
    // empty implementation
    return true;
  }

  @Override
  public boolean partSupportsTrait(String partName, String familyName, String trait) {
    // empty implementation
    return true;
  }

  /**
   * Add a new trait to the list of recognized traits.
   *
   * @param trait New trait.
   */
  @Override
  public void addTrait(String trait) {
    // empty implementation
  }

  /**
   * Sets the default device family.
   *
   * @param defaultFamily The familyName to be set as default.
   */
  @Override
  public void setDefaultFamily(String defaultFamily) {
    this.defaultFamily = defaultFamily;
  }

  @Override
  public void addFamily(DevFamily family) {
    // Any DeviceDBException ends the method as a RuntimeException. Writes already made before the
    // failure are not undone here.
    try {
      String familyEntityName = family.getInternalName();
      mgr.addEntity(IDeviceDB.EntityType.FAMILY, familyEntityName);

      String displayName = family.getDisplayName();
      mgr.setPropertyValueForEntity(
              IDeviceDB.EntityType.FAMILY,
              familyEntityName,
              "display_name",
              displayName);

      for (String displayNameAlias : family.getDisplayNames()) {
        // The primary display name is stored once as display_name and is not repeated as an alias.
        if (!displayNameAlias.equals(displayName)) {
          mgr.setPropertyValueForEntity(
                  IDeviceDB.EntityType.FAMILY,
                  familyEntityName,
                  "alias",
                  displayNameAlias);
        }
      }

      for (String traitName : family.getTraits()) {
        if (! "".equals(traitName) ) {
          mgr.setPropertyValueForEntity(
                  IDeviceDB.EntityType.FAMILY,
                  familyEntityName,
                  "trait",
                  traitName);
        }
        // Independent of the empty check: an INSTALLED trait is stored and also marks the family
        // installed.
        if ("INSTALLED".equals(traitName)) {
          mgr.setInstalled(familyEntityName);
        }
      }
  } catch (DeviceDBException e) {
      throw new RuntimeException("Caught exception adding family " + family, e);
    }
  }

  /**
   * Add parts to family.
   *
   * @param familyName      Name of family where parts are added.
   * @param familyDeviceSet Group of parts to add to family.
   */
  @Override
  public void addDeviceFamilyDevices(String familyName, DevFamilyDevices familyDeviceSet) {
    try {

      // The family is found by display_name, the property addFamily writes. If no family matches,
      // no parts are added and no error is raised; if several match, the first is used.
      List family = mgr.getEntitiesWhere(
              IDeviceDB.EntityType.FAMILY,
              "display_name",
              IDeviceDB.Comparator.EQUAL_TO,
              familyName);

      if (family.size() > 0) {
        String familyID = (String) family.get(0);

        for (String allPartName : familyDeviceSet.getAllPartNames()) {

          // Each part name also names its own die, giving a one-to-one chain of family, die and
          // part.
          mgr.addEntity(IDeviceDB.EntityType.PART, allPartName);
          mgr.addEntity(IDeviceDB.EntityType.DIE, allPartName);

          mgr.setRelatedEntity(
                  IDeviceDB.EntityType.FAMILY,
                  familyID,
                  IDeviceDB.EntityType.DIE,
                  allPartName);

          mgr.setRelatedEntity(
                  IDeviceDB.EntityType.DIE,
                  allPartName,
                  IDeviceDB.EntityType.PART,
                  allPartName);

          // Empty trait strings are skipped, so they never become property values.
          for (String partTrait : familyDeviceSet.getPartTraits(allPartName)) {
            if (!partTrait.isEmpty()) {
              mgr.setPropertyValueForEntity(
                      IDeviceDB.EntityType.PART,
                      allPartName,
                      "trait",
                      partTrait);
            }
          }
        }
      }
    } catch (DeviceDBException e) {
      throw new RuntimeException("Caught exception adding devices for family " + familyName, e);
    }
  }
}
