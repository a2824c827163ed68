/*
 * Serves a URL's text body from a JsonFileCache file while that file is younger than the caller's
 * ttl, and otherwise downloads it with HttpUtils.get and rewrites the file. loadXml checks
 * freshness by the file's modification time. It reads the file through readCacheFile and readAll,
 * or falls back to fetchAndCache. If the download yields nothing, it returns the expired file
 * anyway. An instance built with the no-argument constructor has no cache, so loadXml rejects it
 * and only fetchUrl is meant for such instances.
 */
package com.obvotra.components.download;

import android.content.Context;

import com.obvotra.components.storage.JsonFileCache;
import com.obvotra.components.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class CachedXmlLoader {

    /**
     * Maps URLs to cache files; null when the no-argument constructor was used.
     */
    JsonFileCache cache;

    public CachedXmlLoader(Context context) {
        cache = JsonFileCache.getInstance(context);
    }

    /**
     * Leaves cache null, so loadXml throws IllegalArgumentException on this instance.
     */
    public CachedXmlLoader() {

    }

    /**
     * Load the XML from a server or a cached file
     *
     * @param url url from where to download the JSON object
     * @param ttl time in milliseconds after which the cached file is expired
     * @return the response
     */
    public String loadXml(String url, Long ttl) {
        AppUtils.logDebug("XmlLoader", "URL getxml " + url + " ttl " + ttl);
        String response = null;
        boolean markedExpired = false;

        if (cache == null)
            throw new IllegalArgumentException("Using cache getXML with empty constructor");

        File file = cache.fileFor(url);

        AppUtils.logDebug("XmlLoader", "XML file " + file);

        // File.lastModified returns 0 for a missing file, so a URL never cached always counts as
        // expired. Example: lastModified 1000, ttl 500, now 1600 gives 1500 < 1600, so the file is
        // expired.
        if (file != null && file.lastModified() + ttl < System.currentTimeMillis()) {
            AppUtils.logDebug("XmlLoader", "Marked as expired xml for " + url + " ttl " + ttl + " " + file.lastModified() + ttl + "<" + System.currentTimeMillis());
            markedExpired = true;
        }

        // A fresh file that is missing or empty gives null or "", which falls through to the
        // download below.
        if (!markedExpired) {
            //read file content
            response = readCacheFile(file, url);

            if (response != null && !response.equals("")) {
                AppUtils.logDebug("XmlLoader", "Restored from xml cache " + url);
                return response;
            }
        }

        // The network wins over an expired file, and the expired file is returned only when the
        // download is null or empty. If nothing was ever cached, the result is then null or "".
        response = fetchAndCache(file, url);
        if (response == null || response.equals("")) {
            AppUtils.logDebug("XmlLoader", "Restored (but expired) from xml cache " + url);
            response = readCacheFile(file, url);
        }

        return response;
    }

    /**
     * Returns the download unchanged but writes the cache only for a non-empty body, so a failed
     * download never overwrites a good cached copy.
     */
    private String fetchAndCache(File file, String url) {

        //download the file
        String responseFromWeb = fetchUrl(url);

        //if is available save it to cache and return the new content
        if (responseFromWeb != null && !responseFromWeb.equals("")) {
            AppUtils.logDebug("XmlLoader", "responseFromWeb, url: " + url);
            cache.writeToFile(file, responseFromWeb);
            return responseFromWeb;
        }

        return responseFromWeb;
    }

    /**
     * Returns null when the file is null or absent. If opening fails, r stays null and readAll
     * returns "".
     */
    private String readCacheFile(File file, String url) {
        String response = null;
        BufferedReader r = null;
        if (file != null && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                r = new BufferedReader(new InputStreamReader(fis));
            } catch (FileNotFoundException e) {
                AppUtils.logErrorWithThrowable("XmlLoader", "Exception in cache file search ", e);
            }

            AppUtils.logDebug("XmlLoader", "XML from file: " + file.getName() + " url " + url);
            response = readAll(r);

        }
        return response;
    }

    /**
     * Joins lines with no separators, so the newlines are dropped. A null reader gives "". After a
     * read error it returns what was read so far, and the reader is always closed in finally.
     */
    private String readAll(BufferedReader r) {
        String line;
        String res = "";

        if (r != null) {
            StringBuilder total = new StringBuilder();
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (IOException ex) {
                AppUtils.logError("XmlLoader", "Error in reading r");
            } finally {
                try {
                    r.close();
                } catch (IOException e) {
                    AppUtils.logError("XmlLoader", "Error in closing r");
                }
            }
            res = total.toString();
        }
        return res;
    }

    /**
     * download content from http get
     *
     * @param url URL from where to download
     * @return string with the downloaded json
     */
    public String fetchUrl(String url) {
        String response = HttpUtils.get(url);
        AppUtils.logDebug("XmlLoader", " " + url + " response " + response);
        return response;
    }

    /**
     * Deletes the cached file so the next loadXml downloads again. A missing file is ignored, and
     * the result of delete is not checked.
     */
    public void deleteCache(String url) {

        File file = cache.fileFor(url);

        if (file == null) {
            return;
        }

        if (file.exists()) {
            file.delete();
        }
    }


}
