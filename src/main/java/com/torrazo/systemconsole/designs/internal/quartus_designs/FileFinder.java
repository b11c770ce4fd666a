/*
 * Finds project files on disk, given a project directory and optional settings (qsf) and jdi
 * files. listFiles gathers files with a given extension from an ordered set of search directories
 * built on first use: the output directory named in the settings file comes first, then the
 * project directory. When only one file is wanted, it prefers the one whose stem matches the
 * project file. loadSettings turns global assignment lines from the settings file into a map, and
 * that map is how the output directory is found. getProjectId returns the most specific of the
 * three inputs as the project's identity.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileFinder implements IFileFinder {
    @Override
    public File getProjectId() {
        // Priority is jdi file, then settings file, then directory; the result is null only if all
        // three were null.
        if (jdiFile != null)
            return jdiFile;
        if (qsfFile != null)
            return qsfFile;
        return quartusDir;
    }

    FileFinder(File quartusDir) {
        this(quartusDir, null, null);
    }

    FileFinder(File quartusDir, File qsfFile, File jdiFile) {
        this.quartusDir = quartusDir;
        this.qsfFile = qsfFile;
        this.jdiFile = jdiFile;
    }

    /**
     * Runs once: a non-null dirs is the cache marker, so the settings file is not re-read later.
     * With no quartusDir the set stays empty and listFiles finds nothing unless the jdi shortcut
     * applies.
     */
    private void findPossibleDirs() {
        if (dirs != null) return;

        dirs = new LinkedHashSet<File>();

        if (quartusDir == null) return;

        if (qsfFile != null) {
            File buildDir = findProjectOutputDirectory();

            if (buildDir != null) {
                dirs.add(buildDir);
            }
        }

        dirs.add(quartusDir);
    }

    /**
     * Example: a setting PROJECT_OUTPUT_DIRECTORY of output_files resolves to
     * quartusDir/output_files. A missing or empty value gives null, and the project directory
     * alone is then searched.
     */
    File findProjectOutputDirectory() {
        Map<String, String> settings = loadSettings(qsfFile);
        final String pod = "PROJECT_OUTPUT_DIRECTORY";
        String outputDir = settings.get(pod);
        if (outputDir != null && outputDir.length() > 0) {
            // Output directory is relative to the quartus project
            return new File(quartusDir, outputDir);
        }

        return null;
    }

    /**
     * The settings file must not be null. A missing file gives an empty map, and a read error
     * keeps whatever lines were parsed before it. A name that repeats keeps the last value, and
     * the map keeps the order in which names first appeared.
     */
    static Map<String, String> loadSettings(File qsfFile) {
        if (!qsfFile.exists()) {
            return Collections.emptyMap();
        }

        Map<String, String> settings = new LinkedHashMap<String, String>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(qsfFile)));
            // The whole line must fit the pattern, so leading whitespace stops a match. Example:
            // set_global_assignment -name PROJECT_OUTPUT_DIRECTORY output_files gives key
            // PROJECT_OUTPUT_DIRECTORY and value output_files.
            final String patternString = "set_global_assignment -name (\\S+) (.+)";
            Pattern pattern = Pattern.compile(patternString);

            String line;

            while ((line = reader.readLine()) != null) {
                final Matcher matcher = pattern.matcher(line);

                if (!matcher.matches())
                    continue;

                String value = matcher.group(2);

                // Strip leading and trailing quotes
                if (value.charAt(0) == '"')
                    value = value.substring(1, value.length() - 1);

                // The value is taken as-is apart from quote stripping, so any text after it on the
                // line stays part of the value.
                settings.put(matcher.group(1), value);
            }
        } catch (IOException e) {
            // Failure to read settings is unfortunate but nonfatal
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }

        return settings;
    }

    /**
     * ext must include the dot and be lower case, because the filter lowercases only the file
     * names. Files from the output directory come before those from the project directory. A given
     * jdi file short-circuits the search for .jdi.
     */
    public List<File> listFiles(String ext, boolean singleton) {
        if (".jdi".equals(ext) && jdiFile!=null)
            return Collections.singletonList(jdiFile);

        List<File> allFiles = new ArrayList<File>();
        FileFilter filter = new ExtensionFileFilter(ext);
        findPossibleDirs();

        for (File dir : dirs) {
            File[] files = dir.listFiles(filter);

            if (files != null) {
                allFiles.addAll(Arrays.asList(files));
            }
        }

        // The settings file wins over the jdi file as the source of the stem. Example: top.qsf
        // with ext .sof expects top.sof, compared case-sensitively; if there is no such file,
        // every match is returned instead of one.
        final File baseFile = (qsfFile != null) ? qsfFile : jdiFile;

        if (singleton && baseFile != null) {
            // Search for a file with this extension and the same stem as the project file
            String baseLeaf = baseFile.getName().replaceFirst("\\.\\w+$", "");
            String expect = baseLeaf + ext;

            for (File file : allFiles) {
                if (expect.equals(file.getName())) {
                    return Collections.singletonList(file);
                }
            }
        }

        return allFiles;
    }

    public InputStream openFile(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    private final File quartusDir;
    private final File qsfFile;
    private final File jdiFile;

    private Set<File> dirs;

    /**
     * The match is case-insensitive on the file name only: with ext .sof, TOP.SOF is accepted, but
     * an ext of .SOF accepts nothing.
     */
    static class ExtensionFileFilter implements FileFilter {
        public ExtensionFileFilter(String ext) {
            this.ext = ext;
        }

        public boolean accept(File pathname) {
            return pathname.getName().toLowerCase().endsWith(ext);
        }

        private final String ext;
    }

	/**
	 * Returns null rather than an empty map, so callers must treat null as having no properties.
	 */
	@Override
	public Map<IFileFinder.SofProperty, Object> getSofProperties() {
		// No SOF properties are available here, return null
		return null;
	}
}
