package com.android.volley.toolbox.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body: each part after its begin boundary, then the end boundary.
 */
public class MultipartEntity {

    private final MultipartBoundary boundary = new MultipartBoundary(null);
    private final List<ContentBody> parts = new ArrayList<>();

    public void addPart(ContentBody part) {
        parts.add(part);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary.getBoundary();
    }

    /** The bytes writeTo writes: each part with its header, then the end boundary. */
    public long getContentLength() {
        long length = boundary.getEndBoundaryBytes().length;
        for (ContentBody part : parts) {
            length += part.getContentLength(boundary);
        }
        return length;
    }

    public void writeTo(OutputStream out) {
        try {
            for (ContentBody part : parts) {
                part.writeTo(out, boundary);
            }
            out.write(boundary.getEndBoundaryBytes());
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
