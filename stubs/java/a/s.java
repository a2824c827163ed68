package a;

/**
 * Replacement for OkHttp 3's MediaType under the shrunk name the app calls; hands on to okhttp3.MediaType.
 */
public final class s {

    final okhttp3.MediaType delegate;

    s(okhttp3.MediaType delegate) {
        this.delegate = delegate;
    }

    /** MediaType.parse: null when the string is no media type. */
    public static s a(String string) {
        okhttp3.MediaType type = okhttp3.MediaType.parse(string);
        return type != null ? new s(type) : null;
    }

    static s of(okhttp3.MediaType type) {
        return type != null ? new s(type) : null;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
