/*
 * Callback that OpenglView posts to the main thread when MLOpengl's libraries fail to load, just
 * before it reports error -1.
 */
package io.zentevan.opengl;

/**
 * Told by OpenglView when the graphics configuration the renderer needs is missing.
 */
public interface AlertInterface {

	public void showDialog();
}
