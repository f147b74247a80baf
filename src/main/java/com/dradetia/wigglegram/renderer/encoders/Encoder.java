/*
 * Sets the call order for frame encoders: begin once with the output file, size and frame
 * interval, then addFrame per frame, then end.
 */
package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import java.io.File;

public interface Encoder {
    void begin(File outputFile, int width, int height, int interval) throws Exception;
    void addFrame(Bitmap bitmap) throws Exception;
    void end() throws Exception;
}
