/*
 * Builds one child node per downstream link of a memory-mapped connection, so each attached slave
 * gets its own address window on the parent's master channel factory. The parent's factory comes
 * from the node itself and its link point from its groups. Each child link whose match info gives
 * a numeric base address and span becomes a DuplicateSystemNode. That node carries a
 * SlaveChannelFactory bound to that window, a debug marker, and callbacks that attach or detach
 * this master on an already active node for the same slave. Children are returned in ascending
 * base-address order.
 */
package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.designs.internal.quartus_designs.LinkPoint;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.slave.SlaveChannelFactory;
import com.torrazo.utilities.AltString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryMappedFabricChildProvider implements IFabricChildProvider
{
   /**
    * Handed to every child through setNonLinkClasses; its only entry is the master channel factory
    * type.
    */
   private  static final List<Class<?>> NON_LINK_CLASSES=Arrays.asList( (Class<?>)IMasterChannelFactory.class);

   /**
    * Returns null when the node has no master channel factory or no link point. Returns an empty
    * list when no child link has both a numeric base and span.
    */
   @Override public List<DuplicateSystemNode> getFabricChildren(final ISystemNode connNode)
   {
      final IMasterChannelFactory factory= connNode.getInterface(IMasterChannelFactory.class, IInterfaceContext.Route.THIS);
      if( factory == null )
         return null;

      final LinkPoint parentLink= connNode.getInterface(LinkPoint.class, IInterfaceContext.Route.GROUPS);
      if( parentLink == null )
         return null;

      final List<LinkPoint> childLinks= parentLink.getChildren();
      // Sorted by base address, then by discovery order
      final Map<BigInteger,DuplicateSystemNode> children=new TreeMap<>();
      // Counts only accepted children; it breaks ties between equal bases and supplies a fallback
      // type name.
      int n= 0;
      for( final LinkPoint lp: childLinks )
      {
         final Map<IDebugMarker.InfoKey,String> matchInfo= lp.getMatchInfo(parentLink);
         
         final String baseStr= matchInfo.get(IDebugMarker.InfoKey.BASE_ADDRESS);
         final String spanStr= matchInfo.get(IDebugMarker.InfoKey.ADDRESS_SPAN);
         // A child link missing either value, or with a non-numeric one, is skipped and does not
         // advance n.
         if( AltString.stringIsInt(baseStr) && AltString.stringIsInt(spanStr) )
         {
            final BigInteger base= AltString.stringToBig(baseStr);
            final BigInteger span= AltString.stringToBig(spanStr);

            final Map<Class<?>,Object> services=new HashMap<>();
            // One factory is registered under both the slave and the master key, so lookups by
            // either type reach the same offset view of the parent factory.
            final SlaveChannelFactory offsetFactory=new SlaveChannelFactory(factory, base, span);
            services.put(ISlaveChannelFactory.class,offsetFactory);
            services.put(IMasterChannelFactory.class, offsetFactory);

            String typeName= matchInfo.get(IDebugMarker.InfoKey.TYPE_NAME);
            if( typeName == null )
               typeName= Integer.toString(n);

            final Map<IDebugMarker.InfoKey,String> infoMap= new EnumMap<IDebugMarker.InfoKey, String>(matchInfo);
            final IDebugMarker marker=  DebugMarker.create(typeName, null, infoMap);
            services.put(IDebugMarker.class, marker);

            // When this child is merged into an existing primary node, that node's
            // SlaveChannelFactory gains this parent as another master with the same window;
            // unmerging removes it again.
            final DuplicateSystemNode.IDuplicateMergeCallbacks merge= new DuplicateSystemNode.IDuplicateMergeCallbacks()
            {
               @Override public void mergeWithActive(final ISystemNode primary)
               {
                  final SlaveChannelFactory scf=(SlaveChannelFactory)primary.getInterface(ISlaveChannelFactory.class, IInterfaceContext.Route.THIS);
                  scf.addMaster(factory, base, span);
               }
              
               @Override public void unmergeWithActive(final ISystemNode primary)
               {
                  final SlaveChannelFactory scf=(SlaveChannelFactory)primary.getInterface(ISlaveChannelFactory.class, IInterfaceContext.Route.THIS);
                  scf.removeMaster(factory);
               }
            };

            final DuplicateSystemNode child=new DuplicateSystemNode(String.format("slave_%X", base), lp, services,merge);
            child.setNonLinkClasses(NON_LINK_CLASSES);
            // Keys the map by the base shifted up 16 bits plus the acceptance index; for example,
            // base 0x1000 as the third accepted child (n=2) gives 0x10000002, so equal bases keep
            // discovery order.
            children.put(base.shiftLeft(16).add(BigInteger.valueOf(n++)),child);
         }
      }
      return new ArrayList<>(children.values());
   }

}
