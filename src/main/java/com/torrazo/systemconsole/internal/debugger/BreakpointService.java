package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.debugger.IBreakpoint;
import com.torrazo.systemconsole.debugger.IBreakpointService;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.debugger.maker.IBreakpointServiceMaker;
import com.torrazo.systemconsole.internal.debugger.ObservableList;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;
import com.torrazo.systemconsole.program.model.ISubprogram;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the breakpoint service
 * 
 */
public class BreakpointService extends ObservableList<IBreakpoint> implements IBreakpointService
{
    /**
     * Breakpoint back end
     * 
     */
    protected class Breakpoint extends Accesspoint implements IBreakpoint, Runnable
    {
        /**
         * Function containing target location, or null if a location has been
         * specified
         */
        private String function = null;

        /**
         * File containing target location or null if a location has been
         * specified
         */
        private String file = null;

        /**
         * Line number in target location
         */
        private int line = -1;

        /**
         * Ignore Count for breakpoint
         */
        private int ignoreCount = 0;

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // Runs as the node's cleanup task. A failed removal is only logged, so cleanup of the
            // node carries on.
            try
            {
                if(binding != null)
                {
                    BreakpointService.this.uninstallBreakpoint(this);
                }
            }
            catch(Exception e)
            {
                Logger l = node.getInterface(Logger.class);
                l.log(Level.WARNING, "Unable to remove breakpoint: " + this, e);
            }
        }

        /**
         * Default constructor
         */
        protected Breakpoint()
        {
            // Line 0 here means "no line": resolveToAddress only uses a line greater than 0.
            this(null, null, 0, null);
        }

        /**
         * Create a new breakpoint
         * 
         * @param function
         *            Name of function containing breakpoint
         */
        protected Breakpoint(String function)
        {
            this(null, null, 0, function);
        }

        /**
         * Create a new breakpoint
         * 
         * @param file
         *            File containing breakpoint
         * @param line
         *            Line number in breakpoint
         */
        protected Breakpoint(String file, int line)
        {
            this(null, file, line, null);
        }

        /**
         * Create a new breakpoint
         * 
         * @param addr
         *            Address value of breakpoint
         */
        protected Breakpoint(IAddress addr)
        {
            this(addr, null, 0, null);
        }

        /**
         * Create a new breakpoint
         * 
         * @param addr
         *            Address value of breakpoint
         * @param file
         *            File containing breakpoint
         * @param line
         *            Line number in breakpoint
         * @param function
         *            Function containing breakpoint
         */
        protected Breakpoint(IAddress addr, String file, int line, String function)
        {
            // Each breakpoint gets its own node, named from the service's running counter.
            super(BreakpointService.this.createSystemNode());
            // This calls the overriding setAddress. binding is still null, so nothing is unbound,
            // but observers are told of a change.
            setAddress(addr);
            this.file = file;
            this.function = function;
            this.line = line;
            node.putInterface(IBreakpoint.class, this);
            // Ties removal from the processors to this node's cleanup through run().
            node.addCleanupTask(this);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.torrazo.systemconsole.internal.debugger.Accesspoint#unbind()
         */
        protected void unbind()
        {
            // Unbinding leaves the breakpoint disabled, and the caller must enable it again.
            // Errors are logged, not thrown, so the setters that call this never throw.
            try
            {
                setEnabled(false);
            }
            catch(Exception e)
            {
                Logger l = Logger.getLogger("com.torrazo.debug.core");
                l.log(Level.SEVERE, "Unable to unbind breakpoint", e);
            }
        }

        /**
         * Enable/disable breakpoint
         * 
         * @param b
         *            New state of breakpoint
         */
        public void setEnabled(boolean b) throws Exception
        {
            // Setting the current state again does nothing. enabled is only updated after install
            // or uninstall returns, so a failed install leaves it false.
            if(b != enabled)
            {
                if(b)
                {
                    BreakpointService.this.installBreakpoint(this);
                }
                else
                {
                    BreakpointService.this.uninstallBreakpoint(this);
                }
                enabled = b;
            }
        }

        /**
         * Get the filename of breakpoint
         * 
         * @return Filename of breakpoint or null if address, etc. given instead
         */
        public String getFile()
        {
            return file;
        }

        /**
         * Get the function containing breakpoint
         * 
         * @return Function containing breakpoint or null if location otherwise
         *         given
         */
        public String getFunction()
        {
            return function;
        }

        /**
         * Get the ignore count for this breakpoint
         * 
         * @return Ignore count for this breakpoint
         */
        public int getIgnoreCount()
        {
            return ignoreCount;
        }

        /**
         * Get the line number of breakpoint
         * 
         * @return Line number of breakpoint or 0 if location otherwise given
         */
        public int getLine()
        {
            return line;
        }

        /**
         * Get the number of times breakpoint has been hit.
         * 
         * @return Count of breakpoint hits
         */
        @Override
        public int getTimes()
        {
            // The hit count is always reported as 0.
            return 0;
        }

        /**
         * Set the filename of the breakpoint
         * 
         * @param file
         *            Name of file containing breakpoint
         */
        public void setFile(String file)
        {
            this.file = file;
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }

        /**
         * Set the function name of the breakpoint
         * 
         * @param function
         *            Function whose start breakpoint should be put on
         */
        public void setFunction(String function)
        {
            this.function = function;
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }

        /**
         * Set the ignore count for this breakpoint
         * 
         * @param count
         *            Ignore count for this breakpoint
         */
        public void setIgnoreCount(int count)
        {
            ignoreCount = count;
            BreakpointService.this.notifyChanged(this);
        }

        /**
         * Set breakpoint line number
         * 
         * @param line
         *            Line number breakpoint should target
         */
        public void setLine(int line)
        {
            this.line = line;
            // The line may change first, because unbind removes the address held in binding, not
            // one derived from the line.
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.torrazo.systemconsole.internal.debugger.Accesspoint#setAddress
         * (com.torrazo.systemconsole.core.IAddress)
         */
        public void setAddress(IAddress addr)
        {
            super.setAddress(addr);
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.torrazo.systemconsole.internal.debugger.Accesspoint#setHardware
         * (boolean)
         */
        public void setHardware(boolean b)
        {
            super.setHardware(b);
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.torrazo.systemconsole.internal.debugger.Accesspoint#setTemporary
         * (boolean)
         */
        public void setTemporary(boolean t)
        {
            super.setTemporary(t);
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.torrazo.systemconsole.internal.debugger.Accesspoint#setThreads
         * (java.util.List)
         */
        public void setThreads(List<IThread> threads)
        {
            super.setThreads(threads);
            if(binding != null)
            {
                unbind();
            }
            BreakpointService.this.notifyChanged(this);
        }
    }

    /**
     * Maker for breakpoint service backend
     * 
     */
    public static class BreakpointServiceMaker implements IBreakpointServiceMaker
    {
        /**
         * Create a new breakpoint service back end
         * 
         * @param n
         *            System node for back end
         * @return The newly created back-end
         */
        public IBreakpointService createBreakpointService(ISystemNode n)
        {
            return new BreakpointService(n);
        }
    }

    /**
     * Next breakpoint number for assignment
     */
    private static int breakNumber = 0;

    protected final ITarget target;

    /**
     * Create a new breakpoint service
     * 
     * @param node
     *            System node for service
     */
    public BreakpointService(ISystemNode node)
    {
        super(node, IBreakpoint.class);
        node.putInterface(IBreakpointService.class, this);
        target = node.getInterface(ITarget.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IBreakpointService#addBreakpoint()
     */
    public IBreakpoint addBreakpoint()
    {
        IBreakpoint bp = new Breakpoint();
        // A new breakpoint starts disabled; nothing reaches a processor until setEnabled(true).
        node.addChildren(0, Collections.singletonList(bp.getNode()));
        return bp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IBreakpointService#
     * addBreakpointAtAddress(com.torrazo.systemconsole.core.IAddress)
     */
    public IBreakpoint addBreakpointAtAddress(IAddress addr)
    {
        IBreakpoint bp = new Breakpoint(addr);
        node.addChildren(0, Collections.singletonList(bp.getNode()));
        return bp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IBreakpointService#
     * addBreakpointAtFileLocation(java.lang.String, int)
     */
    public IBreakpoint addBreakpointAtFileLocation(String file, int line)
    {
        IBreakpoint bp = new Breakpoint(file, line);
        node.addChildren(0, Collections.singletonList(bp.getNode()));
        return bp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IBreakpointService#
     * addBreakpointAtFunction(java.lang.String)
     */
    public IBreakpoint addBreakpointAtFunction(String function)
    {
        IBreakpoint bp = new Breakpoint(function);
        node.addChildren(0, Collections.singletonList(bp.getNode()));
        return bp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IBreakpointService#
     * removeBreakpoint(com.torrazo.systemconsole.debugger.IBreakpoint)
     */
    public void removeBreakpoint(IBreakpoint b)
    {
        try
        {
            // Turn it off on the processors before the node goes away. A failure is only warned
            // about, and the breakpoint is removed anyway.
            b.setEnabled(false);
        }
        catch(Exception e)
        {
            // Failure to turn off complains but still deletes
            Logger l = node.getInterface(Logger.class);
            l.warning("Unable to remove breakpoint: " + b);
        }
        node.removeChildren(Collections.singletonList(b.getNode()));
    }

    /**
     * Notify breakpoint changed
     * 
     * @param bp
     *            Breakpoint which has changed
     */
    protected void notifyChanged(IBreakpoint bp)
    {
        super.notifyChanged(Collections.singletonList(bp));
    }

    /**
     * Produce a system node for breakpoint
     * 
     * @return A node for breakpoint, not yet installed but ready
     */
    protected ISystemNode createSystemNode()
    {
        // breakNumber is static, so names are unique across every service in the JVM: the first is
        // "0", then "1", and so on.
        return new SystemNode(Integer.toString(breakNumber++));
    }

    /**
     * Install a breakpoint
     * 
     * @param b
     *            Breakpoint to install
     * @throws Exception
     *             If breakpoint cannot be installed
     */
    protected void installBreakpoint(Breakpoint b) throws Exception
    {
        // Resolve first, so a location that cannot be resolved throws before any processor is
        // touched.
        IAddress a = resolveToAddress(b);
        // Record the installed address so uninstall removes exactly this address even if the file,
        // line or function change later.
        b.binding = a;
        // Set this on all processors
        List<IProcessorService> processors = servicesForBreakpoint(b);
        for(IProcessorService p : processors)
        {
            p.addBreakpoint(a, b.isHardware());
        }
    }

    /**
     * Remove a breakpoint
     * 
     * @param b
     *            Breakpoint to uninstall
     * @throws Exception
     *             If breakpoint cannot be uninstalled
     */
    protected void uninstallBreakpoint(Breakpoint b) throws Exception
    {
        // Take the bound address, ask the processors to drop it, then clear binding.
        IAddress a = b.binding;
        // Remove from processors
        List<IProcessorService> processors = servicesForBreakpoint(b);
        for(IProcessorService p : processors)
        {
            p.removeBreakpoint(a);
        }
        b.binding = null;
    }

    /**
     * Gather appropriate processor services for a breakpoint
     * 
     * @param b
     *            Breakpoint which needs services
     * @return List of processor services to install breakpoint on
     */
    protected List<IProcessorService> servicesForBreakpoint(Breakpoint b) throws Exception
    {
        List<IProcessorService> processors = new LinkedList<IProcessorService>();
        List<IThread> threads = b.getThreads();
        // Null threads means the breakpoint applies to every thread of the target.
        if(threads == null)
        {
            threads = target.getThreads();
        }
        for(IThread t : threads)
        {
            IProcessorService ps = t.getNode().getInterface(IProcessorService.class);
            // Threads without a processor service are skipped.
            if(ps != null)
            {
                processors.add(ps);
            }
        }
        // Finding no service is an error, so install and uninstall throw rather than silently
        // doing nothing.
        if(processors.isEmpty())
        {
            throw new Exception("Unable to locate a service to install breakpoint");
        }
        return processors;
    }

    /**
     * Resolve a breakpoint location to an address
     * 
     * @param b
     *            Breakpoint to resolve
     * @return Breakpoint address
     */
    protected IAddress resolveToAddress(Breakpoint b) throws Exception
    {
        // An explicit address wins; file, line and function are only consulted when no address is
        // set.
        IAddress a = b.getAddress();
        if(a == null)
        {
            // Resolve against available debugging information
            IProgram pgm = target.getProgram();
            if(pgm == null)
            {
                throw new Exception("No debug information available");
            }
            String file = b.getFile();
            int linenum = b.getLine();
            String fcn = b.getFunction();
            if(file != null)
            {
                // Resolve a file location
                if(linenum > 0)
                {
                    // File and line
                    List<ILineMapping> mapping = pgm.getCodeMappingInRange(file, linenum, 1);
                    // The first mapping's start is used. An empty result leaves a null and ends in
                    // the exception below.
                    if(!mapping.isEmpty())
                    {
                        a = mapping.get(0).getStart();
                    }
                }
                else if(fcn != null)
                {
                    // File and function
                    // Note that this assumes that function only occurs in one
                    // file
                    ICompileUnit cu = pgm.getSourceFileByName(file);
                    // The function is searched only within the named file, and the first
                    // subprogram whose name matches gives its low PC.
                    if(cu != null)
                    {
                        for(ISubprogram f : cu.getFunctions())
                        {
                            if(fcn.equals(f.getSubprogramName()))
                            {
                                a = f.getLowPc();
                                break;
                            }
                        }
                    }
                }
            }
            else if(fcn != null)
            {
                // Function by itself
                ISubprogram function = pgm.getPublicFunctionByName(fcn);
                // With no file, the function is looked up by public name across the whole program.
                a = function.getLowPc();
            }
        }
        // Reached with null when a file is set with no line and no function, or when a lookup
        // found nothing.
        if(a == null)
        {
            // No applicable address found
            throw new Exception("Unable to resolve to an address");
        }
        return a;
    }
}
