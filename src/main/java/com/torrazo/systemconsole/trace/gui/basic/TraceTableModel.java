/*
 * Swing table model with one row per trace event and five columns: monitor name, global time in
 * seconds, delta, info text and the event itself. setEvents replaces the event array and fires a
 * full data change. The monitor column asks the database for monitor info on every cell read.
 */
package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceEvent;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel {  

	private static final long serialVersionUID = 0L;
	
	// Column IDs
	final static int MONITOR_COLUMN = 0;
	final static int TIME_COLUMN = 1;
	final static int DELTA_COLUMN = 2;
	final static int INFO_COLUMN = 3;
	final static int EVENT_COLUMN = 4;
	
	// Column headers
	String[] columnNames = {"Monitor", "Time (s)", "Delta (ns)", "Info", "Event"};

	// Model data...
	ITraceEvent[] events;
	private final ITraceDatabase db;

	public TraceTableModel(ITraceDatabase db) {
		this.db = db;
	}

	@Override
	public int getRowCount() {
		// Before any events are set, the array is null and the table has zero rows.
		return events != null ? events.length : 0;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case MONITOR_COLUMN:
				return String.class;
			case TIME_COLUMN:
				return Double.class;
			case DELTA_COLUMN:
				return Double.class;
			case INFO_COLUMN:
				return String.class;
			case EVENT_COLUMN:
				// The event column hands the ITraceEvent object itself to the renderer, not text.
				return ITraceEvent.class;
			default:
				return null;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ITraceEvent event = events[rowIndex];
		long gTime;
		switch (columnIndex) {
		case EVENT_COLUMN:
			return event;
		case TIME_COLUMN:
			gTime = event.getGlobalTime();
			// A negative global time gives an empty cell. The value is divided by 1e12 to get
			// seconds, so 2,500,000,000,000 shows as 2.5.
			return gTime < 0 ? null : gTime / 1e12;
		case INFO_COLUMN:
			// Event loss wins over everything else. Otherwise decoded data is shown if present,
			// then the byte count for raw DATA events, e.g. "12 bytes", and finally the kind's
			// name.
			if (event.getKind() == ITraceEvent.Kind.EVENT_LOSS) {
				return  "Insufficient trace bandwidth";
			} else {
				ITraceDecodedData presentable = event.getDecodedData();
				if(presentable==null){
					if (event.getKind() == ITraceEvent.Kind.DATA) {
						return event.getRawData().length + " bytes";
					} else {
						return event.getKind().toString();
					}
				}else{
					return presentable.toString();
				}
			}
		case MONITOR_COLUMN:
			String name = (String) db.getMonitorInfo(event.getMonitorId()).get(ITraceDatabase.MonitorInfoKey.NAME);
			// Without a name the monitor id is shown in binary, so id 5 shows as "101".
			return name == null ? Integer.toBinaryString(event.getMonitorId()) : name;
		case DELTA_COLUMN:
			//TODO: decide how to handle domain offsets
			throw new UnsupportedOperationException(getClass().getName() + ".getValueAt() is not supported for the DELTA_COLUMN");
		default:
			return null;
		}
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	/**
	 * The array is stored as given, not copied.
	 */
	public void setEvents(ITraceEvent[] events) {
		this.events = events;
		fireTableDataChanged();
	}
}
