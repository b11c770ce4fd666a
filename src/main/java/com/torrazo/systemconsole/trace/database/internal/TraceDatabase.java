/*
 * Keeps a size-capped, in-memory trace of events and clock syncs from numbered monitors, with
 * per-monitor decoders and info maps, and saves or loads all of it as a line-based text file.
 * addEvents numbers each event, links it to the last event from the same monitor, and drops the
 * oldest events, plus any syncs they make stale, until the byte budget fits. getSnapshot copies
 * the events a filter selects, and getTraceSync finds the sync governing an event. Four lock
 * objects guard the four collections. Any method that takes more than one lock takes them in the
 * order events, syncs, decoders, info.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.ITraceFilter;
import com.torrazo.systemconsole.trace.database.ITraceSnapshot;
import com.torrazo.systemconsole.trace.database.ITraceSync;
import com.torrazo.systemconsole.trace.database.LoadDatabaseException;
import com.torrazo.tcl.interpreter.TclObjectConverter;
import com.torrazo.utilities.TclUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.DatatypeConverter;

public final class TraceDatabase implements ITraceDatabase {

	/**
	 * Fixed cost charged for every event and every sync in the size budget, in addition to the
	 * event's raw data length (32 bytes).
	 */
	public static final long MIN_EVENT_SIZE = 8 * 4;

	/**
	 * Running total in bytes: 32 plus the raw data length per stored event, and 32 per stored
	 * sync. init resets it to zero.
	 */
	AtomicLong size = new AtomicLong(0);
	/**
	 * Byte budget that addEvents evicts down to. Default one million. init does not reset it.
	 */
	AtomicLong maxSize = new AtomicLong(1000000);
	List<ITraceEvent> inMemoryEvents;
	private final Object inMemoryEventsLock = new Object();

	/**
	 * Last event seen per monitor id, used to chain each new event to its predecessor. The chained
	 * event may already have been evicted.
	 */
	Map<Integer, ITraceEvent> srcToPreviousEvent;
	/**
	 * Only advanced inside addEvents under inMemoryEventsLock, so numbers are unique and
	 * increasing across all monitors until the object is discarded. init does not reset it.
	 */
	long monotonicSequenceNo;

	List<ITraceSync> timeSyncs;
	private final Object timeSyncsLock = new Object();

	HashMap<Integer, TraceDecoderInfo> decoderMap;
	private final Object decoderMapLock = new Object();

	/**
	 * Monitor id to its info map. A monitor counts as known when it has an entry here, and both
	 * the decoder restore and the save of decoder lines depend on its TYPE entry.
	 */
	Map<Integer, Map<MonitorInfoKey, Object>> idToInfoMap;
	private final Object idToInfoMapLock = new Object();

	/**
	 * Line tags, read from the last field of each saved line. A line whose last field matches none
	 * of them is treated as a plain data event.
	 */
	final static String LOG_KEY_EVENT_LOSS = "L";
	final static String LOG_KEY_EVENT_CORRUPTION = "C";
	final static String LOG_KEY_MONITOR = "M";
	final static String LOG_KEY_DECODER = "D";
	final static String LOG_KEY_SYNC = "S";
	final static String LOG_KEY_STOP = "STOP";

	/**
	 * Pairs a decoder with the register values it was built from, so saveDatabase can write the
	 * registers back out.
	 */
	private static class TraceDecoderInfo {

		private final ITraceDecoder decoder;
		private final Map<Integer, Integer> registers;

		TraceDecoderInfo(final ITraceDecoder decoder, final Map<Integer, Integer> registers) {
			this.decoder = decoder;
			this.registers = registers;
		}

		public ITraceDecoder getDecoder() {
			return this.decoder;
		}


		public Map<Integer, Integer> getRegisters() {
			return this.registers;
		}
	}

	/**
	 * Allocates every collection through init, so the fields are never null after construction.
	 */
	public TraceDatabase() {
		init();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addEvents(List<ITraceEvent> eventList) {
		synchronized (inMemoryEventsLock) {
			long addSize = 0;

			// Each event is numbered and chained before any eviction, and only the events already
			// stored are candidates for removal. A batch larger than maxSize is therefore still
			// added whole.
			for (ITraceEvent e : eventList) {
				addSize += MIN_EVENT_SIZE + getRawDataLength(e);

				((TraceEvent) e).setSequenceNumber(monotonicSequenceNo++);

				// The first event from a monitor gets a null predecessor.
				ITraceEvent prev = srcToPreviousEvent.get(e.getMonitorId());
				((TraceEvent) e).setPreviousEvent(prev);
				srcToPreviousEvent.put(e.getMonitorId(), e);
			}

			// Worked example: size 999,980, max 1,000,000, one new event with 8 data bytes gives
			// addSize 40 and excess 20. Evicting one old event with 4 data bytes (36) leaves
			// excess -16, so the loop stops and size ends at 999,984.
			long excessSize = (size.get() + addSize) - maxSize.get();
			long removedSize = 0;

			// For every monitor we've just overwritten events in, keep track of the latest event we've thrown away
			Map<Integer, Long> latestRemoved = new HashMap<Integer, Long>();

			// Evicts from the head, the oldest insertion, and records for each affected monitor
			// the newest local timestamp thrown away.
			while (excessSize > 0 & !inMemoryEvents.isEmpty()) {
				ITraceEvent removedItem = inMemoryEvents.remove(0);
				excessSize -= MIN_EVENT_SIZE + getRawDataLength(removedItem);
				removedSize += MIN_EVENT_SIZE + getRawDataLength(removedItem);
				Long latestStamp = latestRemoved.get(removedItem.getMonitorId());
				if (latestStamp == null || latestStamp < removedItem.getLocalTimeStamp()) {
					latestRemoved.put(removedItem.getMonitorId(), removedItem.getLocalTimeStamp());
				}
			}

			// Go through the time syncs for every monitor we've just overwritten entries for and remove any that are 'in the past'
			if (removedSize > 0) {
				// Nested inside the events lock, matching the lock order used elsewhere.
				synchronized (timeSyncsLock) {
					Set<Integer> keySet = latestRemoved.keySet();
					Iterator<ITraceSync> timeSyncItr = timeSyncs.iterator();
					while (timeSyncItr.hasNext()) {
						ITraceSync s = timeSyncItr.next();
						if (keySet.contains(s.getMonitorId())) {
							// A sync of that monitor stamped earlier than the newest evicted event
							// is dropped, and its 32 bytes are credited back to the size.
							if (latestRemoved.get(s.getMonitorId()) > s.getLocalTimeStamp()) {
								timeSyncItr.remove();
								removedSize += MIN_EVENT_SIZE;
							}
						}
					}
				}
			}

			size.addAndGet(addSize - removedSize);
			// New events go to the tail, so the list stays in insertion order, and the head is
			// what the next eviction removes.
			inMemoryEvents.addAll(eventList);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ITraceSnapshot getSnapshot(final ITraceFilter filter) {
		List<ITraceEvent> filteredEvents = new LinkedList<ITraceEvent>();

		Collection<Integer> monitorIds = filter.getMonitorIds();

		// Get the flags
		Set<ITraceFilter.Flag> flags = filter.onlyMatchingFlags();

		// Cases are tried in order: no filtering, then monitor-only, then a local-time window,
		// then a global-time window. Both time windows include their start and end values.
		boolean dont_filter_at_all = flags.contains(ITraceFilter.Flag.DONT_FILTER_MONITORS) &&
		flags.contains(ITraceFilter.Flag.DONT_FILTER_TIME);
		boolean dont_filter_time = flags.contains(ITraceFilter.Flag.DONT_FILTER_TIME);
		boolean dont_filter_monitors = flags.contains(ITraceFilter.Flag.DONT_FILTER_MONITORS);
        boolean use_local_time = flags.contains(ITraceFilter.Flag.USE_LOCAL_TIME);

		synchronized (inMemoryEventsLock){
			// Without EXCLUDE_DISK in the flags, the call fails before anything is copied.
			if(!flags.contains(ITraceFilter.Flag.EXCLUDE_DISK)) throw new UnsupportedOperationException("Only in-memory filters are currently supported!");
			if (dont_filter_at_all) {
				filteredEvents.addAll(inMemoryEvents);
			} else if (dont_filter_time) {
				for (ITraceEvent e : inMemoryEvents) {
					if ((dont_filter_monitors || monitorIds.contains(e.getMonitorId()))) {
						filteredEvents.add(e);
					}
				}
			} else if (use_local_time) {
				// With USE_LOCAL_TIME, the window is checked against each event's own monitor
				// clock instead of its global time.
				for (ITraceEvent e : inMemoryEvents) {
					if (dont_filter_monitors || monitorIds.contains(e.getMonitorId())) {
						long lTime = e.getLocalTimeStamp();
						if (lTime >= filter.getStartTime() && lTime <= filter.getEndTime()) {
							filteredEvents.add(e);
						}
					}
				}
			} else {
				// Holds timeSyncsLock as well as the events lock for the global-time pass, taken
				// in the same order as addEvents.
				synchronized (timeSyncsLock){
					for (ITraceEvent e : inMemoryEvents) {
						if (dont_filter_monitors || monitorIds.contains(e.getMonitorId())){
							long gTime = e.getGlobalTime();
							if (gTime >= filter.getStartTime() && gTime <= filter.getEndTime()) {
								filteredEvents.add(e);
							}
						}
					}
				}
			}
		}

		ITraceSnapshot snapshot = new TraceSnapshot(filteredEvents);

		return snapshot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxSize(final long numBytes) {
		// Takes effect at the next addEvents. Shrinking it does not evict anything at once.
		maxSize.set(numBytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMaxSize() {
		return maxSize.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSize() {
		return size.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTraceSync(final ITraceSync sync) {
		synchronized(timeSyncsLock){
			timeSyncs.add(sync);
		}
		// Charged outside the sync lock. The AtomicLong keeps the total consistent without it.
		size.addAndGet(MIN_EVENT_SIZE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ITraceSync getTraceSync(final ITraceEvent e) {
		ITraceSync ret = null;
		// Stays -1 when the monitor has no info or no SYNC_MONITOR_ID entry. Then only a sync
		// stored under monitor id -1 can match.
		int clockDomain = -1;
		synchronized(idToInfoMapLock){
			Map<MonitorInfoKey, Object> infoMap = idToInfoMap.get(e.getMonitorId());
			if (infoMap != null) {
				Object v = infoMap.get(MonitorInfoKey.SYNC_MONITOR_ID);
				if(v!=null){
					clockDomain = (Integer)v;
				}

			}
		}
		synchronized(timeSyncsLock){
			Iterator syncIterator = timeSyncs.iterator();
			while (syncIterator.hasNext()) {
				ITraceSync s = (ITraceSync) syncIterator.next();
				// Returns the first sync in stored order from the event's clock domain whose
				// timestamp is at or after the event's. For example, with syncs for domain 2
				// stamped 100 then 50 and an event at 40, the sync at 100 is returned.
				if (s.getMonitorId() == clockDomain && s.getLocalTimeStamp() >= e.getLocalTimeStamp()) {
					ret = s;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDecoder(final int monitorId, final ITraceDecoder decoder, final Map<Integer, Integer> decoderRegs) {
		synchronized(decoderMapLock){
			// Replaces any earlier decoder for the monitor. The register map is stored as given.
			decoderMap.put(monitorId, new TraceDecoderInfo(decoder, decoderRegs));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ITraceDecoder getDecoder(final int monitorId) {
		synchronized(decoderMapLock){
			TraceDecoderInfo d = decoderMap.get(monitorId);
			if (d == null) return null;
			return decoderMap.get(monitorId).getDecoder();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Integer> getMonitorIds() {
		synchronized(idToInfoMapLock){
			// This is a read-only copy of the key set taken under the lock. Later changes are
			// not reflected in it.
			return Collections.unmodifiableSet(new HashSet<Integer>(idToInfoMap.keySet()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMonitorInfo(final int monitorId, final Map<MonitorInfoKey, Object> infoMap) {
		synchronized(idToInfoMapLock){
			// Stores the caller's map itself, so later changes the caller makes to it show up in
			// this database.
			idToInfoMap.put(monitorId, infoMap);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<MonitorInfoKey, Object> getMonitorInfo(final int monitorId) {
		synchronized(idToInfoMapLock){
			Map<MonitorInfoKey, Object> info = idToInfoMap.get(monitorId);
			if (info == null) return null;
			// The wrapper is a read-only view of the stored map, not a copy.
			return Collections.unmodifiableMap(info);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadDatabase(ISystemConsole sys, String fileName) throws LoadDatabaseException, IOException {
		// The reader is opened before any lock is taken, so a missing file fails without touching
		// current contents.
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		TraceDecoderBroker decoderFactory = TraceDecoderBroker.getInstance(sys);

		synchronized(inMemoryEventsLock){
			synchronized(timeSyncsLock){
				synchronized(decoderMapLock){
					synchronized(idToInfoMapLock){
						// Decoder lines are held back, keyed by line number in file order, until
						// all monitor info is read, because building a decoder needs that info.
						Map<Integer, String[]> decoderLines = new LinkedHashMap<Integer, String[]>();
						int lineNum = 0;

						try {
							String line;
							line = in.readLine();
							lineNum++;
							// A wrong first line aborts before init, leaving the existing database
							// untouched.
							if (!"v1.0".equals(line)) throw new LoadDatabaseException(lineNum, "File format version " + line + " not supported");
							// From here the old contents are gone, so an error further on leaves
							// only what was read up to that line.
							init();
							boolean blockComplete = false;
							while ((line = in.readLine()) != null) {
								lineNum++;
								// Lines are Tcl lists, so braced fields such as the empty data
								// marker "{}" still count as one field.
								List<String> ff = TclUtilities.splitTclList(line);
								String[] fields = ff.toArray(new String[ff.size()]);
								if (fields == null || fields.length == 0) continue;
								int last = fields.length - 1;
								if (fields[last].equals(LOG_KEY_EVENT_LOSS)) {
									if (fields.length != 3) throw new LoadDatabaseException(lineNum, "Data loss event should have 3 fields but has " + fields.length + " fields");
									// Loss lines look like "monitor timestamp L" and carry no
									// data, so they cost only 32 bytes.
									ITraceEvent e = new TraceEvent(Integer.parseInt(fields[0]), Long.parseLong(fields[1]), null, ITraceEvent.Kind.EVENT_LOSS, this);
									addEvents(Collections.singletonList(e));
								} else if (fields[last].equals(LOG_KEY_EVENT_CORRUPTION)) {
									if (fields.length != 4) throw new LoadDatabaseException(lineNum, "Data corruption event should have 4 fields but has " + fields.length + " fields");
									// Corruption lines look like "monitor timestamp hexdata C".
									ITraceEvent e = new TraceEvent(Integer.parseInt(fields[0]), Long.parseLong(fields[1]), parseByteArray(fields[2]),
											ITraceEvent.Kind.DATA_CORRUPTION, this);
									addEvents(Collections.singletonList(e));
								} else if (fields[last].equals(LOG_KEY_SYNC)) {

									if (fields.length != 5) throw new LoadDatabaseException(lineNum, "Trace sync event should have 5 fields but has " + fields.length
											+ " fields");
									// Sync layout is "monitor timestamp clockPeriod timeOffset S",
									// the same order DatabaseWriter prints. addEvents and
									// addTraceSync re-enter locks this thread already holds, which
									// Java monitors allow.
									ITraceSync s = new TraceSync(Integer.parseInt(fields[0]), Long.parseLong(fields[1]), Integer.parseInt(fields[2]), Long
											.parseLong(fields[3]));
									addTraceSync(s);
								} else if (fields[last].equals(LOG_KEY_DECODER)) {

									if (fields.length < 3) throw new LoadDatabaseException(lineNum, "Decoder info should have at leaset 3 fields but has " + fields.length
											+ " fields");
									decoderLines.put(lineNum, fields);
								} else if (fields[last].equals(LOG_KEY_MONITOR)) {

									if (fields.length < 3) throw new LoadDatabaseException(lineNum, "Monitor info should have at leaset 3 fields but has " + fields.length
											+ " fields");
									try {
										Map<MonitorInfoKey, Object> params = new EnumMap<MonitorInfoKey, Object>(MonitorInfoKey.class);
										// Example: "5 TYPE foo M" has 4 fields, and i=1 yields
										// TYPE set to foo. "5 - M" has 3 fields and gives an empty
										// map.
										if (fields.length > 3) {
											// An odd field count would leave a key without a
											// value.
											if ((fields.length & 1) == 1) { throw new LoadDatabaseException(lineNum,
													"Monitor info should have an even number of fields but seem to have  " + fields.length + " fields"); }
											for (int i = 1; i < fields.length - 1; i += 2) {
												// An unknown key name makes valueOf throw, and the
												// catch below turns that into a load error.
												MonitorInfoKey mInfo = MonitorInfoKey.valueOf(fields[i]);
												Class<?> clazz = mInfo.getType();
												Object value;
												if (clazz == Integer.class) {
													value = Integer.parseInt(fields[i + 1]);
												} else if (clazz == MonitorSlaveMap.class) {
													value = MonitorSlaveMapBuilder.deserialize(fields[i + 1]);
												} else {
													value = fields[i + 1];
												}
												params.put(mInfo, value);
											}
										}
										setMonitorInfo(Integer.parseInt(fields[0]), params);
									} catch (Exception e) {
										// Every failure in this block, including the odd-count
										// check, reaches the caller as a LoadDatabaseException
										// carrying only the line number.
										throw new LoadDatabaseException(lineNum);
									}
								} else if (fields[last].equals(LOG_KEY_STOP)) {
									// STOP only marks completion. Any lines after it are still
									// read and applied.
									blockComplete = true;
								} else {

									// Anything not tagged is a data line "monitor timestamp
									// hexdata".
									if (fields.length != 3) throw new LoadDatabaseException(lineNum, "Data event should have 3 fields but has " + fields.length + " fields");
									ITraceEvent e = new TraceEvent(Integer.parseInt(fields[0]), Long.parseLong(fields[1]), parseByteArray(fields[2]), ITraceEvent.Kind.DATA, this);
									addEvents(Collections.singletonList(e));
								}
							}
							// The STOP footer is required, so a truncated file is rejected even if
							// every line it has is valid.
							if (!blockComplete) throw new LoadDatabaseException(lineNum, "Database file is incomplete. Missing " + LOG_KEY_STOP);

							// Now deal with decoder lines, since decoder needs
							// required registers and monitor info
							for (Map.Entry<Integer, String[]> entry : decoderLines.entrySet()) {
								// Errors in this pass report the line number of the original
								// decoder line.
								lineNum = entry.getKey();
								String[] fields = entry.getValue();

								int monitorId = Integer.parseInt(fields[0]);
								Map<Integer, Integer> regs = new HashMap<Integer, Integer>();

								// Parse registers
								for (int i = 2; i < fields.length - 1; i += 2) {
									// Registers are address/value pairs starting at field 2. In "3
									// typ 16 1 20 2 D" they become 16→1 and 20→2. A lone trailing
									// address pairs with the "D" tag and fails as a non-integer.
									try {
										regs.put(Integer.parseInt(fields[i]), Integer.parseInt(fields[i + 1]));
									} catch (NumberFormatException e) {
										throw new LoadDatabaseException(lineNum, "Register address or value does not seem to be an integer");
									}
								}

								// Create the decoder
								String typeStr = fields[1];
								// The broker decides which register addresses the decoder type
								// needs. Any that are absent abort the load and are listed in the
								// message.
								List<Integer> reqRegs = decoderFactory.getRequiredRegisters(typeStr);
								// Check for required registers
								if (!regs.keySet().containsAll(reqRegs)) {
									List<Integer> missingRegs = new ArrayList<Integer>(reqRegs);
									missingRegs.removeAll(regs.keySet());
									throw new LoadDatabaseException(lineNum, "The following required registers are not available: " + missingRegs);
								}

								// getMonitorInfo returns null when no M line was read for this
								// monitor id, which is reported as a load error.
								Map<MonitorInfoKey, Object> info = getMonitorInfo(monitorId);
								if (info == null) throw new LoadDatabaseException(lineNum, "No monitor info for monitor " + monitorId);

								ITraceDecoder decoder = decoderFactory.create(typeStr, regs, info);
								if (decoder == null) throw new LoadDatabaseException(lineNum, "Unrecongnised monitor type " + typeStr);
								// Stores the parsed registers with the decoder, so a later save
								// writes them back.
								setDecoder(monitorId, decoder, regs);
							}

						} finally {
							in.close();
						}
					}
				}
			}
		}
	}

	/**
	 *
	 * @param s a String to convert to a byte array
	 * @return The byte array corresponding to the provided String
	 */
	private static byte[] parseByteArray(String s) {
		// Expects hexadecimal text, two digits per byte, as written by TraceUtils.toHex on save.
		return DatatypeConverter.parseHexBinary(s);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveDatabase(String fileName) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(fileName));
		// All four locks are held during the write, in the usual order, so the file is one
		// consistent picture.
		synchronized(inMemoryEventsLock){
			synchronized(timeSyncsLock){
				synchronized(decoderMapLock){
					synchronized(idToInfoMapLock){
						new DatabaseWriter(this, out).write();
					}
				}
			}
		}
		// PrintWriter does not throw on write errors. checkError is read before close, and any
		// failure becomes one IOException.
		boolean failed = out.checkError();
		out.close();
		if (failed) throw new IOException("Failed to write database file " + fileName);
	}

	/**
	 * Writes the lines loadDatabase reads. The caller must already hold all four locks, since the
	 * collections are read directly.
	 */
	static class DatabaseWriter {

		private final TraceDatabase db;
		private final PrintWriter out;
		private final TclObjectConverter toc = new TclObjectConverter();

		public DatabaseWriter(final TraceDatabase db, final PrintWriter out) {
			this.db = db;
			this.out = out;
		}

		/**
		 * Order is events, syncs, decoders, monitor info, then STOP. The loader defers decoder
		 * lines, so decoders may come before the monitor info they depend on.
		 */
		public void write() {
			// Header indicating format version
			out.println("v1.0");
			// For all events
			for (ITraceEvent e : db.inMemoryEvents) {
				log(out, e);
			}
			// For all time syncs
			for (ITraceSync s : db.timeSyncs) {
				log(out, s);
			}

			// A decoder is written only if its monitor has info with a TYPE string, since that
			// string is the decoder type the loader passes to the broker.
			for (Map.Entry<Integer, TraceDecoderInfo> d : db.decoderMap.entrySet()) {
				Map<MonitorInfoKey, Object> infoMap = db.idToInfoMap.get(d.getKey());
				if (infoMap == null) continue;
				String typeStr = (String) infoMap.get(MonitorInfoKey.TYPE);
				if (typeStr == null || d.getValue() == null) continue;
				log(out, d.getKey(), typeStr, d.getValue());
			}

			// For all monitor info
			for (Map.Entry<Integer, Map<MonitorInfoKey, Object>> m : db.idToInfoMap.entrySet()) {
				if (m.getValue() == null) continue;
				log(out, m.getKey(), m.getValue());
			}

			// Footer indicating stop logging (required since monitor info is
			// saved last)
			out.println(LOG_KEY_STOP);
		}

		/**
		 * Data with no bytes is printed as "{}" so the line still splits into three fields on
		 * load.
		 */
		private void log(PrintWriter out, final ITraceEvent e) {
			out.print(e.getMonitorId());
			out.print(" ");
			out.print(e.getLocalTimeStamp());
			out.print(" ");
			if (e.getKind() == ITraceEvent.Kind.DATA) {
				byte[] data = e.getRawData();
				if (data.length > 0) {
					out.print(TraceUtils.toHex(data));
				} else {
					this.out.print("{}");
				}
			} else if (e.getKind() == ITraceEvent.Kind.EVENT_LOSS) {
				out.print(LOG_KEY_EVENT_LOSS);
			} else if (e.getKind() == ITraceEvent.Kind.DATA_CORRUPTION) {
				out.print(TraceUtils.toHex(e.getRawData()));
				out.print(" ");
				out.print(LOG_KEY_EVENT_CORRUPTION);
			} else { throw new AssertionError("Unrecongised event kind: " + e.getKind()); }
			out.println();
		}

		/**
		 * The field order here must match the parse order in loadDatabase's sync branch.
		 */
		private void log(PrintWriter out, final ITraceSync s) {
			out.print(s.getMonitorId());
			out.print(" ");
			out.print(s.getLocalTimeStamp());
			out.print(" ");
			out.print(s.getClockPeriod());
			out.print(" ");
			out.print(s.getTimeOffset());
			out.print(" ");
			out.print(LOG_KEY_SYNC);
			out.println();
		}

		/**
		 * Registers follow the type as "address value" pairs in map iteration order, separated by
		 * single spaces. No Tcl quoting is applied.
		 */
		private void log(PrintWriter out, final int monitorId, final String typeStr, final TraceDecoderInfo d) {
			out.print(monitorId);
			out.print(" ");
			out.print(typeStr);
			if (d.getRegisters() != null) {
				for (Map.Entry<Integer, Integer> entry : d.getRegisters().entrySet()) {
					out.print(" ");
					out.print(entry.getKey());
					out.print(" ");
					out.print(entry.getValue());
				}
			}
			out.print(" ");
			out.print(LOG_KEY_DECODER);
			out.println();
		}

		private void log(PrintWriter out, final int monitorId, final Map<MonitorInfoKey, Object> infoMap) {
			List<String> parts = new ArrayList<String>();
			parts.add(Integer.toString(monitorId));
			for (Map.Entry<MonitorInfoKey, Object> e : infoMap.entrySet()) {
				// Keys not marked as saved, and null values, are left out. Such keys are absent
				// after a reload.
				if (!e.getKey().isSaved()) continue;
				if (e.getValue() == null) continue;
				MonitorInfoKey key = e.getKey();
				parts.add(key.name());
				Class<?> clazz = key.getType();
				String value;
				// MonitorSlaveMap values go through the builder's serializer. Every other value is
				// written with toString, which the loader parses back as an Integer or keeps as a
				// String according to the key's type.
				if (clazz == MonitorSlaveMap.class) {
					value = MonitorSlaveMapBuilder.serialize((MonitorSlaveMap) e.getValue());
				} else {
					value = e.getValue().toString();
				}
				parts.add(value);
			}
			// With no saved info a placeholder keeps the line at the 3 fields the loader expects.
			if (parts.size() == 1) parts.add("-");
			parts.add(LOG_KEY_MONITOR);
			try {
				// Converting through Tcl lets values that contain spaces survive the list split on
				// load.
				String line = toc.convertObjectToTclString(parts);
				out.println(line);
			} catch (TclObjectConverter.TclConvertException ex) {
			}
		}
	}

	/**
	 * Public, and called both by the constructor and by loadDatabase. It takes all four locks so
	 * no reader sees a half-reset state.
	 */
	public void init() {
		// synchronized everything to prevent any more threads from trying to
		// access the database
		synchronized(inMemoryEventsLock){
			synchronized(timeSyncsLock){
				synchronized(decoderMapLock){
					synchronized(idToInfoMapLock){
						inMemoryEvents = new LinkedList<ITraceEvent>();
						timeSyncs = new LinkedList<ITraceSync>();
						decoderMap = new HashMap<Integer, TraceDecoderInfo>();
						idToInfoMap = new HashMap<Integer, Map<MonitorInfoKey, Object>>();
						size.set(0);

						// Clearing the chain means the first event after a reset has no
						// predecessor. The sequence counter keeps running.
						srcToPreviousEvent = new HashMap<Integer, ITraceEvent>();
					}
				}
			}
		}
	}

	/**
	 * A null data array counts as zero, so loss events cost only the fixed 32 bytes.
	 */
	int getRawDataLength(ITraceEvent e) {
		byte[] d = e.getRawData();
		if (d == null) return 0;
		return d.length;
	}
}
