/*
 * Wraps a slave peripheral and passes name, register lookup and register size on to it, adding
 * virtual registers declared in a settings map under keys of the form register.NAME.KEY.
 * addVirtualRegisters builds one ordered list, with the base registers first and then any new
 * names from the settings. getRegisterValues writes the raw register bytes into a Tcl regs array
 * in a slave interpreter and runs each virtual register's script against it. It then maps the
 * returned list back onto the virtual registers by position, so the script builder and the result
 * parser must walk the list in the same order.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.ISlaveField;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.core.services.ISlaveVirtualRegisters;
import com.torrazo.systemconsole.scripting.slave.SlaveScriptEngine;
import com.torrazo.tcl.interpreter.TclObjectConverter;
import com.torrazo.utilities.AltString;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualRegisters implements ISlavePeripheral,ISlaveVirtualRegisters {

	final static private TclObjectConverter toc = new TclObjectConverter();

	/**
	 * For "register.speed.value", group 1 is "speed" and group 2 is "value", and the key is
	 * upper-cased before it is matched to VRegKey.
	 */
	static private final String REGISTER_PATTERN = "register\\.(\\w+)\\.(\\w+)";

	enum VRegKey {
		DISPLAYNAME("displayName"),
		VALUE("value"),
		VISIBLE("visible");

		VRegKey(String value){
			this.value =value;
		}
		final String value;
	}

	/**
	 * The name-only constructor makes a virtual register with offset -1 and no fields, and the
	 * other copies name, offset and fields from a real register.
	 */
	static class VirtualRegister implements ISlaveRegister {

		VirtualRegister(String regName) {
			this.virtual = true;
			this.name = regName;
			this.displayName = name;
			this.offset = -1;
			this.fields = Collections.emptyList();
		}

		VirtualRegister(ISlaveRegister register){
			this.virtual = false;
			this.name = register.getName();
			this.displayName = name;
			this.offset = register.getOffset();
			this.fields = register.getFields();
		}

		public boolean isVirtual() {
			return virtual;
		}

		@Override
		public String getName() {
			return name;
		}

		void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		void setVisible(boolean show) {
			this.visible = show;
		}

		public boolean isVisible() {
			return visible;
		}

		void setScript(String script) {
			this.script = script;
		}

		public String getScript(){
			return script;
		}

		@Override
		public int getOffset() {
			return offset;
		}

		@Override
		public List<ISlaveField> getFields() {
			return fields;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s@0x%X", name, offset));
			if (virtual || !visible) {
				sb.append(" (");
				if (virtual)
					sb.append("virtual, ");
				if (!visible)
					sb.append("hidden, ");
				// Strips the trailing ", ", so a hidden virtual register prints as
				// "name@0xFFFFFFFF (virtual, hidden)", where the offset of -1 is formatted in hex.
				sb.setLength(sb.length() - 2);
				sb.append(")");
			}
			return sb.toString();
		}

		private final boolean virtual;
		private final String name;
		private final int offset;
		private final List<ISlaveField> fields;

		private String displayName;
		private boolean visible = true;
		private String script;
	}


	public static ISlaveVirtualRegisters addVirtualRegisters(
			ISystemConsole sys,
			Map<String, String> assigns,
			ISlavePeripheral baseSlave) {

		// The settings map itself is not checked and must not be null.
		if (sys == null || baseSlave == null)
			return null;

		// Map the base registers
		List<VirtualRegister> regs = new ArrayList<VirtualRegister>();
		Map<String, VirtualRegister> regMap = new HashMap<String, VirtualRegister>();
		for (String name : baseSlave.getRegisterNames()) {
			VirtualRegister reg = new VirtualRegister(baseSlave.getRegister(name));
			regs.add(reg);
			// Keys are lower-cased so that declarations in the settings match register names
			// regardless of case.
			regMap.put(name.toLowerCase(), reg);
		}

		// Process any virtual register declarations in the module settings
		Pattern registerAssign = Pattern.compile(REGISTER_PATTERN);
		for (Map.Entry<String, String> entry : assigns.entrySet()) {

			Matcher matcher = registerAssign.matcher(entry.getKey());
			if (!matcher.matches()) {
				continue;
			}

			// valid virtual register key?
			VRegKey key = null;
			try {
				String k = matcher.group(2);
				// valueOf throws for an unknown key, and that entry is skipped.
				key = VRegKey.valueOf(k.toUpperCase());
			}
			catch (IllegalArgumentException e) {
				continue;
			}

			// register map has preference over a virtual register if a name clash
			String name = matcher.group(1);
			String lowerName = name.toLowerCase();
			VirtualRegister reg = regMap.get(lowerName);
			if (reg == null) {
				reg = new VirtualRegister(name);
				regs.add(reg);
				regMap.put(lowerName, reg);

			}

			// apply the state
			String value = entry.getValue();

			switch (key) {
				case DISPLAYNAME:
					// Display name and script apply only to virtual registers, while visibility
					// applies to both kinds.
					if (reg.isVirtual())
						reg.setDisplayName(value);
					break;
				case VALUE:
					if (reg.isVirtual())
						reg.setScript(value);
					break;
				case VISIBLE:
					reg.setVisible(AltString.stringToBoolean(value));
					break;
			}
		}

		return new VirtualRegisters(sys, baseSlave, regs);
	}

	VirtualRegisters(ISystemConsole sys, ISlavePeripheral slave, List<VirtualRegister> registers) {
		this.sys = sys;
		this.slave = slave;
		this.regs = registers;
	}

	@Override
	public String getName() {
		return slave.getName();
	}

	@Override
	public List<String> getRegisterNames() {
		return slave.getRegisterNames();
	}

	@Override
	public ISlaveRegister getRegister(String name) {
		return slave.getRegister(name);
	}

	@Override
	public BigInteger getRegistersSize() {
		return slave.getRegistersSize();
	}

	public Map<ISlaveRegister, BigInteger> getRegisterValues(ByteBuffer current, ByteBuffer prev, int delta) {

		// create script, methods + regs
		StringBuilder sb = new StringBuilder();
		sb.append("interp eval $slave {\n");
		// get_register_value reads regs(name:h), where h 0 is the current buffer and h 1 is the
		// previous one, and get_delta returns the delta stored for h.
		sb.append("proc get_register_value {n {h 0} } {\n");
		sb.append("variable regs\n");
		sb.append("return $regs($n:$h)\n");
		sb.append("}\n");
		sb.append("proc get_delta h {\n");
		sb.append("variable regs\n");
		sb.append("return $regs(#delta:$h)\n");
		sb.append("}\n");
		sb.append("variable regs\n");
		// Clears the array so values from an earlier call cannot leak into this one.
		sb.append("array unset regs\n");
		appendValues(sb, current, 0, 0);
		if (prev != null) {
			appendValues(sb, prev, 1, delta);
		}
		sb.append("}\n");


		// create the virtual register script
		sb.append("set result [list]\n");
		for (VirtualRegister vreg : regs) {
			if (!vreg.isVirtual())
				continue;

			String script = vreg.getScript();
			// A script that succeeds has its value stored as regs(name:0), so later virtual
			// scripts can read it through get_register_value. A script that fails contributes an
			// empty string, which keeps one result per virtual register.
			sb.append("if {[catch {\n");
			sb.append("interp eval $slave {\n");
			sb.append(script);
			sb.append("}\n");
			sb.append("} v] == 0} {\n");
			sb.append(String.format("interp eval $slave [list set regs(%s:0) $v]\n", vreg.getName()));
			sb.append("} else {\n");
			sb.append("set v {}\n");
			sb.append("}\n");
			sb.append("lappend result $v\r\n");
		}
		sb.append("return $result\r\n");


		// invoke and parse results
		SlaveScriptEngine engine = SlaveScriptEngine.create(sys, this, Collections.emptyList());
		String script = sb.toString();
		Future<String> future = engine.executeScript(script, false);
		// If execution or conversion fails, the list stays empty and every virtual register maps
		// to null.
		List<String> resultList = Collections.emptyList();
		try {
			String resultString = future.get();
			@SuppressWarnings("unchecked")
			List<String> rl = (List<String>)toc.convertTclStringToObject(resultString, List.class);
			resultList = rl;
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e) {
		}
		catch (TclObjectConverter.TclConvertException e) {
		}
		Map<ISlaveRegister, BigInteger> result = new LinkedHashMap<ISlaveRegister, BigInteger>(regs.size()*2);

		int j = 0;

		int i;
		// j advances only for virtual registers, which matches the order in which their scripts
		// were appended.
		for(i=0; i< regs.size(); i++){
			VirtualRegister vreg = regs.get(i);

			if (!vreg.isVirtual())
				continue;

			BigInteger v = null;
			if (j < resultList.size()) {
				String val = resultList.get(j++);
				// The empty string from a failed script becomes null.
				if (AltString.stringIsBigInt(val) && val.length()>0) {
					v = AltString.stringToBig(val);
				}
			}
			result.put(vreg, v);
		}
		return result;
	}

	private void appendValues(StringBuilder sb, ByteBuffer data, int h, int delta) {
		// Produces a line such as "array set regs [list #delta:0 0 name:0 value ...]".
		sb.append(String.format("array set regs [list #delta:%d %d", h, delta));
		byte[] d = new byte[data.remaining()];
		// Reads the buffer to its end and advances its position.
		data.get(d);
		for (VirtualRegister reg : regs) {
			if (reg.isVirtual()) {
				continue;
			}
			int offset = reg.getOffset();
			// every real register is read as a 32-bit little-endian value
			int size = 32;
			int n = (size + 7)/8;
			// A register whose four bytes extend past the buffer is left out of the array.
			if (offset + n > d.length) {
				continue;
			}
			// The leading zero byte keeps BigInteger non-negative, and the bytes are reversed from
			// little-endian order. For bytes 01 00 00 80, val becomes 00 80 00 00 01, which is
			// 2147483649.
			byte[] val = new byte[n + 1];
			val[0] = 0;
			for (int i = 0; i < n; i++) {
				val[n - i] = d[offset + i];
			}
			// With size 32 this mask is skipped, and for other sizes it clears the unused top bits
			// of the highest byte.
			if ((size & 7) != 0) {
				val[1] &= (1 << (size & 7)) - 1;
			}
			BigInteger value = new BigInteger(val);
			sb.append(String.format(" %s:%d %d", reg.getName(), h, value));
		}
		sb.append("]\n");
	}

	/**
	 * The list includes both real and virtual registers in build order.
	 */
	public List<ISlaveRegister> getVirtualRegisters() {
		return Collections.<ISlaveRegister>unmodifiableList(regs);
	}

	private final ISystemConsole sys;
	private final ISlavePeripheral slave;
	private final List<VirtualRegister> regs;
}
