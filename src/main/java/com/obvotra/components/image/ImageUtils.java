/*
 * Static helpers for images on disk and on screen: decoding scaled bitmaps through GlideHelper,
 * reading dimensions without decoding pixels, applying EXIF rotation, writing scaled copies,
 * copying http or content URIs into local files, and saving a view's rendered pixels to a file.
 * URI copies flow from saveUriToFile to either HttpUtils or one of two ContentResolver copy
 * routines, and DownloadTask runs that chain off the main thread. View saving comes in two forms.
 * saveViewToFileWithAlpha captures, crops, scales, applies alpha and compresses in one synchronous
 * call. ViewSaveTask captures on the UI thread, writes in the background, and then releases the
 * drawing cache and its references.
 */
package com.obvotra.components.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils 	{

	/**
	 * The string passed on is the absolute path followed by "?size=" and the size, e.g.
	 * /sdcard/a.jpg?size=512.
	 */
	public static Bitmap loadScaledBitmap(File imageFile, int size, boolean force_load) {
		return decodeScaledBitmap(imageFile, size, imageFile.getAbsolutePath()+"?size="+size, force_load);
	}

	public static Bitmap loadScaledBitmapCached(File imageFile, int size, String uri_cached) {
		return decodeScaledBitmap(imageFile, size, uri_cached, false);
	}

	/**
	 * Decoding goes to GlideHelper.decodeBitmapFile with the absolute file, the size and
	 * force_load.
	 */
	public static Bitmap decodeScaledBitmap(File imageFile, int size, String uri_cached, boolean force_load) {
		return GlideHelper.decodeBitmapFile(imageFile.getAbsoluteFile(), size, force_load);
	}
	
	/**
	 * Finds the power-of-two subsample factor that brings the image's longer side to at most size,
	 * reading only the bounds. It returns 0 when the file cannot be opened; 0 is not a valid
	 * factor, so callers need to check for it.
	 */
	public static int getSampleSize(File imageFile, int size)	{
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so even
		// very large images are cheap to measure.
		decodeOptions.inJustDecodeBounds = true;
		try {
			InputStream boundsStream = new BufferedInputStream(new FileInputStream(imageFile));
			BitmapFactory.decodeStream(boundsStream, null, decodeOptions);
			GlideHelper.closeQuietly(boundsStream);
		} catch (FileNotFoundException e1) {
			AppUtils.logError("ImageUtils", "PreImage file not found "+ imageFile);
			return 0;
		}
		int height = decodeOptions.outHeight;
		int width = decodeOptions.outWidth;
		
		AppUtils.logDebug("ImageUtils", "Bmp " + imageFile.getAbsolutePath() + " raw height " + decodeOptions.outHeight + " width " + decodeOptions.outWidth);
		
		int origMax = Math.max(height, width);
		int sampleSize = 1;
		
		// Doubling continues until the integer division fits. For a longer side of 3000 and size
		// 1000: 3000/1, then 3000/2=1500, then 3000/4=750, so 4 is returned. An image already
		// within size keeps 1.
		if (origMax > size) {
			while (origMax / sampleSize > size)
				sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int scaleWidth, int scaleHeight) {
		return GlideHelper.scaleBitmap(null, bitmap, scaleWidth, scaleHeight, true);
	}
	
	/**
	 * Returns width in x and height in y, or null when the path cannot be opened or reading the
	 * bounds throws.
	 */
	public static Point getImageSize(String path)	{
		FileInputStream fis;
		Point size;
		try {
			fis = new FileInputStream(path);
			size = readImageSize(fis);
		} catch (FileNotFoundException e1) {
			AppUtils.logError("ImageUtils", "getImageSize File not found: " + path);
			size = null;
		}
		return size;
	}
	
	/**
	 * Same as the String overload but for a File; the error log shows the absolute path.
	 */
	public static Point getImageSize(File file)	{
		FileInputStream fis;
		Point size;
		try {
			fis = new FileInputStream(file);
			size = readImageSize(fis);
		} catch (FileNotFoundException e1) {
			AppUtils.logError("ImageUtils", "getImageSize File not found: " + file.getAbsolutePath());
			size = null;
		}
		return size;
	}

	/**
	 * Closing the buffered wrapper also closes fis, so callers must not reuse the stream. Any
	 * exception while measuring is logged and yields null rather than propagating.
	 */
	private static Point readImageSize(FileInputStream fis)	{
		Point size = null;
		try	{
			BitmapFactory.Options bmoptions;
			bmoptions = new BitmapFactory.Options();
			bmoptions.inJustDecodeBounds = true;
			BufferedInputStream bsi = new BufferedInputStream(fis);
			BitmapFactory.decodeStream(bsi, null, bmoptions);
			bsi.close();

			size = new Point(bmoptions.outWidth, bmoptions.outHeight);
		} catch(Exception e)	{
			AppUtils.logError("bmp", "Error in obtaining size");
			AppUtils.logException(e);
			size = null;
		}
		return size;
	}
	
	/**
	 * Returns the bitmap turned upright according to its EXIF orientation tag. A null input
	 * returns null, and an IOException while reading EXIF also yields null even for a non-null
	 * input. Paths containing "mask" skip EXIF reading and keep orientation 0.
	 */
	public static Bitmap applyExifRotation(Bitmap sourceBitmap, String path) {
		String tag = "exif";
		Bitmap rotatedBitmap = sourceBitmap;

		
		if (sourceBitmap == null) {
			rotatedBitmap = null;
		} else {
			int orientation = 0;
			
			
			try {
				if (!path.contains("mask")) {
					ExifInterface exif = new ExifInterface(path);
					
					// -1 is returned when the file has no orientation tag, which falls through to
					// the identity redraw.
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

					AppUtils.logDebug(tag, "orientation " + orientation);
				}
			} catch (IOException e) {
				AppUtils.logError(tag, "Error in exif reader");
				return null;
			}
			

			Matrix m = new Matrix();

			// Orientations other than these keep an identity matrix and are still redrawn below
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				m.setRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				m.setRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				m.setRotate(270);
			} else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
				// Normal orientation returns the input itself, with no copy and nothing recycled.
				return rotatedBitmap;
			}
			
			AppUtils.logDebug("exifrot", "rotate bmp w " + rotatedBitmap.getWidth() + " h" + rotatedBitmap.getHeight() + " orient " + orientation);
			Bitmap bmp = null;
			try {
				bmp = GlideHelper.transformBitmap(rotatedBitmap, 0,0,rotatedBitmap.getWidth(),rotatedBitmap.getHeight(), m, true);
				// When a new bitmap was produced, the source is recycled, so after this call only
				// the returned bitmap may be used. If the transform hands back the same object,
				// nothing is recycled.
				if(bmp != rotatedBitmap)	{
					sourceBitmap.recycle();
					rotatedBitmap = bmp;
				}
			} catch (OutOfMemoryError e)	{
				// On out of memory the unrotated source is returned unchanged.
				AppUtils.logError(TAG, "Sorry, exif rotation caused OutOfMem, no rotation performed");
				AppUtils.logException(e);
			}
		}
		return rotatedBitmap;
	}
	
	private static final String TAG = "ImageUtils";

	/**
	 * Decodes chosenPhoto scaled to size and writes it as path/name. The format is PNG at quality
	 * 100 when the source path contains "mask", otherwise JPEG at 100. Errors are only logged;
	 * there is no return value to report them.
	 */
	public static void saveScaledImage (final String chosenPhoto, File path, String name, final int size) {
		final File f = new File(path, name);
		Bitmap bmp = loadScaledBitmapCached(new File(chosenPhoto), size, chosenPhoto+"scale"+size);

		if(bmp == null)	{
			AppUtils.logError(TAG, "Error decoding " + chosenPhoto);
			return;
		}
		AppUtils.logInfo(TAG, "scaledddd " + chosenPhoto+"scale"+size+ " w" + bmp.getWidth() + " h" + bmp.getHeight());
			
		try {
			// The output directory is created first. The mkdirs result is not checked, so a
			// missing directory surfaces as the FileNotFoundException below.
			File ruta_sd = new File(path, "");
			ruta_sd.mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			if (chosenPhoto.contains("mask")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				try {
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (IllegalStateException ie) {
					// If JPEG compression throws IllegalStateException, the image is decoded again
					// with force_load true and written at quality 99 into the same open stream.
					bmp = decodeScaledBitmap(new File(chosenPhoto), size, chosenPhoto + "scale" + size, true);
					if (bmp.isRecycled())	{
						AppUtils.logError("bmp", "recycleeeedddddddd");
					}
					bmp.compress(Bitmap.CompressFormat.JPEG, 99, out);
				}
			}
			out.close();
		} catch (FileNotFoundException e) {
			AppUtils.logError("scaleImg", "File not found");
		} catch (IOException e) {
			AppUtils.logError("scaleImg", "IO problem");
		}
	}

	/**
	 * Starts a background copy of urlToDownload into path_filename; postExecute runs on the main
	 * thread only if the copy succeeded. Only the application context is handed to the task, so an
	 * Activity passed here is not retained.
	 */
	public static void downloadImageAsync(Context activity, String urlToDownload, String path_filename,
										  Runnable postExecute) {
		DownloadTask dit = new DownloadTask(activity.getApplicationContext(), path_filename, postExecute);
		dit.execute(urlToDownload);
	}
	
	/**
	 * Copies the first URL argument to outputPath with ImageUtils.saveUriToFile, yielding the File
	 * on success or null on failure.
	 */
	public static class DownloadTask extends AsyncTask<String, Integer, File> {
	private Context context;
	private String outputPath;
    private Runnable callback;

	    public DownloadTask(Context app_c, String fn, Runnable pe) {
	        this.context = app_c;
	        this.outputPath = fn;
            this.callback = pe;
	    }
	    
	    @Override
	    protected File doInBackground(String... urls) {
				try {
					File outputFile = new File(outputPath);
					// A NullPointerException during the copy is logged and treated as a failure.
					boolean ok = ImageUtils.saveUriToFile(context, urls[0], outputPath);
					if (ok) {
						return outputFile;
					}
				} catch (NullPointerException e) {
					AppUtils.logException(e);
				}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(File result) {
	    	// A null result means failure; the callback is then skipped and no error is reported.
	    	if(result !=  null && callback != null)	{
                callback.run();
	    	}
	    }
	}
	
	/**
	 * Returns true when the source was copied to path. Any string starting with "http", which
	 * includes https, is downloaded by HttpUtils.downloadFile. Other strings are treated as
	 * content URIs and read through the ContentResolver.
	 */
	public static boolean saveUriToFile(Context context, String uri_str, String path)	{
		boolean correct = false;
		if(uri_str.startsWith("http"))	{
			correct =  HttpUtils.downloadFile(uri_str, path);
		} else {
			// Gallery and OneDrive content is copied through an input stream, everything else through a file descriptor
			if ((uri_str.startsWith("content://com.google.android.gallery3d"))
					|| uri_str.startsWith("content://com.microsoft.skydrive.content.external"))	{
				correct = copyUriViaStream(context, uri_str, path);
			} else {
				if ((uri_str.startsWith("content://com.google.android.apps.photos.content"))
						|| uri_str.startsWith("content://com.android.providers.media.documents")
						|| uri_str.startsWith("content://com.google.android.apps.docs.storage")) {
					correct = copyUriViaDescriptor(context, uri_str, path);
				} else {
					correct = copyUriViaDescriptor(context, uri_str, path);
				}
			}
		}
		return correct;
	}
	
	/**
	 * Copies the content URI into filepath in 2048-byte chunks via
	 * ContentResolver.openInputStream. Returns true only when the copy and both closes finish; any
	 * exception is logged and gives false.
	 */
	protected static boolean copyUriViaStream(Context context, String uripath, String filepath) {
		String tag = "ImageUtils";
		InputStream inputStream;
		boolean correct = false;
		try {
			inputStream = context.getContentResolver().openInputStream(Uri.parse(uripath));
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(filepath));
	        
	        byte[] buf = new byte[2048];
	        int len;
	        // read returns -1 at end of stream, which ends the loop.
	        while((len = inputStream.read(buf)) > 0)
	        	fos.write(buf, 0, len);
	        inputStream.close();
	        fos.close();
			correct = true;
		} catch (FileNotFoundException e) {
			AppUtils.logErrorWithThrowable(tag, "File not found " + filepath, e);
		} catch (Exception e) {
			AppUtils.logErrorWithThrowable(tag, "Exception " + filepath + " uri " + uripath, e);
		}
		return correct;
	}
    
    /**
     * Same copy as copyUriViaStream, but it opens a read-only file descriptor for the URI and
     * reads it through a FileInputStream. The output is flushed and closed before the input stream
     * and descriptor are closed.
     */
    protected static boolean copyUriViaDescriptor(Context context, String uripath, String filepath) {
		String tag = "ImageUtils";
		ParcelFileDescriptor parcelFileDescriptor;
		InputStream inputStream;
		boolean correct = false;
		try {
			parcelFileDescriptor =
			        context.getContentResolver().openFileDescriptor( Uri.parse(uripath), "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			inputStream = new FileInputStream(fileDescriptor);

			BufferedInputStream reader = new BufferedInputStream(inputStream);
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(filepath));

	        byte[] buf = new byte[2048];
	        int len;
	        while((len = reader.read(buf)) > 0)
	        	fos.write(buf, 0, len);
	        fos.flush();
	        fos.close();
	        inputStream.close();
	        parcelFileDescriptor.close();
			correct = true;
		} catch (FileNotFoundException e) {
			AppUtils.logErrorWithThrowable(tag, "File not found " + filepath, e);
		} catch (Exception e) {
			AppUtils.logErrorWithThrowable(tag, "Exception " + filepath + " uri " + uripath, e);
		}
		return correct;
	}

	/**
	 * Alpha 0 skips the alpha step, so the view is saved unmodified apart from cropping and
	 * scaling.
	 */
	@SuppressLint("NewApi")
	public static boolean saveViewToFile(Activity activity, View v, Rect crop_rect, int out_width, int out_height,
										 File image_file, Bitmap.CompressFormat format)	{
		return saveViewToFileWithAlpha(activity, v, crop_rect, out_width, out_height,
				image_file, format, 0);
	}

	/**
	 * Captures the view's rendered pixels through its drawing cache, crops to crop_rect if given,
	 * scales, optionally applies alpha, and compresses at quality 99 into image_file. All of this
	 * runs synchronously on the caller's thread. Returns true only when a bitmap was written;
	 * otherwise false is returned after the stream is closed.
	 */
	@SuppressLint("NewApi")
	public static boolean saveViewToFileWithAlpha(Activity activity, View v, Rect crop_rect, int out_width,
								int out_height, File image_file, Bitmap.CompressFormat format, int alpha) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(image_file);
			int vw = v.getWidth();
			int vh = v.getHeight();
			v.setDrawingCacheEnabled(true);
			v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			// Lays the view out at its current size from origin 0,0 before building the cache, so
			// the capture covers vw by vh pixels.
			v.layout(0, 0, vw, vh);
			v.buildDrawingCache(true);
			Bitmap b = GlideHelper.getViewBitmap(v);
			
			AppUtils.logDebug("ImageUtils", "drawing cache bitmap " + b);
			
			Bitmap cropped_bitmap = b;

			if (crop_rect != null) {
				AppUtils.logDebug("ImageUtils", "crop rect " + crop_rect.left + " " + crop_rect.top + " " + crop_rect
				.right + " " + crop_rect.bottom);
				
				// The crop takes the rect's left and top as origin plus its width and height. For
				// example, Rect(10,20,110,70) crops 100 by 50 starting at 10,20.
				cropped_bitmap = GlideHelper.cropBitmap(b, crop_rect.left, crop_rect.top, crop_rect.width(),
						crop_rect.height());
			}
			
			AppUtils.logDebug("ImageUtils", "drawing cache cropped bitmap " + cropped_bitmap);
			
			if (cropped_bitmap != null) {
				Bitmap out_bitmap = cropped_bitmap;
				// Scaling happens only when both sizes are positive; passing 0 for either keeps
				// the cropped size.
				if ((out_width > 0) && (out_height > 0)) {
					AppUtils.logDebug("ImageUtils", "resize to w" + out_width + " h" + out_height);
					out_bitmap = scaleBitmap(cropped_bitmap, out_width, out_height);
				}
				if (alpha > 0) {
					// Any positive alpha triggers this step and is handed to
					// AppUtils.applyBitmapAlpha unchanged.
					Bitmap alpha_bitmap = AppUtils.applyBitmapAlpha(out_bitmap, alpha);
					alpha_bitmap.compress(format, 99, out);
				} else {
					out_bitmap.compress(format, 99, out);
				}
				out.close();
				v.setDrawingCacheEnabled(false);
				v.destroyDrawingCache();
				
				AppUtils.logDebug("ImageUtils", "Saved correctly in " + image_file.getPath());

				return true;
			} else {
				// With no bitmap to save, the cache is turned off and the method falls through to
				// close the stream and return false.
				v.setDrawingCacheEnabled(false);
			}
		} catch (Exception e) {
			AppUtils.logErrorWithThrowable("ImageUtils", "Saving screen to file exception", e);
		} catch (OutOfMemoryError e) {
			AppUtils.logErrorWithThrowable("ImageUtils", "Memory error saving screen to file", e);
			// Activity.recreate exists only from API 11, so older releases just log the
			// out-of-memory error.
			if (AppConfig.sdkVersion >= 11) {
				activity.recreate();
			}
		}
		// Reached only on failure, since the success path closes the stream and returns before
		// this point.
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			AppUtils.logErrorWithThrowable("ImageUtils", "Failed to close file " + image_file, e);
		}

		return false;
	}

	/**
	 * Asynchronous form of saveViewToFileWithAlpha. onPreExecute captures the view bitmap on the
	 * UI thread, and doInBackground crops, scales, applies alpha and writes the file.
	 * onPostExecute then releases the drawing cache, runs runOk or runErr, and drops every held
	 * reference. As an AsyncTask it must be created and executed on the UI thread, and a finished
	 * instance cannot be run again.
	 */
	public static class ViewSaveTask extends AsyncTask<Void, Void, Boolean> {

		private Runnable runOk;
		private Runnable runErr;
		private Activity activity;
		private View view;
		private Rect cropRect;
		private int outWidth;
		private int outHeight;
		private File imageFile;
		private Bitmap.CompressFormat format;
		private int alpha;

		/**
		 * Captured in onPreExecute and read in doInBackground; AsyncTask orders these steps so the
		 * background work sees the capture.
		 */
		private Bitmap bitmap = null;

		public ViewSaveTask (Activity activity, View view, Rect crop_rect, int out_width, int out_height,
							 File image_file, Bitmap.CompressFormat format, int alpha,
							 Runnable run_ok, Runnable run_err) {
			this.activity = activity;
			this.view = view;
			this.cropRect = crop_rect;
			this.outWidth = out_width;
			this.outHeight = out_height;
			this.imageFile = image_file;
			this.format = format;
			this.alpha = alpha;
			this.runOk = run_ok;
			this.runErr = run_err;
		}

		/**
		 * Nulls or zeroes every field set by the constructor, so a finished task no longer keeps
		 * the activity, view, file or callbacks reachable. onPostExecute calls it last.
		 */
		public void clearReferences() {
			this.activity = null;
			this.view = null;
			this.cropRect = null;
			this.outWidth = 0;
			this.outHeight = 0;
			this.imageFile = null;
			this.format = null;
			this.alpha = 0;
			this.runOk = null;
			this.runErr = null;
		}

		@Override
		protected void onPreExecute() {
			int vw = view.getWidth();
			int vh = view.getHeight();
			view.setDrawingCacheEnabled(true);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			view.layout(0, 0, vw, vh);
			view.buildDrawingCache(true);
			bitmap = GlideHelper.getViewBitmap(view);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imageFile);
				Bitmap cropped_bitmap = bitmap;

				if (cropRect != null) {
					AppUtils.logDebug("ImageUtils", "crop rect " +
							cropRect.left + " " + cropRect.top + " " + cropRect.right + " " + cropRect.bottom);

					cropped_bitmap = GlideHelper.cropBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(),
							cropRect.height());
					// After cropping, the task drops its own reference to the full capture.
					bitmap = null;
				}

				AppUtils.logDebug("ImageUtils", "drawing cache cropped bitmap " + cropped_bitmap);

				if (cropped_bitmap != null) {
					Bitmap out_bitmap = cropped_bitmap;
					if ((outWidth > 0) && (outHeight > 0)) {
						AppUtils.logDebug("ImageUtils", "resize to w" + outWidth + " h" + outHeight);
						out_bitmap = scaleBitmap(cropped_bitmap, outWidth, outHeight);
					}
					if (alpha > 0) {
						Bitmap alpha_bitmap = AppUtils.applyBitmapAlpha(out_bitmap, alpha);
						alpha_bitmap.compress(format, 99, out);
					} else {
						out_bitmap.compress(format, 99, out);
					}
					out.close();

					AppUtils.logDebug("ImageUtils", "Saved correctly in " + imageFile.getPath());

					return true;
				}
			} catch (Exception e) {
				AppUtils.logErrorWithThrowable("ImageUtils", "Saving screen to file exception", e);
			} catch (OutOfMemoryError e) {
				AppUtils.logErrorWithThrowable("ImageUtils", "Memory error saving screen to file", e);
				if (AppConfig.sdkVersion >= 11) {
					// recreate must run on the UI thread, so it is posted there. The activity is
					// copied into a final local because the anonymous Runnable needs one and the
					// field is cleared later by clearReferences.
					final Activity act = activity;
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							act.recreate();
						}
					});
				}
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				AppUtils.logErrorWithThrowable("ImageUtils", "Failed to close file " + imageFile, e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean resultOk) {
			// The drawing cache enabled in onPreExecute is released here on the UI thread for both
			// outcomes.
			view.setDrawingCacheEnabled(false);
			view.destroyDrawingCache();
			view = null;

			if (resultOk) {
				if (runOk != null) {
					runOk.run();
				}
			} else {
				if (runErr != null) {
					runErr.run();
				}
			}
			clearReferences();
		}
	}

	
	/**
	 * Hands loading to GlideHelper.loadSmallSignedImage with the ImageView's own context, the file
	 * and the view.
	 */
	public static void loadThumbnail(File imageFile, ImageView di, int reqSize, Bitmap def_large, boolean force_load)	{
		GlideHelper.loadSmallSignedImage(di.getContext(), imageFile, di);
	}
}
