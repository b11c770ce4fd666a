/*
 * Computes the register rules and canonical frame address (CFA) that hold at one code address. It
 * runs the CIE's initial instructions and then the FDE's instructions, stopping at the first
 * advance that would pass that address. The rules left after the CIE pass are kept as the baseline
 * that restore opcodes fall back to. The getters then evaluate the CFA and the return address
 * against a live register and memory context.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.IVirtualUnwindRuleset;
import com.torrazo.systemconsole.program.model.ILocation;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row of the call frame table for one address: the call frame instructions of the CIE and
 * FDE are run up to that address.
 */
public class VirtualUnwindRuleset implements IVirtualUnwindRuleset {

	/**
	 * DWARF register number whose rule yields the caller's return address.
	 */
	private final int raRegister;
	/**
	 * Current rule per register number; restore_state replaces the whole map, so it is not final.
	 */
	private Map<Integer, Rule> rules = new HashMap<Integer, Rule>();
	/**
	 * Copy of the rules after the CIE pass; it is null during that pass, so a restore inside the
	 * CIE instructions drops the rule.
	 */
	private Map<Integer, Rule> initial;
	/**
	 * With cfaOffset, gives CFA = register value + offset; both are used only while cfaExpression
	 * is null.
	 */
	private int cfaRegister;
	private long cfaOffset;
	private ILocation cfaExpression;

	public VirtualUnwindRuleset(CallFrameInfo.FrameDescriptionEntry fde, long addr) {
		CallFrameInfo.CommonInformationEntry cie = fde.getCommonInformationEntry();
		raRegister = cie.return_address_register;
		// One-element array shared by both passes, so the FDE pass continues from the location
		// where the CIE pass stopped.
		long[] loc = { fde.initial_location };
		run(cie.initial_instructions, cie, loc, addr);
		// Taken between the passes so restore opcodes in the FDE see the CIE's rules and not the
		// FDE's own.
		initial = new HashMap<Integer, Rule>(rules);
		run(fde.instructions, cie, loc, addr);
	}

	private void run(ByteBuffer instructions, CallFrameInfo.CommonInformationEntry cie, long[] loc, long addr) {
		// The duplicate leaves the entry's buffer position unchanged; a duplicate does not inherit
		// byte order, hence the explicit order call.
		ByteBuffer b = instructions.duplicate().order(instructions.order());
		DwarfBuffer r = new DwarfBuffer(b);
		long caf = cie.code_alignment_factor, daf = cie.data_alignment_factor;
		Deque<Object[]> saved = new ArrayDeque<Object[]>();
		while (b.hasRemaining()) {
			int op = b.get() & 0xff, low = op & 0x3f;
			// -1 means the opcode does not advance; any opcode that sets zero or more moves loc
			// afterwards.
			long delta = -1;
			switch (op & 0xc0) {
			case 0x40: // DW_CFA_advance_loc
				// For example, a code alignment factor of 2 and op 0x43 give a delta of 6.
				delta = low * caf;
				break;
			case 0x80: // DW_CFA_offset
				rules.put(low, new Rule(RuleKind.OFFSET, r.getLEB128u() * daf, null));
				continue;
			case 0xc0: // DW_CFA_restore
				restore(low);
				continue;
			}
			// Only opcodes whose top two bits are zero reach this switch.
			if (delta < 0) {
				switch (op) {
				case 0x00: break; // DW_CFA_nop
				case 0x01: { // DW_CFA_set_loc
					long l = b.getInt() & 0xffffffffL;
					// A set_loc target past addr ends the pass with the rules as they stand.
					if (l > addr)
						return;
					loc[0] = l;
					break;
				}
				case 0x02: delta = r.get1u() * caf; break;
				case 0x03: delta = r.get2u() * caf; break;
				case 0x04: delta = r.get4u() * caf; break;
				case 0x05: rules.put((int) r.getLEB128u(), new Rule(RuleKind.OFFSET, r.getLEB128u() * daf, null)); break;
				case 0x06: restore((int) r.getLEB128u()); break;
				case 0x07: rules.put((int) r.getLEB128u(), new Rule(RuleKind.UNDEFINED, 0, null)); break;
				case 0x08: rules.put((int) r.getLEB128u(), new Rule(RuleKind.SAME, 0, null)); break;
				case 0x09: rules.put((int) r.getLEB128u(), new Rule(RuleKind.REGISTER, r.getLEB128u(), null)); break;
				case 0x0a: // DW_CFA_remember_state
					// The rules map is copied, so later puts do not alter the saved state.
					saved.push(new Object[] { new HashMap<Integer, Rule>(rules), cfaRegister, cfaOffset, cfaExpression });
					break;
				case 0x0b: { // DW_CFA_restore_state
					// The stack is local to one pass, so a state remembered in the CIE cannot be
					// restored in the FDE; popping an empty ArrayDeque throws
					// NoSuchElementException.
					Object[] s = saved.pop();
					@SuppressWarnings("unchecked")
					Map<Integer, Rule> m = (Map<Integer, Rule>) s[0];
					rules = m;
					cfaRegister = (Integer) s[1];
					cfaOffset = (Long) s[2];
					cfaExpression = (ILocation) s[3];
					break;
				}
				// Unlike the _sf forms, this offset is not scaled by the data alignment factor.
				case 0x0c: cfaRegister = (int) r.getLEB128u(); cfaOffset = r.getLEB128u(); cfaExpression = null; break;
				case 0x0d: cfaRegister = (int) r.getLEB128u(); cfaExpression = null; break;
				case 0x0e: cfaOffset = r.getLEB128u(); break;
				case 0x0f: cfaExpression = new LocationExpression(null, block(b, r)); break;
				case 0x10: rules.put((int) r.getLEB128u(), new Rule(RuleKind.EXPRESSION, 0, new LocationExpression(null, block(b, r)))); break;
				case 0x11: rules.put((int) r.getLEB128u(), new Rule(RuleKind.OFFSET, r.getLEB128s() * daf, null)); break;
				case 0x12: cfaRegister = (int) r.getLEB128u(); cfaOffset = r.getLEB128s() * daf; cfaExpression = null; break;
				case 0x13: cfaOffset = r.getLEB128s() * daf; break;
				case 0x14: rules.put((int) r.getLEB128u(), new Rule(RuleKind.VAL_OFFSET, r.getLEB128u() * daf, null)); break;
				case 0x15: rules.put((int) r.getLEB128u(), new Rule(RuleKind.VAL_OFFSET, r.getLEB128s() * daf, null)); break;
				case 0x16: rules.put((int) r.getLEB128u(), new Rule(RuleKind.VAL_EXPRESSION, 0, new LocationExpression(null, block(b, r)))); break;
				default:
					// The pass stops here and keeps every rule set before this opcode.
					return; // unknown instruction: its operands cannot be skipped
				}
			}
			if (delta >= 0) {
				// For example, with loc 0x1000 and addr 0x1008, a delta of 5 moves loc to 0x1005,
				// but a further 4 would reach 0x1009 and ends the pass.
				if (loc[0] + delta > addr)
					return;
				loc[0] += delta;
			}
		}
	}

	private static ByteBuffer block(ByteBuffer b, DwarfBuffer r) {
		int len = (int) r.getLEB128u();
		// The slice starts at the block's first byte; b then skips the len bytes. A len beyond the
		// remaining bytes makes limit throw.
		ByteBuffer blk = b.slice().order(b.order());
		blk.limit(len);
		b.position(b.position() + len);
		return blk;
	}

	private void restore(int reg) {
		Rule rule = initial != null ? initial.get(reg) : null;
		if (rule != null)
			rules.put(reg, rule);
		else
			rules.remove(reg);
	}

	private static long registerValue(ILocation.ILocationContext context, int reg) throws Exception {
		// The DWARF register number is used directly as an index into the descendant list.
		List<IRegion> regs = context.getRegisters().getDescendants();
		return regs.get(reg).getPrimitiveUnsignedValue();
	}

	public IAddress getCannonicalFrameAddress(ILocation.ILocationContext context) throws Exception {
		// With an expression, the CFA is the start of its first location.
		if (cfaExpression != null)
			return cfaExpression.locations(context).get(0).getStart();
		return context.getMemory().createAddress(registerValue(context, cfaRegister) + cfaOffset);
	}

	public IAddress getReturnAddress(ILocation.ILocationContext context) throws Exception {
		Rule rule = rules.get(raRegister);
		IRegion mem = context.getMemory();
		long cfa;
		// Without a rule, or with the same-value rule, the return address is still in its
		// register.
		if (rule == null || rule.kind == RuleKind.SAME)
			return mem.createAddress(registerValue(context, raRegister));
		switch (rule.kind) {
		case OFFSET:
			cfa = getCannonicalFrameAddress(context).getLowerValue();
			// Reads a 4-byte word at CFA + offset; for example, a CFA of 0x2010 and an offset of
			// -4 read the word at 0x200C.
			return mem.createAddress(mem.createSubRegionInBytes(null, mem.createAddress(cfa + rule.offset), 4)
					.getPrimitiveUnsignedValue());
		case VAL_OFFSET:
			return mem.createAddress(getCannonicalFrameAddress(context).getLowerValue() + rule.offset);
		case REGISTER:
			// For REGISTER rules the offset field holds a register number.
			return mem.createAddress(registerValue(context, (int) rule.offset));
		case EXPRESSION:
			return mem.createAddress(mem.createSubRegionInBytes(null, rule.expression.locations(context).get(0).getStart(), 4)
					.getPrimitiveUnsignedValue());
		default:
			// UNDEFINED and VAL_EXPRESSION rules give null.
			return null;
		}
	}

	public int getRegisterRuleCount() {
		int n = 0;
		// Highest register number with a rule plus one, not the number of rules: rules for 3 and
		// 14 give 15, and the gaps return null from getRegisterRule.
		for (int reg : rules.keySet())
			n = Math.max(n, reg + 1);
		return n;
	}

	public IRegisterRule getRegisterRule(int i) {
		return rules.get(i);
	}

	public IRegion getRegistersForNextFrame(String name, ILocation.ILocationContext context) {
		return new VirtualRegisterFile(name, context, this);
	}

	static class Rule implements IRegisterRule {
		final RuleKind kind;
		/**
		 * A byte offset for OFFSET and VAL_OFFSET rules, or the source register number for
		 * REGISTER rules.
		 */
		final long offset;
		final ILocation expression;

		Rule(RuleKind kind, long offset, ILocation expression) {
			this.kind = kind;
			this.offset = offset;
			this.expression = expression;
		}

		public RuleKind getKind() {
			return kind;
		}

		public int getOffset() {
			// Narrowed to int, so values outside int range are truncated.
			return (int) offset;
		}

		public ILocation getExpression() {
			return expression;
		}
	}
}
