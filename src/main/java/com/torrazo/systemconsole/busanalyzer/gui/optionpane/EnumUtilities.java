package com.torrazo.systemconsole.busanalyzer.gui.optionpane;

/**
 * Miscellaneous enumeration utilities
 */
public class EnumUtilities {

    /**
     * The string displayed in the option pane "gray'ed" out on multiple values
     */
    public static final String GREY_MULTIPLE_VALUES_TEXT = "<html><font color=gray>&lt;&lt;multiple values&gt;&gt;</font></html>";

}
