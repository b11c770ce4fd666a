package monitor.misc;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * A file extension filter.<br>
 * <br>
 * Filters files based on their extension.
 *
 */
public class FileExtensionFilter extends FileFilter implements FilenameFilter {

	/** The file extensions. */
	private final String[]   fileExts;
	/** The description of the filter. */
	private final String     desc;
	
	/**
	 * Constructs a filter.
	 * @param desc     The filter description.
	 * @param fileExts The list of file extensions, without any preceding '.'
	 */
	public FileExtensionFilter(String desc, String... fileExts) {
		// Keeps the caller's array rather than a copy, so the lower-casing below also changes the
		// caller's array.
		this.fileExts = fileExts;
		this.desc = desc;
		
		// Store all extensions in lower case.
		for (int i = 0; i < fileExts.length; i++)
			fileExts[i] = fileExts[i].toLowerCase();
	}
	
	/**
	 * Tests the given file for acceptance by the filter.
	 * @param dir  The directory in which the file resides.
	 * @param name The name of the file, without the path.
	 * @return {@code true} if the file is acceptable, {@code false} otherwise.
	 */
	@Override
	public boolean accept(File dir, String name) {
		// Delegates so the java.io and Swing filters share the same rules, including letting
		// directories through.
		return this.accept(new File(dir, name));
	}
	
	/**
	 * Tests the given file for acceptance by the filter.
	 * @param file The file.
	 * @return {@code true} if the file is acceptable, {@code false} otherwise.
	 */
	@Override
	public boolean accept(File file) {
		// Allow directories through so they can be traversed.
		if (file.isDirectory())
			return true;
		
		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');
		// With no dot, dotIndex + 1 is 0 and the whole name is taken; the dotIndex check below
		// rejects it. "a.tar.gz" tests "gz".
		String extToTest = name.substring(dotIndex + 1).toLowerCase();
		
		return (dotIndex != -1) && testExtension(extToTest);
	}
	
	/**
	 * Test the given extension against the filter's list of extensions.
	 * @param ext  The extension to test.
	 * @return {@code true} if the extension is found; {@code false} otherwise.
	 */
	private boolean testExtension(String ext) {
		for (int i = 0; i < this.fileExts.length; i++) {
			// The comparison ignores case, so "PDF" matches "pdf".
			if (ext.equalsIgnoreCase(this.fileExts[i]))
				return true;
		}
		
		return false;
	}

	/**
	 * Get the description of this filter.
	 * @return The description string is returned.
	 */
	@Override
	public String getDescription() {
		return this.desc;
	}

	/**
	 * Gets the file extensions filtered by this filter.
	 * @return The file extensions filtered by this filter.
	 */
	public String[] getFileExtensions() {
		// Returns the stored array itself; changes made by the caller alter what this filter
		// accepts.
		return fileExts;
	}
}
