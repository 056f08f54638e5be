package com.mivorio.dev794332.app946720;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two pending intents of the
 * app replace each other.
 */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
