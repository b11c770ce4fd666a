/*
 * Two frequency display units, each rescaling a value by a factor of 1000. convert(JTextField)
 * parses the field text, rescales it, and writes the result back.
 */
package com.torrazo.systemconsole.transceivers.internal;

import javax.swing.JTextField;

enum EClockUnit {
    
    MHZ_UNIT {

        @Override
        public String toString () {
            return "MHz";
        }

        // Multiplies the value, so 2.5 becomes 2500.0.
        @Override
        protected Double convert (Double frequency) {
            return frequency * 1000.0;
        }

    },

    GHZ_UNIT {
        
        @Override
        public String toString () {
            return "GHz";
        }

        @Override
        protected Double convert (Double frequency) {
            return frequency / 1000.0;
        }

    };
    

    protected abstract Double convert (Double frequency);

    private String convert (String frequency) {
        // Non-numeric text makes Double.valueOf throw NumberFormatException before setText runs,
        // leaving the field unchanged.
        return convert(Double.valueOf(frequency)).toString();
    }

    public void convert (JTextField edit) {
        edit.setText(convert(edit.getText()));
    }
    
}
