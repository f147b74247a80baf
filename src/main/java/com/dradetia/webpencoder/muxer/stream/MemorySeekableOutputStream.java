/*
 * Collects written bytes in a growable in-memory array with a movable write position, so bytes
 * already written can be overwritten in place. toArray returns the internal array itself.
 */
package com.dradetia.webpencoder.muxer.stream;

import java.io.IOException;

public class MemorySeekableOutputStream implements SeekableOutputStream {
    private byte[] _buffer;
    private int _pos;

    public void setPosition(int pos) throws IOException {
        _pos = pos;
    }

    public void write(byte[] bytes, int length) throws IOException {
        // The array grows to exactly pos + length. Each write that extends past the end
        // reallocates and copies, while writes within the current size reuse the array. For
        // example, setPosition(10) on an empty stream followed by a 4-byte write gives a 14-byte
        // array whose first 10 bytes are zero.
        int need = _pos + length;
        if (_buffer == null || _buffer.length < need) {
            byte[] newBuffer = new byte[need];
            if (_buffer != null) {
                System.arraycopy(_buffer, 0, newBuffer, 0, _buffer.length);
            }

            _buffer = newBuffer;
        }

        for (int i = 0; i < length; i++) {
            _buffer[_pos++] = bytes[i];
        }
    }

    public void close() throws IOException {
    }

    /**
     * Returns null if nothing has been written yet.
     */
    public byte[] toArray() {
        return _buffer;
    }
}
