/*
 * Holds decoded results grouped by trace decode key, together with the set of providers that
 * produced them and the first and last event timestamps of the window they cover. Construction
 * copies the map and set into fresh containers, and getResults returns another copy of the map,
 * but the result lists themselves stay shared, so addResult appends into lists a caller may also
 * hold. getResultsForProvider narrows the map to keys whose lists came from one provider, after
 * first swapping the given provider for a stored one with the same full name.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.busanalyzer.IResultCollection;
import com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class ResultCollection implements IResultCollection {
	private final Map<ITraceDecodeKey,List<IResult>> collectionResults;
	//this set keeps a list of all of the UNIQUE providers results belong to within this window
	private final Set<IProvider> providers;

	private final long firstEventTimestamp;
	private final long lastEventTimestamp;
	
	/**
	 * Shared instance with no results, no providers and both timestamps zero.
	 */
	public static final ResultCollection EMPTY = new ResultCollection();
	
	ResultCollection() {
		this.collectionResults = new HashMap<ITraceDecodeKey, List<IResult>>();
		this.providers = new HashSet<IProvider>();
		firstEventTimestamp = 0;
		lastEventTimestamp = 0;	
	}
	
	ResultCollection(Map<ITraceDecodeKey, List<IResult>> collectionResults, Set<IProvider> providers, long firstEventTimestamp, long lastEventTimestamp) {
		this.collectionResults = new HashMap<ITraceDecodeKey, List<IResult>>(collectionResults);
		this.providers = new HashSet<IProvider>(providers);
		
		this.firstEventTimestamp = firstEventTimestamp;
		this.lastEventTimestamp = lastEventTimestamp;
	}

	@Override
	public Map<ITraceDecodeKey, List<IResult>> getResults() {
		return new HashMap<ITraceDecodeKey, List<IResult>>(collectionResults);
	}

	//if its a dumb provider try to return the real provider used to make these results
	private IProvider getDumbProvider(IProvider provider) {
		for(IProvider p : providers) {
			if(p != null && p.getFullName().equals(provider.getFullName()))
				return p;
		}
	    
		return null;
	}
	
	/**
	 * Only the first result of a list is checked, so each list is treated as coming from a single
	 * provider; an empty or null list never matches.
	 */
	private boolean isResultSetForProvider(List<IResult> result, IProvider provider) {
		if(result != null && result.size() > 0)
			return result.get(0).getProvider() != null && result.get(0).getProvider().equals(provider);
		
		return false;
	}
	
	@Override
	public Map<ITraceDecodeKey, List<IResult>> getResultsForProvider(IProvider provider) {
		IProvider dumbProvider = getDumbProvider(provider);
		if(dumbProvider != null)
			provider = dumbProvider;
		
		Map<ITraceDecodeKey, List<IResult>> subSet = new HashMap<ITraceDecodeKey, List<IResult>>();
		// A provider missing from the set yields an empty map without scanning any results.
		if(providers.contains(provider)) {
			for(Entry<ITraceDecodeKey, List<IResult>> ent : collectionResults.entrySet()) {
				if(isResultSetForProvider(ent.getValue(), provider)) {
					subSet.put(ent.getKey(), ent.getValue());
				}
			}
		}
		
		return subSet;
	}
	
	void addResult(ITraceDecodeKey key, List<IResult> result) {
		// An existing list for the key is extended in place; otherwise a new list is built from a
		// copy of the given results.
		if(collectionResults.containsKey(key))
			collectionResults.get(key).addAll(result);
		else {
			List<IResult> newList = new ArrayList<IResult>(result);
			collectionResults.put(key, newList);
		}
	}
	
	@Override
	public long getFirstEventTimestamp() {
		return firstEventTimestamp;
	}

	@Override
	public long getLastEventTimestamp() {
		return lastEventTimestamp;
	}
}
