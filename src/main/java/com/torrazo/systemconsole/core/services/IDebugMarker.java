package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Registered as the scriptable "marker" service; each Command name below is the name scripts call,
 * and help holds a message key rather than the help text itself.
 */
@ISystemPlugin.Service(name = "marker", isLegacy=true, isScriptable=true)
public interface IDebugMarker {

    /**
     * Keys of the map returned by getDebugInformation; every value is a String, so numeric entries
     * such as CONN_INDEX or BASE_ADDRESS arrive as text.
     */
    enum InfoKey
    {
        TYPE_NAME,
        VERSION,
        FULL_HPATH,
        SLD_INSTANCE,
        SLD_ENCODED_ID,
        CONN_INDEX,
        CHANNEL_OFFSET,
        CHANNEL_COUNT,
        BASE_ADDRESS,
        ADDRESS_SPAN,
        INFO_SOURCE,
        JTAG_CABLE_NAME,
        DEVICE_NAME,
        PURPOSE_ID,
        DESIGN_HASH,
    }

    /***
     * Return the name of the JTAG instrument type.
     *
     * @return JTAG instrument type name.
     */
    @ISystemPlugin.Command(name = "get_type", help = "MARKER_GET_TYPE")
    default String getDebugTypeName ()
    {
        return String.join(" ", getDebugTypeNames());
    }

    /**
     * The debug type names, one for each of the space-separated words of getDebugTypeName.
     */
    default List<String> getDebugTypeNames ()
    {
        return Arrays.asList(getDebugTypeName().split(" "));
    }

    default boolean hasDebugTypeNameOf (String debugTypeName)
    {
        return getDebugTypeNames().contains(debugTypeName);
    }

    /***
     * Return the assignments made to the JTAG instrument.
     *
     * @return map of assignments
     */
    @ISystemPlugin.Command(name = "get_assignments", help = "MARKER_GET_ASSIGNMENTS")
    Map<String, String> getDebugAssignments ();

    /***
     * Return information about the JTAG instrument.
     *
     * @return information map keyed by {@link InfoKey}
     */
    @ISystemPlugin.Command(name = "get_info", help = "MARKER_GET_INFO")
    Map<InfoKey, String> getDebugInformation ();
}
