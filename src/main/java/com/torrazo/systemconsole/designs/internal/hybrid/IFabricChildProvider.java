package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.List;

/**
 * Supplies the nodes that a design puts behind a connection node (e.g. the slaves of a master).
 */
public interface IFabricChildProvider {
	/**
	 * @return the children to add, or null for none
	 */
	List<DuplicateSystemNode> getFabricChildren(ISystemNode connNode);
}
