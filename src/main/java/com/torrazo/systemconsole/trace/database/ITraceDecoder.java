package com.torrazo.systemconsole.trace.database;

import java.util.List;
import java.util.Map;

/**
 * Turns raw trace events into decoded data for display. Instances come from
 * ITraceDecoderFactory.create, built with a monitor's register values and info.
 */
public interface ITraceDecoder
{
    /**
     * Tells the UI how to read a decoded field's value over time when graphing it.
     */
    public enum FieldType
    {
        /**
         * This is a point sample at the end of an interval where the signal is stable
         */
        POINT,
        /**
         * This is an interpolation between sometimes-discrete samples
         */
        CHANGE,
        /**
         * This is an average of the signal since the last sample. A count will
         * need to be kept allowing the previous total to be multiplied by size to get the
         * correct average.
         */
        AVERAGE,
        /**
         * This is a point sample of a signal
         */
        SAMPLE;
    }

    /**
     * Describes one decoded field. Instances are keyed by enum constants in the map returned by
     * getKeyInfo.
     */
    public interface ITraceDecodeKey
    {
        /**
         * Get the name of the key
         * 
         * @return a nice, readable name
         */
        String getName();

        /**
         * Get the type of field that will be shown
         * 
         * @return the type
         */
        FieldType getType();
        
        /**
         * Get the units of the field. These will be printed in normal
         * units unless the field is set to hex-printing in the
         * properties view, in which case no units will be printed.
         * @return null for no units.
         */
        String getUnits();

        /**
         * Get the maximum value of the field. This will then
         * be converted to bits and the field will be allocated
         * as many bits as it needs, rounded up to byte
         * boundaries for easier debugging. If an overflow 
         * occurs, the value will be capped at the last
         * bit.
         * 
         * @return the largest possible value of the number
         */
        Number getMaxValue();
    }

    /**
     * Decode the data
     * @param ev the event to decode
     * @param previous what went before, as requested in getNumPreviousEvents
     * @return the decoded data
     */
    ITraceDecodedData decode(ITraceEvent ev, java.util.List<ITraceEvent> previous);

    /**
     * How many previous events this decoder needs to have decoded
     * 
     * @return number of previous events
     */
    int getNumPreviousEvents();
    /**
     * Get the information about the keys that get decoded.
     *
     * ITraceDecoder implementations must use the getKeyInfo in the proper
     *   way and match these generic classes.
     */
    <E extends java.lang.Enum<E>>  Map<Enum<E>, ITraceDecodeKey> getKeyInfo();
}
