package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

public class PersistentData {

	/**
	 * Keys carry the host user name as a prefix, so each user keeps separate values in one shared
	 * file.
	 */
	public void set(String name, String value) {
		persistentData.put(Globals.gHost.getUsername() + "-" + name, value);
	}

	public String get(String name) {
		return (String)persistentData.get(Globals.gHost.getUsername() + "-" + name);
	}

	/**
	 * Nothing is saved if init never located a file; open and write errors are silently dropped.
	 */
	public void store() {
		if (persistentDataFile == null)
			return;

		FileOutputStream out;
		try {
			out = new FileOutputStream(persistentDataFile);
		} catch (FileNotFoundException e) {
			return;
		}

		try {
			persistentData.storeToXML(out, null);
		} catch (IOException e) { // ignore I/O errors
		} finally {
			try { out.close(); } catch (IOException e) {} // ignore I/O errors
		}

	}

	/**
	 * Always returns true: a missing or unreadable file only means settings start empty.
	 */
	protected static boolean init() {

		// Find persistent data file
		URI persistentDataURI;
		try {
			persistentDataURI = PersistentData.class.getProtectionDomain().getCodeSource().getLocation().toURI();
		} catch (URISyntaxException e) {
			return true; // not fatal, persistent data is simply not loaded
		}
		persistentDataFile = new File(persistentDataURI);
		String fileName;
		try {
			fileName = persistentDataFile.getCanonicalPath();
		} catch (IOException e) {
			persistentDataFile = null;
			return true; // I/O error, not a fatal problem - just skipping this functionality
		}
		// From a jar, the location names the jar itself, so keep only its directory, e.g.
		// /opt/m/monitor.jar becomes /opt/m/.
		if (fileName.endsWith(".jar")) {
			fileName = fileName.substring(0, fileName.lastIndexOf(File.separatorChar)+1);
		}
		persistentDataFile = new File(fileName + File.separator + "monitor.properties");

		Logger.debug("Reading presistent data from file: " + persistentDataFile.toString());

		// Load file
		FileInputStream in;
		try {
			in = new FileInputStream(persistentDataFile);
		} catch (FileNotFoundException e) {
			return true; // Error reading the file, just do nothing
		}

		// Import properties data from the file into the properties data structure
		try {
			persistentData.loadFromXML(in);
		} catch (IOException e) {
			return true; // I/O error, just ignore
		} finally {
			try { in.close(); } catch (IOException e) {} // ignore I/O errors
		}

		return true;
	}

	private static File persistentDataFile;
	private static final Properties persistentData = new Properties();

}
