/*
 * Wraps a service in a binder for clients in the same process.
 */
package net.mivorio.dev715649.app1008431;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. Clients get the service instance through
 * serviceReference; the weak reference lets the service be collected while a client still holds
 * the binder.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Once the service is collected, serviceReference.get() returns null, so clients must
        // check before use.
        serviceReference = new WeakReference<>(service);
    }
}
