package com.torrazo.systemconsole.internal.plugin.nios2tools;

import java.util.HashMap;

/**
 * Enum for Nios II control register numbers.
 */
public enum ControlRegister {

	// <control_reg_name> = <control_reg_number>
	status  (0),
	estatus (1),
	bstatus (2),
	ienable (3),
	ipending(4),
	cpuid   (5);

	/**
	 * Filled by the static block below with the register numbers as keys. Each number must stay
	 * unique, or a later constant replaces an earlier one.
	 */
	private static HashMap<Integer, ControlRegister> regMap = new HashMap<Integer, ControlRegister>();

	static {
		for (ControlRegister reg : ControlRegister.values()) {
			regMap.put(reg.regNum, reg);
		}
	}

	private int regNum;

	ControlRegister(int r) {
		regNum = r;
	}

	/**
	 * Return the control register name for the given control register number. If a control register is
	 * reserved or unused, returns the string "ctlN" where N is the control register number.
	 * 
	 * @param regNum control register number
	 * @return control register name for the given control register number
	 */
	public static String stringOfControlRegNum(int regNum) {
		// Numbers without a constant fall back to the generic name, e.g. 7 gives "ctl7" while 2
		// gives "bstatus".
		String result = String.format("ctl%d", regNum);
		if (regMap.containsKey(regNum)) {
			result = regMap.get(regNum).name();
		}
		return result;
	}

}
