package a;

/**
 * Replacement for OkHttp 3's Response under the shrunk name the app calls; hands on to okhttp3.Response.
 */
public final class z {

    private final okhttp3.Response delegate;

    z(okhttp3.Response delegate) {
        this.delegate = delegate;
    }

    /** header(name): null when absent. */
    public String a(String name) {
        return delegate.header(name);
    }

    /** isSuccessful(). */
    public boolean d() {
        return delegate.isSuccessful();
    }

    /** headers(). */
    public okhttp3.Headers g() {
        return delegate.headers();
    }

    /** body(). */
    public aa h() {
        return delegate.body() != null ? new aa(delegate.body()) : null;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
