/*
 * Looks up dashboard widget texts in a resource bundle that is loaded once, when the class is
 * first used.
 */
package com.torrazo.ui.dashboard.widgets;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the dashboard widgets, from messages.properties in this package.
 */
public class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.torrazo.ui.dashboard.widgets.messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as !key!, so the gap shows in the interface instead of
            // throwing.
            return '!' + key + '!';
        }
    }
}
