package com.torrazo.systemconsole.elf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

/**
 * will provide access to access to the information stored in an ELF file. The ELF file may operate under the ELF32 or
 * ELF64, and regardless of that and of the target architecture the logical format will be the same.
 */
public interface IELF extends IAlteraProgramMetaData {

    /**
     * NOTE: Treat the results as read only.
     * <p/>
     * the loadable regions are the part of the program that you wish to download to target.
     *
     * @return the loadable regions of an executable program.
     */
    public List<IRegion> getLoadableRegions();

    /**
     * the entry address indicates where execution should commence after the loaded data used to create the regions
     * returned in getLoadableRegions has been downloaded.
     *
     * @return the address of the entry point.
     */
    public IAddress getEntryAddress();

    /**
     * The segments of the elf file describe how the different sections can be decomposed into sub regions that can be
     * individually loaded.
     *
     * @return the list of segments
     */
    public List<ISegment> getSegments();

    /**
     * The list of sections stored in this elf file.
     *
     * @return the list of sections.
     */
    public List<ISection> getSections();

    /**
     * Accessing the sections as a map.
     *
     * @param sectionName the name of the section.
     * @return the named section or null if not present.
     */
    public ISection getSection(CharSequence sectionName);

    /**
     * the symbolic information of the contents.
     *
     * @return the symbol table.
     */
    public List<ISymbol> getSymbolTable();

    /**
     * Releases the resources held by this elf structure.
     *
     * @throws IOException if there was an IO Error when closing.
     */
    public void close() throws IOException;

    /**
     * the file this elf structure is loaded from.
     *
     * @return the file of the elf structure.
     */
    public File getFile();

    /**
     * Identify the target endian type.
     *
     * @return the target endian type.
     */
    public ByteOrder getByteOrder();
}
