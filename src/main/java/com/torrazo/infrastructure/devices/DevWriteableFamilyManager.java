package com.torrazo.infrastructure.devices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <code>DevWriteableFamilyManager</code> is a wrapper class for the
 * provisioned writeable manager.
 */
public class DevWriteableFamilyManager implements IDevFamilyManager {

  /**
   * Singleton.
   */
  private static IDevWriteableFamilyManager instance = null;

  /**
   * Constructor.
   */
  public DevWriteableFamilyManager() {
    // Each construction points the shared static delegate at the current singleton from
    // getInstance. All wrapper objects then forward to that manager.
    instance = DevWriteableFamilyManagerFromDB.getInstance();
  }

  /**
   * @return The active manager.
   */
  public static IDevWriteableFamilyManager getInstance() {
    // Creates the underlying singleton on first use and overwrites this class's delegate field,
    // discarding any manager set by a constructor.
    instance = DevWriteableFamilyManagerFromDB.getInstance();
    return instance;
  }

  /**
   * Sets the active instance of the manager.
   *
   * @param instance The new instance.
   */
  public static void setInstance(IDevWriteableFamilyManager instance) {
    // Only the underlying singleton changes here. Instance methods keep forwarding to the old
    // delegate until getInstance is called again.
    DevWriteableFamilyManagerFromDB.setInstance(instance);
  }

  /**
   * Every instance method forwards to the static delegate, so behaviour depends on whichever
   * manager was assigned last.
   */
  public InputStream createDecryptedStream(String devList) {
    return instance.createDecryptedStream(devList);
  }

  /**
   * Populates the Quartus device families.
   */
  public void populateQuartusDeviceFamilies() {
    instance.populateQuartusDeviceFamilies();
  }

  public boolean partSupportsTrait(String partName, String familyName, String trait) {
    return instance.partSupportsTrait(partName, familyName, trait);
  }

  /**
   * Add a new trait to the list of recognized traits.
   *
   * @param trait New trait.
   */
  public void addTrait(String trait) {
    instance.addTrait(trait);
  }

  public boolean isFamilyInstalled(Collection<String> families, String installDir) {
    return instance.isFamilyInstalled(families, installDir);
  }

  @Override
  public IDevFamily getUnknownDevFamily() {
    return instance.getUnknownDevFamily();
  }

  @Override
  public boolean isUnknownFamily(String family) {
    return instance.isUnknownFamily(family);
  }

  @Override
  public boolean isValidDeviceFamily(String family) {
    return instance.isValidDeviceFamily(family);
  }

  @Override
  public boolean isInstalledFamily(String family) {
    return instance.isInstalledFamily(family);
  }

  @Override
  public IDevFamily getDeviceFamily(String name) {
    return instance.getDeviceFamily(name);
  }

  @Override
  public String getPreferredName(String family) {
    return instance.getPreferredName(family);
  }

  @Override
  public boolean isValidDeviceFamilyTrait(String trait) {
    return instance.isValidDeviceFamilyTrait(trait);
  }

  @Override
  public List<String> getDeviceFamilies() {
    // Note: We copy the list to avoid client code changing it.
    return new ArrayList<>(instance.getDeviceFamilies());
  }

  @Override
  public List<String> getListedDeviceFamilies() {
    // Note: We copy the list to avoid client code changing it.
    return new ArrayList<>(instance.getListedDeviceFamilies());
  }

  @Override
  public String getDefaultFamily() {
    return instance.getDefaultFamily();
  }

  /**
   * Sets the default device family.
   *
   * @param defaultFamily The familyName to be set as default.
   */
  public void setDefaultFamily(String defaultFamily) {
    instance.setDefaultFamily(defaultFamily);
  }

  @Override
  public Collection<String> getTraits() {
    // Returned as the delegate gives it, with no copy made here, unlike the family lists.
    return instance.getTraits();
  }

  @Override
  public Collection<String> getTraits(String familyName) {
    return instance.getTraits(familyName);
  }

  @Override
  public boolean checkFamilyEquivalence(String family, String[] families) {
    return instance.checkFamilyEquivalence(family, families);
  }

  /**
   * Adds a device family to the list of families.
   *
   * @param family DevFamily object represents the family of the new device.
   */
  public void addFamily(DevFamily family) {
    instance.addFamily(family);
  }

  @Override
  public boolean isValidPartName(String familyName, String partName) {
    return instance.isValidPartName(familyName, partName);
  }

  /**
   * Add parts to family.
   *
   * @param familyName      Name of family where parts are added.
   * @param familyDeviceSet Group of parts to add to family.
   */
  public void addDeviceFamilyDevices(String familyName, DevFamilyDevices familyDeviceSet) {
    instance.addDeviceFamilyDevices(familyName, familyDeviceSet);
  }

  @Override
  public List<String> getPartNames(String familyName) {
    return instance.getPartNames(familyName);
  }

  @Override
  public String getSpeedGradeOfPart(String familyName, String partName) {
    return instance.getSpeedGradeOfPart(familyName, partName);
  }

  @Override
  public String getFamilyFromPart(String partName) {
    return instance.getFamilyFromPart(partName);
  }

  @Override
  public String getUnknownDeviceName() {
    return instance.getUnknownDeviceName();
  }

  @Override
  public String getAutoDeviceName() {
    return instance.getAutoDeviceName();
  }

}
