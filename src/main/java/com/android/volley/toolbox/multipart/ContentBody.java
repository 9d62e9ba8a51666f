package com.android.volley.toolbox.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ContentBody that can be included in multipart entity
 */
public interface ContentBody {

    /**
     * Returns the length of the content.
     *
     * @param boundary Boundary used in multipart entity
     * @return Length of content
     */
    long getContentLength(MultipartBoundary boundary);

    /**
     * Writes content to the given output stream.
     *
     * @param out      Output stream to write data to
     * @param boundary Boundary used in multipart entity
     * @throws IOException If an I/O error occurs while writing the content
     */
    void writeTo(OutputStream out, MultipartBoundary boundary) throws IOException;
}
