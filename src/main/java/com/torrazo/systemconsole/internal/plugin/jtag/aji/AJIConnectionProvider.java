package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagConnectionProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * A class to connect to AJI servers and get their installed cables.
 * 
 */
public class AJIConnectionProvider extends JtagConnectionProvider {
    /**
     * Get a list of the available cables, skipping null entries.
     * 
     */
    @Override
    protected List<JtagCable> queryCables() throws Exception {
        List<JtagCable> validCables = new LinkedList<JtagCable>();
        // A null array or null slots from getCables are dropped, so callers get a possibly empty
        // list with no null entries.
        JtagCable[] cables = JTAG.getCables();
        if (cables != null) {
            for (JtagCable cable : cables) {
                if (cable != null) {
                    validCables.add(cable);
                }
            }
        }
        return validCables;
    }

    /**
     * Splits "TYPE on SERVER [PORT]", where server and port may be absent: "USB-Blaster on host1
     * [USB-1]" gives type "USB-Blaster", server "host1" and port "USB-1".
     */
    public static CableNameParts splitCableName(String cableName) {
        String type = cableName, port = null, server = null;
        int open = type.lastIndexOf(" [");
        if (open >= 0 && type.endsWith("]")) {
            port = type.substring(open + 2, type.length() - 1);
            type = type.substring(0, open);
        }
        int on = type.indexOf(" on ");
        if (on > 0) {
            server = type.substring(on + 4).trim();
            type = type.substring(0, on);
        }
        return new CableNameParts(type.trim(), port, server);
    }

    /**
     * This holds the type, port and server parts of a cable name; its fields are final and it can
     * only be built inside this package.
     */
    public static class CableNameParts {
        final String type;
        final String port;
        final String server;

        CableNameParts(String type, String port, String server) {
            this.type = type;
            this.port = port;
            this.server = server;
        }
    }

}
