/*
 * Gathers render settings for the native renderer: frame counts, output size and path, background
 * colour, integer 0/1 flags and an ordered list of input files. Bitmaps passed to addImageAndCrop
 * are cropped to a square and scaled to a power-of-two side when needed. They are then written as
 * PPM files in the app cache and appended to that list, and audio files are appended by path. Only
 * the colour setters and setFrameStop validate their input.
 */
package io.zentevan.opengl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import io.zentevan.opengl.filetype.AudioFile;
import io.zentevan.opengl.filetype.Filetype;
import io.zentevan.opengl.filetype.ImgFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("SdCardPath")
public class RenderInfo {
	public int frames;
	public int intro_frames;
	public int outtro_frames;
	public int fade_frames;
	public int width;
	public int height;
	public String output_path;
	public float bg_red;
	public float bg_green;
	public float bg_blue;
	public int with_ffmpeg;
	public String frame_stop;
	public int holes;
	public int main_dae_frames;
	public int with_framebuffer;
	public int render_type = 0;
	public ArrayList<Filetype> files;

	/**
	 * Defaults are 37 intro, 50 outtro and 15 fade frames, one hole and a black background, with
	 * FFmpeg and framebuffer enabled. main_dae_frames starts equal to frames.
	 */
	public RenderInfo(int frames, int width, int height, String path) {
		this.frames = frames;
		this.width = width;
		this.height = height;
		this.files = new ArrayList<Filetype>();
		this.bg_red = 0.0f;
		this.bg_green = 0.0f;
		this.bg_blue = 0.0f;
		this.intro_frames = 37;
		this.outtro_frames = 50;
		this.fade_frames = 15;
		this.frame_stop = "";
		this.holes = 1;
		this.main_dae_frames = frames;
		this.output_path = path;
		this.with_ffmpeg = 1;
		this.with_framebuffer = 1;
		this.render_type = 0;
	}
	
	public void addBordererImage(String filepath, int width, int height) {
		files.add(new ImgFile(filepath, width, height));
	}
	
	public int[] addImageAndCrop(Context context, Bitmap image) {
		int[] values = new int[2];
		values[1] = image.getHeight();
		values[0] = image.getWidth();
		
		// The test uses the render size, not the bitmap's. A square render with a power-of-two
		// side saves the bitmap with no crop or scale.
		if (this.width == findNearPowerOfTwo(this.width) && this.width == this.height) {
			saveBitmap(context, image);
		}
		else {
			int diff_x = 0;
			int diff_y = 0;
			
			// For a 640x480 render, dest_side is 480 and pw2 is 512, so the scale is about 1.067
			// and diff_x is 80. A 480x480 square is taken from x=80 and scaled to 512x512.
			int dest_side = Math.min(this.height, this.width);
			int pw2 = findNearPowerOfTwo(dest_side);
			Matrix matrix = new Matrix();
			matrix.setScale((float) pw2 / dest_side, (float) pw2 / dest_side);
			
			
			if (this.width < this.height)
				diff_y = (this.height - this.width) / 2;
			else
				diff_x = (this.width - this.height) / 2;
			
			// The crop rectangle uses render dimensions as bitmap pixels. A bitmap smaller than
			// the render makes createBitmap throw IllegalArgumentException.
			Bitmap result = Bitmap.createBitmap(image, diff_x, diff_y, dest_side, dest_side, matrix, true);
			
			values[0] = result.getWidth();
			values[1] = result.getHeight();
			saveBitmap(context, result);
		}
		
		// Holds the saved image's width and height; in the unscaled branch that is the original
		// bitmap size.
		return values;
	}
	
	private void saveBitmap(Context context, Bitmap image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		byte[] result = intArrayConvertToByteArrayRGB(pixels, image.getWidth(), image.getHeight());
		// The first three bytes are the top-left pixel's RGB, so that pixel is always written
		// black.
		result[0] = 0;
		result[1] = 0;
		result[2] = 0;
		writePPM(context, result, image.getWidth(), image.getHeight());
	}
	
	private void writePPM(Context context, byte[] data, int width, int height) {
		// Binary PPM header, such as "P6\n512 512\n255\n", followed by raw RGB triples.
		String data_header = "P6\n" + width + " " + height + "\n" + 255 + "\n";
		
		try {
			// The index is the list size before this image is added, so the first file is
			// "ppm-0.ppm". Audio entries count toward the index too, and on IOException nothing is
			// added.
			File f = new File(context.getCacheDir(), "ppm-" + files.size() + ".ppm");
			
			FileOutputStream outstream = new FileOutputStream(f);
			outstream.write(data_header.getBytes());
			outstream.write(data);
			outstream.close();
			
			addBordererImage(f.getPath(), width, height);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a followed by b in a new array. b needs at least 30 bytes, otherwise the first loop
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		String tmp = "";
		for (int i = 0; i < 30; ++i) {
			tmp += " " + b[i];
		}
		
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		
		String str = "";
		for (int i = 0; i < a.length + 30; ++i) {
			str += " " + c[i];
		}
		return c;
	}
	
	/**
	 * Packs ARGB ints into RGB bytes row by row and drops alpha, so 0xFF336699 becomes 0x33, 0x66,
	 * 0x99.
	 */
	private static byte[] intArrayConvertToByteArrayRGB (int[] source, int width, int height) {
		byte[] result = new byte[width * height * 3];
		for (int y = 0, pos = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[pos] = (byte)((source[y * width + x] & 0x00FF0000) >>> 16);
				result[pos + 1] = (byte)((source[y * width + x] & 0x0000FF00) >>> 8);
				result[pos + 2] = (byte) (source[y * width + x] & 0x000000FF);
				pos += 3;
			}
		}
		return result;
	}
	
	public void add_audio(String file_path) {
		files.add(new AudioFile(file_path));
	}

	public void setIntroOuttroFrames(int intro, int outtro) {
		this.intro_frames = intro;
		this.outtro_frames = outtro;
	}
	
	public void setIntroFrames(int intro_frames) {
		this.intro_frames = intro_frames;
	}
	
	/**
	 * Changes main_dae_frames only; the total frames value stays as constructed.
	 */
	public void setLoopFrames(int frames) {
		this.main_dae_frames = frames;
	}
	
	public boolean setBackground(int rgb_color) {
		boolean is_valid_color = false;
		// Any value with bits above 24, including all negative ints, is rejected and the colour is
		// left unchanged.
		if (rgb_color >= 0x000000 && rgb_color <= 0xFFFFFF) {
			// The shifts isolate each byte. 0x3366CC gives b=0xCC, g=0x66 and r=0x33, which makes
			// bg_red 0.2.
			int b = (rgb_color << 24) >>> 24;
			int g = (rgb_color << 16) >>> 24;
			int r = (rgb_color << 8) >>> 24;
			
			this.bg_red = r / 255.0f;
			this.bg_green = g / 255.0f;
			this.bg_blue = b / 255.0f;
			
			is_valid_color = true;
		} else {
			is_valid_color = false;
		}
		
		return is_valid_color;
	}
	
	public boolean setBackground(float red, float green, float blue) {
		boolean is_valid_color = false;
		// Each channel must lie in 0 to 1 inclusive; one bad channel leaves all three unchanged.
		if (red < 0.0f || red > 1.0f ||
			green < 0.0f || green > 1.0f ||
			blue < 0.0f || blue > 1.0f) {
			is_valid_color = false;
		}
		else {
			this.bg_red = red;
			this.bg_green = green;
			this.bg_blue = blue;
			
			is_valid_color = true;
		}
		
		return is_valid_color;
	}
	
	public void setFadeFrames(int fade_frames) {
		this.fade_frames = fade_frames;
	}
	

	
	public void withFFmpeg(boolean yes) {
		this.with_ffmpeg = yes ?  1 : 0;
	}
	
	public void withFramebuffer(boolean yes) {
		this.with_framebuffer = yes ?  1 : 0;
	}
	
	public void setType(int type) {
		this.render_type = type;
	}
	

	//val must be > 0
	private int findNearPowerOfTwo(int val) {
		// Returns the smallest power of two not below val, starting from 2. So 1 gives 2, 480
		// gives 512 and 512 stays 512.
		boolean binValue = false;
		int result = 1;
		int pot = 1;
		
		while (!binValue) {
			result = 1 << pot;
			
			if (result >= val)
				binValue = true;
			
			pot += 1;
		}
		
		return result;
	}
	
	public void setFrameStop(String frame_stop) throws NumberFormatException {
		// Each comma-separated piece must parse as an int, or NumberFormatException propagates and
		// the field stays unchanged. "10,20" passes, while "10, 20" and the empty string throw.
		String splits[] = frame_stop.split(",");
		for (String split : splits)
			Integer.parseInt(split);
		
		this.frame_stop = frame_stop;
	}
	
	public void setHoles(int holes) {
		this.holes = holes;
	}
}
