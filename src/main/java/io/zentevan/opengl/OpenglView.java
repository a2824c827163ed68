/*
 * The constructor starts the render thread, so rendering begins as soon as the view is created;
 * the view itself draws nothing. The thread locks on MLOpengl's class, calls init, then repeats
 * step until every frame is reported or a negative error comes back. After a successful init it
 * always calls mlfinalize. cancel only sets a flag that the loop checks between steps, so a
 * cancelled job still finalizes before onCancel is posted.
 */
package io.zentevan.opengl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * The render view: drives MLOpengl on its own thread (init, one step per frame until all frames
 * are done, mlfinalize), which writes the video to RenderInfo.output_path. Progress runs from 0 to
 * max_progress over the frames; progress, errors, cancel and the configuration alert are reported
 * on the main thread. onDone is called from the render thread, as the listener muxes the audio
 * before it posts its own UI work.
 */
public class OpenglView extends View {

	private final RenderInfo render_info;
	private final AnimationInfo animation_info;
	private final ProgressBackgroundInterface listener;
	private final AlertInterface alert;
	private final int max_progress;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because the main thread writes it and the render thread reads it.
	 */
	private volatile boolean cancelled = false;

	public OpenglView(Context context, RenderInfo render_info, AnimationInfo animation_info,
			ProgressBackgroundInterface listener, AlertInterface alert, int max_progress) {
		super(context);
		this.render_info = render_info;
		this.animation_info = animation_info;
		this.listener = listener;
		this.alert = alert;
		this.max_progress = max_progress;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The native renderer holds one job at a time.
				synchronized (MLOpengl.class) {
					render();
				}
			}
		}, "MLOpengl").start();
	}

	public void cancel() {
		cancelled = true;
	}

	private void render() {
		// A cancel that arrives before this thread gets the lock skips init and finalize entirely.
		if (cancelled) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
			return;
		}
		try {
			MLOpengl.init(render_info, animation_info);
		} catch (JNIException e) {
			Log.e(MLOpengl.TAG, "init", e);
			// init failed, so there is nothing to finalize; the native code and message go to
			// onError.
			postError(e.code, e.error_msg);
			return;
		} catch (UnsatisfiedLinkError e) {
			// No renderer for this device: MLOpengl could not load its libraries.
			Log.e(MLOpengl.TAG, "renderer missing", e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					alert.showDialog();
					listener.onError(-1, null);
				}
			});
			return;
		}
		int last_progress = 0;
		int done = 0;
		// done is the finished-frame count that step returns; the loop also stops as soon as
		// cancel is set.
		while (!cancelled && done < render_info.frames) {
			done = MLOpengl.step();
			if (done < 0) break;
			// Integer scaling to max_progress: with 250 frames and max_progress 100, done = 124
			// gives 49. Only increases are posted, so there are at most max_progress progress
			// posts.
			final int progress = done * max_progress / render_info.frames;
			if (progress > last_progress) {
				last_progress = progress;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onProgress(false, progress);
					}
				});
			}
		}
		// Reached after every successful init, including on cancel and on step errors.
		int res = MLOpengl.mlfinalize();
		Log.d(MLOpengl.TAG, "frames: " + MLOpengl.curframes() + ", finalize: " + res);
		if (cancelled) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
		} else if (done < 0 || res != 0) {
			// A step error takes precedence over the finalize result when the reported code is
			// chosen.
			postError(done < 0 ? done : res, null);
		} else {
			listener.onDone(render_info.output_path, null);
		}
	}

	private void postError(final int code, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(code, msg);
			}
		});
	}
}
