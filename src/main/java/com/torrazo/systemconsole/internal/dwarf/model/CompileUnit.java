/*
 * Models a DWARF compile-unit entry. Attribute accessors fetch raw values and convert them with
 * TypeConverter, and the unit's functions and static variables are gathered by visitor walks.
 * Address-to-line queries go through an AddressLineMap that is built on first use by executing the
 * statement program from DW_AT_stmt_list, which feeds it one row at a time through addRow. The
 * unit's memory region is a SourceRegion assembled from its functions' regions. LineAddressQuery
 * is a second row consumer that records the line for a single address as the rows stream past.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.dwarf.ILineNumberFactory;
import com.torrazo.systemconsole.dwarf.Tag;
import com.torrazo.systemconsole.internal.core.CompositeRegion;
import com.torrazo.systemconsole.internal.core.RegionComparator;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;
import com.torrazo.systemconsole.program.model.IProgramObject;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IStatementProgram;
import com.torrazo.systemconsole.program.model.ISubprogram;
import com.torrazo.systemconsole.program.model.IVariable;
import com.torrazo.systemconsole.program.model.IdentifierCase;
import com.torrazo.systemconsole.program.model.Language;
import com.torrazo.systemconsole.program.model.ProgramVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CompileUnit extends DebugInformationEntry implements ICompileUnit {
   public CompileUnit(IAbbreviation abbrev,
                      Map<Attribute, IAttributeValue> values, IRegion r) {
      super(abbrev, values, r);
      // Registering under ICompileUnit lets getInterface lookups on this entry return the unit
      // itself.
      putInterface(ICompileUnit.class, this);
   }

   @Override
   public Tag getTag() {
      return Tag.DW_TAG_compile_unit;
   }

   @Override
   public void accept(IProgramVisitor v) {
      v.visitCompileUnit(this);
   }

   @Override
   public List<ISubprogram> getFunctions() {
      // A fresh list is built on every call by collecting each subprogram the visitor reaches.
      final List<ISubprogram> sp = new LinkedList<ISubprogram>();
      this.accept(new ProgramVisitor() {
         @Override
         public void visitSubprogram(ISubprogram die) {
            sp.add(die);
         }
      });
      return sp;
   }
   
   @Override
   public List<IVariable> getVariables() {
      final List<IVariable> vars = new LinkedList<IVariable>();
      this.accept(new ProgramVisitor() {
         // Because this override does not call super, the subprogram is not passed on to the
         // default handling, which is how locals are kept out.
         @Override
         public void visitSubprogram(ISubprogram die) {
            // do not add local (subprogram) variables
         }
         @Override
         public void visitVariable(IVariable die) {
            // only add variables with static locations
            if (die.getLocation() != null)
               vars.add(die);
            // The variable is still passed on to the default handling after the location check.
            super.visitVariable(die);
         }
      });
      return vars;
   }

   @Override
   public IProgram getProgram() {
      return getInterface(IProgram.class);
   }

   @Override
   public ISubprogram getFunctionAtAddress(IAddress a) {
      // This is a linear scan over a freshly built function list. The first function whose region
      // contains the address wins, functions without a region are skipped, and null is returned
      // when nothing matches.
      for (ISubprogram function : getFunctions()) {
         IRegion region = function.getMemoryRegion();
         if (region != null && region.containsAddress(a))
            return function;
      }
      return null;
   }

   @Override
   public File getCompilationLocation() {
      // Example: with a compilation directory of "/build" and a name of "src/a.c" the result is
      // /build/src/a.c; without a compilation directory only the name is used.
      final String compDir = getCompDir();
      final String name = getCompileUnitName();
      if (compDir != null)
         return new File(compDir, name);
      return new File(name);
   }

   @Override
   public ILineMapping getLineMapping(IAddress addr) {
      // Only the address's lower value is used; null comes back when no row covers it.
      return getCodeMap().getAddress(addr.getLowerValue());
   }

   @Override
   public List<ILineMapping> getAllLineMappings() {
      return getCodeMap().getAllEntries();
   }

   /**
    * The table is built once and cached. The field is set before execute, so the rows the
    * statement program produces land in the cached map.
    */
   AddressLineMap getCodeMap() {
      if (map == null) {
         map = new AddressLineMap(getMemoryRegion());
         // lazily load the statement program and line table
         IStatementProgram stmtProgram = getStmtList();
         // executing populates the line table via the addRow callback
         stmtProgram.execute(map);
      }
      return map;
   }
   
   @Override
   public String toString() {
      return getCompileUnitName();
   }

   @Override
   public IRegion getMemoryRegion() {
      if (region == null) {
         // The program interface is treated as an IRegion and becomes the ancestor of the unit's
         // region; the result is cached in the region field.
         IRegion ancestor = (IRegion) getInterface(IProgram.class);
         // TODO: handle span information from DW_AT_ranges
         region = new SourceRegion(ancestor);
      }
      return region;
   }

   private SourceRegion region = null;
   private AddressLineMap map = null;
   private IRegion pgm;

   
   class SourceRegion extends CompositeRegion {
      
      public SourceRegion(IRegion ancestor) {
         super(ancestor);
      }
   
      protected List<IRegion> createDescendants() {
         // The descendants are the functions' memory regions, in the order getFunctions returns
         // them.
         List<ISubprogram> fcns = getFunctions();
         List<IRegion> locs = new ArrayList<IRegion>(fcns.size());
         for (ISubprogram f : fcns)
            locs.add(f.getMemoryRegion());
         return locs;
      }
      
      //****************************************
      // these should not be required since we have span data
      @Override
      public boolean containsAddress(IAddress a) {
         // Because this always returns false, lookups against the unit region itself never hit;
         // getFunctionAtAddress tests each function's region instead.
         return false;  
      }
      @Override
      public String getName() {
         return getCompileUnitName();
      }
   }
   
   /**
    * Rows are appended in arrival order, and each new row fixes the previous row's length to the
    * gap between their addresses, so an entry covers [its start, next row's start). Sorting
    * happens lazily on the first query.
    */
   class AddressLineMap implements ILineNumberFactory {
      private AddressEntry last = null;
      IRegion region;
      private List<AddressEntry> entries = new ArrayList<AddressEntry>();
      private boolean sorted = false;
      
      AddressLineMap(IRegion ancestor) { 
         region = ancestor;
      }

      protected void checkSorted() {
         if (!sorted) {
            Collections.sort(entries, new RegionComparator());
            // Sorting happens only once; the flag is set here and addRow does not clear it.
            sorted = true;
         }
      }
      
      AddressEntry getAddress(long addr) {
         checkSorted();
         if (entries.isEmpty())
            return null;
         // The probe is a zero-length entry at the query address, compared with the same
         // RegionComparator used for sorting.
         AddressEntry e = new AddressEntry(addr);
         int index = Collections.binarySearch(entries, e, new RegionComparator());
         // not found exactly: use the insertion point, kept within the table
         index = (index < 0) ? Math.abs(index + 1) : index;
         // This clamp makes a query beyond the last entry examine the last entry.
         index = Math.min(index, entries.size() - 1);
         IAddress address = region.createAddress(addr);
         AddressEntry entry = entries.get(index);
         // Example: entries start at 0x100, 0x110 and 0x120, and the search reports index 2 for
         // 0x114. Entry 0x120 does not contain 0x114, and 0x114 is below its start, so entry 0x110
         // is tried next.
         if (!entry.containsAddress(address)) {
            // range search presumed us to be greater than an entry on the left
            // so try that entry otherwise give entry on the right a try
            if (address.compareTo(entry.getStart()) < 0 && index > 0)
               entry = entries.get(index - 1);
            else if (index < entries.size() - 1)
               entry = entries.get(index + 1);
            // When neither the chosen entry nor its one neighbour holds the address, the result is
            // null.
            entry = (entry.containsAddress(address)) ? entry : null;
         }
         return entry;
      }
      List<ILineMapping> getAllEntries() {
         checkSorted();
         return new ArrayList<ILineMapping>(entries);
      }
      @Override
      public void addRow(IRegisters columns) {
         AddressEntry e = new AddressEntry(columns);
         entries.add(e);
         if (last != null) {
            // Example: a previous row at 0x400 and this row at 0x40C give the previous entry a
            // length of 12 bytes; the difference is truncated to int.
            long len = columns.getAddress() - last.getStart().getLowerValue();
            last.setLength((int)len);
         }
         last = e;
      }
      
      class AddressEntry extends SubRegion implements ILineMapping {
         private final int line;
         private final String filename;
         private final String path;
         
         /**
          * This probe constructor is used only for searching, so it carries line -1 and no file.
          */
         AddressEntry(long address) {
            super(region, address);
            setLength(0);
            filename = null;
            path = null;
            line = -1;
         }
         
         AddressEntry(IRegisters columns) {
            super(region, columns.getAddress());
            line = columns.getLine();
            filename = columns.getFilename();
            path = columns.getDirectoryPath();
         }
         @Override
         public ICompileUnit getCompilationUnit() {
           return CompileUnit.this;
         }
         
         @Override
         public File getFile() {
            // With a null path, File(String, String) resolves to the filename alone.
            return new File(path, filename);
         }

         @Override
         public int getLineNumber() {
            return line;
         }
      }
   }
   
   static class LineAddressQuery implements ILineNumberFactory {
      private long query;
      private int line = -1;
      private File file = null;
      private long lastAddr = 0;
      private int lastLine = -1;
      private String lastFilename = null;
      private String lastPath = null;
      LineAddressQuery(long addr) {
         query = addr;
      }
      public int getLine() {
         return line;
      }
      public File getFile() {
         return file;
      }
      @Override
      public void addRow(IRegisters columns) {
         if (lastFilename != null && query >= lastAddr && query < columns.getAddress()) {
            line = lastLine;
            file = new File(lastPath, lastFilename);
         }
         lastAddr = columns.getAddress();
         lastLine = columns.getLine();
         lastFilename = columns.getFilename();
         lastPath = columns.getDirectoryPath();
      }
   }
   
   /**
    * DW_AT_base_types accessor
    * @return IProgramObject
    */
   @Override
   public IProgramObject getBaseTypes() {
      // Every accessor below follows the same pattern: fetch the raw attribute value, then convert
      // it with TypeConverter in the context of this entry.
      IAttributeValue value = getValue(Attribute.DW_AT_base_types);
      TypeConverter conv = converter();
      return conv.dieReferenceValue(value, this);
   }
   /**
    * DW_AT_comp_dir accessor
    * @return java.lang.String
    */
   @Override
   public String getCompDir() {
      IAttributeValue value = getValue(Attribute.DW_AT_comp_dir);
      TypeConverter conv = converter();
      return conv.stringValue(value, this);
   }
   /**
    * DW_AT_identifier_case accessor
    * @return IdentifierCase
    */
   @Override
   public IdentifierCase getIdentifierCase() {
      IAttributeValue value = getValue(Attribute.DW_AT_identifier_case);
      TypeConverter conv = converter();
      return conv.identifierCaseValue(value, this);
   }
   /**
    * DW_AT_high_pc accessor
    * @return com.torrazo.systemconsole.core.IAddress
    */
   @Override
   public IAddress getHighPc() {
      IAttributeValue value = getValue(Attribute.DW_AT_high_pc);
      TypeConverter conv = converter();
      return conv.addressValue(value, this);
   }
   /**
    * DW_AT_language accessor
    * @return Language
    */
   @Override
   public Language getLanguage() {
      IAttributeValue value = getValue(Attribute.DW_AT_language);
      TypeConverter conv = converter();
      return conv.languageValue(value, this);
   }
   /**
    * DW_AT_low_pc accessor
    * @return com.torrazo.systemconsole.core.IAddress
    */
   @Override
   public IAddress getLowPc() {
      IAttributeValue value = getValue(Attribute.DW_AT_low_pc);
      TypeConverter conv = converter();
      return conv.addressValue(value, this);
   }
   /**
    * DW_AT_macro_info accessor
    * @return java.lang.Integer
    */
   @Override
   public Integer getMacroInfo() {
      IAttributeValue value = getValue(Attribute.DW_AT_macro_info);
      TypeConverter conv = converter();
      return conv.offsetValue(value, this);
   }
   /**
    * DW_AT_name accessor
    * @return java.lang.String
    */
   @Override
   public String getCompileUnitName() {
      IAttributeValue value = getValue(Attribute.DW_AT_name);
      TypeConverter conv = converter();
      return conv.stringValue(value, this);
   }
   /**
    * DW_AT_producer accessor
    * @return java.lang.String
    */
   @Override
   public String getProducer() {
      IAttributeValue value = getValue(Attribute.DW_AT_producer);
      TypeConverter conv = converter();
      return conv.stringValue(value, this);
   }
   /**
    * DW_AT_ranges accessor
    * @return Object
    */
   @Override
   public Object getRanges() {
      IAttributeValue value = getValue(Attribute.DW_AT_ranges);
      TypeConverter conv = converter();
      return conv.objectValue(value, this);
   }
   /**
    * DW_AT_segment accessor
    * @return com.torrazo.systemconsole.core.IAddress
    */
   @Override
   public IAddress getSegment() {
      IAttributeValue value = getValue(Attribute.DW_AT_segment);
      TypeConverter conv = converter();
      return conv.addressValue(value, this);
   }
   /**
    * DW_AT_stmt_list accessor
    * @return com.torrazo.systemconsole.program.model.IStatementProgram
    */
   @Override
   public IStatementProgram getStmtList() {
      // getCodeMap executes the program returned here to fill the line table.
      IAttributeValue value = getValue(Attribute.DW_AT_stmt_list);
      TypeConverter conv = converter();
      return conv.statementValue(value, this);
   }
   /**
    * DW_AT_use_UTF8 accessor
    * @return java.lang.Boolean
    */
   @Override
   public Boolean getUseUTF8() {
      IAttributeValue value = getValue(Attribute.DW_AT_use_UTF8);
      TypeConverter conv = converter();
      return conv.booleanValue(value, this);
   }
}
