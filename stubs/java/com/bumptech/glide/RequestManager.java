package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Glide replacement: RequestManager with the shrunk members the app calls. a(model) is load,
 * i() is downloadOnly (the fetched file).
 */
public final class RequestManager {

    private final Glide glide;
    private final Context context;

    /**
     * Unlike Glide's RequestManager, which follows a lifecycle and pauses its requests on stop,
     * this stub keeps only a Glide and a Context, so no load is paused.
     */
    RequestManager(Glide glide, Context context) {
        this.glide = glide;
        this.context = context;
    }

    public RequestBuilder<Drawable> a(String url) {
        return new RequestBuilder<Drawable>(glide, context, false).a(url);
    }

    public RequestBuilder<Drawable> a(File file) {
        return new RequestBuilder<Drawable>(glide, context, false).load(file);
    }

    public RequestBuilder<Drawable> a(int resourceId) {
        return new RequestBuilder<Drawable>(glide, context, false).load(resourceId);
    }

    public RequestBuilder<File> i() {
        return new RequestBuilder<File>(glide, context, true);
    }
}
