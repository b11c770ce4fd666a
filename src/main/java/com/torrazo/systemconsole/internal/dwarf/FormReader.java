/*
 * Parses one compilation unit of a .debug_info section into a tree of DIEs. The CompileUnit
 * constructor duplicates the section storage with the same byte order and limits it to the next
 * unit's offset. It then reads the unit's own DIE into the given node. load reads the remaining
 * entries, attaching each to the entry on top of a parent stack: it pushes entries whose
 * abbreviation has children and pops one level per zero code. Attributes are decoded form by form
 * in readAttribute. Address size, string table, DIE factory and abbreviations are looked up as
 * interfaces of the node, so those paths need node set.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.Form;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.dwarf.Tag;
import com.torrazo.systemconsole.internal.core.MemoryBuffer;
import com.torrazo.systemconsole.internal.dwarf.model.AttributeValue;
import com.torrazo.systemconsole.internal.dwarf.model.CompileUnit;
import com.torrazo.systemconsole.internal.dwarf.model.DIEFactory;
import com.torrazo.systemconsole.internal.dwarf.model.DebugInformationEntry;
import com.torrazo.systemconsole.internal.elf.IStringTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FormReader extends DwarfBuffer {

	private CompileUnit node;
	private boolean loaded = false;

	private DIEFactory maker;
	private Abbreviations abbrevs;

	public FormReader(ByteBuffer buff) {
		super(buff);

		node = null;
	}

	public FormReader(CompileUnit node, MemoryBuffer debug_info, int nextCU) {
		// ByteBuffer.duplicate shares content but has its own position and limit and always starts
		// big-endian, which is why the section's order is copied next.
		super(debug_info.getUnderlyingStorage().duplicate());

		buff.order(debug_info.getUnderlyingStorage().order());
		buff.mark();
		// nextCU is an absolute offset in the section, so reads past the end of this unit fail
		// with hasRemaining false.
		buff.limit(nextCU);

		this.node = node;

		readCompilationUnit(debug_info);
	}

	private void readCompilationUnit(IRegion debug_info) {
		// 	the mark is at the start of the compile unit so
		//	we start our new region there. The adress of
		//	each die will be computed from these later by
		// 	adding.
		IAddress start = debug_info.createAddress(buff.position());

		IAbbreviation abbrev = readAbbreviation();
		// readAbbreviation skips zero codes, and the first entry found must carry the compile-unit
		// tag.
		if (abbrev == null || !abbrev.getTag().equals(Tag.DW_TAG_compile_unit))
			throw new IllegalArgumentException(
					"Buffer not positioned over compilation unit");

		Map<Attribute, IAttributeValue> attributes = readAbbreviationValues(abbrev);

		IAddress end = debug_info.createAddress(buff.position());
		String name = null; //	don't give the DIE a name
		IRegion dieRegion = debug_info.createSubRegion(name, start, end);

		node.setAbbreviation(abbrev);
		node.setRegion(dieRegion);
		node.setAttributes(attributes);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Each die consists of the abbreviation code (LEB128) and zero or more
	 * abbreviation attributes.
	 *
	 */
	public void load() {
		if (!loaded) {
			Stack<DebugInformationEntry> stack = new Stack<DebugInformationEntry>();
			stack.push(node);

			// readDIE returns null once the buffer is exhausted, which ends the loop.
			for (DebugInformationEntry die = readDIE(); die != null; die = readDIE()) {
				stack.peek().addChild(die);

				if (die.getAbbreviation().hasChildren())
					stack.push(die);

				//	if the data is completely consumed, then it is OK to end the parsing
				if (buff.hasRemaining()) {
					// we use the LEB128 function so we will read the next "character" which could be the
					//	end of the children list; each zero code closes one level.
					for (;;) {
						// Marks before each code so that a non-zero code, the start of the next
						// DIE, can be rewound and read again by readDIE; for example, bytes 0, 0,
						// 5 pop two levels and then reset to the 5.
						buff.mark();
						int code = (int) getLEB128u();
						if (code == 0)
							stack.pop();

						if (code != 0 || !buff.hasRemaining())
							break;
					}

					if (buff.hasRemaining())
						buff.reset();
				}
			}
		}

		// Set even on repeated calls, so a second load parses nothing.
		loaded = true;
	}

	public DebugInformationEntry readDIE() {
		IRegion cuRegion = cuHeader().getRegion();

		// The DIE's region runs from before its abbreviation code to just after its last
		// attribute.
		IAddress start = cuRegion.createAddress(buff.position());

		IAbbreviation abbrev = readAbbreviation();
		if (abbrev != null) {

			Map<Attribute, IAttributeValue> attributes = readAbbreviationValues(abbrev);
			String name = null;
			IAddress end = cuRegion.createAddress(buff.position());
			IRegion dieRegion = cuRegion.createSubRegion(name, start, end);
			return factory().createNode(abbrev, attributes, dieRegion);
		}

		return null;
	}

	public Map<Attribute, IAttributeValue> readAbbreviationValues(
			IAbbreviation abbrev) {
		int len = abbrev.getAttributeCount();
		Map<Attribute, IAttributeValue> attributes = new HashMap<Attribute, IAttributeValue>(
				len);
		for (int i = 0; i < len; ++i) {
			Attribute a = abbrev.getAttribute(i);
			Form f = abbrev.getForm(i);
			IAttributeValue v = readAttribute(f);
			attributes.put(a, v);
		}
		return attributes;
	}

	public IAbbreviation readAbbreviation() {
		for (;;) {
			if (!buff.hasRemaining())
				return null;

			// Zero codes are skipped rather than returned, so null is given only when the buffer
			// runs out.
			int code = (int) getLEB128u();
			if (code != 0)
				return abbreviations().getAbbreviation(cuHeader(), code);
		}
	}

	ByteBuffer createSlice(int len) {
		// The slice starts at the current position; if len exceeds what remains, the limit call
		// throws, the exception is printed, and the slice keeps the full remaining length.
		ByteBuffer b = buff.slice();
		try {
			b.limit(len);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// slice always starts big-endian, so the reader's order is copied.
		b.order(buff.order());
		return b;
	}

	ByteBuffer createSliceAndAdvance(int len) {
		ByteBuffer b = createSlice(len);
		// The position moves by len even when the slice limit could not be set.
		buff.position(buff.position() + len);
		return b;
	}

	ByteBuffer duplicate() {
		ByteBuffer b = buff.duplicate();
		b.order(buff.order());
		return b;
	}

	public String readNullTerminatedString() {
		StringBuffer sb = new StringBuffer();
		for (char c = (char) buff.get(); c != 0; c = (char) buff.get()) {
			sb.append(c);
		}
		return sb.toString();
	}

	public long readAddress(int addressSize) {
		long value = 0;
		switch (addressSize) {
		case 2:
			value = buff.getShort();
			break;
		case 4:
			// Masks the 4-byte value to unsigned, so 0xFFFFFFF0 reads as 4294967280.
			value = buff.getInt() & 0xFFFFFFFFL;
			break;
		case 8:
			value = buff.getLong();
			break;
		default:
			throw new IllegalArgumentException(
					"Unsupported address size: " + addressSize);
		}
		return value;
	}

	public IAttributeValue readAttribute(Form form) {
		Object obj = null;

		switch (form) {
		case DW_FORM_addr:
		case DW_FORM_ref_addr: {
			CompilationUnitHeader header = node
					.getInterface(CompilationUnitHeader.class);
			obj = new Long(readAddress(header.getAddressSize()));
		}
			break;
		case DW_FORM_block2:
			// Lengths are masked to unsigned, so a block2 length of 0xFFFF gives 65535 bytes;
			// block1 does the same with 0xFF.
			obj = createSliceAndAdvance(buff.getShort() & 0xFFFF);
			break;
		case DW_FORM_block4:
			obj = createSliceAndAdvance(buff.getInt());
			break;
		case DW_FORM_data2:
			obj = new Short(buff.getShort());
			break;
		case DW_FORM_data4:
			obj = new Integer(buff.getInt());
			break;
		case DW_FORM_data8:
			obj = new Long(buff.getLong());
			break;
		case DW_FORM_string:
			StringBuffer sb = new StringBuffer();

			int c;
			// Bytes are appended as chars up to the zero terminator, which is consumed.
			while ((c = buff.get()) != -1 && c != 0)
				sb.append((char) c);
			obj = sb.toString();
			break;
		case DW_FORM_block:
			obj = createSliceAndAdvance((int) getLEB128u());
			break;
		case DW_FORM_block1:
			obj = createSliceAndAdvance(buff.get() & 0xFF);
			break;
		case DW_FORM_data1:
			obj = new Byte(buff.get());
			break;
		case DW_FORM_flag:
			obj = new Byte(buff.get());
			break;
		case DW_FORM_sdata:
			obj = new Long(getLEB128s());
			break;
		case DW_FORM_strp: {
			// A 4-byte offset into the node's string table; a lookup failure is printed and yields
			// an empty string.
			int pos = buff.getInt();
			IStringTable debug_str = node
					.getInterface(IStringTable.class);
			try {
				obj = debug_str.getName(pos);
			} catch (IOException e) {
				e.printStackTrace();
				obj = "";
			}
		}
			break;
		case DW_FORM_udata:
			obj = new Long(getLEB128u());
			break;
		case DW_FORM_ref1:
			obj = new Byte(buff.get());
			break;
		case DW_FORM_ref2:
			obj = new Short(buff.getShort());
			break;
		case DW_FORM_ref4:
			obj = new Integer(buff.getInt());
			break;
		case DW_FORM_ref8:
			obj = new Long(buff.getLong());
			break;
		case DW_FORM_ref_udata:
			obj = new Long(getLEB128u());
			break;
		case DW_FORM_indirect:
			// The real form code is stored inline as ULEB128, and the value is decoded
			// recursively, so the returned value carries the resolved form.
			int f = (int) getLEB128u();
			return readAttribute(Form.getForm(f));
		default:
			// The buffer is not advanced for an unknown form, and the value is returned with a
			// null object.
			System.err.println("Unknown form!!" + form);
			break;
		}

		return new AttributeValue(form, obj);
	}

	protected DIEFactory factory() {
		// The factory and abbreviations are looked up once and cached, while cuHeader is looked up
		// on every call.
		if (maker == null)
			maker = node.getInterface(DIEFactory.class);
		return maker;
	}

	protected Abbreviations abbreviations() {
		if (abbrevs == null)
			abbrevs = node.getInterface(Abbreviations.class);
		return abbrevs;
	}

	protected CompilationUnitHeader cuHeader() {
		return node
				.getInterface(CompilationUnitHeader.class);
	}
}
