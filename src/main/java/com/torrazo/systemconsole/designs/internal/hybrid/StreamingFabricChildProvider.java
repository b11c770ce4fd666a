/*
 * Builds one streaming fabric child for each link point below the connection node's link point.
 * Each child gets a channel window of the connection's packet channel factory, a debug channel
 * factory over that window and a marker from the match info. Children keep link-point order and
 * have no merge callbacks. Null is returned when the connection has no packet factory or no link
 * point.
 */
package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.designs.internal.quartus_designs.LinkPoint;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.packetmux.OffsetPacketChannelFactory;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Create streaming fabric nodes on the basis of link points.
 */
public class StreamingFabricChildProvider implements IFabricChildProvider {
	@Override
	public List<DuplicateSystemNode> getFabricChildren(ISystemNode connNode) {
		IPacketChannelFactory factory = connNode.getInterface(IPacketChannelFactory.class,
				IInterfaceContext.Route.THIS);
		// Without a packet factory no child could offer channels, so nothing is built.
		if (factory == null)
			return null;
		LinkPoint parentLink = connNode.getInterface(LinkPoint.class, IInterfaceContext.Route.GROUPS);
		if (parentLink == null)
			return null;
		List<LinkPoint> childLinks = parentLink.getChildren();
		List<DuplicateSystemNode> children = new ArrayList<DuplicateSystemNode>(childLinks.size());
		for (LinkPoint lp : childLinks) {
			Map<InfoKey, String> matchInfo = lp.getMatchInfo(parentLink);
			String offsetStr = matchInfo.get(InfoKey.CHANNEL_OFFSET);
			String countStr = matchInfo.get(InfoKey.CHANNEL_COUNT);
			// A link point is skipped unless both offset and count parse as integers.
			if (!AltString.stringIsInt(offsetStr) || !AltString.stringIsInt(countStr))
				continue;
			int offset = AltString.stringToInt(offsetStr);
			int count = AltString.stringToInt(countStr);
			Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
			// The child's packet factory is built from the connection's factory with this offset
			// and count.
			IPacketChannelFactory offsetFactory = new OffsetPacketChannelFactory(factory, offset, count);
			services.put(IPacketChannelFactory.class, offsetFactory);
			MarkerBuilder.putMarker(services, "packet");
			IDebugChannelFactory debugFactory = new DebugChannelFactory(offsetFactory);
			services.put(IDebugChannelFactory.class, debugFactory);
			String typeName = matchInfo.get(InfoKey.TYPE_NAME);
			// A link point without a type name is skipped, and the services already built for it
			// are discarded.
			if (typeName == null) {
				continue;
			}
			IDebugMarker marker = DebugMarker.create(typeName, null, matchInfo);
			services.put(IDebugMarker.class, marker);
			// Named by decimal offset, so offset 3 gives channel_3; null means no duplicate-merge
			// callbacks.
			DuplicateSystemNode child = new DuplicateSystemNode(String.format("channel_%d", offset), lp, services,
					null);
			children.add(child);
		}
		// Unlike the memory-mapped provider, list order follows the link points, not the offsets.
		return children;
	}
}
