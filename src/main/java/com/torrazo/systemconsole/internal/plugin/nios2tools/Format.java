package com.torrazo.systemconsole.internal.plugin.nios2tools;

/**
 * Enum for Nios II disassembler format names. Each instruction format specifies what symbols must be used to print an
 * instruction in assembly language.
 */
public enum Format 
{
	/**
	 * Each constant picks one case of the switch in NiosIIDisassembler.Disassemble, and so which
	 * operands print and in what order.
	 */
	A,
	ABL16,
	BAS16,
	BAU16,
	BS16,
	BS16A,
	BU16,
	C,
	CA,
	CAB,
	CAU5,
	CT,
	L16,
	L26,
	NAMEONLY,
	U8CAB,
	S16A,
	TA,
	U5;
}
