/*
 * Builds the single provider for a trace monitor from its creation info. The monitor's NAME
 * becomes the provider name, the values of its DECODE_KEYS map become the sources, and driver
 * settings come from the inherited getDriverSettings. A DECODE_KEYS entry of any other type throws
 * UnsupportedOperationException, while a missing one yields a provider with no sources.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorDecodeKeys;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorInfoKey;
import com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefaultProviderFactory extends AbstractProviderFactory implements IProviderFactory {

   @Override
   public List<IProvider> create(ISystemConsole sysConsole, Map<MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor) {
      String name = (String) creationInfo.get(ITraceDatabase.MonitorInfoKey.NAME);
      Object decodeKeyObject = creationInfo.get(ITraceDatabase.MonitorInfoKey.DECODE_KEYS);

      if (decodeKeyObject != null && !(decodeKeyObject instanceof MonitorDecodeKeys<?>))
         throw new UnsupportedOperationException("Could not create provider");

      MonitorDecodeKeys<?> keys = decodeKeyObject == null ? null : (MonitorDecodeKeys<?>) decodeKeyObject;

      List<ITraceDecodeKey> sources = getSources(keys);
      List<IDriverSetting> driverSettings = getDriverSettings(sysConsole, monitor, name);

      // The monitor's id becomes the provider's id; the returned list is fixed-size and holds only
      // this provider.
      IProvider p = new Provider(name, monitor.getId(), sources, driverSettings);
      return Arrays.asList(p);
   }

   /**
    * Collects only the decode keys, in the map's iteration order, dropping the enums they are
    * mapped from.
    */
   private List<ITraceDecodeKey> getSources(MonitorDecodeKeys<?> keys) {
      List<ITraceDecodeKey> sources = new ArrayList<ITraceDecodeKey>();

      if (keys != null) {
         Map<? extends Enum<?>, ITraceDecodeKey> keyMap = keys.getKeys();

         for (Map.Entry<? extends Enum<?>, ITraceDecodeKey> ent : keyMap.entrySet()) {
            sources.add(ent.getValue());
         }
      }

      return sources;
   }
}
