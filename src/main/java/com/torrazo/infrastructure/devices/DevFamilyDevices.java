/*
 * Holds a set of device parts, with each part's speed grade and trait set, all keyed by part name.
 * addDevice fills the three together, while a separate debug name set only widens the names
 * isValidPartName accepts. An unknown part reads as having no traits and an empty speed grade.
 */
package com.torrazo.infrastructure.devices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DevFamilyDevices {

    private Set<String> displayPartNames;
    private Set<String> debugPartNames;

    private Map<String, String> speedGradesByPart;
    private Map<String, Set<String>> traitsByPart;

    public DevFamilyDevices() {
        this(new HashSet<>(), new HashMap<>(), new HashMap<>());
    }

    /**
     * The constructor copies its arguments, but the setters below keep the caller's objects, so
     * later changes the caller makes to those show through here.
     */
    public DevFamilyDevices(Collection<String> displayPartNames, Map<String, String> speedGradesByPart, Map<String, Set<String>> traitsByPart) {
        this.displayPartNames = new HashSet<>(displayPartNames);
        this.speedGradesByPart = new HashMap<>(speedGradesByPart);
        this.traitsByPart = new HashMap<>(traitsByPart);
        this.debugPartNames = new HashSet<>();
    }

    public void addDevice(String partName, String speedGrade, Collection<String> traits) {
        displayPartNames.add(partName);
        speedGradesByPart.put(partName, speedGrade);
        // Adding a part name that is already present replaces its speed grade and its traits.
        traitsByPart.put(partName, new HashSet<>(traits));
    }

    public boolean isValidPartName(String partName) {
        return displayPartNames.contains(partName) || debugPartNames.contains(partName);
    }

    public boolean supportsTrait(String partName, String trait) {
        boolean val = false;
        if (traitsByPart.containsKey(partName)) {
            Set<String> traits = traitsByPart.get(partName);
            val = traits.contains(trait);
        }
        return val;
    }

    public Collection<String> getPartTraits(String partName) {
        Collection traits = null;
        if (traitsByPart.containsKey(partName)) {
            traits = traitsByPart.get(partName);
        } else {
            // A part without a trait entry gets an empty immutable list; a part that is found
            // returns the stored set itself.
            traits = Collections.emptyList();
        }
        return traits;
    }

    public List<String> getAllPartNames() {
        return new ArrayList<>(displayPartNames);
    }

    public List<String> getPartNames() {
        ArrayList<String> result = new ArrayList<>();
        for (String partName : displayPartNames) {
            // Parts with the NOT_LISTED trait are left out here, but getAllPartNames still returns
            // them and isValidPartName still accepts them.
            if (!supportsTrait(partName, "NOT_LISTED")) {
                result.add(partName);
            }
        }
        return result;
    }

    public String getSpeedGrade(String partName) {
        String speedGrade = "";
        if (speedGradesByPart.containsKey(partName)) {
            speedGrade = speedGradesByPart.get(partName);
        }
        return speedGrade;
    }

    public void setDisplayPartNames(Set<String> displayPartNames) {
        this.displayPartNames = displayPartNames;
    }

    public void setDebugPartNames(Set<String> debugPartNames) {
        this.debugPartNames = debugPartNames;
    }

    public void setSpeedGradeByPart(Map<String, String> speedGradesByPart) {
        this.speedGradesByPart = speedGradesByPart;
    }

    public void setTraitsByPart(Map<String, Set<String>> traitsByPart) {
        this.traitsByPart = traitsByPart;
    }
}
