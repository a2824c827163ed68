/*
 * Wraps a RequestBody and reports bytes written as the body is sent. writeTo wraps OkHttp's sink
 * in a ProgressSink, buffers it and streams the delegate through it. Each write to the
 * ProgressSink adds to its total and calls the listener with that total and the delegate's length.
 */
package com.obvotra.components.download;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * RequestBody decorator with progress.
 */
public class ProgressRequestBody extends RequestBody {

    protected RequestBody delegate;


    protected ProgressListener progressListener;


    protected ProgressSink progressSink;


    public ProgressRequestBody(RequestBody delegate, ProgressListener progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        // An IOException is printed and turned into length 0, which is also the total passed to
        // the listener.
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh sink is made on each writeTo, so the count restarts at zero if the body is
        // written again.
        progressSink = new ProgressSink(sink);
        BufferedSink bufferedSink = Okio.buffer(progressSink);


        delegate.writeTo(bufferedSink);


        // Flushing pushes the last buffered bytes through the ProgressSink so the final call
        // reports the full length.
        bufferedSink.flush();

    }

    protected final class ProgressSink extends ForwardingSink {

        private long totalWritten = 0;

        public ProgressSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);

            totalWritten += byteCount;

            // The total is queried on every chunk; for example, 8192 of 20000 bytes.
            progressListener.onProgress(totalWritten, ProgressRequestBody.this.contentLength());
        }
    }

    public interface ProgressListener {
        void onProgress(long bytes, long total);
    }
}
