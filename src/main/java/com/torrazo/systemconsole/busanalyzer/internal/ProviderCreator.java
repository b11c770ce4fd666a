package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to handle the instantiation of IProvider objects.
 *
 */
class ProviderCreator {


    // factory used when no factory is registered for a type
    static private IProviderFactory defaultFactory;

    /**
     * Keyed by the TYPE string. Registering the same type again replaces the earlier factory.
     */
    static private Map<String,IProviderFactory> factoryMap = new HashMap<>();


    /**
     * This is what a default factory should be registered to
     * @param factory
     */
    static public void setDefaultFactory(IProviderFactory factory){
        defaultFactory = factory;
    }

    /**
     * Register a providerFactory.
     * @param providerType The type of provider the factory will create
     * @param factory the factory instance
     */
    static public void registerFactory(String providerType, IProviderFactory factory){
        factoryMap.put(providerType, factory);
    }

    /**
     * Create the defined providers in the provided information map
     *
     * @param creationInfo
     * @param monitor the trace monitor to base creation from
     */
    static public List<IProvider> create(ISystemConsole sysConsole, Map<ITraceDatabase.MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor) {
        Object typeObject =creationInfo.get(ITraceDatabase.MonitorInfoKey.TYPE);
        // A non-String type is rejected with a ClassCastException before any factory is consulted.
        if (! (typeObject instanceof String)) {
            // if type is not a string, throw a class cast exception
            throw new ClassCastException("Could not create provider for: " + typeObject);
        }
        String type = (String) typeObject;
        IProviderFactory factory = factoryMap.get(type);
        if(factory == null){
            // Types without a registered factory fall back to the default factory.
            factory = defaultFactory;
        }
        return factory.create(sysConsole, creationInfo, monitor);

    }
}
