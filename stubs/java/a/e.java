package a;

import java.io.IOException;

/**
 * Replacement for OkHttp 3's Call (what u.a(request) returns); hands on to okhttp3.Call.
 */
public final class e {

    private final okhttp3.Call delegate;

    e(okhttp3.Call delegate) {
        this.delegate = delegate;
    }

    /** execute(). */
    public z a() throws IOException {
        return new z(delegate.execute());
    }
}
