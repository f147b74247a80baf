/*
 * Declares a byte sink whose write offset can be moved before writing the first length bytes of an
 * array.
 */
package com.dradetia.webpencoder.muxer.stream;

import java.io.IOException;

public interface SeekableOutputStream {
    void setPosition(int pos) throws IOException;
    void write(byte[] bytes, int length) throws IOException;
    void close() throws IOException;
}
