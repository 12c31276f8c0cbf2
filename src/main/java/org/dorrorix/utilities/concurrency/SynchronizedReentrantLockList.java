package org.dorrorix.utilities.concurrency;

import java.util.Collections;
import java.util.List;

/**
 * Thread-safe view of a list: every call holds the returned list's own (reentrant) monitor, so a
 * caller can also hold it, with synchronized(list), around a compound action or an iteration.
 */
public final class SynchronizedReentrantLockList {

	private SynchronizedReentrantLockList() {
	}

	public static <E> List<E> decorate(List<E> list) {
		// Iteration is not locked by the view; wrap it in synchronized(list). Calls made directly
		// on the backing list skip the lock.
		return Collections.synchronizedList(list);
	}
}
