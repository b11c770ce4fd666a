/*
 * Turns one 32-bit Nios II instruction word into an assembly string. Disassemble slices the word
 * into bit fields and looks the op field up through Opcode, or the opx field when op marks an
 * R-type word. It names registers through Register and ControlRegister, may swap in a
 * pseudoinstruction name, and then lets the chosen Format decide which operand strings are joined.
 * A word whose code is not known falls back to its own value in hex, e.g. op 0x3f gives
 * "0x0000003f".
 */
package com.torrazo.systemconsole.internal.plugin.nios2tools;

/**
 * Disassembler to convert 32 bit instruction values to assembler mnemonics.
 */
public class NiosIIDisassembler {

	/**
	 * Return the disassembly of a 32-bit instruction. Disassembly is the conversion of the numeric encoding of a
	 * machine language instruction to a string containing the assembly language representation of the instruction.
	 *
	 * @param address address of instruction to disassemble
	 * @param instruction 32 bit instruction value
	 * @return disassembly as a string
	 */
	public static String Disassemble(int address, int instruction)
	{
		// Recognize pseudoinstructions; currently always enabled
		boolean recognizePseudoinstructions = true;
		// Extract fields
		int a           = (instruction >> 27) & 0x1f;	/* BITS(27,31) */
		int b           = (instruction >> 22) & 0x1f;	/* BITS(22,26) */
		int c           = (instruction >> 17) & 0x1f;	/* BITS(17,21) */
		int imm16       = (instruction >> 6 ) & 0xffff;	/* BITS( 6,21) */
		int imm26       = (instruction >> 6 ) & 0x3ffffff;	/* BITS( 6,31) */
		int imm5        = (instruction >> 6 ) & 0x1f;	/* BITS( 6,10) */
		int imm8        = (instruction >> 6 ) & 0xff;	/* BITS( 6,13) */
		int op          = (instruction >> 0 ) & 0x3f;	/* BITS( 0, 5) */
		int opx         = (instruction >> 11) & 0x3f;	/* BITS(11,16) */
		int readra      = (instruction >> 16) & 0x1;	/* BITS(16,16) */
		int readrb      = (instruction >> 15) & 0x1;	/* BITS(15,15) */
		int writerc     = (instruction >> 14) & 0x1;	/* BITS(14,14) */
		// The 16-bit immediate is sign-extended and added to the address of the next instruction,
		// e.g. address 0x100 with imm16 0xfffc gives 0x100 - 4 + 4 = 0x100.
		int branch_dest = address + ((imm16 > 32767) ? (imm16-65536) : imm16) + 4;
		// The 26-bit field is scaled to a byte address and keeps the top four bits of the current
		// address, e.g. address 0x10000000 with imm26 0x40 gives 0x10000100.
		int call_jmpi_dest = (address & 0xf0000000) | (imm26 << 2);

		// register names.
		String ra = Register.registerOfRegNum(a).name();
		// Register fields are masked to five bits, so 0 to 31, and Register maps every number in
		// that range, so these lookups always find a name.
		String rb = Register.registerOfRegNum(b).name();
		String rc = Register.registerOfRegNum(c).name();
		// Custom-instruction operands use the register name when the matching read or write bit is
		// 1, otherwise "c" plus the number, e.g. a = 5 with readra = 0 gives "c5".
		String xa = (readra == 1) ? ra : "c" + a;
		String xb = (readrb == 1) ? rb : "c" + b;
		String xc = (writerc == 1) ? rc : "c" + c;

		// Numbers with no named control register come back as "ctl" plus the number, e.g. 7 gives
		// "ctl7".
		String ctl = ControlRegister.stringOfControlRegNum(imm5);

		// operand values.
		String U5  = String.format("%d", imm5);
		String U8  = String.format("%d", imm8);
		String U16 = String.format("0x%04x", imm16);
		// Values above 32767 wrap to negative, e.g. 0xfffc prints as -4.
		String S16 = String.format("%d", (imm16 > 32767) ? (imm16-65536) : imm16);
		String L16 = String.format("0x%08x", branch_dest);
		String L26 = String.format("0x%08x", call_jmpi_dest);

		// mnemonic and format.
		String name = String.format("0x%08x", instruction);
		// These defaults stand when no opcode matches, so the output is just the hex word.
		Format asmFormat = Format.NAMEONLY;
		if (Opcode.opIsRType(op))
		{
			if (Opcode.isValidOpx(opx))
			{
				Opcode opcode = Opcode.opcodeOfOpx(opx);
				// These six instructions have a fixed register field; if it holds any other
				// number, the word is printed as raw hex, e.g. RET with a = 30.
				if (opcode == Opcode.BREAK   && !(c == 30) ||
					opcode == Opcode.BRET    && !(a == 30) ||
					opcode == Opcode.CALLR   && !(c == 31) ||
					opcode == Opcode.ERET    && !(a == 29) ||
					opcode == Opcode.RET     && !(a == 31) ||
					opcode == Opcode.TRAP    && !(c == 29) )
				{
					name = String.format("0x%08x", instruction);
					asmFormat = Format.NAMEONLY;
				}
				else
				{
					name = opcode.name().toLowerCase();
					asmFormat = Opcode.formatOfOpcode(opcode);
				}

				// Pseudoinstructions for common operations
				if ((opcode == Opcode.ADD) && (a == 0) &&
					((b == 0) & (c == 0)) && recognizePseudoinstructions)
				{
					// add r0,r0,r0 becomes nop; this test comes first because the mov test below
					// also matches it through b == 0.
					name = "nop";
					asmFormat = Format.NAMEONLY;
				}
				else if ((opcode == Opcode.ADD) && (b == 0) && recognizePseudoinstructions)
				{
					// add rC,rA,r0 prints as mov rC,rA.
					name = "mov";
					asmFormat = Format.CA;
				}
			}
		}
		else if (Opcode.isValidOp(op)) 
		{
			Opcode opcode = Opcode.opcodeOfOp(op);
			name = opcode.name().toLowerCase();
			asmFormat = Opcode.formatOfOpcode(opcode);

			// Pseudoinstructions for common operations
			if ((opcode == Opcode.ORHI) && (a == 0) && recognizePseudoinstructions) 
			{
				// For ADDI the movi test comes before subi, so a word with a == 0 and a negative
				// immediate prints as movi.
				name = "movhi";
				asmFormat = Format.BU16;
			}
			else if ((opcode == Opcode.ADDI) && (a == 0) && recognizePseudoinstructions) 
			{
				name = "movi";
				asmFormat = Format.BS16;
			}
			else if ((opcode == Opcode.ADDI) && ((imm16 & 0x8000) != 0) && recognizePseudoinstructions) 
			{
				name = "subi";
				asmFormat = Format.BAS16;
			}
			else if ((opcode == Opcode.ORI) && (a == 0) && recognizePseudoinstructions) 
			{
				name = "movui";
				asmFormat = Format.BU16;
			}
		}

		// generate string to represent fields according to the format
		String asm = name;
		// Each Format picks which of the prepared operand strings are joined, and in what order,
		// after the mnemonic.
		switch (asmFormat)
		{
			case ABL16:
				asm = String.format("%s %s,%s,%s", name, ra, rb, L16);
				break;
			case A:
				asm = String.format("%s %s", name, ra);
				break;
			case BAS16:
				asm = String.format("%s %s,%s,%s", name, rb, ra, S16);
				break;
			case BAU16:
				asm = String.format("%s %s,%s,%s", name, rb, ra, U16);
				break;
			case BS16:
				asm = String.format("%s %s,%s", name, rb,  S16);
				break;
			case BU16:
				asm = String.format("%s %s,%s", name, rb, U16);
				break;
			case BS16A:
				asm = String.format("%s %s,%s(%s)", name, rb, S16, ra);
				break;
			case C:
				asm = String.format("%s %s", name, rc);
				break;
			case CA:
				asm = String.format("%s %s,%s", name, rc, ra);
				break;
			case CAB:
				asm = String.format("%s %s,%s,%s", name, rc, ra, rb);
				break;
			case CAU5:
				asm = String.format("%s %s,%s,%s", name, rc, ra, U5);
				break;
			case U8CAB:
				asm = String.format("%s %s,%s,%s,%s", name, U8, xc, xa, xb);
				break;
			case CT: 
				asm = String.format("%s %s,%s", name, rc, ctl);
				break;
			case L16: 
				asm = String.format("%s %s", name, L16) ;
				break;
			case L26:
				asm = String.format("%s %s", name, L26);
				break;
			case NAMEONLY: 
				asm = String.format("%s", name);
				break;
			case S16A: 
				asm = String.format("%s %s(%s)", name, S16, ra);
				break;
			case TA: 
				asm = String.format("%s %s,%s", name, ctl, ra);
				break;
			case U5:
				// A zero immediate is dropped, so break 0 prints just "break".
				if (U5.equals("0"))
				{
					asm = String.format("%s", name);
				}
				else 
				{
					asm = String.format("%s %s", name, U5);
				}
				break;
			default:
				break;
		}

		// When the format was left at NAMEONLY, this is the mnemonic alone or the hex fallback.
		return asm;
	}
}
