/*
 * Obtains a processed image, shows it, and lets the user save it to the gallery or share it.
 * onCreate picks one of three paths: show an image that is already saved or cached, download
 * imageUrl with DownloadTask, or run serverTask on a background thread, which settles renderId and
 * then runs the subclass's uploadPhoto. Outcomes return to the UI thread through showResult or one
 * of the error Runnables, which swap between the progress UI and the retry/cancel buttons. The
 * flags saved, tempSaved and imageReady, with the cache and gallery paths, survive recreation
 * through the instance-state bundle and decide getImagePath, saving, sharing and temp-file
 * deletion in onDestroy. Subclasses must call setAppName and assign uploadPhoto before calling
 * super.onCreate, or onCreate throws IllegalStateException.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.utils.AdsHelper;
import com.obvotra.components.utils.AnalyticsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.components.views.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public abstract class BaseImageActivity extends BaseActivity {

    /**
     * Set to false in onCreate just before the render-server thread starts.
     */
    protected boolean uploadInProgress = false;
    /**
     * True once FileSaver.copyToGallery reports success; getImagePath then returns the gallery
     * path instead of the cache path.
     */
    protected boolean saved = false;
    /**
     * Set by showResult after the image is displayed; it gates saveImage and shareImage and stops
     * showResult from displaying the image twice.
     */
    protected boolean imageReady = false;

    /**
     * Replaced in onCreate by the public Pictures directory plus the app name, then possibly by
     * the restored value.
     */
    protected String savePath = "";
    protected String savedFileName;
    protected String appName = "";

    /**
     * True while the image sits in cachePath/cacheFileName: after a download, for local creations,
     * and after showResult. onDestroy deletes that file while this is true.
     */
    protected boolean tempSaved;
    protected String cacheFileName;
    protected String cachePath;
    /**
     * The file being shown; DownloadTask sets it only after a complete write, and onPostExecute
     * uses non-null as its success signal.
     */
    protected File imageFile;

    protected String bannerAdId = "";
    protected String amazonBannerAdId = "";
    protected String imageUrl;
    protected String amazonAppKey = "";
    protected String interstitialAdId = "";
    /**
     * Milliseconds passed to the download connection: 70 s to connect and 120 s to read.
     */
    protected int connectTimeout = 70000;
    protected int readTimeout = 120000;
    /**
     * Run on the serverTask thread once renderId is set, so it runs off the main thread.
     */
    protected Runnable uploadPhoto;
    /**
     * Read from the intent; when true the image is already in the cache given by the extras, and
     * the PNG format setting is honoured.
     */
    public boolean localCreation = false;
    /**
     * When true, onCreate starts no work and the retry button calls retryProcessing instead of
     * using the network.
     */
    public boolean offline = false;
    /**
     * Stored by shareImage so that launchShareIntent still has it when sharing resumes after a
     * permission grant.
     */
    private String fileProviderAuthority;

    /**
     * Only the thread started by onCreate is kept here; the retry button's threads are not stored,
     * so onDestroy interrupts only this one.
     */
    private Thread processThread;

    /**
     * Posted to the UI thread when no render server could be obtained; shows the server error
     * dialog, then the retry UI.
     */
    private Runnable networkRetry = new Runnable() {
        public void run() {
            InternetUtils.showServerErrorDialog(BaseImageActivity.this);
            showRetryButton.run();
        }
    };

    /**
     * Runs on a background thread. With the key "get_render", the subclass's id is used first and
     * ServerManager is asked only when it is null or empty. Any other key is used as the render id
     * itself. A null from ServerManager ends the task without running uploadPhoto.
     */
    private Runnable serverTask = new Runnable() {
        public void run() {
            if (AppConfig.renderEndpointKey.equals("get_render")) {
                renderId = getRenderId();
                if (renderId == null || renderId.equals("")) {
                    renderId = ServerManager.getRenderServer(BaseImageActivity.this);
                    if (renderId == null) {
                        runOnUiThread(networkRetry);
                        return;
                    }
                }
            } else
                renderId = AppConfig.renderEndpointKey;
            uploadPhoto.run();
        }
    };

    /**
     * Written by serverTask on its background thread before uploadPhoto runs.
     */
    public String renderId;
    public String effectId;

    /**
     * Switches the screen into its error state; it touches views, so callers post it with
     * runOnUiThread.
     */
    protected Runnable showRetryButton = new Runnable() {
        @Override
        public void run() {
            AppUtils.logError("Go", "Showing retry button");
            if (getSupportActionBar()!=null)
                getSupportActionBar().setTitle(R.string.error_short);
            getRetryButton().setVisibility(View.VISIBLE);
            getCancelButton().setVisibility(View.VISIBLE);
            getProgressBar().setProgress(0);
            getProgressBar().setVisibility(View.GONE);
            hideProgress();
        }
    };

    /**
     * The error Runnables show a Toast and the log dialog, so they must run on the UI thread.
     * imageNotFoundError is the only one that sends no analytics event.
     */
    protected Runnable imageNotFoundError = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(BaseImageActivity.this, getString(R.string.error_short),
                    Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("ImageNotFound Error");
            LogDialog.showLogDialog("Debug Error", BaseImageActivity.this);
            runOnUiThread(showRetryButton);
        }
    };

    protected Runnable genericError = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(BaseImageActivity.this, getString(R.string.error_short),
                    Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("Generic Error");
            LogDialog.showLogDialog("Debug Error", BaseImageActivity.this);
            AnalyticsHelper.sendEvent("image", "error", effectId);
            runOnUiThread(showRetryButton);
        }
    };

    protected Runnable timeoutError = new Runnable() {
        @Override
        public void run() {
            // Joins the generic error text and the timeout text with a space.
            Toast.makeText(BaseImageActivity.this, getString(R.string.error_short) + " " + getString(R.string.timeout),
                    Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("Timeout Error");
            LogDialog.showLogDialog("Debug Error", BaseImageActivity.this);
            AnalyticsHelper.sendEvent("image", "timeout", effectId);
            runOnUiThread(showRetryButton);
        }
    };

    protected Runnable noInternetError = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(BaseImageActivity.this, getString(R.string.error_internet),
                    Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("NoInternet Error");
            LogDialog.showLogDialog("Debug Error", BaseImageActivity.this);
            AnalyticsHelper.sendEvent("image", "no_internet", effectId);
            runOnUiThread(showRetryButton);
        }
    };

    /**
     * elapsedRealtime at the start of a download or server job. showResult subtracts it: a start
     * at 10000 ms and a finish at 13500 ms give 3500 ms, logged as 3.5s.
     */
    protected long mStartTime;

    /**
     * Runs on the UI thread. Title and progress are always updated, but the image is loaded only
     * when imageFile exists and imageReady is still false, so repeated calls do not reload it or
     * resend analytics.
     */
    protected Runnable showResult = new Runnable() {
        @Override
        public void run() {
            if (getSupportActionBar()!=null)
                getSupportActionBar().setTitle(getString(R.string.nice_work));
            hideProgress();

            LogDialog.showLogDialog("Debug Work", BaseImageActivity.this);
            AppUtils.logDebug("Go", "mImageFile " + BaseImageActivity.this.imageFile + " done " + imageReady);
            if (imageFile != null && !imageReady) {
                long elapsedTime = SystemClock.elapsedRealtime()-mStartTime;
                AppUtils.logDebug("Go", "elapsed time " + ((float)elapsedTime) / 1000 + "s");
                AnalyticsHelper.sendEvent("image", "done", effectId);
                AnalyticsHelper.sendTiming("item", elapsedTime, "done", effectId);

                try {
                    final TouchImageView tv = getImageView();
                    ImageUtils.getImageSize(imageFile.getAbsolutePath());
                    // The file is loaded into the view after 200 ms, with 2500 passed to
                    // GlideHelper as its limit.
                    tv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GlideHelper.loadImageFileCapped(BaseImageActivity.this, imageFile, tv, 2500);
                        }
                    }, 200);
                    tv.setVisibility(View.VISIBLE);
                    tv.resetZoom();

                    // Set before onImageReady so the hook sees a ready image that save and share
                    // will accept.
                    imageReady = true;
                    tempSaved = true;
                    onImageReady();

                } catch (IllegalStateException e1) {
                    // If the exception comes before the flags are set, imageReady stays false and
                    // a later showResult call can try again.
                    AppUtils.logError("Go", "");
                }
            }
        }
    };

    /**
     * These views are used in onCreate through bindListeners, so they must already be findable
     * after setContentView(R.layout.done).
     */
    public abstract TextView getRetryButton();
    public abstract TextView getCancelButton();
    public abstract ProgressBar getProgressBar();
    public abstract TouchImageView getImageView();

    public abstract boolean isAdLoaded();
    public abstract void loadAd();
    public abstract void destroyAd();

    protected abstract void showProcessing();
    protected abstract void hideProgress();
    protected abstract void onImageReady();
    public abstract void showAd();
    protected abstract void retryProcessing();
    protected abstract void saveSubclassState(Bundle outState);
    protected abstract void restoreSubclassState(Bundle savedInstanceState);
    /**
     * Consulted only when the endpoint key is "get_render"; null or empty makes serverTask ask
     * ServerManager.
     */
    public abstract String getRenderId();
    public abstract void pauseTasks();
    public abstract void resumeTasks();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout comes before bindListeners, extras are read before
        // restoreState so restored values win, and the local-creation extras are applied last.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.done);

        // getAppName throws here if setAppName has not been called yet.
        savePath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES)+"/"+getAppName();

        AppUtils.setActionBarTitle(this, getString(R.string.processing), 0);

        bindListeners();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.processing));
        }

        showProcessing();

        // Ads are set up only when none is loaded; the extra ad registration happens only when
        // isSameManufacturer holds.
        if (!isAdLoaded()){
            showAd();
            if (AppUtils.isSameManufacturer())
                AdsHelper.registerAmazonAds(this, amazonAppKey);
            loadAd();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            effectId = extras.getString("effid");
            localCreation = extras.getBoolean("localcreation", false);
        }

        AppUtils.logDebug("Go", "Effid " + effectId);

        // Restoring before the branch below lets a recreated activity with a saved or cached image
        // skip reprocessing.
        restoreState(savedInstanceState);

        // A local creation is already on disk, so tempSaved sends onCreate down the display-only
        // branch below.
        if (localCreation) {
            tempSaved = true;
            if (extras != null) {
                cacheFileName = extras.getString("cachefileName");
                cachePath = extras.getString("cachepath");
            }
            AppUtils.logDebug("Go", "Load local " + cachePath + "/" + cacheFileName);
        }

        // Neither saved nor cached means the image must be fetched or rendered; otherwise it is
        // shown from getImagePath right away.
        if (!saved && !tempSaved) {
            if (offline) {
                AppUtils.logDebug("Go", "DoneActivity offline effect!!!");
            }
            else {
                mStartTime = SystemClock.elapsedRealtime();

                // Any URL beginning with "http", which includes https, is downloaded directly;
                // everything else is rendered on the server.
                if (imageUrl != null && imageUrl.startsWith("http")) {
                    AppUtils.logDebug("Go", "Downloading image " + imageUrl);
                    // AsyncTask.execute must be called on the main thread; onCreate already runs
                    // there, so this runs immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new DownloadTask(BaseImageActivity.this).execute(imageUrl);
                        }
                    });
                }
                else {
                    AppUtils.logDebug("Go", "Processing in server");
                    getSupportActionBar().setTitle(getString(R.string.processing));
                    showProcessing();

                    // Without uploadPhoto the server path cannot finish, so onCreate fails at
                    // once.
                    if (uploadPhoto == null) {
                        AppUtils.logError("Go", "ERROR uploadPhoto not implemented");
                        throw new IllegalStateException();
                    }

                    // UPLOAD TO SERVER FOR RENDERING
                    uploadInProgress = false;
                    // Started off the main thread and kept so onDestroy can interrupt it.
                    processThread = new Thread(null, serverTask, "selectServerThread");
                    processThread.start();
                }
            }
        }
        else {
            // getImagePath gives the cache path when only tempSaved is set, and the gallery path
            // once saved.
            imageFile = new File(getImagePath());
            showResult.run();
            AppUtils.logDebug("Go", "Loading image " + imageFile);
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState, then hands the bundle to the subclass.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("image_url");
            saved = savedInstanceState.getBoolean("saved", false);
            savedFileName = savedInstanceState.getString("fileName");
            savePath = savedInstanceState.getString("path");
            tempSaved = savedInstanceState.getBoolean("saved_temp", false);
            cacheFileName = savedInstanceState.getString("cachefileName");
            cachePath = savedInstanceState.getString("cachepath");
            effectId = savedInstanceState.getString("effid");

            restoreSubclassState(savedInstanceState);
        }
    }

    /**
     * The keys must match restoreState. imageReady is not stored, so after recreation showResult
     * runs again and redisplays the image from saved or tempSaved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppUtils.logDebug("onSaveInstanceState", "ENTRO");
        outState.putString("image_url", imageUrl);
        outState.putBoolean("saved", saved);
        outState.putString("fileName", savedFileName);
        outState.putString("path", savePath);
        outState.putBoolean("saved_temp", tempSaved);
        outState.putString("cachefileName", cacheFileName);
        outState.putString("cachepath", cachePath);
        outState.putString("effid", effectId);

        saveSubclassState(outState);

        super.onSaveInstanceState(outState);
    }

    public void setAppName(String string){
        appName = string;
    }

    /**
     * An empty name means setAppName was never called.
     */
    public String getAppName(){
        if (appName.equals(""))
            throw new IllegalStateException("AppName not established!");
        return appName;
    }

    /**
     * Retry repeats the original path: retryProcessing when offline; otherwise a download or a new
     * serverTask thread, after an internet check that leaves the buttons in place when there is no
     * connection.
     */
    private void bindListeners() {
        getRetryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offline) {
                    getRetryButton().setVisibility(View.GONE);
                    getCancelButton().setVisibility(View.GONE);
                    showProcessing();
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(getString(R.string.processing));
                    }
                    retryProcessing();
                } else {
                    if (!InternetUtils.isInternetAvailable(BaseImageActivity.this))
                        InternetUtils.showNoInternetDialog(BaseImageActivity.this);
                    else {
                        getRetryButton().setVisibility(View.GONE);
                        getCancelButton().setVisibility(View.GONE);
                        showProcessing();
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(getString(R.string.processing));
                        }

                        if (imageUrl != null && isDownloadableUrl(imageUrl)) {
                            new DownloadTask(BaseImageActivity.this).execute(imageUrl);
                        }
                        else {
                            Thread processThread = new Thread(null, serverTask, "selectServerThread");
                            processThread.start();
                        }
                    }
                }
            }

            // the image can be fetched again directly when it comes from one of the app's own servers
            private boolean isDownloadableUrl(String imageUrl) {
                return imageUrl.contains("sampleimages") || imageUrl.contains("examplestudio");
            }


        });

        // Finishing leads to onDestroy, which deletes any cached temp image.
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * After 250 ms, reloads the ad if none is loaded, and resets the zoom of a displayed image for
     * the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.ad_done).postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() { //for the ad
                    @Override
                    public void run() {
                        if (!isAdLoaded()) {
                            destroyAd();
                            loadAd();
                        }
                    }
                });
            }
        }, 250);

        if (tempSaved) {
            getImageView().resetZoom();
        }
    }

    /**
     * Each cleanup step is guarded so that an ad failure does not stop deletion of the temp file.
     * A null cacheFileName makes the File constructor throw NullPointerException, which is logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (processThread != null)
            processThread.interrupt();

        try {
            destroyAd();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }

        try {
            if (tempSaved) {
                File temp = new File(cachePath, cacheFileName);
                temp.delete();
                tempSaved = false;
            }
        } catch (NullPointerException e) {
            AppUtils.logError("go", "Null pointer in delete savedtemp ??");
            AppUtils.logException(e);
        }
    }

    /**
     * With saved=false and tempSaved=true it returns cachePath/cacheFileName. With saved=true it
     * returns savePath/savedFileName whatever tempSaved is. With neither it shows a toast and
     * returns null.
     */
    public String getImagePath() {
        String tmp_path;
        String tmp_fileName;

        AppUtils.logDebug("Go", "Saved? " + saved + " - saved_temp? " + tempSaved);
        if (!saved && tempSaved) {
            tmp_path = cachePath;
            tmp_fileName = cacheFileName;
        } else if (saved) {
            tmp_path = savePath;
            tmp_fileName = savedFileName;
        } else {
            Toast.makeText(this, "ERROR: NOT SAVED IMAGE", Toast.LENGTH_SHORT).show();
            AppUtils.logError("Go", "Returned getImagePath NULL!");
            return null;
        }
        AppUtils.logDebug("Go", "Returned getImagePath " + tmp_path + "/" + tmp_fileName);
        return tmp_path + "/" + tmp_fileName;
    }

    /**
     * Holds the activity through a WeakReference so a running download does not keep a finished
     * activity alive; each callback checks get() for null.
     */
    protected static class DownloadTask extends AsyncTask<String, Integer, Void> {
        private ProgressBar mProgressBar = null;
        WeakReference<BaseImageActivity> activityRef = null;
        /**
         * Content-Length of the response, which HttpURLConnection reports as -1 when unknown.
         */
        int totalBytes;
        private int bytesRead = 0;
        /**
         * Starts at 5% of totalBytes and grows by 10% each time it is passed; it only drives a
         * debug log.
         */
        float progressStep;

        public DownloadTask(BaseImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            Void result = null;
            BaseImageActivity activity = activityRef.get();
            if (activity != null) {
                HttpURLConnection ucon = null;
                try {
                    // The URL and a fresh cache file name are stored on the activity, so retry,
                    // save and share use them later.
                    activity.imageUrl = params[0];
                    activity.cachePath = AppUtils.getCacheDirectory(activity).getAbsolutePath();
                    activity.cacheFileName = FileSaver.fileNameFor(activity, activity.cachePath, activity.getAppName(), "jpg");
                    File file = new File(activity.cachePath, activity.cacheFileName);
                    URL url = new URL(activity.imageUrl);

                    LogDialog.appendLog("Image url " + activity.imageUrl);
                    LogDialog.appendLog("Image file download " + file.getAbsolutePath());
                    AppUtils.logInfo("download", "saving tmp image " + activity.imageUrl + " in " + file.getAbsolutePath());

                    ucon = (HttpURLConnection) url.openConnection();
                    ucon.setRequestProperty("Cache-Control", "no-cache");
                    ucon.setConnectTimeout(activity.connectTimeout);
                    ucon.setReadTimeout(activity.readTimeout);
                    totalBytes = ucon.getContentLength();
                    // For a 200000-byte image the first step is 10000 bytes.
                    progressStep = Math.round(totalBytes * 0.05f);


                    // The zero update makes onProgressUpdate fetch the progress bar and set it to
                    // 30, which later updates depend on.
                    publishProgress(0);

                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    FileOutputStream fos = new FileOutputStream(file);

                    int count;
                    byte[] buffer = new byte[1024];
                    // Reads 1 KB chunks and publishes the running byte total after each one.
                    while ((count = bis.read(buffer)) != -1) {
                        bytesRead += count;
                        publishProgress(bytesRead);
                        fos.write(buffer, 0, count);
                    }

                    fos.close();

                    AppUtils.logInfo("download", "downloaded " + activity.imageUrl + " in " + file.getAbsolutePath());

                    // Set only after the whole file is written, so onPostExecute shows the result
                    // only after a full download.
                    activity.tempSaved = true;
                    activity.imageFile = file;

                } catch (Exception e1) {
                    // Any failure posts the retry UI and leaves imageFile unchanged.
                    activity.runOnUiThread(activity.showRetryButton);
                    return result;
                } finally {
                    if (ucon != null) {
                        ucon.disconnect();
                    }
                }

                if (activity.imageFile == null)
                    activity.runOnUiThread(activity.showRetryButton);
            }
            return result;
        }



        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            if (activityRef.get() != null) {
                if (progress == 0) {
                    mProgressBar = activityRef.get().getProgressBar();
                    mProgressBar.setProgress(30);
                }
                if (progress >= progressStep) {
                    progressStep += totalBytes / 10f;
                    AppUtils.logDebug("Go", "Progress was changed in 10%");
                }
                mProgressBar.setProgress(Math.round((float)progress / (float)totalBytes * 70f)+30);//set progressBar progressStatus
                mProgressBar.invalidate();
            }
        }

        /**
         * Runs on the UI thread; hides the bar and shows the image only when the download set
         * imageFile.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activityRef.get() != null && activityRef.get().imageFile != null) {
                activityRef.get().getProgressBar().setVisibility(View.GONE);
                activityRef.get().showResult.run();
            }
        }

    }

    /**
     * Does nothing until the image is displayed. Request code 200 lets onRequestPermissionsResult
     * resume with saveToGallery.
     */
    public void saveImage() {
        if (imageReady) {
            if (!isAdLoaded())
                AdsHelper.loadInterstitial(this, interstitialAdId, AdsHelper.createInterstitialListener());

            if (!saved) {
                if (PermissionUtils.canWriteExternalStorage(this)) {
                    saveToGallery();
                } else {
                    PermissionUtils.requestWriteStorage(this, 200);
                }
            }
            else {
                Toast.makeText(this, getString(R.string.already_saved), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The authority is stored before any permission request; code 210 resumes with
     * launchShareIntent.
     */
    public void shareImage(String authority) {
        fileProviderAuthority = authority;

        if (imageReady) {
            if (tempSaved || saved) {
                if (PermissionUtils.canWriteExternalStorage(this)) {
                    launchShareIntent();
                } else {
                    PermissionUtils.requestWriteStorage(this, 210);
                }
            }
            else {
                AppUtils.logError("save", "ERROR SHARE in saving " + getImagePath());
                Toast.makeText(this, "ERROR SHARE in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * PNG is used only for local creations when the setting says PNG; otherwise jpg. The cache
     * file is copied to savePath under a unique name, and saved records whether the copy
     * succeeded.
     */
    private void saveToGallery() {
        AnalyticsHelper.sendEvent("image", "save", effectId);

        String format;
        if (SettingsFragment.getImageFormat(this).equals("PNG") && localCreation)
            format = "png";
        else
            format = "jpg";

        savedFileName = FileSaver.uniqueFileName(this, savePath, getAppName(), format);
        saved = FileSaver.copyToGallery(this, cachePath, cacheFileName, savePath, savedFileName, true);

        AppUtils.logInfo("save", "saved? "+saved+" path "+getImagePath());
    }

    /**
     * The MIME type follows the same PNG rule as saveToGallery. The file is exposed through a
     * FileProvider URI, and the read grant lets the chosen app open it.
     */
    private void launchShareIntent() {
        AnalyticsHelper.sendEvent("image", "share", effectId);
        Intent share = new Intent(Intent.ACTION_SEND);

        if (SettingsFragment.getImageFormat(this).equals("PNG") && localCreation)
            share.setType("image/png");
        else
            share.setType("image/jpeg");

        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), fileProviderAuthority, new File(getImagePath()));
        AppUtils.logDebug("Go", "uri: " + fileUri);
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }


    /**
     * A grant resumes the action that matches the request code, and other codes are ignored; any
     * denial shows the rejection dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppUtils.logDebug("Go", "requestCode: " + requestCode + ", permissions: " + permissions.toString() + ", grantResults: " + grantResults.toString());

        if (PermissionUtils.isPermissionGranted(grantResults)) {
            switch (requestCode) {
                case 200:
                    saveToGallery();
                    break;
                case 210:
                    launchShareIntent();
                    break;
            }
        } else {
            PermissionUtils.showWriteRejectedDialog(this);
        }
    }

    /**
     * super runs first so BaseActivity records visibility before the subclass pauses or resumes
     * its tasks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTasks();
    }
}
