/*
 * Three operating modes, each paired in a static EnumMap with an integer used on the TCL side.
 * Lookups run in both directions over that one map.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.util.EnumMap;
import java.util.Map;

public enum EEyeQOperatingMode {

    OFF,
    EYEQ_ONLY,
    EYEQ_AND_BER_CHECKER;

    // Maps each mode to its TCL ordinal value
    private static final Map<EEyeQOperatingMode, Integer> ordinalLookup = new EnumMap<EEyeQOperatingMode, Integer>(EEyeQOperatingMode.class);

    static {
        ordinalLookup.put(OFF, 0);
        ordinalLookup.put(EYEQ_ONLY, 1);
        ordinalLookup.put(EYEQ_AND_BER_CHECKER, 2);
    }

    public static int getTclOrdinalValue (EEyeQOperatingMode mode) {
        // The map's values run 0, 1, 2 in declaration order, matching each constant's ordinal().
        return ordinalLookup.get(mode).intValue();
    }

    /**
     * Scans the map linearly, comparing with equals, so 2 gives EYEQ_AND_BER_CHECKER. Any value
     * other than 0, 1 or 2 ends in IndexOutOfBoundsException rather than null.
     */
    public static EEyeQOperatingMode getModeFromOrdinal (Integer ord) {
        for (Map.Entry<EEyeQOperatingMode, Integer> entry : ordinalLookup.entrySet()) {
            if (ord.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        throw new IndexOutOfBoundsException();
    }
    
}
