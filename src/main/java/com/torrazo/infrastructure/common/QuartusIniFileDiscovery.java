package com.torrazo.infrastructure.common;

import java.io.File;

/**
 * Finds the quartus.ini that applies to a location: the file itself, quartus.ini inside a
 * directory, or quartus.ini in the working directory when no location is given.
 */
class QuartusIniFileDiscovery {
    static final String INI_FILE_NAME = "quartus.ini";

    static File findIniFile(File location) {
        File ini;
        if (location == null) {
            ini = new File(INI_FILE_NAME);
        } else if (location.isDirectory()) {
            ini = new File(location, INI_FILE_NAME);
        } else {
            ini = location;
        }
        return ini.isFile() ? ini : null;
    }
}
