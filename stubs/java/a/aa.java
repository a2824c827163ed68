package a;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replacement for OkHttp 3's ResponseBody (what z.h() returns); hands on to okhttp3.ResponseBody.
 */
public final class aa {

    private final okhttp3.ResponseBody delegate;

    aa(okhttp3.ResponseBody delegate) {
        this.delegate = delegate;
    }

    /** byteStream(). */
    public InputStream c() {
        return delegate.byteStream();
    }

    /** string(). */
    public String f() throws IOException {
        return delegate.string();
    }
}
