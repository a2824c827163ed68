package com.bumptech.glide;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Glide replacement: the entry point with the members the app calls. Keeps the decoded bitmaps
 * in a memory cache and fetched files in a disk cache folder; loads run on a small pool and
 * deliver on the main looper.
 */
public final class Glide {

    private static final String DISK_CACHE_NAME = "image_manager_disk_cache";
    private static Glide glide;

    final Context context;
    final LruCache<String, Bitmap> memoryCache;
    static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "glide-load");
            thread.setDaemon(true);
            return thread;
        }
    });
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Glide(Context context) {
        this.context = context;
        int maxKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized Glide get(Context context) {
        // A new application (a new run of the host) gets a new Glide.
        if (glide == null || glide.context != context.getApplicationContext()) {
            glide = new Glide(context.getApplicationContext());
        }
        return glide;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context), context);
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(get(activity), activity);
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(get(fragment.getActivity()), fragment.getActivity());
    }

    /** The disk cache folder, made when missing; null when there is no cache dir. */
    public static File getPhotoCacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        File dir = new File(cacheDir, DISK_CACHE_NAME);
        return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    /** clearMemory. */
    public void e() {
        // This runs on any thread, while Glide's clearMemory asserts that it is called on the main
        // thread.
        memoryCache.evictAll();
    }

    /** clearDiskCache. */
    public void f() {
        // There is no thread check here, while Glide's clearDiskCache throws unless it is called
        // off the main thread.
        File dir = getPhotoCacheDir(context);
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void trimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            memoryCache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            memoryCache.trimToSize(memoryCache.maxSize() / 2);
        }
    }
}
