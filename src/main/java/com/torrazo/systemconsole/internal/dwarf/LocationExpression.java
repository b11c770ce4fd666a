/*
 * Runs a DWARF expression from the start each time locations() is called, on a fresh
 * ExpressionEvaluation over a duplicate of the bytes, so the stored expression's position never
 * moves. The lit, reg and breg opcode ranges are decoded inline. Every other opcode goes through
 * execute's switch, and opcodes it lacks throw. getResults turns the final state into regions.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.internal.dwarf.model.DebugInformationEntry;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A location given by a DWARF expression (DW_OP_*), run each time the location is asked for.
 */
public class LocationExpression extends AbstractLocation {

	private final DebugInformationEntry die;
	private final ByteBuffer expr;

	/**
	 * @param die the entry the expression belongs to (for its frame base and size), or null
	 */
	public LocationExpression(DebugInformationEntry die, ByteBuffer expr) {
		this.die = die;
		this.expr = expr;
	}

	public List<IRegion> locations(ILocationContext context) throws Exception {
		// duplicate() resets the order to big-endian, so the expression's byte order is copied
		// across.
		DwarfBuffer code = new DwarfBuffer(expr.duplicate().order(expr.order()));
		ExpressionEvaluation e = new ExpressionEvaluation(context, code, die);
		// b is the very buffer the operand reader uses. So the jumps in execute also move where
		// later opcodes and operands are read from.
		ByteBuffer b = code.buff;
		while (b.hasRemaining()) {
			int op = (int) e.arg1u();
			// For example, 0x35 pushes 5, and 0x53 names register 3.
			if (op >= 0x30 && op <= 0x4f) { // DW_OP_lit0..31
				e.push(op - 0x30);
			} else if (op >= 0x50 && op <= 0x6f) { // DW_OP_reg0..31
				e.pushRegister(op - 0x50);
			} else if (op >= 0x70 && op <= 0x8f) { // DW_OP_breg0..31
				// For example, 0x75 0x08 pushes register 5's value plus 8.
				e.push(e.regUnsignedValue(op - 0x70) + e.argLEB128s());
			} else {
				execute(op, e, b);
			}
		}
		return e.getResults();
	}

	private int addressSize() {
		CompilationUnitHeader h = die != null ? die.getInterface(CompilationUnitHeader.class) : null;
		// The address size comes from the compilation unit header reached through die. With no die
		// or no header, it falls back to 4.
		return h != null ? h.getAddressSize() : 4;
	}

	private void execute(int op, ExpressionEvaluation e, ByteBuffer b) throws Exception {
		long a, c;
		switch (op) {
		case 0x03: // DW_OP_addr
			// The width of the address operand follows the unit's address size: 8 bytes, or
			// otherwise 4.
			e.push(addressSize() == 8 ? e.arg8u() : e.arg4u());
			break;
		case 0x06: // DW_OP_deref
			e.push(e.memUnsignedValue(e.pop()));
			break;
		case 0x08: e.push(e.arg1u()); break; // DW_OP_const1u
		case 0x09: e.push(e.arg1s()); break;
		case 0x0a: e.push(e.arg2u()); break;
		case 0x0b: e.push(e.arg2s()); break;
		case 0x0c: e.push(e.arg4u()); break;
		case 0x0d: e.push(e.arg4s()); break;
		case 0x0e: e.push(e.arg8u()); break;
		case 0x0f: e.push(e.arg8s()); break;
		case 0x10: e.push(e.argLEB128u()); break; // DW_OP_constu
		case 0x11: e.push(e.argLEB128s()); break; // DW_OP_consts
		case 0x12: // DW_OP_dup
			a = e.pop();
			e.push(a);
			e.push(a);
			break;
		case 0x13: // DW_OP_drop
			e.pop();
			break;
		case 0x14: // DW_OP_over
			a = e.pop();
			c = e.pop();
			e.push(c);
			e.push(a);
			e.push(c);
			break;
		case 0x16: // DW_OP_swap
			a = e.pop();
			c = e.pop();
			e.push(a);
			e.push(c);
			break;
		case 0x19: e.push(Math.abs(e.pop())); break;
		case 0x1a: e.push(e.pop() & e.pop()); break;
		// For operations where order matters, the top of the stack is the right operand. For
		// example, with stack [10, 3], div pushes 10/3 = 3. A zero divisor raises
		// ArithmeticException.
		case 0x1b: a = e.pop(); e.push(e.pop() / a); break;
		case 0x1c: a = e.pop(); e.push(e.pop() - a); break;
		case 0x1d: a = e.pop(); e.push(e.pop() % a); break;
		case 0x1e: e.push(e.pop() * e.pop()); break;
		case 0x1f: e.push(-e.pop()); break;
		case 0x20: e.push(~e.pop()); break;
		case 0x21: e.push(e.pop() | e.pop()); break;
		case 0x22: e.push(e.pop() + e.pop()); break; // DW_OP_plus
		case 0x23: e.push(e.pop() + e.argLEB128u()); break; // DW_OP_plus_uconst
		case 0x24: a = e.pop(); e.push(e.pop() << a); break;
		case 0x25: a = e.pop(); e.push(e.pop() >>> a); break;
		case 0x26: a = e.pop(); e.push(e.pop() >> a); break;
		case 0x27: e.push(e.pop() ^ e.pop()); break;
		case 0x28: // DW_OP_bra
			// The offset is read before popping, and it counts from the byte after the 2-byte
			// operand. For example, -5 jumps back 5 bytes.
			a = e.arg2s();
			if (e.pop() != 0)
				b.position(b.position() + (int) a);
			break;
		case 0x29: case 0x2a: case 0x2b: case 0x2c: case 0x2d: case 0x2e: // eq ge gt le lt ne
			a = e.pop();
			c = e.pop();
			// The second item is compared against the top. For example, with stack [2, 5], lt
			// pushes 1.
			boolean r = op == 0x29 ? c == a : op == 0x2a ? c >= a : op == 0x2b ? c > a
					: op == 0x2c ? c <= a : op == 0x2d ? c < a : c != a;
			e.push(r ? 1 : 0);
			break;
		case 0x2f: // DW_OP_skip
			a = e.arg2s();
			b.position(b.position() + (int) a);
			break;
		case 0x90: // DW_OP_regx
			e.pushRegister((int) e.argLEB128u());
			break;
		case 0x91: // DW_OP_fbreg
			e.push(e.frameBaseValue() + e.argLEB128s());
			break;
		case 0x92: // DW_OP_bregx
			a = e.argLEB128u();
			e.push(e.regUnsignedValue((int) a) + e.argLEB128s());
			break;
		case 0x94: // DW_OP_deref_size
			a = e.arg1u();
			// The value is masked to a bytes, so a=2 keeps 0xffff. Sizes of 8 or more keep every
			// bit, because in Java 1L<<64 equals 1 and would mask to zero.
			e.push(e.memUnsignedValue(e.pop()) & (a >= 8 ? -1L : (1L << (8 * a)) - 1));
			break;
		case 0x96: // DW_OP_nop
			break;
		default:
			throw new Exception(String.format("Unsupported DWARF expression operation 0x%02x", op));
		}
	}
}
