package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.core.services.ISlaveField;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;

public class Util {
	
	/**
	 * 1 ms is 10^9 ps, e.g. 3 becomes 3,000,000,000. Throws ArithmeticException when the product
	 * comes out below the input.
	 */
	public static long milliToPico(long milli) {
		long ret = milli * 1000000000L;
		if(ret < milli) {
			throw new ArithmeticException("Picosecond overflow!");
		}
		return ret;
	}
	
	public static long picoToMilli(long pico) {
		// Integer division truncates, e.g. 1,999,999,999 ps gives 1 ms.
		return pico/1000000000L;
	}

	/**
	 * The simplified name drops the register when a field is given, e.g. "p_f" here versus "p_r_f"
	 * from getFullStatName. Both are lowercased.
	 */
	static String getSimplifiedStatName(ISlavePeripheral periph, ISlaveRegister register, ISlaveField field) {
		String seperator = "_";
		if(field == null) {
			return (periph.getName() + seperator + register.getName()).toLowerCase();
		}
		return (periph.getName() + seperator + field.getName()).toLowerCase();
	}
	
	static String getFullStatName(ISlavePeripheral periph, ISlaveRegister register, ISlaveField field) {
		String seperator = "_";
		if(field == null) {
			return (periph.getName() + seperator + register.getName()).toLowerCase();
		}
		return (periph.getName() + seperator + register.getName() + seperator + field.getName()).toLowerCase();
	}

	/**
	 * Get power with long in, long out. Long version of CMath.pow
	 * TODO move to library
	 * @param base base
	 */
	static long lpow(long base, long exponent) {
		long res = 1;
		while(exponent > 0) {
			if ((exponent & 1) != 0) {
				res *= base;
			}
			exponent >>=1;
			base *=base;
		}
		return res;
	}
	
	/**
	 * Utility class represents a bit field
	 * within a number
	 */
	public static class BitField {
		private int shift;
		private int mask;
		private String name;

		/**
		 * Instantiates a new bit field.
		 *
		 * @param shift the shift
		 * @param mask the mask before shift.
		 */
		public BitField(int shift, int mask) {
			this("", shift, mask);
		}
		
		/**
		 * Instantiates a new bit field.
		 *
		 * @param shift the shift
		 * @param mask the mask before shift.
		 */
		public BitField(String name, int shift, int mask) {
			this.name = name;
			this.shift = shift;
			this.mask = mask;
		}

		/**
		 * Put something into the field.
		 *
		 * @param data the data
		 * @return the int
		 */
		public int put(int data) {
			// The data is masked before shifting, so bits wider than the field are dropped, e.g.
			// shift 4, mask 0xF, data 0x1F gives 0xF0.
			return (data & mask) << shift;
		}

		/**
		 * Get the bit field from data
		 *
		 * @param data the data
		 * @return the long
		 */
		public long get(long data) {
			return (data & ((mask<<shift) & 0xFFFFFFFFL) ) >>> shift;
		}

		public int get(int data) {
			return (int) get((long) data);
		}

		/**
		 * Set a bit field and return the resulting data
		 *
		 * @param old the current data with fields included
		 * @param replaceWith value to replace field with
		 * @return new combined data
		 */
		public int set(int old, int replaceWith) {
			// Clears the field in old, then ORs in the masked replacement, leaving other bits
			// intact, e.g. old 0xAB, shift 4, mask 0xF, replaceWith 3 gives 0x3B.
			return (old & ~(mask << shift)) | ((replaceWith & mask) << shift);
		}
		
		public long set(long old, int replaceWith) {
			return (old & ~((mask << shift) & 0xFFFFFFFFL)) | ((long)(replaceWith & mask) << shift);
		}
		
		public long getMaxVal() {
			// The mask is read as unsigned 32-bit, so 0xFFFFFFFF gives 4294967295 rather than -1.
			return mask &0xFFFFFFFFl;
		}
		
		public String getName() {
			return name;
		}
	}
}
