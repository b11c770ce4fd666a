package monitor.project;

/**
 * A class that represents the current project.<br>
 * <br>
 * This class owns the architecture handler and maintains information that is
 * not specific to the architecture, but must be accessed by the GUI.<br>
 * 
 * 
 */
public class Project {
	
	/** The architecture handler for an architecture. */
	private Architecture arch;
	/** Indicates if the project has been changed. */
	private boolean              changed;
	/** Indicates if the project is a sample system or not. */
	private boolean              isSampleSystem;

	/**
	 * Constructs a project.
	 */
	public Project() {
	}
	
	/**
	 * Initializes the project.
	 * @param args  Arguments passed to the program.
	 * @return {@code true} on success, {@code false} otherwise.
	 */
	public boolean init(String[] args) {
		// Does no work and ignores args, so it always reports success.
		return true;
	}
	
	/**
	 * Checks if this system is a sample system.
	 * @return This function returns {@code true} if the system
	 * is a sample system, {@code false} otherwise.
	 */
	public boolean isSampleSystem() {
		// False until setIsSampleSystem is called, which is the default for a boolean field.
		return this.isSampleSystem;
	}
	
	/**
	 * Specifies that this is a sample system.
	 * @param isSample {@code true} if this is a sample system,
	 * or {@code false} otherwise.
	 */
	public void setIsSampleSystem(boolean isSample) {
		this.isSampleSystem = isSample;
	}
}
