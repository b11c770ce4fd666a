/*
 * Serves GDB remote serial protocol requests for one processor's hardware threads by turning
 * packets into calls on the processor, register and memory services. Each public handler wraps its
 * work in a query or mutation on the system executor, so service calls run on the System Console
 * event queue. Those handlers and the per-thread stop listeners share the thread list, the
 * selected thread, its memory interface and the stop-tracking sets. Threads are numbered from 1 in
 * list order and written as p1.<hex id>, and register, memory, step and continue handlers act on
 * whichever thread setThread last selected (thread 1 after construction). Stops are reported in
 * non-stop style: the first stopped thread is pushed as a %Stop notification, later ones are
 * queued until gdb drains them with vStopped packets.
 */
package com.torrazo.systemconsole.gdbserver;

import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.IProcessorService.IProcessorListener;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.utilities.SystemExecutorAdapter;
import com.torrazo.systemconsole.internal.utilities.SystemExecutorAdapter.SystemMutator;
import com.torrazo.systemconsole.internal.utilities.SystemExecutorAdapter.SystemQuery;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replies are plain strings: OK, an Exx error code, hex data or a stop reply, with an empty string
 * as the protocol's unsupported reply.
 */
public class ProcessorCmdHandler implements IRspCmdHandler
{
    /**
     * Wraps the node's ISystemExecutor; every service access in the handlers goes through it.
     */
    private SystemExecutorAdapter executor;
    /**
     * Hardware threads in the processor's service order; thread ID n is threads.get(n-1), and
     * indexOf(x)+1 converts back.
     */
    private List <IProcessorService> threads;
    /**
     * Thread that register, memory, step and continue handlers act on; set through setThread, and
     * restored by step at its end.
     */
    private IProcessorService currThread;
    /**
     * Set after construction via setProtocol; while null, the listener still builds stop replies
     * but sends nothing.
     */
    private GdbRemoteSerialProtocol protocol;
    /**
     * Threads already reported as stopped; the listener ignores repeat stop events for members,
     * and continu and step remove a thread so its next stop gets reported.
     */
    private Set <IProcessorService> stoppedThreads;
    /**
     * Stopped threads whose stop reply gdb has not yet received; filled by the listener while a
     * notification is outstanding and by indicateWhyTargetHalted, and drained one per vStopped.
     */
    private Set <IProcessorService> stoppedAsynchronousThreadsWaitingAcknowledge;
    /**
     * True from sending a %Stop notification until a vStopped finds the queue empty; while true,
     * new stops are queued instead of notified, so only one notification is outstanding at a time.
     */
    private boolean outstandingAsynchronousStop;

    
    public ProcessorCmdHandler(final IProcessor processor)
    {
        // The executor comes from the processor's node; without it no handler could reach the
        // event queue, so construction fails.
        ISystemExecutor e = processor.getNode().getInterface(ISystemExecutor.class);
        if(e == null) throw new IllegalStateException("can't find an executor");
        executor = new SystemExecutorAdapter(e);
        
        // the thread state is set up on the event queue
        executor.mutateLater(new SystemMutator()
        {
            @Override
            public void mutate() throws Exception
            {
                threads = new ArrayList <IProcessorService> (processor.getServices());
                stoppedThreads = new HashSet <IProcessorService> ();
                stoppedAsynchronousThreadsWaitingAcknowledge = new HashSet <IProcessorService> ();
                // stoppedThreadsByRequest is created here with the other sets because the listener
                // and getStopResponse use it even though it is declared further down.
                stoppedThreadsByRequest = new HashSet <IProcessorService>();
                outstandingAsynchronousStop = false;

                try
                {
                    // An open failure is only logged, so setup continues and the threads are still
                    // collected and opened.
                    if(!processor.isOpen()) processor.open();
                }
                catch(Exception e)
                {
                    SystemConsole.logSevere(e.getMessage(), e);
                }
    
                // An empty list is rejected because thread IDs start at 1 and setThread(1) below
                // needs threads.get(0).
                if(threads.size() == 0)
                {
                    throw new IllegalStateException("the processor " + processor.getNode().getPath() + " doesn't contain any hardware threads");
                }
                
                for(final IProcessorService thread : threads)
                {
                    try 
                    {
                        // Each thread is opened and given a stop listener; a failure on one is
                        // logged and the loop moves on, leaving that thread without stop
                        // reporting.
                        if(!thread.isOpen()) thread.open();
                        
                        thread.addProcessorListener(new IProcessorListener()
                        {
                            public void stopped(IProcessorService cpu)
                            {
                                // Logged only; the handler still runs, although it reads and
                                // writes state shared with the event-queue handlers.
                                if(!e.isEventThread()) 
                                {
                                    SystemConsole.logSevere("listener not running inside System Console event queue", null);
                                }
                                
                                // Repeat stop events for a thread already reported, and stops that
                                // did not leave the thread in debug mode, produce no reply.
                                if(stoppedThreads.contains(cpu) || !cpu.inDebugMode())
                                    return;

                                stoppedThreads.add(cpu);
                                if(!outstandingAsynchronousStop)
                                {
                                    try
                                    {
                                        // the stop reply describes the 
                                        // currently selected thread, so the 
                                        // stopped thread is selected 
                                        // temporarily and the previous 
                                        // selection is restored afterwards.
                                    	
                                    	IProcessorService originalThread = currThread;
                                        // setThread takes a 1-based ID, hence the +1; if no thread
                                        // was selected before, indexOf gives -1, so the restore
                                        // call passes 0, which decodeThreadRequest turns into
                                        // thread 1.
                                        setThread(threads.indexOf(cpu) + 1);
                                        String response = getStopResponse();
                                        setThread(threads.indexOf(originalThread) + 1);
                                        
                                        if(protocol != null) 
                                        {
                                            // %Stop: marks an asynchronous notification; for
                                            // thread 2 stopped by a breakpoint the packet is
                                            // %Stop:T05thread:p1.2;.
                                            protocol.writePacket("%Stop:" + response);
                                        }
                                    }
                                    catch(InterruptedException e)
                                    {
                                        SystemConsole.logSevere("failed to send stop response", e);
                                    }
                                    // Set even when sending failed or protocol is null, so later
                                    // stops keep queueing until a vStopped clears the flag.
                                    outstandingAsynchronousStop = true;
                                }
                                else
                                {
                                    // Queued for the vStopped drain in vExtension.
                                    stoppedAsynchronousThreadsWaitingAcknowledge.add(cpu);
                                }
                            }
                            public void started(IProcessorService cpu)
                            {
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        SystemConsole.logSevere("caught an error while breaking thread " + thread.getNode().getPath(), e);
                    }
                }
                
            }
        });
        

        // Selects thread 1 so currThread, currThreadID and master are usable; this reads threads,
        // so it relies on the setup queued above having run first.
        setThread(1);

        // Four bytes because every register is transferred as a 32-bit value, eight hex digits, in
        // the first thread's byte order.
        regBuff = ByteBuffer.allocate(4);
        regBuff.order(currThread.getByteOrder());
        
        // Preallocates the largest transfer so readMemory and writeMemory, which cap len at
        // MAX_MEMORY_TRANSFER, reuse this buffer.
        checkMemoryBufferCapacity(MAX_MEMORY_TRANSFER);
    }

    /**
     * 1-based ID of currThread, as written into thread and stop replies.
     */
    int currThreadID = 1;
    /**
     * Memory interface of currThread's node, refreshed by setThread; readMemory and writeMemory go
     * through it.
     */
    private IMemoryService master;
    private ByteBuffer regBuff;
    private ByteBuffer memBuff;
    private boolean quit = false;
    private int threadInfoCount;
    /** The set of threads that entered debug mode
     * because of a gdb request of some sort.
     */
    private Set <IProcessorService> stoppedThreadsByRequest;
    /**
     * Cursor for qfThreadInfo and qsThreadInfo: the first resets it to 1 and each following query
     * advances it.
     */
    private int threadInfo;
    
    /**
     * Reply strings; the Exx codes sort failures by cause: missing delimiter, malformed number,
     * bad argument, interruption, refused breakpoint and other exceptions.
     */
    static final String OK = "OK";
    static final String ERROR_MISSING_DELIMITER = "E00";
    static final String ERROR_NUMBER_FORMAT = "E10";
    static final String ERROR_INVALID_ARG = "E20";
    static final String ERROR_INTERRUPTED = "E30";
    static final String ERROR_BREAKPOINT = "E40";
    static final String ERROR_EXCEPTION = "E50";

    /** Largest memory transfer accepted in one packet, matching the memory buffer size. */
    private static final int MAX_MEMORY_TRANSFER = 1024;

    @Override
    public void setProtocol(GdbRemoteSerialProtocol protocol)
    {
        this.protocol = protocol;
    }
    
    @Override
    public void shutdown()
    {
        quit = true;
    }

    /*
     * Response to any command we don't recognize.
     */
    public String unsupportedCommand(String packet)
    {
        // The remote protocol treats an empty reply as not supported, so gdb drops the request
        // instead of seeing a failure.
        return "";
    }
    
    /**
     * Returns memBuff rewound to 0, reallocating only when it is too small, with the new buffer in
     * the current thread's byte order. Given the 1024-byte preallocation and the len cap,
     * readMemory and writeMemory never reallocate.
     */
    protected ByteBuffer checkMemoryBufferCapacity(int desired)
    {
        if(memBuff == null || memBuff.capacity() < desired)
        {
            memBuff = ByteBuffer.allocate(desired);
            memBuff.order(currThread.getByteOrder());
        }
        memBuff.position(0);
        return memBuff;
    }
    
    /**
     * Parses hex two digits at a time into buff from its current position; an odd trailing digit
     * is dropped, so "1a2b3" puts 0x1a and 0x2b. A non-hex pair throws NumberFormatException, and
     * more bytes than buff has room for throw BufferOverflowException, which handlers report as
     * E50.
     */
    protected void hexToBuffer(String hex, ByteBuffer buff)
    {
        int base = 0;
        int len = hex.length()/2;
        for(int i = 0; i < len; i++)
        {
            String chunk = hex.substring(base, base+2);
            // Parsed as a short so pairs above 7f, such as "ff" (255), fit before the narrowing
            // cast to byte.
            short b = Short.parseShort(chunk, 16);
            buff.put((byte)b);
            base += 2;
        }
    }
    
    /**
     * Reads len bytes from buff's current position and writes each as two lowercase hex digits;
     * the mask removes sign extension, so byte -1 becomes ff rather than ffff.
     */
    protected String bufferToHex(ByteBuffer buff, int len) throws NumberFormatException
    {
        StringBuffer r = new StringBuffer();
        for(int i = 0; i < len; i++)
        {
            short b = buff.get();
            b &= 0xff;
            r.append(String.format("%02x",b));
        }
        return r.toString();
    }

    /**
     * Formats a thread ID in the multiprocess "p1.<id>" syntax.
     */
    private String threadSyntax(int id)
    {
        // For ID 26 this gives p1.1a.
        return String.format("p1.%x", id);
    }
    
    private int threadSyntax(String value)
    {
        // Removes a leading process prefix such as p1., parses the rest as hex and maps 0 and -1
        // to thread 1; "p1.a" gives 10 and "p1.-1" gives 1.
        return decodeThreadRequest(Integer.parseInt(value.replaceAll("^p[0|1].", ""), 16));
    }
    
    private String getThread()
    {
        return threadSyntax(currThreadID);
    }


    // Register read write
    
    /**
     * AcessRegister
     */
    protected String readRegister(int regnum) throws Exception
    {
        // gdb's pc (register 64) is mapped to r30
        int hackregnum = regnum==64?30:regnum;
        // A running thread is only logged here; the read still goes ahead.
        if(!currThread.inDebugMode()) 
        {
            SystemConsole.logSevere("tried to read registers from a running processor", null);
        }
        // register interface
        IRegister reg = currThread.getRegisters().get(hackregnum);
        // read value
        regBuff.position(0);
        // getValue fills regBuff from position 0, and the rewind after it lets bufferToHex read
        // those same four bytes.
        reg.getValue(regBuff);
        regBuff.position(0);
        // return value
        return bufferToHex(regBuff, 4);
    }
    
    protected void writeRegister(int regnum, String hex) throws Exception
    {
        // gdb's pc (register 64) is mapped to r30
        int hackregnum = regnum==64?30:regnum;
        // register interface
        IRegister reg = currThread.getRegisters().get(hackregnum);
        // set value
        regBuff.position(0);
        // hexToBuffer writes from position 0, and the rewind before setValue hands the parsed
        // bytes over from their start.
        hexToBuffer(hex, regBuff);
        // write value
        regBuff.position(0);
        reg.setValue(regBuff);
    }
    
    protected void writePC(String addr) throws Exception
    {
        // The address goes straight to the program counter register, not through the register 64
        // mapping used by writeRegister.
        IRegister reg = currThread.getProgramCounter();

        regBuff.position(0);
        hexToBuffer(addr, regBuff);
        regBuff.position(0);
        reg.setValue(regBuff);
    }
    
    public String query(String value)
    {
        value = value.trim();
        if("maxpacket".equalsIgnoreCase(value))
        {
            // Same value as MAX_MEMORY_TRANSFER.
            return Integer.toString(1024);
        }
        else if("architecture".equalsIgnoreCase(value))
        {
            return currThread.getArchitectureName();
        }
        else if (value.startsWith("C"))
        {
            // getThread gives p1.<id>; dropping the p yields, for thread 3, QC1.3.
            return "QC"+getThread().replaceAll("^p", "");
        }
        else if(value.startsWith("Supported")) 
        {
        	// elaborate the GDB server supported features here.
            return "QStartNoAckMode+;QNonStop+;multiprocess+;";
        }
        else if(value.startsWith("Attached"))
        {
        	// 1 tells gdb it attached to an existing process rather than starting a new one.
        	return "1";
        }
        else if(value.startsWith("fThreadInfo")||value.startsWith("sThreadInfo"))
        {
        	// The increment runs for both queries and fThreadInfo then overrides it with 1. With
        	// two threads: fThreadInfo gives mp1.1, sThreadInfo gives mp1.2, and the next
        	// sThreadInfo gives l.
        	threadInfo++;
        	String reply = "m";
        	if(value.startsWith("fThreadInfo"))
            {
        		threadInfo = 1;
        		reply += (threadSyntax(threadInfo)); 
        		return reply;
            }
        	else if(threadInfo<=threads.size())
        	{
        		reply += (threadSyntax(threadInfo)); 
        		return reply;
        	}
        	else
        		// send "l" if end of list is reached
        		return "l";
        }
        else if(value.startsWith("ThreadExtraInfo,"))
        {
        	// Every thread gets the same description, hex-encoded as the protocol requires; the
        	// thread ID after the comma is not read.
        	return StringToHexASCII("Processor Thread");
        }
        else if (value.startsWith("NonStop:1"))
        {
            // non-stop mode is accepted
            return OK;
        }
        	else if (value.startsWith("NonStop:0"))
        	{
        		// all-stop mode is refused
        		return ERROR_EXCEPTION;
        	}
        else if (value.startsWith("Rcmd,"))
        {
            
        }
            
        // Unmatched queries, Rcmd included, get the empty unsupported reply.
        return "";
    }
    
    // hex-encodes each byte of the string
    private String StringToHexASCII(String s)
    {
        // Uses the platform default charset; for this ASCII text each character becomes two hex
        // digits, so P gives 50.
        String reply = "";
    	for (byte c : s.getBytes())
        {
            reply += String.format("%02x", c);
            
        }
    	return reply;
    }
    
    /*
     * Variables that need to be set here: currThreadID, currThread, master.
     */
    public String setThread(final String value)
    {
        // Runs on the event queue through executor.query and returns OK once the thread is
        // selected; failures escape as runtime exceptions, not as Exx replies.
        return executor.query(new SystemQuery <String>() {

            public String performQuery() throws Exception
            {
                try
                {
                    // value starts with the command letter (setThread(int) builds e.g. gp1.2), so
                    // substring(1) skips it before decoding.
                    currThreadID = threadSyntax(value.substring(1));

                    // decodeThreadRequest already maps 0 and -1 to 1, so this check skips only
                    // other negative IDs.
                    if(currThreadID > 0)
                    {
                        // An ID beyond the thread count throws IndexOutOfBoundsException here,
                        // which surfaces through the RuntimeException below.
                        currThread = threads.get(currThreadID-1);
                        if(!currThread.isOpen()) currThread.open();
                        // master follows the selected thread's node, so memory requests go through
                        // the current thread's memory interface.
                        master = currThread.getNode().getInterface(IMemoryService.class);
                        if(!master.isOpen()) master.open();
                    }
                    return OK;
                }
                catch(NumberFormatException e)
                {
                    throw new IllegalStateException("thread ID " + value + " doesn't follow the thread ID syntax");
                }
                catch (Throwable t)
                {
                    throw new RuntimeException("failed to set thread " + value + ". " + t.getMessage(), t);
                }

            }
            
        });
    }

    
    
    private String setThread(int id)
    {
        // Builds the form a g request carries, e.g. 10 becomes gp1.a, and sends it through the
        // string overload.
        return setThread("gp1." + Integer.toString(id, 16));
    }

    /**
     * In the protocol 0 means any thread and -1 all threads; both select thread 1 here.
     */
    private static int decodeThreadRequest(int requestedId)
    {
        int id = 0;
        switch(requestedId)
        {
        case 0:
        case -1:
            id = 1;
            break;
        default:
            id = requestedId;
        }
        return id;
    }
    
    public String continu(final String args)
    {   
        String result = executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                try
                {
                    // A non-empty argument is a hex resume address written to the program counter
                    // before resuming.
                    if(args.length() != 0) writePC(args);
                    currThread.leaveDebugMode();
                    // Removing the thread lets the listener report its next stop instead of
                    // discarding it as a repeat.
                    stoppedThreads.remove(currThread);
                    return OK;
                }
                catch(NumberFormatException e)
                {
                    return ERROR_NUMBER_FORMAT;
                }
                catch(Exception e)
                {
                    SystemConsole.logSevere(e.getMessage(), e);
                    return ERROR_EXCEPTION;
                }                    
            }
            
        });
        return result;
    }

    /**
     * Builds the stop reply packet for the currently selected thread.
     */
    String getStopResponse()
    {
    	String signal = "05"; // SIGTRAP signal type is default.
        // A thread stopped through vCont;t reports signal 00 once; removing it makes its later
        // stops report 05 again.
        if(stoppedThreadsByRequest.contains(currThread))
        {
        	// processor halted as a result of user request on it
        	stoppedThreadsByRequest.remove(currThread);
        	signal = "00";
        }
        // Thread 2 after a breakpoint yields T05thread:p1.2;.
        StringBuilder response = new StringBuilder("T" + signal);
        
    	response.append("thread:" + threadSyntax(currThreadID)+";");
    	return response.toString();
    }
    
    /**
     * Answers the halt-reason request like vStopped: every thread now in debug mode is queued, the
     * first queued thread's stop reply is returned and the rest wait for vStopped packets; with
     * none stopped the reply is OK.
     */
    public String indicateWhyTargetHalted(final String args)
    {
        return executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                // Clearing first drops anything queued earlier, so each stopped thread appears in
                // the queue once.
                stoppedAsynchronousThreadsWaitingAcknowledge.clear();
                for(IProcessorService thread : threads)
                {
                    if(thread.inDebugMode()) 
                    {
                        stoppedAsynchronousThreadsWaitingAcknowledge.add(thread);
                    }
                }
                return vExtension("Stopped");
            }
            
        });

    }
    
    /**
     * Prints the current call chain outermost first, joined by slashes and prefixed with the Java
     * thread name, to standard error.
     */
    private void printStackTrace()
    {
        StringBuilder b = new StringBuilder();
        for(StackTraceElement s : Thread.currentThread().getStackTrace())
        {
            b.insert(0, "/" + s.getMethodName());
            
        }
        b.insert(0, Thread.currentThread().getName() + "::");
        System.err.println("trace: " + b.toString());
    
    }

    /*
	 * Reads current CPU register values. Format = 8
	 * hex-digits/register.
	 */
    public String readGeneralRegisters(final String args)
    {
        long beforeClock = System.currentTimeMillis();
        String reply = executor.query(new  SystemQuery <String>() {
            public String performQuery() throws Exception
            {
                long beforeClock = System.currentTimeMillis();
                StringBuffer regValues = new StringBuffer();
                try
                {
                    // Registers are sent in index order, eight hex digits each, so 32 registers
                    // make a 256-character reply; any failure replaces the whole reply with E50.
                    int nreg = currThread.getRegisters().size();
                    for(int i=0; i < nreg; i++)
                    {
                        regValues.append(readRegister(i));
                    }
                }
                catch(Exception e)
                {
                    Logger l = Logger.getLogger("com.torrazo.debug.core");
                    l.log(Level.SEVERE, 
                            e.getMessage(), e);
                    return "E50";
                }
                long afterClock = System.currentTimeMillis();
                return regValues.toString();
            }
            
        });
        
        long afterClock = System.currentTimeMillis();

        return reply;
    }

    /**
     * Reads hex-formatted memory.
     * 
     * <pre>
     * 
     *  Commands:
     *  
     *      memoryread addr,nbytes
     *          
     *  Replies:   
     *  
     *      On success: hex-formatted string
     *      On failure: E00 for missing delimiter
     *                  E10 for malformed numbers
     *                  E20 for an out-of-range length
     *                  E50 for memory error
     * 
     * </pre>
     */
    public String readMemory(final String args)
    {
        String reply = executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                int commaIndex = args.indexOf(',');
                if(commaIndex == -1)
                    return ERROR_MISSING_DELIMITER;
                try
                {
                    long addr = Long.parseLong(args.substring(0, commaIndex), 16);
                    int len = Integer.parseInt(args.substring(commaIndex + 1), 16);
                    // Bounding len by the preallocated size keeps the read inside memBuff.
                    if(len < 0 || len > MAX_MEMORY_TRANSFER)
                        return ERROR_INVALID_ARG;
                    ByteBuffer buff = checkMemoryBufferCapacity(len);
                    master.readMemory(new Address32(addr), buff, len);
                    // Rewinds so bufferToHex reads from the first byte fetched.
                    buff.position(0);
                    String value = bufferToHex(buff, len);
                    return value;
                }
                catch(NumberFormatException e)
                {
                    return ERROR_NUMBER_FORMAT;
                }
                catch(Exception e)
                {
                    SystemConsole.logSevere("unable to read memory " + args + ". " + e.getMessage(), e);
                    return ERROR_EXCEPTION;
                }                
            }
        });
        return reply;
    }

    /**
     * Works with the GDB get_reg packet. Therefore, it will always return a 32-bit value,
     * or an error. No thread prefix should appear before the regnum, and the only error
     * codes we should expect are E10 (number format) and E50 (system error).
     * 
     */
    public String readRegister(final String args)
    {
        return executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                try
                {
                    // The register number is hex, so p40 asks for 64, which readRegister(int) maps
                    // to r30.
                    int regnum = Integer.parseInt(args, 16);
                    String value = readRegister(regnum);
                    return value;
                }
                catch(NumberFormatException e)
                {
                    return "E10";
                }
                catch(Exception e)
                {
                    return "E50";
                }                        
            }   
        });
    }

    public String step(final String args)
    {

        // Arguments are empty, an address, or address,count in hex, and a count below 1 becomes 1.
        // Each step is a singleStep on currThread; the reply is that thread's stop reply, or E50
        // on any failure.
        return executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                int nsteps = 1;
                String addr = null;
                IProcessorService originalThread = currThread;
                try
                {
                    // Cleared before stepping so the listener treats the coming stop as new.
                    stoppedThreads.remove(currThread);
                    if(args.length() != 0)
                    {
                        int ci = args.indexOf(',');
                        if(ci == -1)
                        {
                            addr = args;
                        }
                        else
                        {
                            addr = args.substring(0, ci);
                            nsteps = Integer.parseInt(args.substring(ci+1), 16);
                            nsteps = Math.max(nsteps, 1);
                        }
                    }

                    if(addr != null) writePC(addr);

                    for (int i=0; i < nsteps; i++)
                        currThread.singleStep();
                }
                catch (Exception e)
                {
                    return ERROR_EXCEPTION;
                }
                finally
                {
                    // Restores the selection held at entry whether or not stepping failed.
                    currThread=originalThread;
                }
                    
                return getStopResponse();
            }
            
        });
    }

    public String writeGeneralRegisters(final String args)
    {
        return executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                // The argument needs at least eight hex digits per register and extra characters
                // are ignored; with 32 registers, fewer than 256 characters give E20.
                int nregs = currThread.getRegisters().size();
                int n = args.length()/8;
                if(n < nregs) return ERROR_INVALID_ARG;

                try
                {
                    int base = 0;
                    // stops at the first register that cannot be written
                    for(int i=0; i < nregs; i++)
                    {
                        String chunk = args.substring(base, base+8);
                        writeRegister(i, chunk);
                        base += 8;
                    }
                        
                }
                catch(NumberFormatException e)
                {
                    return ERROR_NUMBER_FORMAT;
                }
                catch(Exception e)
                {
                    return ERROR_EXCEPTION;
                }
        
                return OK;
            }
            
        });
        
    }

    public String writeMemory(final String args)
    {
        return executor.query(new SystemQuery <String> () {
            public String performQuery() throws Exception
            {
                // Format is addr,len:data with all numbers hex; 1000,2:abcd writes 0xab and 0xcd
                // starting at 0x1000.
                int commaIndex = args.indexOf(',');
                int colonIndex = args.indexOf(':');
                if(commaIndex == -1 || colonIndex == -1) 
                    return ERROR_MISSING_DELIMITER;
    
                try
                {
                    long addr = Long.parseLong(args.substring(0, commaIndex), 16);
                    int len = Integer.parseInt(args.substring(commaIndex+1, colonIndex), 16);
                    if(len < 0 || len > MAX_MEMORY_TRANSFER)
                        return ERROR_INVALID_ARG;
                    // Đảm bảo buffer đủ dung lượng cho dữ liệu
                    ByteBuffer buff = checkMemoryBufferCapacity(len);
                    int base = colonIndex+1;
                    // Each data byte takes two hex digits, and more data than len is rejected, not
                    // truncated.
                    int datalen = (args.length() - base)/2;
                    if(datalen > len)
                        return ERROR_INVALID_ARG;
                    // Chuyển đổi dữ liệu
                    hexToBuffer(args.substring(base), buff);
                    // Rewinds so writeMemory reads from the first parsed byte.
                    buff.position(0);
                    // Ghi
                    master.writeMemory(new Address32(addr), buff, len);
                }
                catch(NumberFormatException nfe)
                {
                    return ERROR_NUMBER_FORMAT;
                }
                catch(Exception e)
                {
                    return ERROR_EXCEPTION;
                }
                return OK;
            }
            
        });
        
        
    }

    /**
     * Format is n=value with n in hex; 40=00001000 writes register 64, which writeRegister(int,
     * String) maps to r30.
     */
    public String writeRegister(final String args)
    {
        return executor.query(new SystemQuery <String> () {

            public String performQuery() throws Exception
            {
                int i = args.indexOf('=');
                if(i == -1) return ERROR_MISSING_DELIMITER;
                try
                {
                    int regnum = Integer.parseInt(args.substring(0,i), 16);
                    String value = args.substring(i+1);
                    writeRegister(regnum, value);
                }
                catch(NumberFormatException e)
                {
                    return ERROR_NUMBER_FORMAT;
                }
                catch(Exception e)
                {
                    return ERROR_EXCEPTION;
                }
        
                return OK;
            }
            
        });
    }

    /**
     * Selects each thread in turn to close it and its memory interface, then closes the processor
     * looked up from the last selected thread's node. The closes run on the calling thread; only
     * setThread goes through the executor.
     */
    public String detach(final String value)
    {
        IProcessor processor = null;
        for (int i = 0; i<threads.size(); i++)
        {
            setThread(i+1);
            currThread.close();
            master.close();
            processor = currThread.getNode().getInterface(IProcessor.class);
        }
        processor.close();

        return OK;
    }
    
    /**
     * Accepts type,addr,kind for type 0 (software) and 1 (hardware); any other type gives E40.
     * Software breakpoints go on the first thread, hardware ones on the current thread.
     */
    public String insertBreakpoint(final String args)
    {
        return executor.query(new SystemQuery <String>() {

            @Override
            public String performQuery() throws Exception
            {
                // lets allow only hardware/software breakpoint zTypes
                
                if(!(args.charAt(0) == '1' || args.charAt(0) == '0')) // not 0 or 1
                {
                	return ERROR_BREAKPOINT; // Error breakpoint. For all other breakpoint errors.
                }
                try
                {
                    BreakArgs b = new BreakArgs(args);
                    IProcessorService target = threads.get(0);
                    if(b.isHardware())
                    {
                        target = currThread;
                    }
                    target.addBreakpoint(new Address32(b.addr), b.isHardware());
                }
                catch(NumberFormatException e)
                {
                    // Caught before IllegalArgumentException, its superclass, so malformed numbers
                    // give E10 while too few fields give E20.
                    return ERROR_NUMBER_FORMAT;
                }
                catch(IllegalArgumentException e)
                {
                    return ERROR_INVALID_ARG;
                }
                catch(Exception e)
                {
                    SystemConsole.logSevere("error inserting breakpoint." + e.getMessage(), e);
                    return ERROR_BREAKPOINT;
                }
                
                return OK;
            }
        });
        
    }
    
    /**
     * Hardware removals are tried on every thread, skipping threads that reject the address,
     * because insertBreakpoint placed them on whichever thread was current; software removals go
     * only to the first thread, matching insertion.
     */
    public String removeBreakpoint(final String args)
    {
        return executor.query(new SystemQuery <String>() {

            @Override
            public String performQuery() throws Exception
            {
                // let's accept only harware/software breakpoint z types.
                if(!(args.charAt(0) == '1' || args.charAt(0) == '0')) 
                	return ERROR_BREAKPOINT;
                
                try
                {
                    BreakArgs b = new BreakArgs(args);
                    List <IProcessorService> targets = null;
                    if(b.isHardware())
                    {
                        targets = new ArrayList<IProcessorService>(threads);
                    }
                    else
                    {
                        targets = Collections.singletonList(threads.get(0));
                    }
                    for(IProcessorService targetThread : targets)
                    {
                        try
                        {
                            targetThread.removeBreakpoint(new Address32(b.addr));
                        }
                        catch(IllegalArgumentException e)
                        {
                            if(b.isHardware())
                            {
                                continue;
                            }
                            else
                                throw e;
                        }
                    }
                }
                catch(NumberFormatException e)
                {
                    // Caught before the IllegalArgumentException handler below, which would
                    // otherwise take malformed numbers as a missing breakpoint and reply OK.
                    return ERROR_NUMBER_FORMAT;
                }
                catch (IllegalArgumentException e)
                {
                    // have gdb remove the breakpoint from its database, but
                    // do not report an error
                    SystemConsole.logWarning(e.getMessage());   
                }
                catch(Exception e)
                {
                    SystemConsole.logSevere("removeBrk "  + e.getMessage(), e);
                    return ERROR_BREAKPOINT;
                }
                
                return OK;
            }
        });
    }

    /**
     * Splits type,addr,kind: type is decimal, addr and kind hex, and fewer than three fields throw
     * IllegalArgumentException; 1,8000,4 gives a hardware breakpoint at 0x8000.
     */
    static class BreakArgs
    {
        int type;
        long addr;
        int count;
        
        BreakArgs(String argStr) throws IllegalArgumentException, NumberFormatException
        {
            String[] args = argStr.split(",");
            if(args.length < 3) throw new IllegalArgumentException("Too few arguments: " + args.length);
            type = Integer.parseInt(args[0]);
            addr = Long.parseLong(args[1], 16);
            count = Integer.parseInt(args[2], 16);
        }
        boolean isHardware()
        {
            return type == 1;
        }
    }

    /**
     * Handles v packets: Cont? lists the accepted actions, Cont applies one action to one thread,
     * and Stopped drains the pending stop queue.
     */
    public String vExtension(final String packet)
    {
        return executor.query(new SystemQuery <String>() {

            public String performQuery() throws Exception
            {
                if(packet.startsWith("Cont?"))
                {
                    return "vCont;c;C;s;S;t";
                }
                else if(packet.startsWith("Cont"))
                {
                    String action = null;
                    int threadId = -1;

                    // Only the last action and last thread ID survive the loop; Cont;s:p1.2 yields
                    // action s on thread 2, and with no :thread part the ID stays -1, which
                    // selects thread 1.
                    for(String vContCmd : packet.split(";"))
                    {
                        if(vContCmd.equals("vCont")) continue;
                        String[] parts = vContCmd.split(":");
                        action = parts[0]; 
                        if(parts.length == 2)
                            threadId = threadSyntax(parts[1]);
                    }

                    // Selected here so the continue path, which acts on currThread, resumes the
                    // requested thread.
                    setThread(threadId);
                    final int finalThreadId = threadId;

                    if(action.equals("c"))
                    {
                        // continues only the selected thread, others are not stopped
                        return continu("");
                        
                    }
                    else if(action.equals("s"))
                    {
                        // Stepping is queued and OK returned at once, so the stop reply that step
                        // builds is not sent from here.
                        executor.mutateLater(new SystemMutator() {
                            public void mutate() throws Exception
                            {
                                // Reselects inside the queued task because other requests may
                                // change currThread before it runs.
                                setThread(finalThreadId);
                                step("");
                            }
                        });
                        return OK;
                    }
                    else if(action.equals("t"))
                    {
                        executor.mutateLater(new SystemMutator() {
                            public void mutate() throws Exception
                            {
                                setThread(finalThreadId);
                                if(currThread != null)
                                {
                                    try
                                    {
                                    	// Recorded before entering debug mode so this thread's
                                    	// next stop reply carries signal 00 instead of 05.
                                    	stoppedThreadsByRequest.add(currThread);
                                        currThread.enterDebugMode();
                                        
                                    }
                                    catch(Exception e)
                                    {
                                        SystemConsole.logSevere("failed to stop thread " + finalThreadId, e);
                                    }
                                }
                                else
                                {
                                    SystemConsole.logSevere("tried to stop a non-existent thread " + finalThreadId, null);
                                }
                            }
                        });
                        return OK;
                    }
                }
                else if(packet.startsWith("Stopped"))
                {
                    if(stoppedAsynchronousThreadsWaitingAcknowledge.size() > 0)
                    {
                        // Takes any member of the hash set, so the order of replies among pending
                        // threads is not fixed.
                        IProcessorService thread = stoppedAsynchronousThreadsWaitingAcknowledge.iterator().next();
                        stoppedAsynchronousThreadsWaitingAcknowledge.remove(thread);
                        int current = threads.indexOf(thread);
                        // getStopResponse describes currThread, so the thread is selected first;
                        // unlike the listener, the previous selection is not restored.
                        setThread(current+1);
                        return getStopResponse();
                    }
                    else
                    {
                        // An empty queue ends the notification sequence, so the next stop is sent
                        // as a fresh %Stop notification.
                        outstandingAsynchronousStop = false;
                        return OK;
                    }
                }
                // Other v packets, and Cont with actions other than c, s and t, get the empty
                // unsupported reply.
                return "";
            }
        });

        
    }

}
