package com.a.a;

import com.squareup.leakcanary.RefWatcher;

/**
 * Replacement for LeakCanary's RefWatcher under the shrunk name the app calls; hands on to
 * com.squareup.leakcanary.RefWatcher. a(object) is watch(object).
 */
public final class a_2 {

    private final RefWatcher delegate;

    public a_2(RefWatcher delegate) {
        this.delegate = delegate;
    }

    /** watch(object): the object is expected to become weakly reachable soon. */
    public void a(Object watchedReference) {
        delegate.watch(watchedReference);
    }
}
