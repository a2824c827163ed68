/*
 * Plays an audio clip from a path or URL when a view is clicked, and swaps an ImageView between a
 * pause icon and the drawable given to the constructor. The constructor creates the MediaPlayer
 * and sets its source. The first click prepares it asynchronously, and the prepared callback
 * starts playback. A later click only restarts a player that is prepared but not playing.
 * release() must be the last call.
 */
package com.obvotra.components.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.obvotra.components.AppResources;

import java.io.IOException;

public class AudioPreviewListener implements View.OnClickListener{

	private String preview;
	private ImageView image;
	private MediaPlayer player = null;
	/**
	 * Set only by the prepared callback and cleared by the error callback; onClick prepares when
	 * it is false and starts playback when it is true.
	 */
	private boolean prepared = false;
	
	public AudioPreviewListener(String preview, final ImageView image, final int drawable){
		super();
		this.preview = preview;
		this.image = image;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	@Override
        	public void onPrepared(MediaPlayer mp) {
        		prepared = true;
        		image.setImageResource(AppResources.DrawableRes.pause);
        		mp.start();
        	}
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// prepared stays true, so the next click replays from the start without preparing
				// again.
				image.setImageResource(drawable);
	    	}
		});
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// reset returns the player to the idle state, where setDataSource is allowed
				// again, so the next click prepares from scratch; returning true marks the error
				// handled, so the completion listener is not called for it.
				mp.reset();
				prepared = false;
				try {
					mp.setDataSource(AudioPreviewListener.this.preview);
				} catch (IllegalArgumentException e) {
					AppUtils.logException(e);
				} catch (SecurityException e) {
					AppUtils.logException(e);
				} catch (IllegalStateException e) {
					AppUtils.logException(e);
				} catch (IOException e) {
					AppUtils.logException(e);
				}
				return true;
			}
		});
		try {
			player.setDataSource(this.preview);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(!prepared) {
			try {
				player.prepareAsync();
			} catch(Exception e) {
				AppUtils.logException(e);
			}
		}
		else {
			// A click during playback does nothing; there is no pause.
			if(!player.isPlaying()) {
				image.setImageResource(AppResources.DrawableRes.pause);
				player.start();
			}
		}
	}

	/** Frees the player, which plays no more after this. */
	public void release() {
		player.release();
	}
	
}
