/*
 * Wraps a service in a WeakReference for bound clients; get() returns null once the service has
 * been garbage-collected, so clients must check.
 */
package com.dralerio.lagugalauromantis;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's in-process services; the bound client reads the service from
 * serviceReference. The reference is weak so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
