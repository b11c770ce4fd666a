/*
 * Holds one decoded video trace result. Level, summary and decode level go to the AvStData base,
 * while the field map is also copied into a private HashMap that getFields returns.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.internal.AvStData;

import java.util.HashMap;
import java.util.Map;

public class AvStVideoData extends AvStData implements ITraceDecodedData {

    private HashMap<Object, Object> map;

    public AvStVideoData(Level level, String summary,
            Map<Object, Object> map, Enum decodeLevel) {
        super(level, summary, map, decodeLevel);
        // Entries are copied one by one, so later puts into the caller's map are not seen through
        // getFields. A null map yields an empty one.
        this.map = new HashMap<Object, Object>();
        if (map != null) {
            for (Object key : map.keySet()) {
                this.map.put(key, map.get(key));
            }

        }
    }

    public AvStVideoData(Level level, String summary, Map<Object, Object> map) {
        this(level, summary, map, ITraceDecodedData.DecodeLevel.NORMAL);
    }

    @Override
    public Level getLevel() {
        return super.getLevel();
    }

    @Override
    public Map<Object, Object> getFields() {
        return map;
    }


    @Override
    public String toString() {
        return super.toString();
    }

}
