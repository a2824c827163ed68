package b;

import java.io.IOException;

/**
 * Replacement for Okio's ForwardingSink under the shrunk name the app calls; hands on to the sink
 * it wraps. Subclasses override a_ (write) and call super.a_ to pass the bytes on.
 */
public class h extends r {

    private final r delegate;

    public h(r delegate) {
        this.delegate = delegate;
    }

    @Override
    public void a_(c_2 source, long byteCount) throws IOException {
        delegate.a_(source, byteCount);
    }

    /** Writes go through a_ (so an override sees them); flush, close and timeout go to the wrapped sink. */
    @Override
    okio.Sink toOkio() {
        return new okio.ForwardingSink(delegate.toOkio()) {
            @Override
            public void write(okio.Buffer source, long byteCount) throws IOException {
                a_(new c_2(source), byteCount);
            }
        };
    }
}
