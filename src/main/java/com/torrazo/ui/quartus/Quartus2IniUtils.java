package com.torrazo.ui.quartus;

import com.torrazo.infrastructure.common.QuartusIni;

/**
 * Reads settings of the Quartus II ini file.
 */
public class Quartus2IniUtils {

    /**
     * @param section the settings group the caller names (the ini file itself is flat)
     * @param version the settings version the caller names
     * @return the value, or defaultValue when the ini file does not set the name
     */
    public static String getProperty(String section, String version, String name, String defaultValue) {
        String value = QuartusIni.getInstance().getValue(name);
        return value.isEmpty() ? defaultValue : value;
    }
}
