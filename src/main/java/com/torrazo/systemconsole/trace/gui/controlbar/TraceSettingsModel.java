/*
 * Backs a Swing table of per-monitor trace settings for one traced system node, reading and
 * writing each setting through generated Tcl scripts run in a SlaveScriptEngine. changeTracedNode
 * collects rows on a console task: one row per "setting." key in each monitor's debug assignments,
 * plus a final row for the trace database size. It then builds one script that evaluates each
 * row's user script and get_value, and parses the returned per-row lists into values, hints, enum
 * labels and ranges. Edits land in TableRow.value through setValueAt, and closeModel later sends
 * set_value only for rows whose value differs from the value read. The rows list, path and
 * tracedNode are shared state, replaced together by updateTracedNode.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.slave.SlaveScriptEngine;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.table.AbstractTableModel;

class TraceSettingsModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private static final String SETTING_PREFIX = "setting.";
    private static final String ENUM_KEY = "enum";
    private static final String HINTS_KEY = "hints";
    private static final String RANGE_KEY = "range";
    private static final String VALUE_KEY = "value";

    /**
     * Command names handed to SlaveScriptEngine.create by readSettingsFromHardware.
     */
    private static final List<String> READ_COMMANDS =
            Arrays.asList("trace_read_monitor", "trace_get_max_db_size");
    /**
     * Command names handed to SlaveScriptEngine.create by closeModel; the read commands plus the
     * two write commands.
     */
    private static final List<String> WRITE_COMMANDS =
            Arrays.asList("trace_read_monitor", "trace_get_max_db_size",
                    "trace_write_monitor", "trace_set_max_db_size");

    private final ISystemConsole sys;
    private ISystemNode tracedNode;
    /**
     * Kept in step with tracedNode by updateTracedNode, and placed inside braces in each generated
     * script as the Tcl variable p.
     */
    private String path; // path of the traced node
    /**
     * The index here is the Swing row index and also the position of that row's entry in the
     * result list returned by the read script.
     */
    private final List<TableRow> rows = new ArrayList<TraceSettingsModel.TableRow>();


    /**
     * Lower and upper bound for a setting's number; when built from a range tag by makeRange, min
     * is at least zero and below max.
     */
    public static class Range {

        private final BigInteger min;
        private final BigInteger max;

        Range(final BigInteger min, final BigInteger max) {
            this.min = min;
            this.max = max;
        }

        public BigInteger getMin() {
            return min;
        }

        public BigInteger getMax() {
            return max;
        }
    }


    /**
     * Discovers the rows by querying the node on a console task, then reads their current values;
     * the caller is blocked until both finish.
     */
    public TraceSettingsModel(final ISystemConsole sys, final ISystemNode node) {
        this.sys = sys;
        changeTracedNode(node);
    }


    /**
     * Installs the given rows directly, with no console task, no hardware read and no table event.
     */
    TraceSettingsModel(final ISystemConsole sys, final ISystemNode node, final List<TableRow> rows) {
        this.sys = sys;
        updateTracedNode(node, rows);
    }


    public ISystemNode getTracedNode() {
        return tracedNode;
    }


    /**
     * Does nothing when given the same node reference. A null node empties the table without
     * running a task or script. Otherwise row discovery runs as a VIEW-priority console task and
     * this thread blocks on its result; if the task fails, the method returns with the old node,
     * rows and path unchanged and fires no event.
     */
    void changeTracedNode(final ISystemNode newNode) {
        if (tracedNode == newNode) {
            return;
        }
        List<TableRow> newRows = Collections.emptyList();

        if (newNode != null) {
            Future<List<TableRow>> future = sys.addTask(TaskPriority.VIEW, new Callable<List<TableRow>>() {
                @Override
                public List<TableRow> call() throws Exception {
                    ITraceDatabase db = newNode.getInterface(ITraceDatabase.class);
                    ITraceManagerChannelFactory factory = newNode.getInterface(ITraceManagerChannelFactory.class);
                    // The channel is opened only to list the monitors and is closed in the finally
                    // block even if building rows throws; with no factory there is no channel and
                    // the task returns an empty list.
                    ITraceManagerChannel chan = factory != null ? factory.create(Collections.emptyList()) : null;
                    List<TableRow> trs;
                    try {
                        trs = chan != null ? getTableRows(db, chan.getMonitors()) : null;
                    } finally {
                        if (chan != null) {
                            chan.close();
                        }
                    }
                    return trs != null ? trs : Collections.<TableRow> emptyList();
                }
            });
            try {
                newRows = future.get();
            } catch (Exception ex) {
                return;
            }
        }
        // Rows and path must be installed before readSettingsFromHardware, which walks the rows
        // and uses path; the data-changed event comes last so the table sees the values already
        // filled in.
        updateTracedNode(newNode, newRows);
        if (newNode != null) {
            readSettingsFromHardware();
        }
        fireTableDataChanged();
    }


    /**
     * Sets path, node and rows together so the three always describe the same node; the caller
     * fires the table event.
     */
    private void updateTracedNode(final ISystemNode newNode, final List<TableRow> newRows) {
        path = newNode != null ? newNode.getPath() : null;
        tracedNode = newNode;
        rows.clear();
        rows.addAll(newRows);
    }


    /**
     * For each monitor, finds the debug marker on its hybrid-connection aspect node (looked up
     * through groups) and its database info, and appends that monitor's setting rows in monitor
     * order.
     */
    private static List<TableRow> getTableRows(final ITraceDatabase db, final List<ITraceMonitor> monitors) {
        List<TableRow> rowList = new ArrayList<TableRow>();
        for (ITraceMonitor mon : monitors) {
            ISystemNode hybridNode = SystemNodeGroup.getAspect(mon.getNode(), SystemNodeGroup.Aspect.HYBRID_CONN);
            IDebugMarker marker = hybridNode == null ? null : hybridNode.getInterface(IDebugMarker.class, IInterfaceContext.Route.GROUPS);
            Map<ITraceDatabase.MonitorInfoKey, Object> infoMap = db.getMonitorInfo(mon.getId());
            MonitorSettings ms = new MonitorSettings(mon, marker, infoMap);
            rowList.addAll(getMonitorSettings(ms));
        }

        // The database-size row is always appended last, with id 0; its script defines get_value
        // and set_value in kilobytes over the byte-based max-size commands.
        rowList.add(new TableRow("Trace Database", "(host memory)",
                DB_MAX_SIZE_SUBLABEL, 0, SCRIPT_DB_SIZE, true));
        return rowList;
    }


    /**
     * Reads the map of key=value entries in the system node tagged
     * with custom GUI attributes and returns a list of table rows, one for every setting key found.
     * @param monitor
     * @return a list of rows describing the settings for the given tagged system node
     */
    private static List<TableRow> getMonitorSettings(final MonitorSettings monitor) {
        // A monitor with no hybrid-connection node, no marker, or no assignments contributes no
        // rows.
        IDebugMarker marker = monitor.getMarker();
        Map<String, String> assign = marker != null ? marker.getDebugAssignments() : null;
        if (assign == null)
            return Collections.emptyList();
        Map<ITraceDatabase.MonitorInfoKey, Object> monInfo = monitor.getInfoMap();
        String name = (String)monInfo.get(ITraceDatabase.MonitorInfoKey.NAME);
        String hpath = (String)monInfo.get(ITraceDatabase.MonitorInfoKey.FULL_HPATH);

        List<TableRow> monRows = new ArrayList<TableRow>();
        for (Map.Entry<String, String> entry : assign.entrySet()) {
            String key = entry.getKey();
            // Only prefixed keys become rows, named by the rest of the key; setting.Threshold
            // gives setting Threshold, and the entry's value is kept as Tcl that is evaluated
            // before get_value and set_value.
            if (key.startsWith(SETTING_PREFIX)) {
                String userScript = entry.getValue();
                monRows.add(new TableRow(name, hpath,
                        key.substring(SETTING_PREFIX.length()), monitor.getMonitor().getId(),
                        userScript, true));
            }
        }

        return monRows;
    }


    /**
     * The component and setting information as well as our GUI table are initialized; slurp up the
     * current values from the component and update the GUI connections.
     */
    void readSettingsFromHardware() {
        // With no rows, no engine is created and no script is run.
        if (rows.isEmpty()) {
            return;
        }

        SlaveScriptEngine engine = SlaveScriptEngine.create(sys, this, READ_COMMANDS);
        StringBuilder sb = new StringBuilder();
        // The script appends exactly one entry per row to result, in the order of rows, which is
        // what lets the parse loop match results.get(i) to rows.get(i).
        sb.append("set result [list]\r\n");
        sb.append(String.format("set p {%s}\r\n", path));

        boolean channelNeeded = channelNeeded();
        if (channelNeeded) {
            // One temporary trace service is claimed for all rows and closed after the loop, not
            // once per row.
            sb.append("set c [claim_service trace $p temp]\r\n");
        }

        for (TableRow row : rows) {
            // Each row body runs inside catch, so a failing script stores its error message in v
            // instead of stopping the later rows; that message then fails the value check below
            // and becomes the row's error.
            sb.append("catch {\r\n");
            // Clears range, hints and enum in the slave so a row that sets none of them does not
            // inherit the previous row's tags.
            sb.append("interp eval $slave {set range {}; set hints {}; set enum {}}\r\n");
            sb.append(String.format("interp eval $slave {%s\r\n}\r\n", row.userScript));
            // The slave's c becomes the claimed channel or, for a row not needing one, the node
            // path held in p.
            sb.append(String.format("interp eval $slave [list set c $%c]\r\n",
                    row.isChannelNeeded() ? 'c' : 'p'));
            sb.append(String.format("interp eval $slave {set val [get_value $c {%s}]}\r\n", row.getName()));
            // Yields a flat key/value list such as value 5 range {0 10} hints {} enum {}.
            sb.append("interp eval $slave {list value $val range $range hints $hints enum $enum}\r\n");
            sb.append("} v\r\n");
            sb.append("lappend result $v\r\n");
        }

        if (channelNeeded) {
            sb.append("close_service trace $c\r\n");
        }
        sb.append("return $result\r\n");

        String script = sb.toString();
        Future<String> future = engine.executeScript(script, false);
        try {
            String resultList = future.get();
            List<String> results = TclUtilities.splitTclList(resultList);
            // Only the shorter of the two lists is walked; rows without a matching result keep
            // their earlier state.
            for (int i = 0; i < Math.min(results.size(), rows.size()); i++) {
                TableRow row = rows.get(i);

                // Tcl result = {value # [range {lo hi}] [{hint hint ...}] [enum {val str val str ...}]}
                String rcStr = results.get(i);
                List<String> words = TclUtilities.splitTclList(rcStr);
                Map<String, String> tt = new HashMap<String, String>();

                boolean ok = false;
                // A good reply has an even word count and starts with value. For value 5.0 range
                // {0 10} hints {} enum {} the loop from index 2 stores only range=0 10, because
                // empty tag values are skipped.
                if (((words.size() & 1) == 0) && words.size() > 0 && VALUE_KEY.equals(words.get(0))) {
                    for (int j = 2; j < words.size(); j += 2) {
                        if (words.get(j + 1).length() > 0) {
                            tt.put(words.get(j), words.get(j + 1));
                        }
                    }
                    // Trailing .0 digits are dropped, so a floating result such as 3.0 from the
                    // database row's floor becomes 3; 5.5 is left as is, fails the integer test
                    // and marks the row as an error.
                    String value = words.get(1).replaceFirst("\\.0+$", "");
                    if (AltString.stringIsInt(value)) {
                        BigInteger v = AltString.stringToBig(value);
                        // Original and current value start equal, so isValueChanged stays false
                        // until the user edits the row.
                        row.setOrigValue(v);
                        row.setValue(v);
                        row.setTags(tt);
                        ok = true;
                    }
                }

                if (!ok) {
                    row.setError(rcStr);
                }
            }
        } catch (InterruptedException e) {
            // If waiting or the script run fails, every row gets the exception text as its error,
            // which makes all of them read-only and skipped by closeModel.
            e.printStackTrace();
            for (TableRow row : rows) {
                row.setError(String.valueOf(e));
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            for (TableRow row : rows) {
                row.setError(String.valueOf(e));
            }
        }
    }


    /**
     * True as soon as any row needs the shared trace channel; decides whether a script claims and
     * closes one.
     */
    private boolean channelNeeded() {
        for (TableRow row : rows) {
            if (row.isChannelNeeded())
                return true;
        }
        return false;
    }


    /**
     * Writes only when writeSettings is true and at least one row differs from its read value;
     * otherwise the script just returns an empty list. Rows with an error or an unchanged value
     * are skipped. The caller waits for the script, and failures are printed, not recorded on
     * rows.
     */
    public void closeModel(boolean writeSettings) {
        StringBuilder sb = new StringBuilder();
        sb.append("set result [list]\r\n");
        if (writeSettings) {
            boolean changed = false;
            for (TableRow row : rows) {
                if (row.isValueChanged())
                    changed = true;
            }
            writeSettings = changed;
        }
        if (writeSettings) {
            sb.append(String.format("set p {%s}\r\n", path));
            boolean channelNeeded = channelNeeded();
            if (channelNeeded) {
                sb.append("set c [claim_service trace $p temp]\r\n");
            }
            for (TableRow row : rows) {
                if (row.getError() == null && row.isValueChanged()) {
                    String v;
                    // Non-negative values are sent in hex, for example 255 as 0xff; negative ones
                    // stay decimal, since toString(16) would give a signed form such as -ff.
                    if (row.getValue().signum() >= 0) {
                        v = "0x" + row.getValue().toString(16);
                    } else {
                        v = row.getValue().toString();
                    }
                    sb.append("catch {\r\n");
                    // Each write replays the row's user script and sets c as the read path does,
                    // then calls set_value with the row's name and value, inside catch so one
                    // failure does not stop the other writes.
                    sb.append(String.format("interp eval $slave {%s\r\n}\r\n", row.userScript));
                    sb.append(String.format("interp eval $slave [list set c $%c]\r\n",
                            row.isChannelNeeded() ? 'c' : 'p'));
                    sb.append(String.format("interp eval $slave {set_value $c {%s} {%s}}\r\n",
                            row.getName(), v));
                    sb.append("} v\r\n");
                    sb.append("lappend result $v\r\n");
                }
            }
            if (channelNeeded) {
                sb.append(String.format("close_service trace $c\r\n"));
            }
        }
        sb.append("return $result\r\n");

        SlaveScriptEngine engine = SlaveScriptEngine.create(sys, this, WRITE_COMMANDS);
        String script = sb.toString();

        Future<String> future = engine.executeScript(script, false);
        try {
            String resultList = future.get();
            System.currentTimeMillis();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }


    //
    // AbstractTableModel methods
    //


    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return Column.values().length;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Negative indices and out-of-range columns give null.
        if (rowIndex < 0 || columnIndex < 0 || columnIndex >= Column.values().length) {
            return null;
        }
        TableRow row = getRowState(rowIndex);
        Column col = Column.values()[columnIndex];

        switch (col) {

            case MONITOR:
                return row.name;

            case HPATH:
                return row.hpath;

            case SETTING :
                return row.setting;

            // A row in error shows no value. A boolean-style row shows true for any nonzero value.
            // Otherwise an enum label wins if the value matches a key, then hex if hinted and not
            // negative (26 shows as 0x1a), else decimal.
            case VALUE:
                if (row.getError() != null) {
                    return null;
                }
                switch (row.style) {

                    case BOOLEAN:
                        return !BigInteger.ZERO.equals(row.getValue());
                    default:
                        if (row.getEnumMap() != null) {
                            // intValue keeps only the low 32 bits, so a value beyond int range is
                            // looked up by its truncated number.
                            String val = row.getEnumMap().get(row.getValue().intValue());
                            if (val != null) {
                                return val;
                            }
                        }
                        if (row.hasHint(Hint.HEXADECIMAL) && row.getValue().signum() >= 0) {
                            return "0x" + row.getValue().toString(16);
                        }
                        return row.getValue().toString(10);
                }
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        // Uses the enum's display label, for example Value for VALUE.
        return Column.values()[columnIndex].name;
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        // Only the Value column is editable, and only while the row has no error.
        Column col = Column.values()[columnIndex];
        if (!col.editable) {
            return false;
        }
        TableRow row = getRowState(rowIndex);
        return row.getError() == null;
    }

    @Override
    public void setValueAt(final Object val, final int rowIndex, final int col) {
        TableRow row = getRowState(rowIndex);
        // Booleans become 1 or 0. Strings are parsed as integers first; otherwise they are matched
        // case-insensitively against enum labels in insertion order, the first match giving its
        // key. Input matching neither leaves the row untouched and fires no event. The range is
        // not checked here.
        BigInteger v = null;

        if (val instanceof Boolean) {
            v = (Boolean)val ? BigInteger.ONE : BigInteger.ZERO;
        } else if (val instanceof String) {
            String stringVal = (String)val;
            if (AltString.stringIsInt(stringVal)) {
                v = AltString.stringToBig(stringVal);
            } else if (row.getEnumMap() != null)
                for (Map.Entry<Integer, String> entry : row.getEnumMap().entrySet()) {
                    if (stringVal.equalsIgnoreCase(entry.getValue())) {
                        v = BigInteger.valueOf(entry.getKey());
                        break;
                    }
                }
        }

        if (v == null) {
            return;
        }

        row.setValue(v);

        fireTableCellUpdated(rowIndex, col);
    }


    /**
     * Returns null for an index outside the rows list.
     */
    TableRow getRowState(final int rowIndex) {

        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex);
    }


    /**
     * Immutable class for passing information about a trace monitor and its
     * GUI connections, so it can be created in the service thread and then
     * displayed in the AWT thread.
     */
    static class MonitorSettings {

        /**
         * Holds the monitor passed to the constructor; getMonitor returns it.
         */
        final ITraceMonitor id;
        private final IDebugMarker marker;
        final Map<ITraceDatabase.MonitorInfoKey, Object> dbInfoMap;


        MonitorSettings(final ITraceMonitor monitor, final IDebugMarker marker,
                final Map<ITraceDatabase.MonitorInfoKey, Object> infoMap) {
            this.id = monitor;
            this.marker = marker;
            this.dbInfoMap = infoMap;
        }


        public IDebugMarker getMarker() {
            return marker;
        }


        public ITraceMonitor getMonitor() {
            return id;
        }


        public Map<ITraceDatabase.MonitorInfoKey, Object> getInfoMap() {
            return dbInfoMap;
        }

    }


    /**
     * Matched by name against the words of the hints tag after upper-casing.
     */
    enum Hint {
        BOOLEAN, HEXADECIMAL;
    }


    /**
     * BOOLEAN comes from the BOOLEAN hint, NORMAL is the default once tags are set, and TCLERROR
     * is set only by setError.
     */
    enum Style {
        NORMAL, BOOLEAN, TCLERROR
    }


    /**
     * One setting of one monitor: fixed identity and script, tags parsed from the read reply, and
     * the read and edited values that decide whether closeModel writes it.
     */
    static class TableRow {

        final String name;
        final String hpath;
        final String setting;
        final int id;
        private final String userScript;
        private final boolean channelNeeded;
        private Set<Hint> hints;
        private Style style;
        private LinkedHashMap<Integer, String> enumMap;
        private Range range;
        private Map<String, String> tags;
        /**
         * Both values start at zero, so a fresh row counts as unchanged.
         */
        BigInteger origValue = BigInteger.ZERO;
        BigInteger value = BigInteger.ZERO;
        private String errorMsg;


        TableRow(final String name, final String hpath, final String setting, final int id,
                final String userScript, final boolean channelNeeded) {
            this.name = name;
            this.hpath = hpath;
            this.setting = setting;
            this.id = id;
            this.userScript = userScript;
            this.channelNeeded = channelNeeded;
        }


        public boolean isChannelNeeded() {
            return channelNeeded;
        }

        /**
         * The order matters: style depends on the hints, the enum map on the style, and the range
         * on whether an enum map exists.
         */
        void setTags(final Map<String, String> tags) {
            this.tags = tags;
            hints = makeHints(tags);
            style = hints.contains(Hint.BOOLEAN) ? Style.BOOLEAN : Style.NORMAL;
            enumMap = makeEnumMap(style, tags);
            range = makeRange(tags, enumMap != null);
        }


        /**
         * Unknown words are dropped, so hints {hexadecimal foo} gives only HEXADECIMAL.
         */
        private static Set<Hint> makeHints(final Map<String, String> tags) {
            String allHints = tags.get(HINTS_KEY);
            List<String> parts = TclUtilities.splitTclList(allHints);
            Set<Hint> hintSet = EnumSet.<Hint>noneOf(Hint.class);
            if (parts != null) {
                for (String part : parts) {
                    try {
                        hintSet.add(Hint.valueOf(part.toUpperCase()));
                    } catch (IllegalArgumentException ex) {
                        ; // ignored
                    }
                }
            }
            return hintSet;
        }


        /**
         * Only NORMAL rows get an enum map, so a boolean row never does. An odd-length list gives
         * none; pairs with a non-integer key are skipped, so enum {0 off 1 on x y} gives {0=off,
         * 1=on}.
         */
        private static LinkedHashMap<Integer, String> makeEnumMap(final Style st, final Map<String, String> tags) {
            if (st != Style.NORMAL)
                return null;
            String value = tags.get(ENUM_KEY);
            List<String> parts = TclUtilities.splitTclList(value);
            if (parts == null || (parts.size() & 1) != 0)
                return null;
            LinkedHashMap<Integer, String> enumMap = new LinkedHashMap<Integer, String>();
            for (int i = 0; i < parts.size(); i += 2) {
                String key = parts.get(i);
                if (AltString.stringIsInt(key)) {
                    enumMap.put(AltString.stringToInt(key), parts.get(i + 1));
                }
            }
            return enumMap;
        }


        /**
         * A tagged range is kept only if both ends are integers with 0 <= min < max, so range {-1
         * 5} or {5 5} is rejected. When nothing is kept, an enum row gets no range and any other
         * row gets 0 to 0xFFFFFFFF.
         */
        private static Range makeRange(final Map<String, String> tags, final boolean hasEnum) {
            String value = tags.get(RANGE_KEY);
            List<String> parts = TclUtilities.splitTclList(value);
            if (parts != null && parts.size() == 2
                    && AltString.stringIsInt(parts.get(0))
                    && AltString.stringIsInt(parts.get(1))) {
                BigInteger min = AltString.stringToBig(parts.get(0));
                BigInteger max = AltString.stringToBig(parts.get(1));
                if (min.compareTo(BigInteger.ZERO) >= 0 && min.compareTo(max) < 0) {
                    return new Range(min, max);
                }
            }
            return hasEnum ? null : new Range(BigInteger.valueOf(0),
                    BigInteger.valueOf(0xFFFFFFFFl));
        }


        public String getName() {
            return name;
        }

        public String getTag(final String string) {
            return tags.get(string);
        }

        /**
         * After this, getValueAt hides the value, the cell is not editable and closeModel skips
         * the row.
         */
        public void setError(final String errorMsg) {
            style = Style.TCLERROR;
            this.errorMsg = errorMsg;
        }

        public String getError() {
            return errorMsg;
        }

        public boolean hasHint(final Hint hint) {
            return hints.contains(hint);
        }

        public Style getStyle() {
            return style;
        }

        public Map<Integer, String> getEnumMap() {
            return enumMap;
        }

        public Range getRange() {
            return range;
        }

        public void setOrigValue(BigInteger origValue) {
            this.origValue = origValue;
        }

        public void setValue(BigInteger v) {
            value = v;
        }

        public BigInteger getValue() {
            return value;
        }

        /**
         * The edit counts as a change only when the number differs from the one read, however it
         * was typed.
         */
        public boolean isValueChanged() {
            return !origValue.equals(value);
        }

    }


    /**
     * Declaration order here is the table's column order.
     */
    enum Column {
        MONITOR("Component", 200, false),
        HPATH("Path", 200, false),
        SETTING("Setting", 100, false),
        VALUE("Value", 100, true);

        private final String name;
        final int width;
        private final boolean editable;

        Column(final String name, final int width, final boolean editable) {
            this.name = name;
            this.width = width;
            this.editable = editable;
        }

        public String getName() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public boolean isEditable() {
            return editable;
        }
    }


    /**
     * Setting label shown for the database-size row.
     */
    private static final String DB_MAX_SIZE_SUBLABEL = "Maximum Size (kB)";
    /**
     * get_value rounds the byte size up to whole kilobytes: 2049 bytes gives floor(3072/1024) =
     * 3.0, trimmed to 3 when read; set_value multiplies back, so writing 3 sets 3072 bytes.
     */
    private static final String SCRIPT_DB_SIZE =
            "proc get_value {p i} {expr floor(([trace_get_max_db_size $p] + 1023) / 1024)};"
                    + " proc set_value {p i v} {trace_set_max_db_size $p [expr $v * 1024]};";

}
