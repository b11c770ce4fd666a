/*
 * Terminal component that also holds a JTAG hub instance id, which stays -1 until a non-negative
 * value is set.
 */
package monitor.systeminfo;

public class JTAGUARTTerminalComponent extends TerminalComponent {
	private int hubInstanceID = -1;

	public JTAGUARTTerminalComponent(String name) {
		super(name);
	}
	
	public int getHubInstanceID() {
		return hubInstanceID;
	}
	
	public void setHubInstanceID(int hubInstanceID) {
		// Negative arguments are ignored and the previous id is kept, so once set the id can never
		// return to -1.
		if(hubInstanceID >= 0) this.hubInstanceID = hubInstanceID;
	}
}
