/*
 * Publishes a user creation by opening the server's creations/new page in an external viewer. It
 * reads the intent extras first. If the upload flag is set, it posts to the render server on a
 * worker thread and replaces selectedWork with a URL derived from the response. It then returns to
 * the UI thread to build and open the page. Without the upload flag, selected_work goes straight
 * into the page URL. The activity finishes once the viewer starts, or after a failed post.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.notifications.GcmRegistrar;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SendToFeatured extends BaseActivity {

	private ProgressDialog progressDialog;
	private String selectedWork;
	private String effectId;
	private String resultUrl;
	/**
	 * Both flags come from the intent in readIntentExtras and default to false.
	 */
	private boolean upload = false;
	private boolean isVideo = false;

	static final FrameLayout.LayoutParams fullSizeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutIds.send_to_featured);	

		AppUtils.setActionBarTitle(this, getString(AppResources.StringIds.users_creations), AppResources.IdRes.sendtofeatured_header);
		getSupportActionBar().hide();
		
		// Must run before the branch below, because it sets upload and isVideo.
		readIntentExtras();

		if(upload){
			
			progressDialog = new ProgressDialog(this);	
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(AppResources.StringIds.please_wait));	      
			progressDialog.show();

			// The post runs off the main thread; its results come back through runOnUiThread in
			// uploadFile.
			Thread thread = new Thread(null,uploadTask,"UploadCreationThread");
			thread.start();			
		}
		else {		

			prepareResult();       		
		}
	}
	

	

	/**
	 * Runs on the UI thread, either directly from onCreate or after an upload; openResultLink
	 * finishes the activity when the viewer starts.
	 */
	private void prepareResult(){

		resultUrl = buildCreationUrl(selectedWork);

		progressDialog = new ProgressDialog(this);	
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getString(AppResources.StringIds.loading));	 
		openResultLink();
	}
	

	/**
	 * Missing string extras become "", so buildCreationUrl never appends the text "null".
	 */
	private void readIntentExtras(){

		selectedWork = getIntent().getStringExtra("selected_work");
		isVideo = getIntent().getBooleanExtra("isVideo", false);

		if (selectedWork == null) {
			selectedWork = "";
		}

		effectId = getIntent().getStringExtra("effid");
		if (effectId == null){
			effectId = "";
		}

		upload = getIntent().getBooleanExtra("upload", false);
	}

	private String buildCreationUrl(String selectedWork){
		
		String creation_url = ServerManager.getAssetsServer(this)+"/creations/new";

		String notif_id = GcmRegistrar.getAppInDeviceId(this);

		creation_url += "?url="+selectedWork;
		creation_url += "&app="+AppUtils.getAppScheme(getPackageName());
		creation_url += "&lang="+AppUtils.getLocaleCode(this);
		creation_url += "&platform=android";
		creation_url += "&effid=" + effectId;

		// The notification parameter is added only when the device id is non-null and non-empty.
		if(notif_id != null && !notif_id.equals("")){
			creation_url += "&notification_id=" + notif_id;
		}

		AppUtils.logInfo("URLCREATIONS", creation_url);

		return creation_url;
	}
	
	/**
	 * Executed on "UploadCreationThread"; exceptions that escape uploadFile are logged here.
	 */
	Runnable uploadTask = new Runnable() {

        @Override
        public void run() {	
        	try {

				uploadFile(ServerManager.getRenderServer(SendToFeatured.this),selectedWork);

			} catch (Exception e) {
				AppUtils.logDebug("Creations","Error creating image to post");
				AppUtils.logException(e);
			}
        }

    };
    
    /**
     * Chooses the video or image endpoint and the matching parameter name, with filename as its
     * value. On success, selectedWork is replaced on this worker thread and prepareResult then
     * runs on the UI thread. A failure in the post or in parsing dismisses the dialog and finishes
     * the activity.
     */
    private void uploadFile(String post_url, String filename){

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String s;

			if (isVideo) {
				s = post_url + "/main/upload_video";
				params.add(new NameValuePair("video", filename));
			} else {
				s = post_url + "/main/upload";
				params.add(new NameValuePair("image", filename));
			}

			try {
				AppUtils.logDebug("Creations","Uploading file");
				MLResponse response = HttpUtils.post(s, params);
				AppUtils.logDebug("Creations","uploaded file");
					
				//We get the url from the result
				if (isVideo) {
					// Written on the worker thread before runOnUiThread posts the runnable that
					// reads it.
					selectedWork = parseVideoUrl(response);
				} else {
					selectedWork = parseImageUrl(response);
				}
				AppUtils.logDebug("Creations", "url download " + selectedWork);
				
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	
		            	if(progressDialog.isShowing()) progressDialog.dismiss();
		            	
		            	prepareResult();
		            }
		        });
				
			} catch (Exception e) {
				AppUtils.logException(e);
				AppUtils.logDebug("Creations","Exception in posting");
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	if(progressDialog.isShowing()) progressDialog.dismiss();
		            	finish();
		            }
		        });
			}					

		} catch (Exception e) {
			AppUtils.logDebug("post","Exception in multipart building");
			AppUtils.logException(e);
		}
	}

    private String parseImageUrl(MLResponse response){

    	String url = response.getContentType();
    	AppUtils.logInfo("imageurl","response url "+url);

		int rootIndex = url.indexOf("&");
		String rooturl = url.substring(0, rootIndex);

		int startingIndex = url.lastIndexOf("&")+1;
		String prefix = url.substring(startingIndex);

		String server = rooturl+"tmp/";
		String image_name = "0_"+prefix+"_0.jpg";

		return server+image_name;

	}

	private String parseVideoUrl(MLResponse response) {

		String url = response.getContentType();
		AppUtils.logInfo("imageurl", "response url " + url);

		int rootIndex = url.indexOf("&");
		String rooturl = url.substring(0, rootIndex);

		int startingIndex = url.lastIndexOf("&") + 1;
		String prefix = url.substring(startingIndex);

		String server = rooturl + "tmp/";
		String image_name = "0_" + prefix + ".mp4";

		return server + image_name;
	}

    
    /**
     * Hands resultUrl to whatever activity handles ACTION_VIEW for it and finishes only once
     * startActivity returns. If no handler exists, the exception is logged and this activity stays
     * open.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openResultLink(){

		Intent linkIntent;

		try{
			linkIntent = new Intent(Intent.ACTION_VIEW);
			linkIntent.setData(Uri.parse(resultUrl));

			startActivity(linkIntent);
			finish();
		}
		catch (NullPointerException e){
			AppUtils.logError("Webview","Null Pointer in webview creation");
			AppUtils.logException(e);

		}catch (Exception e){
			AppUtils.logError("Webview","Exception in webview creation");
			AppUtils.logException(e);
		}
    }

}
