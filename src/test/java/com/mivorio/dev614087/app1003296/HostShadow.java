package com.mivorio.dev614087.app1003296;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the app's services: Robolectric only records startService and bindService, so this
 * creates each service the app starts or binds from the app's own class, once, and delivers onStartCommand and
 * the binder to it on the main thread, as Android would.
 */
@Implements(className = "android.app.ContextImpl")
public class HostShadow extends ShadowContextImpl {
	/**
	 * Robolectric gives each test a new application, so a changed instance marks a new test.
	 */
	private static Object application;
	/**
	 * At most one instance per service class name, keyed by the intent's component.
	 */
	private static final Map<String, Service> services = new HashMap<>();
	private static final Map<String, IBinder> binders = new HashMap<>();
	/**
	 * Increases across every start, so each onStartCommand gets a distinct id.
	 */
	private static int startId;

	/** At a test's first call, the last test's services end, and so do the receivers left on LocalBroadcastManager. */
	private static void newTest() {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			for (Service old : services.values()) {
				old.onDestroy();
			}
			services.clear();
			binders.clear();
			// The singleton lives in a static field; clearing it drops receivers left by the last
			// test.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		}
	}

	private static Service service(Intent intent) {
		newTest();
		final String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			final ServiceController<? extends Service> controller;
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Registered before onCreate runs, so running() and any lookup during onCreate see
			// this instance.
			service = controller.get();
			services.put(name, service);
			controller.create();
		}
		return service;
	}

	/** The running instance of a service class, or null. */
	static <T extends Service> T running(Class<T> cls) {
		return application == RuntimeEnvironment.getApplication() ? cls.cast(services.get(cls.getName())) : null;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@Implementation
	@Override
	protected Object getSystemService(String name) {
		newTest();
		return super.getSystemService(name);
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		newTest();
		// Robolectric's record of the start is kept alongside.
		super.startService(intent);
		// Posted, so onStartCommand runs only when the main looper runs, after the caller returns,
		// as on a device.
		post(() -> service(intent).onStartCommand(intent, 0, ++startId));
		return intent.getComponent();
	}

	@Implementation
	@Override
	protected ComponentName startForegroundService(Intent intent) {
		return startService(intent);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		// Runs at once, not posted. A later start or bind builds a new instance.
		final Service service = services.remove(intent.getComponent().getClassName());
		binders.remove(intent.getComponent().getClassName());
		if (service != null) {
			service.onDestroy();
		}
		return service != null;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		newTest();
		post(() -> {
			final Service service = service(intent);
			final String name = intent.getComponent().getClassName();
			// onBind is called once per instance; later binds get the cached binder.
			if (!binders.containsKey(name)) {
				binders.put(name, service.onBind(intent));
			}
			connection.onServiceConnected(intent.getComponent(), binders.get(name));
		});
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
	}

	/** Runs the main looper, letting background threads work, until the condition holds; fails after the timeout. */
	static void await(BooleanSupplier condition, long timeoutMillis) {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Each round runs what was posted, including starts and binds queued here and posts
			// from background threads.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The short sleep gives background threads time to progress between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
