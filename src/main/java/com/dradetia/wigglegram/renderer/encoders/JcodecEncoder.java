package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import java.io.File;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

public class JcodecEncoder implements Encoder {
    private final JcodecUtils _utils = new JcodecUtils();
    private SequenceEncoder _encoder;

    @Override
    public void begin(File outputFile, int width, int height, int interval) throws Exception {
        // Same millisecond-to-fps division as AndroidEncoder: 100 ms gives 10 fps. Output is
        // always MOV with H.264, whatever the file name.
        int frameRate = 1000 / interval;
        _encoder = new SequenceEncoder(NIOUtils.writableChannel(outputFile),
                Rational.R(frameRate, 1), Format.MOV, Codec.H264, null);
    }

    @Override
    public void addFrame(Bitmap bitmap) throws Exception {
        // convert bitmap to picture
        Picture picture = _utils.fromBitmapImpl(bitmap);
        _encoder.encodeNativeFrame(picture);
    }

    @Override
    public void end() throws Exception {
        // finish completes the container. Without it, the file is left unfinished.
        _encoder.finish();
    }
}
