/*
 * Parses channel data path mode names, returning UNKNOWN for any string not in the lookup.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.util.HashMap;
import java.util.Map;

public enum EChannelDataPathMode {
    GT,
    TENG,
    STANDARD,
    UNKNOWN;
    
    //Maps the string form of each mode to its enum value
    private final static Map<String, EChannelDataPathMode> fromStringLookup = new HashMap<String, EChannelDataPathMode>();
    static {
    	fromStringLookup.put("GT",GT);
    	// The string "10G" maps to TENG; lookups are case-sensitive.
    	fromStringLookup.put("10G",TENG);
    	fromStringLookup.put("Standard",STANDARD);
    }

    public static boolean isTypeGX(EChannelDataPathMode mode) {
        // Null and every mode other than GT count as GX.
        return  mode == null || !mode.equals(GT);
    }
    
    public static EChannelDataPathMode createFromString(String string) {
    	EChannelDataPathMode ret = EChannelDataPathMode.fromStringLookup.get(string);
    	// A null or unmatched string, such as "10g", gives UNKNOWN.
    	if (ret == null ){
    		ret = EChannelDataPathMode.UNKNOWN;
    	}
    	return ret;
    }
}
