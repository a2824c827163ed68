package a;

import java.util.concurrent.TimeUnit;

/**
 * Replacement for OkHttp 3's OkHttpClient under the shrunk name the app calls; hands on to
 * okhttp3.OkHttpClient. a_2 is OkHttpClient.Builder.
 */
public final class u {

    final okhttp3.OkHttpClient delegate;

    public u() {
        this(new okhttp3.OkHttpClient());
    }

    u(okhttp3.OkHttpClient delegate) {
        this.delegate = delegate;
    }

    /** The real client, for code that works on okhttp3 directly (ClientHttpStack). */
    public okhttp3.OkHttpClient okHttpClient() {
        return delegate;
    }

    /** newCall(Request). */
    public e a(x request) {
        return new e(delegate.newCall(request.delegate));
    }

    /** OkHttpClient.Builder. */
    public static final class a_2 {

        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        /** connectTimeout(timeout, unit). */
        public a_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout(timeout, unit). */
        public a_2 b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** build(). */
        public u a() {
            return new u(builder.build());
        }
    }
}
