/*
 * Streams an animated GIF to a file. begin opens the stream and prepares the writer, each frame is
 * written with the stored interval as its delay, and end finishes the file and closes the stream.
 */
package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class GifEncoder implements Encoder {
    private AnimatedGIFWriter _writer;
    private FileOutputStream _outputStream;
    private int _interval;

    @Override
    public void begin(File outputFile, int width, int height, int interval) throws Exception {
        // Passing false truncates any existing file instead of appending to it.
        _outputStream = new FileOutputStream(outputFile, false);
        _writer = new AnimatedGIFWriter(true);
        _writer.prepareForWrite(_outputStream, -1, -1);

        _interval = interval;
    }

    @Override
    public void addFrame(Bitmap bitmap) throws Exception {
        _writer.writeFrame(_outputStream, bitmap, _interval);
    }

    @Override
    public void end() throws Exception {
        _writer.finishWrite(_outputStream);
        _outputStream.close();
    }
}
