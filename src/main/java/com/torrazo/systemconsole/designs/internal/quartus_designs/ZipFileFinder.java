/*
 * Lists the non-directory entry names of a zip archive once at construction and then answers file
 * listings from that list. openFile reopens the archive for each call and copies one entry into
 * memory. The constructor also searches the .sof entries in archive order and takes the properties
 * of the first one that LoadedSofFile.read accepts, reading it without its configuration data.
 * Read failures during that search become warnings instead of exceptions, and the names list must
 * be filled before the search because listFiles reads it.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.designs.internal.sof.LoadedSofFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds a design's files inside a zip archive, such as one written by
 * design_extract_debug_files. The properties of a .sof in the archive are read at construction.
 */
class ZipFileFinder implements IFileFinder {
    private final File zipFile;
    /**
     * Entry paths exactly as stored in the archive, filled only in the constructor, so entries
     * added to the archive later are not seen.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();
    /**
     * Stays null when no entry is accepted as a sof; getSofProperties passes that null on.
     */
    private Map<SofProperty, Object> sofProperties;

    ZipFileFinder(File zipFile) throws IOException {
        this.zipFile = zipFile;
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        }
        // The recursive flag has no effect in listFiles, so .sof entries in any folder of the
        // archive are tried.
        for (File sof : listFiles(".sof", true)) {
            try {
                LoadedSofFile loaded = LoadedSofFile.read(openFile(sof), true);
                // A null result means the entry is not a sof, so the next one is tried; the first
                // accepted entry ends the search.
                if (loaded != null) {
                    sofProperties = loaded.getSofProperties();
                    break;
                }
            } catch (IOException e) {
                // A failing entry is recorded and the search goes on, so the constructor throws
                // only when the archive itself cannot be listed.
                warnings.add(String.format("Cannot read %s in %s: %s", sof, zipFile.getName(), e.getMessage()));
            }
        }
    }

    List<String> getWarnings() {
        return warnings;
    }

    @Override
    public File getProjectId() {
        return zipFile;
    }

    @Override
    public List<File> listFiles(String extension, boolean recursive) {
        List<File> files = new ArrayList<File>();
        for (String name : names) {
            // Only the entry name is lowercased, so "out/Top.SOF" matches ".sof", but an extension
            // passed as ".SOF" matches nothing.
            if (name.toLowerCase().endsWith(extension)) {
                files.add(new File(name));
            }
        }
        return files;
    }

    /**
     * The entry stays readable after the archive is closed, as it is read into memory.
     */
    @Override
    public InputStream openFile(File path) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            // Backslashes become '/' so that a File whose path uses '\' separators still names the
            // stored entry.
            ZipEntry entry = zip.getEntry(path.getPath().replace('\\', '/'));
            if (entry == null) {
                throw new FileNotFoundException(path + " is not in " + zipFile);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }

    @Override
    public Map<SofProperty, Object> getSofProperties() {
        // A read-only view over the stored properties, or null when no sof was found.
        return sofProperties == null ? null : Collections.unmodifiableMap(sofProperties);
    }
}
