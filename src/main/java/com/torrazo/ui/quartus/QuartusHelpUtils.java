package com.torrazo.ui.quartus;

import java.io.File;

/**
 * Locates help pages: the page of a topic in the help folder of a Quartus II installation, or the
 * online literature when the installation has none.
 */
public class QuartusHelpUtils {

    static final String ONLINE_HELP = "http://www.torrazo.com/literature/";

    public static String getHelpUrl(String quartusRootdir, String topic) {
        if (quartusRootdir != null) {
            File page = new File(quartusRootdir, "common/help/" + topic + ".htm");
            if (page.isFile()) {
                return page.toURI().toString();
            }
        }
        return ONLINE_HELP;
    }
}
