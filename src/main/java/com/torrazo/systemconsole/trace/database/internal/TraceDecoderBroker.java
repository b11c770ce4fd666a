/*
 * Keeps one registry of trace decoder factories, keyed by factory name, for each system console.
 * getInstance stores the broker as an interface on the "trace_decoder" child of the services node,
 * so repeated calls on the same console share it. The constructor registers two built-in
 * factories, and addFactory can add more. create and getRequiredRegisters both look up a factory
 * by its type name and hand work to it.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;
import com.torrazo.systemconsole.trace.database.video.AvStVideoDecoderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceDecoderBroker {

	private final Map<String, ITraceDecoderFactory> factories;

	public static TraceDecoderBroker getInstance(ISystemConsole sys) {
		ISystemNode servicesNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.services);
		ISystemNode decoderNode = servicesNode.getChildByName("trace_decoder");
		// Route.THIS looks for a broker attached to this node itself.
		TraceDecoderBroker broker = decoderNode.getInterface(TraceDecoderBroker.class, IInterfaceContext.Route.THIS);

		// With no broker attached yet, one is created and attached, so later calls on this node
		// find it.
		if (broker == null) {
			broker = new TraceDecoderBroker();
			decoderNode.putInterface(TraceDecoderBroker.class, broker);
		}

		return broker;
	}

	private TraceDecoderBroker() {
		factories = new HashMap<String, ITraceDecoderFactory>();
		addFactory(new AvStDecoderFactory());
		addFactory(new AvStVideoDecoderFactory());
	}

	public void addFactory(ITraceDecoderFactory factory) {
		// A factory whose name is already registered replaces the earlier one.
		factories.put(factory.getName(), factory);
	}

	List<ITraceDecoderFactory> getFactories() {
		// Returns a copy, so callers cannot change the registry; the order follows the HashMap and
		// is unspecified.
		return new ArrayList<ITraceDecoderFactory>(factories.values());
	}

	public ITraceDecoder create(String type, Map<Integer, Integer> regs, Map<ITraceDatabase.MonitorInfoKey, Object> infos) {
		ITraceDecoderFactory factory = factories.get(type);
		// An unknown type gives null rather than an exception.
		if (factory == null)
			return null;

		// Only keys flagged isVisibleToDecoder reach the factory. For example, with three monitor
		// infos of which one is visible, the decoder receives a map holding just that one.
		Map<ITraceDatabase.MonitorInfoKey, Object> visibleInfos = new EnumMap<ITraceDatabase.MonitorInfoKey, Object>(ITraceDatabase.MonitorInfoKey.class);
		for (Map.Entry<ITraceDatabase.MonitorInfoKey, Object> entry : infos.entrySet()) {
			if (entry.getKey().isVisibleToDecoder())
				visibleInfos.put(entry.getKey(), entry.getValue());
		}
		return factory.create(regs, visibleInfos);
	}

	//
	// Returns the registers required by the decoder factory of the given type.
	//
	public List<Integer> getRequiredRegisters(String type) {
		ITraceDecoderFactory factory = factories.get(type);

		// An unknown type gives an empty immutable list, so callers can iterate it without a null
		// check.
		if (factory == null)
			return Collections.emptyList();

		return factory.getRequiredRegisters();
	}

}
