package a;

import java.io.File;
import java.io.IOException;

/**
 * Replacement for OkHttp 3's RequestBody under the shrunk name the app calls; hands on to
 * okhttp3.RequestBody. The app extends it (ProgressRequestBody): a() is contentType(), b() is
 * contentLength() and a(b.d) is writeTo(BufferedSink).
 */
public abstract class y {

    public abstract s a();

    public long b() throws IOException {
        return -1L;
    }

    public abstract void a(b.d sink) throws IOException;

    /** RequestBody.create(MediaType, File). */
    public static y a(s contentType, File file) {
        return new Wrapped(okhttp3.RequestBody.create(contentType != null ? contentType.delegate : null, file));
    }

    /** The real body OkHttp sends: a wrapped one as it is, any other through this object's members. */
    okhttp3.RequestBody toOkHttp() {
        return new okhttp3.RequestBody() {
            @Override
            public okhttp3.MediaType contentType() {
                s type = y.this.a();
                return type != null ? type.delegate : null;
            }

            @Override
            public long contentLength() throws IOException {
                return y.this.b();
            }

            @Override
            public void writeTo(okio.BufferedSink sink) throws IOException {
                y.this.a(new b.d(sink));
            }
        };
    }

    /** A body that OkHttp made. */
    static class Wrapped extends y {

        final okhttp3.RequestBody delegate;

        Wrapped(okhttp3.RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public s a() {
            return s.of(delegate.contentType());
        }

        @Override
        public long b() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void a(b.d sink) throws IOException {
            delegate.writeTo(sink.delegate);
        }

        @Override
        okhttp3.RequestBody toOkHttp() {
            return delegate;
        }
    }
}
