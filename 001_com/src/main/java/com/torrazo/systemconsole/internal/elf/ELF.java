package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.elf.AlteraSections;
import com.torrazo.systemconsole.elf.IMutableELF;
import com.torrazo.systemconsole.elf.IProgramHdr;
import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.elf.ISectionHdr;
import com.torrazo.systemconsole.elf.ISegment;
import com.torrazo.systemconsole.elf.ISymbol;
import com.torrazo.systemconsole.internal.elf.buffer.AbstractBuffer;
import com.torrazo.systemconsole.internal.elf.buffer.CompositeRegion;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;
import com.torrazo.systemconsole.internal.elf.buffer.ReadOnlyBuffer;
import com.torrazo.systemconsole.internal.elf.buffer.Region;
import com.torrazo.systemconsole.internal.elf.elf32.ElfFactory32;
import com.torrazo.systemconsole.internal.elf.elf64.ElfFactory64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generic ELF-file implementation for 32-bit and 64-bit ELF structures.
 */
public class ELF implements IMutableELF {
  /** Well-known section name for the symbol table. */
  static final String SYMTAB_SECTION_NAME = ".symtab";
  /** Well-known section name for the symbol string table. */
  static final String STRTAB_SECTION_NAME = ".strtab";

  private AbstractBuffer doc;
  private Identification ident;
  private ProgramHeaderTable segments;
  private SymbolTable symtab;
  private SectionHeaderTable sectionHeaders;
  private StringTable names;
  // the following two fields are initialized by createSections()...
  private Map<CharSequence, Section> sectionMap = null;
  private List<Section> sections = null;

  /**
   * Returns whether the specified file is an ELF file.
   * @param f the file.
   * @return true if the file is an ELF file
   * @throws IOException
   */
  public static boolean isELF(File f) throws IOException {
    // The constructor throws IllegalArgumentException for a missing or non-ELF file and closes the
    // buffer itself before throwing. Only that case maps to false; IOException still propagates.
    try {
      ELF elf = new ELF(f, new ReadOnlyBuffer(f));
      elf.close();
      elf = null;
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public void writeTo(java.io.File f) throws IOException {
    doc.writeTo(f);
  }

  /**
   * Constructs an ELF file implementation from the specified file.
   * @param f the file to open.
   * @param doc the file's contents.
   * @throws IOException if a read error occurs.
   * @throws IllegalArgumentException if the file doesn't exist or is not an ELF file.
   */
  ELF(File f, AbstractBuffer doc) throws IOException, IllegalArgumentException {
    this.f = f;
    if (!f.exists())
      throw new IllegalArgumentException("File doesn't exist");

    try {
      this.doc = doc;

      // Identification is read first because the byte order and the 32/64-bit class must be known
      // before any other field can be decoded.
      ident = createIdentification(doc);
      // since this is a binary ELF file, when mapping the file to a buffer,
      // we want to use the byte order from the file specification. serendipitously,
      // the endianness is encoded in the ELF file...
      ByteOrder order = ident.getEI_DATA() == Identification.EI_DATA.ELFDATA2LSB ? ByteOrder.LITTLE_ENDIAN
          : ByteOrder.BIG_ENDIAN;
      // The byte order must be set before the factory reads the header, since every multi-byte
      // field depends on it.
      doc.setByteOrder(order);

      // createFactory reads ident, so ident must already be assigned. Any class other than
      // ELFCLASS32 gets the 64-bit factory.
      factory = createFactory(doc);

      // pull out the headers.
      hdr = factory.getHeader();
      // The root region spans the whole document; child regions are added once the structure is
      // parsed.
      regions = new CompositeRegion<Region>(doc, 0, doc.getLength());

      // get the section headers.
      sectionHeaders = new SectionHeaderTable(factory);

      // create the sections, now that we have section headers.
      createSections();
      
      // create the segments, now that we have sections.
      segments = new ProgramHeaderTable(factory, sections);

      // create the symbol table.
      Section syms = getSection(SYMTAB_SECTION_NAME), strs = getSection(STRTAB_SECTION_NAME);
      // A symbol table is built only when both .symtab and .strtab exist. Otherwise getSymbolTable
      // returns an empty list.
      if (syms != null && strs != null) {
        StringTable strtab = new StringTable(strs);
        symtab = new SymbolTable(factory, syms, strtab);
      }

      // now that we have the structure of the elf file, build the region hierarchy.
      List<Region> r = new LinkedList<Region>();
      r.add(factory.getHeader());
      r.add(sectionHeaders);
      r.add(segments);
      // Starts at 1 to skip section index 0, which under ELF is the reserved null section.
      for (int i = 1; i < sections.size(); i++)
        r.add(sections.get(i));
      // The parsed symbol table takes the place of the raw .symtab section in the list, so those
      // bytes are covered by one region only.
      if(symtab != null)
        r.set(r.indexOf(syms), symtab);
      regions.addRegions(r);
      doc.setRoot(regions);
    } catch(IOException e){
    		close();
    		throw e;
    } catch(RuntimeException e){
    		// something went wrong, there's some essential aspect of this file that
    		// we can't parse...
    		close();
    		// The document is closed before rethrowing, so a failed parse leaves no open buffer
    		// behind.
    		throw e;
    }
      
  }

  @Override
  public ByteOrder getByteOrder() { return factory.getByteOrder(); }

  @Override
  public IAddress getEntryAddress() { return getHeader().getEntryAddress(); }

  @Override
  public List<ISegment> getSegments() {
    return segments.getSegments();
  }

  @Override
  public List<ISection> getSections() {
    // Returns a copy, so callers cannot change the internal section list.
    List<ISection> sects = new ArrayList<ISection>(sections);
    return sects;
  }

  @Override
  public List<ISymbol> getSymbolTable() {
    List<ISymbol> stab = Collections.emptyList();
    if (symtab != null)
      stab = new ArrayList<ISymbol>(symtab.getElements());
    return stab;
  }

  /**
   * Creates an <tt>ElfFactory</tt> for the specified ELF file.
   * @param fio the ELF file.
   * @return the ElfFactory for the specified ELF file.
   * @throws IOException if a read error occurs.
   */
  protected ElfFactory createFactory(IBufferDocument fio) throws IOException {
    return getIdentification().getEI_CLASS() == Identification.EI_CLASS.ELFCLASS32 ? new ElfFactory32(fio)
        : new ElfFactory64(fio);
  }

  /**
   * Closes the ELF file's document.
   */
  @Override
  public void close() throws IOException {
    // doc is set to null, so close must be called only once and no document access may follow it.
    doc.close();
    doc = null;
  }

  @Override
  public java.io.File getFile() {
    return f;
  }
  private File f;

  /**
   * Creates the ELF <tt>Identification</tt> object from the specified ELF
   * file.
   * @param fio the ELF file.
   * @return a newly created Identification object.
   * @throws IOException if a read error occurs.
   */
  protected Identification createIdentification(IBufferDocument fio) throws IOException {
    // e_ident is the first 16 bytes of every ELF file, whatever its class.
    ByteBuffer buff = fio.getBuffer(0, 16);
    return new Identification(buff);
  }

  public Identification getIdentification() {
    return ident;
  }

  public Header getHeader() {
    return hdr;
  }
  private Header hdr;
  private ElfFactory factory;
  private CompositeRegion<Region> regions;
  public List<com.torrazo.systemconsole.internal.elf.buffer.IRegion> getRegions() {
    List<com.torrazo.systemconsole.internal.elf.buffer.IRegion> r = new ArrayList<com.torrazo.systemconsole.internal.elf.buffer.IRegion>(regions.getElements());
    return r;
  }

  @Override
  public ISection addSection(String name, ByteBuffer payload) throws IOException {
    List<ISection> added = addSections(Collections.singletonList(name), Collections.singletonList(payload));
    return added.get(0);
  }

  @Override
  public List<ISection> addSections(List<String> names, List<ByteBuffer> payloads) throws IOException {
    if (names.size() != payloads.size())
      throw new IllegalArgumentException("Number of section names must match the number of payloads");
    // Headers and name strings are added first so each new section has a header slot and a name
    // offset.
    List<SectionHeader> hdrs = sectionHeaders.addHeaders(names.size());
    List<Integer> nameOffsets = this.names.addStrings(names);
    // ok, the last part: add the new sections to the file and extend the headers.
    List<Section> sects = new ArrayList<Section>(hdrs.size());
    for (int i = 0; i < hdrs.size(); i++) {
      SectionHeader hdr = hdrs.get(i);
      ByteBuffer buff = payloads.get(i);
      // Each payload is appended at the current end of the document. The length is read before the
      // append, so the next payload starts after it: a 4096-byte file with a 100-byte payload
      // gives offset 4096, and the next payload starts at 4196.
      long offs = doc.getLength();
      int len = buff.remaining();

      hdr.setSectionFileOffset(offs);
      hdr.setSectionSize(len);
      hdr.setSectionNameOffset(nameOffsets.get(i));
      // New sections are plain PROGBITS data with alignment 1 and no flags.
      hdr.setSectionAlignment(1);
      hdr.setEntrySize(0);
      hdr.setSectionFlags(0);
      hdr.setSectionInfo(0);
      hdr.setSectionType(ISectionHdr.SectionType.SHT_PROGBITS);

      Section s = factory.createSection(hdr);
      String nm = names.get(i);
      s.setName(nm);
      sects.add(s);
      sections.add(s);
      regions.addRegions(Collections.singletonList(s));
      // A name that already exists replaces the earlier map entry, but both sections stay in the
      // section list.
      sectionMap.put(nm, s);

      // A zero-length replace at the end of the document is an append.
      doc.replace(doc.getLength(), 0, buff);
    }

    // return a copy of the added sections.
    List<ISection> added = new ArrayList<ISection>(sects);
    return added;
  }

  @Override
  public void resizeSection(ISection section, int size) throws IOException {
    // not supported; does nothing.
  }

  @Override
  public Section getSection(CharSequence name) {
    return sectionMap.get(name);
  }

  // create all the section elements.
  protected void createSections() throws IOException {
    // Sections are created in header order, so a header index is also an index into sections.
    List<SectionHeader> hdrs = sectionHeaders.getElements();

    sections = new ArrayList<Section>(hdrs.size());
    for (SectionHeader shdr : hdrs) {
      Section s = factory.createSection(shdr);
      sections.add(s);
    }

    // The section chosen by the header's section name string table index supplies the names, so it
    // must exist before any section is named.
    int nmIdx = factory.getHeader().getSectionNameStringTableIndex();
    Section strtab = sections.get(nmIdx);
    names = new StringTable(strtab);
    sectionMap = new HashMap<CharSequence, Section>(sections.size());

    for (Section s : sections) {
      CharSequence name = names.getName(s.getSectionNameOffset());
      s.setName(name);

      // When section names repeat, the later section wins in the map.
      sectionMap.put(name, s);
    }
  }

  protected String bufferToString(ByteBuffer b) {
    // A null buffer gives an empty string. Bytes are decoded with the platform default charset.
    String name = "";
    if (b != null) {
      byte[] ba = new byte[b.remaining()];
      b.get(ba);
      name = new String(ba);
    }
    return name;
  }

  protected File bufferToTempFile(ByteBuffer buff, String suffix) throws Exception {
    // The temp file is named after the ELF file, with the section name as its suffix, and is
    // deleted when the JVM exits.
    File tmp = File.createTempFile(f.getName(), suffix);
    tmp.deleteOnExit();
    FileOutputStream out = new FileOutputStream(tmp);
    FileChannel fc = out.getChannel();
    fc.write(buff);
    fc.force(false);
    fc.close();

    return tmp;
  }

  protected String getStringSectionValue(String name) throws IOException {
    ISection s = getSection(name);
    if (s != null) {
      ByteBuffer b = s.getPayload();
      // Reading moves the payload's position; the bytes are decoded with the default charset.
      byte[] ba = new byte[b.remaining()];
      b.get(ba);
      return new String(ba);
    } else
      return null;
  }

  protected Boolean getBooleanSectionValue(String name) throws IOException {
    ISection s = getSection(name);
    if (s != null) {
      ByteBuffer b = s.getPayload();
      // Only the first byte is read: 0 is false and any other value is true. An empty payload
      // throws BufferUnderflowException.
      byte v = b.get();
      return v == 0 ? Boolean.FALSE : Boolean.TRUE;
    } else
      return null;
  }

  @Override
  public String getCpuName() throws Exception {
    return getStringSectionValue(AlteraSections.CPU.getSectionName());
  }

  @Override
  public Boolean getQsysFabricModeEnabled() throws IOException {
    return getBooleanSectionValue(AlteraSections.QSYS.getSectionName());
  }

  @Override
  public String getThreadModel() throws Exception {
    return getStringSectionValue(AlteraSections.THREAD_MODEL.getSectionName());
  }

  @Override
  public File getJarFile() throws Exception {
    ISection s = getSection(AlteraSections.JAR_FILE.getSectionName());

    // Each call writes a new temp file.
    return s != null ? bufferToTempFile(s.getPayload(), s.getName().toString()) : null;
  }

  @Override
  public File getJdiFile() throws Exception {
    ISection s = getSection(AlteraSections.JDI_FILE.getSectionName());

    return s != null ? bufferToTempFile(s.getPayload(), s.getName().toString()) : null;
  }

  @Override
  public File getSofFile() throws Exception {
    ISection s = getSection(AlteraSections.SOF_FILE.getSectionName());

    return s != null ? bufferToTempFile(s.getPayload(), s.getName().toString()) : null;
  }

  @Override
  public File getSopcinfoFile() throws Exception {
    ISection s = getSection(AlteraSections.SOPCINFO_FILE.getSectionName());

    return s != null ? bufferToTempFile(s.getPayload(), s.getName().toString()) : null;
  }

  @Override
  public String getStderrDev() throws Exception {
    return getStringSectionValue(AlteraSections.STDERR_DEV.getSectionName());
  }

  @Override
  public String getStdinDev() throws Exception {
    return getStringSectionValue(AlteraSections.STDIN_DEV.getSectionName());
  }

  @Override
  public String getStdoutDev() throws Exception {
    return getStringSectionValue(AlteraSections.STDOUT_DEV.getSectionName());
  }

  @Override
  public Boolean getSimulationEnabled() throws Exception {
    return getBooleanSectionValue(AlteraSections.SIMULATION_ENABLED.getSectionName());
  }

  @Override
  public Boolean getProfilingEnabled() throws Exception {
    return getBooleanSectionValue(AlteraSections.PROFILING_ENABLED.getSectionName());
  }

  @Override
  public String getQuartusProjectDir() throws Exception {
    return getStringSectionValue(AlteraSections.QUARTUS_PROJECT_DIR.getSectionName());
  }

  @Override
  public String getSopcSystemName() throws Exception {
    return getStringSectionValue(AlteraSections.SOPC_SYSTEM_NAME.getSectionName());
  }

  public AbstractBuffer getDocument() {
    return doc;
  }

  @Override
  public List<IRegion> getLoadableRegions() {
	  // Only PROGBITS sections inside PT_LOAD segments are returned; sections of other types, such
	  // as NOBITS, are left out.
	  List<IRegion> regions = new LinkedList<IRegion>();
	  for(ISegment segment : getSegments()){
		  if(segment.getType().equals(IProgramHdr.SegmentType.PT_LOAD)){
			  for(ISection s : segment.getSections()){
				  if(s.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS))
					  regions.add(new LoadableMemoryRegion(this, s));
			  }
		  }
	  }
	  return regions;
  }
}
