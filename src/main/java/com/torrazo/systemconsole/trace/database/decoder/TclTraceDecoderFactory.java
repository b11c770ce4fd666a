package com.torrazo.systemconsole.trace.database.decoder;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A helper which creates TclTraceDecoders and only
 * passes in the specified registers.
 * 
 * 
 */
public class TclTraceDecoderFactory implements ITraceDecoderFactory
{
    /**
     * Generated enum class name: the factory name followed by a tag, e.g. name "dec" with tag 3
     * gives "dec3".
     */
    private final static String ENUM_NAME = "%s%d";

    /**
     * A number to add to enumtag names to make sure they're different.
     */
    private static int enumTag = 1;

    private final ISystemConsole sys;

    private final String name;

    private final String script;

    /**
     * Register numbers
     */
    private final List<Integer> regs;

    /**
     * Description of error in setting up, or null if no error
     */
    private final String setupError;

    /**
     * Map of user-supplied field name to registered enum value - empty
     * if addField wasn't used in the script.
     */
    private final Map<String, Enum<?>> fieldMap;

    /**
     * Description of fields keyed by the enums from the field map - empty
     * if addField wasn't used in the script.
     */
    private final Map<Enum<?>, ITraceDecoder.ITraceDecodeKey> fieldInfo;

    /**
     * Create a helper object for parsing the script
     * 
     * @param sys
     * @param name
     * @param script
     *            definition of the decoder
     */
    TclTraceDecoderFactory(ISystemConsole sys, String name, String script)
    {
        this.sys = sys;
        this.name = name;
        this.script = script;
        // The probe decoder, with no registers and no field maps, runs the setup script once to
        // learn the config registers, fields and any setup error. Decoders made by create run the
        // script again.
        TclTraceDecoder tempTtd = new TclTraceDecoder(this.sys,
                Collections.<Integer, Integer> emptyMap(), this.script, null,
                null);
        tempTtd.prepareScript();
        this.regs = tempTtd.getConfigRegs();
        Map<String, ITraceDecoder.ITraceDecodeKey> fi = tempTtd.getFieldInfo();
        // fieldMap must be assigned first, because encodeFieldInfo reads it.
        fieldMap = makeFieldMap(fi);
        fieldInfo = encodeFieldInfo(fi);
        setupError = tempTtd.getSetupError();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public List<Integer> getRequiredRegisters()
    {
        // Never null, since prepareScript substitutes an empty list when the script sets none.
        return regs;
    }

    /**
     * Convert the field information to an enum map from the field key string.
     * The key strings must all be upper case, but are not otherwise constrained.
     * 
     * @param fi field information - empty if {@code addField} was
     *            not used
     * @return map to use - empty if {@code addField} was not used
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Map<String, Enum<?>> makeFieldMap(Map<String, ITraceDecoder.ITraceDecodeKey> fi)
    {
        if (fi.isEmpty())
        {
            return Collections.<String, Enum<?>> emptyMap();
        }
        String enumName = String.format(ENUM_NAME, this.name, nextEnumTag());
        Set<String> valueSet = new LinkedHashSet<String>(fi.size());
        for (String v : fi.keySet())
        {
            // The LinkedHashSet keeps registration order, which becomes the order of the generated
            // enum constants.
            valueSet.add(v.toUpperCase());
        }
        List<String> values = new ArrayList<String>(valueSet);
        Class<Enum> clazz = MarkerBuilder.getEnum(enumName, values);
        Map<String, Enum<?>> map = new HashMap<String, Enum<?>>();
        for (String v : fi.keySet())
        {
            // Looking up the upper-cased name matches a constant just generated from the same set.
            Enum<?> value = Enum.valueOf(clazz, v.toUpperCase());
            map.put(v, value);
        }
        return map;
    }

    /**
     * Synchronized because the counter is shared by all factories. Each field map gets a distinct
     * suffix, so factories with the same name do not generate the same enum class name.
     */
    private static synchronized int nextEnumTag()
    {
        return enumTag++;
    }

    /**
     * Convert the ITraceDecodeKey instances keyed by field name to the ones
     * that use the enums as keys.
     * 
     * @param fi field information provided by the script
     * @return the return map
     */
    private Map<Enum<?>, ITraceDecoder.ITraceDecodeKey> encodeFieldInfo(
            Map<String, ITraceDecoder.ITraceDecodeKey> fi)
    {
        if (fi.isEmpty())
        {
            return Collections.emptyMap();
        }
        Map<Enum<?>, ITraceDecoder.ITraceDecodeKey> map = new LinkedHashMap<Enum<?>, ITraceDecoder.ITraceDecodeKey>();
        for (Map.Entry<String, ITraceDecoder.ITraceDecodeKey> entry : fi.entrySet())
        {
            map.put(fieldMap.get(entry.getKey()), entry.getValue());
        }
        return map;
    }

    /**
     * Get the error that occurred while setting up a decoder, or {@code null}
     * if there was no error
     * 
     * @return error message
     */
    String getSetupError()
    {
        return setupError;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public ITraceDecoder create(Map<Integer, Integer> regValues,
            Map<ITraceDatabase.MonitorInfoKey, Object> infos)
    {
        // Every register the setup script asked for must be supplied; any missing one makes
        // creation throw IllegalArgumentException.
        for (Integer reg : regs)
        {
            if (!regValues.containsKey(reg))
            {
                throw new IllegalArgumentException();
            }
        }
        return new TclTraceDecoder(sys, regValues, script, fieldInfo, fieldMap);
    }

}
