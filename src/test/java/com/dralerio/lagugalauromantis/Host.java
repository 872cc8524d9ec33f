/*
 * A test creates one Host, gets services from service, acts on them and calls run until the app
 * settles. The constructor first resets static state shared across tests (the
 * LocalBroadcastManager singleton, the AsyncTask executor, the media info provider), then
 * registers binders. Registration creates AudioCacheService before AudioService, whose onCreate
 * binds it. service and run share one controller per class in services; startId numbers each
 * startCommand that run issues.
 */
package com.dralerio.lagugalauromantis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part for the app under Robolectric: one instance of each service, its
 * binder handed to every bind, every started intent handed to its service, loopers idled until
 * nothing is left to do. Media files report the duration the host gives them. Robolectric lists
 * bind intents among the started ones; those used only for binding are not started.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created on first use, so every bind and start reaches the
	 * same instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Index 0 is AudioService's START intent and index 1 the cache intent; run drops started
	 * intents that filterEquals either of them.
	 */
	private final List<Intent> bindOnly = new ArrayList<>();
	private int startId;

	/**
	 * Preparation delay 0, so a player finishes preparing as soon as its looper is idled.
	 */
	Host(final int mediaDurationMillis) {
		// The support library's LocalBroadcastManager outlives a test with its receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Runs AsyncTask background work on the calling thread during execute, so results are
		// already posted when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(mediaDurationMillis, 0);
			}
		});
		bindOnly.add(new Intent("com.example.lagugalauromantis.audio.action.START", null, app, AudioService.class));
		bindOnly.add(new Intent(app, AudioCacheService.class));
		// AudioService binds the cache when it is created.
		bindable(AudioCacheService.class, bindOnly.get(1));
		bindable(AudioService.class, bindOnly.get(0));
		// The PLAY intent also binds to AudioService but is not in bindOnly, so when it shows up
		// among started services run delivers it to onStartCommand.
		bindable(AudioService.class, new Intent("com.example.lagugalauromantis.audio.action.PLAY", null,
				app, AudioService.class));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Calls onBind on the single instance and registers the binder for later binds with an equal
	 * intent, creating the service first if needed.
	 */
	private void bindable(Class<? extends Service> serviceClass, Intent bindIntent) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
				new ComponentName(app, serviceClass), service(serviceClass).onBind(bindIntent));
	}

	/** Hands out started intents and idles every looper until the app is quiet. */
	void run() {
		// At most one hundred rounds; if the app is still busy after that, run returns without
		// error.
		for (int round = 0; round < 100; round++) {
			boolean busy = false;
			Intent intent;
			// Skipped bind intents are still taken off the queue and mark the round busy.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				if (intent.filterEquals(bindOnly.get(0)) || intent.filterEquals(bindOnly.get(1)))
					continue;
				try {
					// The service class comes from the intent's component, so only explicit
					// intents can be delivered.
					Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Service.class);
					service(serviceClass);
					services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// Background loopers are idled before the main one, so work they post to the main
			// looper runs in this same round.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					busy = true;
					shadowOf(looper).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Only a round that found no intent and no pending looper work ends run.
			if (!busy)
				return;
		}
	}
}
