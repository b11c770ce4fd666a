/*
 * Renders a tree of system nodes as indented text in a StringBuilder supplied by the caller.
 * printFS writes each node's name and aliases, its parent resolver when that differs from its
 * parent, and its interfaces. It then recurses into the children with two more spaces of indent.
 * Each interface line may carry a short summary from a Summariser, looked up by class in a shared
 * static map. addSummariser fills that map, and the static block seeds it for String, IDebugMarker
 * and ISystemNode. Nodes of a SystemNodeGroup on the node are listed on "=" lines, each followed
 * by its own interfaces.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the debug print method.
 */
public class SystemNodeDumper {
    public static void printFS(StringBuilder buff, String indent, ISystemNode root) {
        buff.append(indent + "o : " + root.getName() + "\n");
        indent = indent + "  ";

        List<String> aliases = root.getAliases();
        if(!aliases.isEmpty())
        {
            buff.append(indent).append("(alias \"");
            for(String s : aliases)
                buff.append(s).append("\", \"");
            // Cuts the three characters `, "` left after the last alias, so aliases a and b give
            // `(alias "a", "b")`.
            buff.setLength(buff.length() - 3);
            buff.append(")\n");
         
        }
        // This is a reference comparison: the "->" line appears only when the resolver is a
        // different object from the parent.
        if (root.getParent() != root.getParentResolver()) {
            buff.append(indent + "-> " + root.getParentResolver().toString() + "\n");
        }
        printInterfaces(buff, indent, root);
        SystemNodeGroup sng = root.getInterface(SystemNodeGroup.class, IInterfaceContext.Route.THIS);
        if (sng != null) {
            for (ISystemNode gn : sng.getNodes()) {
                // The group can hold the node itself, and skipping it keeps that node's interfaces
                // from being printed twice.
                if (gn != root) {
                    buff.append(indent).append("= ").append(gn.getPath()).append("\n");
                    printInterfaces(buff, indent+"  ", gn);
                }
            }
        }
        for (ISystemNode c : root.getChildren()) {
            printFS(buff, indent, c);
        }


    }
    private static void printInterfaces(StringBuilder sb, String indent, ISystemNode n) {
        for (Class<?> c : n.getAvailableInterfaces()) {
            // Group membership is already shown by the "=" lines in printFS, so it is left out of
            // the interface list.
            if (c != SystemNodeGroup.class) {
                sb.append(indent).append("+ ").append(c.getName());
                appendSummary(sb, indent, n, c);
                sb.append("\n");
            }

        }
    }

    /**
     * The lookup uses the exact class as its key, so an interface with no entry of its own gets no
     * summary. A null or blank summary adds nothing.
     */
    private static <T> void appendSummary(StringBuilder sb, String indent, ISystemNode n, Class<T> clazz)
    {
        @SuppressWarnings("unchecked")
        Summariser<T> summariser = (Summariser<T>) summarisers.get(clazz);
        if (summariser == null)
            return;
        T object = n.getInterface(clazz, IInterfaceContext.Route.THIS);
        if (object == null)
            return;
        String summary = summariser.getSummary(object);
        if (summary == null)
            return;
        summary = summary.trim();
        if (summary.length() == 0)
            return;
        // A summary with a line break, or of 80 or more characters, starts on a new line. Each run
        // of CR/LF characters also becomes a new line indented eight spaces past the current
        // indent.
        if (summary.contains("\n") || summary.length() >= 80) {
            String prefix = "\n        " + indent;
            summary = prefix + summary.replaceAll("[\r\n]+", prefix);
        }
        sb.append(' ').append(summary);
    }

    public static interface Summariser<T> {
        public String getSummary(T object);
    }
    /**
     * Keyed by exact class. A second addSummariser call for the same class replaces the first.
     */
    private static final Map<Class<?>, Summariser<?>> summarisers = new HashMap<Class<?>, Summariser<?>>();
    static {
        // Summarisers for some interesting interfaces, e.g. the debug marker service
        addSummariser(String.class, new Summariser<String>() {
            @Override
            public String getSummary(String string) {
                return "'" + string + "'";
            }
        });
        addSummariser(IDebugMarker.class, new Summariser<IDebugMarker>() {
            @Override
            public String getSummary(IDebugMarker marker) {
                StringBuilder sb = new StringBuilder();
                Map<IDebugMarker.InfoKey, String> info = marker.getDebugInformation();
                if (info != null) {
                    // Info entries come out in enum declaration order as lower-cased key=value
                    // pairs. Assignments follow with a % prefix.
                    for(IDebugMarker.InfoKey key : IDebugMarker.InfoKey.values()) {
                        String value = info.get(key);
                        if (value != null)
                            sb.append(key.toString().toLowerCase()).append('=').append(value).append(',').append(' ');

                    }
                }
                Map<String, String> assign = marker.getDebugAssignments();
                if (assign != null) {
                    for(Map.Entry<String, String> entry : assign.entrySet())
                    {
                        sb.append('%').append(entry.getKey().toString()).append('=').append(entry.getValue()).append(',').append(' ');
                    }
                }

                // Drops the final ", " separator. With nothing appended, the result is an empty
                // string, which appendSummary then skips.
                if(sb.length() > 0)
                    sb.setLength(sb.length() - 2);
                return sb.toString();
            }
        });
        addSummariser(ISystemNode.class, new Summariser<ISystemNode>() {
            @Override
            public String getSummary(ISystemNode link) {
                return "->" + link.getPath();
            }
        });
    }

    public static <T> void addSummariser(Class<T> clazz, Summariser<T> summariser)
    {
        summarisers.put(clazz, summariser);
    }

    
}
