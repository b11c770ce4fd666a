/*
 * Guesses hierarchy path prefixes for design modules from the SLD agents listed in a jdi file. For
 * each agent, the debug type derived from its encoded id picks which regular expressions to try
 * against the elements of its hierarchy path. The element just above a matching one yields
 * candidate module names. guessHpath looks those names up in a map from module names to paths,
 * finds the resulting path inside the agent's hierarchy path and keeps the part before it. Agents
 * of other debug types, and agents whose names or paths are not found, add nothing.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.utilities.HPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyHpathGuesser {

    private static final String OCI_DEBUGTYPE = "nios2_oci.jtag";
    private static final String UART_DEBUGTYPE = "jtag_uart.jtag";
    private static final String PHY_DEBUGTYPE = "jtag_phy.jtag";
    private static final String OCI_INTERNAL_DEBUGTYPE = "nios2_oci_internal.jtag";

    /**
     * Candidates are tried in list order and the first one present in modulePaths wins; for
     * possibleNames output that is the nearest, shortest name. The prefixes pass through a
     * HashSet, so duplicates collapse and the order of the returned list is unspecified.
     */
    public static List<HPath> guessHpath(IJdiFile jdi, Map<String, String> modulePaths) {
        final Collection<LoadedJdiFile.JdiSldAgent> allAgents = jdi.getAllSldAgents();

        Set<HPath> hpaths = new HashSet<HPath>();

        for (Map.Entry<HPath, List<String>> agent : getSldAgents(allAgents).entrySet()) {
            String modulePath = null;

            for (String name : agent.getValue()) {
                modulePath = modulePaths.get(name);

                if (modulePath != null) break;
            }

            if (modulePath == null)
                continue;

            HPath agentHpath = agent.getKey();

            // A negative index is treated as not found and the agent is skipped; otherwise the
            // prefix at that index becomes the suggestion.
            int index = agentHpath.find(modulePath);

            if (index < 0)
                continue;

            final HPath suggestHpath = agentHpath.prefix(index);

            hpaths.add(suggestHpath);
        }
        return new ArrayList<HPath>(hpaths);
    }

    /**
     * Keyed by hpath in insertion order, so two agents with equal paths leave one entry, holding
     * the later agent's names at the first agent's position. Agents for which no names are found
     * are left out.
     */
    static Map<HPath, List<String>> getSldAgents(Collection<LoadedJdiFile.JdiSldAgent> allAgents) {
        final Map<HPath, List<String>> legacyAgents = new LinkedHashMap<HPath, List<String>>();

        for (LoadedJdiFile.JdiSldAgent agent : allAgents) {
            int id = agent.getEncodedId();
            final HPath hpath = agent.getHpath();
            IDebugMarker marker = DebugMarker.createForSld(id);
            final List<String> names = parseHierarchyNameByNodeInfo(hpath.toString(), marker.getDebugTypeName());

            if (names != null) {
                legacyAgents.put(hpath, names);
            }
        }

        return legacyAgents;
    }

    /**
     * this is where we discover the names of possible hdl modules from an hpath
     */
    static List<String> parseHierarchyNameByNodeInfo(String hpath, String typeName) {
        // Only the Nios OCI types (both variants), the JTAG UART type and the JTAG PHY type can
        // produce names; any other type, or no match, returns null.
        String matchString = null;

        if(OCI_DEBUGTYPE.equals(typeName) || OCI_INTERNAL_DEBUGTYPE.equals(typeName)) {
            matchString = ".*_nios2_oci:the_.*_nios2_oci.*";
            return parseHpathForMatch(hpath, matchString, IProcessor.class);

        } else if (UART_DEBUGTYPE.equals(typeName)) {
            matchString = "alt_jtag_atlantic:.*alt_jtag_atlantic";
            return parseHpathForMatch(hpath, matchString, IByteStreamChannelFactory.class);

        } else if (PHY_DEBUGTYPE.equals(typeName)) {
            // Special-case the composed JTAG master.
            List<String> result = parseHpathForComposedJTAGMaster(hpath);
            if (result != null) {
                return result;
            }

            // Entries are tried in insertion order, which LinkedHashMap keeps, and the first
            // pattern that yields names wins. That is why specific patterns come before broad ones
            // such as altera_avalon_st_jtag_interface:.*, which could match a different element
            // and give other names.
            Map<String, Class<?>> matchStringMap = new LinkedHashMap<String, Class<?>>();
            matchStringMap.put(
                    "altera_jtag_avalon_master_pli_(on|off):(pli_mode|normal).altera_jtag_avalon_master_pli_(on|off)_inst",
                    IMasterChannelFactory.class);
            matchStringMap.put("altera_jtag_avalon_master:.*", IMasterChannelFactory.class);
            matchStringMap.put("altera_avalon_st_jtag_interface:debug_jtag_phy", IProcessor.class);
            matchStringMap.put("altera_pli_streaming:pli_mode.pli_streaming", IPacketChannelFactory.class);
            matchStringMap.put("altera_avalon_st_jtag_interface:jtag", IPacketChannelFactory.class);
            matchStringMap.put("altera_jtag_dc_streaming:.*", IByteStreamChannelFactory.class);
            matchStringMap.put("altera_avalon_st_jtag_interface:.*", IPacketChannelFactory.class);

            for (Map.Entry<String, Class<?>> entry : matchStringMap.entrySet()) {
                result = parseHpathForMatch(hpath, entry.getKey(), entry.getValue());
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * try to parse it with something like this
     * altera_avalon_st_jtag_interface:<hdl_module_name>, altera_avalon_st_jtag_interface:...
     */
    private static List<String> parseHpathForComposedJTAGMaster(String hpath) {
        // Example:
        // a|foo_foo:foo_inst|altera_avalon_st_jtag_interface:jtag_phy_embedded_in_jtag_master
        // gives ["foo"], because the instance foo_inst strips to foo and the module equals
        // foo_foo. If the module were bar instead, the result would be ["foo_inst"].
        final String[] paths = hpath.split("\\|");
        final String jtagPhyNibble = "altera_avalon_st_jtag_interface:jtag_phy_embedded_in_jtag_master";

        if (paths.length < 2) {
            return null;

        } else {
            for (int i = 1; i < paths.length; i++) {
                // The element must equal the fixed text exactly. The scan starts at 1 because a
                // preceding element is needed. A preceding element without exactly one colon does
                // not end the scan, and later elements are still checked.
                if (paths[i].matches(jtagPhyNibble)) {

                    final String[] split = paths[i - 1].split(":");
                    if (split.length == 2) {

                        final String hdlModuleName = split[0];
                        final String hdlInstanceName = split[1];

                        final String pattern = "(.*)_inst";    // to match ...jtag_master_streaming_mnois_inst
                        Pattern p = Pattern.compile(pattern);
                        Matcher m = p.matcher(hdlInstanceName);    // get a matcher object
                        if (m.matches()) {
                            if (m.groupCount() == 1) {
                                String name = m.group(1);
                                if (hdlModuleName.matches(name + "_" + name)) {
                                    return Collections.singletonList(name);
                                }
                            }
                        }
                        // Fall through and just use the whole leaf instance name of altera_jtag_avalon_master module.
                        return Collections.singletonList(hdlInstanceName);
                    }
                }
            }
        }
        // if no match found, just return null.
        return null;
    }

    /**
     * try to parse it with something like this
     *  the_niosII | nios2_oci:the_nios2_oci | SLD=0x400d
     */
    private static List<String> parseHpathForMatch(String hpath, String matchString, Class<?> type) {
        // Returns null when the path has fewer than two elements or no usable match is found.
        // Example with the OCI pattern: top|cpu:the_cpu|x_nios2_oci:the_x_nios2_oci matches at
        // element 2, and cpu:the_cpu gives ["cpu"]. With top|cpu:u0|... the instance is not
        // the_cpu, so the result is possibleNames at depth 1, namely ["u0", "top_u0"].
        List<String> names = null;
        if (matchString != null) {
            final String[] paths = hpath.split("\\|");

            if (paths.length < 2) {
                return null;

            } else {
                for (int i = 1; i < paths.length; i++) {
                    // matches requires the whole element to fit the pattern, and the first
                    // matching element whose parent has exactly one colon decides the result.
                    if (paths[i].matches(matchString)) {

                        final String[] split = paths[i - 1].split(":");
                        if (split.length == 2) {

                            final String hdlModuleName = split[0];
                            final String hdlInstanceName = split[1];

                            if (hdlInstanceName.equals("the_" + hdlModuleName)) {
                                names = Collections.singletonList(hdlModuleName);
                                return names;
                            } else {
                                names = possibleNames(hpath, i - 1);
                                return names;
                            }
                        }
                    }
                }
            }
        }
        return names;
    }

    /**
     * Builds candidate names from the hpath element at the given depth up to
     * the root: each step prefixes the next instance name (the part after a
     * colon, if any) to the previous candidate, joined with "_".
     */
    static List<String> possibleNames(String hpath, int depth) {
        // depth must be below the number of elements. The list ends up with depth + 1 entries, and
        // a part that starts with a colon is kept whole. Example: top|cpu:u0 at depth 1 gives u0
        // first, then top_u0.
        List<String> result = new ArrayList<String>(depth);
        String name = null;
        final String[] paths = hpath.split("\\|");

        for (int i = depth; i >= 0; i--) {
            String part = paths[i];
            int colonIndex = part.indexOf(':');
            String instanceName = colonIndex > 0 ? part.substring(colonIndex + 1) : part;

            if (name == null) {
                name = instanceName;
            } else {
                name = instanceName + "_" + name;
            }

            result.add(name);
        }

        return result;
    }

}
