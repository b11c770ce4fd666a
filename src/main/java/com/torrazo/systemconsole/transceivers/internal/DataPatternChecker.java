/*
 * Drives a hardware pattern checker through memory-mapped registers reached by the inherited slave
 * handler: an enable/status register at offset 0, a pattern select register, a counter control
 * register, two 64-bit counters and a clock sensor register. The register operations call
 * ensureOpen, which throws if the service is not open and, for setPattern, also refuses while
 * checking is enabled. getData snapshots the counters, waiting on a ready bit on versions at or
 * above 11.0, and wraps them in DataPatternCheckerData, which computes error rates. Frequency
 * counter calls go to a FrequencyCounter that is created and opened on first use, once the enable
 * register reports one present.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the {@link com.torrazo.systemconsole.transceivers.IDataPatternChecker} interface. Access is through the slave component.
 */
public class DataPatternChecker extends ChannelServiceWithSlaveHandler implements IDataPatternChecker
{
	private final static int ENABLE_REGISTER_OFFSET = 0x00000000;

	/**
	 * Bit positions 0 through 6 within the enable register; checkStatus masks exactly these seven
	 * with 0x7F.
	 */
	private final static int ENABLE_BIT = 0x00000000;
	private final static int IS_LOCKED_BIT = 0x00000001;
	private final static int BYPASS_ENABLED_BIT = 0x00000002;
	private final static int AVALON_SELECTED_BIT = 0x00000003;
	private final static int SINK_READY_BIT = 0x00000004;
	private final static int SOURCE_VALID_BIT = 0x00000005;
	private final static int FREQ_CNTER_BIT = 0x00000006;

	private final static int PATTERN_SET_REGISTER_OFFSET = 0x00000004;
	private final static int COUNTER_CONTROL_REGISTER_OFFSET = 0x00000008;

	/**
	 * Bit positions in the counter control register: writing 1 sets the snapshot bit, and
	 * resetCounters writes 1 << 1 = 2 for the reset bit.
	 */
	private final static int SNAP_COUNTERS_BIT = 0x00000000;
	private final static int RESET_COUNTERS_BIT = 0x00000001;

	/**
	 * Bit 8 of the counter control register; getData tests the same position with a literal v >>
	 * 8.
	 */
	private final static int VALID_BIT = 0x00000008;
	
	/**
	 * Clock sensor register bits: isDataClockRunning writes 1, which is bit 0, then polls bit 1.
	 */
	private final static int CLK_RUNNING_BIT = 0x00000001;
	private final static int RST_CLK_RUNNING_BIT = 0x00000000;

	/**
	 * Each counter is read as one 8-byte value by readMemoryLong, so it spans two 32-bit words;
	 * the error counter starts 8 bytes after the bit counter, and the clock sensor 8 bytes after
	 * that.
	 */
	private final static int BITS_COUNTER_L_REGISTER_OFFSET = 0x0000000c;
	private final static int ERROR_COUNTER_L_REGISTER_OFFSET = 0x00000014;
	private final static int CLOCK_SENSOR_REGISTER_OFFSET = 0x0000001c;
	
	/**
	 * Version threshold passed to versionCompare; at or above it, getData and isDataClockRunning
	 * use their handshake steps.
	 */
	private static String ELEVEN_ZERO = "11.0";
	
	// Frequency counter sub module
	private FrequencyCounter freqCnter;
	/**
	 * Cached frequency counter presence: -1 means not read yet, then 0 or 1 from bit 6 of the
	 * enable register, which is not read again for the life of this object.
	 */
	private int freqCnterEnabled = -1;
	/**
	 * Base offset of the frequency counter block, the word directly after the clock sensor
	 * register at 0x1c.
	 */
	private final static int FCNTER_ADDR_OFFSET = 0x00000020;
	
	private ISystemNode node;

	public DataPatternChecker(ISystemNode node)
	{
		super(node);
		this.node = node;

		// Registers this object on the node under IDataPatternChecker during construction; the
		// service still has to be opened before its register methods will run.
		node.putInterface(IDataPatternChecker.class, this);
	}

	public synchronized IDataPatternCheckerData getData() throws Exception
	{
		ensureOpen(false);
		
		DataPatternCheckerData ret = null; 
	
		if (versionCompare(DataPatternChecker.ELEVEN_ZERO) >= 0){
			// Wait for the valid bit, snapshot the counters, then wait for it again
			int v = readMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET);
			int counter = 0;
			while(((v >> 8) & 0x1) != 1) {
				v = readMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET);
				counter++;
				if(counter > 5 && ((v >> 8) & 0x1) != 1){
					throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverGXBCustom.ClockNotRunning"));
				}
			}
			// Writing 1 sets SNAP_COUNTERS_BIT; the second wait below must see bit 8 set again
			// before the counters are read.
			writeMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET, 1);
			
			v = readMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET);
			counter = 0;
			while(((v >> 8) & 0x1) != 1) {
				v = readMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET);
				counter++;
				if(counter > 5 && ((v >> 8) & 0x1) != 1){
					throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverGXBCustom.ClockNotRunning"));
				}
			}		
		} else {
			// Older versions snapshot without waiting on bit 8.
			writeMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET, 1);		
		}
		
		// Both reads are issued before either is awaited; each get waits at most 5 seconds and
		// throws TimeoutException if the value has not arrived.
		Future<ByteBuffer> bits = readMemoryLong(BITS_COUNTER_L_REGISTER_OFFSET);
		Future<ByteBuffer> errors = readMemoryLong(ERROR_COUNTER_L_REGISTER_OFFSET);
		BigInteger bitsValue = BigInteger.valueOf(bits.get(5, TimeUnit.SECONDS).getLong());
		BigInteger errorsValue = BigInteger.valueOf(errors.get(5, TimeUnit.SECONDS).getLong());
		ret = new DataPatternCheckerData(bitsValue, errorsValue);
		
		return ret;
	}

	@Override
	public synchronized EDataPattern getPattern() throws Exception
	{
		ensureOpen(false);

		int value;
		EDataPattern pat;

		value = readMemoryAndWait(PATTERN_SET_REGISTER_OFFSET);

		// DataPattern decodes the raw register value into its enum; the register is read fresh on
		// every call.
		pat = (new DataPattern(value)).getPattern();

		return pat;
	}

	public EDataPattern[] getAvailablePatterns() throws Exception
	{
		ensureOpen(false);
		List<EDataPattern> availPatterns;

		availPatterns = new ArrayList<EDataPattern>();

		for (EDataPattern pat : EDataPattern.values())
		{
			// Short-circuit: the enable register is read only when the loop reaches Bypass, and
			// Bypass is left out when the bypass bit is clear.
			if (pat != EDataPattern.Bypass || isBypassEnabled())
			{
				availPatterns.add(pat);
			}

		}

		return availPatterns.toArray(new EDataPattern[availPatterns.size()]);
	}

	public boolean isChecking() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);

		return ((i >> ENABLE_BIT) & 0x0001) == 1;
	}

	public boolean isDataPatternLocked() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);

		return ((i >> IS_LOCKED_BIT) & 0x0001) == 1;
	}

	public int checkStatus() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET); // Enable register

		// Keeps bits 0 to 6 only; for example, a raw 0x1C5 becomes 0x45, meaning the enable,
		// bypass enabled and frequency counter bits are set.
		return i & 0x0000007F; // Enable, is Locked, Bypass Enabled,
								// Avalon Selected, SINK Ready,
								// SOURCE Valid and frequency counter
	}

	public boolean isBypassEnabled() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET); // Enable register

		return ((i >> BYPASS_ENABLED_BIT) & 0x0001) == 1;
	}

	public boolean isAvalonSelected() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET); // Enable register

		return ((i >> AVALON_SELECTED_BIT) & 0x0001) == 1;
	}

	public int isSinkReady() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET); // Enable register

		// Returns -1 rather than false when the Avalon selected bit is clear, so callers get three
		// outcomes: -1, 0 or 1.
		if (((i >> AVALON_SELECTED_BIT) & 0x0001) == 1)
		{
			return (i >> SINK_READY_BIT) & 0x0001;
		}
		else
		{
			return -1;
		}
	}

	public int isSourceValid() throws Exception
	{
		int i;

		ensureOpen(false);

		i = readMemoryAndWait(ENABLE_REGISTER_OFFSET); // Enable register

		// Both bits must be set: 0x28 (bits 3 and 5) lacks bypass and gives -1, while 0x2C adds
		// bit 2 and returns 1.
		if (((i >> AVALON_SELECTED_BIT) & 0x0001) == 1 && ((i >> BYPASS_ENABLED_BIT) & 0x0001) == 1)
		{
			return (i >> SOURCE_VALID_BIT) & 0x0001;
		}
		else
		{
			return -1;
		}
	}
	
	public boolean isFreqCnterEnabled() throws Exception
	{
		ensureOpen(false);
		
		if(freqCnterEnabled == -1)
		{
			int i;
			i = readMemoryAndWait(0); // Enable register
			
			freqCnterEnabled = (i >> FREQ_CNTER_BIT) & 0x0001;			
		}

		return freqCnterEnabled == 1;
	}
	
	/**
	 * Throws when no frequency counter is present; otherwise it builds and opens the
	 * FrequencyCounter on the first call and reuses it afterwards, so any fCnter method may be the
	 * first one called.
	 */
	private void checkFreqService() throws Exception
	{
		ensureOpen(false);
		
		if(isFreqCnterEnabled())
		{
			if(freqCnter == null)
			{
				freqCnter = new FrequencyCounter(node, FCNTER_ADDR_OFFSET);
				freqCnter.open();
			}		
		}
		else
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.FreqCnterNotEnabled"));
		}
	}
		
	public void fCnterStart(int maxCycleCnt) throws Exception
	{
		ensureOpen(false);
		checkFreqService();
		freqCnter.startCounting(maxCycleCnt);
	}
	
	public double fCnterReportRatio(boolean forceStop) throws Exception
	{
		ensureOpen(false);
		checkFreqService();		
		return freqCnter.reportClkRatio(forceStop);
	}
	
	public void fCnterStop() throws Exception
	{
		ensureOpen(false);
		checkFreqService();
		freqCnter.stopCounter();
	}
	
	public void fCnterSetMaxCnt(int max_cycle_cnt) throws Exception
	{
		ensureOpen(false);
		checkFreqService();
		freqCnter.setMaxCycleCnt(max_cycle_cnt);
	}
	
	public int fCnterGetMaxCnt() throws Exception
	{
		ensureOpen(false);
		checkFreqService();
		return freqCnter.getMaxCycleCnt();
	}
	
	public int fCnterGetRefCnt() throws Exception
	{
		ensureOpen(false);
		checkFreqService();
		return freqCnter.getRefCycleCnt();
	}
	
	public int fCnterGetDesCnt() throws Exception
	{
		ensureOpen(false);
		checkFreqService();
		return freqCnter.getDesCycleCnt();
	}

	public synchronized void resetCounters() throws Exception
	{
		ensureOpen(false);

		// Writes 2: only the reset bit, with the snapshot bit left clear in the same write.
		writeMemoryAndWait(COUNTER_CONTROL_REGISTER_OFFSET, 1 << RESET_COUNTERS_BIT);
	}

	public synchronized void setPattern(EDataPattern pattern) throws Exception
	{
		// Validated before ensureOpen: a null pattern throws before any register access, and for
		// Bypass, isBypassEnabled performs its own open check.
		if (pattern == null || pattern == EDataPattern.Bypass && !isBypassEnabled())
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.PatternErr"));
		}

		// Passing true makes ensureOpen refuse while checking is enabled, so stopChecking must run
		// before the pattern changes.
		ensureOpen(true);

		writeMemoryAndWait(PATTERN_SET_REGISTER_OFFSET, pattern.getPattern());
	}

	public synchronized void startChecking() throws Exception
	{
		ensureOpen(false);
		writeMemoryAndWait(ENABLE_REGISTER_OFFSET, 0x01);
	}

	public synchronized void stopChecking() throws Exception
	{
		ensureOpen(false);
		writeMemoryAndWait(ENABLE_REGISTER_OFFSET, 0x00);
	}

	/**
	 * isChecking calls ensureOpen(false) itself, so the running check adds one open test and one
	 * register read but cannot recurse.
	 */
	private void ensureOpen(boolean checkChecking) throws Exception
	{
		if (!isOpen())
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.ServiceNotOpen"));
		}

		if (checkChecking && isChecking())
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.ChangeWhileRunning"));
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor()
	{
		return IDataPatternChecker.class;
	}

	/**
	 * Implementation of {@link IDataPatternCheckerData}. Holds raw data and provides calculations based off that data
	 */
	public class DataPatternCheckerData implements IDataPatternCheckerData
	{
		private BigInteger bits;
		private BigInteger errors;

		public DataPatternCheckerData(BigInteger bits, BigInteger errors)
		{
			super();
			this.bits = bits;
			this.errors = errors;
		}

		/**
		 * Zero bits returns 0 instead of dividing by zero, which would throw ArithmeticException;
		 * the quotient is rounded to 5 significant digits, e.g. 7 errors over 3 bits gives 2.3333.
		 */
		public BigDecimal getBitErrorRate()
		{
			if(BigInteger.ZERO.equals(bits)) {
				return BigDecimal.ZERO;
			}
			BigDecimal e = new BigDecimal(errors.longValue());
			BigDecimal b = new BigDecimal(bits.longValue());
			return e.divide(b, new MathContext(5));
		}

		/**
		 * With no errors, uses 3 divided by the bit count, the common rule-of-three upper bound at
		 * 95% confidence; e.g. 0 errors over 1,000,000,000 bits gives 3E-9. With errors, returns
		 * the plain rate.
		 */
		public BigDecimal get95ConfidenceBitErrorRate()
		{
			if (this.getErrorCount() == 0)
			{
				if(BigInteger.ZERO.equals(bits)) {
					return BigDecimal.ZERO;
				}
				BigDecimal e = new BigDecimal(3);
				BigDecimal b = new BigDecimal(bits.longValue());
				return e.divide(b, new MathContext(5));
			}
			else
			{
				return this.getBitErrorRate();
			}
		}

		public long getBitsCount()
		{
			return bits.longValue();
		}

		public long getErrorCount()
		{
			return errors.longValue();
		}
	}
	
	/**
	 * On 11.0 and later, writes 1 to the clock sensor register and then reads bit 1 up to six
	 * times (one read plus at most five retries); unlike getData, it returns false instead of
	 * throwing. Older versions return true without any register access.
	 */
	public synchronized boolean isDataClockRunning() throws Exception{
		ensureOpen(false);
		
		boolean ret = false;
		
		if (versionCompare(DataPatternChecker.ELEVEN_ZERO) >= 0){
			writeMemoryAndWait(CLOCK_SENSOR_REGISTER_OFFSET, 1);
			int s = readMemoryAndWait(CLOCK_SENSOR_REGISTER_OFFSET);
			
			int counter = 0;
			
			while((((s>>1)&0x1) != 0x1) && counter < 5){
				s = readMemoryAndWait(CLOCK_SENSOR_REGISTER_OFFSET);
				counter++;
			}
	
			if (((s>>1)&0x1) == 0x1){
				ret = true;
			}
		} else {
			ret = true;
		}

		return ret;
	}
}
