/*
 * A Filetype that marks an audio track; it carries only the inherited path.
 */
package io.zentevan.opengl.filetype;

/**
 * An audio track for the renderer.
 */
public class AudioFile extends Filetype {

	public AudioFile(String path) {
		super(path);
	}
}
