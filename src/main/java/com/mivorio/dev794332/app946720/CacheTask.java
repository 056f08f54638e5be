package com.mivorio.dev794332.app946720;

/**
 * A load or save of a cache file that can be cut short from another thread. isCancelled() is true once it was
 * cancelled: the work stopped before its end.
 */
public interface CacheTask {
	void cancel();

	boolean isCancelled();
}
