package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IKeyGroupManager;
import com.torrazo.systemconsole.busanalyzer.IKeyGroupStrategy;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups key names under the group name the strategy assigns. The whole map is rebuilt whenever
 * the provider collection reports a change.
 */
public class KeyGroupManager implements IKeyGroupManager {

    private Map<String, Set<String>> keyGroups;
    private IKeyGroupStrategy strategy;

    /**
     * Default constructor
     */
    public KeyGroupManager(IKeyGroupStrategy strategy) {
        // Every provider update rebuilds the groups from scratch through setupGroups.
        ProviderCollection.getInstance().registerListener(new NameKeyGroupManagerProviderListener());
        this.strategy = strategy;
        setupGroups();
    }

    /*
     * Recalculate the keyGroups map
     */
    private void setupGroups() {
        // A new map replaces the old one instead of clearing it.
        keyGroups = new HashMap<>();
        List<ITraceDecoder.ITraceDecodeKey> allKeys = ProviderCollection.getInstance().getAllKeys();
        for (ITraceDecoder.ITraceDecodeKey key : allKeys) {
            String groupName = strategy.getGroupName(key);
            put(groupName, key);
        }
    }

    private void put(String name, ITraceDecoder.ITraceDecodeKey key) {
        // Keys whose group name is null belong to no group.
        if (name != null) {
            if (keyGroups.containsKey(name)) {
                // Sets hold names, so keys with the same name collapse into one entry within a
                // group.
                keyGroups.get(name).add(key.getName());
            } else {
                Set<String> newList = new HashSet<>();
                newList.add(key.getName());
                keyGroups.put(name, newList);
            }
        }
    }


    /**
     * Retrieve a list of the groups in this set
     *
     * @return the list of group names
     */
    @Override
    public List<String> getGroupNames() {
        // Order follows the HashMap, not the order of insertion.
        return new ArrayList<>(keyGroups.keySet());
    }

    /**
     * Retrieve a list of the keys in a provided group
     *
     * @param name The name of the group to retrieve
     * @return the list of keys in the group. Note: Potentially empty!
     */
    @Override
    public List<String> getGroup(String name) {
        // An unknown or empty group gives an empty list, never null. A non-empty group is returned
        // as a copy.
        List<String> ret = new ArrayList<>();
        Set<String> set = keyGroups.get(name);
        if (set != null && set.size()>0) {
            ret = new ArrayList<>(keyGroups.get(name));
        }
        return ret;
    }

    /**
     * Class used to listen for if a reloading of the keys is necessary
     */
    private class NameKeyGroupManagerProviderListener implements ProviderCollection.IProviderListener {
        @Override
        public void providerUpdated(List<IProvider> newProviders) {
            setupGroups();
        }
    }
}
