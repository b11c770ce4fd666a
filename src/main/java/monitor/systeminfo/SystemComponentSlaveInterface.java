/*
 * Describes one slave port of a component with its own base address, span, memory size and
 * reaching masters. The constructor registers the new object with its component, so every
 * construction adds one more interface, even for a repeated name.
 */
package monitor.systeminfo;

import java.util.ArrayList;

/**
 * One slave interface of a component with its own address range; it adds itself to the component.
 * Its full name is "component/interface".
 */
public class SystemComponentSlaveInterface {

	private final String name;
	private final SystemComponent component;
	private long baseAddress;
	private long addressSpan;
	private long memorySize;
	private final ArrayList<String> masterNamesAndInterfaces = new ArrayList<String>();

	public SystemComponentSlaveInterface(String name, SystemComponent component) {
		this.name = name;
		this.component = component;
		component.addSlaveInterface(this);
	}

	public String getName() {
		return name;
	}

	/**
	 * For slave "s1" of component "sdram" this gives "sdram/s1", using the component's current
	 * name.
	 */
	public String getFullName() {
		return component.getName() + "/" + name;
	}

	public SystemComponent getComponent() {
		return component;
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

	public ArrayList<String> getMasterNamesAndInterfaces() {
		return masterNamesAndInterfaces;
	}

	/**
	 * Keeps each master id once, in first-added order.
	 */
	public void addMasterNameAndInterface(String masterNameAndInterface) {
		if (!masterNamesAndInterfaces.contains(masterNameAndInterface))
			masterNamesAndInterfaces.add(masterNameAndInterface);
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
