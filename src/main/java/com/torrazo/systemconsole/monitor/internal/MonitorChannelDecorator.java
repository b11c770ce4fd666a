/*
 * Provides Tcl commands that collect memory ranges per master node. When the monitor is enabled,
 * it opens each master's channel and registers itself with the monitor channel as the listener for
 * those ranges. Each update replaces all stored bytes, then runs the saved callback script outside
 * the lock. read_data serves slices of the latest stored bytes. wrapChannel must run before any
 * command, because every command and findTarget go through the channel field.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.monitor.IMemoryRange;
import com.torrazo.systemconsole.monitor.IMonitorChannel;
import com.torrazo.systemconsole.monitor.IMonitorListener;
import com.torrazo.systemconsole.monitor.IMonitorServiceEvent;
import com.torrazo.systemconsole.monitor.IReadResult;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.utilities.AltString;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Tcl commands of the monitor service: ranges of masters' memory are read at each interval while
 * the monitor is enabled; after each read the callback runs in the interpreter that set it and
 * read_data gives the bytes of that read.
 */
public class MonitorChannelDecorator implements IChannelDecorator<IMonitorChannel>, IMonitorListener {

	private final Logger logger = Logger.getLogger("com.torrazo.debug.core");

	/**
	 * Set only by wrapChannel and never checked for null.
	 */
	private IMonitorChannel channel;
	/**
	 * Insertion-ordered, so subscribe hands targets to the channel in the order they were first
	 * added; duplicate ranges are kept.
	 */
	private final Map<ISystemNode, List<IMemoryRange>> ranges = new LinkedHashMap<ISystemNode, List<IMemoryRange>>();
	/**
	 * Nodes whose master channel subscribe has opened; this stops a second open and lists what
	 * disabling closes.
	 */
	private final Set<ISystemNode> opened = new HashSet<ISystemNode>();
	/**
	 * Holds only the latest update, because it is cleared on each one; a range missing from that
	 * update has no data afterwards.
	 */
	private final Map<ISystemNode, Map<IMemoryRange, byte[]>> lastData = new HashMap<ISystemNode, Map<IMemoryRange, byte[]>>();
	private ScriptEngine engine;
	private String callback;
	private boolean enabled;

	@Override
	public void wrapChannel(IMonitorChannel channel) throws Exception {
		this.channel = channel;
	}

	@Command(name = "add_range", paramNames = { "target_path", "address", "size" })
	public synchronized void addRange(String targetPath, String address, int size) throws Exception {
		ISystemNode target = findTarget(targetPath);
		if (MonitorSerivceMasterChannel.find(target, true) == null) {
			throw new IllegalArgumentException(targetPath + " is not a master");
		}
		List<IMemoryRange> list = ranges.get(target);
		if (list == null) {
			list = new ArrayList<IMemoryRange>();
			ranges.put(target, list);
		}
		list.add(new MemoryRange(AltString.stringToLong(address), size));
		if (enabled) {
			subscribe();
		}
	}

	@Command(name = "set_interval", paramNames = { "interval" })
	public void setInterval(long intervalMs) {
		channel.setPeriod(intervalMs);
	}

	@Command(name = "set_callback", paramNames = { "script" })
	public synchronized void setCallback(String script) {
		engine = ScriptEngine.getCurrentScriptEngine();
		callback = script;
	}

	@Command(name = "set_enabled", paramNames = { "enable" })
	public synchronized void setEnabled(boolean enable) throws Exception {
		// Disabling removes the listener first, then closes every opened master and forgets them,
		// so a later enable reopens them.
		enabled = enable;
		if (enable) {
			subscribe();
		} else {
			channel.removeMonitorListener(this);
			for (ISystemNode node : opened) {
				MonitorSerivceMasterChannel.find(node, false).close();
			}
			opened.clear();
		}
	}

	@Command(name = "read_data", paramNames = { "target_path", "address", "size" })
	public synchronized ByteBuffer readData(String targetPath, String address, int size) throws Exception {
		long start = AltString.stringToLong(address);
		Map<IMemoryRange, byte[]> results = lastData.get(findTarget(targetPath));
		if (results != null) {
			for (Map.Entry<IMemoryRange, byte[]> r : results.entrySet()) {
				IMemoryRange range = r.getKey();
				if (range.hasAddressInside(start) && start + size <= range.getEndAddress() + 1) {
					return ByteBuffer.wrap(r.getValue(), (int) (start - range.getStartAddress()), size);
				}
			}
		}
		throw new IllegalArgumentException("No data has been read for that range yet");
	}

	@Override
	public void monitorDataUpdated(IMonitorServiceEvent event) {
		String script;
		ScriptEngine e;
		synchronized (this) {
			lastData.clear();
			for (Map.Entry<ISystemNode, List<IReadResult>> entry : event.getAllReceivedData().entrySet()) {
				Map<IMemoryRange, byte[]> copies = new HashMap<IMemoryRange, byte[]>();
				for (IReadResult r : entry.getValue()) {
					// A later result for an equal range replaces an earlier one.
					copies.put(r.getAssociatedMemoryRange(), r.getDataArray());
				}
				lastData.put(entry.getKey(), copies);
			}
			script = callback;
			e = engine;
		}
		if (script != null && e != null) {
			e.executeScript(script);
		}
	}

	@Override
	public void monitorExceptionOccured(Exception e) {
		// Failures are only logged; the listener stays registered.
		logger.warning("Monitor read failed: " + e.getMessage());
	}

	private void subscribe() throws Exception {
		// opened.add is false for nodes already open, so repeated subscribes open each master
		// once.
		for (ISystemNode node : ranges.keySet()) {
			if (opened.add(node)) {
				MonitorSerivceMasterChannel.find(node, false).open();
			}
		}
		Map<ISystemNode, List<IMemoryRange>> reads = new LinkedHashMap<ISystemNode, List<IMemoryRange>>();
		Map<ISystemNode, Collection<IMemoryRange>> safe = new LinkedHashMap<ISystemNode, Collection<IMemoryRange>>();
		// Both maps get the same ranges, each as its own new list, so later add_range calls do not
		// change lists the channel was given.
		for (Map.Entry<ISystemNode, List<IMemoryRange>> entry : ranges.entrySet()) {
			reads.put(entry.getKey(), new ArrayList<IMemoryRange>(entry.getValue()));
			safe.put(entry.getKey(), new ArrayList<IMemoryRange>(entry.getValue()));
		}
		channel.addMonitorListener(this, reads, safe);
	}

	private ISystemNode findTarget(String path) {
		ISystemFilesystem fs = channel.getChannelFactoryNode().getInterface(ISystemFilesystem.class);
		ISystemNode node = fs.findPath(path);
		if (node == null) {
			throw new IllegalArgumentException("No such node: " + path);
		}
		// Uses the node's own ISystemNode interface when it offers one, otherwise the node found
		// at the path.
		ISystemNode target = node.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
		return target != null ? target : node;
	}
}
