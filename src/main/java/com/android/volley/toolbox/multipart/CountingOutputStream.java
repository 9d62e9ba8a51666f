/*
 * Wraps another stream and forwards every write, close and flush to it. After each write it
 * reports the running byte total, measured against a fixed expected length, to a progress
 * listener.
 */
package com.android.volley.toolbox.multipart;

import com.network.http.Transfer;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    private final OutputStream out;
    private final Transfer.ProgressListener listener;

    /**
     * This total grows only while a listener is set; with a null listener nothing is counted or
     * reported.
     */
    private long bytesWritten = 0;
    private long totalLength = 0;

    public CountingOutputStream(OutputStream out, long totalLength, Transfer.ProgressListener listener) {
        this.out = out;
        this.totalLength = totalLength;
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        if (listener != null) {
            bytesWritten++;
            listener.onProgress(bytesWritten, totalLength);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        if (listener != null) {
            bytesWritten += buffer.length;
            listener.onProgress(bytesWritten, totalLength);
        }
    }

    /**
     * Adds length rather than buffer.length, so writing 10 bytes from a 4096-byte buffer adds 10
     * to the total.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        if (listener != null) {
            bytesWritten += length;
            listener.onProgress(bytesWritten, totalLength);
        }
    }
}
