package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import java.io.File;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

public class JcodecEncoder implements Encoder {
    private final JcodecUtils _utils = new JcodecUtils();
    private SequenceEncoder _encoder;
    private SeekableByteChannel _channel;

    @Override
    public void begin(File outputFile, int width, int height, int interval) throws Exception {
        // The frame rate is 1000 / interval fps kept as a fraction, so 60 ms gives 1000/60 fps.
        // Output is always MOV with H.264, whatever the file name.
        _channel = NIOUtils.writableChannel(outputFile);
        _encoder = new SequenceEncoder(_channel,
                Rational.R(1000, interval), Format.MOV, Codec.H264, null);
    }

    @Override
    public void addFrame(Bitmap bitmap) throws Exception {
        // convert bitmap to picture
        Picture picture = _utils.fromBitmap(bitmap);
        _encoder.encodeNativeFrame(picture);
    }

    @Override
    public void end() throws Exception {
        // finish completes the container. Without it, the file is left unfinished.
        _encoder.finish();
        _channel.close();
    }
}
