/*
 * Provides the Tcl commands that a decoder script calls while one trace event is being decoded.
 * Each command first looks up the TclTraceDecoder handle through SlaveScriptEngine and then
 * forwards to it, so none of them work when that handle is absent. Setup commands pass config
 * registers, key fields and the callback name to the decoder. Query commands read the current
 * event's global time, byte length and raw bytes. Result commands add named nodes under a parent
 * path and set a summary string.
 */
package com.torrazo.systemconsole.trace.database.decoder;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.scripting.slave.SlaveScriptEngine;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.tcl.interpreter.RuntimeTclError;
import com.torrazo.utilities.AltString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class TraceDecoderCommands 
{
    /**
     * Used only to look up the decoder handle; the class keeps no other state.
     */
    private final ISystemConsole sys;

    public TraceDecoderCommands(final ISystemConsole sys)
    {
        this.sys = sys;
    }
    
    @ISystemPlugin.Command(name = "set_config_regs", 
                           paramNames = { "regs" }, 
                           nodeless = true,
                           threadSafe = true)
    public void setConfigRegs(final List<String> regStrs)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        final List<Integer> regs = new ArrayList<Integer>(regStrs.size());
        // Every string is converted before the decoder is touched, so the register list reaches
        // setConfigRegs in one call, in the order the script gave it.
        for (final String reg : regStrs)
        {
            regs.add(AltString.stringToInt(reg));
        }
        ttd.setConfigRegs(regs);
    }
        
    @ISystemPlugin.Command(name = "define_key", 
                           paramNames = { "name", "display_name" }, 
                           nodeless = true,
                           threadSafe = true)
    public void defineKey(final String name, final String displayName)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        ttd.addDecodeField(name, displayName);
    }
        
    @ISystemPlugin.Command(name = "set_callback", 
                           paramNames = { "callback" }, 
                           nodeless = true,
                           threadSafe = true)
    public void setCallback(final String callback)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        ttd.setCallback(callback);
    }
        
    @ISystemPlugin.Command(name = "get_timestamp", 
                           paramNames = {}, 
                           nodeless = true,
                           threadSafe = true)
    public BigInteger getTimestamp()
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        final ITraceEvent e = ttd.getEvent();
        // When the decoder has no current event, the command raises a Tcl error rather than
        // returning a value, as get_length and every get_data command also do.
        if (e == null)
        {
            throw new RuntimeTclError("No trace event available");
        }
        final long globalStamp = e.getGlobalTime();
        return BigInteger.valueOf(globalStamp);
    }
    
    @ISystemPlugin.Command(name = "get_config", 
                           paramNames = { "regNum" }, 
                           nodeless = true,
                           threadSafe = true)
    public int getConfig(final int regNum)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        // Range handling for regNum is left to TclTraceDecoder.getConfig.
        return ttd.getConfig(regNum);
    }
        
    @ISystemPlugin.Command(name = "get_data_8", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public int getData8(final int offset)
    {
        // One byte packs to 0..255, so the cast never changes the value.
        return (int) getData(offset, 1, false);
    }
        
    @ISystemPlugin.Command(name = "get_data_16", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public int getData16(final int offset)
    {
        return (int) getData(offset, 2, false);
    }
        
    @ISystemPlugin.Command(name = "get_data_16be", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public int getData16Be(final int offset)
    {
        return (int) getData(offset, 2, true);
    }
        
    @ISystemPlugin.Command(name = "get_data_32", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public int getData32(final int offset)
    {
        // Four bytes fill all 32 bits, so the cast yields a negative int when the most significant
        // byte is 0x80 or more; for example, bytes ff ff ff ff read as -1.
        return (int) getData(offset, 4, false);
    }
        
    @ISystemPlugin.Command(name = "get_data_32be", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public int getData32Be(final int offset)
    {
        return (int) getData(offset, 4, true);
    }
        
    @ISystemPlugin.Command(name = "get_data_64", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public BigInteger getData64(final int offset)
    {
        // Eight bytes fill the whole long, so a set top bit gives a negative BigInteger; for
        // example, eight 0xff bytes read as -1.
        return BigInteger.valueOf(getData(offset, 8, false));
    }
        
    @ISystemPlugin.Command(name = "get_data_64be", 
                           paramNames = { "offset" }, 
                           nodeless = true,
                           threadSafe = true)
    public BigInteger getData64Be(final int offset)
    {
        return BigInteger.valueOf(getData(offset, 8, true));
    }
        
    @ISystemPlugin.Command(name = "get_length", 
                           paramNames = {}, 
                           nodeless = true,
                           threadSafe = true)
    public int getLength()
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        final ITraceEvent e = ttd.getEvent();
        if (e == null)
        {
            throw new RuntimeTclError("No trace event available");
        }
        final byte[] rawData = e.getRawData();
        return rawData.length;
    }
    
    /**
     * Packs n bytes starting at offset into a long. With bigEndian false, the byte at offset is
     * the least significant. Every caller passes n of 1, 2, 4 or 8, so the result always fits in
     * the long.
     */
    private long getData(final int offset, final int n,
                         final boolean bigEndian)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        final ITraceEvent e = ttd.getEvent();
        if (e == null)
        {
            throw new RuntimeTclError("No trace event available");
        }
        final byte[] rawData = e.getRawData();
        // Rejects any read outside the event's bytes. For example, offset 6 with n 4 on 8 bytes
        // gives 10 > 8, and the error names offsets 6:9 of 8 bytes.
        if ((offset < 0) || (offset + n > rawData.length))
        {
            throw new RuntimeTclError(String.format(
                "Attempt to access offsets %d:%d from %d byte trace data", 
                offset, (offset + n - 1), rawData.length));
        }
        long result = 0;
        if (!bigEndian)
        {
            // Little-endian: the loop walks from the last byte down to offset, shifting each
            // earlier byte in below the rest. For example, bytes 34 12 at offset 0 give 0x1234.
            for (int i = 0, j = offset + n - 1; i < n; i++, j--)
            {
                // Masking with 0xff stops a byte of 0x80 or more from sign-extending, which would
                // otherwise set every higher bit of the long.
                result = (result << 8) | (rawData[j] & 0xff);
            }
        }
        else
        {
            // Big-endian: the loop walks forward from offset, so the same bytes 34 12 give 0x3412.
            for (int i = 0, j = offset; i < n; i++, j++)
            {
                result = (result << 8) | (rawData[j] & 0xff);
            }
        }
        return result;
    }
        
    @ISystemPlugin.Command(name = "add_result", 
                           paramNames = { "parent", "name", "value" }, 
                           nodeless = true,
                           threadSafe = true)
    public String addResultNode(final String parentPath, final String name, 
                                final String value)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        // A null field marks a node with no key; add_key_result is the same call with a field
        // given. The string that addNode returns goes back to the script.
        return ttd.addNode(null, parentPath, name, value);
    }
        
    @ISystemPlugin.Command(name = "add_key_result", 
                           paramNames = { "field", "parent", "name", "value" }, 
                           nodeless = true,
                           threadSafe = true)
    public String addFieldResultNode(
        final String field, final String parentPath, 
        final String name, final String value)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        return ttd.addNode(field, parentPath, name, value);
    }
        
    @ISystemPlugin.Command(name = "set_summary", 
                           paramNames = { "value" }, 
                           nodeless = true,
                           threadSafe = true)
    public void setSummary(final String value)
    {
        final TclTraceDecoder ttd = getTraceDecoder();
        ttd.setSummary(value);
    }
    
    private TclTraceDecoder getTraceDecoder()
    {
        // Every command starts here, and a missing handle becomes a Tcl error rather than a null
        // that would fail later inside the command.
        final TclTraceDecoder ttd = SlaveScriptEngine.getHandle(
            sys, TclTraceDecoder.class);
        if (ttd == null)
        {
            throw new RuntimeTclError("trace_decoder commands can only be " +
                                      "called from a decoder callback");
        }
        return ttd;
    }
}
