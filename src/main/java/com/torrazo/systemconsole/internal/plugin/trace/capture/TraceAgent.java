package com.torrazo.systemconsole.internal.plugin.trace.capture;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.internal.core.SimpleFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A class to represent a Trace Agent. The agent can be on the local FPGA, or on a remote
 * FPGA. Local agents are identified by their word address, remote agents by their domain
 * number and offset in that domain.
 *
 */
class TraceAgent extends TraceAgentLoc {
  /**
   * Reads registers from a trace agent.
   */
  interface ITraceAgentReader {
    /**
     * Read from the agent registers.
     * @param agent The trace agent to read from.
     * @param regBase The base register index to read.
     * @param regCount The number of registers to read.
     */
   public void readConfig (TraceAgent agent, int regBase, int regCount) throws ChannelException;
  }

  /**
   * @param addr The word address of the local agent.
   * @param hasStatus Whether the agent has status feedback for its register cache.
   */
  TraceAgent (int addr, boolean hasStatus) {
    // The cache counts as fresh from construction. A status agent therefore issues no read until
    // REGISTER_LIFETIME has passed, and until then an empty cache gives null.
    super(addr);
    this.hasStatus = hasStatus;
    this.lastUpdate = System.currentTimeMillis();
    this.updateQueued = false;
  }

  /**
   * @param domainNum The domain number of the agent.
   * @param offset The offset address of the agent in the domain.
   */
  TraceAgent(int domainNum, int offset) {
    super(domainNum, offset);
    this.hasStatus = false;
  }

  /**
   * Pads the cache with nulls to cover the range. Only an update from register 0 that spans the
   * whole cache counts as a refresh. With 10 cached registers, 10 values at base 0 refresh it, but
   * 3 values at base 2 do not.
   */
  synchronized void updateRegCache (int regBase, List<Integer> values) {
    final int minSize = regBase + values.size();
    while (this.regs.size () < minSize) this.regs.add(null);
    int i = regBase;
    for (Integer v: values) {
      this.regs.set(i++, v);
    }

    boolean allRegs = regBase == 0 && this.regs.size() == values.size();
    if (allRegs) {
      this.lastUpdate = System.currentTimeMillis();
      this.updateQueued = false;
    }
  }

  /**
   * Read the trace agent registers. This method keeps a cache of register values
   * updating them in some cases and responding to request after reading the
   * values from the cache. Most trace agents (ie: time sync agent or timestamp
   * server) do not have any status feedback to indicate the register cache has
   * been updated. The last trace agent (trace store agent) does have a status
   * register that is polled to indicate there is data to read out.
   *
   * @param driver Driver to update registers in the trace agent.
   * @param regBase Base register index to read.
   * @param regCount Number of registers to read.
   * @return A future object to the list of registers. The list is only valid
   * if the driver actually returned all of the registers.
   * @throws ChannelException
   */
  Future<List<Integer>> readRegCache(ITraceAgentReader driver, int regBase, int regCount) throws ChannelException {
    if (this.hasStatus) {
      long now = System.currentTimeMillis();
      boolean needRead;
      boolean invalid;
      synchronized (this) {
        // A read is issued once the cache is 750 ms old, and only one until a full update clears
        // updateQueued or the cache reaches 5000 ms, after which every call reads again.
        needRead = (now - this.lastUpdate) >= REGISTER_LIFETIME
            && (!this.updateQueued || (now - this.lastUpdate) >= REGISTER_TIMEOUT);
        if (needRead) {
          this.updateQueued = true;
        }
        // This is judged from the time before the read. A cache older than 5000 ms gives null even
        // if the read refreshes it in place.
        invalid = (now - this.lastUpdate) >= REGISTER_TIMEOUT;
      }
      // The read call is not synchronized with respect to the register cache
      // calls as it will result in a synchronous call which may be serviced
      // in place or pushed to a task queue in which it may in return be
      // synchronized with respect to the register cache calls (and possibly
      // deadlock).
      if (needRead) {
        // The read spans at least the whole cache, so its result can pass the allRegs check in
        // updateRegCache.
        try {
          driver.readConfig(this, 0, Math.max (this.regs.size(), regBase+regCount));
        } catch (ChannelException e) {
          synchronized (this) {
            this.updateQueued = false;
          }
          throw e;
        }
      }

      // When the cache is invalid read all the registers each time. If there
      // is a programming bug, this may work. If this does not work then the
      // caller will discover it.
      if (invalid) return null;
    }

    synchronized (this) {
      // Returns null rather than a future when any requested register is beyond the cache or not
      // yet filled.
      if (this.regs.size () < regBase + regCount) return null;
      final List<Integer> result = new ArrayList<Integer>(regCount);
      for (int i = 0; i < regCount; ++i) {
        Integer r = this.regs.get(regBase++);
        if (r == null) return null;
        result.add(r);
      }
      return new SimpleFuture<List<Integer>>(result);
    }
  }

  private final List<Integer> regs = new ArrayList<Integer>();
  private final boolean hasStatus;
  private long lastUpdate;
  private boolean updateQueued;
  /**
   * How long should the register cache be kept for a register value to be returned.
   */
  private final static long REGISTER_LIFETIME = 750;

  /**
   * After how long should the reading of registers be retried.
   */
  private final static long REGISTER_TIMEOUT = 5000;
}
