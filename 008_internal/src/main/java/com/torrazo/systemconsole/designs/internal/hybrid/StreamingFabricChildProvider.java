/*
 * Builds one child node per downstream link of a streaming connection, giving each child a slice
 * of the parent's packet channels. Each child link must report a numeric channel offset and count,
 * plus a type name. A qualifying link yields a DuplicateSystemNode with an offset packet channel
 * factory, a debug channel factory layered on it, and a debug marker. Children keep the order of
 * the parent's child links and have no merge callbacks.
 */
package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.designs.internal.quartus_designs.LinkPoint;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.packetmux.OffsetPacketChannelFactory;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamingFabricChildProvider implements IFabricChildProvider
{
    @Override
    public List<DuplicateSystemNode> getFabricChildren(ISystemNode connNode)
    {
        IPacketChannelFactory factory = connNode.getInterface(IPacketChannelFactory.class,
                IInterfaceContext.Route.THIS);
        // Returns null when the node has no packet channel factory, or on the next check, no link
        // point.
        if (factory == null)
            return null;

        LinkPoint parentLink = connNode.getInterface(LinkPoint.class, IInterfaceContext.Route.GROUPS);
        if (parentLink == null)
            return null;

        List<LinkPoint> childLinks = parentLink.getChildren();
        List<DuplicateSystemNode> children = new ArrayList<>(childLinks.size());

        for (LinkPoint lp : childLinks)
        {
            Map<IDebugMarker.InfoKey, String> matchInfo = lp.getMatchInfo(parentLink);

            final String offsetStr = matchInfo.get(IDebugMarker.InfoKey.CHANNEL_OFFSET);
            final String countStr = matchInfo.get(IDebugMarker.InfoKey.CHANNEL_COUNT);

            // Links lacking a numeric offset or count are skipped entirely.
            if (AltString.stringIsInt(offsetStr) && AltString.stringIsInt(countStr))
            {
                int offset = AltString.stringToInt(offsetStr);
                int count = AltString.stringToInt(countStr);

                Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

                final IPacketChannelFactory offsetFactory = new OffsetPacketChannelFactory(factory, offset, count);
                services.put(IPacketChannelFactory.class, offsetFactory);

                // Wraps the offset factory rather than the parent's, so debug channels opened here
                // use the child's offset and count.
                DebugChannelFactory debugFactory = new DebugChannelFactory(offsetFactory);
                services.put(IDebugChannelFactory.class, debugFactory);

                String typeName = matchInfo.get(IDebugMarker.InfoKey.TYPE_NAME);
                // A link without a type name is dropped even though its factories were already
                // built, so no child is made for it.
                if (typeName == null)
                    continue;

                IDebugMarker marker = DebugMarker.create(typeName, null, matchInfo);
                services.put(IDebugMarker.class, marker);

                // Names the child by its offset, for example offset 3 gives "channel_3"; passing
                // null means no merge or unmerge handling.
                final DuplicateSystemNode child = new DuplicateSystemNode(String.format("channel_%d", offset), lp, services, null);

                children.add(child);
            }
        }
        // The list is empty when no child link qualifies.
        return children;
    }
}
