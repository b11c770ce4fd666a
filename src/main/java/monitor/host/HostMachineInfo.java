package monitor.host;

import java.io.File;
import java.io.IOException;

import monitor.Logger;

/**
 * Contains information about the host machine.
 * 
 */
public class HostMachineInfo {

	/** The jtagd and jtagconfig strings for the various cables. */
	private CachedCableStrings cableStrings;

	/** The root directory of the monitor program. */
	private String monitorProgramRootDir;
	/** The root directory of the Quartus II tools installation. */
	private String quartusRootDir;
	/** The name of the operating system on which the host computer is running. */
	private String osName;
	/** The username of the current user. */
	private String userName;

	/**
	 * Constructs a HostMachineInfo.
	 * @see #stripTrailingSeparator(String)
	 */
	public HostMachineInfo() {
		//Get the root directory of the Monitor program.
		this.monitorProgramRootDir = HostMachineInfo.stripTrailingSeparator(System.getProperty("user.dir"));
		// user.dir is the working directory the JVM was started in, so this root follows the
		// launch directory.
		Logger.debug("Monitor Program RootDir: " + this.monitorProgramRootDir);

		//Get the root directory of the Quartus II installation.
		this.quartusRootDir = HostMachineInfo.stripTrailingSeparator(System.getenv("QUARTUS_ROOTDIR"));
		// QUARTUS_ROOTDIR may be unset; stripTrailingSeparator passes null through, so this field
		// and getQuartusInstallDir can be null.
		Logger.debug("Quartus II RootDir: " + this.quartusRootDir);

		//Get the name of the OS.
		this.osName = System.getProperty("os.name").toLowerCase();
		// Lower-cased so the contains checks in openPDFDocument match names such as "Windows 10"
		// or "Linux".
		Logger.debug("OS Name: " + this.osName);

		//Get the current user name.
		this.userName = System.getProperty("user.name");
		Logger.debug("Username: " + this.userName);

		//Get the cached JTAG cable strings.
		this.cableStrings = new CachedCableStrings();
	}

	/**
	 * Get the cached cable strings.
	 * @return The cached cable strings are returned.
	 */
	public CachedCableStrings getCableStrings() {
		return this.cableStrings;
	}

	/**
	 * Gets the root directory of the monitor program.
	 * @return The root directory of the monitor program is returned.
	 */
	public String getMonitorProgramRootDir() {
		return this.monitorProgramRootDir;
	}

	/**
	 * Gets the root directory of the Quartus II tools installation.
	 * @return The root directory of the Quartus II tools installation is returned.
	 */
	public String getQuartusInstallDir() {
		return this.quartusRootDir;
	}

	/**
	 * Gets the username of the current user.
	 * @return The username of the current user.
	 */
	public String getUsername() {
		return this.userName;
	}
	
	/**
	 * Open a specified PDF document using the host computer's
	 * default PDF application.
	 * 
	 * @param pdfFileName   The filename of the PDF document.
	 * @throws IOException This exception is thrown on failure.
	 */
	public void openPDFDocument(String pdfFileName) throws IOException {
		if (this.osName.contains("windows")) {
			// The array form passes the file name as a single argument, so spaces in the path do
			// not split it.
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", pdfFileName });
		}
		else if (this.osName.contains("linux")) {
			try {
				Runtime.getRuntime().exec(new String[] { "gnome-open", pdfFileName });
			}
			catch (IOException e) {
				// Reached only when gnome-open cannot be started; a viewer that starts and then
				// fails is not detected.
				Runtime.getRuntime().exec(new String[] { "kfmclient", "exec", pdfFileName });
			}
		}
		else {
			// Any OS other than Windows or Linux reports failure here, as an IOException with no
			// message.
			throw new IOException();
		}
	}
	
	/**
	 * Checks a filename to determine if the filename contains a trailing path separator.
	 * If the filename does contain a trailing path separator, the separator is stripped
	 * from the filename. Returns the stripped filename.
	 * 
	 * @param str   A path with a possible trailing path separator.
	 * @return A path with no trailing path separator.
	 */
	public static String stripTrailingSeparator(String str) {
		if (str != null) {
			// Removes only one trailing separator: "/opt/q//" becomes "/opt/q/", and "/" becomes
			// the empty string.
			if (!str.isEmpty() && str.charAt(str.length() - 1) == File.separatorChar) {
				return str.substring(0, str.length() - 1);
			}
		}
		return str;
	}
}
