/*
 * Loads the native ffmpeg library once, when the class is first used, and hands out a single
 * lazily created instance. execute passes the argument array to the native run and turns the exit
 * code into success or failure.
 */
package com.obvotra.ffmpeg;

/**
 * Runs an ffmpeg command line (the arguments after the program name) through the native media
 * library.
 */
public class CmdLine {

    private static CmdLine instance;

    static {
        System.loadLibrary("ffmpeg");
    }

    private CmdLine() {
    }

    public static synchronized CmdLine getInstance() {
        if (instance == null) {
            instance = new CmdLine();
        }
        return instance;
    }

    /** Returns true when ffmpeg finished with exit code 0. */
    public synchronized boolean execute(String[] args) {
        // Synchronized on the one instance, so commands from different threads run one after
        // another.
        return run(args) == 0;
    }

    private native int run(String[] args);
}
