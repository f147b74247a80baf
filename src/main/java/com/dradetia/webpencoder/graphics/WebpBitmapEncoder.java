/*
 * Builds an animated WebP in memory and writes it to a file on close. Each writeFrame compresses a
 * Bitmap to a still WebP with the platform encoder, keeps only its image chunks and wraps them in
 * an ANMF chunk; the first call also writes the RIFF, VP8X and ANIM headers. close then seeks back
 * in the memory stream to fill in the RIFF size and the final VP8X flags byte, and copies the
 * bytes out. _length counts every byte written, so it serves both as the "headers written" marker
 * and as the file length.
 */
package com.dradetia.webpencoder.graphics;

import android.graphics.Bitmap;

import com.dradetia.webpencoder.muxer.stream.MemorySeekableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an animated WebP: RIFF/WEBP, VP8X, ANIM, then one ANMF per frame around the image chunks
 * that Bitmap.compress(WEBP) gives for it. The file is built in memory and written on close, once
 * the sizes are known.
 */
public class WebpBitmapEncoder {
    private static final int ANIMATION_FLAG = 0x02;
    private static final int ALPHA_FLAG = 0x10;
    /**
     * The 12-byte RIFF/WEBP header plus the 8-byte VP8X chunk header puts the first VP8X flags
     * byte at offset 20.
     */
    private static final int FLAGS_POSITION = 20;

    private final File _file;
    private final MemorySeekableOutputStream _stream = new MemorySeekableOutputStream();
    /**
     * Zero until the first frame, so writeFrame uses it to tell whether the headers still need
     * writing.
     */
    private int _length;
    /**
     * getImageChunks can OR in the alpha flag on any frame, but the header copy is written with
     * the first frame, so close rewrites the byte with the final value.
     */
    private int _flags = ANIMATION_FLAG;
    private int _loops;
    /**
     * Written into each ANMF as its frame duration, so a change applies only to frames written
     * after it.
     */
    private int _duration;

    public WebpBitmapEncoder(File file) {
        _file = file;
    }

    /**
     * 0 repeats forever.
     */
    public void setLoops(int loops) {
        // Written with the first frame's headers, so it must be set before the first writeFrame;
        // only the low 16 bits are stored.
        _loops = loops;
    }

    public void setDuration(int duration) {
        _duration = duration;
    }

    public void writeFrame(Bitmap bitmap, int quality) throws IOException {
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, compressed);
        // Besides extracting the chunks, this may set the alpha flag in _flags.
        final byte[] image = getImageChunks(compressed.toByteArray());

        final int width = bitmap.getWidth(), height = bitmap.getHeight();

        if (_length == 0) {
            // The RIFF size is filled in on close. The canvas takes the first frame's size.
            writeChunkHeader("RIFF", 0);
            write("WEBP".getBytes(StandardCharsets.US_ASCII));
            writeChunkHeader("VP8X", 10);
            writeInt(_flags, 4);
            // VP8X stores the canvas size minus one in 24 bits, e.g. a 128-wide bitmap is stored
            // as 127.
            writeInt(width - 1, 3);
            writeInt(height - 1, 3);
            writeChunkHeader("ANIM", 6);
            // ANIM holds a 4-byte background colour, here 0, then the 2-byte loop count.
            writeInt(0, 4);
            writeInt(_loops, 2);
        }

        // The 16 bytes are the ANMF fields written below: X and Y offsets, width-1, height-1 and
        // duration at 3 bytes each, plus 1 flags byte.
        writeChunkHeader("ANMF", 16 + image.length);
        // Zero X and Y offsets place every frame at the canvas's top-left corner.
        writeInt(0, 3);
        writeInt(0, 3);
        writeInt(width - 1, 3);
        writeInt(height - 1, 3);
        writeInt(_duration, 3);
        // No blending: each frame replaces the canvas.
        writeInt(0x02, 1);
        write(image);
    }

    public void close() throws IOException {
        // The RIFF size counts everything after its own 8-byte header, so a 1000-byte file stores
        // 992.
        _stream.setPosition(4);
        _stream.write(toLittleEndian(_length - 8, 4), 4);
        _stream.setPosition(FLAGS_POSITION);
        _stream.write(toLittleEndian(_flags, 1), 1);
        _stream.close();

        try (FileOutputStream output = new FileOutputStream(_file)) {
            // Only the first _length bytes are written, which is the exact count passed through
            // write.
            output.write(_stream.toArray(), 0, _length);
        }
    }

    /**
     * Keeps the ALPH, VP8 and VP8L chunks of a still WebP file, the ones an ANMF frame holds.
     */
    private byte[] getImageChunks(byte[] webp) {
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();

        // Skips the still file's 12-byte RIFF/WEBP header to reach its first chunk.
        int offset = 12;
        // Stops once fewer than 8 bytes remain, too few for a chunk header.
        while (offset + 8 <= webp.length) {
            final String fourCc = new String(webp, offset, 4, StandardCharsets.US_ASCII);
            final int size = (webp[offset + 4] & 0xFF) | (webp[offset + 5] & 0xFF) << 8
                    | (webp[offset + 6] & 0xFF) << 16 | (webp[offset + 7] & 0xFF) << 24;
            // Odd-sized payloads are followed by one pad byte, e.g. a size of 13 spans 8 + 13 + 1
            // = 22 bytes.
            final int chunkLength = 8 + size + (size & 1);

            // A single frame with an ALPH or VP8L chunk marks the whole animation as having alpha.
            if (fourCc.equals("ALPH") || fourCc.equals("VP8L")) {
                _flags |= ALPHA_FLAG;
            }

            // Other chunks, such as the still file's own VP8X, are dropped because the outer file
            // supplies its own header chunks.
            if (fourCc.equals("ALPH") || fourCc.equals("VP8 ") || fourCc.equals("VP8L")) {
                chunks.write(webp, offset, chunkLength);
            }

            offset += chunkLength;
        }

        return chunks.toByteArray();
    }

    private void writeChunkHeader(String fourCc, int size) throws IOException {
        write(fourCc.getBytes(StandardCharsets.US_ASCII));
        writeInt(size, 4);
    }

    private void writeInt(int value, int byteCount) throws IOException {
        write(toLittleEndian(value, byteCount));
    }

    /**
     * RIFF stores numbers little-endian.
     */
    private static byte[] toLittleEndian(int value, int byteCount) {
        final byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            // Lowest byte first, e.g. 127 over 3 bytes gives 7F 00 00.
            bytes[i] = (byte) (value >> (8 * i));
        }

        return bytes;
    }

    private void write(byte[] bytes) throws IOException {
        _stream.write(bytes, bytes.length);
        // Every header and image byte goes through here, which keeps _length equal to the stream's
        // size.
        _length += bytes.length;
    }
}
