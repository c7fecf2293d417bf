/*
 * Process-wide holder of two independent SharedDelay backoff sequences, keyed by MANIFEST and
 * FILES and created lazily on first use. Advancing or resetting one key leaves the other
 * untouched. Any key other than those two finds no entry and fails with a NullPointerException.
 */
package com.lantatra.dlc;

import java.util.HashMap;
import java.util.Map;

public class SharedDelayHandler {
	public static String MANIFEST = "manifest";
	public static String FILES = "files";
	private static SharedDelayHandler instance = null;
	private Map<String, SharedDelay> sharedDelayMap = 
			new HashMap<String, SharedDelay>();
	
	private static SharedDelayHandler getInstance() {
		if(instance == null) { 
			instance = new SharedDelayHandler();
			instance.sharedDelayMap.put(MANIFEST, new SharedDelay());
			instance.sharedDelayMap.put(FILES, new SharedDelay());
		}
		return instance;
	}
	
	public static int getNextDelay(final String delayKey) {
		return getInstance().sharedDelayMap.get(delayKey).getNextDelay();
	}
	
	public static void resetDelay(final String delayKey) {
		getInstance().sharedDelayMap.get(delayKey).resetDelay();
	}
}
