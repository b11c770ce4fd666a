package com.torrazo.systemconsole.internal.plugin.nios2tools;

import java.util.HashMap;

/**
 * Enum for Nios II Register numbers and Names.
 */
public enum Register 
{
	// <reg_name> = <reg_number>
	r0(0),
	at(1),
	r2(2),
	r3(3),
	r4(4),
	r5(5),
	r6(6),
	r7(7),
	r8(8),
	r9(9),
	r10(10),
	r11(11),
	r12(12),
	r13(13),
	r14(14),
	r15(15),
	r16(16),
	r17(17),
	r18(18),
	r19(19),
	r20(20),
	r21(21),
	r22(22),
	r23(23),
	et(24),
	bt(25),
	gp(26),
	sp(27),
	fp(28),
	ea(29),
	ba(30),
	ra(31);

	/**
	 * Covers every number 0 to 31, so any 5-bit register field resolves. Other numbers give null
	 * from registerOfRegNum.
	 */
	private static HashMap<Integer, Register> regMap = new HashMap<Integer, Register>();

	static 
	{
		for (Register reg : Register.values()) 
		{
			regMap.put(reg.regNum, reg);
		}
	}

	private int regNum;

	Register(int r) 
	{
		regNum = r;
	}

	/**
	 * Return the Register enum instance for a given register number. Returns null if the given register number does not
	 * map to a Register.
	 * 
	 */
	public static Register registerOfRegNum(int regNum) 
	{
		return regMap.get(regNum);

	}
}
