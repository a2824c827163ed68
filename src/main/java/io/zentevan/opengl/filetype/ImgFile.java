/*
 * Adds pixel width and height to the inherited path, stored as given without being checked against
 * the file.
 */
package io.zentevan.opengl.filetype;

/**
 * A binary PPM (P6) image for the renderer, with its size in pixels.
 */
public class ImgFile extends Filetype {

	public int width;
	public int height;

	public ImgFile(String path, int width, int height) {
		super(path);
		this.width = width;
		this.height = height;
	}
}
