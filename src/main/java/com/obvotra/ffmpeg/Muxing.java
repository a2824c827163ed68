/*
 * Loads the native ffmpeg library when the class is initialised and exposes its media-duration
 * lookup for a file path.
 */
package com.obvotra.ffmpeg;

public class Muxing {

    static {
        System.loadLibrary("ffmpeg");
    }

    public static int getDuration(String path_audio) {
        return getAudioVideoDuration(path_audio);
    }

    private static native int getAudioVideoDuration(String path_audio);
}
