/*
 * Wraps Glide so images from URLs, files, app resources and content Uris can be loaded into
 * ImageViews, and adds helpers that decode, crop, scale and copy bitmaps. Each loader logs memory
 * stats and a debug line, then checks its Activity, Context or Fragment through isInvalidContext,
 * isInvalidActivity or isInvalidFragment. A Glide request starts only when that check passes, so
 * no load is started for a null, finishing or destroyed host. File loads carry the file's
 * modification time as a string, and downloadAndLoadImage hands its file on to
 * loadImageFileWithCallbacks. Bitmap work goes to the shared BitmapProcessor instance.
 */
package com.obvotra.components.image;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.b.h;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.obvotra.components.image.bitmap.BitmapProcessor;
import com.obvotra.components.storage.MemoryUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Glide based image loading and bitmap helpers.
 */

public class GlideHelper {

    // debug tag
    private static final String TAG = "GlideHelper";

    /**
     * Passing the Activity to Glide.with ties the request to that activity; the private overload
     * does the actual request building.
     */
    public static void loadThumb(Activity a, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading thumb " + thumb_url +
                " into " + thumb_view + " with placeholder " + no_thumb_resource +
                " with activity " + a, AppConfig.debugGlide);

        // Memory stats are logged before the validity check, so they are also logged for a load
        // that is then skipped.
        MemoryUtils.logMemoryStats(a);

        if(!isInvalidActivity(a)) {
            loadThumb(Glide.with(a), thumb_url, thumb_view, no_thumb_resource);
        }
    }

    /**
     * Taking a RequestManager lets each caller choose the lifecycle scope; this method only builds
     * the options and starts the load into thumb_view.
     */
    private static void loadThumb(RequestManager glide, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        RequestOptions options = RequestOptions.b(h.a).e();

        glide.a(thumb_url).a(options).a(thumb_view);
    }

    /**
     * Same guard sequence as loadThumb, but the request built by the private overload adds a
     * transform step.
     */
    public static void loadTransformedThumb(Activity a, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading thumb " + thumb_url +
                " into " + thumb_view + " with placeholder " + no_thumb_resource + " with activity " + a, AppConfig.debugGlide);
        MemoryUtils.logMemoryStats(a);

        if(!isInvalidActivity(a)) {
            loadTransformedThumb(Glide.with(a), thumb_url, thumb_view, no_thumb_resource);
        }
    }

    /**
     * no_thumb_resource goes into the options here, and the transform object, created with
     * argument 1, is applied after the options and before the target view.
     */
    private static void loadTransformedThumb(RequestManager glide, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        RequestOptions options = RequestOptions.b(h.c).a(no_thumb_resource);

        com.bumptech.glide.load.resource.b.b_2 transform = com.bumptech.glide.load.resource.b.b_2.a(1);

        glide.a(thumb_url).a(options).a(transform).a(thumb_view);
    }

    // Loads url_large, showing url_small as thumbnail meanwhile
    public static void loadLargeThumb(Context c, String url_small, String url_large, ImageView big_thumb, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading large thumb " + url_large +
                " (small thumb " + url_small + ") into " + big_thumb + " with placeholder " +
                no_thumb_resource + " with context " + c,AppConfig.debugGlide);

        if(!isInvalidContext(c)) {
            // The large and small requests get separate option sets; only the large one receives
            // no_thumb_resource and the context.
            RequestOptions options = RequestOptions.b(h.c).a(no_thumb_resource).b(c);
            RequestOptions thumb_options = RequestOptions.b(h.c).f();

            // The small-URL request is built with the same Glide.with(c) scope and nested inside
            // the large request before the target is set.
            Glide.with(c).a(url_large).a(options).a(
                    Glide.with(c).a(url_small).a(thumb_options)).a(big_thumb);
        }
    }

    /**
     * The view's width and height are only logged; before layout they are 0.
     */
    public static void loadResourceThumb(Context c, int resource, ImageView image_view) {
        AppUtils.logDebugIf(TAG, "Loading resource thumb " + resource +
                " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                + ") with context " + c, AppConfig.debugGlide);

        MemoryUtils.logMemoryStats(c);

        if(!isInvalidContext(c)) {
            // Above SDK 8 the resource goes through Glide. At 8 or below the drawable is set
            // directly and synchronously from the context's Resources.
            if(AppConfig.sdkVersion > 8) {
                Glide.with(c).a(resource).a(image_view);
            } else {
                image_view.setImageDrawable(c.getResources().getDrawable(resource));
            }
        }
    }

    public static void loadResourceThumb(Fragment f, int resource, ImageView image_view) {
        AppUtils.logDebugIf(TAG, "Loading resource thumb " + resource +
                " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                + ") with fragment " + f, AppConfig.debugGlide);

        // getActivity() is read here before the fragment check, so it may be null for a detached
        // fragment.
        MemoryUtils.logMemoryStats(f.getActivity());

        // isInvalidFragment also checks the host activity, so a fragment whose activity is
        // finishing is skipped.
        if(!isInvalidFragment(f)) {
            if(AppConfig.sdkVersion > 8) {
                Glide.with(f).a(resource).a(image_view);
            } else {
                image_view.setImageDrawable(f.getActivity().getResources().getDrawable(resource));
            }
        }
    }

    // Signed with the file's modification date so a changed file is reloaded
    public static void loadSmallSignedImage(Context c, File image_file, ImageView thumb_view) {
        // File.lastModified returns 0 for a missing file, so such a file gets the key string "0".
        // A file modified at 1500000000000 ms gives "1500000000000". Any rewrite changes this
        // value.
        String dateModified = Long.toString(image_file.lastModified());
        MemoryUtils.logMemoryStats(c);

        AppUtils.logDebugIf(TAG, "Loading small image signed " +
                "file " + image_file + " into " + thumb_view + " with context " + c,
                AppConfig.debugGlide);

        if(!isInvalidContext(c)) {
            RequestOptions options = RequestOptions.b(new com.bumptech.glide.g.c_2(dateModified));
            // Only IllegalArgumentException from starting the load is caught and logged; other
            // exceptions reach the caller.
            try {
                Glide.with(c).a(image_file).a(options).a(thumb_view);
            } catch (IllegalArgumentException e) {
                AppUtils.logError(TAG, "Error loading image " + image_file + " into " + thumb_view + " with context " + c);
            }
        }
    }

    // True (and logged) when the context is null or a finishing/destroyed activity
    private static boolean isInvalidContext(Context c) {
        // Any non-null context that is not an Activity, such as the application context, counts as
        // valid. Activities get the lifecycle checks as well.
        boolean invalid_context = false;

        if (c == null) {
            AppUtils.logError(TAG, "Context c is invalid " + c);
            invalid_context = true;
        } else if (c instanceof Activity) {
            invalid_context = isInvalidActivity((Activity) c);
        }

        return invalid_context;
    }

    @SuppressLint("NewApi")
    private static boolean isInvalidActivity(Activity a) {
        boolean invalid_activity = false;

        // isDestroyed exists only from API 17, so the short-circuit && keeps it from being called
        // on older devices. On API 16 a destroyed but not finishing activity therefore counts as
        // valid.
        if(a == null || a.isFinishing() || (AppConfig.sdkVersion >= 17 && a.isDestroyed())) {
            AppUtils.logError(TAG, "Activity a is invalid " + a);
            invalid_activity = true;
        }

        return invalid_activity;
    }

    private static boolean isInvalidFragment(Fragment f) {
        boolean invalid_fragment = false;

        // A removing fragment is rejected first. Otherwise the host activity decides, and a
        // detached fragment's null activity fails that null check.
        if(f == null || f.isRemoving()) {
            AppUtils.logError(TAG, "Fragment f is invalid " + f);
            invalid_fragment = true;
        } else {
            invalid_fragment = isInvalidActivity(f.getActivity());
        }

        return invalid_fragment;
    }

    /**
     * photo_path must be non-null, since the File(String) constructor throws NullPointerException
     * on null.
     */
    public static void loadImagePath(Activity a, String photo_path, ImageView image_view) {
        File photo_file = new File(photo_path);
        loadImageFile(a, photo_file, image_view);
    }

    @SuppressLint("NewApi")
    public static void loadImageFile(Activity a, File photo_file, ImageView image_view) {
        MemoryUtils.logMemoryStats(a);
        AppUtils.logDebugIf(TAG, "Loading image file maximazing " + photo_file +
                " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                + ") with activity " + a, AppConfig.debugGlide);

        if(!isInvalidActivity(a)) {
            // This modification-time string changes whenever the file is rewritten, so a reload of
            // an edited photo is not mistaken for the old one.
            String dateModified = Long.toString(photo_file.lastModified());

            // PREFER_ARGB_8888 asks for 32-bit pixels instead of a smaller format. The options
            // start from the activity, take the value 100 and end with the modification-time
            // object.
            RequestOptions options = RequestOptions.f(a).b(100)
                    .a(DecodeFormat.PREFER_ARGB_8888)
                    .a(new com.bumptech.glide.g.c_2(dateModified));

            Glide.with(a).a(photo_file).a(options).a(image_view);
        }
    }

    // Like loadImageFile, but the longer side is limited to cap_size
    public static void loadImageFileCapped(Activity a, File photo_file, ImageView image_view, int cap_size) {
        MemoryUtils.logMemoryStats(a);
        AppUtils.logDebugIf(TAG, "Loading image file maximazing " + photo_file +
                "capped to " + cap_size + " into " + image_view + " (" + image_view.getWidth() +
                "x" + image_view.getHeight() + ")"
                + "with activity " + a, AppConfig.debugGlide);

        if(!isInvalidActivity(a)) {
            String dateModified = Long.toString(photo_file.lastModified());

            RequestOptions options = RequestOptions.f(a).b(100)
                    .a(DecodeFormat.PREFER_ARGB_8888)
                    .a(new com.bumptech.glide.g.c_2(dateModified));

            // When the size cannot be read, the error is logged and no load is started at all, so
            // the view keeps whatever it showed before.
            Point image_size = ImageUtils.getImageSize(photo_file);
            if(image_size == null) {
                AppUtils.logError(TAG, "Image size null " + photo_file);
            } else {
                // The image is only ever shrunk, and the aspect ratio is kept. For 4000x3000 with
                // cap 1024, the landscape branch gives 1024x768. For 1000x2000 with cap 800, the
                // result is 400x800. A square goes to the else branch and becomes cap x cap. The
                // int casts truncate.
                if(Math.max(image_size.x, image_size.y) > cap_size) {
                    int override_w, override_h;
                    if(image_size.x < image_size.y) {
                        override_w = (int) (cap_size * ((float) image_size.x / (float) image_size.y));
                        override_h = cap_size;
                    } else {
                        override_w = cap_size;
                        override_h = (int) (cap_size * ((float) image_size.y / (float) image_size.x));
                    }

                    AppUtils.logDebug(TAG, "Loaded image size capped to " + override_w + "x" + override_h);
                    // The returned options replace the old reference, so the override reaches the
                    // load below.
                    options = options.a(override_w, override_h);
                }

                Glide.with(a).a(photo_file).a(options).a(image_view);
            }
        }
    }

    /**
     * Same options as loadImageFile, with a custom view target instead of the bare view so callers
     * learn the outcome. Both Runnables may be null.
     */
    public static void loadImageFileWithCallbacks(final Context c, final File photo_file, final ImageView image_view,
                                                  final Runnable after_load, final Runnable load_failed) {
        MemoryUtils.logMemoryStats(c);
        AppUtils.logDebugIf(TAG, "Loading image file maximazing " + photo_file +
                " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                + ") with context " + c, AppConfig.debugGlide);

        if(!isInvalidContext(c)) {
            String dateModified = Long.toString(photo_file.lastModified());

            RequestOptions options = RequestOptions.f(c).b(100)
                    .a(DecodeFormat.PREFER_ARGB_8888)
                    .a(new com.bumptech.glide.g.c_2(dateModified));

            Glide.with(c).a(photo_file).a(options).a(
                    new com.bumptech.glide.f.a.c_2(image_view) {
                        @Override
                        public void a(Drawable resource, Transition<? super Drawable> transition) {
                            // super runs first so the base target handles the drawable before
                            // after_load runs.
                            super.a(resource, transition);
                            AppUtils.logDebugIf(TAG,
                                    "Loaded " + photo_file + " into " + image_view + " with after_load: " + after_load,
                                    AppConfig.debugGlide);
                            if (after_load != null) {
                                after_load.run();
                            }
                        }

                        @Override
                        public void c(Drawable errorDrawable) {
                            // super handles the error drawable before load_failed runs.
                            super.c(errorDrawable);
                            AppUtils.logError(TAG, "ERROR loading " + photo_file + " into " +
                                    image_view + " with after_load: " + after_load);
                            if (load_failed != null) {
                                load_failed.run();
                            }
                        }
                    });
        }
    }

    public static void loadImageUrl(Activity a, String url, ImageView image_view) {
        MemoryUtils.logMemoryStats(a);

        // These checks come first because the log line below calls getWidth on image_view. An
        // empty or null URL never reaches Glide.
        if(url == null || url.equals("")
                || image_view == null || a == null) {
            AppUtils.logError(TAG, "Error glide url " + url + " image_view " + image_view +
                    " (" + (image_view != null ? image_view.getWidth() + "x" + image_view.getHeight() : "no view")
                    + ") activity " + a);
        } else {
            AppUtils.logDebugIf(TAG, "Loading image url maximazing " + url +
                    " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                    + ") with activity " + a, AppConfig.debugGlide);

            // A null activity was already rejected above, so this check only filters finishing or
            // destroyed activities.
            if(!isInvalidActivity(a)) {
                RequestOptions options = RequestOptions.f(a).b(100)
                        .a(DecodeFormat.PREFER_ARGB_8888);

                Glide.with(a).a(url).a(options).a(image_view);
            }
        }
    }

    // http urls are downloaded to a file first; anything else is taken as a local path
    public static void downloadAndLoadImage(final Context context, final String image_url,
                                            final FileReadyCallback onLoadFile,
                                            final Runnable onLoadFail,
                                            final SizeChangedCallback onSizeAfterLoad,
                                            final ImageView image_view) {
        // image_view.getWidth is called before any check, so image_view must be non-null.
        AppUtils.logDebugIf(TAG, "Download and load image " + image_url +
                " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                + ") with context " + context, AppConfig.debugGlide);

        // With a null URL or an invalid context nothing happens, and none of the callbacks run.
        if(!isInvalidContext(context) && image_url != null) {
            // The "http" prefix also matches https URLs. Every other string is treated as a local
            // file path.
            if(image_url.startsWith("http")) {
                // Integer.MIN_VALUE: keep the original size
                Glide.with(context).i().a(image_url).a(new com.bumptech.glide.f.a.f<File>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                    @Override
                    public void c(Drawable errorDrawable) {
                        AppUtils.logDebug(TAG, "Failed download of " + image_url + " fail listener: " + onLoadFail);
                        // onLoadFail is null-checked, but onLoadFile and onSizeAfterLoad are
                        // called without checks in both branches.
                        if(onLoadFail != null) {
                            onLoadFail.run();
                        }
                    }

                    @Override
                    public void a(File resource, Transition<? super File> transition) {
                        AppUtils.logDebug(TAG, "Resource ready " + image_url + " onloadfile listener: " + onLoadFile);
                        // The caller gets the file before it is displayed. The size is read from
                        // the file now but reported only after the image has loaded into the view.
                        onLoadFile.onFileReady(resource);
                        final Point image_size = ImageUtils.getImageSize(resource.getAbsolutePath());
                        loadImageFileWithCallbacks(context, resource, image_view, new Runnable() {
                            @Override
                            public void run() {
                                // If the image then fails to load, onLoadFail runs instead and no
                                // size is reported.
                                onSizeAfterLoad.onSizeChanged(image_size.x, image_size.y);
                            }
                        }, onLoadFail);
                    }
                });
            } else {
                File image_file = new File(image_url);
                // In the local branch the file callback runs at once, before the load has started
                // and whether or not the file exists.
                onLoadFile.onFileReady(image_file);
                final Point image_size = ImageUtils.getImageSize(image_url);
                loadImageFileWithCallbacks(context, image_file, image_view, new Runnable() {
                    @Override
                    public void run() {
                        onSizeAfterLoad.onSizeChanged(image_size.x, image_size.y);
                    }
                }, onLoadFail);
            }
        }
    }

    /**
     * Unlike loadImageUrl, image_url is not checked here and is passed to Glide as is.
     */
    public static void loadImageUrlWithPlaceholder(Context c, String image_url,
                                                   ImageView image_view, int no_thumb_resource) {
        MemoryUtils.logMemoryStats(c);
        AppUtils.logDebugIf(TAG, "Loading image url maximazing " + image_url +
                " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight()
                + ") with context " + c + " and placeholder " + no_thumb_resource, AppConfig.debugGlide);

        if(!isInvalidContext(c)) {
            RequestOptions options = RequestOptions.c(no_thumb_resource);
            Glide.with(c).a(image_url).a(options).a(image_view);
        }
    }

    public static void clearMemoryCache(Context c) {
        AppUtils.logDebug(TAG, "Clear glide mem cache with context " + c);
        // Glide.get returns the process-wide Glide instance, so clearing through the application
        // context empties the memory cache for every screen.
        if(!isInvalidContext(c) && AppConfig.sdkVersion > 8) {
            Glide.get(c.getApplicationContext()).e();
        }
    }

    public static void clearDiskCache(Context c) {
        AppUtils.logDebug(TAG, "Clear glide disk cache with context " + c);

        if(!isInvalidContext(c)) {
            // clearDiskCacheIfAllowed repeats the context check and also applies the SDK guard.
            clearDiskCacheIfAllowed(c);
        }
    }

    public static File getDiskCacheDir(Context c) {
        File cache_dir = null;
        // Returns null when the context is invalid. Above SDK 10 Glide's photo cache directory is
        // used, otherwise "image_cache" under the external cache directory.
        if(!isInvalidContext(c)) {
            // Fetch cache dir
            cache_dir = (AppConfig.sdkVersion > 10)
                    ? Glide.getPhotoCacheDir(c)
                    : new File(c.getExternalCacheDir(), "image_cache");
        }

        return  cache_dir;
    }

    public static void clearDiskCacheIfAllowed(Context c) {
        if(!isInvalidContext(c) && AppConfig.sdkVersion > 8) {
            Glide.get(c).f();
        }
    }

    /**
     * level is passed through unchanged; callers normally forward the level from a trim-memory
     * callback.
     */
    public static void trimMemory(Context c, int level) {
        if(!isInvalidContext(c)) {
            Glide.get(c).trimMemory(level);
        }
    }

    /**
     * v must be non-null, because its context is read for the memory log.
     */
    public static Bitmap getViewBitmap(View v) {
        MemoryUtils.logMemoryStats(v.getContext());
        return BitmapProcessor.getInstance().getViewBitmap(v);
    }

    public static Bitmap cropBitmap(Bitmap bmp, int x, int y, int w, int h) {
        // Crops to the w by h region whose top-left corner is at (x, y) in bmp.
        return BitmapProcessor.getInstance().createBitmap(bmp, x, y, w, h);
    }

    public static Bitmap createBitmap(Context c, int w, int h, Bitmap.Config config) {
        MemoryUtils.logMemoryStats(c);
        return BitmapProcessor.getInstance().createBitmap(w, h, config);
    }

    public static Bitmap scaleBitmap(Context c, Bitmap bmp_to_scale, int img_width, int img_height, boolean filter) {
        return BitmapProcessor.getInstance().createScaledBitmap(bmp_to_scale, img_width, img_height, filter);
    }

    /**
     * Shortcut for decodeBitmapFile with force_load false.
     */
    public static Bitmap loadBitmapFile(File image_file, int max_size) {
        return decodeBitmapFile(image_file, max_size, false);
    }

    // Decodes subsampled to about max_size and applies the EXIF rotation
    public static Bitmap decodeBitmapFile(File image_file, int max_size, boolean force_load) {
        // A missing file returns null before any decoding, so callers must handle a null bitmap.
        BufferedInputStream is;
        try {
            is = new BufferedInputStream(new FileInputStream(image_file));
        } catch (FileNotFoundException fe) {
            AppUtils.logError(TAG, "FileNotFound " + image_file.getAbsolutePath());
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory keeps one pixel out of inSampleSize in each direction. A value of 4 on a
        // 4000x3000 file gives about 1000x750, so memory drops by about 16 times.
        options.inSampleSize = ImageUtils.getSampleSize(image_file, max_size);

        Bitmap bmp = BitmapProcessor.getInstance().decodeStream(is, options);
        // The stream is closed right after decoding; the rotation step reads the EXIF data again
        // by path.
        closeQuietly(is);

        AppUtils.logDebug(TAG, "decoding file " + image_file + " max_size " + max_size + " bmp " + bmp);

        return ImageUtils.applyExifRotation(bmp, image_file.getAbsolutePath());
    }

    public static Bitmap transformBitmap(Bitmap bmp, int x, int y, int w, int h, Matrix m, boolean filter) {
        return BitmapProcessor.getInstance().createBitmap(bmp, x, y, w, h, m, filter);
    }

    /**
     * Get a file path from a Uri: from the document id for document Uris on API 19 and above,
     * else from the _data column of the Uri itself.
     *
     * @param context The context.
     * @param contentUri The Uri to query.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {

        // On API 19 and above document Uris are resolved through their document id. Plain
        // MediaStore content Uris use the _data column directly.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, contentUri))
            return getPathFromDocumentUri(context, contentUri);
        else
            return getPathFromContentUri(context, contentUri);
    }

    /**
     * Only the _data column is requested, and only the first row is read. With no rows the method
     * returns null.
     */
    public static String getPathFromContentUri(Context context, Uri contentUri) {

        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    @TargetApi(19)
    public static String getPathFromDocumentUri(Context context, Uri contentUri) {
        // A document id such as "image:42" splits into "image" and "42", and "42" is used as the
        // MediaStore row id. An id without a colon returns an empty string.
        String[] id_parts = DocumentsContract.getDocumentId(contentUri).split(":");
        if (id_parts.length < 2) {
            return "";
        }
        String id = id_parts[1];

        String[] column = { MediaStore.Images.Media.DATA };
        // The id is bound through the ? placeholder and not concatenated into the selection.
        String sel = MediaStore.Images.Media._ID + "=?";

        // The query always targets the external images table, whatever provider issued the
        // document Uri.
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        // This method returns an empty string when no row matches, while getPathFromContentUri
        // returns null.
        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }

        cursor.close();

        return filePath;
    }

    @Nullable
    public static File copyUriToTempFile(Context context, ContentResolver cr, Uri uri) {
        File file = null;
        // A null uri returns null without touching the resolver.
        if (uri != null) {
            FileInputStream in = null;
            FileOutputStream out = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = cr.openFileDescriptor(uri, "r");
                FileDescriptor fd = pfd.getFileDescriptor();
                in = new FileInputStream(fd);
                // The temp file name ends in .png whatever the source content is, and
                // File.createTempFile makes each name unique within the cache dir.
                String tempFilename = createTempFilePath(context);
                out = new FileOutputStream(tempFilename);

                byte[] buf = new byte[4096];
                int len;
                // Data is copied 4096 bytes at a time until read returns -1 at end of stream.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                // file is set only after the whole copy succeeds, so an IOException partway
                // through returns null.
                file = new File(tempFilename);
            } catch (IOException e) {
                // IO errors leave file null
            } finally {
                // Both streams and the descriptor are closed on every path, including when only the
                // input was opened.
                closeQuietly(in);
                closeQuietly(out);
                closeQuietly(pfd);
            }
        }
        return file;
    }

    /**
     * Every Throwable from close is swallowed, and a null argument is ignored, so this can be
     * called on resources that were never opened.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The directory is the app's internal cache dir.
     */
    private static String createTempFilePath(Context context) throws IOException {
        File outputDir = context.getCacheDir();
        File outputFile = File.createTempFile("image", ".png", outputDir);
        return outputFile.getAbsolutePath();
    }

    public static Bitmap loadBitmapResource(Context c, int resource) {
        MemoryUtils.logMemoryStats(c);
        // Decodes at full size with no sampling.
        return BitmapProcessor.getInstance().decodeResource(c.getResources(), resource);
    }

}
