/*
 * Reads the .debug_line section on demand. getStatementProgram builds and caches one
 * StatementProgram per header offset. Its constructor reads the header tables and slices out the
 * opcode bytes. execute replays those bytes through the line-number state machine and hands the
 * live Registers object to the factory for each row it produces. File and directory names are
 * resolved through the header's tables and, for relative directories, through the directory given
 * to setCompilationDirectory.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.dwarf.ILineNumberFactory;
import com.torrazo.systemconsole.program.model.IStatementProgram;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The .debug_line section: one statement program per compilation unit (DWARF 2 to 4 layout).
 */
public class LineNumberInfo {

	private final ByteBuffer debug_line;
	private final Map<Integer, StatementProgram> programs = new HashMap<Integer, StatementProgram>();

	public LineNumberInfo(ByteBuffer debug_line) {
		this.debug_line = debug_line;
	}

	/**
	 * @param offset the offset of the program header, as given by DW_AT_stmt_list
	 */
	public StatementProgram getStatementProgram(int offset) {
		// Repeated requests for one offset return the same object. So a compilation directory set
		// by one caller is seen by every later caller.
		StatementProgram pgm = programs.get(offset);
		if (pgm == null) {
			// duplicate() leaves the section's own position alone but resets the order to
			// big-endian, so the section's order is copied across.
			ByteBuffer b = debug_line.duplicate().order(debug_line.order());
			b.position(offset);
			pgm = new StatementProgram(b);
			programs.put(offset, pgm);
		}
		return pgm;
	}

	/**
	 * A line number program and its header.
	 */
	public static class StatementProgram implements IStatementProgram {
		private final int minInstLength;
		private final boolean defaultIsStmt;
		private final int lineBase;
		private final int lineRange;
		private final int opcodeBase;
		private final int[] opcodeLengths;
		private final List<String> dirs = new ArrayList<String>();
		private final List<String[]> files = new ArrayList<String[]>();
		private final ByteBuffer program;
		private String compDir;

		StatementProgram(ByteBuffer b) {
			DwarfBuffer r = new DwarfBuffer(b);
			// unit_length and header_length are both read as 4-byte values. end marks the byte
			// just past this unit.
			int length = b.getInt();
			int end = b.position() + length;
			int version = b.getShort();
			int headerLength = b.getInt();
			// Jumping to pgmStart later lets any header fields this parser does not read be
			// skipped.
			int pgmStart = b.position() + headerLength;
			minInstLength = b.get() & 0xff;
			if (version >= 4)
				b.get(); // maximum_operations_per_instruction
			defaultIsStmt = b.get() != 0;
			// line_base is signed, so the byte's sign is kept; the other fields are masked to
			// unsigned.
			lineBase = b.get();
			lineRange = b.get() & 0xff;
			opcodeBase = b.get() & 0xff;
			// Index 0 stays unused, because only opcodes 1 to opcodeBase-1 have listed operand
			// counts.
			opcodeLengths = new int[opcodeBase];
			for (int i = 1; i < opcodeBase; i++)
				opcodeLengths[i] = b.get() & 0xff;
			// The directory table and the file table each end at an empty string.
			for (String d = readString(b); d.length() > 0; d = readString(b))
				dirs.add(d);
			for (String f = readString(b); f.length() > 0; f = readString(b))
				files.add(readFileEntry(f, r));
			// The limit is set before slicing, so program covers only this unit's opcodes, from
			// pgmStart to end.
			b.limit(end);
			b.position(pgmStart);
			program = b.slice().order(b.order());
		}

		public void setCompilationDirectory(String compDir) {
			this.compDir = compDir;
		}

		static String readString(ByteBuffer b) {
			StringBuilder sb = new StringBuilder();
			// Each byte maps directly to one char; no UTF-8 decoding is done.
			for (byte c = b.get(); c != 0; c = b.get())
				sb.append((char) (c & 0xff));
			return sb.toString();
		}

		/** Reads the rest of a file entry after its name: {name, directory}. */
		String[] readFileEntry(String name, DwarfBuffer r) {
			int dir = (int) r.getLEB128u();
			r.getLEB128u(); // modification time
			r.getLEB128u(); // length
			// A directory index of 0, or one past the table, is stored as null. getDirectoryPath
			// later turns null into the compilation directory.
			return new String[] { name, dir > 0 && dir <= dirs.size() ? dirs.get(dir - 1) : null };
		}

		public void execute(ILineNumberFactory factory) {
			// Each run starts from the program's first opcode, because the slice itself is never
			// advanced.
			ByteBuffer b = program.duplicate().order(program.order());
			DwarfBuffer r = new DwarfBuffer(b);
			Registers regs = new Registers();
			while (b.hasRemaining()) {
				int op = b.get() & 0xff;
				// This is a special opcode. For example, with opcodeBase 13, lineBase -5,
				// lineRange 14, minInstLength 1 and op 75: adj is 62, the address grows by 62/14 =
				// 4, and the line grows by -5 + 62%14 = 1.
				if (op >= opcodeBase) {
					int adj = op - opcodeBase;
					regs.address += (adj / lineRange) * minInstLength;
					regs.line += lineBase + adj % lineRange;
					factory.addRow(regs);
				} else if (op == 0) {
					int len = (int) r.getLEB128u();
					// The extended length counts the sub-opcode and its operands, so jumping to
					// next skips anything the branches below did not read.
					int next = b.position() + len;
					int sub = len > 0 ? b.get() & 0xff : 0;
					if (sub == 1) {
						regs.endSequence = true;
						factory.addRow(regs);
						// After end_sequence the row is emitted, and a fresh Registers object
						// restarts at the defaults.
						regs = new Registers();
					} else if (sub == 2) {
						// len-1 is the size of the operand: 8 bytes reads a long, any other size
						// reads 4 bytes unsigned.
						regs.address = len - 1 == 8 ? b.getLong() : b.getInt() & 0xffffffffL;
					} else if (sub == 3) {
						files.add(readFileEntry(readString(b), r));
					}
					b.position(next);
				} else {
					switch (op) {
					case 1: // DW_LNS_copy
						factory.addRow(regs);
						break;
					case 2: // DW_LNS_advance_pc
						regs.address += r.getLEB128u() * minInstLength;
						break;
					case 3: // DW_LNS_advance_line
						regs.line += (int) r.getLEB128s();
						break;
					case 4: // DW_LNS_set_file
						regs.file = (int) r.getLEB128u();
						break;
					case 5: // DW_LNS_set_column
						regs.column = (int) r.getLEB128u();
						break;
					case 8: // DW_LNS_const_add_pc
						// This moves the address the way special opcode 255 would, but emits no
						// row. For example, with opcodeBase 13 and lineRange 14, the address grows
						// by 17 * minInstLength.
						regs.address += ((255 - opcodeBase) / lineRange) * minInstLength;
						break;
					case 9: // DW_LNS_fixed_advance_pc
						// The operand is a raw unsigned 2-byte delta and is not scaled by
						// minInstLength.
						regs.address += b.getShort() & 0xffff;
						break;
					case 6: // DW_LNS_negate_stmt, DW_LNS_set_basic_block, prologue/epilogue
					case 7:
					case 10:
					case 11:
						break;
					default: // unknown standard opcode: skip its LEB128 operands
						// The header's operand counts let an opcode this switch does not know be
						// skipped without losing its place.
						for (int i = 0; i < opcodeLengths[op]; i++)
							r.getLEB128u();
					}
				}
			}
		}

		/**
		 * The state machine registers.
		 */
		class Registers implements ILineNumberFactory.IRegisters {
			long address;
			/**
			 * file and line start at 1, and file is a 1-based index into files.
			 */
			int file = 1;
			int line = 1;
			int column;
			boolean endSequence;

			public long getAddress() {
				return address;
			}

			public int getLine() {
				return line;
			}

			public int getColumn() {
				return column;
			}

			public String getFilename() {
				return file > 0 && file <= files.size() ? files.get(file - 1)[0] : null;
			}

			public String getDirectoryPath() {
				// With no directory, the compilation directory is returned. A relative directory
				// is joined onto the compilation directory when one is set.
				String dir = file > 0 && file <= files.size() ? files.get(file - 1)[1] : null;
				if (dir == null)
					return compDir;
				if (compDir != null && !new File(dir).isAbsolute())
					dir = new File(compDir, dir).getPath();
				return dir;
			}

			public boolean isEndSequence() {
				return endSequence;
			}
		}
	}
}
