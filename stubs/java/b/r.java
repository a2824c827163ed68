package b;

import java.io.IOException;

/**
 * Replacement for Okio's Sink under the shrunk name the app calls; hands on to okio.Sink.
 * a_(source, byteCount) is write(Buffer, long).
 */
public abstract class r {

    public abstract void a_(c_2 source, long byteCount) throws IOException;

    /** The real sink that this one stands for. */
    abstract okio.Sink toOkio();
}
