package com.torrazo.systemconsole.internal.plugin.jtagavalon;

import com.torrazo.systemconsole.internal.plugin.jtag.jtagavalon.ja2fields.IJtagAvalonFieldsService;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of the IJtagAvalonFieldsService interface.
 * <br>
 * The fields are read once from a JtagAvalonAgentMartin and cached in a map
 * that associates each field with its value.
 */

public class JtagAvalonFieldsService implements IJtagAvalonFieldsService {

    // Service version
    private static final int VERSION = 0;
    
    // Private enum used to map keys(fields) to interface functions
    enum Field {
        OWNERID,
        USAGEID,
        USERID1,
        USERID2,
        ADDRWIDTH,
        DATAWIDTH,
        MODEWIDTH
        }

    /**
     * Filled once in the constructor; the getters never go back to the agent.
     */
    final private Map<Field, Integer> cachedFields;
    
    // Constructor.
    JtagAvalonFieldsService(JtagAvalonAgentMartin agent) {
        this.cachedFields = makeFieldMap( agent);
    }
    
    
    /**
     * Interface function to the version of the plugin
     * Version 0 is the first implementation
     * @return version as an integer 
     */
    public int getVersion() {
        return VERSION;
    }

    
    /**
     * Returns the cached value of ADDRWIDTH.
     */
    public int getAddrWidth() {
        Map<Field, Integer> fields = getFields(); 
        // makeFieldMap puts all seven fields, so get never returns null here.
        return fields.get(Field.ADDRWIDTH);
    }
    
    /**
     * Returns the cached value of DATAWIDTH.
     */
    public int getdataWidth() {
        Map<Field, Integer> fields = getFields(); 
        return fields.get(Field.DATAWIDTH);
    }

    
    /**
     * Returns the cached value of MODEWIDTH.
     */
    public int getModeWidth() {
        Map<Field, Integer> fields = getFields();
        return fields.get(Field.MODEWIDTH);
    }

    
    /**
     * Returns the cached value of OWNERID.
     */
    public int getOwnerID() {
        Map<Field, Integer> fields = getFields();
        return fields.get(Field.OWNERID);
    }
    
    
    /**
     * Returns the cached value of USAGEID.
     */
    public int getUsageID() {
        Map<Field, Integer> fields = getFields();
        return fields.get(Field.USAGEID);
    }
    
    
    /**
     * Returns the cached value of USERID1.
     */
    public int getUserID1() {
        Map<Field, Integer> fields = getFields();
        return fields.get(Field.USERID1);
    }
    
    
    /**
     * Returns the cached value of USERID2.
     */
    public int getUserID2() {
        Map<Field, Integer> fields = getFields();
        return fields.get(Field.USERID2);
    }
    
    
    private Map<Field, Integer> getFields() {
        return cachedFields;
    }
    
    
    /**
     * Builds the field map from the agent's sub IDs and widths.
     * @param agent The agent to read the values from.
     */
    private Map<Field, Integer> makeFieldMap( JtagAvalonAgentMartin agent) {
        final int subId1 = agent.getSubId1();
        final int subId2 = agent.getSubId2();
        // EnumMap iterates in the Field declaration order.
        Map<Field, Integer> fields = new EnumMap<Field, Integer>( Field.class);
        // Bits 12..19 hold the owner and bits 0..11 the usage, and higher bits are dropped. For
        // example, subId1 0x12345 gives owner 0x12 and usage 0x345.
        fields.put( Field.OWNERID,   (subId1 >> 12) & 0xFF);
        fields.put( Field.USAGEID,   subId1 & 0xFFF);
        // subId2 splits the same way into USERID1 and USERID2.
        fields.put( Field.USERID1, (subId2 >> 12) & 0xFF);
        fields.put( Field.USERID2, subId2 & 0xFFF);
        fields.put( Field.ADDRWIDTH, agent.getAddrWidth());
        fields.put( Field.DATAWIDTH, agent.getDataWidth());
        fields.put( Field.MODEWIDTH, agent.getModeWidth());
        return fields;
    }
    
    
    /**
     * Returns a map of the fields.
     * The key is the enum name from the Fields, and the value is the string representation 
     * of the Integer value in the map.
     * This map is put as debug tags in the sld debug marker.
     */
    Map<String, String> getFieldStrings() {
        Map<String, String> map = new TreeMap<String, String>(); // sorted by field name
        for ( Map.Entry<Field, Integer> entry : cachedFields.entrySet()) {
            // Values are written as decimal strings.
            map.put( entry.getKey().toString(), Integer.toString(entry.getValue()));
        }
        return map;
    }
    
}
