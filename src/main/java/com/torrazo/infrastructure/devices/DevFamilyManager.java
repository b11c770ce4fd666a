/*
 * Wraps another IDevFamilyManager and memoizes its answers, per argument where a call takes one,
 * so repeat lookups skip the wrapped source; getFamilyFromPart alone passes straight through. The
 * singleton is built lazily from DevFamilyManagerFromDB and falls back to
 * DevWriteableFamilyManager when that constructor throws a RuntimeException. setInstance installs
 * a new wrapper around a given manager, which also drops every cached result. Caches are not
 * invalidated in any other way, so later changes inside the wrapped manager stay hidden.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.log.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class DevFamilyManager implements IDevFamilyManager {

    /**
     * Created lazily by getInstance and replaced as a whole by setInstance.
     */
    private static DevFamilyManager instance = null;
    private String unknownDeviceName = null;
    private String autoDeviceName = null;
    private String defaultFamilyCache = null;
    /**
     * The source from which every cache below is filled.
     */
    private IDevFamilyManager manager = null;
    private IDevFamily unknownFamily = null;
    private Collection<String> deviceFamiliesCache = null;
    private Collection<String> listedDeviceFamiliesCache = null;
    private Collection<String> traitsCache = null;

    /**
     * These per-argument caches treat a null lookup as a miss, so an object result that the
     * wrapped manager returns as null is fetched again on every call.
     */
    private Map<String, List<String>> partNameCache = new HashMap<String, List<String>>();
    private Map<String, Boolean> installedFamilyCache = new HashMap<String, Boolean>();
    private Map<String, IDevFamily> deviceFamilyCache = new HashMap<String, IDevFamily>();
    private Map<String, String> preferredNameCache = new HashMap<String, String>();
    private Map<String, Boolean> validTraitNameCache = new HashMap<String, Boolean>();
    private Map<String, Collection<String>> traitsByFamilyCache = new HashMap<String, Collection<String>>();
    private Map<String, Map<String, Boolean>> validPartNameByFamilyCache = new HashMap<String, Map<String, Boolean>>();
    private Map<String, Map<String, String>> speedGradesByFamily = new HashMap<>();

    private DevFamilyManager() {
        try {
            this.manager = new DevFamilyManagerFromDB();
        } catch (RuntimeException ex) {
            // The failure is logged at SEVERE, then the writeable manager is used so callers still
            // get a working instance.
            LogUtils.getDebugLogger().log(Level.SEVERE, DevStrings.EXCEPTION_CREATING_DEV_FAMILY_MANAGER.toString(), ex);
            this.manager = new DevWriteableFamilyManager();
        }
    }

    private DevFamilyManager(IDevFamilyManager manager) {
        this.manager = manager;
    }

    public static DevFamilyManager getInstance() {
        if (instance == null) {
            instance = new DevFamilyManager();
        }
        return instance;
    }

    public static void setInstance(IDevFamilyManager dm) {
        if (dm != null) {
            instance = new DevFamilyManager(dm);
        } else {
            // Passing null restores the default database-backed construction.
            instance = new DevFamilyManager();
        }
    }

    @Override
    public IDevFamily getUnknownDevFamily() {
        if (unknownFamily == null) {
            unknownFamily = manager.getUnknownDevFamily();
        }
        return unknownFamily;
    }

    @Override
    public boolean isUnknownFamily(String name) {
        // Compares display names, so any name the wrapped manager resolves to the unknown family
        // counts here, not only an exact name.
        String familyDisplayName = getDeviceFamily(name).getDisplayName();
        return UNKNOWN_FAMILY_DISPLAY_NAME.equals(familyDisplayName);
    }

    @Override
    public boolean isValidDeviceFamily(String name) {
        // Validity rests only on the preferred name differing from the literal "Unknown".
        return !getPreferredName(name).equals("Unknown");
    }

    @Override
    public boolean isInstalledFamily(String name) {
        // The first call for a name asks the wrapped manager; later calls reuse the stored
        // Boolean.
        Boolean val = installedFamilyCache.get(name);
        if (val == null) {
            val = manager.isInstalledFamily(name);
            installedFamilyCache.put(name, val);
        }
        return val;
    }

    @Override
    public IDevFamily getDeviceFamily(String name) {
        IDevFamily val = deviceFamilyCache.get(name);
        if (val == null) {
            val = manager.getDeviceFamily(name);
            deviceFamilyCache.put(name, val);
        }
        return val;
    }

    @Override
    public String getPreferredName(String name) {
        String val = preferredNameCache.get(name);
        if (val == null) {
            val = manager.getPreferredName(name);
            preferredNameCache.put(name, val);
        }
        return val;
    }

    @Override
    public boolean isValidDeviceFamilyTrait(String name) {
        Boolean val = validTraitNameCache.get(name);
        if (val == null) {
            val = manager.isValidDeviceFamilyTrait(name);
            validTraitNameCache.put(name, val);
        }
        return val;
    }

    @Override
    public Collection<String> getDeviceFamilies() {
        if (deviceFamiliesCache == null) {
            // Every caller receives this same cached collection object.
            deviceFamiliesCache = manager.getDeviceFamilies();
        }
        return deviceFamiliesCache;
    }

    @Override
    public Collection<String> getListedDeviceFamilies() {
        if (listedDeviceFamiliesCache == null) {
            listedDeviceFamiliesCache = manager.getListedDeviceFamilies();
        }
        return listedDeviceFamiliesCache;
    }

    @Override
    public String getDefaultFamily() {
        if (defaultFamilyCache == null) {
            defaultFamilyCache = manager.getDefaultFamily();
        }
        return defaultFamilyCache;
    }

    @Override
    public Collection<String> getTraits() {
        if (traitsCache == null) {
            traitsCache = manager.getTraits();
        }
        return traitsCache;
    }

    @Override
    public Collection<String> getTraits(String familyName) {
        Collection<String> val = traitsByFamilyCache.get(familyName);
        if (val == null) {
            val = manager.getTraits(familyName);
            traitsByFamilyCache.put(familyName, val);
        }
        return val;
    }

    @Override
    public boolean checkFamilyEquivalence(String family, String[] set_of_families) {
        String familyDisplayName = getDeviceFamily(family).getDisplayName();
        for (String s : set_of_families) {
            if (getDeviceFamily(s).getDisplayName().equals(familyDisplayName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isValidPartName(String familyName, String partName) {
        // Two-level cache: an inner map for each family is created on first use, then each part's
        // answer is stored in it.
        Map<String, Boolean> validPartNameByName = validPartNameByFamilyCache.get(familyName);
        if (validPartNameByName == null) {
            validPartNameByName = new HashMap<>();
            validPartNameByFamilyCache.put(familyName, validPartNameByName);
        }
        Boolean val = validPartNameByName.get(partName);
        if (val == null) {
            val = manager.isValidPartName(familyName, partName);
            validPartNameByName.put(partName, val);
        }
        return val;
    }

    @Override
    public List<String> getPartNames(String familyName) {
        List<String> result = partNameCache.get(familyName);
        if (result == null) {
            result = manager.getPartNames(familyName);
            partNameCache.put(familyName, result);
        }
        return result;
    }

    @Override
    public String getSpeedGradeOfPart(String familyName, String partName) {
        // Same two-level layout as isValidPartName, keyed first by family and then by part.
        Map<String, String> speedGradesByPart = speedGradesByFamily.get(familyName);
        if (null == speedGradesByPart) {
            speedGradesByPart = new HashMap<>();
            speedGradesByFamily.put(familyName, speedGradesByPart);
        }
        String speedGradeOfPart = speedGradesByPart.get(partName);
        if (null == speedGradeOfPart) {
            speedGradeOfPart = manager.getSpeedGradeOfPart(familyName, partName);
            speedGradesByPart.put(partName, speedGradeOfPart);
        }
        return speedGradeOfPart;
    }

    @Override
    public String getFamilyFromPart(String partName) {
        // Not cached, so every call goes to the wrapped manager.
        return manager.getFamilyFromPart(partName);
    }

    @Override
    public String getUnknownDeviceName() {
        if (unknownDeviceName == null) {
            unknownDeviceName = manager.getUnknownDeviceName();
        }
        return unknownDeviceName;
    }

    @Override
    public String getAutoDeviceName() {
        if (autoDeviceName == null) {
            autoDeviceName = manager.getAutoDeviceName();
        }
        return autoDeviceName;
    }

}
