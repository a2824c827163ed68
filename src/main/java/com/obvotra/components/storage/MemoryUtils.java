/*
 * Helpers for the app's caches and memory. Path builders place files under the external cache
 * directory by element id, and ensureCached uses them to decide whether a file is present or a
 * download runnable must start. trimCache adds up the app cache and the Glide disk cache and
 * empties the app cache when space rules are broken. It relies on deleteRecursive and
 * directorySize, which walk folders recursively. unbindViews detaches drawables and children from
 * a view tree, and logMemoryStats dumps runtime and system memory figures when the debug flag is
 * on.
 */
package com.obvotra.components.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;

/** class to provide common memory utils */
public class MemoryUtils {
	
	/** returns the path to the cache file */
	public static String getCacheFilePath (Activity activity, String effid, String cache_name, boolean hd) {
		String pre = "";
		if (hd) {
			pre = "HD_";
		}
		// For example effid "e1", cache_name "img.png" and hd true give
		// <externalCache>/e1/HD_img.png.
		return activity.getApplication().getExternalCacheDir() + "/" + effid + "/" + pre + cache_name;
	}
	
	/** returns the path to a cached audio file */
	public static String getAudioCachePath (Activity activity, String effid, int duration) {
		// For example effid "a7" and duration 3000 give <externalCache>/audios/a7_3000.
		return activity.getApplication().getExternalCacheDir() + "/audios/" + effid + "_"+ duration;
	}

	/**
	* try to cache an elem effid, cache_id, duration, hd: id * of the element, cache_id: id of the
	* cached file, duration: duration in ms that the elem will run if it is a sound, hd: if we want *
	* to use the HD or SD version
	*
	* Returns the cached path, "launch" if caching was started, or null if the folder could not be created.
	*/
	public static String ensureCached(Activity activity, String effid, String cache_id, int duration, boolean hd, Runnable runnable) {
		
		String relativePath = null;

		File folder = new File(activity.getApplication().getExternalCacheDir() + "/" + effid);
		// mkdirs returns false when the folder already exists, so the check below uses exists and
		// isDirectory rather than this result.
		boolean created = folder.mkdirs();
		AppUtils.logDebug("MemUtils", "folder.mkdirs(): " + created);
		
		if (folder.exists() && folder.isDirectory()) {
			// For audio, effid names the "audios" folder itself, and cache_id and duration form
			// the file name.
			if ((effid.equals("audios"))) {
				relativePath = getAudioCachePath(activity, cache_id, duration);
			} else {
				relativePath = getCacheFilePath(activity, effid, cache_id, hd);
			}
			
			File cache_file = new File(relativePath);
			
			AppUtils.logDebug("MemUtils", "cache elem path: " + relativePath);
			AppUtils.logDebug("MemUtils", "cache elem exist: " + cache_file.exists());
			// An empty file counts as not cached. The runnable starts on a new thread, and the
			// caller gets "launch" instead of a path, so it must compare against that string
			// before using the result as a file.
			if (!cache_file.exists() || cache_file.length()<=0) {
				// not cached launch process
				new Thread(runnable).start();
				relativePath = "launch";
			}
		} else {
			AppUtils.logDebug("MemUtils", "folder can not been created");
		}
		return relativePath;
	}
	
	/**
	 * method to deal with the memory leak problems. It is essencial to
	 * call it when views or activities are closed or not used any more. 
	 */
	public static void unbindViews(View view) {
		// Clearing the drawable callback stops the drawable from keeping a reference back to this
		// view.
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
		// Children are unbound before removal because afterwards they can no longer be reached
		// through the parent.
		if(view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindViews(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (NullPointerException e) {
				AppUtils.logError("memutils", "error null pointer unbind drawables");
			}
		}
	}
	
	/**
	 * logs memory statistics
	 */
	public static void logMemoryStats (Context context) {
		if (context != null && AppConfig.debugMemory) {
			String msg = "";
			msg += "\nLoadedClassCount="+android.os.Debug.getLoadedClassCount();
			msg += "\nGlobalAllocSize="+ formatMegabytes(android.os.Debug.getGlobalAllocSize());
			msg += "\nGlobalFreedSize="+ formatMegabytes(android.os.Debug.getGlobalFreedSize());
			msg += "\nGlobalExternalAllocSize="+formatMegabytes(android.os.Debug.getGlobalExternalAllocSize());
			msg += "\nGlobalExternalFreedSize="+formatMegabytes(android.os.Debug.getGlobalExternalFreedSize());
			msg += "\nNativeHeapSize="+formatMegabytes(android.os.Debug.getNativeHeapSize());
			msg += "\nNativeHeapFree="+formatMegabytes(android.os.Debug.getNativeHeapFreeSize());
			msg += "\nNativeHeapAllocSize="+formatMegabytes(android.os.Debug.getNativeHeapAllocatedSize());
			msg += "\nThreadAllocSize="+formatMegabytes(android.os.Debug.getThreadAllocSize());
			msg += "\ntotalMemory()="+formatMegabytes(Runtime.getRuntime().totalMemory());
			msg += "\nmaxMemory()="+formatMegabytes(Runtime.getRuntime().maxMemory());
			msg += "\nfreeMemory()="+formatMegabytes(Runtime.getRuntime().freeMemory());
			
			ActivityManager.MemoryInfo app = new ActivityManager.MemoryInfo();
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			actManager.getMemoryInfo(app);
			msg += "\napp.mi.availMem="+formatMegabytes(app.availMem);
			msg += "\napp.mi.threshold="+formatMegabytes(app.threshold);
			msg += "\napp.mi.lowMemory="+app.lowMemory;
			
			android.os.Debug.MemoryInfo dbg = new android.os.Debug.MemoryInfo();
			android.os.Debug.getMemoryInfo(dbg);
			  
			// Debug.MemoryInfo fields are printed raw, in the units the platform reports, not
			// through formatMegabytes.
			msg += "\ndbg.mi.dalvikPrivateDirty="+dbg.dalvikPrivateDirty;
			msg += "\ndbg.mi.dalvikPss="+dbg.dalvikPss;
			msg += "\ndbg.mi.dalvikSharedDirty="+dbg.dalvikSharedDirty;
			msg += "\ndbg.mi.nativePrivateDirty="+dbg.nativePrivateDirty;
			msg += "\ndbg.mi.nativePss="+dbg.nativePss;
			msg += "\ndbg.mi.nativeSharedDirty="+dbg.nativeSharedDirty;
			msg += "\ndbg.mi.otherPrivateDirty="+dbg.otherPrivateDirty;
			msg += "\ndbg.mi.otherPss="+dbg.otherPss;
			msg += "\ndbg.mi.otherSharedDirty="+dbg.otherSharedDirty;

			AppUtils.logDebugIf("MemUtils", "--------------    Memory Stats:    --------------"+msg, AppConfig.debugMemory);
		}
	}

	/**
	 * Formats given bytes count in megabytes
	 * @param bytesCount
	 * @return formatedString
	 */
	private static String formatMegabytes(long bytesCount) {
		// Float division, so 1572864 bytes becomes "1.5MB".
		return (bytesCount/(1024f*1024f))+"MB";
	}
	/**
	 * Formats given bytes count in megabytes
	 * @param bytesCount
	 * @return formatedString
	 */
	private static String formatMegabytes(int bytesCount) {
		// The int overload gives the same text for counters the platform returns as int.
		return (bytesCount/(1024f*1024f))+"MB";
	}
	
	/**
	 * clears the cache if it is too large
	 */
	@SuppressLint("NewApi")
	public static void trimCache(Context c) {
		File cacheDir = AppUtils.getCacheDirectory(c);
		File glideCache = GlideHelper.getDiskCacheDir(c);
		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory() && cacheDir.canRead() &&
				//now glide cache dir
				glideCache != null && glideCache.exists() && glideCache.isDirectory() && glideCache.canRead()
				) {
			// Both directories must pass the checks above. Otherwise nothing is measured or
			// deleted and only an error is logged.
			long external_cache_size = directorySize(cacheDir);

			long internal_cache_size = directorySize(glideCache);

			long cache_size = internal_cache_size + external_cache_size;

			AppUtils.logInfo("MemUtils", "Cache size total "
					+ formatMegabytes(cache_size) + " = internal " + formatMegabytes(internal_cache_size)
					+ " + external " + formatMegabytes(external_cache_size));

			try{
				StatFs stat = new StatFs(cacheDir.getAbsolutePath());
				long sdAvailSize;
				// API 18+ reads available bytes directly. API 9 to 17 uses File.getFreeSpace.
				// Older versions multiply blocks by block size, casting to long first so the
				// product cannot overflow int.
				if (AppConfig.sdkVersion >= 18) {
					sdAvailSize = stat.getAvailableBytes();
					AppUtils.logDebug("MemUtils", "Available space " + sdAvailSize);
				} else if (AppConfig.sdkVersion >= 9) {
					sdAvailSize = cacheDir.getFreeSpace();
					AppUtils.logDebug("MemUtils", "Available space: " + sdAvailSize + " with " + "getFreeSpace");
				} else {
					sdAvailSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
					AppUtils.logDebug("MemUtils", "Available space: " + sdAvailSize + " with " + "getFreeSpace");
				}

				AppUtils.logDebug("MemUtils", "Available space " + sdAvailSize / (1024f * 1024f));
				// For example, a 150 MB cache with 200 MB free is cleared, while the same cache
				// with 1 GB free is kept unless it is over 400 MB.
				if (cache_size > 100 * 1024 * 1024 // 100 MB
					&& sdAvailSize < 300 * 1024 * 1024) // 300 MB
				{
					AppUtils.logWarning("MemUtils", "Clearing cache");
					// Only cacheDir is emptied. The Glide directory is counted in cache_size but
					// not deleted here.
					deleteRecursive(cacheDir);
				}
			} catch (IllegalArgumentException e) {
				AppUtils.logErrorWithThrowable("filecache",
						"Error checking available space", e);
			}

			// cache_size is not measured again after the earlier clearing, so this check still
			// uses the size from before any deletion.
			if (cache_size > 400 * 1024 * 1024) // 400 MB
			{
				AppUtils.logWarning("MemUtils", "Clearing cache");
				deleteRecursive(cacheDir);
			}
		} else {
			AppUtils.logError("MemUtils", "Cache dir " + cacheDir + " invalid");
		}
	}
	
	/** recursively called deletion */
	static void deleteRecursive(File file) {
		if (file != null) {
			File[] contents = file.listFiles();
			// Deletes a folder's contents depth first, emptying each subfolder before deleting it.
			// The folder passed in is never deleted itself.
			if (contents != null && contents.length > 0) {
				for (int i = 0; i < contents.length; i++) {
					File aktiv_ = contents[i];
					if (aktiv_ != null && aktiv_.canRead()&& aktiv_.canWrite()) {
						if (aktiv_.isDirectory()) {
							deleteRecursive(aktiv_);
						}
						boolean succ = aktiv_.delete();
						if(!succ)
							AppUtils.logError("FileCache", "Cache File not deleted " + aktiv_.getName());
					} else {
						AppUtils.logError("FileCache", "Cache File not deleted " + aktiv_ + " maybe in use");
						// The first entry that cannot be read or written stops the loop, so
						// entries after it are kept. The "Cleared" log below is written anyway.
						break;
					}
				}
				AppUtils.logWarning("MemUtils", "Cleared cache dir " + file.getAbsolutePath());
			}
		}
	}

	/** gets the size of a dir */
	private static long directorySize(File dir) {

		long result = 0;
		// Sums file lengths recursively. A missing or unlistable directory counts as 0 bytes and
		// logs a warning.
		if (dir.exists() && dir.listFiles() != null) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					// Recursive call if it's a directory
					if(fileList[i].isDirectory()) {
						result += directorySize(fileList[i]);
					} else {
						// Sum the file size in bytes
						result += fileList[i].length();
					}
				}
			}
		} else {
			AppUtils.logWarning("MemUtils", "Dir invalid " + dir.getAbsolutePath());
		}
		return result; // return the file size
	}
}
