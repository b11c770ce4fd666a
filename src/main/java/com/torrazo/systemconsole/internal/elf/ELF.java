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
 * This class imposes read-write structure on an ELF file and provides access to
 * the components of the file. This class is a tool that allows for consistent
 * file updates with several sections being updated in synchronism. When the
 * ELF-related read-write operations are complete, the object must be closed to
 * release the file.
 * 
 * This class supports updating the binary image file with additional data for
 * use by the runtime or other software using the new data as a section. The
 * class guarantees only the updated file will be written back to disk and the
 * changes will be consistent. No parts of the file not added to in the
 * addSections method will be available to be modified and they are guaranteed
 * to be preserved.
 */
public class ELF implements IMutableELF {
	/**
	 * Both sections must be present for a symbol table to be built.
	 */
	static final String SYMTAB_SECTION_NAME = ".symtab";
	static final String STRTAB_SECTION_NAME = ".strtab";

	private File f;
	private File jarFile;
	private File jdiFile;
	private File sofFile;
	private File sopcinfoFile;
	private File tempDir;
	private AbstractBuffer doc;
	private Identification ident;
	private ProgramHeaderTable segments;
	private SymbolTable symtab;
	private SectionHeaderTable sectionHeaders;
	private StringTable names;

	@Override
	public List<IRegion> getLoadableRegions() {
		// Only PROGBITS sections inside PT_LOAD segments count. A section listed by two loadable
		// segments is added twice.
		List<IRegion> regions = new LinkedList<>();
		for (ISegment segment : getSegments()) {
			if (segment.getType().equals(IProgramHdr.SegmentType.PT_LOAD)) {
				for (ISection s : segment.getSections()) {
					if (s.getSectionType().equals(
							ISectionHdr.SectionType.SHT_PROGBITS)) {
						regions.add(new LoadableMemoryRegion(this, s));
					}
				}
			}
		}
		return regions;
	}


	/**
	 * @param f
	 * @return true if the given file is an ELF file
	 * @throws IOException
	 */
	public static boolean isELF(File f) throws IOException {
		// A missing file or a malformed header surfaces as IllegalArgumentException. The
		// constructor has already closed the buffer in that case.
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
	public void writeTo(File f) throws IOException {
		doc.writeTo(f);
	}

	/**
	 * Step order matters. The identification fixes byte order and class, and the factory depends
	 * on both. The section list must exist before the program header table maps sections to
	 * segments.
	 */
	ELF(File f, AbstractBuffer doc) throws IOException, IllegalArgumentException {
		this.f = f;
		if (!f.exists()) {
			throw new IllegalArgumentException("File doesn't exist");
		}
		try {
			this.doc = doc;
			// Reads only the first 16 bytes, the ELF e_ident block.
			ident = createIdentification(doc);
			// Determine the byte order
			ByteOrder order = (ident.getEI_DATA() == Identification.EI_DATA.ELFDATA2LSB) ? ByteOrder.LITTLE_ENDIAN
					: ByteOrder.BIG_ENDIAN;
			// Every later multi-byte read from the document uses this order, so it must be set
			// before the header is parsed.
			doc.setByteOrder(order);
			// createFactory reads ident, so ident must be assigned first.
			factory = createFactory(doc);
			hdr = factory.getHeader();
			// The composite region spans the whole file as it is at open time.
			regions = new CompositeRegion<Region>(doc, 0, doc.getLength());
			sectionHeaders = new SectionHeaderTable(factory);
			createSections();

			segments = new ProgramHeaderTable(factory, sections);

			Section syms = getSection(SYMTAB_SECTION_NAME);
			Section strs = getSection(STRTAB_SECTION_NAME);
			// Without both sections, symtab stays null and getSymbolTable returns an empty list.
			if (syms != null && strs != null) {
				StringTable strtab = new StringTable(strs);
				symtab = new SymbolTable(factory, syms, strtab);
			}

			List<Region> regionList = new LinkedList<Region>();
			regionList.add(factory.getHeader());
			regionList.add(sectionHeaders);
			regionList.add(segments);

			// Starts at 1 because section header 0 is the ELF null entry with no file content.
			for (int i = 1; i < sections.size(); i++) {
				regionList.add(sections.get(i));
			}

			if (symtab != null) {
				// The parsed symbol table replaces the plain .symtab section so those bytes are
				// covered by one region only.
				regionList.set(regionList.indexOf(syms), symtab);
			}
			regions.addRegions(regionList);
			doc.setRoot(regions);
		} catch (IOException e) {
			close();
			throw e;
		} catch (RuntimeException e) {
			// The document is released before the parse error propagates.
			close();
			throw e;
		}
	}

	@Override
	public ByteOrder getByteOrder() {
		return factory.getByteOrder();
	}

	@Override
	public IAddress getEntryAddress() {
		return getHeader().getEntryAddress();
	}

	@Override
	public List<ISegment> getSegments() {
		return segments.getSegments();
	}

	@Override
	public List<ISection> getSections() {
		// A copy, so callers cannot alter the internal section list.
		return new ArrayList<ISection>(sections);
	}

	@Override
	public List<ISymbol> getSymbolTable() {
		List<ISymbol> stab = Collections.emptyList();
		if (symtab != null) {
			stab = new ArrayList<ISymbol>(symtab.getElements());
		}
		return stab;
	}

	/**
	 * Factory method to create an ElfFactory instance. The method can be
	 * overridden to provide an alternative implementation.
	 * 
	 * @param fio
	 * @return factory instance
	 */
	protected ElfFactory createFactory(IBufferDocument fio) throws IOException {
		// Any class other than ELFCLASS32 is treated as 64-bit.
		return getIdentification().getEI_CLASS() == Identification.EI_CLASS.ELFCLASS32 ? new ElfFactory32(
				fio) : new ElfFactory64(fio);
	}

	@Override
	public void close() throws IOException {
		doc.close();
		// After close the document reference is null, so no further reads or writes are possible.
		doc = null;
	}

	@Override
	public File getFile() {
		return f;
	}

	/**
	 * Create an Identification object. The method can be overridden to provide
	 * an alternative implementation.
	 * 
	 * @param fio
	 * @return identification
	 * @throws IOException
	 */
	protected Identification createIdentification(IBufferDocument fio)
			throws IOException {
		ByteBuffer buff = fio.getBuffer(0, 16);
		return new Identification(buff);
	}

	/**
	 * Return the Identification data from the ELF file
	 * 
	 * @return identification
	 */
	public Identification getIdentification() {
		return ident;
	}

	/**
	 * Return the Header from the ELF file
	 * 
	 * @return header
	 */
	public Header getHeader() {
		return hdr;
	}

	/**
	 * Return a list of regions into which the file document is divided
	 * 
	 * @return list of regions of the document
	 */
	public List<com.torrazo.systemconsole.internal.elf.buffer.IRegion> getRegions() {
		return new ArrayList<com.torrazo.systemconsole.internal.elf.buffer.IRegion>(
				regions.getElements());
	}

	@Override
	public ISection addSection(String name, ByteBuffer payload)
			throws IOException {
		List<ISection> added = addSections(
				Collections.singletonList(name),
				Collections.singletonList(payload));
		return added.get(0);
	}

	@Override
	public List<ISection> addSections(List<String> names,
			List<ByteBuffer> payloads) throws IOException {

		// Checked before any header, name or byte is added, so a mismatch leaves the file
		// untouched.
		if (names.size() != payloads.size()) {
			throw new IllegalArgumentException(
					"Number of section names must match the number of payloads");
		}

		// Headers and name strings for all new sections are reserved before any payload is
		// appended.
		List<SectionHeader> hdrs = sectionHeaders.addHeaders(names.size());
		List<Integer> nameOffsets = this.names.addStrings(names);

		List<Section> sects = new ArrayList<Section>(hdrs.size());

		for (int i = 0; i < hdrs.size(); i++) {
			SectionHeader hdr = hdrs.get(i);
			ByteBuffer buff = payloads.get(i);
			// Each payload goes at the current end of the document. With a 4096-byte file and
			// payloads of 100 and 50 bytes, the offsets are 4096 and 4196.
			long offs = doc.getLength();
			int len = buff.remaining();

			hdr.setSectionFileOffset(offs);
			hdr.setSectionSize(len);
			hdr.setSectionNameOffset(nameOffsets.get(i));
			// Alignment 1 allows the unpadded end-of-file offset above.
			hdr.setSectionAlignment(1);
			hdr.setEntrySize(0);
			hdr.setSectionFlags(0);
			hdr.setSectionInfo(0);
			hdr.setSectionType(ISectionHdr.SectionType.SHT_PROGBITS);

			Section s = factory.createSection(hdr);
			String nm = names.get(i);
			// The name is set directly because the name table was already extended above.
			s.setName(nm);

			sects.add(s);
			sections.add(s);
			regions.addRegions(Collections.<Region> singletonList(s));
			sectionMap.put(nm, s);

			// Modify document where the new object belongs.
			doc.replace(doc.getLength(), 0, buff);
		}
		return new ArrayList<ISection>(sects);
	}

	@Override
	public void resizeSection(ISection section, int size) throws IOException {
	}

	@Override
	public Section getSection(CharSequence name) {
		return sectionMap.get(name);
	}

	protected void createSections() throws IOException {
		List<SectionHeader> hdrs = sectionHeaders.getElements();
		sections = new ArrayList<Section>(hdrs.size());

		for (SectionHeader shdr : hdrs) {
			Section s = factory.createSection(shdr);
			sections.add(s);
		}

		// Now, create the section name table
		int nmIdx = factory.getHeader().getSectionNameStringTableIndex();
		// The header's string table index selects which section holds the section names.
		Section strtab = sections.get(nmIdx);
		names = new StringTable(strtab);

		sectionMap = new HashMap<CharSequence, Section>(sections.size());
		for (Section s : sections) {
			// If two sections share a name, the later one replaces the earlier in the map.
			CharSequence name = names.getName(s.getSectionNameOffset());
			s.setName(name);
			sectionMap.put(name, s);
		}
	}

	protected String bufferToString(ByteBuffer b) {
		// A null buffer gives "". Otherwise the buffer is consumed and decoded with the platform
		// default charset.
		String name = "";
		if (b != null) {
			byte[] ba = new byte[b.remaining()];
			b.get(ba);
			name = new String(ba);
		}
		return name;
	}

	protected File bufferToTempFile(ByteBuffer buff, String suffix)
			throws Exception {

		// Created once per ELF object. A unique temp file name is reserved, then deleted and
		// reused with ".dir" appended as a directory.
		if (tempDir == null) {
			// Generate a temporary directory
			File tempFile = File.createTempFile(f.getName(), "");
			tempFile.delete();
			tempDir = new File(tempFile.getPath() + ".dir");

			if (!tempDir.mkdir()) {
				tempDir = null;
				throw new IOException("Unable to create a temporary directory");
			}
			// Files registered later are deleted first at exit, since deleteOnExit runs in reverse
			// order. That leaves the directory empty so it can be removed too.
			tempDir.deleteOnExit();
		}

		String sopcSystemName = getSopcSystemName();
		// Falls back to the ELF file's own name when the system name section is absent.
		if (sopcSystemName == null) {
			sopcSystemName = f.getName();
		}

		// Create a temporary file in the temp dir with the payload
		File tmpFile = new File(tempDir.getPath(),
				sopcSystemName.concat(suffix));
		// The name comes from section data. A name that resolves outside the temp directory, for
		// example through "..", is refused.
		if (!isInsideDirectory(tempDir, tmpFile)) {
			throw new IOException("Invalid temporary file name: "
					+ sopcSystemName.concat(suffix));
		}
		tmpFile.deleteOnExit();

		FileOutputStream out = new FileOutputStream(tmpFile);
		FileChannel fc = out.getChannel();
		fc.write(buff);
		fc.force(false);
		fc.close();
		out.close();

		return tmpFile;
	}

	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		// The trailing separator stops a sibling such as "x.dir2" from matching the prefix
		// "x.dir".
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	protected String getStringSectionValue(String name) throws IOException {

		ISection s = getSection(name);
		if (s != null) {
			// Section payload is the string value
			ByteBuffer b = s.getPayload();

			// Convert buffer to a string
			byte[] ba = new byte[b.remaining()];
			b.get(ba);
			// Decoded with the platform default charset.
			return new String(ba);
		}

		// No section found
		return null;
	}

	protected Boolean getBooleanSectionValue(String name) throws IOException {

		ISection s = getSection(name);
		if (s != null) {
			// Section payload is a single byte
			ByteBuffer b = s.getPayload();
			// Only the first byte is read, and any non-zero byte means true. An empty payload
			// throws BufferUnderflowException.
			byte v = b.get();
			return (v == 0) ? Boolean.FALSE : Boolean.TRUE;
		}

		// No section found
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
		return getStringSectionValue(AlteraSections.THREAD_MODEL
				.getSectionName());
	}

	@Override
	public File getJarFile() throws Exception {
		// The extracted file is cached. A missing section is not cached, so it is looked up again
		// on each call.
		if (jarFile == null) {
			ISection s = getSection(AlteraSections.JAR_FILE.getSectionName());
			// The section name is used as the file suffix, giving the system name followed by the
			// section name.
			jarFile = (s != null) ? bufferToTempFile(s.getPayload(), s
					.getName().toString()) : null;
		}
		return jarFile;
	}

	@Override
	public File getJdiFile() throws Exception {
		if (jdiFile == null) {
			ISection s = getSection(AlteraSections.JDI_FILE.getSectionName());
			jdiFile = (s != null) ? bufferToTempFile(s.getPayload(), s
					.getName().toString()) : null;
		}
		return jdiFile;
	}

	@Override
	public File getSofFile() throws Exception {
		if (sofFile == null) {
			ISection s = getSection(AlteraSections.SOF_FILE.getSectionName());
			sofFile = (s != null) ? bufferToTempFile(s.getPayload(), s
					.getName().toString()) : null;
		}
		return sofFile;
	}

	@Override
	public File getSopcinfoFile() throws Exception {
		if (sopcinfoFile == null) {
			ISection s = getSection(AlteraSections.SOPCINFO_FILE
					.getSectionName());
			sopcinfoFile = (s != null) ? bufferToTempFile(s.getPayload(), s
					.getName().toString()) : null;
		}
		return sopcinfoFile;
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
		return getBooleanSectionValue(AlteraSections.SIMULATION_ENABLED
				.getSectionName());
	}

	@Override
	public Boolean getProfilingEnabled() throws Exception {
		return getBooleanSectionValue(AlteraSections.PROFILING_ENABLED
				.getSectionName());
	}

	@Override
	public String getQuartusProjectDir() throws Exception {
		return getStringSectionValue(AlteraSections.QUARTUS_PROJECT_DIR
				.getSectionName());
	}

	@Override
	public String getSopcSystemName() throws Exception {
		return getStringSectionValue(AlteraSections.SOPC_SYSTEM_NAME
				.getSectionName());
	}

	public AbstractBuffer getDocument() {
		return doc;
	}

	private Map<CharSequence, Section> sectionMap = null;
	private List<Section> sections = null;
	private CompositeRegion<Region> regions;

	private Header hdr;
	private ElfFactory factory;

}
