package com.obvotra.components.facebook;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class SocialPhotos extends BaseActivity {

    /**
     * Static and assigned in onCreate; buildUrl and therefore onKeyDown read it, so it must be set
     * before either runs.
     */
    private static String  baseUrl;
    private String currentUrl;

    private WebView webView;
    /**
     * Cleared by the web client the first time it sees a navigation to the Facebook OAuth dialog
     * URL.
     */
    boolean awaitingOAuth = true;

    /**
     * Shown by onPageStarted and dismissed by onPageFinished, so it has to exist before the first
     * load starts.
     */
    private ProgressDialog progressDialog;

    static final FrameLayout.LayoutParams fullSizeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.socialphoto_webview);

        // Recomputed on every create, so a server change from ServerManager takes effect the next
        // time the activity opens.
        baseUrl = ServerManager.getAssetsServer(this)+"/social_photos";

        AppUtils.setActionBarTitle(this,getString(AppResources.StringIds.choose_photo), 0);
        // The title is set first and the action bar is then hidden, leaving the page full screen.
        getSupportActionBar().hide();

        setUp();

        initSpinner();
    }


    private void setUp(){

    }

    private void initSpinner() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getString(AppResources.StringIds.loading));

        // Called only after the dialog is built, because loadUrl inside initWebView triggers
        // onPageStarted, which shows the dialog.
        initWebView();
    }

    private String buildUrl(){

        String social_webview_url = baseUrl;

        social_webview_url += "?app="+AppUtils.getAppScheme(getPackageName());
        social_webview_url += "&lang="+AppUtils.getLocaleCode(this);
        social_webview_url += "&platform=android";
        social_webview_url += "&redirect_to=zentevan://socialphoto_success";

        if (AppConfig.debugLogging){
            social_webview_url += "&development=true";
        }

        AppUtils.logInfo("SocialPhotosWebview","webview url "+social_webview_url);

        return social_webview_url;
    }

    private String parsePhotoUrl(String url){

        String[] urlParser;

        String photoSocail = "";

        if (url.startsWith("zentevan://socialphoto_success?photo_url=")){
            urlParser = url.split("=",2);

            photoSocail = urlParser[1];

            AppUtils.logDebug("SocialPhotosWebview","URL A PARSEAR"+urlParser+", param = "+urlParser[1]);
        }

        AppUtils.logDebug("SocialPhotosWebview","Social photo " + photoSocail);

        return photoSocail;
    }

    /**
     * Any exception during setup is only logged, which leaves the activity open with no page
     * loaded.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initWebView() {

        try {
            webView = (WebView) findViewById(AppResources.IdRes.socialphoto_webview);

            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);

            webSettings.setSupportMultipleWindows(false);

            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);

            WebChromeClient chrome_client = new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    AppUtils.logDebug("SocialPhotosWebview",cm.message() + " -- From line "
                            + cm.lineNumber() + " of "
                            + cm.sourceId() );
                    // Returning true marks the console message as handled, so only this debug log
                    // records it.
                    return true;
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    AppUtils.logDebug("SocialPhotosWebview","create window");
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    AppUtils.logDebug("SocialPhotosWebview","JS Alert");
                    return super.onJsAlert(view, url, message, result);
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    AppUtils.logDebug("SocialPhotosWebview","JS Prompt");
                    // Returning false hands the prompt back to the WebView's default handling.
                    return false;
                }

            };

            webView.setWebChromeClient(chrome_client);
            // The client keeps only a weak reference to this activity, so the WebView does not
            // keep it alive.
            webView.setWebViewClient(new SocialPhotosWebClient(this));

            String ua = webView.getSettings().getUserAgentString();
            AppUtils.logDebug("SocialPhotosWebview","user agent of the webview "+ua);

            // Kept in currentUrl as well as loaded; onKeyDown rebuilds the URL instead of reading
            // this field.
            currentUrl = buildUrl();
            webView.loadUrl(currentUrl);

            webView.setLayoutParams(fullSizeParams);

        }catch (NullPointerException e){
            AppUtils.logError("SocialPhotosWebview","Null Pointer in webview creation");
            AppUtils.logException(e);

        }catch (Exception e){
            AppUtils.logError("SocialPhotosWebview","Exception in webview creation");
            AppUtils.logException(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the down action, so the back key does not act twice for one press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    AppUtils.logDebug("SocialPhotosWebview","back url "+webView.getUrl());

                    // With no WebView or no current URL, the key is reported as unhandled.
                    if (webView == null || webView.getUrl() == null) return false;

                    // On the start page (its URL begins with the built URL) the activity closes.
                    // On any other page the start page is reloaded instead of stepping back
                    // through history.
                    if (webView.getUrl().startsWith(buildUrl())) {
                        finish();
                    } else {
                        webView.loadUrl(buildUrl());
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity; the activity is
     * reached only through activityRef.
     */
    private static class SocialPhotosWebClient extends WebViewClient {

        private WeakReference<SocialPhotos> activityRef;

        public SocialPhotosWebClient(SocialPhotos sp) {
            activityRef = new WeakReference<SocialPhotos>(sp);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.logDebug("WebView","Redirect URL: "+url);
            SocialPhotos sp = activityRef.get();


            // Matches any URL with the success prefix, while parsePhotoUrl needs the longer
            // "?photo_url=" prefix before it returns a value.
            if (url.startsWith("zentevan://socialphoto_success")) {

                URL photoUrl = null;

                try {
                    photoUrl = new URL(sp.parsePhotoUrl(url));
                } catch (MalformedURLException e) {
                    AppUtils.logException(e);
                    // Returning true stops the WebView from loading the custom-scheme URL; the
                    // activity stays open on the current page.
                    return true;
                }

                AppUtils.logDebug("SocialPhotosWebClient","photo url "+photoUrl);

                // Only a free file name is chosen here; the download writes the file.
                final File tmpfile = createCacheFile();

                // The callback sets RESULT_OK with the cache file path and finishes, so the caller
                // receives a local file rather than the remote URL.
                ImageUtils.downloadImageAsync(sp.getApplicationContext(),photoUrl.toString(),tmpfile.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent();
                        myIntent.putExtra("chosenPhoto", tmpfile.toString());
                        sp.setResult(RESULT_OK, myIntent);
                        sp.finish();
                    }
                });

                // The success URL is consumed here and never loaded.
                return true;
            }else if (sp.awaitingOAuth && url.startsWith("https://www.facebook.com/dialog/oauth")){
                sp.awaitingOAuth = false;
            }

            // False lets the WebView load every other URL itself.
            return false;
        }

        /**
         * Probes social_image_cache0, 1, 2, … and stops at the first name with no file, so gaps
         * are reused. After the loop, i is one more than the chosen index. For example, with no
         * files at all it returns cache0 and i is 1.
         */
        private File createCacheFile(){

            File cachedir = AppUtils.getCacheDirectory(activityRef.get());
            String path = cachedir.getAbsolutePath();

            //we create a temporary file
            int i = 1;
            File file = new File(path, "social_image_cache0");

            // look for the first unused cache file name
            while (file.exists()) {
                file = new File(path, "social_image_cache" + i);
                ++i;
            }

            // i exceeds 30 only when cache0 through cache29 all exist, giving cache30 and i = 31.
            // Every name from index 0 to i-1 is then deleted and cache0 is returned, so about
            // thirty files build up before a reset.
            if (i > 30) {

                // too many cached files: remove them and start again from the first name
                for (int j = 0; j < i; j++) {
                    File file1 = new File(path, "social_image_cache" + j);
                    if (file1.exists()) {
                        file1.delete();
                    }
                }

                i = 0;
                file = new File(path, "social_image_cache" + i);
            }

            return file;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppUtils.logDebug("WebView", "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);

            try {
                // Failures, such as a dialog whose activity is gone, are logged and do not stop
                // the page load.
                activityRef.get().progressDialog.show();
            }catch (Exception e){
                AppUtils.logError("SocialPhotosWebClient", "Problem showing spinner");
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                // Dismissed on every finished load, including redirects that onPageStarted also
                // showed it for.
                activityRef.get().progressDialog.dismiss();
            }catch (Exception e){
                AppUtils.logError("SocialPhotosWebClient", "Problem dismissing spinner");
            }

        }


    }


}
