/*
 * Turns decoded trace events from the database into per-key result lists for the bus analyzer,
 * with each ITraceDecodeKey grouped under the provider that owns it. Each public query first picks
 * a list of events: either a time window padded per provider, or everything up to a time. It then
 * runs them through get, which walks each event's display tree with parseTree, filters by
 * provider, attaches virtual register results and can keep only the newest result per key. The
 * constructor fills the key, tracker and monitor-info maps from ProviderCollection and registers a
 * listener, so updateProviders rebuilds those maps whenever the provider list changes. Every query
 * also updates largestTracking as a side effect.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDataProvider;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.busanalyzer.IResultCollection;
import com.torrazo.systemconsole.busanalyzer.internal.ProviderCollection.IProviderListener;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegisterDispatcher;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorDecodeKeys;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorInfoKey;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder.FieldType;
import com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode.TraceDisplayNodeType;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.internal.TraceFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

public class DataProvider implements IDataProvider {
   private ITraceDatabase db;

   /**
    * Maps each decode key to its owning provider; filter and getProvidersInResultSet read
    * providers back through it. It is held weakly, so an entry can vanish once nothing else
    * references its key.
    */
   private Map<ITraceDecodeKey, IProvider> backing;
   /**
    * Synthesized keys for display-node enums that a monitor's decode keys do not cover, one per
    * enum per provider. Keeping them means repeat events reuse the same key object and so land in
    * the same result list.
    */
   private Map<IProvider, Map<Enum<?>, ITraceDecodeKey>> unknownKeyMap;

   /**
    * Monitor id to provider, filled only in the constructor; getDecodeKeyForEnum uses it to choose
    * the owner of a synthesized key.
    */
   private Map<Integer, IProvider> traceIdMap;
   /**
    * Per-key overflow trackers fed by every numeric value parsed. The constructor gives one only
    * to SAMPLE keys, while addSingleProvider gives one to every key.
    */
   private Map<ITraceDecodeKey, KeyOverflowTracker> overflowTracking;
   /**
    * Largest Long seen per key, updated only from NUMBER display nodes.
    */
   private Map<ITraceDecodeKey, Long> largestTracking;
   /**
    * Monitor info per monitor id, read by getDecodeKeyForEnum to find the DECODE_KEYS map without
    * a database query each time.
    */
   private Map<Integer, Map<MonitorInfoKey, Object>> infoKeyCache;

   private Map<Long, Map<ITraceDecodeKey, List<IResult>>> eventCache = Collections
         .synchronizedMap(new LRUCache<Long, Map<ITraceDecodeKey, List<IResult>>>(50000));

   /**
    * Optional; while null, attachSWVRegResults adds nothing.
    */
   private IVirtualSWRegisterDispatcher virtualDispatch;
   private TimestampNormalization tsNormalizer;

   private static final boolean ALLOW_CACHING = false;
   private static final boolean ALLOW_OVERFLOW_PROTECTION = false;
   private static final boolean NORMALIZE_TIMESTAMPS = false;

   public DataProvider(ITraceDatabase db) {
      this(db, null);
   }

   /**
    * Builds all lookup maps from the providers present at construction time. The listener is
    * registered only after the maps are filled, and later provider changes reach the maps through
    * updateProviders.
    */
   public DataProvider(ITraceDatabase db, IVirtualSWRegisterDispatcher dispatch) {
      this.db = db;
      backing = new WeakHashMap<ITraceDecodeKey, IProvider>();
      overflowTracking = new WeakHashMap<ITraceDecodeKey, KeyOverflowTracker>();
      traceIdMap = new HashMap<Integer, IProvider>();
      unknownKeyMap = new HashMap<IProvider, Map<Enum<?>, ITraceDecodeKey>>();
      infoKeyCache = new HashMap<Integer, Map<MonitorInfoKey, Object>>();
      largestTracking = new HashMap<ITraceDecodeKey, Long>();
      tsNormalizer = new TimestampNormalization();

      virtualDispatch = dispatch;

      List<IProvider> providersInSystem = ProviderCollection.getInstance().getProviders();

      for (IProvider p : providersInSystem) {
         traceIdMap.put(p.getMonitorId(), p);

         List<ITraceDecodeKey> keys = p.getSources();
         for (ITraceDecodeKey key : keys) {
            backing.put(key, p);

            // Only SAMPLE keys get an overflow tracker here.
            if (key.getType() == FieldType.SAMPLE) {
               overflowTracking.put(key, new KeyOverflowTracker(key));
            }
         }

         infoKeyCache.put(p.getMonitorId(), db.getMonitorInfo(p.getMonitorId()));
      }

      ProviderCollection.getInstance().registerListener(new DpProviderListener());
   }

   /**
    * Returns null for a key with no NUMBER value seen yet, unless addSingleProvider seeded it with
    * 0.
    */
   @Override
   public Object getLargestForKey(ITraceDecodeKey key) {
      return largestTracking.get(key);
   }

   @Override
   public IResultCollection getResultSlice(long startTime, long endTime) {
      return getResultSlice(ProviderFilter.ALL(), startTime, endTime);
   }

   /**
    * Pads the window with up to 30 events per enabled provider before startTime and 1 after
    * endTime. Every result is kept, not only the latest, so each key gets a time series reaching
    * just past both edges.
    */
   @Override
   public IResultCollection getResultSlice(IProviderFilter filter, long startTime, long endTime) {
      List<ITraceEvent> traces = getEventsInTimeWindowPlusPerProvider(startTime, endTime, 30, 1);
      return get(traces, filter, false);
   }

   @Override
   public IResultCollection getLatest() {
      return getLatest(ProviderFilter.ALL());
   }

   @Override
   public IResultCollection getLatest(long atTime) {
      return getLatest(ProviderFilter.ALL(), atTime);
   }

   /**
    * Uses every in-memory event but chops each key down to its newest result.
    */
   @Override
   public IResultCollection getLatest(IProviderFilter filter) {
      List<ITraceEvent> traces = new ArrayList<ITraceEvent>(db.getSnapshot(TraceFilter.allInMemoryEvents()).getEvents());

      return get(traces, filter, true);
   }

   /**
    * Same as above, but limited to events from time 0 up to atTime.
    */
   @Override
   public IResultCollection getLatest(IProviderFilter filter, long atTime) {
      List<ITraceEvent> traces = new ArrayList<ITraceEvent>(db.getSnapshot(TraceFilter.timeWindowInMemory(0, atTime)).getEvents());

      return get(traces, filter, true);
   }

   /**
    * Shared by all queries. The first and last entries of traces supply the collection's time
    * bounds, so traces is expected in global-time order.
    */
   private IResultCollection get(List<ITraceEvent> traces, IProviderFilter filter, boolean shouldChop) {
      if (traces.size() == 0)
         return ResultCollection.EMPTY;

      Map<ITraceDecodeKey, List<IResult>> results = new HashMap<ITraceDecodeKey, List<IResult>>();

      for (ITraceEvent trace : traces) {
         addNextEventResults(results, getNextEventResult(trace));
      }

      // Filtering runs before virtual results are attached, so the provider filter never removes
      // those results. Chopping runs after, so they are also cut to their newest entry.
      filter(results, filter);

      attachSWVRegResults(results);

      if (shouldChop)
         chopToLatest(results);

      long firstEventTimestamp = traces.get(0).getGlobalTime();
      long lastEventTimestamp = traces.get(traces.size() - 1).getGlobalTime();

      return new ResultCollection(results, getProvidersInResultSet(results), firstEventTimestamp, lastEventTimestamp);
   }

   /**
    * Decrements the remaining count for monitor id num, never below zero. Ids not in the map are
    * ignored, so events from disabled providers count toward no quota.
    */
   private void subtractMap(Map<Integer, Integer> idPerNum, int num) {
      for (Entry<Integer, Integer> entry : idPerNum.entrySet()) {
         if (entry.getKey() == num) {
            int val = entry.getValue();

            if (val > 0) // only subtract if needed
               idPerNum.put(entry.getKey(), val - 1);
         }
      }
   }

   /**
    * True while any provider still needs events; a provider with no events in range keeps the walk
    * going to the end of the list.
    */
   private boolean hasRemain(Map<Integer, Integer> idPerNum) {
      for (Entry<Integer, Integer> entry : idPerNum.entrySet()) {
         if (entry.getValue() != 0)
            return true;
      }

      return false;
   }

   private Collection<Integer> getMonitorIdsForEnabledProviders() {
      Set<Integer> ret = new HashSet<Integer>();

      for (IProvider p : ProviderCollection.getInstance().getProvidersEnabled()) {
         ret.add(p.getMonitorId());
      }

      return ret;
   }

   /**
    * Returns the events from the first one at or after startTime through the first one at or after
    * endTime. The range is widened leftwards until each enabled provider has leftNum earlier
    * events, and rightwards until each has rightNum later ones, or until the list ends. Example
    * with leftNum 2: walking back over monitor ids A, B, A, B brings both counts to 0 and the walk
    * stops.
    */
   private List<ITraceEvent> getEventsInTimeWindowPlusPerProvider(long startTime, long endTime, int leftNum, int rightNum) {
      if (startTime > endTime)
         return Collections.emptyList();

      List<ITraceEvent> traceTemp = new ArrayList<ITraceEvent>(db.getSnapshot(TraceFilter.allInMemoryEvents()).getEvents());

      // Both indexes default to size, meaning not found; the scan ends as soon as endIdx is found.
      int startIdx = traceTemp.size();
      int endIdx = traceTemp.size();

      for (int i = 0; i < traceTemp.size() && endIdx == traceTemp.size(); i++) { // improve searching
         if (startIdx == traceTemp.size() && traceTemp.get(i).getGlobalTime() >= startTime)
            startIdx = i;

         if (endIdx == traceTemp.size() && traceTemp.get(i).getGlobalTime() >= endTime)
            endIdx = i; // make linear search at first then improve
      }

      // keep a map of event requirement, subtract as we see events and start to search by time
      // once either of the thresholds are met, we can stop searching.

      Map<Integer, Integer> idPerNum = new HashMap<Integer, Integer>();

      // traverse left first
      for (Integer mId : getMonitorIdsForEnabledProviders()) {
         idPerNum.put(mId, leftNum);
      }

      // The post-decrement means the first event examined is the one just before startIdx. When
      // hasRemain turns false, the index has already moved one step past the last examined event,
      // so that earlier event is included too.
      while (startIdx-- > 1 && hasRemain(idPerNum)) {
         ITraceEvent curEvent = traceTemp.get(startIdx);

         subtractMap(idPerNum, curEvent.getMonitorId());
      }

      // traverse right
      for (Integer mId : getMonitorIdsForEnabledProviders()) {
         idPerNum.put(mId, rightNum);
      }

      // The check runs before the increment, so the walk starts at the event after endIdx. If
      // endIdx was never found, it starts at size and ends beyond the list; the subList below then
      // throws and control passes to the bounded copy in the catch block.
      while (endIdx++ < traceTemp.size() - 1 && hasRemain(idPerNum)) {
         ITraceEvent curEvent = traceTemp.get(endIdx);

         subtractMap(idPerNum, curEvent.getMonitorId());
      }

      List<ITraceEvent> ret;

      try {
         // endIdx is inclusive, hence the + 1.
         ret = new ArrayList<ITraceEvent>(traceTemp.subList(startIdx, endIdx + 1));
      } catch (IndexOutOfBoundsException e) {
         // this really shouldn't happen -- but the point is I don't want the system to break
         // because of something I did wrong

         ret = new ArrayList<ITraceEvent>();

         // The left walk drives startIdx to -1 when it began at 0, so it is clamped here; the loop
         // bound keeps the copy inside the list.
         if (startIdx < 0)
            startIdx = 0;

         for (int i = startIdx; i <= endIdx && i < traceTemp.size(); i++) {
            ret.add(traceTemp.get(i));
         }
      }

      return ret;
   }

   /**
    * Lets the dispatcher add results for virtual software registers into the same key map.
    */
   private void attachSWVRegResults(Map<ITraceDecodeKey, List<IResult>> results) {
      if (virtualDispatch != null)
         virtualDispatch.attachVirtualResults(results);
   }

   /**
    * Setting null turns virtual results off for later queries.
    */
   void setDispatcher(IVirtualSWRegisterDispatcher dispatch) {
      virtualDispatch = dispatch;
   }

   /**
    * Returns 0 when no events are in memory.
    */
   long getLastEventTimestamp() {
      long ret = 0;

      List<ITraceEvent> traces = new ArrayList<ITraceEvent>(db.getSnapshot(TraceFilter.allInMemoryEvents()).getEvents());

      if (traces.size() > 0)
         ret = traces.get(traces.size() - 1).getGlobalTime();

      return ret;
   }

   /**
    * Returns 0 when no events are in memory; like getLastEventTimestamp, it copies the whole
    * snapshot to read one element.
    */
   long getFirstEventTimestamp() {
      long ret = 0;

      List<ITraceEvent> traces = new ArrayList<ITraceEvent>(db.getSnapshot(TraceFilter.allInMemoryEvents()).getEvents());

      if (traces.size() > 0)
         ret = traces.get(0).getGlobalTime();

      return ret;
   }

   /**
    * A key missing from backing adds null to the set.
    */
   private Set<IProvider> getProvidersInResultSet(Map<ITraceDecodeKey, List<IResult>> results) {
      Set<IProvider> resultSetOfProviders = new HashSet<IProvider>();

      for (Entry<ITraceDecodeKey, List<IResult>> ent : results.entrySet()) {
         resultSetOfProviders.add(backing.get(ent.getKey()));
      }

      return resultSetOfProviders;
   }

   /**
    * Returns the tracker's overflow-corrected value for a numeric sample. It falls back to the raw
    * value when the key has no tracker, the correction throws ArithmeticException, or the
    * correction yields null. With ALLOW_OVERFLOW_PROTECTION false, parseTree does not call it.
    */
   private Object updateForOverflowIfNecessary(ITraceDecodeKey key, Object original) {
      Object ret = original;
      Object adjusted = original;

      if (original instanceof Number) {
         KeyOverflowTracker tracker = overflowTracking.get(key);

         if (tracker != null) {
            try {
               adjusted = tracker.getValueWithOverflowConsidered((Number) original);
               ret = adjusted;
            } catch (ArithmeticException e) {
               ret = original;
            }

            if (adjusted == null)
               ret = original;
         }
      }

      return ret;
   }

   /**
    * Feeds every numeric value and its event time to the key's tracker, even while overflow
    * correction is switched off, so tracker state follows the full stream of parsed values.
    */
   private void incrementOverflowIfNecessary(ITraceDecodeKey key, Object value, long timestamp) {
      if (value instanceof Number) {
         Number numVal = (Number) value;

         KeyOverflowTracker tracker = overflowTracking.get(key);

         if (tracker != null)
            tracker.setNewValue(numVal.longValue(), timestamp);
      }
   }

   /**
    * Resolves a display node's enum to the monitor's decode key through the DECODE_KEYS entry of
    * its monitor info. When the cache lacks the monitor, the database is queried and the answer is
    * not stored. An enum with no mapping gets a per-provider synthesized key, so the result is not
    * null.
    */
   private ITraceDecodeKey getDecodeKeyForEnum(Enum<?> key, ITraceEvent t) {
      ITraceDecodeKey ret = null;

      Map<MonitorInfoKey, Object> monitorInfo = infoKeyCache.get(t.getMonitorId());

      if (monitorInfo == null)
         monitorInfo = db.getMonitorInfo(t.getMonitorId());

      Object keyObj = monitorInfo.get(ITraceDatabase.MonitorInfoKey.DECODE_KEYS);

      if (keyObj != null) {
         // Any other type stored under DECODE_KEYS is rejected outright.
         if (!(keyObj instanceof MonitorDecodeKeys))
            throw new UnsupportedOperationException();

         MonitorDecodeKeys<?> keys = (MonitorDecodeKeys<?>) keyObj;
         Map<?, ITraceDecodeKey> keyMap = keys.getKeys();

         ret = keyMap.get(key);
      }

      if (ret == null)
         ret = getUnknownKey(traceIdMap.get(t.getMonitorId()), key);

      return ret;
   }

   /**
    * Registered by the constructor; every provider change triggers a full rebuild through
    * updateProviders.
    */
   private class DpProviderListener implements IProviderListener {

      @Override
      public void providerUpdated(List<IProvider> newProviders) {
         updateProviders(newProviders);
      }
   }

   /**
    * Keeps the maximum and ignores null. Example: with 10 stored, 7 leaves 10 and then 12 stores
    * 12.
    */
   private void updateLargest(ITraceDecodeKey key, Long value) {
      if (value != null) {
         if (!largestTracking.containsKey(key)) {
            largestTracking.put(key, value);
         } else {
            Long current = largestTracking.get(key);

            if (current.compareTo(value) < 0) {
               largestTracking.put(key, value);
            }
         }
      }
   }

   /**
    * Depth-first walk of an event's display tree. Every node with an enum key yields one Result,
    * stamped with the event's global time and appended to that key's list. Nodes without a key
    * yield nothing, but their children are still visited.
    */
   private void parseTree(ITraceEvent t, ITraceDisplayNode root, Map<ITraceDecodeKey, List<IResult>> res) {
      for (ITraceDisplayNode child : root.getChildren()) {
         Enum<?> key = child.getKey();

         if (key != null) {
            ITraceDecodeKey decodeKey = getDecodeKeyForEnum(key, t);

            IProvider provider = backing.get(decodeKey);
            Object value = child.getValue();
            long timestamp = t.getGlobalTime();

            TraceDisplayNodeType nodeType = child.getType();

            // Only NUMBER nodes holding a Long update largestTracking.
            if (nodeType == TraceDisplayNodeType.NUMBER && value instanceof Long) {
               updateLargest(decodeKey, (Long) value);
            }

            incrementOverflowIfNecessary(decodeKey, value, timestamp);

            // With the flag false, the raw value is stored even though the tracker was fed above.
            if (ALLOW_OVERFLOW_PROTECTION) {
               value = updateForOverflowIfNecessary(decodeKey, value);
            }

            Result.Builder builder = new Result.Builder();
            Result result = builder.setEvent(t).setType(nodeType).setProvider(provider).setValue(value).setTimestamp(timestamp)
                  .build();

            if (res.containsKey(decodeKey)) {
               res.get(decodeKey).add(result);
            } else {
               List<IResult> resList = new ArrayList<IResult>();
               resList.add(result);

               res.put(decodeKey, resList);
            }
         }

         parseTree(t, child, res);
      }
   }

   /**
    * Returns one stable synthesized key per provider and enum; its name is the enum's name, and
    * its units, type and max value are null.
    */
   private ITraceDecodeKey getUnknownKey(IProvider p, Enum<?> key) {
      if (!unknownKeyMap.containsKey(p)) {
         unknownKeyMap.put(p, new HashMap<Enum<?>, ITraceDecodeKey>());
      }

      Map<Enum<?>, ITraceDecodeKey> unknownForProvider = unknownKeyMap.get(p);

      if (unknownForProvider.containsKey(key)) {
         ITraceDecodeKey cachedKey = unknownForProvider.get(key);
         // updateProviders removes every key from backing, synthesized ones included, so a cached
         // key is registered again on each use.
         backing.put(cachedKey, p);
         return cachedKey;
      } else {
         ITraceDecodeKey newUnkKey = new ITraceDecodeKey() {
            @Override
            public String getUnits() {
               return null;
            }

            @Override
            public FieldType getType() {
               return null;
            }

            @Override
            public String getName() {
               return key.name();
            }

            @Override
            public Number getMaxValue() {
               return null;
            }
         };

         Map<Enum<?>, ITraceDecodeKey> perProviderMap = unknownKeyMap.get(p);
         perProviderMap.put(key, newUnkKey);
         backing.put(newUnkKey, p);

         return newUnkKey;
      }
   }

   /**
    * Picks the result with the largest timestamp; because of >=, ties go to the one later in the
    * list. Example: timestamps 5, 7, 7 return the third.
    */
   private IResult findNewestIResult(List<IResult> t) {
      IResult ret = null;

      long ts = -1;

      for (IResult r : t) {
         long timestamp = r.getTimestamp();
         if (timestamp >= ts) {
            ret = r;
            ts = timestamp;
         }
      }

      return ret;
   }

   /**
    * Replaces each list of two or more results with a fixed-size one-element list holding its
    * newest. The put only replaces values of keys already present, so the key set does not change
    * during iteration.
    */
   private void chopToLatest(Map<ITraceDecodeKey, List<IResult>> results) {
      for (Entry<ITraceDecodeKey, List<IResult>> result : results.entrySet()) {
         List<IResult> allResultsForKey = result.getValue();

         if (allResultsForKey.size() > 1) {
            IResult latestResult = findNewestIResult(allResultsForKey);
            results.put(result.getKey(), Arrays.asList(latestResult));
         }
      }
   }

   /**
    * Events without decoded data, or with a global time of 0 or less, contribute nothing.
    */
   private Map<ITraceDecodeKey, List<IResult>> getNextEventResult(ITraceEvent t) {
      Map<ITraceDecodeKey, List<IResult>> resultList = new HashMap<ITraceDecodeKey, List<IResult>>();

      ITraceDecodedData decoded = t.getDecodedData();
      if (decoded != null && t.getGlobalTime() > 0) {
         Map<Object, Object> fields = t.getDecodedData().getFields();

         if (fields != null) {
            ITraceDisplayNode root = (ITraceDisplayNode) fields.get(ITraceDecodedData.Field.HIERARCHICAL_INFO);

            parseTree(t, root, resultList);
         }
      }

      return resultList;
   }

   /**
    * Copies a key's list the first time the key is seen, so the total map owns a mutable ArrayList
    * that later events' results are appended to.
    */
   private void addNextEventResults(Map<ITraceDecodeKey, List<IResult>> total, Map<ITraceDecodeKey, List<IResult>> result) {
      for (Map.Entry<ITraceDecodeKey, List<IResult>> res : result.entrySet()) {
         ITraceDecodeKey resultKey = res.getKey();
         List<IResult> resultList = res.getValue();

         if (total.containsKey(resultKey)) {
            total.get(resultKey).addAll(resultList);
         } else {
            List<IResult> copyResultList = new ArrayList<IResult>(resultList);
            total.put(resultKey, copyResultList);
         }
      }
   }

   /**
    * For any filter other than ALL, drops every key whose provider in backing is not in
    * filter.getIncluded(); keys absent from backing stay in the results.
    */
   private void filter(Map<ITraceDecodeKey, List<IResult>> results, IProviderFilter filter) {
      if (!filter.equals(ProviderFilter.ALL())) {
         List<ITraceDecodeKey> toRemove = getKeysToFilter(filter);
         for (ITraceDecodeKey toFilter : toRemove) {
            results.remove(toFilter);
         }
      }
   }

   private List<ITraceDecodeKey> getKeysToFilter(IProviderFilter filter) {
      // slow -- should cache

      List<ITraceDecodeKey> keysToFilterOut = new ArrayList<ITraceDecodeKey>();

      Collection<IProvider> filteredProviders = filter.getIncluded();

      for (Map.Entry<ITraceDecodeKey, IProvider> keyMap : backing.entrySet()) {
         if (!filteredProviders.contains(keyMap.getValue())) {
            keysToFilterOut.add(keyMap.getKey());
         }
      }

      return keysToFilterOut;
   }

   /**
    * Clears one key from every per-key store. infoKeyCache is keyed by monitor id, so it drops the
    * provider's monitor info as a whole.
    */
   private void removeSingleProvider(ITraceDecodeKey decodeKey, IProvider provider) {
      backing.remove(decodeKey);
      overflowTracking.remove(decodeKey);
      largestTracking.remove(decodeKey);
      if (provider != null)
         infoKeyCache.remove(provider.getMonitorId());
   }

   /**
    * Unlike the constructor, gives every key an overflow tracker and seeds its largest value with
    * 0, so getLargestForKey returns 0 rather than null until a value above 0 arrives.
    */
   private void addSingleProvider(IProvider p) {
      List<ITraceDecodeKey> keys = p.getSources();

      for (ITraceDecodeKey key : keys) {
         backing.put(key, p);
         overflowTracking.put(key, new KeyOverflowTracker(key));
         largestTracking.put(key, 0L);
      }

      // A failing monitor-info lookup is only printed. The key mappings added above stay, and
      // getDecodeKeyForEnum then falls back to the database.
      try {
         infoKeyCache.put(p.getMonitorId(), db.getMonitorInfo(p.getMonitorId()));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rebuilds from scratch: removes every key now in backing, adds each new provider, then resets
    * timestamp normalization. traceIdMap and unknownKeyMap are left as they are.
    */
   private void updateProviders(List<IProvider> newProviders) {
      // be smart -- maybe providers are added or removed.. should only act on the vice-versa of those
      Map<ITraceDecodeKey, IProvider> backingCopy = new WeakHashMap<ITraceDecodeKey, IProvider>(backing);

      for (Map.Entry<ITraceDecodeKey, IProvider> inSys : backingCopy.entrySet()) {
         removeSingleProvider(inSys.getKey(), inSys.getValue());
      }

      for (IProvider p : newProviders) {
         // A provider that fails to add is printed and skipped, so the others still register.
         try {
            addSingleProvider(p);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      tsNormalizer.reset();
   }
}
