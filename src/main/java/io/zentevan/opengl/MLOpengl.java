/*
 * Static front end to the native renderer. A static block loads the native libraries once, and the
 * wrappers forward init, step and finalize to native methods with log output. init takes the
 * RenderInfo and AnimationInfo settings, and the rest pass no arguments.
 */
package io.zentevan.opengl;

import android.util.Log;

public class MLOpengl {

	public static final String TAG = "MLOpenGL";
	
	static {
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("mlgl");
			Log.d(TAG, "LOAD LIBRARY");
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", e.toString());
		}
	}

	/**
	 * Returns the native status code unchanged. A JNIException can only arise when native code
	 * throws one.
	 */
	public static int init(RenderInfo render_info, AnimationInfo animation_info) throws JNIException {
		int res = nativeInit(render_info, animation_info);
		Log.d(TAG, "INIT MLOPENGL");
		return res;
	}
	
	public static int step() {
		return nativeStep();
	}
	
	public static int mlfinalize() {
		Log.d(TAG, "FINALIZE MLOPENGL");
		return nativeFinalize();
	}

	public native static int nativeInit(RenderInfo render_info, AnimationInfo animation_info);

	public native static int nativeStep();
	
	public native static int nativeFinalize();
	
	public native static int curframes();

}
