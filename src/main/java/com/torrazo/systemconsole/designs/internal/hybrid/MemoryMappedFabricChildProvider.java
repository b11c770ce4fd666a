/*
 * Builds one memory-mapped fabric child for each link point below the connection node's link
 * point, using the base address and span from that link point's match info. Each child gets a
 * debug marker and, when the connection has a master channel factory, a SlaveChannelFactory for
 * its window. Merge callbacks add or remove this connection's factory on an already-active
 * duplicate. Children are returned sorted by base address.
 */
package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.designs.internal.hybrid.DuplicateSystemNode.IDuplicateMergeCallbacks;
import com.torrazo.systemconsole.designs.internal.quartus_designs.LinkPoint;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SopcInfoLoader;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.slave.SlaveChannelFactory;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.utilities.AltString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Create memory mapped fabric nodes on the basis of link points. This handler
 * will reuse other handlers to create masters which allow access to the memory
 * mapped nodes, but it adds ISlaveChannelFactory.
 */
public class MemoryMappedFabricChildProvider implements IFabricChildProvider {
	
	/**
	 * This single list is handed to every child through setNonLinkClasses.
	 */
	private static final List<Class<?>> NON_LINK_CLASSES = Arrays.asList(new Class<?>[] {IMasterChannelFactory.class});

	@Override
	public List<DuplicateSystemNode> getFabricChildren(ISystemNode connNode) {
		// This may be null. Children are then still built with markers, but they get no channel
		// factories and their merge callbacks do nothing.
		IMasterChannelFactory factory = connNode.getInterface(IMasterChannelFactory.class,
				IInterfaceContext.Route.THIS);
		LinkPoint parentLink = connNode.getInterface(LinkPoint.class, IInterfaceContext.Route.GROUPS);
		// Null, not an empty list; HybridSystemNode turns null into an empty list.
		if (parentLink == null)
			return null;
		List<LinkPoint> childLinks = parentLink.getChildren();
		// The TreeMap is keyed by the address/index key built below, so its values come out in
		// ascending base-address order.
		Map<BigInteger, DuplicateSystemNode> children = new TreeMap<BigInteger, DuplicateSystemNode>();
		// Counts accepted link points only, giving both the fallback type name and the low bits of
		// the sort key.
		int n = 0;
		for (LinkPoint lp : childLinks) {
			Map<InfoKey, String> matchInfo = lp.getMatchInfo(parentLink);
			String baseStr = matchInfo.get(InfoKey.BASE_ADDRESS);
			String spanStr = matchInfo.get(InfoKey.ADDRESS_SPAN);
			// A link point whose base or span does not parse as an integer yields no child, and n
			// does not advance.
			if (!AltString.stringIsInt(baseStr) || !AltString.stringIsInt(spanStr))
				continue;
			final BigInteger base = AltString.stringToBig(baseStr);
			final BigInteger span = AltString.stringToBig(spanStr);
			Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
			if (factory != null) {
				// One object is registered under both the slave and master keys, so both lookups
				// on the child return the factory built from this base and span.
				ISlaveChannelFactory offsetFactory = new SlaveChannelFactory(factory, base, span);
				services.put(ISlaveChannelFactory.class, offsetFactory);
				services.put(IMasterChannelFactory.class, offsetFactory);
			}
			String typeName = matchInfo.get(InfoKey.TYPE_NAME);
			if (typeName == null) {
				typeName = Integer.toString(n);
			}
			Map<InfoKey, String> infoMap = new EnumMap<IDebugMarker.InfoKey, String>(matchInfo);
			IDebugMarker marker = DebugMarker.create(typeName, null, infoMap);
			services.put(IDebugMarker.class, marker);
			// These callbacks capture this iteration's factory, base and span. Merging adds them
			// as a master on the active duplicate's SlaveChannelFactory, and unmerging removes
			// that master by factory alone.
			IDuplicateMergeCallbacks merge = new IDuplicateMergeCallbacks() {
				@Override
				public void mergeWithActive(ISystemNode primary) {
					SlaveChannelFactory scf = (SlaveChannelFactory) primary.getInterface(ISlaveChannelFactory.class,
							IInterfaceContext.Route.THIS);
					if (scf != null && factory != null)
						scf.addMaster(factory, base, span);
				}

				@Override
				public void unmergeWithActive(ISystemNode primary) {
					SlaveChannelFactory scf = (SlaveChannelFactory) primary.getInterface(ISlaveChannelFactory.class,
							IInterfaceContext.Route.THIS);
					if (scf != null && factory != null)
						scf.removeMaster(factory);
				}
			};
			// The name uses base in upper-case hex, so base 0x1000 gives slave_1000. With n = 2
			// the key below is 0x1000 << 16 + 2 = 0x10000002, and keys stay distinct while fewer
			// than 65536 children are accepted.
			DuplicateSystemNode child = new DuplicateSystemNode(String.format("slave_%X", base), lp, services, merge);
			MarkerBuilder.putMarker(child, SopcInfoLoader.SLAVE_MARKER);
			child.setNonLinkClasses(NON_LINK_CLASSES);
			// For cosmetic reasons, order by address. The low 16 bits of
			// a key are just the original index to keep keys unique.
			children.put(base.shiftLeft(16).add(BigInteger.valueOf(n++)), child);
		}
		return new ArrayList<DuplicateSystemNode>(children.values());
	}
}
