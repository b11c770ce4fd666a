/*
 * Columns of a comma-separated report, each constant carrying its header text through toString.
 * getKeys splits a header line on the separator and resolves each piece with toValue, which
 * matches the text exactly against every constant's toString. The position of a header in the line
 * decides its position in the returned array. The display strings are therefore also the parse
 * keys: changing one stops lines using the old text from matching.
 */
package com.torrazo.systemconsole.transceivers.internal;

public enum EReportColumnHeader {
    
    /**
     * The header text is "Timestamp", not the constant name. A column headed "DATE" therefore
     * resolves to null.
     */
    DATE {

        @Override
        public String toString () {
            return "Timestamp";
        }
        
    },
    
    DATA_PATTERN {
        
        @Override
        public String toString () {
            return "Data Pattern";
        }
        
    },
    
    VOD_CONTROL {
        
        @Override
        public String toString () {
            return "VOD Control";
        }
        
    },
    
    PRE_EMPHASIS_1ST_POST_TAP {
        
        @Override
        public String toString () {
            return "Pre-emphasis 1st Post-Tap";
        }
        
    },
    
    PRE_EMPHASIS_PRE_TAP {
        
        @Override
        public String toString () {
            return "Pre-emphasis Pre-Tap";
        }
        
    },
    
    PRE_EMPHASIS_2ND_POST_TAP {
        
        @Override
        public String toString () {
            return "Pre-emphasis 2nd Post-Tap";
        }
        
    },
    
    DC_GAIN {
        
        @Override
        public String toString () {
            return "DC Gain";
        }
        
    },
    
    EQUALIZATION_MODE {
        
        @Override
        public String toString () {
            return "Equalization Mode";
        }
        
    },
    
    EQUALIZATION_CONTROL {
        
        @Override
        public String toString () {
            return "Equalization Control";
        }
        
    },
    
    DFE_1ST_TAP {
        
        @Override
        public String toString () {
            return "DFE 1st Tap";
        }
        
    },
    
    DFE_2ND_TAP {
        
        @Override
        public String toString () {
            return "DFE 2nd Tap";
        }
        
    },
    
    DFE_3RD_TAP {
        
        @Override
        public String toString () {
            return "DFE 3rd Tap";
        }
        
    },
    
    DFE_4TH_TAP {
        
        @Override
        public String toString () {
            return "DFE 4th Tap";
        }
        
    },
    
    DFE_5TH_TAP {
        
        @Override
        public String toString () {
            return "DFE 5th Tap";
        }
        
    },
    
    PHASE_STEP {
        
        @Override
        public String toString () {
            return "Phase Step";
        }
        
    },
    
    VERTICAL_STEP {
        
        @Override
        public String toString () {
            return "Vertical Step";
        }
        
    },
    
    TESTED_BITS {
        
        @Override
        public String toString () {
            return "Tested Bits";
        }
        
    },
    
    ERROR_BITS {
        
        @Override
        public String toString () {
            return "Error Bits";
        }
        
    },
    
    BER {
        
        @Override
        public String toString () {
            return "BER";
        }
        
    };
    
    // Separator between the columns of a report line
    public static String getSeparator () {
        return ",";
    }
    
    // Maps each column of a header line to its column header,
    // or to null where the column text is not recognised
    public static EReportColumnHeader[] getKeys (String line) {
        // split takes a regular expression, in which a comma is literal. Trailing empty strings
        // are dropped, so "BER,," yields a single token.
        final String[] tokens = line.split(getSeparator());
        int tokenCount = tokens.length;
        EReportColumnHeader[] keys = new EReportColumnHeader[tokenCount];
        for (int i = 0; i < tokenCount; i++) {
            // Tokens are not trimmed, so " BER" with a leading space resolves to null. For
            // example, "Timestamp,BER" gives [DATE, BER].
            keys[i] = EReportColumnHeader.toValue(tokens[i]);
        }
        return keys;
    }
    
    public static EReportColumnHeader toValue (String text) {
        // Linear, case-sensitive scan over all nineteen constants in declaration order.
        for (EReportColumnHeader header : EReportColumnHeader.values()) {
            if (header.toString().equals(text)) {
                return header;
            }
        }
        // Unrecognised text, including null, yields null rather than an exception. Callers of
        // getKeys must therefore check each entry.
        return null;
    }

}
