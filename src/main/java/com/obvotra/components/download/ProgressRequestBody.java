package com.obvotra.components.download;

import a.s;
import a.y;

import b.m;
import b.r;

import java.io.IOException;

/**
 * RequestBody decorator with progress.
 */
public class ProgressRequestBody extends y {

    protected y delegate;


    protected ProgressListener progressListener;


    protected ProgressSink downloadTask;


    public ProgressRequestBody(y delegate, ProgressListener progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    @Override
    public s a() {
        return delegate.a();
    }

    @Override
    public long b() {
        try {
            return delegate.b();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Falls back to 0 when the delegate throws IOException.
        return 0L;
    }

    @Override
    public void a(b.d sink) throws IOException {
        // A new sink is made on every write, so totalWritten starts from zero each time the body
        // is written.
        downloadTask = new ProgressSink(sink);
        b.d bufferedSink = m.a(downloadTask);


        delegate.a(bufferedSink);


        // Flushing pushes buffered bytes through ProgressSink, so they are counted before this
        // returns.
        bufferedSink.flush();

    }

    protected final class ProgressSink extends b.h {

        private long totalWritten = 0;

        public ProgressSink(r r) {
            super(r);
        }

        @Override
        public void a_(b.c_2 source, long byteCount) throws IOException {
            super.a_(source, byteCount);

            totalWritten += byteCount;

            // The total is read again from the outer body on every chunk.
            progressListener.onProgress(totalWritten, ProgressRequestBody.this.b());
        }
    }

    public interface ProgressListener {
        void onProgress(long bytes, long total);
    }
}
