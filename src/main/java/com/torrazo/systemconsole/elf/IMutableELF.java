package com.torrazo.systemconsole.elf;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An ELF file whose sections can be added to; the changes are kept in memory until writeTo.
 */
public interface IMutableELF extends IELF {

	public void writeTo(File f) throws IOException;

	public ISection addSection(String name, ByteBuffer payload) throws IOException;

	public List<ISection> addSections(List<String> names, List<ByteBuffer> payloads) throws IOException;

	public void resizeSection(ISection section, int size) throws IOException;
}
