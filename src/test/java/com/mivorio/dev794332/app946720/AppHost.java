/*
 * Plays the Android system's part for the app's services under Robolectric, for the tests and the start alike:
 * every service the app starts runs in a real instance (created once, destroyed when it stops), the binders of
 * bound services are handed over, the main looper is idled, and each media source that MediaPlayer is given is
 * described to Robolectric's MediaPlayer as the device's decoder would (a fixed duration).
 */
package com.mivorio.dev794332.app946720;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

public final class AppHost {

	public static final int TRACK_DURATION_MS = 10_000;

	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(application);
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Set<String> bound = new HashSet<>();
	private final Map<String, Integer> lastStartId = new HashMap<>();
	private int startId;

	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0));
	}

	/**
	 * Creates the services that activities bind to, so that a bind gets their binder: a bind with the service's START
	 * action gets that service's, any other bind the first one's.
	 */
	@SafeVarargs
	public final AppHost bindable(Class<? extends Service>... classes) {
		for (Class<? extends Service> serviceClass : classes) {
			Service service = service(serviceClass.getName());
			bound.add(serviceClass.getName());
			ComponentName component = new ComponentName(application, serviceClass);
			IBinder binder = service.onBind(new Intent(application, serviceClass));
			if (serviceClass == classes[0]) {
				system.setComponentNameAndServiceForBindService(component, binder);
			}
			String start = (serviceClass == AudioCacheService.class) ? "com.mivorio.dev794332.app946720.AudioCache.action.START" : AudioService.ACTION_START;
			system.setComponentNameAndServiceForBindServiceForIntent(new Intent(start, null, application, serviceClass), component, binder);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> serviceClass) {
		return (T) service(serviceClass.getName());
	}

	private Service service(String className) {
		ServiceController<? extends Service> controller = running.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(className, controller);
		}
		return controller.get();
	}

	/** Delivers the started and stopped services' intents and idles the main looper until nothing is left. */
	public void run() {
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent intent;
			while ((intent = system.getNextStartedService()) != null) {
				busy = true;
				String className = intent.getComponent().getClassName();
				service(className);
				running.get(className).withIntent(intent).startCommand(0, ++startId);
				lastStartId.put(className, startId);
			}
			while ((intent = system.getNextStoppedService()) != null) {
				busy = true;
				destroy(intent.getComponent().getClassName());
			}
			for (String className : running.keySet().toArray(new String[0])) {
				// stopSelf(startId) stops a service only when startId is the last one it was given, as on a device
				ShadowService shadow = shadowOf(running.get(className).get());
				int stopSelfId = shadow.getStopSelfId();
				if (!bound.contains(className) && shadow.isStoppedBySelf()
						&& (stopSelfId == 0 || stopSelfId == lastStartId.getOrDefault(className, 0))) {
					busy = true;
					destroy(className);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A service that activities stay bound to lives on when it stops, as it does on a device. */
	private void destroy(String className) {
		if (bound.contains(className)) {
			return;
		}
		ServiceController<? extends Service> controller = running.remove(className);
		if (controller != null) {
			controller.destroy();
		}
	}

	/**
	 * Ends the app's process: destroys every service, waits for the services' worker threads to finish and drops the
	 * local broadcast receivers, so that nothing of it reaches the next test through the classes' static state.
	 */
	public void shutdown() throws Exception {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("IntentService[")) {
				thread.join(10_000);
			}
		}
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the system's part until the condition holds, while the services' worker threads do their work. */
	public void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			run();
		}
	}

	/** Lets the given time pass on the main looper, as media playback does. */
	public void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}
}
