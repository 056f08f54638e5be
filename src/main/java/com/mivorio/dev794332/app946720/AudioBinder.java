package com.mivorio.dev794332.app946720;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService hand to the screens that bind to them. */
public class AudioBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
