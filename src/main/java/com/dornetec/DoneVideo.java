/*
 * Produces a short video from a chosen photo and the editor settings, and lets the user save or
 * share it once it is finished. It gives the base activity two ways to produce the video: an
 * OpenGL renderer built from the photo, and a background job that posts a creation request to a
 * server. Intent extras and saved state fill in the photo paths and ids. startProcess prepares the
 * audio track, which is a server clip chosen by length bucket, a local file, or none, and a
 * polling thread waits on the static audioState before posting audioReadyRunnable to the UI
 * thread. The server job parses the returned URL and stores the server prefix for each photo in a
 * PrefixTable. Menu items follow the isFinished flag, and ads follow the free-edition flag.
 */
package com.dornetec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.obvotra.components.activities.DoneVideoBaseActivity;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.image.FrameAnimator;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.notifications.GcmRegistrar;
import com.obvotra.components.storage.MemoryUtils;
import com.obvotra.components.utils.AdsHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.PrefixTable;
import com.obvotra.ffmpeg.Muxing;

import io.zentevan.opengl.AnimationInfo;
import io.zentevan.opengl.OpenglView;
import io.zentevan.opengl.RenderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a video to be shown in the player, and share to other apps
 */
public class DoneVideo extends DoneVideoBaseActivity {

    /**
     * The frame animation shown while the video is being created
     */
    private FrameAnimator.FrameAnimation animationController;

    /**
     * The ads view
     */
    private AdView adView;
    /**
     * The file to serve as the photo in the effect
     */
    private String chosenPhotoPath
    /**
     * If the effect is to be fade/animated in some way, this is the photo to
     * fade/animate in
     */
    ,
            chosenPhotoObPath;
    /**
     * The video type for the post parameters
     */
    private String videoType;
    /**
     * The current banner settings
     */
    private EditorSettings videoSettings;
    /**
     * Whether a retry is still allowed after an audio error
     */
    private boolean retryPending = true;
    /**
     * Whether the cached picture information changed and the table needs to be saved
     */
    private boolean cacheDirty = false;

    /**
     * The menu item for save
     */
    private MenuItem saveMenuItem;
    /**
     * The menu item for shareMenuItem
     */
    private MenuItem shareMenuItem;
    /**
     * The table with the information about the pictures sent to the server
     */
    private PrefixTable pictureCache;
    /**
     * The related effects dialog
     */
    private RelatedDialog relatedEffectsDialog;
    /**
     * Whether we have notifyWhenDone enabled in preferences
     */
    private boolean notifyWhenDone;

    /**
     * The information about the chosen picture, if any, in the cache
     */
    private static PrefixTable.PrefixRow cachedPicture;

    /**
     * Polling thread created by startProcess that waits for the audio outcome. cancelAudioThread
     * interrupts it when the user leaves during a local creation.
     */
    private Thread audioThread;
    /**
     * The audio outcome shared between the download runnable, prepareAudio and the polling thread
     * in startProcess.
     */
    private enum AudioState {
        PROGRESS, ERROR, SUCCESSFULL}

    /**
     * Static, so it is shared by every instance of this activity. Each branch of prepareAudio sets
     * it before the polling thread reads it, so a value left by an earlier run is overwritten
     * first.
     */
    private static AudioState audioState = AudioState.PROGRESS;

    /**
     * Posted to the UI thread by the polling thread once the audio is ready or not needed, so
     * launchOpenGl runs on the main thread.
     */
    Runnable audioReadyRunnable = new Runnable() {

        @Override
        public void run() {
            launchOpenGl();
        }

    };


    /**
     * Runs off the UI thread. On a retry it runs on its own thread, and otherwise it is handed to
     * MemoryUtils.ensureCached. It reports its result only through audioPath and audioState.
     */
    private Runnable audioDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Rounds videoDuration to the nearest ten and adds ten, so the clip is requested
            // longer than the video. For example, 12 gives (17/10)*10+10 = 20, 15 gives 30, and 95
            // gives 110, which is capped to 100. prepareAudio uses the same formula, so cache
            // lookups and downloads agree on the bucket.
            int audio_duration = ((videoDuration + 5) / 10) * 10 + 10;
            if (audio_duration > 100) audio_duration = 100;

            // The remote file name is the audioId followed by the length bucket, so each audio
            // and length pair maps to its own clip. audioPath is pointed at the matching local
            // cache file before the download starts.
            String download_mp3_url = ServerManager.getCdnServer(DoneVideo.this)+ "/cdn/images/pa_audio/" + videoSettings.audioId + "_" + audio_duration + ".mp3";
            audioPath = MemoryUtils.getAudioCachePath(DoneVideo.this,videoSettings.audioId,audio_duration);
            AppUtils.logDebug("DoneVideo", "download_mp3_url: " + download_mp3_url);
            AppUtils.logDebug("DoneVideo", "audio_duration: " + audio_duration);
            AppUtils.logDebug("DoneVideo", "audio_path_run: " + audioPath);
            // Reset to PROGRESS so that the polling loop in startProcess keeps waiting while the
            // download runs.
            audioState = AudioState.PROGRESS;
            // Only the boolean result of downloadFile decides between SUCCESSFULL and ERROR. The
            // polling loop stops as soon as either value is set.
            boolean download_successfull = HttpUtils.downloadFile(download_mp3_url,audioPath);
            if (download_successfull) audioState = AudioState.SUCCESSFULL;
            else audioState = AudioState.ERROR;
        }
    };

    /**
     * Saves the file locations, the saved flags, the result URL, the ids and the format so that
     * onCreate can restore them after the activity is recreated. path and fileName are written
     * only when isSaved is true, so on restore they read back as null otherwise.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppUtils.logDebug("DoneVideo", "onSaveInstanceState");
        if (isSaved) {
            AppUtils.logDebug("onSaveInstanceState", "SAVED: " + saveDir + savedFileName);
            outState.putString("path", saveDir);
            outState.putString("fileName", savedFileName);
        } else {
            AppUtils.logDebug("onSaveInstanceState", "NOT SAVED: " + videoUrl);
        }
        outState.putString("cachepath", savedFileDir);
        outState.putString("cachefileName", tempFileName);

        outState.putBoolean("saved", isSaved);
        outState.putBoolean("saved_temp", savedTempFile);

        outState.putString("video_url", videoUrl);

        outState.putString("effid", analyticsId);
        outState.putString("chosenPhoto", chosenPhotoPath);
        outState.putString("chosenPhotoOB", chosenPhotoObPath);

        // The format lives in the shared EditorSettings object, so it is saved here and written
        // back into that object in onCreate.
        outState.putString("format", videoSettings.format);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every field is assigned before super.onCreate runs, so the base class sees the restored
     * paths, the URL, audioStart and videoDuration as soon as it starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        videoSettings = EditorSettings.getInstance(this);

        initVideoView();

        // The toast is shown on every creation, including a recreation from saved state.
        Toast.makeText(this, R.string.video_render, Toast.LENGTH_LONG).show();

        audioStart = videoSettings.audioStart;
        videoDuration = videoSettings.videoDuration;

        // Restored values are applied after initVideoView, so they replace anything read from the
        // intent extras for the same fields.
        if (savedInstanceState != null) {
            saveDir = savedInstanceState.getString("path");
            savedFileName = savedInstanceState.getString("fileName");

            savedFileDir = savedInstanceState.getString("cachepath");
            tempFileName = savedInstanceState.getString("cachefileName");
            isSaved = savedInstanceState.getBoolean("saved");
            savedTempFile = savedInstanceState.getBoolean("saved_temp");
            videoUrl = savedInstanceState.getString("video_url");
            analyticsId = savedInstanceState.getString("effid");
            chosenPhotoPath = savedInstanceState.getString("chosenPhoto");
            chosenPhotoObPath = savedInstanceState.getString("chosenPhotoOB");
            videoSettings.format = savedInstanceState.getString("format");
            AppUtils.logDebug("onSAVED NOT NULL", "video_url: " + videoUrl);
        }

        setAppName("DorneTec");

        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Defaults to false. addPostParameters sends the notification id and server only when this
        // is true.
        notifyWhenDone = sp.getBoolean("notif_when_done", false);

    }

    /**
     * Reads the intent extras. Each key replaces its field only when its value is non-null. When
     * there are no extras at all, isLocalCreation keeps its earlier value. A local creation joins
     * the cache directory and file name into the photo paths, while a server creation looks up the
     * photo's server prefix, width and height in the PrefixTable.
     */
    private void initVideoView() {
        String pathOB_temp = null;
        String filenameOB_temp = null;
        String path_temp = null;
        String filename_temp = null;

        // get parameters from intent
        Bundle extras = getIntent().getExtras();
        AppUtils.logDebug("DoneVideo", "bundle b: " + extras);

        if (extras != null) {
            if (extras.getString("type") != null) {
                videoType = extras.getString("type");
            }
            if (extras.getString("chosenBackground") != null) {
                analyticsId = extras.getString("chosenBackground");
            }
            if (extras.getString("chosenPhoto") != null) {
                chosenPhotoPath = extras.getString("chosenPhoto");
            }
            if (extras.getString("cachepath") != null) {
                path_temp = extras.getString("cachepath");
            }
            if (extras.getString("cachefileName") != null) {
                filename_temp = extras.getString("cachefileName");
            }
            if (extras.getString("cachepathOB") != null) {
                pathOB_temp = extras.getString("cachepathOB");
            }
            if (extras.getString("cachefileNameOB") != null) {
                filenameOB_temp = extras.getString("cachefileNameOB");
            }
            isLocalCreation = extras.getBoolean("localcreation", true);
        }

        AppUtils.logDebug("DoneVideo", "type: " + videoType);
        AppUtils.logDebug("DoneVideo", "effid: " + analyticsId);
        AppUtils.logDebug("DoneVideo", "chosenPhoto: " + chosenPhotoPath);
        AppUtils.logDebug("DoneVideo", "path: " + path_temp);
        AppUtils.logDebug("DoneVideo", "filename: " + filename_temp);
        AppUtils.logDebug("DoneVideo", "pathOB: " + pathOB_temp);
        AppUtils.logDebug("DoneVideo", "filenameOB: " + filenameOB_temp);
        // For a local creation the extras decide the photo paths, even when a chosenPhoto extra
        // was also given. A missing directory or name becomes the text "null" in the joined path,
        // because concatenating a null String yields "null".
        if (isLocalCreation) {
            // if necessary , gets the background photo
            chosenPhotoPath = path_temp + "/" + filename_temp;
            chosenPhotoObPath = pathOB_temp + "/" + filenameOB_temp;

        } else {
            // gets the information on the picture from the cache:
            // prefix generated by the server, width and height
            pictureCache = PrefixTable.getInstance(this);
            // The row is keyed by the photo path, so the same photo reuses the server prefix it
            // received before. A fresh PrefixRow stands in when no row exists.
            if (chosenPhotoPath != null) {
                cachedPicture = pictureCache.findRow(chosenPhotoPath);
            }
            if (cachedPicture == null) {
                cachedPicture = pictureCache.new PrefixRow();
            }
        }
    }

    /**
     * Hides the menu entries this screen does not use. Save and share start hidden until
     * isFinished is true, and showPlayer makes them visible once rendering ends.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        // get and hide menu items
        menu.findItem(R.id.menu_wallpaper).setVisible(false);
        menu.findItem(R.id.merge_collage).setVisible(false);
        menu.findItem(R.id.add_effect).setVisible(false);
        menu.findItem(R.id.add_text).setVisible(false);
        menu.findItem(R.id.order).setVisible(false);
        menu.findItem(R.id.merge_video).setVisible(false);
        menu.findItem(R.id.cancel).setVisible(false);

        // keep references to menu items to control visibility
        saveMenuItem = menu.findItem(R.id.save);
        shareMenuItem = menu.findItem(R.id.menu_share);

        saveMenuItem.setVisible(isFinished);
        shareMenuItem.setVisible(isFinished);

        return true;
    }

    /**
     * Home behaves like back. Share goes through this package's ".shareprovider" authority. The
     * remaining items open the featured screen or the related-effects dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                saveVideo();
                break;
            case R.id.share_more:
                // share through the app's share provider
                shareWithAuthority(getPackageName() + ".shareprovider");
                break;
            case R.id.share_to_featured:
                // Does nothing until the video is finished, because videoUrl is the work that gets
                // sent. The "upload" extra is added only for a local creation.
                if (isFinished) {
                    Intent featured_intent = new Intent(this, SendToFeatured.class);
                    featured_intent.putExtra("effid", analyticsId);
                    if (isLocalCreation) {
                        featured_intent.putExtra("upload", true);
                    }
                    featured_intent.putExtra("isVideo", true);
                    featured_intent.putExtra("selected_work", videoUrl);
                    AppUtils.logDebug("DoneVideo", "video_url = " + videoUrl);
                    startActivity(featured_intent);
                }

                break;
            case R.id.related_effects:
                // Created once and reused. "0" is passed when no analyticsId is known.
                if (relatedEffectsDialog == null) {
                    if (analyticsId != null) relatedEffectsDialog = new RelatedDialog(this, analyticsId, "dornetec");
                    else relatedEffectsDialog = new RelatedDialog(this, "0", "dornetec");
                }
                relatedEffectsDialog.show();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * While a local creation is still rendering, interrupts the audio wait and finishes with
     * RESULT_OK instead of the default back handling. A finished video or a server creation uses
     * the base behavior.
     */
    @Override
    public void onBackPressed() {
        if (isFinished || !isLocalCreation) super.onBackPressed();
        else {
            cancelAudioThread();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Has no effect for a server creation, and also when the polling thread has not been created
     * yet.
     */
    private void cancelAudioThread() {
        if (!isLocalCreation) return;
        if (audioThread != null) {
            audioThread.interrupt();
        }
    }

    /**
     * prepareAudio sets audioState, and possibly audioPath, before the polling thread starts. The
     * thread then waits until the audio leaves PROGRESS, and either reports an audio error or
     * posts audioReadyRunnable. An interrupt during the wait shows the generic error and stops.
     */
    @Override
    protected void startProcess(boolean is_retry_creation) {
        prepareAudio(is_retry_creation);
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int audio_timeout = 0;
                try {
                    // Checks once per second for at most 30 checks, which is about thirty seconds.
                    // For example, if ERROR is already set, the loop exits on the first check. If
                    // PROGRESS lasts through 30 sleeps, audio_timeout reaches 30 and the loop ends
                    // with the state still PROGRESS.
                    while (audioState == AudioState.PROGRESS && audio_timeout < 30) {
                        Thread.sleep(1000);
                        audio_timeout++;
                    }
                } catch (InterruptedException e) {
                    AppUtils.logException(e);
                    cancelAudioThread();
                    showErrorRunnable.run();
                    return ;
                }

                AppUtils.logDebug("DoneVideo", "audio_state: " + audioState);
                // A timeout, which leaves PROGRESS, or a failed download, which leaves ERROR, both
                // lead to showAudioError. That method allows one automatic retry.
                if (!Thread.currentThread().isInterrupted() && audioState != AudioState.SUCCESSFULL) {
                    showAudioError(getString(R.string.audio_error_check));

                } else {
                    // A null or empty audioPath means the video has no audio track. When
                    // audioId is empty, OpenGL starts without a duration check.
                    if (audioPath == null || audioPath.equals("")) {
                        runOnUiThread(audioReadyRunnable);
                    }
                    else {
                        // The audio must be at least as long as videoDuration by this comparison.
                        // A shorter clip is reported through onError and the wait is cancelled, so
                        // OpenGL never starts.
                        int duration_audio = Muxing.getDuration(audioPath);
                        if (duration_audio < videoDuration) {
                            onError(-1,getString(R.string.audio_error_check));
                            cancelAudioThread();
                        }
                        else runOnUiThread(audioReadyRunnable);
                    }
                }
            }
        });
        audioThread.start();
    }

    /**
     * Decides where the audio comes from and sets audioState to match. On a retry it skips the
     * cache lookup and always starts a fresh download thread, which resets audioPath itself.
     */
    private void prepareAudio(boolean is_retry_creation) {
        // When serverAudio is 1, the audio comes from the server and is keyed by audioId.
        // Otherwise localAudioPath is used directly as the audio path and counts as ready.
        if(videoSettings.serverAudio == 1 ) {
            if(!videoSettings.audioId.equals("")) {
                if (!is_retry_creation) {
                    // Uses the same length bucket as audioDownloadRunnable, so the cache entry and
                    // the downloaded file refer to the same clip.
                    int audio_duration = ((videoDuration + 5) / 10) * 10 + 10;
                    if (audio_duration > 100) audio_duration = 100;

                    AppUtils.logDebug("DoneVideo", "audio_id: " + videoSettings.audioId);
                    // A null result is treated as failure. The value "launch" leaves the outcome
                    // to audioDownloadRunnable, which sets audioPath and audioState itself, perhaps
                    // already, so audioPath is not overwritten then. Any other value is taken as a
                    // ready file path.
                    audioState = AudioState.PROGRESS;
                    String cached = MemoryUtils.ensureCached(this, "audios", videoSettings.audioId, audio_duration, false, audioDownloadRunnable);
                    if (!"launch".equals(cached)) audioPath = cached;
                    if (cached == null) {
                        audioState = AudioState.ERROR;
                    } else if (!cached.equals("launch")) audioState = AudioState.SUCCESSFULL;
                } else {
                    audioState = AudioState.PROGRESS;
                    // The download runs on a new thread, so this method returns while audioState
                    // is still PROGRESS, and the polling thread in startProcess waits for it.
                    new Thread(audioDownloadRunnable).start();
                }
            }
            else {
                // With serverAudio set but no audioId, the video has no audio. A null audioPath
                // makes the polling thread start OpenGL without a duration check.
                audioPath = null;
                audioState = AudioState.SUCCESSFULL;
            }
        }
        else {
            // Whatever localAudioPath holds is taken as ready. A null or empty value skips the
            // duration check later, and any other value is measured by Muxing.getDuration.
            audioPath = videoSettings.localAudioPath;
            audioState = AudioState.SUCCESSFULL;
        }

    }

    /**
     * Runs on the UI thread. retryPending starts true and is cleared only here, so only the first
     * audio failure in an activity instance stops the progress animation and clicks the retry
     * button. Later failures show message s, or the generic error runnable when s is null.
     */
    private void showAudioError(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retryPending) {
                    retryPending = false;

                    if (animationController != null) {
                        animationController.stop();
                    }

                    findViewById(R.id.animation).setVisibility(View.GONE);
                    getRetryButton().performClick();
                } else {
                    if (s != null) onError(-1,s);
                    else showErrorRunnable.run();
                }

            }
        });
    }

    /**
     * Converts the chosen photo, and for the double-photo style the second photo as well, to PPM
     * files in the cache directory. It returns null if either conversion gives no size. Otherwise
     * it builds the frame count, the output size, intro, outro and fade frames, framebuffer use,
     * the background and the animation bounds for the OpenglView.
     */
    @Override
    protected OpenglView createOpenGlView() {
        String ppm = AppUtils.getCacheDirectory(this) + "/chosenPhoto.ppm";
        AppUtils.logDebug("DoneVideo", "chosenPhoto: " + chosenPhotoPath);
        // The returned array is used as width at index 0 and height at index 1, both here and in
        // the bounds calculation below.
        int[] size = AppUtils.savePhotoAsPpm(getBaseContext(), chosenPhotoPath, ppm);
        if (size == null) {
            return null;
        }
        AppUtils.logDebug("DoneVideo", "ppm: " + ppm);

        int dw = AppUtils.getDisplayWidth(getWindowManager().getDefaultDisplay());
        int dh = AppUtils.getDisplayHeight(getWindowManager().getDefaultDisplay());

        // HD doubles both output dimensions, and getSizeName and addPostParameters follow the same
        // isHd flag.
        int video_hd_factor = 1;
        if(videoSettings.isHd) video_hd_factor = 2;

        AppUtils.logDebug("DoneVideo", "VideoSize: width: " + video_hd_factor * 352 + ", height: " + video_hd_factor * 288 + ", dw: " + dw + ", dh: "
                + dh);
        // The frame count is 25 per unit of videoDuration. For example, 10
        // gives 250 frames. The output is 352x288, or 704x576 when isHd is set.
        RenderInfo ri = new RenderInfo(videoSettings.videoDuration * 25,video_hd_factor * 352, video_hd_factor * 288, videoOutputPath);
        // double photo animation
        if (videoSettings.animationKind == AnimationInfo.DOUBLE_TEXTURE_ANIMATOR) {
            // The second photo is converted under its own cache file name, so it does not
            // overwrite chosenPhoto.ppm.
            String ppmOB = AppUtils.getCacheDirectory(this) + "/chosenPhotoOB.ppm";
            int[] sizeOB = AppUtils.savePhotoAsPpm(getBaseContext(), chosenPhotoObPath, ppmOB);
            if (sizeOB == null) {
                return null;
            }
            AppUtils.logDebug("DoneVideo", "DOUBLE TEXTURE");
            AppUtils.logDebug("DoneVideo", "INTRO_FRAMES: " + 0);
            AppUtils.logDebug("DoneVideo", "OUTTRO_FRAMES: " + 0);
            AppUtils.logDebug("DoneVideo", "FADE_FRAMES: " + 0);
            // The second photo is added before the main one, and this style uses no intro, outro
            // or fade frames.
            ri.addBordererImage(ppmOB, sizeOB[0], sizeOB[1]);
            ri.addBordererImage(ppm, size[0], size[1]);
            ri.setIntroOuttroFrames(0, 0);
            ri.fade_frames = 0;
        } else {
            // The single-photo style uses 37 intro frames, 50 outro frames and 15 fade frames,
            // against the 25 frames per unit of videoDuration set in RenderInfo.
            AppUtils.logDebug("DoneVideo", "SINGLE TEXTURE");
            AppUtils.logDebug("DoneVideo", "INTRO_FRAMES: " + 37);
            AppUtils.logDebug("DoneVideo", "OUTTRO_FRAMES: " + 50);
            AppUtils.logDebug("DoneVideo", "FADE_FRAMES: " + 15);
            ri.addBordererImage(ppm, size[0], size[1]);
            ri.setIntroOuttroFrames(37, 50);
            ri.fade_frames = 15;
        }
        // The framebuffer is off only when the display is strictly larger than the output in both
        // dimensions. For example, a 1080x1920 display with 352x288 output disables it, while a
        // 540-pixel-high display with 704x576 HD output enables it.
        if (dw > video_hd_factor * 352 && dh > video_hd_factor * 288) {
            ri.withFramebuffer(false);
            AppUtils.logDebug("DoneVideo", "Framebuffer disabled");
        } else {
            ri.withFramebuffer(true);
            AppUtils.logDebug("DoneVideo", "Framebuffer enabled");
        }
        // remove alpha
        ri.setBackground(videoSettings.backgroundColor & 0xFFFFFF);

        // The background passed to setBackground keeps only the low 24 bits of backgroundColor.
        // For example, 0xFF336699 becomes 0x336699, dropping the alpha byte.
        AppUtils.logDebug("DoneVideo", "Animation: " + videoSettings.animationId);
        AppUtils.logDebug("DoneVideo", "Animation_kind: " + videoSettings.animationKind);
        AppUtils.logDebug("DoneVideo",
                "Background Color: " + Integer.toHexString(videoSettings.backgroundColor & 0xFFFFFF));
        AppUtils.logDebug("DoneVideo", "Background Color: " + (videoSettings.backgroundColor & 0xFFFFFF));
        AppUtils.logDebug("DoneVideo", "video_output: " + videoOutputPath);

        AnimationInfo ai = new AnimationInfo(videoSettings.animationKind, videoSettings.animationId);
        // Start and end bounds are set only for the single-photo style. Any other animationKind
        // value leaves AnimationInfo without bounds.
        if (videoSettings.animationKind == AnimationInfo.SINGLE_TEXTURE_ANIMATOR) {
            // one photo style

            Rect rect_i;
            Rect rect_f;
            // Widens the starting square by one eleventh of the short side on each side, and the
            // end rectangle is then inset by one sixth of the short side.
            final float scale_recenter = 1f / 11f;
            // Landscape means width greater than height. A square photo takes the portrait branch,
            // where both differences are zero.
            if(size[0] > size[1]){
                // landscape
                // counts the width difference from center
                int diff = (size[0] - size[1])/2;
                // Worked example for 1100x660: diff = 220, diff_recenter = 60, diff_6 = 110.
                int diff_recenter = (int)(size[1] * scale_recenter);
                int diff_6 = size[1]/6;
                AppUtils.logDebug("DoneVideo", "scale_recenter: " + scale_recenter);
                AppUtils.logDebug("DoneVideo", "diff_recenter: " + diff_recenter);
                AppUtils.logDebug("DoneVideo", "size[1]: " + size[1]);
                AppUtils.logDebug("DoneVideo", "square: " + (size[1] + 2*diff_recenter));
                AppUtils.logDebug("DoneVideo", "diff: " + diff);
                // With the numbers above, the start rectangle is (160, 0, 940, 780), a 780 square
                // centered on the width. Its bottom goes past the 660-pixel image height.
                rect_i = new Rect(diff - diff_recenter,0,size[1]+ diff + diff_recenter,size[1] + 2*diff_recenter);
                // Continuing the same example, the end rectangle is (270, 110, 830, 550), which is
                // 560 wide and 440 high.
                rect_f = new Rect(diff - diff_recenter+diff_6,diff_6,size[1]+ diff + diff_recenter - diff_6,size[1] - diff_6);

            }
            else {
                // portrait
                // counts the height difference from center
                int diff_6 = size[0]/6;
                // Worked example for 660x1100: diff_6 = 110, diff = 220, diff_recenter = 60, and
                // after the next line diff = 280.
                int diff = (size[1] - size[0])/2;
                int diff_recenter = (int)(size[0] * scale_recenter);
                diff += diff_recenter;
                // With those numbers, the start rectangle is (0, 280, 660, 940), a full-width
                // square shifted down by the recenter amount.
                rect_i = new Rect(0,diff, size[0], size[0] + diff);
                // With the same numbers, the end rectangle is (110, 390, 550, 710), which is 440
                // wide and 320 high.
                rect_f = new Rect(diff_6,diff + diff_6, size[0] - diff_6,size[0] + (size[1] - size[0])/2 - diff_recenter - diff_6);
            }
            AppUtils.logDebug("DoneVideo", "COORDS: ix0: " + rect_i.left + ", ix1: " + rect_i.right + ", iy0: " + rect_i.top
                    + ", iy1: " + rect_i.bottom);
            AppUtils.logDebug("DoneVideo", "COORDS: fx0: " + rect_f.left + ", fx1: " + rect_f.right + ", fy0: " + rect_f.top
                    + ", fy1: " + rect_f.bottom);
            // Bounds are given only for the single-photo style. The double-photo style relies on
            // the two bordered images added above.
            ai.setBounds(rect_i, rect_f);
        }
        AppUtils.logDebug("DoneVideo", "BEFORE NEW OPENGL");
        AppUtils.logDebug("DoneVideo", "aplication context: " + getApplicationContext());
        AppUtils.logDebug("DoneVideo", "ri: " + ri);
        AppUtils.logDebug("DoneVideo", "ai: " + ai);
        AppUtils.logDebug("DoneVideo", "DoneVideo.this: " + DoneVideo.this);

        return new OpenglView(getApplicationContext(), ri, ai, DoneVideo.this, DoneVideo.this, 0x50);
    }

    /**
     * For an http or https URL, returns the text before the first "/tmp". For example,
     * <root>/tmp/1_P.mp4 yields <root>. Any other URL gives null. If "/tmp" is absent, indexOf
     * returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    @Override
    protected String getOutputPath(String video_url) {
        String rootUrl;
        if (video_url.startsWith("http")) {
            rootUrl = video_url.substring(0, video_url.indexOf("/tmp"));
            AppUtils.logDebug("DoneVideo", "root_url: " + rootUrl);
        } else {
            AppUtils.logError("DoneVideo", "Invalid response url");
            rootUrl = null;
        }
        return rootUrl;
    }

    /**
     * Fills the form fields for the creation request from videoSettings: queue flags, base app
     * parameters, notification target, HD, audio, direction or video id, speed, format and the
     * text styling. The calls that compare or read strings from videoSettings throw if that string
     * is null.
     */
    private void addPostParameters(List<NameValuePair> pairs) {
        AppUtils.logInfo("post", " text" + videoSettings.markupText + " type " + videoType + " effid "
                + analyticsId + " alignment " + videoSettings.alignment + " font_id "
                + videoSettings.fontId + " fill_type " + videoSettings.fillMode + "color"
                + videoSettings.fillColor + " color2 " + videoSettings.fillColor2 + " texture "
                + videoSettings.textureName + " shadow " + videoSettings.shadowType + " shadow_size "
                + videoSettings.shadowSize + " shadow_color " + videoSettings.shadowColor + " stroke_width "
                + videoSettings.strokeWidth + " stroke_color " + videoSettings.strokeColor + " glossy "
                + videoSettings.glossy + " box_x0 ");

        // These two fields are added first, before any base or optional parameters.
        pairs.add(new NameValuePair("get_url", "yes"));
        pairs.add(new NameValuePair("queue", "true"));

        AppUtils.addBaseParams(this,pairs);

        String aid = GcmRegistrar.getAppInDeviceId(this);
        AppUtils.logInfo("DoneVideo", "param aid " + aid);
        // The notification id and server are sent only when notifyWhenDone is set and the value is
        // non-null. Each one is checked on its own.
        if (aid != null && notifyWhenDone)
            pairs.add(new NameValuePair("notification_id", aid));

        String notif_server = ServerManager.getNotifServer(this);

        AppUtils.logDebug("DoneVideo", "notif_server: " + notif_server);
        if (notif_server != null && notifyWhenDone) pairs.add(new NameValuePair("notification_server",notif_server));

        if (videoSettings.isHd) {
            pairs.add(new NameValuePair("video[hd]", "yes"));
        }

        // The audio id matches the one prepareAudio used. With local audio, or with no id, the
        // server receives "none".
        if (videoSettings.serverAudio == 1 && !videoSettings.audioId.equals("")){
            pairs.add(new NameValuePair("video[audio_id]", videoSettings.audioId));
        }
        else {
            pairs.add(new NameValuePair("video[audio_id]", "none"));
        }

        // A non-empty videoId is sent as video_id and the direction is skipped. An empty
        // videoId maps direction to the server names below. A null videoId sends neither.
        if (videoSettings.videoId != null) {
            // For example, an empty videoId with direction "Up" sends video[direction]=BottomUp. A
            // direction other than the four listed sends nothing.
            if(!videoSettings.videoId.equals("")) {
                pairs.add(new NameValuePair("video_id", videoSettings.videoId));
            }
            else {
                if (videoSettings.direction.equals("Up")) {
                    pairs.add(new NameValuePair("video[direction]", "BottomUp"));
                } else if (videoSettings.direction.equals("Down")) {
                    pairs.add(new NameValuePair("video[direction]", "UpBottom"));
                } else if (videoSettings.direction.equals("Right")) {
                    pairs.add(new NameValuePair("video[direction]", "LeftRight"));
                } else if (videoSettings.direction.equals("Left")) {
                    pairs.add(new NameValuePair("video[direction]", "RightLeft"));
                }
            }


        }

        // Null and empty speeds are both skipped.
        if(!(videoSettings.videoSpeed == null || videoSettings.videoSpeed.equals(""))){
            pairs.add(new NameValuePair("video[speed]", videoSettings.videoSpeed));
        }

        // Only the exact text "3GP" adds a format field. Any other format sends none, and
        // parseVideoUrl then expects an .mp4 name.
        if(videoSettings.format.equals("3GP")){
            pairs.add(new NameValuePair("video[format]", "3gp"));
        }

        if (videoSettings.markupText != null) {
            if (!videoSettings.markupText.equals("")) {
                pairs.add(new NameValuePair("text[text]", videoSettings.markupText));
            }
        }

        pairs.add(new NameValuePair("text[alignment]", videoSettings.alignment));

        pairs.add(new NameValuePair("text[font]", videoSettings.fontId));

        // Colors are sent as hex strings with the first two characters of Integer.toHexString
        // removed. For example, 0xFF336699 gives "ff336699" and then "336699". A fillMode other
        // than the three listed sends no color.
        if(videoSettings.fillMode.equals("fill")) {
            pairs.add(new NameValuePair("text[color]", Integer.toHexString(videoSettings.fillColor).substring(2)));
        }

        else if(videoSettings.fillMode.equals("gradient")) {
            pairs.add(new NameValuePair("text[color]", Integer.toHexString(videoSettings.fillColor).substring(2)));
            pairs.add(new NameValuePair("text[color2]", Integer.toHexString(videoSettings.fillColor2).substring(2)));
        }

        else if(videoSettings.fillMode.equals("texture")) {
            if(!videoSettings.textureName.equals("")) {
                pairs.add(new NameValuePair("text[texture]", videoSettings.textureName));
            }
            else{
                // With texture mode and no texture name, the full toHexString output is sent, for
                // example "ff336699", unlike the other color fields.
                pairs.add(new NameValuePair("text[color]", Integer.toHexString(videoSettings.fillColor)));
            }
        }

        // Shadow parameters are sent unless shadowType is "none", compared ignoring case. A null
        // shadowType throws here.
        if(!videoSettings.shadowType.equalsIgnoreCase("none")) {
            // shadowSize is passed as it is, while the shadow color is trimmed like the fill
            // colors.
            pairs.add(new NameValuePair("text[shadow]", videoSettings.shadowType));
            pairs.add(new NameValuePair("text[shadow_size]", videoSettings.shadowSize));
            pairs.add(new NameValuePair("text[shadow_color]", Integer.toHexString(videoSettings.shadowColor).substring(2)));
        }

        // Zero or negative widths send no stroke fields.
        if(videoSettings.strokeWidth > 0) {
            pairs.add(new NameValuePair("text[strokewidth]", Integer.toString(videoSettings.strokeWidth)));
            pairs.add(new NameValuePair("text[strokecolor]", Integer.toHexString(videoSettings.strokeColor).substring(2)));
        }

        // Glossy is sent in every request as "yes" or "no".
        pairs.add(new NameValuePair("text[glossy]", (videoSettings.glossy) ? "yes" : "no"));

    }


    /**
     * Shows the progress bar and starts a 45-frame drawable animation on the animation view.
     * hideProgress and showAudioError stop it through animationController.
     */
    @Override
    protected void initViews() {

        final ImageView animImg = (ImageView) findViewById(R.id.animation);
        animImg.setVisibility(View.VISIBLE);
        getProgressBar().setVisibility(View.VISIBLE);

        FrameAnimator animator = FrameAnimator.getInstance();

        animationController = animator.createAnimation(
                animImg,
                new int[]{
                        R.drawable.sb_progress_00001,
                        R.drawable.sb_progress_00002,
                        R.drawable.sb_progress_00003,
                        R.drawable.sb_progress_00004,
                        R.drawable.sb_progress_00005,
                        R.drawable.sb_progress_00006,
                        R.drawable.sb_progress_00007,
                        R.drawable.sb_progress_00008,
                        R.drawable.sb_progress_00009,
                        R.drawable.sb_progress_00010,
                        R.drawable.sb_progress_00011,
                        R.drawable.sb_progress_00012,
                        R.drawable.sb_progress_00013,
                        R.drawable.sb_progress_00014,
                        R.drawable.sb_progress_00015,
                        R.drawable.sb_progress_00016,
                        R.drawable.sb_progress_00017,
                        R.drawable.sb_progress_00018,
                        R.drawable.sb_progress_00019,
                        R.drawable.sb_progress_00020,
                        R.drawable.sb_progress_00021,
                        R.drawable.sb_progress_00022,
                        R.drawable.sb_progress_00023,
                        R.drawable.sb_progress_00024,
                        R.drawable.sb_progress_00025,
                        R.drawable.sb_progress_00026,
                        R.drawable.sb_progress_00027,
                        R.drawable.sb_progress_00028,
                        R.drawable.sb_progress_00029,
                        R.drawable.sb_progress_00030,
                        R.drawable.sb_progress_00031,
                        R.drawable.sb_progress_00032,
                        R.drawable.sb_progress_00033,
                        R.drawable.sb_progress_00034,
                        R.drawable.sb_progress_00035,
                        R.drawable.sb_progress_00036,
                        R.drawable.sb_progress_00037,
                        R.drawable.sb_progress_00038,
                        R.drawable.sb_progress_00039,
                        R.drawable.sb_progress_00040,
                        R.drawable.sb_progress_00041,
                        R.drawable.sb_progress_00042,
                        R.drawable.sb_progress_00043,
                        R.drawable.sb_progress_00044,
                        R.drawable.sb_progress_00045
                });
        animationController.start();
    }

    /**
     * Stops the animation and hides every progress overlay. It also makes the video view
     * background transparent so the player underneath shows through.
     */
    @Override
    protected void hideProgress() {

        if (animationController != null) {
            animationController.stop();
        }

        findViewById(R.id.animation).setVisibility(View.GONE);
        findViewById(R.id.video_curtain).setVisibility(View.GONE);
        findViewById(R.id.video_curtain2).setVisibility(View.GONE);
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        findViewById(R.id.test_video_view).setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * The menu items exist only after onCreateOptionsMenu has run, hence the null check.
     */
    @Override
    protected void showPlayer() {
        // Show save and share options because the video is done rendering
        if (saveMenuItem != null && shareMenuItem != null) {
            saveMenuItem.setVisible(true);
            shareMenuItem.setVisible(true);
        }
        // Asks for the menu to be rebuilt. onCreateOptionsMenu then sets save and share visibility
        // from isFinished.
        supportInvalidateOptionsMenu();
    }

    @Override
    public ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressbar);
    }

    @Override
    public TextView getRetryButton() {
        return (TextView) findViewById(R.id.retry);
    }

    @Override
    public TextView getCloseButton() {
        return (TextView) findViewById(R.id.cancel);
    }

    /**
     * "large" matches the HD output size in createOpenGlView, and "small" matches the standard
     * one.
     */
    @Override
    public String getSizeName() {
        String size = "small";
        if(videoSettings.isHd) size = "large";
        return size;
    }

    @Override
    public String getFormat() {
        return videoSettings.format;
    }

    @Override
    protected String getRootUrl() {
        return null;
    }

    /**
     * Builds the server job as a ProgressBackgroundThread subclass and registers it as the shared
     * instance. It reports success when getInstance returns a non-null value afterwards. No thread
     * is started here.
     */
    @Override
    protected boolean createVideo(Activity activity, String video_url, String root_url) {
        ProgressBackgroundThread thread = new ProgressBackgroundThread(activity, video_url,
                root_url) {

            // Sends the creation request according to videoType. "bg" posts with the effect id.
            // "photo" either reuses a cached server prefix or uploads a scaled copy of the photo.
            // Any other type posts nothing. Every exception, including a NullPointerException for
            // a null videoType, is logged and swallowed.
            @Override
            public void processJob() {
                List<NameValuePair> pairs = new ArrayList<>();

                addPostParameters(pairs);

                try {
                    if (videoType
                            .equals("bg")) {
                        pairs.add(new NameValuePair("text[effid]", analyticsId));
                        String post_url ;
                        post_url = "/main/create_dornetec";
                        AppUtils.logDebug("DoneVideo", "post url: " + post_url);
                        upload(post_url, pairs);

                    } else if (videoType
                            .equals("photo")) {
                        // A non-empty prefix means the server already has this photo. Only the
                        // prefix and size are sent, to the root URL the photo was stored under,
                        // and the file is not uploaded again.
                        if (!cachedPicture.prefix.equals("")) {
                            pairs.add(new NameValuePair("picture[prefix]", cachedPicture.prefix));
                            pairs.add(new NameValuePair("picture[width]", cachedPicture.width));
                            pairs.add(new NameValuePair("picture[height]", cachedPicture.height));
                            String post_url ;
                            post_url = "/main/create_dornetec";
                            AppUtils.logDebug("DoneVideo", "post url: " + post_url);
                            postUpload(cachedPicture.rootUrl, post_url, pairs);
                        } else {
                            // The photo is rescaled into the cache file "tmp_image" with a limit
                            // argument of 1000, and the size is measured from that copy. The sent
                            // width and height therefore describe the uploaded file.
                            File cachedir = AppUtils.getCacheDirectory(DoneVideo.this);
                            File file = new File(cachedir, "tmp_image");
                            ImageUtils.saveScaledImage(chosenPhotoPath, cachedir,
                                    file.getName(), 1000);
                            String new_chosenPhoto = file.toString();
                            Point size = ImageUtils.getImageSize(new_chosenPhoto);

                            pairs.add(new NameValuePair("picture[file]", new_chosenPhoto));
                            pairs.add(new NameValuePair("picture[width]", Integer.toString(size.x)));
                            pairs.add(new NameValuePair("picture[height]", Integer.toString(size.y)));

                            // The row is marked dirty only when the measured size differs from the
                            // cached one. parseVideoUrl later passes that flag to updateRow.
                            if (!cachedPicture.width.equals(Integer.toString(size.x))
                                    || !cachedPicture.height.equals(Integer.toString(size.y))) {
                                cachedPicture.width = Integer.toString(size.x);
                                cachedPicture.height = Integer.toString(size.y);
                                cacheDirty = true;
                            }

                            String post_url ;
                            post_url = "/main/create_dornetec";
                            AppUtils.logDebug("DoneVideo", "post url: " + post_url);
                            upload(post_url, pairs);
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logError("post", "Error in post to " + this.rootUrl + "/main/create_dornetec");
                    AppUtils.logException(e);
                }

            }

            // Reads the response's content type and splits it on '&'. The root URL is everything
            // up to two characters before the first '&', and the prefix is the text between the
            // first and last '&'. For example, "R/&P&Z" gives root "R" and prefix "P", and the
            // result is "R/tmp/1_P.mp4", or ".3gp" for the 3GP format.
            @Override
            protected String parseVideoUrl(MLResponse response) {


                String url = response.getContentType();
                String root_url = url.substring(0, url.indexOf("&") - 1);
                String prefix = url.substring(url.indexOf("&") + 1, url.lastIndexOf("&"));

                String server = root_url + "/tmp/";
                String image_name = "1_" + prefix + ".mp4";

                if(videoSettings.format.equals("3GP")){
                    image_name = "1_" + prefix + ".3gp";
                }

                AppUtils.logInfo("done", "imageurl " + server + image_name);

                // For photos, the cache row takes the new prefix and root URL when either changed.
                // updateRow is called in every photo case, with the dirty flag from this job or
                // from the size check.
                if (videoType
                        .equals("photo")) {
                    // store new values in the cache table
                    if (!cachedPicture.prefix.equals(prefix)
                            || !cachedPicture.rootUrl.equals(root_url)) {
                        cachedPicture.rootUrl = root_url;
                        cachedPicture.prefix = prefix;
                        cacheDirty = true;
                    }
                    pictureCache.updateRow(chosenPhotoPath, cachedPicture, cacheDirty);
                }

                return server + image_name;
            }

            // Returns the text after "/tmp/1_" up to the first dot, with whitespace removed. For
            // example, <root>/tmp/1_P.mp4 gives "P", the same naming parseVideoUrl builds. A null
            // or non-http URL gives null.
            @Override
            protected String getPrefix(String video_url) {
                String prefix;
                AppUtils.logDebug("DoneVideo", "video_url: " + video_url);
                if (video_url != null && video_url.startsWith("http")) {
                    String aux_url = video_url.substring(video_url.indexOf("/tmp/1_") + 7);
                    prefix = aux_url.substring(0, aux_url.indexOf(".")).replaceAll("\\s+", "");
                    AppUtils.logDebug("DoneVideo", "prefix: " + prefix);
                } else {
                    AppUtils.logError("DoneVideo", "Invalid response url");
                    prefix = null;
                }
                return prefix;
            }

            @Override
            public String getFormat() {
                return videoSettings.format;
            }

        };
        // The job is stored as the shared instance before it is read back, so the return value
        // reflects that registration.
        ProgressBackgroundThread.setInstance(thread);

        ProgressBackgroundThread t = ProgressBackgroundThread.getInstance();

        return t != null;
    }

    /**
     * Ad unit ids are set only for the free edition, because isFullscreen is true otherwise.
     */
    @Override
    public void setupAds() {
        if(!(isFullscreen())){
            bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
            amazonBannerAdUnitId = "YOUR_AMAZON_BANNER_AD_UNIT_ID";
            interstitialAdUnitId = "YOUR_EXTRA_AD_UNIT_ID";
            amazonAppKey = "YOUR_AD_SERVICE_KEY";
        }
    }

    /**
     * Chooses between the two ad helpers using AppUtils.isSameManufacturer. Only the first branch
     * keeps an AdView in adView, which hideControls, pauseAds and resumeAds then use.
     */
    @Override
    public void showControls() {
        if(!(isFullscreen())) {
            if (!AppUtils.isSameManufacturer()) adView = AdsHelper.createAdViewById(this, R.id.main_done, R.id.ad, bannerAdUnitId);
            else AdsHelper.createAmazonAdLayoutById(this, R.id.main_done, R.id.ad, amazonBannerAdUnitId);
        }
    }

    @Override
    public void hideControls() {
        if(!(isFullscreen())){
            AdsHelper.destroyAdViewById(this, R.id.ad, adView);
        }
    }


    /**
     * Every ad method in this class is skipped when this returns true, that is, for the non-free
     * edition.
     */
    @Override
    public boolean isFullscreen() {
        return !EditionFlags.isFreeEdition;
    }

    /**
     * Makes the OpenGL view visible again after onPause hid it, once the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (openGlView != null && hasFocus) {
            if(openGlView.getVisibility() == View.GONE) openGlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is dismissed and the OpenGL view hidden before super.onPause runs.
     */
    @Override
    protected void onPause() {

        if(relatedEffectsDialog != null){
            relatedEffectsDialog.dismiss();
        }
        if(openGlView != null) {
            openGlView.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAds();
    }


    @Override
    public void pauseAds() {
        if(!(isFullscreen())) AdsHelper.pauseAdView(adView);
    }

    @Override
    public void resumeAds() {
        if(!(isFullscreen())) AdsHelper.resumeAdView(adView);
    }

    /**
     * Progress values of 5 or less are dropped. For example, 3 is ignored and 6 is passed to the
     * base class.
     */
    @Override
    public void onProgress(boolean isDownloadingOrUploading, int progress) {
        AppUtils.logInfo("DoneVideo","onProgress " +progress );
        if (progress > 5) super.onProgress(isDownloadingOrUploading, progress);

    }

}
