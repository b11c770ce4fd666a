package com.torrazo.systemconsole.transceivers.internal;

/**
 * Enumeration used to switch between Data Pattern and Serial Bit checkers
 */
public enum ECheckerMode {
    /**
     * toString gives display text only. Compare modes by constant, not by these strings.
     */
    DATA_PATTERN_CHECKER {
        @Override
        public String toString() {
            return "Data pattern checker";
        }
    },
    SERIAL_BIT_COMPARATOR {
        @Override
        public String toString() {
            return "Serial bit comparator";
        }
    }
}
