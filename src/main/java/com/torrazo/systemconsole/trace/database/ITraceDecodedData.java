package com.torrazo.systemconsole.trace.database;

import java.util.Map;

/**
 * An interface to the decoded data, which is used in the creation of the trace
 * database hierarchy.
 * 
 * 
 */
public interface ITraceDecodedData
{
    /**
     * Describes what to do with the event.
     * 
     */
    public static enum Level
    {
        /**
         * This event should be displayed in a high level hierarchy (a summary).
         */
        HIGHEST,
        /**
         * This event should be displayed in a normal level hierarchy (an
         * overview).
         */
        HIGH,
        /**
         * This event should be displayed in a normal level hierarchy (a
         * summary).
         */
        NORMAL,
        /**
         * This event shouldn't be displayed in a hierarchy.
         */
        INVISIBLE;
    }

    /**
     * The enum that identifies node names that should be used for particular
     * kinds of results. These will allow the node itself to be found from those
     * parts of the Eclipse code that know nothing about the decoder and the
     * hierarchy.
     * 
     */
    public enum Field
    {
        /**
         * The only Field constant. TclTraceDecoder uses it as the single key in getFields, mapped
         * to the root display node of the decoded hierarchy.
         */
        HIERARCHICAL_INFO
    }

    /**
     * The decoded data maps field names to field values. Any non-null value is
     * allowed, but if a field value is an enum, the enum key is used to
     * determine what to do with the data (there are some fields provided as
     * standard below)
     * 
     * @return the map to use
     */
    Map<Object, Object> getFields();

    /**
     * Get the decimation recommendation for the data. This is to say if it is
     * probably more interesting at a lower or higher decodeLevel than the overall 
     * decode level asked for by the user. This is a recommendation only, and the
     * controller may wish to take this event out regardless.
     * @return the level
     */
    Enum getDecodeLevel();

    /**
     * The decode level enum
     * 
     */
    public enum DecodeLevel
    {
        /**
         * The only constant here. Because getDecodeLevel returns a raw Enum, a decoder can also
         * return constants of its own enum types.
         */
        NORMAL
    }

    /**
     * Get the level recommendation for the data. This is to say if it is
     * probably more interesting at a lower level than the overall display level asked for by
     * the user, and so the event may wish to be suppressed as a measure
     * of data reduction. This is a recommendation only, and the
     * controller may wish to display the event or an aggregate of the event even if
     * this method returns {@link Level#INVISIBLE}.
     * @return the level
     */
    Level getLevel();
}
