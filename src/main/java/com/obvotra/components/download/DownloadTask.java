/*
 * Downloads the URL given as the first execute argument into a file in the background and reports
 * fractional progress to a ProgressCallback. doInBackground runs download, which reads the
 * response in 1024-byte chunks, writes each chunk to outputFile and publishes the running byte
 * count. onProgressUpdate then reports downloaded divided by contentLength. Any exception sets
 * failed, and onPostExecute uses that flag to report either 1.0 or onFailure.
 */
package com.obvotra.components.download;

import android.os.AsyncTask;

import com.obvotra.components.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Task for downloading files
 */
public class DownloadTask extends AsyncTask<String, Integer, Void> {
    /**
     * Running byte total, written by download in the background and read by updateProgress to
     * build the ratio.
     */
    int downloaded = 0;

    /**
     * Taken from the connection before any bytes are read, and used as the divisor for every
     * progress value.
     */
    int contentLength;

    String url;

    private File outputFile;

    private ProgressCallback listener;

    /**
     * Set only in download's catch block; finishDownload reads it to choose between 1.0 and
     * onFailure.
     */
    private boolean failed = false;

    /**
     * Constructor
     * @param listener listener to be notified of progress
     */
    public DownloadTask(ProgressCallback listener, File output_file) {
        super();
        this.listener = listener;
        this.outputFile = output_file;
    }

    @Override
    protected Void doInBackground(String... params) {
        return download(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishDownload(result);
    }

    protected Void download( String... params) {
        // Only the first argument is used; any further execute arguments are ignored.
        url = params[0];

        try {
            URL url = new URL(this.url);

            URLConnection ucon = url.openConnection();

            contentLength = ucon.getContentLength();
            // Published before reading starts, so the listener first gets 0 divided by
            // contentLength.
            this.publishProgress(0);


            InputStream is = ucon.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);

            FileOutputStream fos = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int count = 0;

            while ((count = bis.read(buffer)) != -1) {
                downloaded += count;
                // For a 3000-byte body this publishes 1024, 2048 and 3000, one update per chunk
                // read.
                publishProgress(downloaded);
                fos.write(buffer, 0, count);
            }
            fos.close();

        } catch (Exception ex) {
            AppUtils.logException(ex);
            this.failed = true;
        }
        return null;
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        // The published values are ignored and the ratio comes from the fields; 2048 of 4096 gives
        // 0.5.
        listener.onProgress(((float) downloaded) / ((float) contentLength));
    }

    protected void finishDownload(Void result) {
        super.onPostExecute(result);
        // Runs after download returns, including after a caught exception; 1.0 is reported only
        // when the download did not fail, onFailure otherwise.
        if (!failed) {
            listener.onProgress(1.0f);
        } else {
            listener.onFailure();
        }
    }
}
