package com.torrazo.systemconsole.gdbserver.gui;

import com.torrazo.ui.dashboard.Dashboard;
import com.torrazo.utilities.TclUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GDB server panel's dashboard: handlers are registered by name, so widget properties taking a
 * Runnable (onClick, onChoose, onChange) are set with that name; list properties are read and
 * written as Tcl lists.
 */
public class GDBServerDashboard extends Dashboard {

    private final Map<String, Runnable> handlers = new HashMap<String, Runnable>();

    public void registerHandler(String name, Runnable handler) {
        handlers.put(name, handler);
    }

    @Override
    protected Runnable createRunnable(String name) {
        return handlers.get(name);
    }

    @Override
    protected String createString(Runnable r) {
        for (Map.Entry<String, Runnable> e : handlers.entrySet()) {
            if (e.getValue() == r) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    protected List<String> listFromString(String s) {
        List<String> list = TclUtilities.splitTclList(s);
        if (list == null) {
            throw new IllegalArgumentException("not a Tcl list: " + s);
        }
        return list;
    }

    /**
     * Elements that are plain words stay as they are, others are quoted.
     */
    @Override
    protected String stringFromList(List<String> l) {
        StringBuilder s = new StringBuilder();
        for (String element : l) {
            s.append(s.length() > 0 ? " " : "");
            s.append(element.isEmpty() || element.matches(".*[\\s{}\\[\\]$\"\\\\;].*") ? TclUtilities.tclQuote(element) : element);
        }
        return s.toString();
    }
}
