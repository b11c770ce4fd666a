/*
 * Drives a data pattern generator through a small set of memory-mapped registers. Each public call
 * first passes ensureOpen, then reads or writes one register word at a fixed offset and decodes
 * single bits with shifts and masks. Setters that change the pattern or preamble call
 * ensureOpen(true), so they are rejected while bit 0 of the enable register shows generation
 * running; start, stop and error injection are not rejected that way. Frequency counter calls go
 * through checkFreqService, which reads the counter flag once, caches it, and builds and opens a
 * single FrequencyCounter that every later fCnter call reuses.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand.UserMsgLogException;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DataPatternGenerator extends ChannelServiceWithSlaveHandler implements IDataPatternGenerator {
	
	// Registers
	private static final int ENABLE_REGISTER_OFFSET = 0;
	/**
	 * Bit positions inside the word at ENABLE_REGISTER_OFFSET; each getter below reads that whole
	 * word and isolates one bit with (word >> bit) & 1.
	 */
	private static final int ENABLE_BIT = 0;
	private static final int BYPASS_ENABLED_BIT = 1;
	private static final int AVALON_SELECTED_BIT = 2;
	private static final int SINK_READY_BIT = 3;
	private static final int SOURCE_VALID_BIT = 4;
	private static final int FREQ_CNTER_BIT = 5;
	private static final int PATTERN_SET_REGISTER_OFFSET = 4;
	
	private static final int INJECT_ERROR_REGISTER_OFFSET = 8;
	private static final int INJECT_ERROR_BIT = 0;
	
	private static final int PREAMBLE_SET_REGISTER_OFFSET = 12;
	private static final int PREAMBLE_ENABLE_BIT = 0;
	/**
	 * The beat count occupies bits 8 to 15 of the preamble register, beside the enable flag in bit
	 * 0.
	 */
	private static final int PREAMBLE_NUM_BEATS_LSB = 8;
	private static final int PREAMBLE_WORDL_REGISTER_OFFSET = 16;
	private static final String ELEVEN_ZERO = "11.0";
	
	/**
	 * Created and opened on first use by checkFreqService, then reused; stays null while the
	 * counter flag is clear.
	 */
	private FrequencyCounter freqCnter;
	/**
	 * Cached counter flag: -1 until first read, then 0 or 1; once set, the register is never read
	 * again for it.
	 */
	private int freqCnterEnabled = -1;
	
	private static final int FREQ_CNTER_ADDR_OFFSET = 32;

	public DataPatternGenerator(ISystemNode node) {
		super(node);
		// Registers this object on the node under IDataPatternGenerator, so lookups by that
		// interface reach it.
		node.putInterface(IDataPatternGenerator.class, this);
	}

	/**
	 * Sets the DPG enabled bit
	 */
	@Override
	public synchronized void startGeneration() throws Exception {
		
		ensureOpen(false);
		
		// Writes the whole word as 1: bit 0 set and every other bit position written as 0.
		writeMemoryAndWait(ENABLE_REGISTER_OFFSET, 0x1);
	}			

	/**
	 * Clears the DPG enabled bit
	 */
	@Override
	public synchronized void stopGeneration() throws Exception {
		
		ensureOpen(false);
		
		// Writing 0 clears bit 0 along with every other bit position of the word.
		writeMemoryAndWait(ENABLE_REGISTER_OFFSET, 0x0);
	}
			
	/**
	 * Returns the currently set Pattern
	 * @return the currently set pattern
	 */
	@Override
	public synchronized EDataPattern getPattern() throws Exception {
		
		ensureOpen(false);
		
		int value = readMemoryAndWait(PATTERN_SET_REGISTER_OFFSET);
		
		// The raw register value is turned into the enum through DataPattern.
		EDataPattern pat = new DataPattern(value).getPattern();
		
		return pat;
	}

	/**
	 * Returns the patterns that can be selected
	 * @return the available patterns; Bypass only if bypass is enabled
	 */
	@Override
	public EDataPattern[] getAvailablePatterns() throws Exception {
		ensureOpen(false);
		List<EDataPattern> availPatterns = new ArrayList<>();
		for (EDataPattern pat : EDataPattern.values()) {
			// Bypass is listed only while bit 1 of the enable register is set; that register is
			// read when the loop reaches Bypass.
			if (pat == EDataPattern.Bypass && !isBypassEnabled()) {
				continue;
			}
			availPatterns.add(pat);
		}
		return availPatterns.toArray(new EDataPattern[availPatterns.size()]);
	}
	
	/**
	 * Injects an error
	 */
	@Override
	public synchronized void injectError() throws Exception {
		ensureOpen(false);		
		// Only when versionCompare against "11.0" returns zero or more does the code wait for a
		// pending injection request (bit 0) to clear before writing a new one.
		if (versionCompare(ELEVEN_ZERO) >= 0) {
			int value = readMemoryAndWait(INJECT_ERROR_REGISTER_OFFSET);
			int counter = 0;
			while ((value >> INJECT_ERROR_BIT & 0x1) == 1) {
				// Waits up to 10 ms on this object's monitor, which the synchronized method holds
				// and which is released during the wait. Trace: if bit 0 never clears, the sixth
				// re-read brings counter to 6, above 5, and the exception is thrown after about 60
				// ms of waiting.
				this.wait(10);
				value = readMemoryAndWait(INJECT_ERROR_REGISTER_OFFSET);
				if (++counter > 5 && (value >> INJECT_ERROR_BIT & 0x1) == 1) {
					throw new UserMsgLogException(
						TransceiverMessages.getString("TransceiverGXBCustom.ClockNotRunning"));
				}
			}
		}
		// Sets bit 0 to request one injection; when the version check fails this write happens
		// with no polling.
		writeMemoryAndWait(INJECT_ERROR_REGISTER_OFFSET, 0x1);

	}

	/**
	 * Returns the status of the Data Pattern Generator
	 */
	@Override
	public int checkStatus() throws Exception {
		ensureOpen(false);
		int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
		// Keeps bits 0 to 5 of the enable register, the same bits the flag getters read one at a
		// time; a word of 0x47 yields 0x07.
		int fifoCount = i & 0x3f;
		return fifoCount;
	}

	@Override
	public boolean isGenerating() throws Exception {
		ensureOpen(false);
		int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
		return ((i >> ENABLE_BIT) & 1) == 1;
	}
	
	@Override
	public boolean isBypassEnabled() throws Exception {
		ensureOpen(false);
		int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
		return ((i >> BYPASS_ENABLED_BIT) & 1) == 1;
	}
	
	@Override
	public boolean isAvalonSelected() throws Exception {
		ensureOpen(false);
		int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
		return ((i >> AVALON_SELECTED_BIT) & 1) == 1;
	}
	
	@Override
	public int isSinkReady() throws Exception{
		ensureOpen(false);
		int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
		// Returns -1 when bit 2 is clear, otherwise bit 3 as 0 or 1.
		if (((i >> AVALON_SELECTED_BIT) & 1) == 1) {
			return (i >> SINK_READY_BIT) & 1;
		}
		else {
			return -1;
		}
	}
	
	@Override
	public int isSourceValid() throws Exception {
		ensureOpen(false);
		int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
		// Bit 4 is reported only when both bit 2 and bit 1 are set; otherwise the result is -1.
		if ((((i >> AVALON_SELECTED_BIT) & 1) == 1) && (((i >> BYPASS_ENABLED_BIT) & 1) == 1)) {
			return (i >> SOURCE_VALID_BIT) & 1;
		}
		else {
			return -1;
		}
	}

	@Override
	public boolean isFreqCnterEnabled() throws Exception{
		ensureOpen(false);
		// Reads the register only on the first call, so a flag change after that is not seen.
		if (freqCnterEnabled == -1) {
			int i = readMemoryAndWait(ENABLE_REGISTER_OFFSET);
			freqCnterEnabled = (i >> FREQ_CNTER_BIT) & 1;
		}
		return (freqCnterEnabled == 1);
	}
	
	private void checkFreqService() throws Exception{	
		ensureOpen(false);
		// Throws when the counter flag is clear, so fCnter callers never reach a null freqCnter.
		if (isFreqCnterEnabled()) {
			if (freqCnter == null) {
				// The counter sits at FREQ_CNTER_ADDR_OFFSET and is opened once here; later calls
				// reuse it.
				freqCnter = new FrequencyCounter(node, FREQ_CNTER_ADDR_OFFSET);
				freqCnter.open();
			}
		} else {
			throw new UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.FreqCnterNotEnabled"));
		}
	}
	
	@Override
	public void fCnterStart(int maxCycleCnt) throws Exception{	
		ensureOpen(false);
		// Every fCnter method runs checkFreqService first, which guarantees freqCnter exists and
		// was opened.
		checkFreqService();
		freqCnter.startCounting(maxCycleCnt);
	}
	
	@Override
	public double fCnterReportRatio(boolean forceStop) throws Exception{	
		ensureOpen(false);
		checkFreqService();
		return freqCnter.reportClkRatio(forceStop);
	}
	
	@Override
	public void fCnterStop() throws Exception{	
		ensureOpen(false);
		checkFreqService();
		freqCnter.stopCounter();
	}
	
	@Override
	public void fCnterSetMaxCnt(int max_cycle_cnt) throws Exception{	
		ensureOpen(false);
		checkFreqService();
		freqCnter.setMaxCycleCnt(max_cycle_cnt);
	}
	
	@Override
	public int fCnterGetMaxCnt() throws Exception{	
		ensureOpen(false);
		checkFreqService();
		return freqCnter.getMaxCycleCnt();
	}
	
	@Override
	public int fCnterGetRefCnt() throws Exception{	
		ensureOpen(false);
		checkFreqService();
		return freqCnter.getRefCycleCnt();
	}
	
	@Override
	public int fCnterGetDesCnt() throws Exception{	
		ensureOpen(false);
		checkFreqService();
		return freqCnter.getDesCycleCnt();
	}
		
	/**
	 * Sets the data pattern to be generated
	 * @param pattern - the selected enum data pattern
	 */
	@Override
	synchronized public void setPattern(EDataPattern pattern) throws Exception {
		// Validation runs before the open check: a null pattern throws without touching hardware,
		// while Bypass reads the enable register through isBypassEnabled.
		if (pattern == null || (pattern == EDataPattern.Bypass && !isBypassEnabled())) {
			throw new UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.PatternErr"));
		}

		// Passing true rejects the change while generation is running.
		ensureOpen(true);
		
		writeMemoryAndWait(PATTERN_SET_REGISTER_OFFSET, pattern.getPattern());
	}
	
	@Override
	public synchronized void setNumberPreambleBeats(int beats) throws Exception {
		// Counts below 1 are rejected; counts above 255 are clamped to 255 with a warning, since
		// the field is eight bits wide.
		if (beats < 1) {
			throw new UserMsgLogException(TransceiverMessages.getString("DataPatternGenerator.BeatsMinErr"));
		} else if (beats > 255) {
			Logger l = Logger.getLogger("com.torrazo.debug.core");
			if (l != null) {
				l.warning(TransceiverMessages.getString("DataPatternGenerator.BeatsMaxErr"));
			}
			beats = 255;
		}
		
		ensureOpen(true);
		
		int i = readMemoryAndWait(PREAMBLE_SET_REGISTER_OFFSET);
		// Keeps only bit 0 (preamble enable) from the old word and puts the count in bits 8 to 15;
		// all other bits are written as 0. Example: old word 0x1 and beats 300, clamped to 255,
		// give 0x1 | 0xFF00 = 0xFF01.
		writeMemoryAndWait(PREAMBLE_SET_REGISTER_OFFSET, (i & 0x1) | ((beats & 0xFF) << PREAMBLE_NUM_BEATS_LSB));
	}
	
	@Override
	public synchronized int getNumberPreambleBeats() throws Exception {
		ensureOpen(false);
	
		int i = readMemoryAndWait(PREAMBLE_SET_REGISTER_OFFSET);
		return ((i >> PREAMBLE_NUM_BEATS_LSB) & 0xFF);
	}
	
	@Override
	public long getPreambleWord() throws Exception {
		ensureOpen(false);
		// Masks the result to its low 40 bits.
		long preambleWord = readMemoryAndWaitLong(PREAMBLE_WORDL_REGISTER_OFFSET) & 0xFFFFFFFFFFl;
		return preambleWord;
	}

	@Override
	public synchronized boolean getUsePreamble() throws Exception {
		ensureOpen(false);
		
		int i = readMemoryAndWait(PREAMBLE_SET_REGISTER_OFFSET);
		return ((i >> PREAMBLE_ENABLE_BIT) & 1) == 1;
	}
	
	@Override
	public void setPreambleWord(long word) throws Exception {
		// Out-of-range words only log a warning; the write below still happens with the value cut
		// to 40 bits. Example: 0x123456789AB becomes 0x23456789AB, and -1 becomes 0xFFFFFFFFFF.
		if (word < 0 || word > 0xFFFFFFFFFFl) {
			Logger l = Logger.getLogger("com.torrazo.debug.core");
			if (l != null) {
				l.warning(String.format(TransceiverMessages.getString("DataPatternGenerator.PreambleTrunc"), Long.toHexString(word), Long.toHexString(word & 0xFFFFFFFFFFl)));
			}
		}
		
		ensureOpen(true);
		
		writeMemoryAndWaitLong(PREAMBLE_WORDL_REGISTER_OFFSET, word & 0xFFFFFFFFFFl);
	}
	
	@Override
	public synchronized void setUsePreamble(boolean use) throws Exception {
		ensureOpen(true);
		
		// Read-modify-write of bit 0 only, so the beat count in bits 8 to 15 is kept.
		int i = readMemoryAndWait(PREAMBLE_SET_REGISTER_OFFSET);
		if (use) { 
		    i |= 0x1 << PREAMBLE_ENABLE_BIT;
		} else { 
			i &= ~(0x1 << PREAMBLE_ENABLE_BIT);
		}
		writeMemoryAndWait(PREAMBLE_SET_REGISTER_OFFSET, i);
	}
	
	//Checks that the service is open and, if requested, that the DPG is not currently running
	//Some Writes are not allowed if the DPG is running, whereas some writes don't care
	private void ensureOpen(boolean checkGenerating) throws Exception {
		
		if (!isOpen()) {
			throw new UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.ServiceNotOpen"));
		}
		// isGenerating calls ensureOpen(false) itself, so this check does not recurse; it costs
		// one extra register read.
		if (checkGenerating && isGenerating()) {
			throw new UserMsgLogException(TransceiverMessages.getString("DataPatternGenerator.SettingErr"));
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return IDataPatternGenerator.class;
	}

}
