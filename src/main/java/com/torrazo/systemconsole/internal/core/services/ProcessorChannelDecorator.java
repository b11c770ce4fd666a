/*
 * Provides console commands that drive a processor channel: reset, run, stop, single step,
 * debug-mode query, 32-bit register read and write, and ELF download or verify. wrapChannel must
 * be called before any command, because it stores the channel and its first thread, and every
 * command except loadFile works through those two fields. Each command blocks on the Future it
 * gets back, so it returns only after the operation completes. The ELF commands turn their options
 * into a Switch set and hand it to a loader created by reflection, and loadFile halts a running
 * thread for the load and then resumes it.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Option;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorLoader;
import com.torrazo.systemconsole.core.services.IProcessorLoader.Switch;
import com.torrazo.systemconsole.core.services.IProcessorThread;
import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class ProcessorChannelDecorator implements IChannelDecorator<IProcessorChannel> {

    private IProcessorChannel channel;
    private IProcessorThread thread;

    @Override
    public void wrapChannel(IProcessorChannel yourChannel) throws Exception {
        // Only the first thread of the channel is kept, so these commands never act on any other
        // thread.
        channel = yourChannel;
        thread = channel.getThreads().get(0);
    }

    @Command(name = "reset", autoOpen = true, threadSafe = true, help = "PROCESSOR_RESET")
    public void processorReset() throws Exception {
        // todo are the returned futures needed?
        channel.reset(true,true);
        // The first reset is not waited on; this one is, so the command returns only after the
        // second reset completes.
        channel.reset(false,true).get();
    }

    @Command(name = "run", autoOpen = true, threadSafe = true, help = "PROCESSOR_RUN")
    public void processorRun() throws Exception {
        thread.leaveDebugMode().get();
    }

    @Command(name = "stop", autoOpen = true, threadSafe = true, help = "PROCESSOR_STOP")
    public void processorStop() throws Exception {
        thread.enterDebugMode().get();
    }

    @Command(name = "in_debug_mode", autoOpen = true, threadSafe = true, help = "PROCESSOR_IN_DEBUG_MODE")
    public boolean processorInDebugMode() throws Exception {
        Future<Boolean> future = thread.inDebugMode();
        // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
        return Boolean.TRUE.equals(future.get());
    }

    @Command(name = "step", autoOpen = true, threadSafe = true, help = "PROCESSOR_STEP")
    public void processorStep() throws Exception {
        thread.singleStep().get();
    }

    @Command(name = "get_register_names", autoOpen = true, threadSafe = true, help = "PROCESSOR_GET_REGISTER_NAMES")
    public List<String> processorGetRegisterNames() {
        List<IRegister> regs = thread.getRegisters();
        List<String> result = new ArrayList<String>();
        for (IRegister reg: regs) {
            result.add(reg.getName());
        }
        // Sorting gives a stable alphabetical listing whatever order the thread reports its
        // registers in.
        Collections.sort(result);
        return result;
    }

    @Command(name = "get_register", autoOpen = true, threadSafe = true, help = "PROCESSOR_GET_REGISTER")
    public String processorGetRegister(String registerName) throws Exception {
        IRegister reg = findRegister(registerName);
        //important to assume the register we have is 32 bit
        //but a user should know that the channel is 32 bit and if not reject the input of the channel
        ByteBuffer b = ByteBuffer.allocate(4);
        reg.getValue(b);
        b.rewind();
        // The order is applied after the bytes are filled in, and getInt(0) is an absolute read,
        // so the rewind does not affect which bytes are read; with little-endian order the bytes
        // 01 00 00 00 read as 1.
        b.order(reg.getByteOrder());
        int value = b.getInt(0);
        // The value always prints as eight hex digits, so 1 gives "0x00000001" and -1 gives
        // "0xffffffff".
        return String.format("0x%08x",value);
    }

    @Command(name = "set_register", autoOpen = true, threadSafe = true, help = "PROCESSOR_SET_REGISTER")
    public void processorSetRegister(String registerName, int value) throws Exception {
        IRegister reg = findRegister(registerName);
        //Important to assume the register we have is 32 bit
        //but a user should know that the channel is 32 bit and if not reject the input of the channel
        ByteBuffer b = ByteBuffer.allocate(4);
        // The order must be set before putInt, or the bytes would be laid out big-endian whatever
        // the register uses.
        b.order(reg.getByteOrder());
        // The absolute put leaves the position at 0, so all four bytes remain readable when
        // setValue gets the buffer.
        b.putInt(0, value);
        reg.setValue(b);
    }

    private IRegister findRegister(String registerName) throws Exception {
        List<IRegister> regs = thread.getRegisters();

        for (IRegister reg : regs) {
            // The match ignores case, and the first register whose name matches wins.
            if (registerName.equalsIgnoreCase(reg.getName())) {
                return reg;
            }
        }
        throw new Exception(String.format("Register not found"));
    }

    @Command(name = "download_elf", threadSafe = true, remoteSafe = true, help = "PROCESSOR_DOWNLOAD_ELF", autoOpen = true, paramNames = {"elfPath", "noverify", "reset", "switches"}, requiredParams = 1, varargs = true)
    public void downloadElf(String elfPath, @Option(option = "noverify") Boolean noverify, @Option(option = "reset") Boolean reset, List<String> switches ) throws Exception {

        // VERIFY is added only when noverify is given as false; an absent (null) or true option
        // leaves it out, and LOAD is always added.
        Set<Switch> switchSet = EnumSet.noneOf(Switch.class);
        if (noverify != null && ! noverify){
            switchSet.add(Switch.VERIFY);
        }
        if (reset != null && reset){
            switchSet.add(Switch.RESET);
        }
        switchSet.add(Switch.LOAD);

        if (switches != null) {
            if(!switches.isEmpty()){
                SystemConsole.logWarning(switches + " Switches have been depricated please use the new API");
            }
            for (String s : switches) {
                try{
                    // Names are upper-cased before the enum lookup, so "reset" becomes RESET; any
                    // unknown name aborts the command before anything is loaded.
                    Switch ss = Switch.valueOf(s.toUpperCase());
                    switchSet.add(ss);
                }catch(IllegalArgumentException e){
                    throw new Exception("Unknown switch "+ s.toUpperCase());
                }
            }
        }
        downloadElf(elfPath, switchSet);
    }

    void downloadElf(String elfPath, Set<Switch> switchSet) throws Exception {
        IProcessorLoader loader;
        try {
            // The loader is looked up by class name at run time, and any lookup or construction
            // failure is reported as the same single message.
            Class<?> lc = Class.forName("com.torrazo.systemconsole.internal.elf.ELFLoader");
            loader = (IProcessorLoader) lc.newInstance();
        } catch (Exception e) {
            //we do not want to throw the exception for the class loading and instantiation. The API should be unaware os this internal stuff
            throw new Exception("ELF loader is not available");
        }

        File elfFile = new File(elfPath);
        try {
            loadFile(channel, loader, elfFile, switchSet);
        } catch (Exception e) {
            // Failures from loadFile are rethrown unchecked, carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Command(name = "verify_elf", threadSafe = true, help = "PROCESSOR_VERIFY_ELF", remoteSafe = true, autoOpen = true)
    public void verifyElf(String elfPath, @Option(option = "nodata") boolean nodata, @Option(option = "norodata") boolean norodata,
                            @Option(option = "norwdata") boolean norwdata, @Option(option = "notext") boolean notext, @Option(option = "noentry") boolean noentry,
                            @Option(option = "noexceptions") boolean noexceptions, @Option(option = "reset") boolean reset) throws Exception {


        Set<Switch> switchSet = EnumSet.noneOf(Switch.class);

        // nodata is shorthand for both norodata and norwdata together.
        if (nodata) {
            switchSet.add(Switch.NORODATA);
            switchSet.add(Switch.NORWDATA);
        }
        if (norodata) {
            switchSet.add(Switch.NORODATA);
        }
        if (norwdata) {
            switchSet.add(Switch.NORWDATA);
        }
        if (notext) {
            switchSet.add(Switch.NOTEXT);
        }
        if (noentry) {
            switchSet.add(Switch.NOENTRY);
        }
        if (noexceptions) {
            switchSet.add(Switch.NOEXCEPTIONS);
        }
        if (reset) {
            switchSet.add(Switch.RESET);
        }

        // VERIFY and NODOWNLOAD are added whatever options were given, so this path never asks for
        // a download.
        switchSet.add(Switch.VERIFY);
        switchSet.add(Switch.NODOWNLOAD);

        downloadElf(elfPath,switchSet);
    }

    static void loadFile(IProcessorChannel chan, IProcessorLoader loader, File file,
                         Set<Switch> switchSet) throws Exception {

        // Both file checks run before the thread is touched, so a bad path leaves the processor
        // state unchanged.
        if (!file.exists()) {
            throw new Exception(file.getAbsolutePath() + " doesn't exist");
        }

        if (!loader.isFileSupported(file)) {
            throw new Exception(file.getAbsolutePath() + " is not a valid ELF file");
        }

        // This static method takes the thread from the channel it is passed, not from the
        // decorator's field.
        IProcessorThread thread = chan.getThreads().get(0);
        boolean wasRunning = (!thread.inDebugMode().get());
        if (wasRunning) {
            // The load happens only once the thread has stopped, because this call is waited on.
            thread.enterDebugMode().get();
        }

        loader.load(chan, file, null, switchSet);

        if (wasRunning) {
            // The resume is not waited on, so loadFile can return before the thread is running
            // again.
            thread.leaveDebugMode();
        }
    }

}
