/*
 * Shows a video preview in place of a still image when a view is clicked. The constructor tags the
 * VideoView with the URL and shows the play icon. A click swaps the play icon for the
 * ProgressWheel and runs PreviewSetupTask. The task installs the VideoView callbacks and then sets
 * the URI. When the video is prepared, the video is shown and started; completion or an error
 * brings back the image and play icon and clears the playing flag.
 */
package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obvotra.components.AppResources;
import com.obvotra.components.views.ProgressWheel;

public class VideoPreviewListener implements View.OnClickListener{

	private ImageView image;
	private VideoView video;
	private ImageView play;
	private ProgressWheel progress;
	private String previewUrl;
	/**
	 * Set by a click and cleared by completion or error, so clicks made during loading or playback
	 * start no second setup.
	 */
	private boolean playing = false;
	private Context context;
	
	public VideoPreviewListener(Context context, String previewUrl, ImageView image, VideoView video, ImageView play, ProgressWheel progress) {
		super();
        AppUtils.logDebug("PreviewOnClickListenerAnim", "onCreate");
        this.image = image;
        this.video = video;
        // Another listener built on the same VideoView overwrites this tag, and this listener's
        // prepared callback then leaves the view alone.
        this.video.setTag(previewUrl);
        this.previewUrl = new String(previewUrl);
        this.progress = progress;
        this.play = play;
        this.context = context;
        progress.setVisibility(View.GONE);
        play.setVisibility(View.VISIBLE);
        AppUtils.logDebug("PreviewOnClickListenerAnim", "video_id: " + previewUrl);
    }
	
	@Override
	public void onClick(View v) {
		AppUtils.logDebug("PreviewOnClickListenerAnim", "onClick");
		if(!playing) {
			playing = true;
			progress.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			new PreviewSetupTask().execute();
		}
	}

	/**
	 * Registers the prepared, completion and error listeners on the VideoView, then sets the URI
	 * once they are in place.
	 */
	public class PreviewSetupTask extends AsyncTask<Void, Void, Void> {
		
		public boolean failed = false;
		
		@Override
		protected Void doInBackground(Void... params) {
			AppUtils.logDebug("PreviewOnClickListenerAnim", "doInBackground");
			if(video!=null) {
				video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        AppUtils.logDebug("PreviewOnClickListenerAnim", "playing: "+previewUrl+", video_id: "+previewUrl);



                        if(previewUrl.equals(video.getTag())) {
                            video.setVisibility(View.VISIBLE);
                            image.setVisibility(View.INVISIBLE);
                            progress.setVisibility(View.GONE);
                            try {
                                mp.setLooping(false);
                                // start is skipped if the player already plays; a player in a bad
                                // state throws, which is only logged.
                                if(!mp.isPlaying()) mp.start();
                            }
                            catch (Exception e){
                                AppUtils.logError("ERROR", "mp illegal state, maybe closed");
                                AppUtils.logException(e);
                            }

                        }
                    }
				});
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
                        AppUtils.logInfo("videoview","completion!!!!!!! looping");
						playing = false;
						image.setVisibility(View.VISIBLE);
						play.setVisibility(View.VISIBLE);
					}
				});
				video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error handled, so the completion listener is
						// not also called; the play icon comes back so the user can retry.
						failed = true;
						playing = false;
						progress.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
						play.setVisibility(View.VISIBLE);
						Toast.makeText(context, context.getString(AppResources.StringIds.error_short), Toast.LENGTH_SHORT).show();
						return true;
					}
                });
			}
            return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground has returned; setting the URI makes the
			// VideoView open the stream, which leads to the prepared or error callback.
			video.setVideoURI(Uri.parse(previewUrl));
		}
		
	}
	
}
