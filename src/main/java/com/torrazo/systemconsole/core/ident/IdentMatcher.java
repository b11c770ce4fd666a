/*
 * Groups ident channel factories by the physical connection they share and gives each group a
 * small positive number, which is reported back to its factories. Factories register through
 * identifyConnection. Those with the same non-null design hash share one IdentRunner, whose worker
 * thread collects new idents in batches, writes a distinct bit through each candidate channel,
 * reads every channel back, and puts idents that see each other's bits into one group. Each
 * settled group keeps one open channel, its lowest-latency member, as a reference for later
 * candidates. Group numbers come from one bit set guarded by usedGroupsLock, and results reach the
 * factories through a task on the system executor.
 */
package com.torrazo.systemconsole.core.ident;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link IdentMatcher} matches up {@link IIdentChannel} instances into
 * groups corresponding to their common connection.
 */
public class IdentMatcher {

    /**
     * Console whose executor receives device-number updates and which adopts each runner thread.
     */
    private final ISystemConsole sys;
    /**
     * Handles factories whose design hash is null; it never starts a thread and only hands out a
     * group once per ident.
     */
    private final IdentRunner nullRunner = new IdentRunner();
    /**
     * One runner per non-null design hash, guarded by its own monitor; entries are only ever
     * added, never removed.
     */
    private final Map<BigInteger, IdentRunner> threadMap = new HashMap<BigInteger, IdentRunner>();
    /**
     * Weak keys let a discarded factory drop out of the map; the value is the factory's current
     * Ident, replaced whenever its design hash changes.
     */
    private final Map<IIdentChannelFactory, Ident> factoryMap = new WeakHashMap<IIdentChannelFactory, Ident>();
    /**
     * Bit i set means group number i is in use; bit 0 is never set because allocation starts at 1.
     */
    private BigInteger usedGroups = BigInteger.ZERO;
    private final Object usedGroupsLock = new Object();

    /**
     * Gets the connection identifier set for the specified {@link ISystemConsole} instance.
     * @param sys The {@link ISystemConsole} instance for which to get the connection identifier
     * set.
     * @return The {@link IdentMatcher} instance for the specified {@link ISystemConsole} instance.
     */
    public static IdentMatcher getIdentMatcher(ISystemConsole sys) {
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
        IdentMatcher im = connections.getInterface(IdentMatcher.class, IInterfaceContext.Route.THIS);
        // The matcher is cached as an interface on the connections node, so the first call creates
        // and stores it and later calls for the same console get that instance.
        if (im==null) {
            im = new IdentMatcher(sys);
            connections.putInterface(IdentMatcher.class, im);
        }
        return im;
    }

    /** Constructs an instance of {@link IdentMatcher} for a system console.
     * @param sys The {@link ISystemConsole} instance the matcher works for.
     */
    IdentMatcher(ISystemConsole sys) {
        this.sys = sys;
    }

    /**
     * Causes rematching of all known identifiers.
     */
    public void refreshIdentifications() {
        List<IIdentChannelFactory> allFactories;
        synchronized (factoryMap) {
            // Keys are copied under the lock because identifyConnection takes the same lock and
            // may replace entries while this loop runs.
            allFactories = new ArrayList<IIdentChannelFactory>(factoryMap.keySet());
        }
        // Process outside of the synchronized block
        for (IIdentChannelFactory factory : allFactories) {
            if (factory != null) {
                identifyConnection(factory);
            }
        }
    }

    /**
     * Associates {@link IIdentChannel} instances with their connection.  Implementations of
     * {@link IIdentChannel}
     * instances should call this method to associate themselves with their connection.  Any
     * implementation of {@link IIdentChannel} instances, even if they never implement any
     * functionality, must call this method.
     * @param factory The connection identification channel factory that identifies the connection.
     */
    public void identifyConnection(IIdentChannelFactory factory) {
        if (factory == null) {
            throw new NullPointerException();
        }
        // Read once, outside the lock; it decides which runner handles the ident, and null sends
        // the factory down the legacy path.
        BigInteger designHash = factory.getDesignHash();
        Ident ident;
        Ident removeIdent = null;
        synchronized (factoryMap) {
            Ident oldIdent = factoryMap.get(factory);
            // A factory re-identified with an unchanged hash keeps its Ident and so its group; a
            // changed hash gets a fresh Ident, which moves it to the runner for the new hash.
            if (oldIdent != null && oldIdent.matchesHash(designHash)) {
                ident = oldIdent;
            } else {
                removeIdent = oldIdent;
                ident = new Ident(factory, designHash);
                factoryMap.put(factory, ident);
            }
        }
        if (removeIdent != null) {
            // The old Ident is flagged before queuing so its runner takes it out of its group; a
            // legacy Ident has no runner, so its group is freed here, and freeing -1 is harmless
            // because shifting ONE by -1 gives zero.
            removeIdent.removing = true;
            if (removeIdent.designHash != null) {
                processIdent(removeIdent);
            } else {
                freeGroup(removeIdent.group);
            }
        }
        if (ident.designHash != null) {
            processIdent(ident);
        } else {
            // Legacy factories are not probed: each gets its own group and is reported straight
            // away.
            nullRunner.allocateLegacyGroup(ident);
        }
    }

    private void processIdent(Ident ident) {
        IdentRunner runner;
        synchronized (threadMap) {
            runner = threadMap.get(ident.designHash);
            if (runner == null) {
                // The first ident for a hash needs no probing: the runner's constructor gives it a
                // fresh group and reports it, so it is not queued and no thread starts.
                runner = new IdentRunner(ident);
                threadMap.put(ident.designHash, runner);
                return;
            }
        }
        // Queuing happens outside the threadMap lock; the runner starts its own thread if none is
        // running.
        runner.processIdent(ident);
    }

    /**
     * Holds the grouping state for one design hash and does all probing on a single worker thread
     * that exits when idle.
     */
    private class IdentRunner implements Runnable {

        /**
         * Largest batch of candidates probed in one pass; each candidate takes one bit of the int
         * written to the channels.
         */
        private static final int MAX_IDENTS = 4;
        private final String threadName;
        /**
         * Idents handed over by identifyConnection; only the worker thread takes from it.
         */
        private final BlockingQueue<Ident> workQueue = new LinkedBlockingQueue<Ident>();
        /**
         * The running worker thread or null; compareAndSet keeps at most one thread per runner.
         */
        private final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        /**
         * False only during an idle wait with nothing pending; volatile because isActiveForTest
         * reads it from other threads.
         */
        private volatile boolean active;
        /**
         * Group number to its member Idents; setGroup removes a group as soon as its last member
         * leaves.
         */
        private final Map<Integer, List<Ident>> groups = new HashMap<Integer, List<Ident>>();
// lock on groups
        private final List<Ident> pending = new LinkedList<Ident>();
        /**
         * Deadline for collecting a batch, set 250 ms after the first ident enters an empty
         * pending list.
         */
        private long waituntil = 0L;
        /**
         * Group number to the one member whose channel stays open as that group's reference in
         * each probe.
         */
        private final Map<Integer, Ident> channels = new HashMap<Integer, Ident>();

        /**
         * Used only for nullRunner, which never starts a thread and so needs no name.
         */
        IdentRunner() {
            threadName = null;
        }

        IdentRunner(Ident ident) {
            // Shows the design hash as 20 uppercase hex digits.
            threadName = String.format("Connection identifier %020X", ident.designHash);
            setGroup(ident, allocateGroup());
            reportDeviceNumbers(Collections.singletonList(ident));
        }

        /**
         * If no thread is running a new one is made; losing the compareAndSet means another thread
         * already runs and will find the ident in the queue.
         */
        void processIdent(Ident ident) {
            workQueue.add(ident);
            Thread t = thread.get();
            if (t == null) {
                t = new Thread(this, threadName);
                if (thread.compareAndSet(null, t)) {
                    IdentMatcher.this.sys.attachThread(t);
                    t.start();
                }
            }
        }

        /**
         * Synchronized because legacy factories may be identified from several threads; an ident
         * that already has a group keeps it, but its number is reported again.
         */
        public synchronized void allocateLegacyGroup(Ident ident) {
            if (ident.group < 0) {
                setGroup(ident, allocateGroup());
            }
            reportDeviceNumbers(Collections.singletonList(ident));
        }

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            // Each pass drains work until processNewConnection reports nothing left, then closes
            // every held channel and gives up the thread slot.
            while (!Thread.interrupted()) {
                try {
                    while (processNewConnection()) {
                    }
                } catch (InterruptedException e) {
                    // leave the processing loop
                } finally {
                    for (Ident ident : channels.values()) {
                        ident.closeChannel();
                    }
                    channels.clear();
                    // The slot is released only if this thread still owns it.
                    thread.compareAndSet(currentThread, null);
                }
                // An ident queued after the last poll but before the slot was released would have
                // found the slot taken and started no thread; checking the queue and reclaiming
                // the slot keeps it from being stranded, and if another thread has taken the slot
                // this one exits.
                if (workQueue.isEmpty()) {
                    return;
                }
                if (!thread.compareAndSet(null, currentThread)) {
                    return;
                }
            }
        }

        private boolean processNewConnection() throws InterruptedException {
            blockWithinTest();
            // process all new entries
            long timeout = pending.isEmpty() ? 2000L : Math.max(waituntil - System.currentTimeMillis(), 0L);
            // With nothing pending it waits up to 2 s, otherwise only until the batch deadline;
            // active is false just during that idle wait.
            active = !pending.isEmpty();
            Ident newIdent = workQueue.poll(timeout, TimeUnit.MILLISECONDS);
            active = true;
            if (newIdent != null) {
                // A removed ident leaves its group, and the group number is freed only when no
                // member remains.
                if (newIdent.removing) {
                    int oldGroup = newIdent.group;
                    if (channels.get(oldGroup) == newIdent) {
                        channels.remove(oldGroup);
                    }
                    newIdent.closeChannel();
                    setGroup(newIdent, -1);
                    if (oldGroup >= 0 && !groups.containsKey(oldGroup)) {
                        freeGroup(oldGroup);
                    }
                    return true;
                }
                if (pending.isEmpty()) {
                    waituntil = System.currentTimeMillis() + 250L;
                }
                // With no groups yet there is nothing to compare against, so the ident gets a
                // fresh group without probing.
                if (groups.isEmpty()) {
                    setGroup(newIdent, allocateGroup());
                    reportDeviceNumbers(Collections.singletonList(newIdent));
                    return true;
                }

                // An ident that already has a group is re-examined; if every other grouped ident
                // is still active there is no settled group to compare with, so it keeps its
                // group.
                if (newIdent.group >= 0) {
                    if (isLastActiveNode(newIdent)) {
                        return true;
                    }

                    // Marking it active and dropping it as reference makes it a candidate again
                    // rather than a reference.
                    newIdent.active = true;
                    if (channels.get(newIdent.group) == newIdent) {
                        channels.remove(newIdent.group);
                    }
                }
                pending.add(newIdent);
            }
            // Reached only after a timeout with nothing pending; returning false ends the run
            // loop.
            if (pending.isEmpty()) {
                return false;
            }

            // open a channel on all known groups
            for (Map.Entry<Integer, List<Ident>> entry : groups.entrySet()) {
                Integer g = entry.getKey();
                // Groups without a reference get one from openChannel; a group where no member
                // opens takes no part in this probe.
                Ident ident = channels.get(g);
                if (ident == null) {
                    ident = openChannel(entry.getValue());
                    if (ident != null) {
                        channels.put(g, ident);
                    }
                }
            }
            // prevent processing more than MAX_IDENTS at a time
            if (pending.size() < MAX_IDENTS && newIdent != null) {
                // Collecting continues while fewer than MAX_IDENTS are pending and idents keep
                // arriving; probing starts when the batch is full or the poll times out at the
                // deadline.
                return true;
            }
            // create a combined list of idents
            List<Ident> idents = new ArrayList<Ident>(MAX_IDENTS + channels.size());
            // Candidates whose channel will not open leave pending and are not probed in this
            // pass.
            while (!pending.isEmpty() && idents.size() < MAX_IDENTS) {
                Ident ident = pending.remove(0);
                if (ident.openChannel()) {
                    idents.add(ident);
                }
            }
            // Indexes below n are candidates, each owning bit 1<<index; the rest are group
            // references, which only read.
            int n = idents.size();
            for (Map.Entry<Integer, Ident> entry : channels.entrySet()) {
                idents.add(entry.getValue());
            }

            // perform the write exercise
            writeToChannels(idents, n, true);
            int origs[] = readFromChannels(idents);
            writeToChannels(idents, n, false);
            int updates[] = readFromChannels(idents);
            // Each channel is read once after the candidates' bits are written and once after
            // zeros; the XOR keeps the bits it can see. Example: candidates 0 and 1 on one
            // connection read 3 then 0, so both changes are 3, and a reference on that connection
            // also gets 3.
            for (int i = 0; i < idents.size(); i++) {
                Ident ident = idents.get(i);
                ident.change = origs[i] ^ updates[i];
                ident.broken = false;
            }
            // Calculate overlap
            for (int i = 0; i < n; i++) {
                Ident ident = idents.get(i);
                int c = ident.change;
                // A candidate that sees only its own bit needs no check; one that misses its own
                // bit, or shares a bit with a candidate whose change differs, is marked broken.
                // Changes 3 and 3 agree; 3 and 2 make both broken.
                if (c != (1 << i)) {
                    if ((c & (1 << i)) == 0) {
                        ident.broken = true;
                    }
                    for (int j = 0; j < n; j++) {
                        if (j != i && (c & (1 << j)) != 0) {
                            Ident jdent = idents.get(j);
                            int cc = jdent.change;
                            if (cc != c) {
                                ident.broken = true;
                                jdent.broken = true;
                            }
                        }
                    }
                }
            }
            // Integrate new groups
            for (int j = n; j < idents.size(); j++) {
                // A candidate seen by a reference joins that group; setGroup clears active, so a
                // candidate seen by a second reference is marked broken instead of moving again.
                Ident jdent = idents.get(j);
                int c = jdent.change;
                if (c != 0) {
                    for (int i = 0; i < n; i++) {
                        if ((c & (1 << i)) != 0) {
                            Ident ident = idents.get(i);
                            if (ident.active) {
                                setGroup(ident, jdent.group);
                            } else {
                                ident.broken = true;
                            }
                        }
                    }
                }
            }
            // Candidates that matched no group, and broken ones, each get a new group with
            // themselves as reference; one that joined a group replaces its reference only with
            // lower latency, and the slower channel is closed.
            for (int i = 0; i < n; i++) {
                Ident ident = idents.get(i);
                if (ident.active || ident.broken) {
                    int g = allocateGroup();
                    setGroup(ident, g);
                    channels.put(ident.group, ident);
                } else {
                    Ident jdent = channels.get(ident.group);
                    if (ident.compareTo(jdent) < 0) {
                        jdent.closeChannel();
                        channels.put(ident.group, ident);
                    } else {
                        ident.closeChannel();
                    }
                }
            }
            List<Ident> result = new ArrayList<Ident>(n);
            for (int i = 0; i < n; i++) {
                result.add(idents.get(i));
            }
            // A group is dropped when every member's factory has been collected; its reference
            // channel is closed and its number freed.
            List<Integer> removeGroups = new ArrayList<Integer>();
            for (Map.Entry<Integer, List<Ident>> entry : groups.entrySet()) {
                boolean used = false;
                for (Ident i : entry.getValue()) {
                    if (i.factory.get() != null) {
                        used = true;
                    }
                }
                Integer g = entry.getKey();
                if (!used) {
                    removeGroups.add(g);
                }
            }
            for (Integer g : removeGroups) {
                groups.remove(g);
                Ident holder = channels.remove(g);
                if (holder != null) {
                    holder.closeChannel();
                }
                freeGroup(g);
            }
            // Only this pass's candidates are reported; settled members keep their numbers.
            reportDeviceNumbers(result);
            return true;

        }

        /**
         * Returns false as soon as any other grouped ident is settled, true when all others are
         * still active or there are none.
         */
        private boolean isLastActiveNode(Ident ident) {
            for (List<Ident> others : groups.values()) {
                for (Ident other : others) {
                    if (other != ident && !other.active) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Tries members in compareTo order, lowest latency first, skipping those still active, and
         * returns the first whose channel opens, or null.
         */
        private Ident openChannel(List<Ident> idents) {
            Set<Ident> best = new TreeSet<Ident>(idents);
            for (Ident ident : best) {
                if (ident.active) {
                    continue;
                }
                if (ident.openChannel()) {
                    return ident;
                }
            }
            return null;
        }

        /**
         * Only the first n entries, the candidates, are written; each write waits up to 1 s and
         * failures are ignored, leaving the reads to show the effect.
         */
        private void writeToChannels(List<Ident> idents, int n, boolean nonZero) {
            List<Future<Void>> futures = new ArrayList<Future<Void>>();
            for (int i = 0; i < n; i++) {
                Ident ident = idents.get(i);
                IIdentChannel c = ident.chan;
                if (c != null) {
                    futures.add(c.writeIdent(nonZero ? 1 << i : 0));
                }
            }
            for (Future<Void> f : futures) {
                try {
                    f.get(1000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // ignored here
                }
            }
        }

        /**
         * Every entry is read; a missing channel, an exception or a wait over 1 s gives -1 in that
         * slot, so the array always has one slot per ident.
         */
        private int[] readFromChannels(List<Ident> idents) {
            List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
            for (Ident ident : idents) {
                IIdentChannel c = ident.chan;
                futures.add(c != null ? c.readMixedIdent() : null);
            }
            int[] result = new int[futures.size()];
            int i = 0;
            for (Future<Integer> f : futures) {
                try {
                    result[i] = f != null ? f.get(1000L, TimeUnit.MILLISECONDS) : -1;
                } catch (Exception e) {
                    result[i] = -1;
                }
                i++;
            }
            return result;
        }

        /**
         * Always clears active, even when the group is unchanged, marking the ident settled; a
         * negative group means none.
         */
        private void setGroup(Ident ident, int newGroup) {
            synchronized (groups) {
                ident.active = false;
                if (ident.group == newGroup) {
                    return;
                }
                if (ident.group >= 0) {
                    List<Ident> g = groups.get(ident.group);
                    g.remove(ident);
                    if (g.isEmpty()) {
                        groups.remove(ident.group);
                    }
                }
                ident.group = newGroup;
                if (ident.group >= 0) {
                    List<Ident> g = groups.get(newGroup);
                    if (g == null) {
                        g = new ArrayList<Ident>();
                        groups.put(newGroup, g);
                    }
                    g.add(ident);
                }
            }
        }
    }

    /**
     * Empty and package-private; it runs at the start of every processing step, so a subclass in
     * this package can override it to pause the runner.
     */
    void blockWithinTest() {
    }

    /**
     * Returns the lowest clear bit from 1 up and sets it, and BigInteger lets the set grow without
     * limit. Example: with groups 1 and 2 in use it returns 3; after freeGroup(1) the next call
     * returns 1.
     */
    private int allocateGroup() {
        synchronized (usedGroupsLock) {
            for (int i = 1;; i++) {
                if (!usedGroups.testBit(i)) {
                    usedGroups = usedGroups.or(BigInteger.ONE.shiftLeft(i));
                    return i;
                }
            }
        }
    }

    /**
     * Clearing a bit that is not set changes nothing.
     */
    private void freeGroup(int group) {
        synchronized (usedGroupsLock) {
            usedGroups = usedGroups.andNot(BigInteger.ONE.shiftLeft(group));
        }
    }

    /**
     * Runs as a MUTATOR task on the console's executor, not on the calling thread; collected
     * factories are skipped, and an ident with no group reports -1.
     */
    void reportDeviceNumbers(final List<Ident> result) {
        // report the group numbers
        SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR) {
            @Override
            public void run() {
                for (Ident cii : result) {
                    IIdentChannelFactory factory = cii.factory.get();
                    if (factory != null) {
                        factory.setDeviceNumber(cii.group);
                    }
                }
            }
        });
    }

    /**
     * Per-factory state: its group, its open channel and its results from the latest probe.
     */
    static class Ident implements Comparable<Ident> {

        /**
         * Weak so that tracking an ident does not keep its factory alive; once every member's
         * factory is collected the group can be removed.
         */
        final WeakReference<IIdentChannelFactory> factory;
        final BigInteger designHash;
        /**
         * Set when the Ident has been replaced, telling the runner to take it out of its group.
         */
        boolean removing;
        /**
         * True from construction until setGroup settles it; while true the ident is a candidate,
         * not a reference.
         */
        boolean active;
        int group;
        IIdentChannel chan;
        /**
         * Bits of the candidates this ident saw in the latest probe.
         */
        int change;
        /**
         * Set in a probe when the ident's view misses its own bit or conflicts with another
         * candidate's; a broken candidate gets a fresh group.
         */
        public boolean broken;

        Ident(IIdentChannelFactory factory, BigInteger designHash) {
            this.factory = new WeakReference<IIdentChannelFactory>(factory);
            this.designHash = designHash;
            this.active = true;
            this.group = -1;
        }

        /**
         * Two null hashes match, so a legacy factory keeps its Ident.
         */
        private boolean matchesHash(BigInteger otherHash) {
            if (designHash == null) {
                return otherHash == null;
            }
            return designHash.equals(otherHash);
        }

        /**
         * An already open channel is reused; a collected factory, a null channel or a
         * ChannelException all count as failure.
         */
        boolean openChannel() {
            if (chan != null && chan.isOpen()) {
                return true;
            }
            try {
                IIdentChannelFactory ff = factory.get();
                if (ff == null) {
                    return false;
                }
                IIdentChannel newChan = ff.create();
                if (newChan == null) {
                    return false;
                }
                chan = newChan;
                return true;
            } catch (ChannelException e) {
                return false;
            }
        }

        void closeChannel() {
            if (chan != null) {
                chan.close();
                chan = null;
            }
        }

        /**
         * Lower latency sorts first; an ident whose factory is gone sorts after any live one, and
         * two gone ones compare equal.
         */
        @Override
        public int compareTo(Ident other) {
            IIdentChannelFactory f1 = factory.get();
            IIdentChannelFactory f2 = other.factory.get();
            return f1 != null && f2 != null ? f1.getLatency() - f2.getLatency()
                    : (f1 == null ? (f2 == null ? 0 : 1) : -1);
        }

        @Override
        public String toString() {
            // Formats as factory#latency#hash in hex, with null for a collected factory or a
            // missing hash.
            StringBuilder sb = new StringBuilder();
            IIdentChannelFactory f = factory.get();
            if (f != null) {
                sb.append(f.toString()).append('#').append(f.getLatency());
            } else {
                sb.append("null");
            }
            sb.append('#').append(designHash != null ? designHash.toString(16) : "null");
            return sb.toString();
        }
    }

    /**
     * For tests only. Checks whether any identification thread is running.
     * @param idleOk If true then a running but idle thread also counts as active.
     * @return true if the matcher is doing work.
     */
    public boolean isActiveForTest(boolean idleOk) {
        // nullRunner is not in threadMap, so legacy work never counts here.
        synchronized (threadMap) {
            for (IdentRunner runner : threadMap.values()) {
                if (runner.thread.get() != null && (idleOk || runner.active)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For tests only. Checks if a given channel is still being examined
     * @param factory a channel factory
     * @return true if the channel is still being processed.
     */
    boolean isProcessing(IIdentChannelFactory factory) {
        // True while the factory's current ident is still a candidate without a settled group.
        Ident ident;
        synchronized (factoryMap) {
            ident = factoryMap.get(factory);
        }
        return ident != null && ident.active;
    }
}
