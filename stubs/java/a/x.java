package a;

/**
 * Replacement for OkHttp 3's Request under the shrunk name the app calls; hands on to okhttp3.Request.
 * a_2 is Request.Builder.
 */
public final class x {

    final okhttp3.Request delegate;

    x(okhttp3.Request delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    /** Request.Builder. */
    public static final class a_2 {

        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        /** url(String). */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** post(RequestBody). */
        public a_2 a(y body) {
            builder.post(body.toOkHttp());
            return this;
        }

        /** header(name, value). */
        public a_2 b(String name, String value) {
            builder.header(name, value);
            return this;
        }

        /** build(). */
        public x d() {
            return new x(builder.build());
        }
    }
}
