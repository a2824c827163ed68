/*
 * Runs one video creation, then plays, saves and shares the result; subclasses supply the views,
 * ads, format and the creation itself through the abstract methods. The "localcreation" extra
 * picks the mode. Remote mode drives the shared ProgressBackgroundThread instance, which reports
 * back through onUploaded, onProgress, onDone and onError. Local mode lets the subclass render
 * through an OpenglView, and onDone then adds an audio track with an ffmpeg command line. onDone
 * points the VideoView at the finished video, and PlayVideoTask starts looping playback and sets
 * isFinished, which saveVideo and shareWithAuthority require before they act. Saving copies the
 * video on a worker thread into the public movies folder, and sharing sends a FileProvider URI of
 * that copy, so appName must be set before onCreate reaches getAppName.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obvotra.components.AppResources;
import com.obvotra.components.dialogs.AlertHelper;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.utils.AdsHelper;
import com.obvotra.components.utils.AnalyticsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.ffmpeg.CmdLine;

import io.zentevan.opengl.AlertInterface;
import io.zentevan.opengl.OpenglView;
import io.zentevan.opengl.ProgressBackgroundInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("NewApi")
public abstract class DoneVideoBaseActivity extends BaseActivity implements
        AlertInterface, ProgressBackgroundInterface {

    /**
     * onDestroy schedules savedFileDir/tempFileName for deletion only while savedTempFile is true,
     * then clears the flag.
     */
    protected String tempFileName;
    protected boolean savedTempFile;
    protected String savedFileDir;
    /**
     * Set true in onCreate; setVideoSize sets it false when given small=true and true when given
     * small=false.
     */
    protected boolean isSmallSize;

    /**
     * Local mode only: the final muxed file in the external cache dir, or the silent render's path
     * when there is no audio.
     */
    private String outputPath;
    /**
     * Source that onDone plays and downloadVideo copies from: a remote address in remote mode (set
     * by onUploaded and onDone), a file path in local mode; onCreateProcess also passes it to
     * createVideo.
     */
    protected String videoUrl = null;
    /**
     * Set after a successful copy; save and share skip a second copy when it is true.
     */
    protected boolean isSaved = false;
    /**
     * Guard that makes saveVideo and shareWithAuthority do nothing while a copy or share is in
     * progress.
     */
    protected boolean isBusy = false;
    /**
     * Set by PlayVideoTask once playback is prepared and by showErrorRunnable; save and share
     * require it.
     */
    protected boolean isFinished = false;
    protected VideoView videoView;

    /**
     * onCreate points it under Pictures; saveToGallery repoints it under Movies before each copy,
     * and the share and replay paths join it with savedFileName.
     */
    protected String saveDir = "";
    protected String savedFileName;

    /**
     * Must be non-empty before getAppName runs, or getAppName throws.
     */
    protected String appName = "";

    private Handler handler;

    protected String bannerAdUnitId = "";
    protected String amazonBannerAdUnitId = "";
    protected String amazonAppKey = "";
    protected String interstitialAdUnitId = "";
    public String analyticsId;

    /**
     * elapsedRealtime when creation starts; PlayVideoTask reports the difference as the creation
     * timing.
     */
    private long startTimeMillis;
    private ProgressBar progressBar = null;

    private MediaController mediaController;

    /**
     * Stored by shareWithAuthority so sendShareIntent can use it, including when sharing resumes
     * after a permission result.
     */
    private String fileProviderAuthority;

    protected OpenglView openGlView = null;

    // Extra values to be used
    private float durationSeconds;
    public boolean isLocalCreation; // If it should execute ProgressBackgroundThread

    /**
     * audioPath, audioStart and videoDuration feed the ffmpeg arguments in onDone; an empty or
     * null audioPath means the silent video is used as is.
     */
    protected String audioPath;
    protected double audioStart;
    protected int videoDuration;
    /**
     * Where the local render writes its silent video; onDone reads it as the ffmpeg video input.
     */
    protected String videoOutputPath;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity setup must run before the action bar and views are touched below.
        super.onCreate(savedInstanceState);

        AppUtils.logDebug("DoneVideoActivity", "onCreate");

        // The layout must be in place before any findViewById call here and in initVideoView.
        setContentView(AppResources.LayoutIds.done_video);

        findViewById(AppResources.IdRes.ad).setVisibility(View.VISIBLE);
        AppUtils.setActionBarTitle(this, getString(AppResources.StringIds.processing), 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getAppName throws IllegalStateException if appName is still empty, so subclasses set it
        // before this point.
        saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/" + getAppName();
        handler = new Handler();

        initVideoView();
        initViews();
        setupButtons();

        isSmallSize = true;
        // Ads and on-screen controls are only set up outside fullscreen mode.
        if (!isFullscreen()) {
            setupAds();
            if (AppUtils.isSameManufacturer()) {
                // The extra ad registration runs only when AppUtils.isSameManufacturer returns
                // true.
                AdsHelper.registerAmazonAds(this, amazonAppKey);
            }
            showControls();
        }

        Bundle b = getIntent().getExtras();
        if ( b != null ) {
            // Select if it should execute ProgressBackgroundThread or perform crop, trim, in local mode
            isLocalCreation = b.getBoolean("localcreation", true);
            AppUtils.logDebug("DoneVideoActivity", "localcreation: "+ isLocalCreation);
            String url = b.getString("url");
            String prefix = b.getString("prefix");
            // Both values non-empty means the video already exists, so creation is skipped; e.g.
            // url "U", prefix "p" and format "MP4" give "U/tmp/p.mp4".
            if ( url != null && prefix != null && !url.equals("") && !prefix.equals("")) {
                String format;
                // Any format other than "MP4" maps to the "3gp" extension.
                if ( getFormat().equals("MP4")) format = "mp4";
                else format = "3gp";
                onDone(url + "/tmp/" + prefix + "."+format, url);
                // Returns before the progress reset and the creation start below.
                return;
            }
        }

        if ( progressBar == null ) {
            progressBar = getProgressBar();
        }
        progressBar.setProgress(0);
        progressBar.invalidate();
        // Baseline for the timing event sent when playback is prepared.
        startTimeMillis = SystemClock.elapsedRealtime();

        // Remote mode. A live thread is reattached and asked to replay its status only if it
        // belongs to this activity; otherwise this activity finishes. With no thread, or an idle
        // one (its video played or was cancelled), a new creation starts.
        if ( !isLocalCreation ) {
            ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
            if ( thread != null && !ProgressBackgroundThread.isIdle() ) {
                // A false result means the live thread belongs to a different activity.
                if (thread.setActivity(this)) {
                    thread.dispatchStatus();
                }
                else {
                    finish();
                }
            }
            else {
                onCreateProcess(false);
            }
        }
        else {
            // Creates .mp4 video adding sound
            outputPath = getApplication().getExternalCacheDir() + "/out.mp4";
            // The render writes the silent video here; onDone muxes it with audio into outputPath.
            videoOutputPath = getApplication().getExternalCacheDir() + "/out_without_sound.mp4";

            onCreateProcess(false);
        }
    }

    /**
     * Posts creation of the subclass's OpenglView 500 ms later on the main thread and adds it,
     * invisible, to render_container; a null view brings up the error screen. It uses the handler,
     * which exists only between onCreate and onDestroy. PlayVideoTask later sets the container to
     * GONE, and releaseOpenGl removes the view.
     */
    public void launchOpenGl() {

        AppUtils.logDebug("DoneVideoActivity", "Audio_path: " + audioPath);
        AppUtils.logDebug("DoneVideoActivity", "video_output: " + videoOutputPath);
        AppUtils.logDebug("DoneVideoActivity", "video_output_final: " + outputPath);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openGlView = createOpenGlView();
                if (openGlView == null) {
                    showErrorRunnable.run();
                } else {
                    AppUtils.logDebug("DoneVideoActivity", "ENTRO EN RUNNABLE LAUNCH OPENGL ");
                    // INVISIBLE keeps the container in the layout while it is hidden.
                    findViewById(AppResources.IdRes.render_container).setVisibility(View.INVISIBLE);
                    AppUtils.logDebug("DoneVideoActivity", "AFTER NEW OPENGL");
                    ((FrameLayout) findViewById(AppResources.IdRes.render_container)).addView(openGlView);
                }


            }
        }, 500);
    }

    protected abstract OpenglView createOpenGlView();

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Throws IllegalStateException when no name was set, so every caller, onCreate included,
     * depends on setAppName having run.
     */
    public String getAppName() {
        if (appName.equals("")) {
            throw new IllegalStateException("AppName not established!");
        }

        return appName;
    }

    /**
     * Retry and close both hide the error state. In remote mode they act on the shared thread
     * before restarting or leaving.
     */
    private void setupButtons() {
        getRetryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRetryButton().setVisibility(View.GONE);
                getCloseButton().setVisibility(View.GONE);
                if ( !isLocalCreation ) {
                    // Without a connection the retry ends at the error screen again, showing retry
                    // and close.
                    if (!InternetUtils.isInternetAvailable(DoneVideoBaseActivity.this)) {
                        InternetUtils.showNoInternetDialog(DoneVideoBaseActivity.this);
                        showErrorRunnable.run();
                        return;
                    } else {
                        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
                        if (thread != null) {
                            // The thread's address is kept only when it contains the substring
                            // tested by isPhotomontagerUrl; it is copied before kill so
                            // onCreateProcess can hand it to createVideo.
                            if (isPhotomontagerUrl(thread.videoUrl)) {
                                videoUrl = new String(thread.videoUrl);
                            }
                            thread.kill();
                        }
                    }
                }
                if ( progressBar == null ) {
                    progressBar = getProgressBar();
                }
                progressBar.setProgress(0);
                getSupportActionBar().setTitle(AppResources.StringIds.processing);
                getProgressBar().setVisibility(View.VISIBLE);

                // Subclass views are reset before creation restarts with the retry flag set.
                initViews();
                onCreateProcess(true);
            }

            private boolean isPhotomontagerUrl(String image_url) {
                return image_url != null && image_url.contains("photomontager");
            }
        });

        // Remote mode kills the shared thread before finishing; local mode leaves through
        // onBackPressed, which does not kill anything.
        getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !isLocalCreation ) {
                    ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
                    if (thread != null) {
                        thread.kill();
                    }
                    finish();
                }
                else {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Waits 250 ms after the change, then rebuilds the controls by hiding and showing them,
        // outside fullscreen only. View.postDelayed already delivers on the main thread, so
        // runOnUiThread runs the inner task at once.
        findViewById(AppResources.IdRes.ad).postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFullscreen()) {
                            hideControls();
                            showControls();
                        }
                    }
                });
            }
        }, 250);
    }

    @Override
    public void onBackPressed() {
        AppUtils.logDebug("DoneVideoActivity", "onBackPressed");
        // Only detaches this activity from the shared thread; unlike the close button, the thread
        // is not killed.
        if ( !isLocalCreation ) {
            ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
            if (thread != null && thread.getActivity() != null) {
                thread.setActivity(null);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        AppUtils.logDebug("DoneVideoActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug("DoneVideoActivity", "onDestroy");
        // Teardown order: progress, controls, playback, controller, temp file, then the thread
        // link or GL view, and finally the handler.
        hideProgress();

        try {
            // Any Throwable from the subclass hook is logged so the rest of the teardown still
            // runs.
            hideControls();
        } catch(Throwable t) {
            AppUtils.logException(t);
        }

        if ( videoView != null ) {
            videoView.pause();
            // Playback is stopped and the field cleared; initVideoView looks the view up again if
            // a later task needs it.
            videoView.stopPlayback();
            videoView = null;
        }
        if ( mediaController != null ) {
            mediaController.hide();
            mediaController = null;
        }

        try {
            if ( savedTempFile ) {
                if ( tempFileName != null ) {
                    File temp =  new File(savedFileDir, tempFileName);
                    // deleteOnExit only marks the file; it is removed when the VM ends, not here.
                    temp.deleteOnExit();
                }

                savedTempFile = false;
            }
        }
        catch (NullPointerException e) {
            AppUtils.logError("go", "Null pointer in delete savedtemp");
            AppUtils.logException(e);
        }

        if ( !isLocalCreation ) {
            ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
            if (thread != null && thread.getActivity() != null) {
                thread.setActivity(null);
            }
        }
        else {
             /** Remove GlSurfaceView object from UI */
            releaseOpenGl();
        }

        // Dropping the handler means launchOpenGl must not be called after this point.
        handler = null;

        AppUtils.logDebug("DoneVideoActivity", "onDestroySuper");
        super.onDestroy();
    }

    /** Remove GlSurfaceView object from UI */
    protected void releaseOpenGl() {
        // Cancels the renderer before removing its view; nulling the field makes later calls do
        // nothing.
        if ( openGlView != null ) {
            openGlView.cancel();

            if ( findViewById(AppResources.IdRes.render_container) != null ) {
                ((FrameLayout) findViewById(AppResources.IdRes.render_container)).removeView(openGlView);
            }
            openGlView = null; /** Delete GlSurface object from local */

            AppUtils.logDebug("DoneVideoActivity", "Remove openglview");
        }
    }

    /**
     * small=true applies a fixed centered size, 1056x864 when getSizeName() is "large" and 528x432
     * otherwise, then sets isSmallSize false. small=false fills the parent and sets isSmallSize
     * true. PlayVideoTask calls it with false on tablets.
     */
    protected void setVideoSize(View size_btn, boolean small) {
        FrameLayout.LayoutParams params;
        if ( small ) {
            if (getSizeName().equals("large")) params = new FrameLayout.LayoutParams(1056, 864);
            else params = new FrameLayout.LayoutParams(528, 432);
            params.gravity = Gravity.CENTER;
            if ( size_btn != null ) {
                size_btn.setBackgroundResource(AppResources.DrawableRes.drawer_menu_thumbs);
            }
            isSmallSize = false;
        }
        else {
            params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            if ( size_btn != null ) {
                size_btn.setBackgroundResource(AppResources.DrawableRes.drawer_menu_thumbs);
            }
            isSmallSize = true;
        }

        videoView.setLayoutParams(params);
    }

    public void saveVideo() {
        AppUtils.logDebug("DoneVideoActivity", "save"+
                "   isFinish: "+ isFinished+
                ", lock_save: "+ isBusy+
                ", isFull: "+ isFullscreen());
        // Does nothing until playback is prepared or an error has been shown, and while a copy or
        // share is in progress.
        if ( isFinished && !isBusy ) {
            if ( !isFullscreen() ) {
                // The interstitial is loaded on every accepted save outside fullscreen, including
                // the already-saved case.
                AdsHelper.loadInterstitial(this, interstitialAdUnitId, AdsHelper.createInterstitialListener());
            }

            if ( !isSaved ) {
                if (PermissionUtils.canWriteExternalStorage(this)) {
                    saveToGallery(null);
                }
                else {
                    // Request code 200 resumes a plain save in onRequestPermissionsResult.
                    PermissionUtils.requestWriteStorage(this, 200);
                }
            }
            else {
                Toast.makeText(this, getString(AppResources.StringIds.already_saved), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies first if needed, then shares. The authority is stored up front because the share may
     * only continue after the permission result for request code 210.
     */
    public void shareWithAuthority(String authority) {
        this.fileProviderAuthority = authority;

        if ( isFinished && !isBusy ) {
            if (PermissionUtils.canWriteExternalStorage(this))
            {
                if ( !isSaved ) {
                    // The runnable runs on the UI thread only after downloadVideo copied
                    // successfully.
                    saveToGallery(
                            new Runnable() {
                                public void run() {
                                    startShare();

                                }
                            });

                }
                else {
                    startShare();
                }
            }
            else {
                PermissionUtils.requestWriteStorage(this, 210);
            }
        }
    }

    private void saveToGallery(Runnable run) {
        // Sets the busy flag and shows the wait overlay; downloadVideo clears the flag and
        // saveDoneRunnable hides the overlay when the copy ends.
        isBusy = true;

        ((TextView) findViewById(AppResources.IdRes.wait_text)).setText(getString( AppResources.StringIds.saving));
        findViewById(AppResources.IdRes.wait_frame).setVisibility(View.VISIBLE);

        try {
            saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()
                    + "/" + getAppName();

            // A null or empty format falls back to "MP4" for the unique file name.
            if(getFormat() != null && !getFormat().equals("")) {
                savedFileName = FileSaver.uniqueFileName(getBaseContext(),saveDir, getAppName(), getFormat());
            } else {
                savedFileName = FileSaver.uniqueFileName(getBaseContext(),saveDir, getAppName(), "MP4");
            }

            // The copy runs asynchronously, so the warning toast below appears while it is still
            // in progress.
            downloadVideo(saveDir + "/" + savedFileName, run);
            Toast.makeText(this, getString(AppResources.StringIds.save_warning), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            isBusy = false;
            if ( findViewById(AppResources.IdRes.wait_frame) != null ) {
                findViewById(AppResources.IdRes.wait_frame).setVisibility(View.GONE);
            }
            Toast.makeText(this, getString(AppResources.StringIds.error_short), Toast.LENGTH_LONG).show();
        }
    }

    private void startShare() {
        // The overlay is hidden again by shareDoneRunnable once the chooser is launched.
        isBusy = true;

        ((TextView) findViewById(AppResources.IdRes.wait_text)).setText(getString( AppResources.StringIds.sharing));
        findViewById(AppResources.IdRes.wait_frame).setVisibility(View.VISIBLE);
        try {
            sendShareIntent();
        } catch (Exception e) {
            AppUtils.logDebug("DoneVideoActivity", "" + e);

            isBusy = false;
            if ( findViewById(AppResources.IdRes.wait_frame) != null ) {
                findViewById(AppResources.IdRes.wait_frame).setVisibility(View.GONE);
            }
            Toast.makeText(this, getString(AppResources.StringIds.error_short), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        AppUtils.logDebug("DoneVideoActivity", "requestCode: "+ requestCode+
                                                ", permissions: "+ permissions.toString()+
                                                ", grantResults: "+ grantResults.toString());
        // Any denial shows the rejection dialog; a grant resumes the action behind code 200 (save)
        // or 210 (save then share), and other codes do nothing.
        if (PermissionUtils.isPermissionGranted(grantResults)) {
            switch (requestCode)
            {
                case 200:
                    // Unlike code 210, this path does not check isSaved before copying.
                    saveToGallery(null);
                    break;
                case 210:
                    if ( !isSaved ) {
                        saveToGallery(
                                new Runnable() {
                                    public void run() {
                                        startShare();

                                    }
                                });

                    }
                    else {
                        startShare();
                    }
                    break;
            }
        }
        else {
            PermissionUtils.showWriteRejectedDialog(this);
        }
    }

    /**
     * Copies videoUrl to download_path on a new thread in 1024-byte chunks. Remote mode reads over
     * an HTTP connection with no-cache and 30-second connect and read timeouts; local mode reads
     * the file directly. A null videoUrl in local mode becomes an IOException.
     */
    protected void downloadVideo(final String download_path, final Runnable run) {
        new Thread(new Runnable() {
            public void run() {
                boolean copied = false;
                try {
                    InputStream is;
                    isBusy = true;
                    File file = new File(download_path);

                    if ( !isLocalCreation ) {
                        URL url = new URL(videoUrl);
                        AppUtils.logInfo("download", "filename " + file.getAbsolutePath());

                        URLConnection ucon = url.openConnection();
                        ucon.setRequestProperty("Cache-Control", "no-cache");
                        ucon.setConnectTimeout(30000);
                        ucon.setReadTimeout(30000);
                        is = ucon.getInputStream();
                    }
                    else {
                        if ( videoUrl == null ) {
                            throw new IOException("No local video path");
                        }
                        is = new FileInputStream(videoUrl);
                    }

                    BufferedInputStream bis = new BufferedInputStream(is);

                    FileOutputStream fos = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int count;

                    while ( (count = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }

                    fos.close();

                    // Posted before isSaved is set; it hides the overlay and replays the copy from
                    // saveDir/savedFileName.
                    runOnUiThread(saveDoneRunnable);

                    isSaved = true;
                    copied = true;

                    String mimetype;
                    // Only "3GP" maps to video/3gpp; every other format is scanned as video/mp4.
                    if ( getFormat().equals("3GP") ) {
                        mimetype = "video/3gpp";
                    }
                    else {
                        mimetype = "video/mp4";
                    }

                    // Registers the new file with the media scanner so gallery apps can list it;
                    // the callback only logs.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{file.toString()},
                            new String[]{mimetype},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    AppUtils.logInfo("mediascanner", "scan completed uri " + uri + " path " + path);
                                }
                            });
                } catch (IOException e) {
                    AppUtils.logError("ImageManager", "Error: " + e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if ( findViewById(AppResources.IdRes.wait_frame) != null ) {
                                findViewById(AppResources.IdRes.wait_frame)
                                        .setVisibility(View.GONE);
                            }
                            Toast.makeText(DoneVideoBaseActivity.this,
                                    AppResources.StringIds.error_short,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    });
                }

                // Reached after both success and IOException, so the busy flag is always cleared.
                // run is posted to the UI thread only after a successful copy.
                isBusy = false;

                if ( copied ) {
                    runOnUiThread(run);
                }
            }
        }).start();
    }

    /**
     * Shares saveDir/savedFileName as a content URI with read permission through a chooser.
     * shareDoneRunnable runs as soon as the chooser starts, not when the user finishes sharing.
     */
    protected void sendShareIntent() {
        isBusy = true;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        Uri fileUri = FileProvider.getUriForFile(DoneVideoBaseActivity.this.getApplicationContext(),
                fileProviderAuthority,
                new File(saveDir + "/" + savedFileName));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(AppResources.StringIds.share)));

        shareDoneRunnable.run();

        isBusy = false;
    }

    /**
     * Safe to call from any thread because it always hops to the UI thread. It switches the screen
     * to the error state: retry and close are shown, progress is hidden, the video view is stopped
     * and hidden, and both curtains are shown.
     */
    protected Runnable showErrorRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if ( isLocalCreation ) {
                        // In local mode the GL view is dropped first, so a retry starts with a
                        // fresh renderer.
                        releaseOpenGl();
                    }

                    // Setting isFinished here also satisfies the check in saveVideo and
                    // shareWithAuthority.
                    isFinished = true;
                    getSupportActionBar().setTitle(AppResources.StringIds.error_short);

                    getRetryButton().setVisibility(View.VISIBLE);
                    getCloseButton().setVisibility(View.VISIBLE);
                    getProgressBar().setProgress(0);
                    getProgressBar().setVisibility(View.GONE);
                    hideProgress();

                    ((VideoView) findViewById(AppResources.IdRes.test_video_view)).pause();
                    ((VideoView) findViewById(AppResources.IdRes.test_video_view)).stopPlayback();
                    findViewById(AppResources.IdRes.test_video_view).setVisibility(View.GONE);

                    findViewById(AppResources.IdRes.video_curtain).setVisibility(View.VISIBLE);
                    findViewById(AppResources.IdRes.video_curtain2).setVisibility(View.VISIBLE);
                }
            });
        }
    };

    protected Runnable errorToastRunnable = new Runnable() {
        public void run() {
            // Toast.makeText needs a thread with a Looper, so this runnable itself must be run on
            // the main thread.
            Toast.makeText(DoneVideoBaseActivity.this,
                    getString(AppResources.StringIds.error_short),
                    Toast.LENGTH_SHORT).show();
            runOnUiThread(showErrorRunnable);
        }
    };

    /**
     * Installs the VideoView listeners right after onDone sets the video URI. The prepared
     * listener completes the success path: looping playback, player shown, analytics sent, and the
     * shared status set to FINISH.
     */
    private class PlayVideoTask implements Runnable {

        public void run() {
            AppUtils.logDebug("DoneVideoActivity", "PLAYVIDEO");

            if (videoView == null) {
                // Recreates the view and controller if onDestroy or another path cleared them.
                initVideoView();
            }

            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @SuppressLint("NewApi")
                public void onPrepared(MediaPlayer mp) {
                    AppUtils.logDebug("DoneVideoActivity", "onPrepared");

                    boolean tabletSize = getResources().getBoolean(AppResources.BoolRes.isTablet);
                    if (tabletSize) {
                        // Tablets switch the video to the fill-parent size.
                        setVideoSize(null, false);
                    }

                    try {
                        // With looping on, the completion listeners only restart a player that has
                        // stopped.
                        mp.setLooping(true);
                        if ( !(mp.isPlaying()) ) {
                            mp.start();
                        }
                        MediaPlayer.OnBufferingUpdateListener bufflistener = new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                // Restarts a paused player only for buffer reports strictly
                                // between 30 and 40, e.g. 35 restarts and 40 does not.
                                if (percent > 30 && percent < 40) {
                                    if (    !mp.isPlaying() ) {
                                        mp.start();
                                    }
                                }
                            }
                        };
                        mp.setOnBufferingUpdateListener(bufflistener);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if ( !mp.isPlaying() ) {
                                    mp.start();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        AppUtils.logError("ERROR", "mp illegal state, maybe closed");
                        AppUtils.logException(e);
                    }

                    hideProgress();
                    showPlayer();
                    getSupportActionBar().setTitle(getString(AppResources.StringIds.nice_work));

                    if ( isLocalCreation && findViewById(AppResources.IdRes.render_container) != null ) {
                        // The GL render container is no longer needed once the player shows.
                        findViewById(AppResources.IdRes.render_container).setVisibility(View.GONE);
                    }

                    long elapsedTime = SystemClock.elapsedRealtime() - startTimeMillis;
                    AnalyticsHelper.sendEvent("video", "done", analyticsId);
                    AnalyticsHelper.sendTiming("item", elapsedTime, "done", analyticsId);

                    // Static status on the shared thread class, written in local mode too.
                    ProgressBackgroundThread.status = Status.FINISH;
                    isFinished = true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if ( !mp.isPlaying() ) {
                        AppUtils.logInfo("videoview", "completion!!!! looping manual");
                        mp.start();
                    }
                }
            });

            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // next to this alert.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AlertHelper.showAlert(
                            getString(AppResources.StringIds.error_short),
                            getString(AppResources.StringIds.error_video),
                            DoneVideoBaseActivity.this);
                    AnalyticsHelper.sendEvent("video", "error", analyticsId);

                    runOnUiThread(showErrorRunnable);

                    return true;
                }
            });
        }
    }

    /**
     * Runs on the UI thread after a successful copy: hides the overlay and shows the toast only if
     * the overlay still exists, then switches playback to the saved copy.
     */
    private Runnable saveDoneRunnable = new Runnable() {
        public void run() {
            AnalyticsHelper.sendEvent("video", "save", analyticsId);

            if ( findViewById(AppResources.IdRes.wait_frame) != null ) {
                findViewById(AppResources.IdRes.wait_frame).setVisibility(View.GONE);

                Toast.makeText(DoneVideoBaseActivity.this, getString(AppResources.StringIds.video_saved), Toast.LENGTH_SHORT).show();
            }

            if (videoView != null) {
                videoView.setVideoPath(saveDir + "/" + savedFileName);
                videoView.start();
            }
        }
    };

    /**
     * Records the share and hides the overlay shown by startShare.
     */
    private Runnable shareDoneRunnable = new Runnable() {
        public void run() {
            AnalyticsHelper.sendEvent("video", "share", analyticsId);

            if ( findViewById(AppResources.IdRes.wait_frame) != null ) {
                findViewById(AppResources.IdRes.wait_frame).setVisibility(View.GONE);
            }
        }
    };

    private void initVideoView() {
        // Idempotent: the controller is created and attached only when the view is first looked
        // up.
        if ( videoView == null ) {
            videoView = ((VideoView) findViewById(AppResources.IdRes.test_video_view));
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
        }
    }

    @Override
    public void onError(int code, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AnalyticsHelper.sendEvent("video", "error", analyticsId);

                // Show log dialog when enabled in AppConfig
                if ( AppConfig.debugDialog ) {
                    LogDialog.showLogDialog("Error!", DoneVideoBaseActivity.this);
                }

                if (message != null && !message.equals("")) {
                    Toast.makeText(DoneVideoBaseActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                showErrorRunnable.run();
            }
        });
    }

    @Override
    public void onCreateProcess(final boolean is_retry_creation) {
        AppUtils.logInfo("DoneVideoActivity", "onCreateProcess");

        runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.logDebug("DoneVideoActivity", "startRunnable onCreateProcess");
                isFinished = false;

                if ( !isLocalCreation ) {
                    ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();

                    if (thread == null || ProgressBackgroundThread.isIdle() ) {
                        boolean create_sucessfully;

                        if (videoUrl != null) {
                            AppUtils.logDebug("DoneVideoActivity", "video_url: " + videoUrl);
                            // Passes the kept address with its derived output path; the null pair
                            // below asks for a fresh creation.
                            create_sucessfully = createVideo(DoneVideoBaseActivity.this, videoUrl,
                                    getOutputPath(videoUrl));
                        } else {
                            create_sucessfully = createVideo(DoneVideoBaseActivity.this, null, null);
                        }

                        if (create_sucessfully) {
                            // Success marks the shared status INITIALIZED and starts the thread
                            // via onStartProcess; failure marks it ERROR and shows the error
                            // screen.
                            ProgressBackgroundThread.status = Status.INITIALIZED;
                            onStartProcess();
                        } else {
                            ProgressBackgroundThread.status = Status.ERROR;
                            onError(-1, null);
                        }
                    }
                }
                // Local version
                else {
                    startProcess(is_retry_creation);
                }
            }
        });
    }

    /**
     * Start the process of creating the video
     */
    protected abstract void startProcess(boolean is_retry_creation);


    /**
     * onStartProcess starts whatever ProgressBackgroundThread.getInstance returns afterwards, so a
     * successful call must leave the thread to run as the current instance.
     */
    protected abstract boolean createVideo(Activity activity, String resource,
                                           String filterapi);

    protected abstract String getOutputPath(String resource);

    protected abstract String getRootUrl();

    public abstract TextView getRetryButton();

    public abstract TextView getCloseButton();

    /**
     * Called both through the cached progressBar field and directly; the same bar is expected each
     * time.
     */
    public abstract ProgressBar getProgressBar();

    /**
     * Gates ads, the interstitial on save, and control setup.
     */
    public abstract boolean isFullscreen();

    public abstract void showControls();

    public abstract void hideControls();

    protected abstract void initViews();

    protected abstract void hideProgress();

    protected abstract void showPlayer();


    /**
     * Sets up the ads
     */
    public abstract void setupAds();

    /**
     * The value "large" selects the bigger fixed video size in setVideoSize.
     */
    public abstract String getSizeName();

    /**
     * Compared against "MP4" in onCreate and "3GP" in downloadVideo, and passed to
     * FileSaver.uniqueFileName.
     */
    public abstract String getFormat();

    public abstract void pauseAds();

    public abstract void resumeAds();

    /** Normally onstart progress called once the onCreateProcess has launched successfully*/
    @Override
    public void onStartProcess() {
        // Starts the current shared thread on the UI thread; local mode does nothing here.
        AppUtils.logInfo("DoneVideoActivity", "onStartProcess");
        runOnUiThread(new Runnable() {
            public void run() {
                if ( !isLocalCreation ) {
                    ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
                    if (thread != null) {
                        thread.start();
                    }
                }
            }
        });
    }

    /** Was executed once video uploaded to the server */
    @Override
    public void onUploaded(String video_url, int progress) {
        // Stores the uploaded address so a retry can hand it to createVideo.
        videoUrl = video_url;
        onProgress(false, progress);
    }

    @Override
    public void onProgress(boolean isProcessingOrUploading, final int progress) {
        runOnUiThread(new Runnable() {
            public void run() {
                if ( progressBar == null ) {
                    progressBar = getProgressBar();
                }
                if ( progressBar.getProgress() < progress && progress > 0) {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    /** Once video is finished of creating, it will play automatically */
    @Override
    public void onDone(String v_url, String r_url) {
        AppUtils.logInfo("DoneVideoActivity", "onDone");

        if ( AppConfig.debugLogging ) {
            AppUtils.logDebug("DoneVideoActivity", "Time duration: "+ (SystemClock.currentThreadTimeMillis() - durationSeconds));
            durationSeconds = 0;
        }

        if ( isLocalCreation ) {
            // The command overwrites outputPath, seeks audioStart seconds into the audio, fades it
            // in over the first 2 s and out over the last 2 s, copies the video stream, encodes
            // AAC and cuts to videoDuration seconds. For videoDuration 15 the fade-out starts at
            // 13 and -t is 15.
            if ( audioPath != null && !audioPath.equals("")) {
                AppUtils.logDebug("DoneVideoActivity", "duration_video: " + videoDuration);
                AppUtils.logDebug("DoneVideoActivity", "audio_start: " + audioStart);

                final String[] args = new String[] { "-y",
                        "-i", videoOutputPath,
                        "-ss", Double.toString(audioStart),
                        "-i", audioPath,
                        "-filter_complex", "afade=t=in:st=0:d=2,afade=t=out:st=" + (videoDuration-2) + ":d=2",
                        "-c:v", "copy",
                        "-c:a", "aac",
                        "-t", Integer.toString(videoDuration),
                        "-strict", "experimental",
                        outputPath
                };

                // On success the muxed outputPath becomes the video to play; on failure the error
                // screen is posted and v_url keeps the caller's value.
                if (CmdLine.getInstance().execute(args)) {  // Video File cut correctly
                    AppUtils.logDebug("DoneVideoActivity", "Trimming: success");

                    v_url = outputPath;
                }
                else {
                    AppUtils.logDebug("DoneVideoActivity", "Trimming: failure");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorRunnable.run();
                        }
                    });
                }
            }
            else { // Video File without sound
                // With no audio, the silent render itself is the final output.
                outputPath = videoOutputPath;
                v_url = outputPath;
            }
        }

        final String video_url = v_url;
        final String root_url =  null;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A no-op in remote mode, where no GL view exists.
                releaseOpenGl();

                if (video_url != null) {

                    videoUrl = video_url;
                    AppUtils.logDebug("DoneVideoActivity", "ENTRO EN VIDEO_URL: "+ video_url);

                    // Forces the bar to 100 before playback starts.
                    onProgress(true, 100);

                    // Show log dialog when enabled in AppConfig
                    if (AppConfig.debugDialog) {
                        LogDialog.showLogDialog("Nice work", DoneVideoBaseActivity.this);
                    }

                    if ( AppConfig.debugServer && !isLocalCreation ) {
                        ServerManager.showServerToast(DoneVideoBaseActivity.this, root_url, getRootUrl());
                    }

                    initVideoView();
                    AppUtils.logDebug("DoneVideoActivity", "video_url: " + video_url);
                    // The URI is set before PlayVideoTask runs. That task runs at once because
                    // this is the main thread, so its listeners are in place while the prepare
                    // started here is still pending.
                    videoView.setVideoURI(Uri.parse(video_url));
                    try {
                        runOnUiThread(new PlayVideoTask());
                    } catch (Exception e) {
                        AppUtils.logError("play video", "Activity already closed??");
                        AppUtils.logException(e);
                    }
                } else {
                    // A null address goes through the same path as a failed creation.
                    onError(-1, null);
                }
            }
        });
    }

    @Override
    public void onCancel() {
        // Only logs; cancellation changes no state here.
        AppUtils.logInfo("DoneVideoActivity", "onCancel");
    }

    @Override
    protected void onPause() {
        AppUtils.logInfo("DoneVideoActivity", "onPause");
        super.onPause();

        // Ads pause after the superclass pause; onResume resumes them before its own reattach
        // step.
        pauseAds();
    }

    @Override
    public void onResume() {
        resumeAds();

        // Reattaches the thread to this activity; unlike onCreate, the result is not acted on.
        if ( !isLocalCreation ) {
            ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
            if ( thread != null ) {
                thread.setActivity(this);
            }
        }

        super.onResume();
    }

    @Override
    public void showDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DoneVideoBaseActivity.this, AppResources.StringIds.not_config, Toast.LENGTH_LONG).show();
            }
        });
    }
}
