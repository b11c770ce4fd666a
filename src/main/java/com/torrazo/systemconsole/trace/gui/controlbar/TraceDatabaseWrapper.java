/*
 * Stands in for a trace database that may not exist yet. Until setDatabase supplies a delegate,
 * every read returns a null, empty or zero result; once a delegate is set, reads pass straight
 * through to it. The delegate sits in a volatile field, so a value set on one thread is seen by
 * readers on other threads. Each read copies that field to a local once, so the null check and the
 * forwarded call use the same object. Loading, saving, adding events or syncs, and setting the
 * decoder, size or monitor info throw UnsupportedOperationException whether or not a delegate is
 * set.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.ITraceFilter;
import com.torrazo.systemconsole.trace.database.ITraceSnapshot;
import com.torrazo.systemconsole.trace.database.ITraceSync;
import com.torrazo.systemconsole.trace.database.LoadDatabaseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ITraceDatabase proxy that wraps a specific ITraceDatabase implementation.
 * <p>It forwards the read-only invocations to the ITraceDatabase implementation
 * set by calling the setDatabase() method; all mutating operations are unsupported.
 */
public class TraceDatabaseWrapper implements ITraceDatabase {
   // set at runtime when the trace database implementation is known
   private volatile ITraceDatabase db;

   // it is called when database implementation is known
   void setDatabase(ITraceDatabase db) {
      // May be called more than once to replace the delegate; passing null puts the wrapper back
      // into its empty state.
      this.db = db;
   }

   @Override
   public ITraceDecoder getDecoder(int decoderMMDId) {
      // Read the volatile field once, because re-reading it after the null check could see a
      // different value if setDatabase runs in between.
      ITraceDatabase db = this.db;
      return db != null ? db.getDecoder(decoderMMDId) : null;
   }

   @Override
   public Set<Integer> getMonitorIds() {
      ITraceDatabase db = this.db;
      Set<Integer> value = db != null ? db.getMonitorIds() : null;
      // Both "no delegate" and "delegate returned null" give an immutable empty set, so callers
      // can iterate without a null check.
      return value != null ? value : Collections.<Integer> emptySet();
   }

   @Override
   public Map<MonitorInfoKey, Object> getMonitorInfo(int monitorId) {
      ITraceDatabase db = this.db;
      Map<MonitorInfoKey, Object> value = db != null ? db.getMonitorInfo(monitorId) : null;
      // Same rule as the monitor ids: with no delegate, or a null answer from it, the result is an
      // immutable empty map.
      return value != null ? value : Collections.<MonitorInfoKey, Object> emptyMap();
   }

   @Override
   public long getSize() {
      ITraceDatabase db = this.db;
      // A database that is not there yet reports size 0.
      return db != null ? db.getSize() : 0;
   }

   @Override
   public long getMaxSize() {
      ITraceDatabase db = this.db;
      return db != null ? db.getMaxSize() : 0;
   }

   @Override
   public ITraceSnapshot getSnapshot(ITraceFilter filter) {
      ITraceDatabase db = this.db;
      // Without a delegate the filter is ignored and a fresh EmptySnapshot is returned, so callers
      // never receive a null snapshot.
      return db != null ? db.getSnapshot(filter) : new EmptySnapshot();
   }

   @Override
   public ITraceSync getTraceSync(ITraceEvent event) {
      ITraceDatabase db = this.db;
      // Unlike the collection getters, this returns null when no delegate is set, so callers must
      // check for it.
      return db != null ? db.getTraceSync(event) : null;
   }

   @Override
   public void loadDatabase(ISystemConsole console, String databaseFileName)
           throws FileNotFoundException, LoadDatabaseException {
      // The wrapper is read-only; this and every other mutating method below reject the call.
      throw new UnsupportedOperationException();
   }

   @Override
   public void saveDatabase(String outputFileName) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void addEvents(List<ITraceEvent> events) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void addTraceSync(ITraceSync traceSync) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setDecoder(int decoderMMDId, ITraceDecoder traceDecoder,
           Map<Integer, Integer> decoderRegs) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setMaxSize(long sizeInBytes) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setMonitorInfo(int monitorId, Map<MonitorInfoKey, Object> infoMap) {
      throw new UnsupportedOperationException();
   }

   /**
    * Used while no database is attached; both overloads return an immutable empty list for any
    * monitor id.
    */
   static class EmptySnapshot implements ITraceSnapshot {
      @Override
      public List<ITraceEvent> getEvents() {
         return Collections.emptyList();
      }

      @Override
      public List<ITraceEvent> getEvents(int monitorID) {
         return Collections.emptyList();
      }
   }
}
