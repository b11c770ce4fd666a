package monitor.systeminfo;

/**
 * The system ID peripheral, holding the ID and time stamp the hardware was generated with.
 */
public class SystemIDComponent extends SystemComponent {

	private String id;
	private String timestamp;

	public SystemIDComponent(String name) {
		super(name);
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
