package b;

/**
 * Replacement for Okio's Buffer under the shrunk name the app calls; hands on to okio.Buffer.
 */
public final class c_2 {

    final okio.Buffer delegate;

    c_2(okio.Buffer delegate) {
        this.delegate = delegate;
    }
}
