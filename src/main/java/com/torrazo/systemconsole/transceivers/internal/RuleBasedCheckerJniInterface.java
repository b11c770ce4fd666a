/*
 * Holds the native entry point for legal-value queries. It loads the JNI libraries on first
 * construction unless the bypass property is on.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.ui.quartus.Quartus2IniUtils;
import com.torrazo.utilities.AltLibraryLoader;

class RuleBasedCheckerJniInterface {
    native String get_legal_values( String get_legal_values_query,
            String userSettingString, String[] legalValues );

    RuleBasedCheckerJniInterface() {
        if( !isRBCBypassed ) {
            loadLibraries();
        }
    }

    /**
     * Read once when the class initializes: if the internal ini property bypass_rbc_checking
     * equals "on", ignoring case, library loading is skipped. The default is "off".
     */
    static boolean isRBCBypassed = Quartus2IniUtils.getProperty(
            "internal", "1.0", "bypass_rbc_checking", "off" ).
            equalsIgnoreCase( "on" );

    private static boolean loaded = false;
    private static boolean loadedWithError = false;

    private static void loadLibraries() throws UnsatisfiedLinkError {
        if( !loaded ) {
            // The flag is set before loading, so a failed attempt is never retried. Later calls
            // then throw a new UnsatisfiedLinkError, while after a success they return at once.
            // The dll_load library is loaded before db_rbc_jni.
            loaded = true;
            AltLibraryLoader loader = new AltLibraryLoader() {
                @Override
                protected void load( String filename )   {
                    System.load( filename );
                }
            };
            try {
                loader.loadLibraries( "db_rbc_jni_dll_load" );
                loader.loadLibraries( "db_rbc_jni" );
            } catch( UnsatisfiedLinkError unexpected ) {
                loadedWithError = true;
                throw unexpected;
            }
        } else if( loadedWithError ) {
            throw new UnsatisfiedLinkError(
                    "no db_rbc_jni in binary search path" );
        }
    }
}
