/*
 * Drives a frequency counter through memory-mapped registers at base_offset: a status word whose
 * bit 0 is enable, bit 1 is ready and bits 16–23 give the counter width, followed by words for the
 * maximum cycle count and the reference and measured cycle counts. startCounting validates and
 * writes the limit and requires ready before setting the enable bit. reportClkRatio then divides
 * the two counts, optionally stopping the counter first.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.IFrequencyCounter;

public class FrequencyCounter extends ChannelServiceWithSlaveHandler implements IFrequencyCounter {
	/**
	 * Byte offset added to each register address.
	 */
	private int base_offset = 0;

	private static final int STATUS_REG_ADDR = 0;
	private static final int CTRL_REG_LO_ADDR = 4;
	private static final int REF_REG_LO_ADDR = 8;
	private static final int DES_REG_LO_ADDR = 12;

	private static final int ENABLE_BIT = 0;
	private static final int READY_BIT = 1;
	private static final int REG_WIDTH_BIT = 16;

	private static final int MAX_CNT_MIN = 1000;
	/**
	 * The cached upper bound starts at -1 so the first setMaxCycleCnt reads the width from
	 * hardware.
	 */
	private int max_cnt = -1;

	FrequencyCounter(ISystemNode node, int base_offset) {
		super(node);
		node.putInterface(IFrequencyCounter.class, this);
		this.base_offset = base_offset;
	}

	@Override
	public void startCounting(int maxCycleCnt) throws Exception {
		setMaxCycleCnt(maxCycleCnt);
		if (isReady()) {
			// Writing 0x1 sets only the enable bit and clears the other writable bits of the
			// status word.
			writeMemoryAndWait(STATUS_REG_ADDR + this.base_offset, 0x1);
		} else {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("FrequencyCounter.FCnter is not ready"));
		}
	}

	@Override
	public void stopCounter() throws Exception {
		writeMemoryAndWait(STATUS_REG_ADDR + this.base_offset, 0x0);
	}

	@Override
	public boolean isEnabled() throws Exception {
		int status = readMemoryAndWait(STATUS_REG_ADDR + this.base_offset);
		// For example, status 0x00100002 gives enabled false, ready true and width 16.
		return ((status >> ENABLE_BIT) & 0x1) == 1;
	}

	@Override
	public boolean isReady() throws Exception {
		int status = readMemoryAndWait(STATUS_REG_ADDR + this.base_offset);
		return ((status >> READY_BIT) & 0x1) == 1;
	}

	@Override
	public int getRegWidth() throws Exception {
		int reg = readMemoryAndWait(this.base_offset + STATUS_REG_ADDR);
		return ((reg >> REG_WIDTH_BIT) & 0xFF);
	}

	@Override
	public void setMaxCycleCnt(int max_cycle_cnt) throws Exception {
		// Recomputed whenever the cache is below MAX_CNT_MIN, so a width of 9 or less (a bound of
		// 511 or below) triggers a re-read on every call.
		if (max_cnt < MAX_CNT_MIN) {
			int width = getRegWidth();
			max_cnt = (int) Math.pow(2, width) - 1;
		}

		// Both bounds are exclusive: with width 16, max_cnt is 65535 and only counts from 1001
		// through 65534 are written.
		if (max_cycle_cnt > MAX_CNT_MIN && max_cycle_cnt < max_cnt) {
			writeMemoryAndWait(CTRL_REG_LO_ADDR + this.base_offset,
					max_cycle_cnt);
		} else {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("FrequencyCounter.InvalidMaximumCycleCount"));
		}

	}

	@Override
	public int getMaxCycleCnt() throws Exception {
		int count = this.readMemoryAndWait(this.base_offset
				+ CTRL_REG_LO_ADDR);
		return count;
	}

	@Override
	public int getRefCycleCnt() throws Exception {
		int count = this.readMemoryAndWait(this.base_offset + REF_REG_LO_ADDR);
		return count;
	}

	@Override
	public int getDesCycleCnt() throws Exception {
		int count = this.readMemoryAndWait(this.base_offset + DES_REG_LO_ADDR);
		return count;
	}

	@Override
	public double reportClkRatio(boolean forceStop) throws Exception {
		// The result stays at -1 when the counter is not ready or either count is zero or
		// negative; for example, ref 1000 and des 2500 give 2.5.
		double ratio = -1;
		if (forceStop) {
			stopCounter();
		}
		if (isReady()) {
			double refCnter = getRefCycleCnt();
			double desCnter = getDesCycleCnt();
			if ((refCnter > 0) & (desCnter > 0)) {
				ratio = desCnter / refCnter;
			}
		}
		return ratio;
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return IFrequencyCounter.class;
	}

}
