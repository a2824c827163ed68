/*
 * Callback that receives a File once it is ready.
 */
package com.obvotra.components.image;

import java.io.File;

public interface FileReadyCallback {

    public void onFileReady(File path);

}
