package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Encodes frames with MediaCodec and writes them through MediaMuxer; VP8 goes into WebM and AVC
 * into MP4, and begin throws for any other mime type.
 */
public class AndroidEncoder implements Encoder {
    private static final String TAG = AndroidEncoder.class.getName();
    private final String _mimeType;
    private MediaCodec _mediaCodec;
    private MediaMuxer _mediaMuxer;
    private int _outputWidth;
    private int _outputHeight;
    private int _frameRate;
    private int _interval;
    private int _frameIndex;
    private int _trackIndex;

    public AndroidEncoder(String mimeType) {
        _mimeType = mimeType;
    }

    @Override
    public void begin(File outputFile, int width, int height, int interval) throws Exception {
        // Interval is in milliseconds, and integer division gives the frame rate: 100 ms gives 10
        // fps. Bitrate is half a bit per pixel per frame, so 640x480 at 10 fps targets 1,536,000
        // bps. An interval of 0 throws ArithmeticException.
        _outputWidth = width;
        _outputHeight = height;
        _interval = interval;

        // calculate frame rate
        _frameRate = 1000 / interval;
        // bitrate
        int bitRate = (int)((float) _outputWidth * _outputHeight * _frameRate * 0.5f);

        _mediaCodec = MediaCodec.createEncoderByType(_mimeType);

        Log.d(TAG, String.format("Target bitrate: %d.", bitRate));

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(_mimeType, width, height);
        // 码率
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // 帧率
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, _frameRate);
        // 采集格式
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // I 帧间隔(GOP)
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // The color format must match what Nv21Utils produces: a full Y plane followed by
        // interleaved chroma pairs, width*height*3/2 bytes in total.
        _mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        _mediaCodec.start();

        // The muxer is not started here; it can only start once the encoder reports its output
        // format in encodeFrame.
        _mediaMuxer = new MediaMuxer(outputFile.getAbsolutePath(), getOutputFormat());
    }

    @Override
    public void addFrame(Bitmap bitmap) throws Exception {
        // convert to nv21
        byte[] nv21 = Nv21Utils.getNV21_YUV420SP(_outputWidth, _outputHeight, bitmap);
        // Nv21Utils reads outputWidth x outputHeight pixels, so the bitmap must be at least that
        // large.
        encodeFrame(nv21);
    }

    @Override
    public void end() throws Exception {
        // The null checks let end run even if begin failed early. The codec stops before the
        // muxer, so no sample arrives after the muxer stops.
        if (_mediaCodec != null) {
            _mediaCodec.stop();
            _mediaCodec.release();
        }
        if (_mediaMuxer != null) {
            // stop throws when no frame started the muxer, and release still runs.
            try {
                _mediaMuxer.stop();
            } finally {
                _mediaMuxer.release();
            }
        }
    }

    /**
     * Waits as long as needed for a free input buffer, queues one frame, then polls the output
     * until one non-empty sample has been written. Codec config data and empty buffers go back
     * to the codec unwritten.
     */
    private void encodeFrame(byte[] nv21) {
        long presentationTimeUs = computePresentationTime(_frameIndex, _interval);
        ByteBuffer[] inputBuffers = _mediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = _mediaCodec.getOutputBuffers();
        // 获取编码器输入容器索引
        int inputIndex = _mediaCodec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            //1. 当输入容器有效时，清空它
            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            inputBuffer.clear();
            //2. 填充/加入原始数据
            inputBuffer.put(nv21);
            //3. 把输入容器再放回编码器
            _mediaCodec.queueInputBuffer(inputIndex, 0, nv21.length, presentationTimeUs, 0);
        }
        while (true) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputIndex = _mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            // With a zero timeout, this spins until the encoder has output ready.
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 暂无输出，继续循环等待
                Log.d(TAG, "Try again later.");
                continue;
            }
            // This arrives before the first sample. The track must be added and the muxer started
            // before any writeSampleData call.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 当编码输出格式信息改变时，可以得到SPS和PPS编码信息
                MediaFormat outputFormat = _mediaCodec.getOutputFormat();
                // 加入混合器，生成对应的文件轨道
                _trackIndex = _mediaMuxer.addTrack(outputFormat);
                // 开启混合器
                _mediaMuxer.start();

                Log.d(TAG, "New track: " + _trackIndex);
                continue;
            }
            if (outputIndex < 0) {
                // 其他负数索引状态，属于异常数据
                Log.d(TAG, "Unexpected result from encoder: " + outputIndex);
                continue;
            }
            // The muxer took the codec config with the output format, so it is no sample.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }
            if (bufferInfo.size != 0) {
                //1. 取出对应的输出容器
                ByteBuffer buffer = outputBuffers[outputIndex];
                if (buffer != null) {
                    //2. 编码生成的数据放入输出的容器(buffer)中
                    // 当数据区域有偏差时，进行偏差修复
                    buffer.position(bufferInfo.offset);
                    // Limits the buffer to exactly the bytes the codec reported, so the muxer
                    // writes only this sample.
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    //3. 把容器(buffer)中的编码数据写入mediaMuxer，最终写入文件
                    _mediaMuxer.writeSampleData(_trackIndex, buffer, bufferInfo);
                    //4. 把容器再放回编码器
                    _mediaCodec.releaseOutputBuffer(outputIndex, false);
                } else {
                    Log.d(TAG, "Encoder buffer is empty.");
                }
                break;
            }
            _mediaCodec.releaseOutputBuffer(outputIndex, false);
        }
        // Advancing only after the write spaces timestamps one frame apart.
        _frameIndex++;
    }

    /**
     * Frame 3 at 100 ms gives 132 + 300000 = 300132 us. Timestamps come from the interval itself,
     * so 60 ms frames stay 60 ms apart. The frame index is a long, so the multiplication does not
     * overflow int.
     */
    private long computePresentationTime(long frameIndex, int interval) {
        return 132 + frameIndex * interval * 1000;
    }

    private int getOutputFormat() {
        if (MediaFormat.MIMETYPE_VIDEO_VP8.equals(_mimeType)) {
            return MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM;
        }
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(_mimeType)) {
            return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        }
        throw new IllegalStateException("Not supported mime type:" + _mimeType);
    }
}
