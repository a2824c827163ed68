package com.obvotra.components.download;

/**
 * Implemented by any class that wants some progress feedback.
 */
public interface ProgressCallback {
    /**
     * Called whenever there is progress
     * @param progress amount of progress made
     */
    public abstract void onProgress(float progress);

    /**
     * Called instead of the final progress when the work failed
     */
    default void onFailure() {}
}
