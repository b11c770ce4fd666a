/*
 * Turns a design file's report into a tree of system nodes and attaches it to a parent on the
 * parent's executor. addMap queues a mutator task that calls createFilesystem and inserts the
 * result. The tree is a root, then one node per start connection point, then one node per memory
 * block carrying its address and span.
 */
package com.torrazo.systemconsole.internal.plugin.memory;

import com.torrazo.sopcreport.ConnectionPointReport;
import com.torrazo.sopcreport.EnsembleReport;
import com.torrazo.sopcreport.MemoryBlockReport;
import com.torrazo.sopcreport.ModuleReport;
import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.ElementInfo;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.plugin.memory.IMemoryMapFactory;

import java.io.File;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SopcInfoDocumentMemoryMapFactory implements IMemoryMapFactory {
	@Override
	public ISystemNode addMap(final File design, final ISystemNode parent, IInfoRequest<ISystemNode> receiver) throws Exception {
		// A null receiver makes the call synchronous: a local request gets the result and getInfo
		// waits for it. Otherwise the method returns null and the result goes only to the
		// receiver.
		SyncInfoRequest<ISystemNode> sync = receiver == null ? new SyncInfoRequest<ISystemNode>() : null;
		if (sync != null) receiver = sync;
		ISystemExecutor executor = parent.getInterface(ISystemExecutor.class);
		executor.addTask(new CallbackTask<ISystemNode>(TaskPriority.MUTATOR, receiver) {
			@Override
			protected ISystemNode getRequest() throws Exception {
				ISystemNode child = createFilesystem(design);
				// The new tree goes in at index 0, ahead of the parent's existing children.
				parent.addChildren(0, Collections.singletonList(child));
				return child;
			}
		});
		return sync != null ? sync.getInfo() : null;
	}

	ISystemNode createFilesystem(File design) throws Exception {
		EnsembleReport ensemble = EnsembleReport.create(design.getAbsolutePath());
		List<ISystemNode> masterNodes = new LinkedList<ISystemNode>();
		ISystemNode root = new SystemNode(design.getName());
		for (ModuleReport module : ensemble.getModules()) {
			for (ConnectionPointReport connectionPoint : module.getConnectionPoints()) {
				if (connectionPoint.isStart()) {
					// A module cpu with start point data_master yields the node name
					// cpu.data_master.
					String masterName = module.getName() + "." + connectionPoint.getName();
					SystemNode masterNode = new SystemNode(masterName);
					masterNodes.add(masterNode);
					List<ISystemNode> slaveNodes = new LinkedList<ISystemNode>();
					for (MemoryBlockReport block : connectionPoint.getMemoryMap()) {
			        	ElementInfo info = new ElementInfo();
			        	info.setAddress(block.baseAddress);
			        	info.setSpan(BigInteger.valueOf(block.getSpan()));
			        	SystemNode slaveNode = new SystemNode(block.getName());
			        	slaveNode.putInterface(ElementInfo.class, info);
			        	slaveNodes.add(slaveNode);
					}
					// Blocks are attached in one call, in memory-map order, so a point with no
					// blocks yields an empty master node.
					masterNode.addChildren(0, slaveNodes);
				}
			}
		}
		root.addChildren(0, masterNodes);
		return root;
	}
}
