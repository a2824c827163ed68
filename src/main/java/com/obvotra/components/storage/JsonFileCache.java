/*
 * Stores JSON text as files in a "json" subfolder of the app cache directory. The folder is
 * created once by a lazily built singleton. fileFor maps a URL to a file in that folder,
 * writeToFile writes a string into any given file, and clear empties the folder.
 */
package com.obvotra.components.storage;

import android.content.Context;

import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class JsonFileCache {

	private Context context;
	private File jsonDir;
	private static JsonFileCache instance	= null;
	
	/** retrieves the instance and creates it if necessary */
	public static JsonFileCache getInstance (Context context) {
		if (instance==null) {
			instance = new JsonFileCache(context);
		}
		return instance;
	}
	
	/** creates the json directory if it does not exist */
	private JsonFileCache (Context context) {
		// Keeps the application context so the singleton never holds on to the Activity passed in.
		this.context = context.getApplicationContext();
		jsonDir = new File(AppUtils.getCacheDirectory(this.context).getAbsolutePath() + "/json");
		if (!jsonDir.exists()) {
			jsonDir.mkdirs();
		}
	}
	
	/** method to write a json to a particular file */
	public boolean writeToFile(File f, String json) {
		boolean result = false;
		OutputStreamWriter osw = null;
		try {
			if (f != null) {
				// OutputStreamWriter without a charset argument uses the platform default
				// encoding.
				osw = new OutputStreamWriter(new FileOutputStream(f));
				osw.write(json);
				result = true;
			} else {
				AppUtils.logError("FileCache", "File not writable " + f);
			}
		} catch (FileNotFoundException e) {
			AppUtils.logError("FileCache", "File not found " + f);
		} catch (IOException e) {
			AppUtils.logErrorWithThrowable("FileCache", "IO problem writing xml " + f, e);
		} finally {
			try {
				// Closing flushes the buffered text, so a failed close also makes the method
				// return false.
				osw.close();
			}catch(Exception e) {
				AppUtils.logError("FileCache", "IO problem closing osw");
				result = false;
			}

			if (result)
				AppUtils.logDebug("FileCache", "Cached file " + f.getAbsolutePath());
		}
		return result;
	}
	
	/** returns the cache file for the url */
	public File fileFor(String url){
		// The file name is the URL's hash code in decimal, for example "-1234" for a negative
		// hash. Two URLs with the same hash share one file.
		String filename = String.valueOf(url.hashCode());
		File f = new File(jsonDir, filename);
		AppUtils.logDebug("FileCache", "File "+f.getAbsolutePath());
		return f;
	}
	
	/**
	 * clears the cache
	 */
	public void clear(Context c) {
		// deleteRecursive removes only the contents, so jsonDir itself stays for later writes. The
		// Context argument is not used.
		MemoryUtils.deleteRecursive(jsonDir);
	}
}
