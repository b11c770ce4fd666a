package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ProviderCollector is a helper which collects the IProviders into one
 * location This currently is set up as a singleton pattern to prevent bad actors
 * from creating random collections that can be left de-synced with active TCL
 * flows
 *
 */
public class ProviderCollection {

    /**
     * Pattern for doing a lazy-singleton
     */
    private static class ProviderCollectionInstanceHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, under the JVM's
         * class initialisation guarantee.
         */
        public static final ProviderCollection INSTANCE = new ProviderCollection();
    }

    /**
     * The master list of providers // default is a synchronized list, so no
     * lock modification necessary
     */
    private List<IProvider> providerList = Collections.synchronizedList(new ArrayList<IProvider>());

    /**
     * Private Constructor
     */
    private ProviderCollection() {
    }

    /**
     * Register a Listener to know if any changes have happened
     * @param listener The listener to register
     */
    public void registerListener(IProviderListener listener){
        iProviderListeners.add(listener);
    }

    /**
     * Deregister a listener
     * @param listener the specific listener instance to remove
     */
    public void deregisterListener(IProviderListener listener){
        iProviderListeners.remove(listener);
    }

    /**
     * Retrieve a list of providers stored in this collection.
     *
     * @return A copy of the list of the current providers
     */

    public List<IProvider> getProviders() {
        // Returns a snapshot, so later adds or clears do not affect the returned list.
        return new ArrayList<>(providerList);
    }

    /**
     * Get a list of all TraceDecodeKeys available from the providers
     * @return the keys of all providers
     */
     List<ITraceDecoder.ITraceDecodeKey> getAllKeys() {
        List<ITraceDecoder.ITraceDecodeKey> keys = new ArrayList<>();
        // Keys from all providers are concatenated. Duplicates across providers are kept.
        for(IProvider p : getProviders()) {
            keys.addAll(p.getSources());
        }
        return keys;
    }


    /**
     * Get a list of providers currently enabled, as per the "enable" property
     *
     * @return the enabled providers
     */
    public List<IProvider> getProvidersEnabled() {
        List<IProvider> ret = new ArrayList<>();
        for (IProvider p : getProviders()) {
            for (IDriverSetting s : p.getSettings()) {
                // The name match ignores case. Providers without an "enable" setting are never
                // returned, and one with several such settings can appear more than once.
                if (s.getName().toLowerCase().equals("enable")) {
                    // Any nonzero value counts as enabled.
                    if (s.getValue() != 0) {
                        ret.add(p);
                    }
                }
            }
        }
        return ret;
    }

    void clearProviders() {
        // Replaces the list rather than clearing it, and no listener is notified here.
        providerList = Collections.synchronizedList(new ArrayList<IProvider>());
    }

    /**
     * Add the providers to the list if they are not already present.
     *
     * @param providers the providers to add
     */
    void addProviders(List<IProvider> providers) {
        // A null list is a no-op. Listeners fire at most once per call, and only if something was
        // added.
        boolean hasChanged = false;
        if (providers != null) {
            for (IProvider p : providers) {
                // contains uses equals, so a duplicate within the same input is added only once.
                if (!providerList.contains(p)) {
                    hasChanged = true;
                    providerList.add(p);
                }
            }
            if (hasChanged) {
                // Listeners receive the live list, not a copy.
                fireListenersUpdated(providerList);
            }
        }
    }

    /**
     * Get the singleton instance of the tracker
     *
     * @return instance
     */
    public static ProviderCollection getInstance() {
        return ProviderCollectionInstanceHolder.INSTANCE;
    }


    // ---- LISTENER PATTERN ---- //

    /**
     * Provider listeners so that caller of getInstance() can be notified if a change happens
     */
    public interface IProviderListener {
        void providerUpdated(List<IProvider> providers);
    }

    /**
     * List of ProviderListeners
     */
    private List<IProviderListener> iProviderListeners = new ArrayList<>();



    /**
     * Fire all the listeners
     */
    private void fireListenersUpdated(List<IProvider> providerList){
        for(IProviderListener l :iProviderListeners){
            l.providerUpdated(providerList);
        }
    }
}
