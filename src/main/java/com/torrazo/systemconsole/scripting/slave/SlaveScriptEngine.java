/*
 * Runs Tcl scripts inside safe child interpreters, one per engine object, all hosted by a single
 * shared ScriptEngine per console. A group is found or made per console, and its first
 * executeScript call schedules the shared engine's startup as a MUTATOR task; every caller then
 * blocks on a latch until startup finishes. Each engine takes a numeric id and, on its first
 * script, prepends Tcl that creates its interpreter in variable slave_<id> and aliases permitted
 * commands into it. A weak reference per engine lets the group delete that interpreter after the
 * engine is collected, checked whenever an id is issued or isActive is asked. While a script runs,
 * the engine's monitor publishes its handle on the group for getHandle.
 */
package com.torrazo.systemconsole.scripting.slave;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.utilities.TclUtilities;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal class for execute scripts on behalf of slave interpreter.
 */
public class SlaveScriptEngine {
    private final SlaveScriptGroup group;
    private final ScriptEngine.ScriptMonitor monitor;
    private final List<String> commands;
    /**
     * Number from the group's counter, starting at 1, that names the Tcl variable slave_<id>
     * holding this engine's child interpreter.
     */
    private final int id;
    /**
     * Becomes true once the interpreter-creation preamble has been queued, so later scripts reuse
     * the existing interpreter.
     */
    private boolean active;

    /**
     * Factory method which create new slave interpreter for give parameters.
     * 
     * @return {@link SlaveScriptEngine}
     */
    public static SlaveScriptEngine create(ISystemConsole sys, final Object handle, List<String> permittedcommands) {
        SlaveScriptGroup group = SlaveScriptGroup.find(sys);
        return new SlaveScriptEngine(group, handle, permittedcommands);
    }

    private SlaveScriptEngine(final SlaveScriptGroup group, final Object handle, List<String> commands) {
        this.group = group;
        // The handle is set for the duration of each script and cleared afterwards, so getHandle
        // only sees it while one of this engine's scripts is running.
        monitor = new ScriptEngine.ScriptMonitor() {
            @Override
            public void startScript() {
                group.setHandle(handle);
            }

            @Override
            public void endScript() {
                group.setHandle(null);
            }
        };
        this.commands = commands;
        // Registering here also records a weak reference, which is how the group later notices
        // this engine is gone and deletes its interpreter.
        this.id = group.getId(this);
    }

    public Future<String> executeScript(String script) {
        return executeScript(script, true);
    }

    public Future<String> executeScript(String script, boolean safe) {
        StringBuilder sb = new StringBuilder(script.length() + 100);

        if (!active) {
            // first call - initialize slave
            sb.append("set slave [interp create -safe]\r\n");
            sb.append(String.format("set slave_%d $slave\r\n", id));

            if (commands != null && !commands.isEmpty()) {
                // Builds a Tcl proc that returns 1 if a command name matches any permitted pattern
                // and 0 otherwise.
                sb.append("proc wantproc {n} {");
                for (String cmnd : commands) {
                    // Each '*' in a permitted name becomes '.*', so "get_*" turns into the pattern
                    // {^get_.*$}. The pattern is anchored, so it must match the whole command
                    // name.
                    sb.append(String.format("if {[regexp {^%s$} $n]} {return 1}\r\n", cmnd.replaceAll("\\*", ".*")));
                }
                sb.append("return 0\r\n");
                sb.append("}\r\n");
                // Every command visible in the shared interpreter that passes wantproc is aliased
                // into the child, so the safe interpreter can call it while it runs in the shared
                // one.
                sb.append("foreach {n} [info commands] {\r\n");
                sb.append("if {[wantproc $n]} {$slave alias $n $n}\r\n");
                sb.append("}\r\n");
            }
            active = true;
        }

        // Points $slave at this engine's interpreter before each script, because several engines
        // share the one outer interpreter and its variable.
        sb.append(String.format("set slave $slave_%d\r\n", id));
        // With safe, the script is quoted and evaluated inside the child; otherwise it runs as is
        // in the shared interpreter. For id 3 and safe, the tail is "set slave $slave_3", then
        // "interp eval $slave_3 " plus the quoted script.
        if (safe) {
            sb.append(String.format("interp eval $slave_%d ", id));
        }
        sb.append(safe ? TclUtilities.tclQuote(script) : script);
        if (safe) {
            sb.append("\r\n");
        }

        return group.executeScript(sb.toString(), monitor);
    }

    /**
     * Returns the handle of whichever engine's script is currently running on this console's
     * group, or null if none or of another type.
     */
    public static <T> T getHandle(ISystemConsole sys, Class<T> clazz) {
        SlaveScriptGroup group = SlaveScriptGroup.find(sys);
        return group.getHandle(clazz);
    }

    static class SlaveScriptGroup {
        /**
         * Weak keys let a console that is no longer referenced drop its group along with it.
         */
        static private final Map<ISystemConsole, SlaveScriptGroup> groups = new WeakHashMap<ISystemConsole, SlaveScriptEngine.SlaveScriptGroup>();
        private final ISystemConsole sys;
        private final AtomicBoolean started = new AtomicBoolean();
        private final CountDownLatch ready = new CountDownLatch(1);
        private ScriptEngine se;
        private int nextId = 1;
        private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
        /**
         * Holding the references in this list keeps them reachable, so they are enqueued when
         * their engine is collected.
         */
        private final List<DecoderWeakReference> refs = new LinkedList<SlaveScriptEngine.DecoderWeakReference>();
        private volatile Object handle;

        /**
         * Grant access for unit-test, test should be able to clean state between run.
         */
        static void deleteGroupsForTest() {
            synchronized (groups) {
                groups.clear();
            }
        }

        static SlaveScriptGroup find(ISystemConsole sysc) {
            synchronized (groups) {
                SlaveScriptGroup ssg = groups.get(sysc);
                if (ssg != null) {
                    return ssg;
                }
                ssg = new SlaveScriptGroup(sysc);
                groups.put(sysc, ssg);
                return ssg;
            }
        }

        SlaveScriptGroup(ISystemConsole sys) {
            this.sys = sys;
        }

        /**
         * Runs on the executor task; the latch is released only after the engine reports ready, so
         * waiting callers never see a half-built engine.
         */
        private void startup() {
            se = new ScriptEngine(sys, false, 0, Collections.<String> emptyList(),
                    "TCL Event Queue (shared interpreters)");
            se.setChannel("stdout", null);
            se.setChannel("stderr", null);
            se.scriptEngineReady();
            ready.countDown();
        }

        Future<String> executeScript(final String script, final ScriptEngine.ScriptMonitor monitor) {
            // Only the first caller wins the compare-and-set and schedules startup; the rest just
            // wait on the latch.
            if (started.compareAndSet(false, true)) {
                SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR) {
                    @Override
                    public void run() {
                        startup();
                    }
                });
            }
            try {
                ready.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns a new SimpleFuture instead of running
                // the script.
                Thread.currentThread().interrupt();
                return new SimpleFuture<String>();
            }
            return se.executeScript(script, monitor);
        }

        /**
         * True while at least one engine of this group has not been collected.
         */
        public boolean isActive() {
            releaseUnusedSlaves();
            boolean inUse;
            synchronized (refs) {
                inUse = !refs.isEmpty();
            }
            return inUse;
        }

        void setHandle(Object handle) {
            this.handle = handle;
        }

        public <T> T getHandle(Class<T> clazz) {
            Object current = this.handle;
            // isInstance is false for null, so null is returned when no script is running.
            if (clazz.isInstance(current)) {
                return clazz.cast(current);
            }
            return null;
        }

        int getId(SlaveScriptEngine sse) {
            releaseUnusedSlaves();
            int id;
            synchronized (refs) {
                // The increment happens under the refs lock, so concurrent engines never share an
                // id.
                id = nextId++;
                DecoderWeakReference ref = new DecoderWeakReference(sse, queue, id);
                refs.add(ref);
            }
            return id;
        }

        /**
         * Each reference polled from the queue belongs to a collected engine; its interpreter and
         * slave_<id> variable are deleted by a script run without a monitor.
         */
        private void releaseUnusedSlaves() {
            while (true) {
                DecoderWeakReference goner = (DecoderWeakReference) queue.poll();
                if (goner == null) {
                    break;
                }
                synchronized (refs) {
                    refs.remove(goner);
                }
                executeScript(String.format("interp delete $slave_%d\r\n" + "unset slave_%d\r\n", goner.id, goner.id),
                        null);
            }
        }
    }

    /**
     * Keeps the id because the referent is already gone when the reference is polled.
     */
    static class DecoderWeakReference extends WeakReference<Object> {
        private final int id;

        DecoderWeakReference(Object target, ReferenceQueue<Object> queue, int id) {
            super(target, queue);
            this.id = id;
        }
    }
}
