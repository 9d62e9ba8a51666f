/*
 * A multipart entity that, once a progress listener is set, routes its output through a counting
 * stream sized by getContentLength, so the listener sees bytes written against the total.
 */
package com.android.volley.toolbox.multipart;

import com.network.http.Transfer;

import java.io.OutputStream;

public class ProgressAwareEntity extends MultipartEntity {

    private Transfer.ProgressListener progressListener;

    public void setProgressListener(Transfer.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outstream) {
        if (progressListener == null) {
            super.writeTo(outstream);
        } else {
            super.writeTo(new CountingOutputStream(outstream, getContentLength(), progressListener));
        }
    }

}
