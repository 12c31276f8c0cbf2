package org.dorrorix.utilities.concurrency;

import java.util.Collections;
import java.util.Map;

/**
 * Thread-safe view of a map: every call holds the returned map's own (reentrant) monitor, so a
 * caller can also hold it, with synchronized(map), around a compound action or an iteration.
 */
public final class SynchronizedReentrantLockMap {

	private SynchronizedReentrantLockMap() {
	}

	public static <K, V> Map<K, V> decorate(Map<K, V> map) {
		// Views such as keySet share the map's lock, but iterating them still needs
		// synchronized(map). Direct calls on the backing map skip the lock.
		return Collections.synchronizedMap(map);
	}
}
