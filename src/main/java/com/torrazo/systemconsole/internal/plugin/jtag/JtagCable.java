package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A JTAG cable under the connections point; its children are the devices on its chain.
 */
public abstract class JtagCable extends SystemNode
{
	protected JtagCable(String name)
	{
		super(name);
		putInterface(JtagCable.class, this);
	}

	public String getCableName()
	{
		return getName();
	}

	/** The board ID read from the cable, or 0 for none. */
	public int getBoardId()
	{
		return 0;
	}

	/** The devices on the chain, in chain order; null if they cannot be read. */
	protected abstract List<JtagDevice> queryDevices() throws Exception;

	/**
	 * Replaces the devices under this cable by a new scan: a device seen before (by name) keeps
	 * its node and takes the new one's IDs, new devices are added and missing ones removed. Runs
	 * in the system event thread.
	 */
	void mergeDevices(List<JtagDevice> scanned)
	{
		List<ISystemNode> removed = new ArrayList<ISystemNode>(getChildren());
		for (JtagDevice device : scanned)
		{
			ISystemNode old = getChildByName(device.getName());
			if (old instanceof JtagDevice && removed.remove(old))
			{
				((JtagDevice) old).mergeFrom(device);
				((JtagDevice) old).refresh();
			}
			else
			{
				addChild(device);
				device.attached();
			}
		}
		if (!removed.isEmpty())
			removeChildren(removed);
	}

}
