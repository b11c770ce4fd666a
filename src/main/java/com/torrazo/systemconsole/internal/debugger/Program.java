/*
 * Builds a program node from an ELF image. The constructor registers this object and the ELF on
 * the node and indexes the global function symbols. It then reads DWARF data to add one child node
 * per compile unit and to collect the ELF's loadable regions. Address lookups go from the DWARF
 * compile unit to the matching child node's source file, while name lookups go from the symbol map
 * to an address. containsAddress tests only the collected regions, so if DWARF reading failed it
 * returns false for every address.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.dwarf.IDWARF;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.internal.dwarf.DWARF;
import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.elf.ISymbol;
import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.internal.core.CompositeAddressSpace;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IFunction;
import com.torrazo.systemconsole.debugger.IProgram;
import com.torrazo.systemconsole.debugger.ISourceFile;
import com.torrazo.systemconsole.debugger.IVariable;
import com.torrazo.systemconsole.debugger.maker.IProgramMaker;
import com.torrazo.systemconsole.debugger.maker.ISourceLocatorMaker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A node which represents a program on a processor.
 * <p>
 * Customized to make building one easier with a given ELF as an input
 * 
 */
public class Program extends CompositeAddressSpace implements IProgram {

   public Program(final ISystemNode n, final IELF elf) throws Exception {
      this.node = n;
      this.elf = elf;

      node.putInterface(IProgram.class, this);
      node.putInterface(IELF.class, elf);
      node.setName(elf.getFile().getName());

      // An error reading the symbol table here leaves the constructor as an exception, unlike the
      // DWARF failures below, which are only logged.
      globalFunctions = createGlobalFunctions(elf);

      ISourceLocatorMaker locatorFactory = node.getInterface(ISourceLocatorMaker.class);
      if (locatorFactory != null) {
         locatorFactory.createSourceLocator(node);
      }

      // A failure anywhere in this block is logged as a warning and the program keeps no source
      // files and no regions. Compile unit nodes built before the failure are dropped, since
      // addChildren runs only after the loop finishes.
      try {
         IDWARF dwarf = new DWARF(node, elf);
         node.putInterface(IDWARF.class, dwarf);
         List<ISystemNode> files = new LinkedList<ISystemNode>();
         for (ICompileUnit cu : dwarf.getCompileUnits()) {
            ISystemNode cuNode = createCompilationUnit(cu);
            files.add(cuNode);
            cuNodes.put(cu, cuNode);
         }
         // Inserts all compile unit nodes at index 0 in a single call, ahead of any existing
         // children, keeping DWARF order.
         node.addChildren(0, files);
         // Regions are collected only after the DWARF steps succeed, so a DWARF failure also
         // leaves the region list empty.
         codePieces.addAll(createProgramRegions(elf));
      } catch (Exception e) {
         Logger l = node.getInterface(Logger.class);
         l.log(Level.WARNING, "Unable to extract DWARF information", e);
      }
   }

   @Override
   public List<ISourceFile> getCompilationUnits() {
      // Children without an ISourceFile interface are skipped, so the result can be shorter than
      // the child list.
      List<ISystemNode> nodes = node.getChildren();
      List<ISourceFile> files = new ArrayList<ISourceFile>(nodes.size());
      for (ISystemNode n : nodes) {
         ISourceFile f = n.getInterface(ISourceFile.class);
         if (f != null) {
            files.add(f);
         }
      }
      return files;
   }

   @Override
   public ISystemNode getNode() {
      return node;
   }

   @Override
   public List<IVariable> getVariables() {
      List<IVariable> vars = new LinkedList<IVariable>();
      for (ISourceFile cu : getCompilationUnits()) {
         vars.addAll(cu.getVariables());
      }
      return vars;
   }

   @Override
   public File getFile() {
      return elf.getFile();
   }

   protected List<IRegion> createProgramRegions(final IELF elf) {
      return elf.getLoadableRegions();
   }

   protected ISystemNode createCompilationUnit(final ICompileUnit cu) {
      SourceFile f = new SourceFile(cu, this);
      return f.getNode();
   }

   @Override
   public ISourceFile getCompilationUnitAtAddress(final IAddress addr) {
      ISourceFile file = null;
      IDWARF dwarf = node.getInterface(IDWARF.class);
      // Null when no DWARF object was registered, for example when parsing failed before
      // putInterface ran.
      if (dwarf == null) {
         return null;
      }
      ICompileUnit cu = dwarf.getCompileUnit(addr);
      if (cu != null) {
         ISystemNode cuNode = cuNodes.get(cu);
         file = cuNode.getInterface(ISourceFile.class);
      }
      return file;
   }

   @Override
   public IFunction getFunctionAtAddress(final IAddress addr) {
      ISourceFile cu = getCompilationUnitAtAddress(addr);
      if (cu != null) {
         return cu.getFunctionAtAddress(addr);
      }
      return null;
   }

   @Override
   public IFunction getPublicFunctionByName(String name) {
      // The map holds only symbols that are both STT_FUNC and global. The symbol value becomes an
      // address that is resolved through DWARF, so a function without debug information yields
      // null.
      ISymbol fcnSymbol = globalFunctions.get(name);
      if (fcnSymbol != null) {
         IAddress fcnAddress = createAddress(fcnSymbol.getValue());
         return getFunctionAtAddress(fcnAddress);
      }
      return null;
   }

   public ByteOrder getByteOrder() {
      return elf.getByteOrder();
   }

   @Override
   public String getName() {
      return elf.getFile().getName();
   }

   /**
    * Returns the internal list itself rather than a copy.
    */
   public List<IRegion> getDescendants() {
      return codePieces;
   }

   @Override
   public boolean containsAddress(final IAddress a) {
      for (IRegion r : getDescendants()) {
         if (r.containsAddress(a)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Creates a map of all global function symbols, keyed by symbol name
    */
   Map<String, ISymbol> createGlobalFunctions(final IELF elf) throws IOException {
      // If two global function symbols share a name, the later one in table order replaces the
      // earlier one.
      Map<String, ISymbol> functions = new HashMap<String, ISymbol>();

      List<ISymbol> all = elf.getSymbolTable();
      for (ISymbol sym : all) {
         if (ISymbol.SymbolType.STT_FUNC.equals(sym.getSymbolType())
               && ISymbol.SymbolBinding.STB_GLOBAL.equals(sym.getSymbolBinding())) {
            String name = sym.getName().toString();
            functions.put(name, sym);
         }
      }
      return functions;
   }

   @Override
   public IAddress getGlobalSymbolLocation(String name) {
      // Rescans the whole table on every call and returns the first global symbol with the name,
      // of any type, not only functions. A read failure gives null, the same as an unknown name.
      try {
         List<ISymbol> all = elf.getSymbolTable();
         for (ISymbol sym : all) {
            if (ISymbol.SymbolBinding.STB_GLOBAL.equals(sym.getSymbolBinding())) {
               String symName = sym.getName().toString();
               if (name.equals(symName)) {
                  return createAddress(sym.getValue());
               }
            }
         }
      } catch (IOException ioe) {
         // symbol table could not be read; treat the symbol as not found
      }

      return null;
   }

   private Map<ICompileUnit, ISystemNode> cuNodes = new HashMap<ICompileUnit, ISystemNode>();
   private List<IRegion> codePieces = new ArrayList<IRegion>();
   private IELF elf;
   protected final ISystemNode node;
   private Map<String, ISymbol> globalFunctions;

   /**
    * Opens the file through ELFProvider and passes the ELF to the Program constructor, so open,
    * parse or symbol table errors are thrown to the caller.
    */
   static class ProgramMaker implements IProgramMaker {
      @Override
      public IProgram create(ISystemNode node, File f) throws Exception {
         IELF elf = ELFProvider.open(f);
         return new Program(node, elf);
      }
   }
}
