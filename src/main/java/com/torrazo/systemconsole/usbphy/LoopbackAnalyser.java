package com.torrazo.systemconsole.usbphy;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Analyze a block of data which was sent by the TX stub and returned via
 * a loopback from the RX stub, in order to determine if the loopback data
 * bus is connected correctly.
 * 
 *
 */
public class LoopbackAnalyser {

	/**
	 * Byte i of the stimulus holds value i, so the response at index i must equal expect[i].
	 */
	private static final int STIMULUS_LENGTH = 256;

    static int POLYNOMIAL = 0x8e;


	/**
	 * Generate expected response from the TX stub.
	 * @param lfsr stimulus byte
	 * @return response byte
	 * 
	 * Each value in [0,255] is mapped through a single LFSR step.
	 */
    static int expectNext(int lfsr) {
    	// Only bit 8 survives the mask, and it holds bits 0, 4, 5 and 6 XORed together. The shift
    	// below drops bit 0 and moves that feedback into bit 7. Example: 1 gives 257, then 128; 0
    	// stays 0. Because bit 0 is a tap, each output comes from exactly one input, and
    	// UsbLoopbackChannel's reverse table relies on that.
    	int mask = ((lfsr << 8)^(lfsr << 4)^(lfsr << 3)^(lfsr << 2)) & 256;
    	lfsr |= mask;
    	lfsr>>=1;
    	return lfsr & 0xff;
    }
	
	/* Expected loopback output for each stimulus byte 0..255. */
	static final byte expect[] = new byte[STIMULUS_LENGTH];
	
	static {
		for (int i=0; i<STIMULUS_LENGTH; i++) {
			expect[i] = (byte) expectNext(i);
		}	
	}
	
	private String error;

	/**
	 * @return the input stimulus to be sent through the loopback
	 */
	public ByteBuffer getStimulus() {
		ByteBuffer data = ByteBuffer.allocate(STIMULUS_LENGTH);
		for (int i=0; i<STIMULUS_LENGTH; i++) {
			data.put((byte) i);
		}
		// Position 0 and limit 256, ready for the caller to read.
		data.flip();
		return data;
	}
	
	/**
	 * Analyse a block of data which was sent by the TX stub and returned via
	 * a loopback from the RX stub, in order to determine if the loopback data
	 * bus is connected correctly.
	 * @param res Data from rx
     * @return false if loopback does not work
	 */
	public boolean analyse(ByteBuffer res) {
		// A null buffer counts as zero bytes received. Any length other than 256, longer ones
		// included, fails before the buffer is read.
		int count = res != null ? res.remaining() : 0;
		if (count != STIMULUS_LENGTH) {
			error = String.format("Sent %d bytes through loopback but received %d - check wr,rd,oe,full,empty connections",
				STIMULUS_LENGTH, count);
			return false;
		}
		
		byte[] result = new byte[STIMULUS_LENGTH];
		res.get(result);
		boolean ok = true;
		for (int i = 0; i<STIMULUS_LENGTH; i++) {
			if (result[i] != expect[i]) {
				ok = false;
				break;
			}
		}
		if (ok) {
			// Clears any message left by an earlier failed run.
			error = null;
			return true;
		}
		
		// Stuck bits take precedence. The swap search is tried only when none are found.
		String err = findStuckBits(result);
		if (err != null) {
			error = "Loopback failed, data bus " + err;
			return false;
		}
		
		err = findSwappedBits(result);
		if(err != null) {
			error = "Loopback failed, data bus " + err;
		}
		else {
			error = "Loopback failed, data bus is connected incorrectly";
		}

		return false;
	}

	/**
	 * Determines if one or more bits are tied high or low
	 * @param result
	 * @return null if stuck bits are not found, otherwise a string describing the bits
	 */
	private String findStuckBits(byte[] result) {
		// Both masks start full. Afterwards the first keeps bits that were 0 in every result, and
		// the second keeps bits that were 1 in every result.
		int onesStuck = 255;
		int zerosStuck = 255;
		
		for (int i = 0; i < STIMULUS_LENGTH; i++) {
			int r = result[i] & 255;
			onesStuck &= (~r);
			zerosStuck &= r;
		}

		int stuck = onesStuck | zerosStuck;

		// A constant output bit is not reported if toggling the same-numbered input bit changes
		// any response.
		for (int i = 0; i < 8; i++) {
			if ((stuck & (1<<i)) != 0 && affectsOutput(result, i)) {
				stuck &= ~(1<<i);
			}
		}
		
		if (stuck == 0) {
			return null;
		}
		else if (stuck == 255) {
			// Reached when all 256 response bytes are identical.
			return "is unconnected";
		}
		else {
			Set<Integer> stuckSet = new TreeSet<>();
			for (int i = 0; i < 8; i++) {
				if ((stuck & (1 << i)) != 0) {
					stuckSet.add(i);
				}
			}

			StringBuilder sb = new StringBuilder();
			// Example messages: "bit 3 may be unconnected", "bits {1 3} may be unconnected".
			if (stuckSet.size() == 1)
				sb.append(String.format("bit %d ", stuckSet.iterator().next()));
			else {
				sb.append("bits ");
				appendBitList(sb, stuckSet);
			}
			
			sb.append("may be unconnected");
			return sb.toString();
		}
	}

	/**
	 * True if two stimuli differing only in this bit give different responses. Bit 2 compares
	 * indices 0/4, 1/5, 2/6, 3/7, 8/12 and so on, and the higher index stays below 256.
	 */
	private boolean affectsOutput(byte[] result, int bit) {
		int mask = 1 << bit;
		for (int j = 0; j < 256; j+= mask*2) {
			for (int k = 0; k < mask; k++) {
				if (result[j+k] != result[j+k+mask]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the responses to single-bit stimuli. In the expected table only output bit 7 is set by
	 * several of them (inputs 0, 4, 5 and 6). The one output bit with several drivers is therefore
	 * taken as where bit 7 landed; zero or several such bits gives null.
	 */
	private String findSwappedBits(byte[] result) {
		int[] drivenBy = new int[8];
		for (int i = 0; i < 8; i++) {
			// Unmasked byte: sign extension only sets bits above 7, which are never tested.
			int v = result[1 << i];
			for (int j = 0; j < 8; j++) {
				if ((v & (1 << j)) != 0) {
					drivenBy[j] |= (1 << i);
				}
			}
		}
		
		int bit = -1;
		int matches = 0;
		for (int i = 0; i < 8; i++) {
			if (bitCount(drivenBy[i]) > 1) {
				bit = i;
				matches++;
			}
		}
		if (matches != 1) {
			return null;
		}
		
		Map<Integer,Integer> swapped = new TreeMap<>();
		swapped.put(7, bit);
		
		int bit7mask = 1 << bit;
		// Walks the shift chain downward. Input b's response, minus the feedback bit, should leave
		// the one bit b shifts into. Correct wiring gives 7, 6, 5 ... 0. Any step leaving other
		// than one bit gives null.
		for (int i = 6; i >= 0; i--) {
			int next = result[1 << bit] & ~bit7mask;
			if (bitCount(next) != 1) {
				return null;
			}
			for (int j = 0; j < 8; j++) {
				if ((next & (1 << j)) != 0) {
					bit = j;
					break;
				}
			}
			
			swapped.put(i, bit);
		}
		
		for (int i = 0; i < 8; i++) {
			if (swapped.get(i) == i) {
				swapped.remove(i);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("bits ");
		
		// Each pass removes one chain, starting at the lowest remaining key, e.g. "bits {0 7} {2
		// 3} swapped". Every step removes an entry, so the loop ends.
		while (!swapped.isEmpty()) {
			Set<Integer> swapSet = new TreeSet<>();
			bit = swapped.keySet().iterator().next();
			Integer i = bit;
			do {
				swapSet.add(i);
				i = swapped.remove(i);
			} while (i != null && i.intValue() != bit);
			
			appendBitList(sb, swapSet);
		}
		
		sb.append("swapped");
		String res = sb.toString();
		// This exact text is what the loop prints when all four mirrored pairs are swapped.
		if (res.equals("bits {0 7} {1 6} {2 5} {3 4} swapped")) {
			return "reversed";
		}
		
		return res;
	}

	/**
	 * Writes "{a b} ". The collection must be non-empty, or setLength would remove the brace
	 * instead of a trailing space.
	 */
	private void appendBitList(StringBuilder sb, Collection<Integer> swapSet) {
		sb.append('{');
		for (int j : swapSet) {
			sb.append(j).append(' ');
		}
		sb.setLength(sb.length()-1);
		sb.append("} ");
	}

	private int bitCount(int v) {
		int n = 0;
		for (int i = 0; i < 8; i ++) {
			if ((v & (1<<i)) != 0) n++; 
		}
		return n;
	}

	public String getError() {
		return error;
	}
}
