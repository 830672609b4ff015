/*
 * A Binder that holds its service only through a WeakReference, so clients must check
 * serviceReference.get() for null once the service has been collected.
 */
package net.mivorio.dev524178.app498884;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: they reach the service through
 * serviceReference. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
