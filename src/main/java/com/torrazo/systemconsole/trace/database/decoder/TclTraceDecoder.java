package com.torrazo.systemconsole.trace.database.decoder;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.scripting.slave.SlaveScriptEngine;
import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeNumber;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeRoot;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;
import com.torrazo.tcl.interpreter.RuntimeTclError;
import com.torrazo.utilities.AltString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Decodes events by running a Tcl script in a slave engine limited to trace_decoder_* commands.
 * The setup script runs once and must register a callback. Each decode runs that callback, which
 * builds the node tree through addNode.
 */
public class TclTraceDecoder implements ITraceDecoder
{
    /**
     * Script engine to run decoding scripts with proper precautions.
     */
    private final SlaveScriptEngine sse;

    /**
     * Map of register numbers to values
     */
    private final Map<Integer, Integer> regs;

    /**
     * Script that is executed to decode the trace
     */
    private final String script;

    /**
     * Both this and fieldMap are null in the factory's probe instance, so in that instance addNode
     * attaches no field to its nodes.
     */
    private final Map<Enum<?>, ITraceDecodeKey> fieldInfo;

    private final Map<String, Enum<?>> fieldMap;

    /**
     * Set after the setup script has run, whether or not it failed, so a failing setup is not run
     * again.
     */
    private boolean active;

    private String setupError;

    private List<Integer> configRegs;

    private Map<String, ITraceDecodeKey> fields = Collections.emptyMap();

    private String callback;

    private ITraceEvent event;

    /**
     * Maps node paths to staged nodes for the current decode. It is rebuilt on every call, with
     * the root stored under "".
     */
    private Map<String, ResultInfo> results;

    private String summary;

    private static final List<String> permittedCommands = Arrays.asList("trace_decoder_*");

    /**
     * Create an object with the registers from the monitor.
     * 
     * @param sys console
     * @param regValues initial register values
     * @param script the script to run
     * @param fieldInfo field information from the factory method
     * @param fieldMap field information to convert between enum and strings - {@code null} if {@code fieldInfo} is null
     */
    TclTraceDecoder(ISystemConsole sys, Map<Integer, Integer> regValues, String script,
            Map<Enum<?>, ITraceDecodeKey> fieldInfo, Map<String, Enum<?>> fieldMap)
    {
        this.fieldInfo = fieldInfo;
        this.fieldMap = fieldMap;
        this.sse = SlaveScriptEngine.create(sys, this, permittedCommands);
        this.regs = regValues;
        this.script = script;
    }

    @Override
    public ITraceDecodedData decode(ITraceEvent ev, List<ITraceEvent> previous)
    {
        // Runs the setup script on the first call only.
        prepareScript();
        // These fields carry per-call state that the script reads back, so decode must not run
        // concurrently on one instance. Resetting summary keeps the previous event's summary from
        // carrying over.
        event = ev;
        summary = null;
        final IMutableTraceDisplayNode rootNode = new TraceDisplayNodeRoot();
        results = new HashMap<String, ResultInfo>();
        ResultInfo rootInfo = new ResultInfo("", rootNode);
        results.put("", rootInfo);
        // After a setup failure, every event decodes to a single Error node holding the setup
        // message.
        if (setupError != null)
        {
            IMutableTraceDisplayNode errorNode = new TraceDisplayNodeText("Error",
                    "This error occurred while running the script", setupError);
            rootNode.addChild(errorNode);
        }
        else
        {
            try
            {
                // executeScript runs asynchronously; get blocks until the callback completes and
                // rethrows any failure it raised.
                Future<String> future = sse.executeScript(callback);
                // It's probably bad that the callback can return, but if it throws an exception
                // now is the time to find out about it.
                future.get();
                // Only reached on success. If the callback fails, the nodes it staged are never
                // attached, and the root shows only the Error node.
                rootInfo.finish();
            }
            catch (Exception e)
            {
                IMutableTraceDisplayNode errorNode = new TraceDisplayNodeText("Error",
                        "This error occurred while decoding the message", e.getMessage());
                rootNode.addChild(errorNode);
            }
        }
        // If the script did not call setSummary, the value of the first top-level node becomes the
        // summary.
        if (summary == null)
        {
            List<ITraceDisplayNode> children = rootNode.getChildren();
            final String summary;
            if (!children.isEmpty())
            {
                summary = children.get(0).getValue().toString();
            }
            else
            {
                summary = "TCL decoder did not return results";
            }
            this.summary = summary;
        }
        // Captured in a local because the summary field is overwritten by the next decode, while
        // the returned data must keep this event's text.
        final String s = summary;
        return new ITraceDecodedData()
        {

            @Override
            public Level getLevel()
            {
                return Level.NORMAL;
            }

            @Override
            public Map<Object, Object> getFields()
            {
                return Collections.<Object, Object>singletonMap(Field.HIERARCHICAL_INFO, rootNode);
            }
            
            @Override
            public String toString()
            {
                return s;
            }
            
            @Override
            public Enum getDecodeLevel()
            {
                return DecodeLevel.NORMAL;
            }
        };
    }

    @Override
    public int getNumPreviousEvents()
    {
        // Each event is decoded on its own, so the previous list is never used.
        return 0;
    }

    @Override
    public Map<Enum<?>, ITraceDecodeKey> getKeyInfo()
    {
        return fieldInfo;
    }

    /**
     * Runs the setup script at most once per instance. Afterwards configRegs is never null,
     * because a script that did not set it gets an empty list.
     */
    void prepareScript()
    {
        if (!active)
        {
            Future<String> scriptFuture = sse.executeScript(script);
            try
            {
                // wait for the script to complete
                scriptFuture.get();
                // A setup script that completes without calling setCallback counts as a setup
                // error.
                if (callback == null)
                {
                    setupError = "Decoder did not set a callback";
                }
            }
            catch (Exception e)
            {
                setupError = e.getMessage();
            }
            if (configRegs == null)
            {
                configRegs = Collections.emptyList();
            }
            active = true;
        }
    }

    /**
     * Set the config regs to look at.
     * 
     * @param regs additional regs to ask for
     */
    void setConfigRegs(List<Integer> regs)
    {
        this.configRegs = regs;
    }

    /**
     * Get the configuration registers that need to be made available for the decoder
     * 
     * @return the regs, which may not be null
     */
    @SuppressWarnings("javadoc")
    List<Integer> getConfigRegs()
    {
        return configRegs;
    }

    /**
     * Add a field to the decoder. This should help the UI provide better graphs.
     * 
     * @param name the name of the field
     * @param displayName the display name, for labels of the X axis
     */
    public void addDecodeField(String name, final String displayName)
    {
        // fields starts as a shared immutable empty map. It is replaced on the first add by a
        // LinkedHashMap, which keeps registration order.
        if(fields.isEmpty())
            fields = new LinkedHashMap<String, ITraceDecodeKey>(); 
        // Names are upper-cased, so "speed" and "SPEED" count as duplicates and the second one
        // throws.
        name = name.toUpperCase();
        if (fields.containsKey(name))
        {
            throw new RuntimeTclError("Each field must have a different name");
        }
        fields.put(name, new ITraceDecodeKey()
        {

            @Override
            public String getName()
            {
                return displayName;
            }

            @Override
            public FieldType getType()
            {
                return FieldType.SAMPLE;
            }

            @Override
            public String getUnits()
            {
                return null;
            }

            @Override
            public Number getMaxValue()
            {
                // Every script-defined field gets the same fixed maximum value and SAMPLE type.
                return 65536;
            }
        });
    }

    /**
     * Get the field information provided by the script.
     * 
     * @return field information
     */
    public Map<String, ITraceDecodeKey> getFieldInfo()
    {
        return fields;
    }

    /**
     * Any setup error that occurred
     * 
     * @return {@code null} if there was no error
     */
    String getSetupError()
    {
        return setupError;
    }

    /**
     * Set the callback, or throw a RuntimeTclError if it has already been set.
     * 
     * @param callback code to run
     */
    void setCallback(String callback)
    {
        // A second call throws, so the first callback set by the script stays in force.
        if (this.callback != null)
            throw new RuntimeTclError("The trace decoder callback may only be set once");
        this.callback = callback;
    }

    /**
     * The trace event to be decoded.
     * 
     * @return the trace event
     */
    ITraceEvent getEvent()
    {
        return event;
    }

    /**
     * Get the value of a register. If the register's not known, return zero.
     * 
     * @param regNum register number
     * @return register value
     */
    int getConfig(int regNum)
    {
        // An unknown register reads as 0, so the script cannot tell an unset register from one
        // holding zero.
        Integer result = regs.get(regNum);
        return result != null ? result : 0;
    }

    /**
     * Adds a node under parentPath and returns its path for nesting further nodes. Paths are
     * 1-based dotted positions: top-level children are "1", "2", and the second child of "1.3" is
     * "1.3.2".
     */
    String addNode(String fieldName, String parentPath, String name, String value)
    {
        ResultInfo parentInfo = results.get(parentPath);
        if (parentInfo == null)
        {
            throw new RuntimeTclError(String.format("Path {%s} not recognised", parentPath));
        }
        String childPath = Integer.toString(parentInfo.children.size() + 1);
        if (parentInfo.path.length() > 0)
        {
            childPath = parentInfo.path + "." + childPath;
        }
        Enum field = null;
        // The field name lookup is case-insensitive because registered names are stored
        // upper-cased. When fieldMap is null, fieldName is ignored.
        if (fieldName != null && fieldMap != null)
        {
            field = fieldMap.get(fieldName.toUpperCase());
            if (field == null)
            {
                throw new RuntimeTclError(String.format("Field {%s} not registered with add_field",
                        fieldName));
            }
        }
        // Integer strings become number nodes; any other value becomes a text node.
        Number numValue = convertToNumber(value);
        IMutableTraceDisplayNode childNode;
        if (numValue != null)
        {
            childNode = new TraceDisplayNodeNumber(field, name, "", numValue);
        }
        else
        {
            childNode = new TraceDisplayNodeText(field, name, "", value);
        }
        ResultInfo childInfo = new ResultInfo(childPath, childNode);
        results.put(childPath, childInfo);
        parentInfo.children.add(childInfo);
        return childPath;
    }

    /**
     * Convert a string to a number.
     * 
     * @param value string - not null
     * @return int, long or BigInteger, as appropriate, or {@code null} if the string is not an integer
     */
    private Number convertToNumber(String value)
    {
        if (!AltString.stringIsInt(value))
        {
            return null;
        }
        BigInteger v = AltString.stringToBig(value);

        // Negative values stay BigInteger whatever their size. For example, "5" gives an Integer,
        // "2147483648" gives a Long, and "-1" gives a BigInteger.
        if (v.compareTo(BigInteger.ZERO) < 0)
        {
            return v;
        }
        else if (v.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0)
        {
            return v.intValue();
        }
        else if (v.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0)
        {
            return v.longValue();
        }
        else
        {
            return v;
        }
    }

    /**
     * Staging tree for one decode. Nodes are attached to their parent display nodes only in
     * finish.
     */
    static class ResultInfo
    {
        final String path;

        final IMutableTraceDisplayNode node;

        final List<ResultInfo> children;

        ResultInfo(String path, IMutableTraceDisplayNode node)
        {
            this.path = path;
            this.node = node;
            this.children = new ArrayList<ResultInfo>();
        }

        /**
         * Depth-first: each child completes its own subtree before being attached, and children
         * keep the order in which addNode created them.
         */
        public void finish()
        {
            // Finish this node's children first
            for (ResultInfo child : children)
            {
                child.finish();
            }
            // Finish is the first time external nodes can see this node, so
            // this is where the parent node is set.
            for (ResultInfo child : children)
            {
                node.addChild(child.node);
            }
        }
    }

    /**
     * Set the summary.
     * 
     * @param s summary value
     */
    void setSummary(String s)
    {
        summary = s;
    }
}
