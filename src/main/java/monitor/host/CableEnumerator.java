package monitor.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;

/**
 * An enumerator for JTAG cables.
 * 
 */
public class CableEnumerator implements Enumeration<String> {

	/** The list of cables discovered during enumeration. */
	private Vector<String>                       cables;
	/** An enumeration of {@code cables}. */
	private Enumeration<String>                  cablesEnumeration;
	/** Indicates if an error has occurred during the cable enumeration process. */
	private boolean                              error;
	
	/** The name of the command to run to get the list of cables. */
	private final String JTAGCONFIG_COMMAND = Globals.gHost.getQuartusInstallDir() + File.separator + "bin" + File.separator + "jtagconfig --enum";
	
	/**
	 * Constructs a cable enumerator.
	 */
	public CableEnumerator() {
		// Cleared before enumerating, so only a failure inside enumCables can mark this enumerator
		// invalid.
		this.error = false;
		this.enumCables();
	}
	
	/**
	 * Determines if the enumerator is valid.
	 * @return This function returns {@code true} if this enumerator is valid, or {@code false} otherwise.
	 */
	public boolean isValid() {
		return !this.error;
	}
	
	/**
	 * Determines if there are more cables to be discovered.
	 * @return This function returns {@code true} if there is more to enumerate, {@code false} otherwise.
	 */
	@Override
	public boolean hasMoreElements() {
		// Never null here: enumCables assigns cablesEnumeration after its try block, even when
		// jtagconfig fails.
		return this.cablesEnumeration.hasMoreElements();
		
	}

	/**
	 * Gets the next cable in the enumeration.
	 * @return The next cable is returned.
	 */
	@Override
	public String nextElement() {
		return this.cablesEnumeration.nextElement();
	}
	
	/**
	 * Get all the cables discovered by this enumerator.
	 * @return This function returns a {@code String[]} containing all the cables discovered by this enumerator.
	 */
	public String[] toArray() {
		// Returns every cable found, however far nextElement has already advanced.
		return this.cables.toArray(new String[this.cables.size()]);
	}

	/**
	 * Method to actually enumerate the cables.
	 */
	private void enumCables() {
		Runtime rt = Runtime.getRuntime();
		
		this.cables = new Vector<String>();
		
		Process jtagconfig = null;
		try {
			jtagconfig = rt.exec(JTAGCONFIG_COMMAND);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(jtagconfig.getInputStream()));
			
			String line;
			// The whole line must match, so indented or unnumbered lines are skipped; "2) Cable A"
			// yields "Cable A".
			Pattern cablePattern = Pattern.compile("\\d+\\) (.+)");
			
			while ((line = in.readLine()) != null) {
				Matcher m = cablePattern.matcher(line);
				
				if (m.matches()) {
					this.cables.add(m.group(1));
				}
			}
		}
		catch (Exception e) {
			// Cables read before the failure stay in the list, and isValid now returns false.
			Logger.error("ERROR: Error enumerating JTAG cables. (" + e + ")");
			this.error = true;
		}
		finally {
			if (jtagconfig != null) {
				try {
					jtagconfig.getOutputStream().close();
					jtagconfig.getInputStream().close();
					jtagconfig.getErrorStream().close();
				}
				catch (Exception e) {
					// Nothing more to release here; the process is destroyed below.
				}
				jtagconfig.destroy();
			}
		}
		
		// Built after the try block so an empty or partial list can still be enumerated.
		this.cablesEnumeration = this.cables.elements();
	}
}
