package b;

import java.io.IOException;

/**
 * Replacement for Okio's BufferedSink under the shrunk name the app calls; hands on to
 * okio.BufferedSink.
 */
public final class d extends r {

    public final okio.BufferedSink delegate;

    public d(okio.BufferedSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public void a_(c_2 source, long byteCount) throws IOException {
        delegate.write(source.delegate, byteCount);
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    okio.Sink toOkio() {
        return delegate;
    }
}
