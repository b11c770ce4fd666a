/*
 * Keeps ini databases for the whole process: one current instance, returned by the no-argument
 * getInstance, plus a cache keyed by the requested file location. initialize builds a QuartusIniDb
 * from the discovered file, makes it the current instance and caches it, so every
 * getInstance(File) miss also replaces the current instance.
 */
package com.torrazo.infrastructure.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QuartusIni {

    private static final Map<File, IQuartusIniDb> iniDatabases = new HashMap();
    private static IQuartusIniDb iniDatabase = null;

    public static IQuartusIniDb getInstance() {
        if (iniDatabase == null) {
            QuartusIni.initialize(null);
        }
        return iniDatabase;
    }

    public static IQuartusIniDb getInstance(File iniFile) {
        IQuartusIniDb di = iniDatabases.get(iniFile);
        if (di == null) {
            di = QuartusIni.initialize(iniFile);
        }
        return di;
    }

    public static void setInstance(IQuartusIniDb d) {
        iniDatabase = d;
    }

    public static IQuartusIniDb initialize(File iniFileLocation) {
        QuartusIniDb db = new QuartusIniDb();
        File iniFile = QuartusIniFileDiscovery.findIniFile(iniFileLocation);
        db.initializeFromFile(iniFile);
        iniDatabase = db;
        // A null location is a valid HashMap key, so the database built for getInstance() is
        // cached under null as well.
        iniDatabases.put(iniFileLocation, db);
        return db;
    }
}
