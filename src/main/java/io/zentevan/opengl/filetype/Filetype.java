/*
 * Base for ImgFile and AudioFile; holds the file path, which subclasses pass up through super.
 */
package io.zentevan.opengl.filetype;

/**
 * A file handed to the native renderer through RenderInfo.files. Native code reads the fields by
 * name, so they must keep their names.
 */
public class Filetype {

	public String path;

	public Filetype(String path) {
		this.path = path;
	}
}
