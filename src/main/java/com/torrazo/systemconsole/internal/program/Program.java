package com.torrazo.systemconsole.internal.program;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.IDWARF;
import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.elf.ISymbol;
import com.torrazo.systemconsole.internal.core.CompositeAddressSpace;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.dwarf.CompilationUnitHeader;
import com.torrazo.systemconsole.internal.dwarf.DWARF;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.IProgramMaker;
import com.torrazo.systemconsole.program.ISourceDocument;
import com.torrazo.systemconsole.program.ISourceDocumentMaker;
import com.torrazo.systemconsole.program.ISourceLocator;
import com.torrazo.systemconsole.program.ISourceLocatorMaker;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;
import com.torrazo.systemconsole.program.model.IProgramVariable;
import com.torrazo.systemconsole.program.model.ISubprogram;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for program.
 * 
 * @see IProgram
 */
public class Program extends CompositeAddressSpace implements IProgram {

	/**
	 * The symbol table is read before the try block, so a failure there aborts construction, while
	 * DWARF failures below are only logged.
	 */
	public Program(ISystemNode n, IELF elf) throws Exception {
		node=n;
		
		this.elf=elf;
		// The program and ELF are registered on the node before the source locator and DWARF are
		// created on that same node.
		node.putInterface(IProgram.class, this);
		node.putInterface(IELF.class, elf);
		node.setName(elf.getFile().getName());
		globalFunctions = createGlobalFunctions(elf);

		// Install a child node for the source files
		documents = new SystemNode("documents");
		n.addChild(documents);

		// Allow for locating source files
		ISourceLocatorMaker locatorFactory = node.getInterface(ISourceLocatorMaker.class);
		if (locatorFactory != null)
			locatorFactory.createSourceLocator(node);

		try {
			// Decode the DWARF information
			DWARF dwarf = new DWARF(node, elf);

			// Load up the headers
			for (ICompileUnit cu : dwarf.getCompileUnits()) {
				CompilationUnitHeader cuHdr = cu.getNode().getInterface(CompilationUnitHeader.class);
				cuHdr.load();
			}
			
			// Regions are added only after every header loads; on any DWARF error this list stays
			// empty and containsAddress is false for every address.
			codePieces.addAll(createProgramRegions(elf));
		} catch (Exception e) {
			Logger l = n.getInterface(Logger.class);
			l.log(Level.WARNING, "Unable to extract DWARF information", e);
		}
		
		
	}

	@Override
	public ISourceDocument getDocumentForCU(ICompileUnit cu) throws Exception {
		return getDocumentForFile(cu.getCompilationLocation(), cu);
	}

	/**
	 * Returns null unless both a locator and a document maker are registered. Each call adds a new
	 * child under documents; nothing is cached.
	 */
	public ISourceDocument getDocumentForFile(File f, ICompileUnit cu) throws Exception {
		ISourceLocator loc = node.getInterface(ISourceLocator.class);
		ISourceDocumentMaker maker = node.getInterface(ISourceDocumentMaker.class);

		if (loc != null && maker != null) {
			// This is null when the locator cannot resolve the file, and it is passed on
			// unchanged.
			InputStream in = loc.openSourceFile(f);

			SystemNode docNode = new SystemNode(f.getName());
			documents.addChild(docNode);

			return maker.createSourceDocument(docNode, in, f, cu);
		}

		return null;
	}

	/**
	 * Only the last path component is compared, so "src/main.c" and "lib/main.c" both match the
	 * first unit named "main.c".
	 */
	public ICompileUnit getSourceFileByName(String name) {
		File f = new File(name);
		String search = f.getName();

		for (ICompileUnit cu : getCompilationUnits()) {
			if (cu.getCompileUnitName().equals(search))
				return cu;
		}

		return null;
	}

	/**
	 * Lines are half-open: linenum 10 and nlines 3 select lines 10, 11 and 12. An unknown file
	 * gives an empty list, never null.
	 */
	public List<ILineMapping> getCodeMappingInRange(String file, int linenum, int nlines) {
		List<ILineMapping> mapped = new LinkedList<ILineMapping>();
		ICompileUnit cu = getSourceFileByName(file);
		long end = linenum + nlines;

		if (cu != null) {
			List<ILineMapping> all = cu.getAllLineMappings();
			for (ILineMapping map : all) {
				int l = map.getLineNumber();

				// If in range then add the mapping
				if (l >= linenum && l < end)
					mapped.add(map);
			}

			return mapped;
		}

		return mapped;
	}

	public List<ICompileUnit> getCompilationUnits() {
		// The DWARF data is looked up from the node each time rather than kept in a field.
		IDWARF dwarf = node.getInterface(IDWARF.class);
		return dwarf.getCompileUnits();
	}

	public ISystemNode getNode() {
		return node;
	}

	/**
	 * Compute the set of global variables in the program.
	 * 
	 * @return The list of global variables.
	 */
	public List<IProgramVariable> getVariables() {
		List<IProgramVariable> vars = new LinkedList<IProgramVariable>();

		// Collect the global variables
		for (ICompileUnit cu : getCompilationUnits())
			vars.addAll(cu.getVariables());

		return vars;
	}

	/**
	 * Get the file this program module represents.
	 * 
	 * @return The executable file.
	 */
	public File getFile() {
		return elf.getFile();
	}

	/**
	 * Method intended to be overridden by subclasses to decide which
	 * regions in the ELF file are 'code' regions.
	 */
	protected List<IRegion> createProgramRegions(IELF e) {
		return e.getLoadableRegions();
	}

	/**
	 * Get the compilation unit at the given address
	 * 
	 * @param addr
	 *            Address of the location to lookup in the compilation unit.
	 * @return The found compilation unit.
	 */
	public ICompileUnit getCompilationUnitAtAddress(IAddress addr) {
		IDWARF dwarf = node.getInterface(IDWARF.class);
		return dwarf != null ? dwarf.getCompileUnit(addr) : null;
	}

	public ISubprogram getFunctionAtAddress(IAddress addr) {
		ICompileUnit cu = getCompilationUnitAtAddress(addr);

		if (cu != null)
			return cu.getFunctionAtAddress(addr);

		return null;
	}

	/**
	 * Returns null when the name is not a global function symbol or when no compilation unit
	 * covers its address.
	 */
	public ISubprogram getPublicFunctionByName(String name) {
		ISymbol fcnSymbol = globalFunctions.get(name);

		if (fcnSymbol != null) {
			long fcnAddrV = fcnSymbol.getValue();
			IAddress fcnAddress = createAddress(fcnAddrV);
			return getFunctionAtAddress(fcnAddress);
		}

		return null;
	}

	/**
	 * Get the byte ordering for the segment.
	 */
	public ByteOrder getByteOrder() {
		return elf.getByteOrder();
	}

	public static class ProgramMaker implements IProgramMaker {
		public IProgram create(ISystemNode n, File f) throws Exception {
			IELF elf = ELFProvider.open(f);
			return new Program(n, elf);
		}
	}

	public String getName() {
		return elf.getFile().getName();
	}

	/**
	 * Get the regions of interest for the loaded file
	 */
	public List<IRegion> getDescendants() {
		return codePieces;
	}

	public boolean containsAddress(IAddress a) {
		for (IRegion r : getDescendants()) {
			if (r.containsAddress(a)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps only symbols that are both STT_FUNC and STB_GLOBAL. If a name repeats, the later
	 * symbol replaces the earlier one.
	 */
	Map<String, ISymbol> createGlobalFunctions(IELF e) throws IOException {
		Map<String, ISymbol> functions = new HashMap<String, ISymbol>();
		List<ISymbol> all = e.getSymbolTable();

		for (ISymbol sym : all) {
			if (ISymbol.SymbolType.STT_FUNC.equals(sym.getSymbolType())) {
				if (ISymbol.SymbolBinding.STB_GLOBAL.equals(sym.getSymbolBinding())) {
					String name = sym.getName().toString();
					functions.put(name, sym);
				}
			}
		}

		return functions;
	}

	/**
	 * Unlike the function map, this accepts a global symbol of any type, and the first match in
	 * table order wins. A symbol-table read error yields null, the same as a missing name.
	 */
	public IAddress getGlobalSymbolLocation(String name) {
		try {
			List<ISymbol> all = elf.getSymbolTable();

			for (ISymbol sym : all) {
				if (ISymbol.SymbolBinding.STB_GLOBAL.equals(sym.getSymbolBinding())) {
					String symName = sym.getName().toString();

					if (name.equals(symName)) {
						long v = sym.getValue();
						return createAddress(v);
					}
				}
			}
		} catch (IOException e) {
		}

		return null;
	}

	/**
	 * Loadable regions of the program
	 */
	private List<IRegion> codePieces = new ArrayList<IRegion>();

	/**
	 * ELF file
	 */
	private IELF elf;

	/**
	 * Document node.
	 */
	private ISystemNode documents;

	/**
	 * Flattened list of public functions
	 */
	private Map<String, ISymbol> globalFunctions;

	/**
	 * The node for this instance
	 */
	protected final ISystemNode node;
}
