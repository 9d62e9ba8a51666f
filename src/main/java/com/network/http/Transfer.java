package com.network.http;

/**
 * Progress of a transfer (a request body written, a response read).
 */
public class Transfer {

    public interface ProgressListener {
        void onProgress(long transferred, long total);
    }
}
