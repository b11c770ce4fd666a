/*
 * Collects what the system loader learns about one module. Setters are filled in while the report
 * is read, and the master and slave lists only grow.
 */
package monitor.systeminfo;

import java.util.ArrayList;

/**
 * A module of the hardware system: its name, its address range, whether it is memory, the
 * masters ("cpu/data_master") that reach it and its slave interfaces.
 */
public class SystemComponent {

	private String name;
	private long baseAddress;
	private long addressSpan;
	private long memorySize;
	private boolean addressable;
	private boolean hasMemory;
	/**
	 * Master ids of the form "component/interface", without duplicates, in first-added order.
	 */
	private final ArrayList<String> masterNamesAndInterfaces = new ArrayList<String>();
	private final ArrayList<SystemComponentSlaveInterface> slaveInterfaces = new ArrayList<SystemComponentSlaveInterface>();

	public SystemComponent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getBaseAddress() {
		return baseAddress;
	}

	public void setBaseAddress(long baseAddress) {
		this.baseAddress = baseAddress;
	}

	public long getAddressSpan() {
		return addressSpan;
	}

	public void setAddressSpan(long addressSpan) {
		this.addressSpan = addressSpan;
	}

	public long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(long memorySize) {
		this.memorySize = memorySize;
	}

	public boolean isAddressable() {
		return addressable;
	}

	public void setAddressable() {
		addressable = true;
	}

	public boolean hasMemory() {
		return hasMemory;
	}

	public void setHasMemory() {
		hasMemory = true;
	}

	/**
	 * Returns the live list; callers that add to it directly skip the duplicate check.
	 */
	public ArrayList<String> getMasterNamesAndInterfaces() {
		return masterNamesAndInterfaces;
	}

	public void addMasterNameAndInterface(String masterNameAndInterface) {
		if (!masterNamesAndInterfaces.contains(masterNameAndInterface))
			masterNamesAndInterfaces.add(masterNameAndInterface);
	}

	/** True if a master interface of the named component reaches this component. */
	public boolean isMasteredBy(String masterName) {
		// For "cpu", both "cpu" and "cpu/data_master" match but "cpu2/data_master" does not,
		// because the prefix must end in "/".
		for (String master : masterNamesAndInterfaces)
			if (master.equals(masterName) || master.startsWith(masterName + "/"))
				return true;
		return false;
	}

	public ArrayList<SystemComponentSlaveInterface> getSlaveInterfaces() {
		return slaveInterfaces;
	}

	/**
	 * Names are compared ignoring case; returns null when no interface has that name.
	 */
	public SystemComponentSlaveInterface getComponentSlaveInterface(String slaveInterfaceName) {
		for (SystemComponentSlaveInterface slaveInterface : slaveInterfaces)
			if (slaveInterface.getName().equalsIgnoreCase(slaveInterfaceName))
				return slaveInterface;
		return null;
	}

	/**
	 * Package-private; each SystemComponentSlaveInterface calls this from its constructor, with no
	 * duplicate check.
	 */
	void addSlaveInterface(SystemComponentSlaveInterface slaveInterface) {
		slaveInterfaces.add(slaveInterface);
	}

	@Override
	public String toString() {
		return name;
	}
}
