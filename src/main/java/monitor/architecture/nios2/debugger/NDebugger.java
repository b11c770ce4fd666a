package monitor.architecture.nios2.debugger;

import java.io.File;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.project.Nios2;

/**
 * Nios II debugger built on the GDB debugger. It supplies the Nios II component objects and splits
 * memory reads at the boundaries between memory and non-memory components.
 */
public class NDebugger extends NGDBDebugger {

    private Nios2 arch;

    public NDebugger(Nios2 arch) {
        super(arch);
        this.arch = arch;
    }

    /**
     * Returns the title string of this session.
     * If an enabled, non-blank program configuration is present, the title is
     * the SREC filename without its directory, followed by the status.
     * Otherwise the title is "Connect to System", followed by the status.
     * 
     * @return The title string for this session
     */
    @Override
    public String getTitleString() {
        String srecFileName = null;
        ProgramConfig curProgramConfig = arch.getProgramConfig();
        if (curProgramConfig == null ||
                curProgramConfig.isBlankSRECConfig() ||
                !curProgramConfig.isConfigurationEnabled()) {
            srecFileName = "Connect to System";
        } else {
            srecFileName = curProgramConfig.getSRECFileName();
        }
        if (srecFileName != null) {
            // Keeps only the part after the last separator, so a full path becomes the bare file
            // name. "Connect to System" has no separator, so lastIndexOf gives -1, +1 gives 0, and
            // the string is kept whole.
            srecFileName = srecFileName.substring(srecFileName.lastIndexOf(
                    File.separatorChar) + 1);
            return srecFileName + " [" + getStatus() + "]";
        } else {
            return srecFileName;
        }
    }

    /**
     * End the debug session.
     * 
     * @return True on success, false on failure
     */
    @Override
    public boolean endSession() {
        // The status is set before the base class ends the session.
        setStatus("Disconnected");
        return super.endSession();
    }

    /**
     * Partition the memory addresses passed into memory and non-memory partitions. The
     * partitions must adhere to the boundaries of the two types (memory, non-memory).
     * 
     * @param startAddress The starting memory address
     * @param numValues The number of values starting from the starting address
     * @param valueByteSize The number of bytes of the size of a value (e.g. 4 for start/numValues being int)
     * @return A List of long[3] long values. The first element being the start address,
     *         the second being the number of values, the third being the type of the
     *         partition (0 = memory, 1 = non-memory)
     */
    private List<long[]> partitionToMemAndNonMemAddresses(
            BigInteger startAddress, int numValues, int valueByteSize) {
        Vector<long[]> partitions = new Vector<long[]>();
        long startAddressLongVal = startAddress.longValue();
        long curStartVal = startAddressLongVal;
        boolean nonMemoryDevFlag = false;
        // The bound is inclusive so that one extra step lands exactly on the end address and
        // closes the last partition. For example, start 0x100, 3 values of 4 bytes visits 0x100,
        // 0x104, 0x108 and 0x10C.
        for (long curVal = startAddressLongVal;
                curVal <= startAddressLongVal + numValues * valueByteSize;
                curVal += valueByteSize) {
            // XOR is true when the address's type differs from the current partition's type. If
            // the very first address is non-memory, this emits an empty memory partition (count 0)
            // before flipping the flag.
            if ((arch.getSystemInfo().isMappedToAddressableNonMemoryComponents(
                    curVal) ^ nonMemoryDevFlag) || (curVal == startAddressLongVal +
                    numValues * valueByteSize)) {
                long[] rangeTuple = new long[3];
                rangeTuple[0] = curStartVal;
                // The count is the byte span divided by the value size. For example, (0x10C -
                // 0x104) / 4 = 2 values.
                rangeTuple[1] = (curVal - curStartVal) / valueByteSize;
                rangeTuple[2] = nonMemoryDevFlag ? 1L : 0L;
                curStartVal = curVal;
                // Types alternate strictly between partitions, so toggling the flag is enough. The
                // toggle after the final partition has no effect.
                nonMemoryDevFlag = !nonMemoryDevFlag;
                partitions.add(rangeTuple);
            }
        }
        return partitions;
    }

    /**
     * Reads a contiguous range of memory values from within the debugged system.
     * For memory addresses mapped onto non-memory devices, <code>Memory.UNMAPPED_VALUE</code> will
     * be used as a placeholder value, unless the memory settings enable reading
     * non-memory devices.
     * 
     * @param startAddress The starting value's address, which must be divisble by <code>valueByteSize</code>
     * @param numValues The number of values to read starting from <code>startAddress</code>
     * @param valueByteSize The number of bytes of the size of a value (e.g. 4 for an int value)
     * @return The values read. <code>Memory.UNMAPPED_VALUE</code> will be
     *         used for values mapped to non-memory devices, unless the memory settings specify to read
     *         values from non-memory devices.
     * @throws DebuggerException Thrown on failure
     */
    @Override
    public BigInteger[] readMemoryValues(BigInteger startAddress,
            int numValues, int valueByteSize) throws DebuggerException {
        List<long[]> addressPartitions = partitionToMemAndNonMemAddresses(startAddress,
                numValues, valueByteSize);
        // Partitions arrive in address order and their counts add up to numValues, so valuesIndex
        // fills the array exactly.
        BigInteger[] values = new BigInteger[numValues];
        int valuesIndex = 0;
        Iterator<long[]> iter = addressPartitions.iterator();
        while (iter.hasNext()) {
            long[] partition = iter.next();
            // Skips the empty leading partition produced when the range starts on a non-memory
            // address.
            if (partition[1] == 0) {
                continue;
            }
            if (partition[2] == 1 && !memory.getEnableReadingNonMemoryDevices()) {
                for (long i = 0; i < partition[1]; i++) {
                    values[valuesIndex++] = Memory.UNMAPPED_VALUE;
                }
            } else {
                // Each memory partition is read on its own, so no single read spans a
                // memory/non-memory boundary.
                BigInteger[] partitionValues = super.readMemoryValues(
                        BigInteger.valueOf(partition[0]), (int)partition[1], valueByteSize);
                for (int i = 0; i < partitionValues.length; i++) {
                    values[valuesIndex++] = partitionValues[i];
                }
            }
        }
        return values;
    }

    @Override
    public Symbols createSymbols() {
        return new NSymbols(this);
    }

    @Override
    public SourceCode createSourceCode() {
        return new NSourceCode(this);
    }

    @Override
    public Memory createMemory() {
        return new Memory(this, 512, 65536);
    }

    @Override
    public Disassembler createDisassembler() {
        return new Disassembler(this, new NInstructionFactory());
    }

    @Override
    public ExpressionEvaluator createExpressionEvaluator() {
        return new NExpressionEvaluator(this);
    }

    @Override
    public Breakpoints createBreakpoints() {
        return new Breakpoints(this);
    }

    @Override
    public Terminal createTerminal() {
        return new NTerminal(this);
    }

}
