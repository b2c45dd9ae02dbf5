/*
 * Wraps a service in a Binder so a bound client can reach it. The weak reference lets the service
 * be collected, after which get() returns null.
 */
package com.mivorio.dev614087.app999467;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the screens by the app's bound services; it holds the service weakly. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
