package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.f.a.BaseTarget;
import com.bumptech.glide.f.a.c_2;
import com.bumptech.glide.load.resource.b.b_2;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Glide replacement: RequestBuilder with the shrunk members the app calls. a(options) is apply,
 * a(transitionOptions) transition, a(builder) thumbnail, a(view) / a(target) into. Loads a file,
 * a resource id, a content/file Uri or an http(s) URL (fetched with HttpURLConnection into the
 * disk cache folder) off the UI thread and delivers the result on the main looper.
 */
public final class RequestBuilder<T> {

    private static final String TAG = "Glide";

    /** The newest load per view or target; an older load that finishes later is dropped. */
    private static final Map<Object, Load> current = new WeakHashMap<>();

    private final Glide glide;
    private final Context context;
    private final boolean asFile;
    private Object model;
    private RequestOptions options = new RequestOptions();
    private b_2 transitionOptions;
    private RequestBuilder<T> thumbnail;

    RequestBuilder(Glide glide, Context context, boolean asFile) {
        this.glide = glide;
        this.context = context;
        this.asFile = asFile;
    }

    /** load(url or path). */
    public RequestBuilder<T> a(String url) {
        return load(url);
    }

    RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    /** apply(options). */
    public RequestBuilder<T> a(RequestOptions options) {
        this.options = options;
        return this;
    }

    /** transition(options). */
    public RequestBuilder<T> a(b_2 transitionOptions) {
        this.transitionOptions = transitionOptions;
        return this;
    }

    /** thumbnail(request): shown in the same target until this load is done. */
    public RequestBuilder<T> a(RequestBuilder<T> thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    /** into(view). */
    @SuppressWarnings("unchecked")
    public void a(ImageView view) {
        a((BaseTarget<T>) (BaseTarget<?>) new c_2(view));
    }

    /** into(target). */
    public void a(BaseTarget<T> target) {
        Load load = new Load(target);
        synchronized (current) {
            current.put(target.getKey(), load);
        }
        target.onLoadStarted(drawable(options.placeholder));
        if (thumbnail != null) {
            thumbnail.start(load, true);
        }
        start(load, false);
    }

    private void start(final Load load, final boolean isThumb) {
        final int[] size = options.overrideWidth > 0
                ? new int[]{options.overrideWidth, options.overrideHeight}
                : load.target.getSize(context);
        final String key = model + "|" + options.signature + "|" + size[0] + "x" + size[1] + "|" + options.transform;

        if (!asFile) {
            Bitmap cached = glide.memoryCache.get(key);
            if (cached != null) {
                deliver(load, new BitmapDrawable(context.getResources(), cached), isThumb, false);
                return;
            }
            if (model instanceof Integer) {
                Drawable resource = drawable((Integer) model);
                if (resource != null) {
                    deliver(load, resource, isThumb, false);
                } else {
                    fail(load, isThumb, "no drawable " + model);
                }
                return;
            }
        }

        Glide.executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                String error = null;
                try {
                    result = asFile ? localOrFetched(true) : decode(size, key);
                } catch (IOException | RuntimeException e) {
                    error = e.toString();
                }
                final Object loaded = result;
                final String reason = error;
                glide.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            deliver(load, loaded, isThumb, true);
                        } else {
                            fail(load, isThumb, reason);
                        }
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(Load load, Object resource, boolean isThumb, boolean animate) {
        if (!isCurrent(load) || (isThumb && load.done)) {
            return;
        }
        if (!isThumb) {
            load.done = true;
        }
        Transition<? super T> transition = null;
        if (animate && transitionOptions != null && options.animate && resource instanceof Drawable) {
            transition = (Transition<? super T>) (Transition<?>) transitionOptions.transition();
        }
        ((BaseTarget<T>) load.target).a((T) resource, transition);
    }

    private void fail(Load load, boolean isThumb, String reason) {
        Log.w(TAG, "Load failed for " + model + ": " + reason);
        if (isThumb || !isCurrent(load)) {
            return;
        }
        load.done = true;
        // A failed load shows the placeholder again; Glide would show the error drawable from the
        // options when one is set.
        load.target.c(drawable(options.placeholder));
    }

    /** False once a newer load went into the same target or the activity is gone. */
    private boolean isCurrent(Load load) {
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return false;
        }
        synchronized (current) {
            return current.get(load.target.getKey()) == load;
        }
    }

    private Drawable drawable(int resourceId) {
        if (resourceId == 0) {
            return null;
        }
        try {
            return context.getResources().getDrawable(resourceId, context.getTheme());
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "No drawable " + resourceId);
            return null;
        }
    }

    /** Decodes the model for the given size and keeps the bitmap in the memory cache. */
    private Drawable decode(int[] size, String key) throws IOException {
        final Bitmap bitmap;
        String text = model instanceof String ? (String) model : null;
        if (text != null && (text.startsWith("content:") || text.startsWith("file:")
                || text.startsWith("android.resource:"))) {
            final Uri uri = Uri.parse(text);
            bitmap = decode(new Source() {
                @Override
                public InputStream open() throws IOException {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("cannot open " + uri);
                    }
                    return in;
                }
            }, size);
        } else {
            File file = localOrFetched(false);
            try {
                final File source = file;
                bitmap = decode(new Source() {
                    @Override
                    public InputStream open() throws IOException {
                        return new FileInputStream(source);
                    }
                }, size);
            } finally {
                if (isUrl() && !options.diskCacheStrategy.keepsData) {
                    file.delete();
                }
            }
        }
        glide.memoryCache.put(key, bitmap);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private Bitmap decode(Source source, int[] size) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = source.open()) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + model);
        }

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        if (size[0] > 0 && size[1] > 0) {
            while (bounds.outWidth / (decode.inSampleSize * 2) >= size[0]
                    && bounds.outHeight / (decode.inSampleSize * 2) >= size[1]) {
                decode.inSampleSize *= 2;
            }
        }
        if (options.format != null) {
            decode.inPreferredConfig = options.format.config;
        }
        Bitmap bitmap;
        try (InputStream in = source.open()) {
            // Only still images are decoded, so an animated GIF becomes its first frame, where
            // Glide gives a GifDrawable.
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + model);
        }
        return transform(bitmap, size[0], size[1]);
    }

    /** fitCenter and centerCrop; both only scale down, the view scales up when it shows. */
    private Bitmap transform(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0 || options.transform == RequestOptions.NO_TRANSFORM) {
            return bitmap;
        }
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();
        // The scale is capped at 1, so small images are never enlarged; Glide's fitCenter and
        // centerCrop do scale small images up to the target size.
        float scale = Math.min(1f, options.transform == RequestOptions.FIT_CENTER
                ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY));
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true) : bitmap;
        if (options.transform == RequestOptions.CENTER_CROP
                && (scaledWidth > width || scaledHeight > height)) {
            int cropWidth = Math.min(width, scaledWidth);
            int cropHeight = Math.min(height, scaledHeight);
            scaled = Bitmap.createBitmap(scaled, (scaledWidth - cropWidth) / 2,
                    (scaledHeight - cropHeight) / 2, cropWidth, cropHeight);
        }
        return scaled;
    }

    private boolean isUrl() {
        return model instanceof String && (((String) model).startsWith("http://")
                || ((String) model).startsWith("https://"));
    }

    /** The model's file: a local file as it is, a URL fetched into the disk cache folder. */
    private File localOrFetched(boolean keep) throws IOException {
        if (model instanceof File) {
            return checkFile((File) model);
        }
        if (!(model instanceof String)) {
            throw new IOException("unsupported model " + model);
        }
        if (!isUrl()) {
            return checkFile(new File((String) model));
        }
        String url = (String) model;
        File dir = Glide.getPhotoCacheDir(context);
        if (dir == null) {
            throw new IOException("no disk cache folder");
        }
        File file = new File(dir, sha1(url));
        if ((keep || options.diskCacheStrategy.keepsData) && file.length() > 0) {
            return file;
        }
        if (!keep && !options.diskCacheStrategy.keepsData) {
            file = File.createTempFile("fetch", null, dir);
        }
        fetch(url, file);
        return file;
    }

    private static File checkFile(File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no file " + file);
        }
        return file;
    }

    private static void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // These timeouts are longer than Glide's default HTTP fetch timeout of 2500 ms.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("cannot store " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    /** One into() call. */
    private static final class Load {
        final BaseTarget<?> target;
        boolean done;

        Load(BaseTarget<?> target) {
            this.target = target;
        }
    }
}
