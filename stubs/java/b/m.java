package b;

/**
 * Replacement for Okio's Okio class under the shrunk name the app calls; hands on to okio.Okio.
 */
public final class m {

    private m() {
    }

    /** Okio.buffer(Sink). */
    public static d a(r sink) {
        return new d(okio.Okio.buffer(sink.toOkio()));
    }
}
