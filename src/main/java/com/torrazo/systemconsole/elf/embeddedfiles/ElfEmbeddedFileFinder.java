/*
 * Exposes an ELF object's embedded files through the file-finder interface: the project directory
 * and id are both the ELF's own file, a listing yields the JDI or SOPC info file matching the
 * requested extension, and files open straight from disk.
 */
package com.torrazo.systemconsole.elf.embeddedfiles;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.elf.IELF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ElfEmbeddedFileFinder implements IFileFinder {
	private IELF elf;

	public ElfEmbeddedFileFinder(IELF elf) {
		this.elf = elf;
	}

	public File getProjectDir() {
		return elf.getFile();
	}

	@Override
	public File getProjectId() {
		return getProjectDir();
	}

	@Override
	public List<File> listFiles(String extension, boolean recursive) {
		// The recursive flag has no effect here.
		return listFiles(extension);
	}

	@Override
	public Map<SofProperty, Object> getSofProperties() {
		return Collections.emptyMap();
	}

	/**
	 * Matching ignores case but needs the leading dot, so ".JDI" returns the JDI file while "jdi"
	 * returns an empty list. A null extension or a failing getter is caught, and whatever was
	 * collected is returned.
	 */
	public List<File> listFiles(String ext) {
		List<File> result = new ArrayList<File>();
		try {
			if (ext.equalsIgnoreCase(".jdi")) {
				if (elf.getJdiFile() != null) {
					result.add(elf.getJdiFile());
				}
			}
			if (ext.equalsIgnoreCase(".sopcinfo")) {
				if (elf.getSopcinfoFile() != null) {
					result.add(elf.getSopcinfoFile());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public InputStream openFile(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

}
