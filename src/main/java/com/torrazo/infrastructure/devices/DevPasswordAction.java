package com.torrazo.infrastructure.devices;

import java.util.Collection;

/**
 * This class holds information to validate device list requests.
 *
 */
public class DevPasswordAction {

  /**
   * Each constant's toString is the exact token compared against the first password component;
   * UNKNOWN_LEVEL is never matched from text.
   */
  private enum PasswordLevel {
    PART_LEVEL("PART_LEVEL"), FAMILY_LEVEL("FAMILY_LEVEL"), UNKNOWN_LEVEL("UNKNOWN_LEVEL");
    private String name;

    PasswordLevel(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  /**
   * Stays UNKNOWN_LEVEL when the first component matches neither token, so isPartLevel and
   * isFamilyLevel are both false and the constructor parses nothing more.
   */
  private PasswordLevel passwordLevel = PasswordLevel.UNKNOWN_LEVEL;

  /**
   * Index of each semicolon-separated field in a part-level password. A LIST_PARTS password reads
   * up to index 14, so one with fewer than 15 components is not parsed.
   */
  private enum PartColumnOrder {
    DEV_PART_PASSWORD_COMPONENT_LEVEL(0), DEV_PART_PASSWORD_COMPONENT_ACTION(1),
    DEV_PART_PASSWORD_COMPONENT_FAMILY(2), DEV_PART_PASSWORD_COMPONENT_FAMILY_VARIANT(3),
    DEV_PART_PASSWORD_COMPONENT_DEVICE(4), DEV_PART_PASSWORD_COMPONENT_PKG(5),
    DEV_PART_PASSWORD_COMPONENT_SPEED(6), DEV_PART_PASSWORD_COMPONENT_PIN_COUNT(7),
    DEV_PART_PASSWORD_COMPONENT_IO_STANDARD(8), DEV_PART_PASSWORD_COMPONENT_PART_TRAIT(9),
    DEV_PART_PASSWORD_COMPONENT_TEMP_GRADE(10), DEV_PART_PASSWORD_COMPONENT_FAST_TIMING_CORNER(11),
    DEV_PART_PASSWORD_COMPONENT_SLOW_TIMING_CORNER(12), DEV_PART_PASSWORD_COMPONENT_OPERATING_CONDITIONS(13),
    DEV_PART_PASSWORD_COMPONENT_VERSION(14);

    private final int column;

    PartColumnOrder(int column) {
      this.column = column;
    }

    public int column() {
      return column;
    }

  }

  private boolean actionListParts = false;
  private boolean actionModifyFamilyTrait = false;

  private String[] ioStandards;
  private String[] fastCorners;
  private String[] slowCorners;
  private String family;
  private String familyVariant;
  private String device;
  private String pkg;
  private String speedGrade;
  private String temperatureGrade;
  private String pinCount;
  private Trait partTrait;
  private Trait deviceTrait;
  private Trait familyTrait;
  private String operatingCondition;
  private String release;
  private float buildNumber;
  private String beta;
  private String versionSuffix;

  /**
   * Class representing inverted or non-inverted trait data
   *
   */
  class Trait {

    public Trait() {
    }

    /**
     * With the empty default, matchPartTraitFilter treats the trait as unset and accepts every
     * part.
     */
    public boolean isTraitInverted = false;
    public String trait = "";
  }

  /**
   * Family-level layout of five fields. LEVEL and ACTION use indices 0 and 1 in both layouts,
   * which is why parseFamilyPassword can read the action by its part-level index.
   */
  private enum FamilyColumnOrder {
    DEV_FAMILY_PASSWORD_COMPONENT_LEVEL(0), DEV_FAMILY_PASSWORD_COMPONENT_ACTION(1),
    DEV_FAMILY_PASSWORD_COMPONENT_FAMILY(2), DEV_FAMILY_PASSWORD_COMPONENT_FAMILY_TRAIT(3),
    DEV_FAMILY_PASSWORD_COMPONENT_VERSION(4);

    private final int column;

    FamilyColumnOrder(int column) {
      this.column = column;
    }

    public int column() {
      return column;
    }

  }

  /**
   * Get the password level.
   *
   * @return True if the password has the specified level.
   */
  public boolean isPartLevel() {
    return (passwordLevel == PasswordLevel.PART_LEVEL);
  }

  /**
   * Get the password level.
   *
   * @return True if the password has the specified level.
   */
  public boolean isFamilyLevel() {
    return (passwordLevel == PasswordLevel.FAMILY_LEVEL);
  }

  public boolean isActionListParts() {
    return actionListParts;
  }

  public boolean isActionModifyFamilyTrait() {
    return actionModifyFamilyTrait;
  }

  /**
   * Check if a part matches filter.
   *
   * @param familyName Filter.
   * @param deviceName Filter.
   * @param speedGrade Filter.
   * @param pkgType    Filter.
   * @param pinCount   Filter.
   * @param temp       Filter.
   * @param traits     Filter.
   * @param release    Filter.
   * @param version    Filter.
   * @return True if part matches.
   */
  public boolean matchPartPasswordFilter(String familyName, String deviceName, String speedGrade, String pkgType,
          String pinCount, String temp, Collection<String> traits, String release, float version) {

    // Every filter must pass, checked left to right with short-circuiting. The empty beta passed
    // to matchVersionFilter means that at an equal build number the beta check always succeeds.
    if (matchFamilyFilter(familyName) && matchDeviceFilter(deviceName) && matchVersionFilter(release, "", version) &&
            matchSpeedGradeFilter(speedGrade) && matchPackageTypeFilter(pkgType) && matchPinCountFilter(pinCount) &&
            matchTemperatureGradeFilter(temp) && matchPartTraitFilter(traits)) {
      return true;
    }

    return false;
  }

  /**
   * Check if a family matches filter.
   *
   * @param familyName Filter.
   * @param release    Filter.
   * @param version    Filter.
   * @return True if family matches.
   */
  public boolean matchFamilyPasswordFilter(String familyName, String release, float version) {
    boolean matches = false;

    // Same family and version rules as the part filter, with no per-part fields checked.
    if (matchFamilyFilter(familyName) && matchVersionFilter(release, "", version)) {
      matches = true;
    }

    return matches;
  }

  /**
   * Constructor.
   *
   * @param password String containing the password components separated
   *                 by semicolons.
   */
  public DevPasswordAction(String password) {
    // String.split drops trailing empty fields, so the component count stops at the last non-empty
    // field; ";;;" gives zero components.
    String[] components = password.split(";");

    // Needed because an input made only of separators gives an empty array, and reading index 0
    // would throw.
    if (components.length > 0) {
      String pwdLevel = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_LEVEL.column()];
      if (pwdLevel.equals(PasswordLevel.PART_LEVEL.toString())) {
        passwordLevel = PasswordLevel.PART_LEVEL;
      } else if (pwdLevel.equals(PasswordLevel.FAMILY_LEVEL.toString())) {
        passwordLevel = PasswordLevel.FAMILY_LEVEL;
      }
    }

    // At most one parser runs. Part parsing needs every part component and family parsing every
    // family component; any other level or shorter password leaves every filter field unset.
    if (isPartLevel() && components.length > PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_VERSION.column()) {
      parsePartPassword(components);
    } else if (isFamilyLevel() && components.length > FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_VERSION.column()) {
      parseFamilyPassword(components);
    }
  }

  /**
   * Check if a specific family matches filter.
   *
   * @param family Filter.
   * @return True if filter is unset or matches family.
   */
  public boolean matchFamilyFilter(String family) {
    return valueMatchesFilter(this.family, family);
  }

  /**
   * Check if a specific device matches filter.
   *
   * @param device Filter.
   * @return True if filter is unset or matches device.
   */
  public boolean matchDeviceFilter(String device) {
    return valueMatchesFilter(this.device, device);
  }

  /**
   * Check if a specific family variant matches filter.
   *
   * @param familyVariant Filter.
   * @return True if filter is unset or matches family variant.
   */
  public boolean matchFamilyVariantFilter(String familyVariant) {
    return valueMatchesFilter(this.familyVariant, familyVariant);
  }

  /**
   * Check if a specific package type matches filter.
   *
   * @param pkgType Filter.
   * @return True if filter is unset or matches package type.
   */
  public boolean matchPackageTypeFilter(String pkgType) {
    return valueMatchesFilter(pkg, pkgType);
  }

  /**
   * Check if a specific speed grade matches filter.
   *
   * @param speedGrade Filter.
   * @return True if filter is unset or matches speed grade.
   */
  public boolean matchSpeedGradeFilter(String speedGrade) {
    return valueMatchesFilter(this.speedGrade, speedGrade);
  }

  /**
   * Check if a specific pin count matches filter.
   *
   * @param pinCount Filter.
   * @return True if filter is unset or the value matches pin count.
   */
  public boolean matchPinCountFilter(String pinCount) {
    return valueMatchesFilter(this.pinCount, pinCount);
  }

  /**
   * Check if a specific device trait matches filter.
   *
   * @param traits Traits of the part.
   * @return True if filter is unset or trait matches filter.
   */
  public boolean matchPartTraitFilter(Collection<String> traits) {

    boolean matches = true;

    // If the filter trait is not set, then there is no filtering.
    if (!this.partTrait.trait.equals("")) {
      // An inverted trait (written as "!X") accepts only parts that do not have X; a plain trait
      // accepts only parts that have it.
      boolean traitFound = traits.contains(this.partTrait.trait);
      if (this.partTrait.isTraitInverted) {
        matches = !traitFound;
      } else {
        matches = traitFound;
      }
    }
    return matches;
  }

  /**
   * Check if a specific temperature grade matches filter.
   *
   * @param temperatureGrade Filter.
   * @return True if filter is unset or the value matches temperature grade.
   */
  public boolean matchTemperatureGradeFilter(String temperatureGrade) {
    return valueMatchesFilter(this.temperatureGrade, temperatureGrade);
  }

  /**
   * Check if a specific fast timing corner matches filter.
   *
   * @param fastCorner Filter.
   * @return Always true.
   */
  public boolean matchFastTimingCorner(String fastCorner) {
    return true;
  }

  /**
   * Check if a specific slow timing corner matches filter.
   *
   * @param slowCorner Filter.
   * @return Always true.
   */
  public boolean matchSlowTimingCorner(String slowCorner) {
    return true;
  }

  /**
   * Check if a specific version matches filter.
   *
   * @param otherRelease Filter.
   * @param otherBeta    Filter.
   * @param otherBuild   Filter.
   * @return True if version is higher.
   */
  public boolean matchVersionFilter(String otherRelease, String otherBeta, float otherBuild) {

    // Returns true only when the release strings match exactly (case-sensitive) and the stored
    // build is newer, or the builds are equal and the beta is empty or the same. Example: stored
    // build 5.0 gives true for 4.5, true for 5.0 with an empty beta, and false for 6.0.
    boolean higher = false;
    if (release.equals(otherRelease)) {
      if (otherBuild < buildNumber) {
        higher = true;
      } else if (otherBuild == buildNumber) {
        if (otherBeta.isEmpty() || otherBeta.equals(beta)) {
          higher = true;
        }
      }
    }

    return higher;
  }

  /**
   * An empty or exactly "ANY" stored value means no filter. Otherwise the match ignores case, so
   * "C8" matches "c8", but "any" is not a wildcard and a null input does not match.
   */
  protected boolean valueMatchesFilter(String thisValue, String otherValue) {
    if (!thisValue.isEmpty() && !thisValue.equals("ANY")) {
      return thisValue.equalsIgnoreCase(otherValue);
    } else {
      return true;
    }
  }

  /**
   * Fields are filled only for the LIST_PARTS action. Any other action leaves actionListParts
   * false and every part field unset.
   */
  private void parsePartPassword(String[] components) {
    String action = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_ACTION.column()];

    actionListParts = false;
    if (action.equals("LIST_PARTS")) {
      actionListParts = true;

      // IO standards are comma-separated, while timing corners are separated by spaces.
      parseIOStandards(components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_IO_STANDARD.column()]);
      parseFastCorners(components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_FAST_TIMING_CORNER.column()]);
      parseSlowCorners(components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_SLOW_TIMING_CORNER.column()]);
      this.partTrait = parseTrait(components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_PART_TRAIT.column()]);
      this.family = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_FAMILY.column()];
      this.familyVariant = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_FAMILY_VARIANT.column()];
      this.device = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_DEVICE.column()];
      this.pkg = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_PKG.column()];
      this.speedGrade = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_SPEED.column()];
      this.temperatureGrade = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_TEMP_GRADE.column()];
      this.pinCount = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_PIN_COUNT.column()];
      this.operatingCondition = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_OPERATING_CONDITIONS.column()];

      // The last column holds the whole version, which is split again on commas.
      parseVersion(components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_VERSION.column()]);
    }
  }

  private void parseFamilyPassword(String[] components) {
    // Reads the action by its part-level index; this is the same column 1 as in the family layout.
    String action = components[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_ACTION.column()];

    actionModifyFamilyTrait = false;
    if (action.equals("FAMILY_TRAIT")) {
      actionModifyFamilyTrait = true;

      this.family = components[FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_FAMILY.column()];
      this.familyTrait = parseTrait(components[FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_FAMILY_TRAIT.column()]);

      parseVersion(components[FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_VERSION.column()]);
    }
  }

  /**
   * familyTrait is only set by a FAMILY_TRAIT password; before that it is null.
   */
  public String getFamilyTrait() {
    return familyTrait.trait;
  }

  public boolean isFamilyTraitInverted() {
    return familyTrait.isTraitInverted;
  }

  /**
   * A limit of 4 keeps any later commas in the suffix and keeps trailing empty fields. For
   * example, "R,b,12.5,x,y" gives release R, beta b, build 12.5 and suffix "x,y". Fewer than four
   * fields throws ArrayIndexOutOfBoundsException, and a non-numeric build throws
   * NumberFormatException.
   */
  private void parseVersion(String stringVersion) {
    String[] components = stringVersion.split(",", 4);

    this.release = components[0];
    this.beta = components[1];
    this.buildNumber = Float.parseFloat(components[2]);
    this.versionSuffix = components[3];
  }

  /**
   * Only one leading "!" is stripped, so "!!X" becomes inverted "!X". A lone "!" becomes an
   * inverted empty trait, which the filter treats as unset.
   */
  private Trait parseTrait(String stringTrait) {
    Trait trait = new Trait();

    if (!stringTrait.isEmpty()) {
      if (stringTrait.startsWith("!")) {
        trait.isTraitInverted = true;
        trait.trait = stringTrait.substring(1);
      } else {
        trait.isTraitInverted = false;
        trait.trait = stringTrait;
      }
    }

    return trait;
  }

  private void parseIOStandards(String stringStandards) {
    // Trailing empty entries are dropped by split.
    this.ioStandards = stringStandards.split(",");
  }

  private void parseFastCorners(String stringCorners) {
    this.fastCorners = stringCorners.split(" ");
  }

  private void parseSlowCorners(String stringCorners) {
    this.slowCorners = stringCorners.split(" ");
  }
}
