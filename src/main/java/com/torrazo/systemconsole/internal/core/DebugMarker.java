package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.agentlist.AgentList.AgentInfo;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery.ConnectionUsage;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a structured mechanism to describe a debug-core object using string values.
 * <p>
 * The fields of a marker correspond to:
 * <ol>
 * <li> Debug type: a human readable type name </li>
 * <li> Debug assignments: a collection of name/value pairs </li>
 * <li> Debug information: a collection of enumerated attributes, such as the 
 * logical connection index.</li>
 * </ol>   
 * </p>
 * <p>The maps of a marker are returned as unmodifiable views.</p>
 * @see IDebugMarker
 */
public class DebugMarker implements IDebugMarker
{
    /**
     * Type codes for each usage; createForUsage looks them up under manufacturer code 110.
     */
    private static Map<ConnectionUsage, Integer> dcdTypeIds;

    static {
        Map<ConnectionUsage, Integer> map = new HashMap<>();
        map.put(ConnectionUsage.TRANSACTO, 0x101);
        map.put(ConnectionUsage.CONFIGROM, 0x100);
        map.put(ConnectionUsage.DPX_DEBUG, 0x108);
        map.put(ConnectionUsage.DUAL_DPX_DEBUG, 0x109);
        dcdTypeIds = Collections.unmodifiableMap(map);
    }

    /**
     * Construct a debug marker using SLD information.
     * 
     * @param encoded The encoded information: version(5), type(8), mfg(11) and instance(8).
     * @return An IDebugMarker instance
     */
    static public IDebugMarker createForSld(int encoded) {
        // Bit layout, high to low: version 31..27, type 26..19, mfg 18..8, instance 7..0. For
        // example 0x08000000 gives version 1 and all other fields 0. The masks drop the sign bits
        // that >> copies in.
        int version = ((encoded >> 27) & 0x1F);
        int mfgCode = ((encoded >> 8) & 0x7FF);
        int typeCode = ((encoded >> 19) & 0xFF);
        int instance = (encoded & 0xFF);
        return createForSld(mfgCode, typeCode, version, instance);
    }

    /**
     * Construct a debug marker using SLD information.
     * 
     * @param mfgCode
     * @param typeCode
     * @param version Version number for the entity.
     * @param instance The SLD device instance.
     * @return An IDebugMarker instance
     */
    static public IDebugMarker createForSld(int mfgCode, int typeCode, int version, int instance) {
        Map<InfoKey, String> map = new EnumMap<>(InfoKey.class);
        map.put(InfoKey.SLD_INSTANCE, Integer.toString(instance));
        map.put(InfoKey.VERSION, Integer.toString(version));

        // The shifts run in int before widening, so a version of 16 or more sets the sign bit. For
        // example 16 << 27 is -2147483648; the mask below turns it back into 2147483648.
        long encoded = (version << 27) | (typeCode << 19) | (mfgCode << 8) | instance;
        map.put(InfoKey.SLD_ENCODED_ID, Long.toString(encoded & 0xFFFFFFFFL));

        String debugTypeName = getDebugTypeName(mfgCode, typeCode);
        map.put(InfoKey.TYPE_NAME, debugTypeName);
        return new DebugMarker(null, map);
    }

    /**
     * Construct a debug marker using Debug Connection Discovery usage information.
     * 
     * @param usage
     * @return An IDebugMarker instance or null if no agent information is known
     * for the usage.
     */
    static public IDebugMarker createForUsage(ConnectionUsage usage) {
        // -1 means no connection index is recorded.
        return createForUsage(usage, -1);
    }
    /**
     * Construct a debug marker using Debug Connection Discovery usage information and
     * the connection index.
     * 
     * @param usage
     * @param connIndex The connection index; negative values are not recorded.
     * @return An IDebugMarker instance or null if no agent information is known
     * for the usage.
     */
    static public IDebugMarker createForUsage(ConnectionUsage usage, int connIndex) {
        // Usages missing from the table give no marker.
        Integer typeCode = dcdTypeIds.get(usage);
        if (typeCode == null) {
            return null;
        }

        AgentInfo ai = AgentList.getAgentInfo(110, typeCode);
        if (ai == null) {
            return null;
        }

        Map<InfoKey, String> infoMap = new EnumMap<>(InfoKey.class);

        Integer purposeId = usage.getPurposeId();
        // A purpose id of 0 is not recorded.
        if (purposeId != 0) {
            infoMap.put(InfoKey.PURPOSE_ID, Integer.toString(purposeId));
        }
        if (connIndex >= 0) {
            infoMap.put(InfoKey.CONN_INDEX, Integer.toString(connIndex));
        }

        String debugTypeName = ai.getDebugTypeName();
        infoMap.put(InfoKey.TYPE_NAME, debugTypeName);
        return new DebugMarker(null, infoMap);
    }

    /**
     * Construct a debug marker using the manufacturer and type codes.
     * 
     * When possible, use one of the other static creation methods as they provide 
     * additional information.
     *
     * @param mfgCode
     * @param typeCode
     * @param map The assignment fields of the marker.
     * @return An IDebugMarker instance
     */
    static public IDebugMarker createSimple(int mfgCode, int typeCode, Map<String, String> map) {
        String debugTypeName = getDebugTypeName(mfgCode, typeCode);
        // The info map holds only the type name and is immutable.
        Map<InfoKey, String> infoMap = Collections.singletonMap(InfoKey.TYPE_NAME, debugTypeName);
        return new DebugMarker(map, infoMap);
    }

    /**
     * Joins several debug type names into one TYPE_NAME value, separated by spaces.
     */
    static public String combineTypeNames(List<String> typeNames) {
        return String.join(" ", typeNames);
    }

    /**
     * Lookup the manufacturer and type codes in the AgentList to get the debug type name.
     * Falls back to "mfg:type" if no name is known.
     */
    static private String getDebugTypeName(int mfgCode, int typeCode) {
        AgentInfo ai = AgentList.getAgentInfo(mfgCode, typeCode);
        String debugTypeName = null;
        if (ai != null) {
            debugTypeName = ai.getDebugTypeName();
        }

        if (debugTypeName == null) {
            // The fallback uses decimal codes, for example mfgCode 110 and typeCode 257 give
            // "110:257".
            debugTypeName = String.format("%d:%d", mfgCode, typeCode);
        }
        return debugTypeName;
    }

    /**
     * Construct a debug marker by explicitly providing the debug type name 
     * and assignment fields.
     * 
     * When possible, use one of the other static creation methods as they provide 
     * additional information.
     * 
     * @param typeName
     * @param assignMap
     * @param infoMap
     * @return An IDebugMarker instance
     */
    static public IDebugMarker create(String typeName, Map<String, String> assignMap, Map<InfoKey, String> infoMap) {
        Map<InfoKey, String> infos = new EnumMap<>(InfoKey.class);
        if (infoMap != null) {
            infos.putAll(infoMap);
        }
        // The explicit type name replaces any TYPE_NAME already in infoMap.
        infos.put(InfoKey.TYPE_NAME, typeName);
        return new DebugMarker(assignMap, infos);
    }

    /**
     * Construct a debug marker by explicitly providing the assignment fields and
     * informational fields, which must include the debug type name.
     * @param assignMap
     * @param infoMap
     * @return An IDebugMarker instance
     */
    static public IDebugMarker create(Map<String, String> assignMap, Map<InfoKey, String> infoMap) {
        // The EnumMap copy constructor throws on a null map, or on an empty map that is not an
        // EnumMap. A missing TYPE_NAME is rejected by the constructor.
        Map<InfoKey, String> infos = new EnumMap<>(infoMap);
        return new DebugMarker(assignMap, infos);
    }

    private DebugMarker(Map<String, String> assignMap, Map<InfoKey, String> infoMap) {
        // Every marker must carry a type name; getDebugTypeName and toString depend on it.
        if (infoMap == null || !infoMap.containsKey(InfoKey.TYPE_NAME)) {
            throw new NullPointerException();
        }

        Map<String, String> assigns;
        // Null and empty assignments both become the shared empty map, so equals and hashCode
        // treat them alike.
        if (assignMap == null || assignMap.isEmpty()) {
            assigns = Collections.emptyMap();
        }
        else {
            // This is a view, not a copy, so later changes the caller makes to assignMap show
            // through.
            assigns = Collections.unmodifiableMap(assignMap);
        }

        this.assignMap = assigns;

        Map<InfoKey, String> infos = Collections.unmodifiableMap(infoMap);
        this.infoMap = infos;

    }

    @Override
    public String getDebugTypeName() {
        return infoMap.get(IDebugMarker.InfoKey.TYPE_NAME);
    }

    @Override
    public Map<String, String> getDebugAssignments() {
        return assignMap;
    }

    @Override
    public Map<InfoKey, String> getDebugInformation() {
        return infoMap;
    }

    @Override
    public int hashCode() {
        // Uses the same two maps as equals, which keeps hashCode consistent with it.
        final int prime = 31;
        int result = 1;

        result = prime * result + assignMap.hashCode();
        result = prime * result + infoMap.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so subclasses never equal a DebugMarker.
        if (getClass() != obj.getClass())
            return false;
        DebugMarker other = (DebugMarker) obj;

        if (!assignMap.equals(other.assignMap))
            return false;
        if (!infoMap.equals(other.infoMap))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Only the type name is shown; assignments and info are left out.
        StringBuilder sb = new StringBuilder();
        sb.append(getDebugTypeName());
        return sb.toString();
    }

    private final Map<String, String> assignMap;
    private Map<InfoKey, String> infoMap;
}
