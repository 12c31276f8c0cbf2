package org.dorrorix.utilities.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "&lt;name&gt;-1", "&lt;name&gt;-2", ... so that they can be told apart in logs
 * and thread dumps.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// Numbers start at 1 and count up across all threads of this factory. Each thread takes
		// its daemon status and priority from the calling thread.
		return new Thread(runnable, name + "-" + count.incrementAndGet());
	}
}
