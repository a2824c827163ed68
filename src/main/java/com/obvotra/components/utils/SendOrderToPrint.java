package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.notifications.GcmRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the print order page for a work, uploading the work first if requested
 */
public class SendOrderToPrint extends BaseActivity {

	/** Parameters for Fill_Parent in both horizontal and vertical direction */
	static final FrameLayout.LayoutParams FULL_PARAMS =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
	
	/** URL destine for the order created */
	private String orderUrl;
	
	/** Url of the uploaded image */
	private String selectedWork;
	
	/** Effect id of the source template */
	private String effId;
	
	/** Should the image be uploaded */
	private boolean upload = false;

	/** Progress dialog to inform about upload progress */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.send_to_order_print);
		AppUtils.setActionBarTitle(this, getString(AppResources.StringIds.order_print),
				AppResources.IdRes.sendtoorder_header);
		getSupportActionBar().hide();

		readIntentExtras();


		// With upload, the order page opens only after the background upload replaces
		// selectedWork. Without it, the page opens at once with the URL given.
		if (upload){

			progressDialog = new ProgressDialog(SendOrderToPrint.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(AppResources.StringIds.please_wait));
			progressDialog.show();

			// The upload does network I/O, so it runs off the UI thread and returns through
			// runOnUiThread.
			Thread thread = new Thread(null, uploadRunnable, "UploadCreationThread");
			thread.start();

		}else {
			loadOrderPage();
		}
	}

	Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				uploadImage(ServerManager.getRenderServer(SendOrderToPrint.this)+"/main/upload", selectedWork);
			} catch (Exception e) {
				AppUtils.logDebug("PrintOrder", "Error creating image to post");
				AppUtils.logException(e);
			}
		}
	};

	private void loadOrderPage(){

		orderUrl = buildOrderUrl(selectedWork);

		progressDialog = new ProgressDialog(SendOrderToPrint.this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getString(AppResources.StringIds.loading));

		openOrderLink();

	}

	/**
	 * Loads info from the Intent's extra data
	 */
    private void readIntentExtras() {
		
		// Missing extras become empty strings, so the order URL never contains "null".
		selectedWork = getIntent().getStringExtra("selected_work");
		if (selectedWork==null ){
			selectedWork = "";
		}

		effId = getIntent().getStringExtra("effid");
		if (effId==null ){
			effId = "";
		}

		upload = getIntent().getBooleanExtra("upload", false);

	}

    /**
     * Builds the order URL
     * @param selectedWork Work that should be printed 
     * @return url of the new order
     */
	private String buildOrderUrl(String selectedWork) {
		String order_url = ServerManager.getAssetsServer(this) + "/order/new";

		String notif_id = GcmRegistrar.getAppInDeviceId(this);

		// Values are appended without URL encoding. notification_id is added only when the device
		// has a non-empty id.
		order_url +="?url=" + selectedWork;
		order_url += "&app=" + AppUtils.getAppScheme(this.getPackageName());
		order_url += "&lang=" + AppUtils.getLocaleCode(this);
		order_url += "&platform=android";
		order_url += "&effid=" + effId;
		if (notif_id!=null && !notif_id.equals("")) order_url += "&notification_id=" + notif_id;

		AppUtils.logInfo("PrintOrder", "order url " + order_url);

		return order_url;
	}

	/**
	 * Uploads the photo to the render server
	 * @param post_url Which url to upload to
	 * @param filename Which image to upload
	 */
	private void uploadImage(String post_url, String filename) {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new NameValuePair("image", filename));

			try {

				AppUtils.logDebug("PrintOrder", "Uploading photo");
				MLResponse response = HttpUtils.post(post_url,params);
				AppUtils.logDebug("PrintOrder", "uploaded photo");

				// selectedWork now holds the uploaded image URL, which loadOrderPage builds the
				// order link from.
				selectedWork = parseUploadedUrl(response);

				AppUtils.logDebug("PrintOrder", "url download " + selectedWork);

				// Dismissing the dialog and starting the browser must happen on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog.isShowing()) progressDialog.dismiss();
						loadOrderPage();

					}
				});

			} catch (Exception e) {
				AppUtils.logException(e);
				AppUtils.logDebug("PrintOrder","Exception in posting");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog.isShowing()) progressDialog.dismiss();
						finish();
					}
				});
			} 
		} catch (Exception e) {
			AppUtils.logDebug("post", "Exception in multipart building");
			AppUtils.logException(e);
		}


	}

	/**
	 * Parses the uploaded path
	 * @param response MLResponse obtained from the upload
	 * @return Url of the downloaded image
	 */
	private String parseUploadedUrl(MLResponse response) {
		String url = response.getContentType();

		AppUtils.logInfo("imageurl", "response url " + url);

		// The root is the part before the first '&', the prefix the part after the last '&'
		String rooturl = url.substring(0,url.indexOf("&"));

		String prefix = url.substring(url.lastIndexOf("&")+1);

		String server = rooturl + "tmp/";

		String image_name = "0_" + prefix + "_0.jpg";

		return server + image_name;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void openOrderLink() {
		try {
			Intent linkIntent = new Intent(Intent.ACTION_VIEW);
			linkIntent.setData(Uri.parse(orderUrl));
			startActivity(linkIntent);
			// This screen closes once the order link is handed to the viewing activity.
			finish();

		} catch(NullPointerException e){ 
			AppUtils.logError("Webview", "Null Pointer in webview creation");
			AppUtils.logException(e);
		}

		catch (Exception e) {
			AppUtils.logError("Webview", "Exception in webview creation");
			AppUtils.logException(e);
		}
	}

}
