package com.torrazo.infrastructure.common;

/**
 * Settings read from a quartus.ini file: text values, on/off flags and integers by name.
 */
public interface IQuartusIniDb {
    String getInitializationFile();

    String getValue(String iniName);

    int getIntegerValue(String iniName);

    boolean isEnabled(String iniName);

    void setValue(String iniName, String iniValue);
}
