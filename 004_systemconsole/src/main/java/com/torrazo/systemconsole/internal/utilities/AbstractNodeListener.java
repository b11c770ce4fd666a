package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.ArrayList;
import java.util.List;

public class AbstractNodeListener
{
	/**
	 * Add the listener to the node and tell it about the children the node already has.
	 */
	public static void attach(ISystemNode node, ISystemNode.INodeListener listener)
	{
		node.addNodeListener(listener);
		List<ISystemNode> children = new ArrayList<ISystemNode>(node.getChildren());
		if (!children.isEmpty())
			listener.childrenAdded(node, children);
	}
}
