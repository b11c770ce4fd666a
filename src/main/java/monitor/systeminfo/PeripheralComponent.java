package monitor.systeminfo;

/**
 * Any other component of the system.
 */
public class PeripheralComponent extends SystemComponent {

	public PeripheralComponent(String name) {
		super(name);
	}
}
