/*
 * Stores ini key/value pairs and keeps a boolean view and an integer view of each value, so reads
 * do not parse the text again. A whole file or string is loaded through QuartusIniParser, which
 * replaces all three maps at once, while setValue updates one key in all three. A lookup of a
 * missing key returns an empty string, 0 or false.
 */
package com.torrazo.infrastructure.common;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QuartusIniDb implements IQuartusIniDb {
    /**
     * Each key here has matching entries in the two derived maps, and every write path keeps the
     * three maps in step.
     */
    private Map<String, String> iniValueMap = new HashMap<>();
    private Map<String, Boolean> iniEnabledMap = new HashMap<>();
    private Map<String, Integer> iniIntegerMap = new HashMap<>();
    /**
     * Absolute path of the file last loaded; it is null when content came from a string, when no
     * file was given, or when reading returned null.
     */
    private String initializationFile = null;

    @Override
    public void setValue(String key, String value) {
        // Keys are stored trimmed, and the getters do not trim their key argument, so lookups must
        // pass the trimmed key.
        String k = key.trim();
        String v = value.trim();
        iniValueMap.put(k, v);
        iniEnabledMap.put(k, isValueEnabled(v));
        iniIntegerMap.put(k, getIntegerIniValue(v));
    }

    @Override
    public String getValue(String key) {
        String value = iniValueMap.get(key);
        if (value == null) {
            value = "";
        }
        return value.trim();
    }

    @Override
    public int getIntegerValue(String key) {
        Integer value = iniIntegerMap.get(key);
        if (value == null) {
            value = 0;
        }
        return value.intValue();
    }

    @Override
    public boolean isEnabled(String key) {
        Boolean value = iniEnabledMap.get(key);
        if (value == null) {
            value = false;
        }
        return value.booleanValue();
    }

    public void initializeFromString(String iniContentAsString) {
        // Loading from a string clears the path; initializeFromFile sets it again after this call
        // returns.
        initializationFile = null;
        Map<String, String> map = null;
        if (iniContentAsString != null) {
            map = QuartusIniParser.read(iniContentAsString);
        }
        // The parser's Reader overload always returns a map, so this branch is reached only for
        // null content and leaves all three maps empty.
        if (map == null) {
            iniValueMap = new HashMap<String, String>();
            iniEnabledMap = new HashMap<String, Boolean>();
            iniIntegerMap = new HashMap<String, Integer>();
        } else {
            iniValueMap = map;
            initializeIniEnabledMap();
            initializeIniIntegerMap();
        }
    }

    private void initializeIniEnabledMap() {
        Map<String, Boolean> values = new HashMap<String, Boolean>();
        Set<String> keys = iniValueMap.keySet();
        for (String key : keys) {
            Boolean value = isValueEnabled(iniValueMap.get(key));
            values.put(key, value);
        }
        iniEnabledMap = values;
    }

    private void initializeIniIntegerMap() {
        Map<String, Integer> values = new HashMap<String, Integer>();
        Set<String> keys = iniValueMap.keySet();
        for (String key : keys) {
            Integer value = getIntegerIniValue(iniValueMap.get(key));
            values.put(key, value);
        }
        iniIntegerMap = values;
    }

    private Boolean isValueEnabled(String iniFilevAlue) {
        Boolean isEnabled = false;
        String value = iniFilevAlue.trim();
        // Only "on" or "1", in any case, count as enabled, so a value like "true" or "yes" reads
        // as false.
        if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("1")) {
            isEnabled = true;
        }
        return isEnabled;
    }

    private int getIntegerIniValue(String iniFilevAlue) {
        Integer intValue = 0;
        String value = iniFilevAlue.trim();
        // Text that AltString does not accept as an int maps to 0, which looks the same as a
        // stored 0 or a missing key.
        if (AltString.stringIsInt(value)) {
            intValue = AltString.stringToInt(value);
        }
        return intValue;
    }

    public void initializeFromFile(File iniFile) {
        initializationFile = null;
        if (iniFile != null) {
            // When the read yields null, the maps keep their previous contents and only the path
            // is cleared.
            String iniContentAsString = AltFile.readFile(iniFile);
            if (iniContentAsString != null) {
                initializeFromString(iniContentAsString);
                initializationFile = iniFile.getAbsolutePath();
            }
        }
    }

    @Override
    public String getInitializationFile() {
        return initializationFile;
    }
}
