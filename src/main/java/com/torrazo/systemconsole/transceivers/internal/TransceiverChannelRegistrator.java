package com.torrazo.systemconsole.transceivers.internal;

import java.util.HashMap;

public class TransceiverChannelRegistrator {
	
	/**
	 * Channel modes per module path, keyed by channel number. Lookups match paths by substring,
	 * not equality.
	 */
	private static HashMap<String, HashMap<Integer, EChannelDataPathMode>> map = new HashMap<String, HashMap<Integer, EChannelDataPathMode>>();
	
	// paths of gxb ips and their mode
	private static HashMap<String, EChannelDataPathMode> gxbCache = new HashMap<String, EChannelDataPathMode>();
	
	/**
	 * Clears all instances
	 */
	public static void clear() {
		// Only the channel map is replaced; entries in gxbCache survive a clear.
		map = new HashMap<String, HashMap<Integer,EChannelDataPathMode>>();
	}

	/**
	 * Registers a transceiver TX/RX channel. The method differentiates mode of operation by tracing the Module path
	 * @param path where the transceiver channel is 
	 * @param channelNumber index of the channel node in the path
	 * @param channelMode mode of the channel
	 */
	public static void put(String path, Integer channelNumber,
			EChannelDataPathMode channelMode) {
		
		if (map.get(path) == null) {
			putNew(path, channelNumber, channelMode);
		} else {
			putOld(path, channelNumber, channelMode);
		}
	}
	
	/**
	 * Tries to lookup the cached mode for a given path
	 * @param gxbPath path of the gxb ip
	 * @return the cached mode, or null if none matches
	 */
	public static EChannelDataPathMode tryModeLookup(String gxbPath) {
		EChannelDataPathMode lookupFromCache = null;
		for(String key : gxbCache.keySet()) {
			// Matches by substring in either direction. When several keys match, the last one
			// visited wins, and HashMap iteration order is unspecified.
			if (gxbPath.contains(key) || key.contains(gxbPath)) {
				lookupFromCache = gxbCache.get(key);
			}
		}
		// try hard lookup
		if (lookupFromCache == null) {
			for(String key : gxbCache.keySet()) {
				String subKey = key;
				// The second pass strips one leading "../", so a key such as "../a/b" can still
				// match a path containing "a/b".
				if (subKey.startsWith("../")) {
					subKey = subKey.substring(3);
				}
				if (gxbPath.contains(subKey) || subKey.contains(gxbPath)) {
					lookupFromCache = gxbCache.get(key);
				}			
			}
		}
		return lookupFromCache;
	}
	
	public static void cacheGXB(String path, EChannelDataPathMode mode) {
		// The first mode cached for a path is kept; later calls for the same path do not overwrite
		// it.
		if (gxbCache.get(path) == null) {
			gxbCache.put(path, mode);
		}
	}
		
	/**
	 * Returns the mode of the channel based on a given path
	 * @param path from where the channel is tries to be accessed
	 * @param channelNumber of the node
	 * @return mode if present, otherwise TENG
	 */
	public static EChannelDataPathMode getMode(String path, Integer channelNumber) {
		HashMap<Integer, EChannelDataPathMode> mappings = null;
		
		for(String key : map.keySet()) {
			// The first key matched wins, and HashMap iteration order is unspecified.
			if (path.contains(key) || key.contains(path)) {
				mappings = map.get(key);
				break;
			}
		}
		
		// An unknown path or unregistered channel falls back to TENG, never null.
		if (mappings == null || mappings.isEmpty() || mappings.get(channelNumber) == null) 
			return EChannelDataPathMode.TENG;
		else
			return mappings.get(channelNumber);
	}

	private static void putNew(String path, Integer channelNumber,
			EChannelDataPathMode channelMode) {
		HashMap<Integer, EChannelDataPathMode> mapping = new HashMap<Integer, EChannelDataPathMode>();
		mapping.put(channelNumber, channelMode);
		map.put(path, mapping);
	}

	private static void putOld(String path, Integer channelNumber,
			EChannelDataPathMode channelMode) {
		map.get(path).put(channelNumber, channelMode);		
	}
}
