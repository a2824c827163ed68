/*
 * Copies a picked image URI into a fresh temporary file in the app cache directory on a background
 * task, exposing the destination in path and progress in downloading. The constructor starts the
 * copy at once through ImageUtils.saveUriToFile. On success, onPostExecute sets path and runs
 * onDownload. On failure, the task cancels itself, so onCancelled clears path to an empty string
 * and runs onCancel. Both outcomes dismiss the optional progress dialog.
 */
package com.obvotra.components.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.view.ContextThemeWrapper;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppUtils;

public class PhotoUri {
	private final String tag = "PhotoURI";
	
	private Uri uri;
	private Runnable onDownload;
	private Runnable onCancel;
	private Context context;
	
	/**
	 * Set to the temp path as soon as the copy starts, kept on success, and set to an empty string
	 * on failure; it stays null when no URI was given.
	 */
	public String path;
	/**
	 * True from the start of the copy until either callback runs; check it before trusting path.
	 */
	public boolean downloading;
	
	public PhotoUri(final Context context, Uri selectedImage, final Runnable onDownload, final Runnable onCancel) {
		this(context, selectedImage, onDownload, onCancel, false);
	}
	
	/**
	 * A null selectedImage starts nothing, leaving path null and downloading false. Otherwise the
	 * copy starts immediately, so this must be called on the UI thread. The dialog is built from
	 * the given context but shown only when showLoadingDialog is true.
	 */
	public PhotoUri(final Context context, Uri selectedImage, final Runnable onDownload, final Runnable onCancel, boolean showLoadingDialog) {
		uri = selectedImage;
		this.context = context.getApplicationContext();
		this.onDownload = onDownload;
		this.onCancel = onCancel;
		AppUtils.logDebug(tag, "selected image " + selectedImage);
		if(uri != null)	{
			// The temp name ends in the current time in milliseconds, so separate picks normally
			// get separate files.
			final String tempImagePath = 
					AppUtils.getCacheDirectory(this.context)+"/content_temp"+System.currentTimeMillis();
			path = tempImagePath;
			final ProgressDialog pDialog = new ProgressDialog(new ContextThemeWrapper(context, 
					AppResources.StyleRes.Theme_AlertDialogStyle));
			pDialog.setMessage(context.getString(AppResources.StringIds.loading_image));

			if (showLoadingDialog) {
				pDialog.show();
			}

			downloading = true;
			PhotoDownloadTask downloadTask = new PhotoDownloadTask(uri, tempImagePath, pDialog);
			downloadTask.execute();
			AppUtils.logDebug(tag, "Downloading to " + path + " from " + uri);
		}
	}
	
	private class PhotoDownloadTask extends AsyncTask<Void, Void, Void> {
		private Uri uri;
		private String destPath;
		private final ProgressDialog progressDialog;
        
	    public PhotoDownloadTask(Uri u, String file, ProgressDialog pd) {
	        uri = u;
	        destPath = file;
	        progressDialog = pd;
	    }
	    
	    @Override
	    protected Void doInBackground(Void... params) {
			boolean correct = ImageUtils.saveUriToFile(context, uri.toString(), destPath);
			if(correct)	{
				AppUtils.logDebug(tag, "Downloaded");
			} else {
				AppUtils.logDebug(tag, "Not downloaded");
				// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
				// of onPostExecute, which routes failures to onCancel.
				cancel(true);
			}
			return null;
	    }
	    
	    @Override
	    protected void onCancelled(Void result) {
	    	downloading = false;
			path = "";
	    	AppUtils.logDebug(tag, "Canceled");
	    	if(onCancel !=  null)	{
				onCancel.run();
			}
	    	// The dialog may never have been shown, so it is dismissed only if showing.
	    	if(progressDialog.isShowing())	{
		    	progressDialog.dismiss();
			}
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	AppUtils.logDebug(tag, "Post");
			path = destPath;
			downloading = false;
	    	if(onDownload !=  null)	{
				onDownload.run();
			}
	    	if(progressDialog.isShowing())	{
		    	progressDialog.dismiss();
			}
	    }
	}
}
