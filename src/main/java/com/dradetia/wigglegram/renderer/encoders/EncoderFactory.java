/*
 * Maps a format string to an Encoder, sending both AVC and MP4 to the encoder that can fall back.
 */
package com.dradetia.wigglegram.renderer.encoders;

public class EncoderFactory {
    public static Encoder create(String format) {
        switch (format) {
            case "image/gif":
                return new GifEncoder();
            case "image/webp":
                return new WebpEncoder();
            case "video/avc":
            case "video/mp4":
                return new ForceMp4Encoder();
            // Any other string becomes the AndroidEncoder's mime type, which begin rejects unless
            // it maps to a muxer format.
            default:
                return new AndroidEncoder(format);
        }
    }
}
