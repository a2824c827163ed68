/*
 * Runs a background upload-and-render job and reports its progress to an activity that implements
 * ProgressBackgroundInterface. run resolves rootUrl and then calls the subclass's processJob.
 * upload posts the parameters, gets the video URL through parseVideoUrl and hands over to
 * pollStatus, which polls a ".status" URL until the server answers "done". Every instance shares
 * the static status field, and a single static instance is kept; setInstance kills the previous
 * one. cancel, which runs synchronized with the UPLOADING-to-PROCESSING switch in upload, marks
 * the job cancelled and, during processing, asks the server to cancel it on a separate thread.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.ProgressCallback;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.utils.AppConfig;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import static com.obvotra.components.utils.AppUtils.logDebug;
import static com.obvotra.components.utils.AppUtils.logError;
import static com.obvotra.components.utils.AppUtils.logException;
import static com.obvotra.components.utils.AppUtils.logInfo;

public abstract class ProgressBackgroundThread extends Thread {

    /**
     * Static, so it is shared by every instance and read by isIdle. kill resets it to NULL, which
     * also silences reportError.
     */
    public static ProgressBackgroundInterface.Status status = ProgressBackgroundInterface.Status.NULL;

    /**
     * Only one job is tracked at a time; setInstance kills the old holder before replacing it.
     */
    private static ProgressBackgroundThread instance;

    private Activity activity = null;

    protected String videoUrl;
    protected String rootUrl = null;
    protected int progress = 0;
    /**
     * Read from the default shared preference "notif_when_done" only when the constructor's
     * activity is accepted; otherwise it stays true.
     */
    protected boolean notifWhenDone = true;
    /**
     * The application context is kept even after setActivity(null), so the done broadcast in
     * pollStatus still works once the activity has detached.
     */
    private Context context = null;

    public static void setInstance(ProgressBackgroundThread t) {
        if (instance != null)
            instance.kill();
        instance = t;
    }

    public static ProgressBackgroundThread getInstance() {
        if (instance == null)
            logError("ProgressBackgroundThread", "getInstance is null");
        return instance;
    }

    public static boolean isIdle() {
        return (status == ProgressBackgroundInterface.Status.NULL) ||
                (status == ProgressBackgroundInterface.Status.FINISH) ||
                (status == ProgressBackgroundInterface.Status.CANCEL);
    }

    /**
     * Does nothing while status is NULL, so a job that has been killed reports no errors.
     */
    private void reportError(String message) {
        if (status != ProgressBackgroundInterface.Status.NULL) {
            status = ProgressBackgroundInterface.Status.ERROR;
            if (getListener() != null)
                getListener().onError(-1, message);
        }
    }

    /**
     * status is set to NULL before the interrupt. When the interrupt ends a sleep in pollStatus,
     * its reportError call is therefore ignored.
     */
    public void kill() {
        logDebug("ProgressBackgroundThread", "Kill");
        status = ProgressBackgroundInterface.Status.NULL;
        this.setActivity((Activity) null);
        if (this.isAlive())
            this.interrupt();
    }

    /**
     * If the activity does not implement ProgressBackgroundInterface, setActivity rejects it,
     * activity stays null and notifWhenDone keeps its default.
     */
    public ProgressBackgroundThread(Activity activity) {
        if (setActivity(activity))
            notifWhenDone = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("notif_when_done", true);
    }

    public ProgressBackgroundThread(Activity activity, String video_url, String root_url) {
        this(activity);
        this.videoUrl = video_url;
        this.rootUrl = root_url;
        // READY is set only when both URLs are known; dispatchStatus maps READY to onDone with
        // these URLs.
        if ((video_url != null) && (root_url != null))
            status = ProgressBackgroundInterface.Status.READY;
    }

    /**
     * null is accepted so the job can be detached from any activity.
     */
    private boolean isValidActivity(Activity activity) {
        return activity == null || activity instanceof ProgressBackgroundInterface;
    }

    public boolean setActivity(Activity activity) {
        boolean valid = isValidActivity(activity);
        if (valid) {
            this.activity = activity;

            if (activity != null)
                context = activity.getApplicationContext();

            logDebug("ProgressBackgroundThread", "PBT Activity: " + this.activity);
        }

        return valid;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The cast holds because setActivity only stores activities that implement the interface.
     */
    public ProgressBackgroundInterface getListener() {
        return getActivity() != null ? (ProgressBackgroundInterface) getActivity() : null;
    }

    public void run() {
        logDebug("ProgressBackgroundThread", "START THREAD");
        // The resolver runs on this thread, not on the UI thread. processJob is still called even
        // if resolution set status to ERROR.
        rootUrlResolver.run();

        logDebug("ProgressBackgroundThread", "root_url: " + rootUrl);

        processJob();
    }

    /**
     * Replays the current status to the attached listener. FINISH is reported as onCancel, while
     * CANCEL falls to the default branch and sends nothing.
     */
    public void dispatchStatus() {
        logDebug("ProgressBackgroundThread", "checkStatus: " + status);
        ProgressBackgroundInterface progressListener = getListener();
        if (progressListener != null) {
            switch (status) {
                case NULL:
                    progressListener.onCreateProcess(false);
                    break;
                case INITIALIZED:
                    progressListener.onStartProcess();
                    break;
                case UPLOADING:
                    progressListener.onProgress(false, progress);
                    break;
                case PROCESSING:
                    progressListener.onProgress(true, progress);
                    break;
                case READY:
                    progressListener.onDone(videoUrl, rootUrl);
                    break;
                case FINISH:
                    progressListener.onCancel();
                    break;
                case ERROR:
                    progressListener.onError(-1, null);
                    break;
                default:
                    break;
            }
        }
    }

    private Runnable errorNotifier = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                InternetUtils.showServerErrorDialog(getActivity());
            }
        }
    };

    private Runnable rootUrlResolver = new Runnable() {
        @Override
        public void run() {
            // With the key "get_render", a server is looked up only when rootUrl is null or empty.
            // Any other key value is used directly as the root URL and replaces any given one.
            if (AppConfig.renderEndpointKey.equals("get_render")) {
                if ((rootUrl == null) || (rootUrl.equals(""))) {
                    rootUrl = ServerManager.getRenderServer(getActivity());
                    if (rootUrl == null) {
                        status = ProgressBackgroundInterface.Status.ERROR;
                        if (getListener() != null) {
                            // The error dialog is posted to the UI thread, but onError is called
                            // directly on this worker thread.
                            getActivity().runOnUiThread(errorNotifier);
                            getListener().onError(-1, "");
                        }
                    }
                }
            }
            else {
                rootUrl = AppConfig.renderEndpointKey;
            }
        }
    };

    public synchronized void cancel() {
        // The check runs under the same lock as the block in upload, so a cancel made during
        // upload is seen before the job moves to PROCESSING.
        if (status == ProgressBackgroundInterface.Status.UPLOADING) {
            logInfo("ProgressBackgroundThread", "Cancel Upload");
            status = ProgressBackgroundInterface.Status.CANCEL;
        }

        if (status == ProgressBackgroundInterface.Status.PROCESSING) {
            logInfo("ProgressBackgroundThread", "Cancel Progress");
            status = ProgressBackgroundInterface.Status.CANCEL;
            final String prefix = getPrefix(videoUrl);
            // Without a prefix from the subclass, no cancel request is sent to the server.
            if (prefix != null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            boolean canceled = postCancel(prefix);
                            if (canceled) {
                                // The status URL is built by swapping the text from the last dot
                                // onward for ".status".
                                String ext = videoUrl.substring(videoUrl.lastIndexOf("."));
                                logDebug("ProgressBackgroundThread", "ext: " + ext);
                                String video_status = videoUrl.replace(ext, ".status");
                                CachedXmlLoader loader = new CachedXmlLoader();
                                String response = loader.fetchUrl(video_status);
                                logDebug("ProgressBackgroundThread", "status: " + response);
                                // Only a status response that contains "cancelled" counts as
                                // confirmation; the listener then gets a second onCancel and kill
                                // runs again.
                                if (response.contains("cancelled")) {
                                    logDebug("ProgressBackgroundThread", "cancelled: ok");
                                    if (getListener() != null)
                                        getListener().onCancel();
                                    kill();
                                } else {
                                    logError("ProgressBackgroundThread", "Not cancelled");
                                }
                            } else
                                logError("ProgressBackgroundThread", "Not cancelled");
                        } catch (UnsupportedEncodingException e1) {
                            logException(e1);
                        }
                    }
                }).start();
            }
        }
        // In every state, status ends as CANCEL, the listener gets onCancel, and kill then resets
        // status to NULL.
        status = ProgressBackgroundInterface.Status.CANCEL;
        if (getListener() != null)
            getListener().onCancel();
        kill();
    }

    protected abstract String getPrefix(String url);

    public boolean postCancel(String prefix) throws UnsupportedEncodingException {
        // Posts the prefix to rootUrl + "/main/cancel_supervideo". The response is only logged,
        // and the method returns true whatever it contains.
        String url = rootUrl + "/main/cancel_supervideo";
        List<NameValuePair> mlNameValuePairs = new ArrayList<NameValuePair>(1);
        mlNameValuePairs.add(new NameValuePair("prefix", prefix));
        logDebug("ProgressBackgroundThread", "Posting cancel to " + url + " prefix " + prefix);

        MLResponse mlResponse = HttpUtils.post(url, mlNameValuePairs);
        String responseString = mlResponse.getContent();

        logDebug("ProgressBackgroundThread", "responseStr: " + responseString);

        return true;
    }

    public abstract void processJob();

    public void postUpload(String root_url, String url, List<NameValuePair> MLNameValuePairs) {
        // Sets the server root before upload builds the post URL from rootUrl + url.
        this.rootUrl = root_url;
        upload(url, MLNameValuePairs);
    }

    public void upload(String url, List<NameValuePair> mlNameValuePairs) {
        // The caller's thread blocks through the post and all of the polling that follows.
        status = ProgressBackgroundInterface.Status.UPLOADING;
        try {
            progress = 0;
            if (getListener() != null)
                getListener().onProgress(false, progress);


            logDebug("ProgressBackgroundThread", "post params: ");
            for (NameValuePair nvp : mlNameValuePairs)
                logDebug("ProgressBackgroundThread", " " + nvp.getName() + ":" + nvp.getValue());

            String videourl;
            logDebug("post", "posting to " + rootUrl + url);
            String post_url = rootUrl + url;
            MLResponse response = HttpUtils.post(post_url, mlNameValuePairs, new ProgressCallback() {
                @Override
                public void onProgress(float progress) {
                    logDebug("ProgressBackgroundThread", "Upload progress " + progress);
                    if (getListener() != null)
                        getListener().onProgress(false, Math.round(progress * 0.3f));

                }
            });
            logDebug("post", "posted");
            videourl = parseVideoUrl(response);

            logDebug("ProgressBackgroundThread", "getVideoURL: " + videourl);


            LogDialog.appendLog("Video url " + videourl);

            logDebug("post", "url download " + videourl);
            // A missing URL ends the job with ERROR, unless it was already killed.
            if (videourl == null) {
                if (getActivity() != null)
                    reportError(getActivity().getString(R.string.error_short));
                else
                    reportError(null);
                return;
            }


            //the timestamp keeps the video from being served from a cache
            String time = FileSaver.timestamp();
            // The listener's onUploaded receives the plain URL, while videoUrl keeps the
            // cachebreaker query.
            this.videoUrl = videourl + "?cachebreaker=" + time;

            logDebug("video_url", videoUrl);
            progress = 30;
            if (getListener() != null)
                getListener().onUploaded(videourl, progress);
            synchronized (this) {
                // If cancel changed status during the upload, polling is skipped; otherwise the
                // job moves to PROCESSING.
                if (status != ProgressBackgroundInterface.Status.UPLOADING)
                    return;
                status = ProgressBackgroundInterface.Status.PROCESSING;
            }

            pollStatus();

        } catch (Exception e) {
            logException(e);
            LogDialog.appendLog("Exception Error " + e.getLocalizedMessage());

            // Any failure in the post, the parsing or the polling is reported with the cancel
            // string as the message.
            if (getActivity() != null)
                reportError(getActivity().getString(R.string.cancel));
            else
                reportError(null);
        }
    }

    public abstract String getFormat();

    protected abstract String parseVideoUrl(MLResponse response);

    public void pollStatus() {
        // poll status url to add progress
        logDebug("ProgressBackgroundThread", "getFormat(): " + getFormat());

        String video_status;

        // For the 3gp format, ".mp4" is also replaced, in case the server returned an mp4 URL.
        if (getFormat().equalsIgnoreCase("3gp")) {
            logDebug("ProgressBackgroundThread", "ENTRO 3GP");
            video_status = videoUrl.replace(".3gp", ".status");

            if (video_status.contains(".mp4")) {
                logError("ProgressBackgroundThread", "Returned video is not 3gp, is an mp4 instead");
                video_status = video_status.replace(".mp4", ".status");
            }
        } else {
            logDebug("ProgressBackgroundThread", "ENTRO MP4");
            video_status = videoUrl.replace(".mp4", ".status");
        }

        logDebug("STATUS", video_status);

        // Counts polls: at most 20 sleeps of 2 s each, about 40 s, before the job gives up.
        int cont = 0;
        CachedXmlLoader loader = new CachedXmlLoader();
        String response = loader.fetchUrl(video_status);

        try {

///////////////////////////////////////////////////////////////////////////////////
//// Here the code polls up to 20 times, 2 seconds apart, for the transcoding /////
///////////////////////////////////////////////////////////////////////////////////
            while ((!response.equals("done")) && (cont < 20)) {
                // Starting from 30, the bar goes to 44, 58, 65 and 72 on polls 0–3, then stays at
                // 72.
                addProgress(cont);
                logDebug("STATUS", response);

                // Any response containing "error" ends the job at once.
                if (response.contains("error")) {
                    logError("STATUS", "status url " + video_status);
                    logError("STATUS", "ERROR status response " + response);
                    reportError(null);
                    return;
                }

                Thread.sleep(2000);
                cont++;
                response = loader.fetchUrl(video_status);
                // An empty or null fetch after a sleep is treated as a failure.
                if (response == null || response.equals("")) {
                    reportError(null);
                    return;
                }
            }

            // If the loop ends because the count ran out and not on "done", the job fails.
            if (!response.equals("done")) {
                reportError(null);
                return;
            }

            // READY makes a later dispatchStatus call replay onDone.
            status = ProgressBackgroundInterface.Status.READY;


            if (getListener() != null) {
                getListener().onProgress(true, 100);
                getListener().onDone(videoUrl, rootUrl);
            }


            //this shows a notif when its ready
            if (notifWhenDone && context != null) {
                logDebug("ProgressBackgroundThread", "notif_whenDone");

                // Sends a broadcast shaped like a C2DM push message of type "job", addressed to
                // this package and carrying rootUrl, a ready message and the video prefix.
                Intent intent = new Intent();
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.addCategory(context.getPackageName());
                intent.putExtra("type", "job");
                intent.putExtra("url", rootUrl);
                intent.putExtra("message", context.getString(R.string.video_ready_look));
                intent.putExtra("prefix", getPrefix(videoUrl));
                context.sendBroadcast(intent);
            }


        } catch (InterruptedException e) {
            // Reached when kill interrupts the sleep; since status is already NULL by then,
            // reportError stays silent.
            logException(e);
            reportError(null);
        }
        logDebug("STATUS", "response: " + response);
    }


    /**
     * Adds 14, 14, 7 and 7 points for polls 0–3 and nothing after that, but still reports progress
     * on every poll.
     */
    private void addProgress(int cont) {
        if (getListener() != null) {
            switch (cont) {
                case 0:
                    progress += 14;
                    getListener().onProgress(true, progress);
                    break;
                case 1:
                    progress += 14;
                    getListener().onProgress(true, progress);
                    break;
                case 2:
                    progress += 7;
                    getListener().onProgress(true, progress);
                    break;
                case 3:
                    progress += 7;
                    getListener().onProgress(true, progress);
                    break;
                default:
                    progress += 0;
                    getListener().onProgress(true, progress);
                    break;

            }
        }
    }

}
