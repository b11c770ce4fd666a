/*
 * Loads DWARF debug sections from an ELF and answers lookups over them. The constructor wraps the
 * abbreviation, string, address range, line and frame sections, and registers itself on the node.
 * It then walks .debug_info, making one CompileUnit child and one header per unit. Entries inside
 * a unit are parsed only when getDie misses the factory's offset map. Address queries go through
 * the address ranges for compile units and through the frame info for unwind rules.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.IDWARF;
import com.torrazo.systemconsole.dwarf.IVirtualUnwindRuleset;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.internal.core.MemoryBuffer;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.dwarf.model.CompileUnit;
import com.torrazo.systemconsole.internal.dwarf.model.DIEFactory;
import com.torrazo.systemconsole.internal.dwarf.model.DebugInformationEntry;
import com.torrazo.systemconsole.internal.elf.IStringTable;
import com.torrazo.systemconsole.program.model.ICompileUnit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWARF extends SystemObject implements IDWARF {
	
	private final IELF elf;
	private final Abbreviations abbrev;
	private StringTable debug_str;
	private final AddressRanges debug_aranges;
	private final LineNumberInfo debug_line;
	/**
	 * Keyed by each unit's offset within .debug_info, which is the value the address ranges
	 * return.
	 */
	private final Map<Integer,CompilationUnitHeader> cuMap = new HashMap<Integer, CompilationUnitHeader>();
	private final CallFrameInfo debug_frame;
	private final MemoryBuffer debug_info;

	public DWARF(ISystemNode node, IELF elf) throws IOException {
		super(node);
		this.elf = elf;
		abbrev = new Abbreviations(node,elf.getSection(".debug_abbrev").getPayload());
		debug_str = new StringTable(node,elf.getSection(".debug_str").getPayload());
		debug_aranges = new AddressRanges(elf.getSection(".debug_aranges").getPayload());
		debug_line = new LineNumberInfo(elf.getSection(".debug_line").getPayload());
		debug_frame = new CallFrameInfo(elf.getSection(".debug_frame").getPayload());
		DIEFactory dieMaker = node.getInterface(DIEFactory.class);
		// A factory already on the node is reused, so getDie sees the same offset map that parsing
		// fills.
		if (dieMaker == null) dieMaker = new DIEFactory(node);
		node.putInterface(IDWARF.class,this);
		node.putInterface(DWARF.class,this); // getInterface(IDWARF.class) == getInterface(DWARF.class)
		ByteBuffer dieBuff = elf.getSection(".debug_info").getPayload();
		// Based at 0, so addresses in this buffer equal offsets within the section.
		debug_info = new MemoryBuffer(node.getName(), 0L, dieBuff);
		parseDebugInfo(dieMaker);
	}

	IStringTable getDebugStrings() {
		return debug_str;
	}
	
	public DebugInformationEntry getDie(int offset) {
		DIEFactory factory = node.getInterface(DIEFactory.class);
		DebugInformationEntry die = factory.getMap().get(offset);
		// On a miss, the unit that contains the offset is loaded and the map is checked again; the
		// result is still null if no entry starts at that offset.
		if (die == null) {
			CompilationUnitHeader cuHdr = getOwningCompilationUnit(offset);
			cuHdr.load();
			die = factory.getMap().get(offset);
		}
		return die;
	}

	@Override
	public IVirtualUnwindRuleset getCallFrameInfo(IAddress address) {
		long addr = address.getLowerValue();
		CallFrameInfo.FrameDescriptionEntry fde = debug_frame.getFrameForAddress(addr);
		// null when no frame description entry covers the address.
		return fde != null ? new VirtualUnwindRuleset(fde, addr) : null;
	}

	@Override
	public ICompileUnit getCompileUnit(IAddress addr) {
		int cuOffset = debug_aranges.getCompilationUnitOffset(addr.getLowerValue());
		// -1 marks an address that no range entry covers.
		if (cuOffset != -1) {
			CompilationUnitHeader hdr = cuMap.get(cuOffset);
			if (hdr != null) {
				return hdr.getCompileUnit();
			}
		}
		return null;
	}

	@Override
	public List<ICompileUnit> getCompileUnits() {
		List<ISystemNode> children = node.getChildren();
		List<ICompileUnit> cuList = new ArrayList<ICompileUnit>(children.size());
		for(ISystemNode n : children) {
			ICompileUnit cu = n.getInterface(ICompileUnit.class);
			if (cu != null) cuList.add(cu);
		}
		return cuList;
	}

	public LineNumberInfo.StatementProgram getStatementProgram(int offset) {
		return debug_line.getStatementProgram(offset);
	}

	public CompilationUnitHeader getOwningCompilationUnit(int offset) {
		IAddress address = debug_info.createAddress(offset);
		// Linear scan of the header on each child node.
		for (CompilationUnitHeader cu : getCompilationUnits()) {
			if (cu.getRegion().containsAddress(address)) {
				return cu;
			}
		}
		return null;
	}

	public List<CompilationUnitHeader> getCompilationUnits() {
		List<ISystemNode> children = node.getChildren();
		List<CompilationUnitHeader> cuList = new ArrayList<CompilationUnitHeader>(children.size());
		for(ISystemNode n : children) {
			CompilationUnitHeader cu = n.getInterface(CompilationUnitHeader.class);
			if (cu != null) cuList.add(cu);
		}
		return cuList;
	}

	void parseDebugInfo(DIEFactory maker) throws IOException {
		// Ends only because each CompilationUnitHeader constructor moves the buffer past its unit;
		// the loop stops when no bytes remain.
		while (debug_info.getUnderlyingStorage().hasRemaining()) {
			CompileUnit cuNode = maker.createCompilationUnit();
			node.addChild(cuNode);
			CompilationUnitHeader cuHeader = new CompilationUnitHeader(cuNode,debug_info);
			cuMap.put(cuHeader.getOffset(),cuHeader);
			// The unit node itself goes into the factory map, so getDie finds it without loading
			// the unit.
			maker.getMap().put(cuNode.getOffset(),cuNode);
		}
	}
	
}
