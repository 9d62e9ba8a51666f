/*
 * Builds the opening bytes of one multipart part and keeps them after the first build: the begin
 * boundary, then the content-type and transfer-encoding strings, then a blank line. Subclasses
 * must set headersProvider before the first getHeader call. getHeader builds the bytes lazily, so
 * every later call reuses the cached array.
 */
package com.android.volley.toolbox.multipart;

import com.network.http.util.HttpConstants;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Base for content bodies; builds the part header once and caches it.
 */
abstract class AbstractMultipartBody implements ContentBody {

    private byte[] cachedHeader;
    protected HeadersProvider headersProvider;

    private static void appendAscii(ByteArrayBuffer byteArrayBuffer, String line) {
        appendBytes(byteArrayBuffer, EncodingUtils.getAsciiBytes(line));
    }

    private static void appendBytes(ByteArrayBuffer byteArrayBuffer, byte[] bytes) {
        byteArrayBuffer.append(bytes, 0, bytes.length);
    }

    /**
     * Throws when no provider is set. The append order fixes the layout: begin boundary, content
     * type, line end, transfer encoding, line end, and one more line end that closes the header
     * block.
     */
    private byte[] buildHeader(MultipartBoundary boundary) {
        if (headersProvider == null) {
            throw new RuntimeException("Uninitialized headersProvider");
        }

        /* We add here headers but didn't add headers with
         * Content-Type: multipart/form-data; boundary=Asrf456BGe4h
         */
        final ByteArrayBuffer header = new ByteArrayBuffer(256);
        appendBytes(header, boundary.getBeginBoundaryBytes());
        appendAscii(header, headersProvider.getContentType());
        appendAscii(header, HttpConstants.LINE_END);
        appendAscii(header, headersProvider.getTransferEncoding());
        appendAscii(header, HttpConstants.LINE_END);
        appendAscii(header, HttpConstants.LINE_END);
        return header.toByteArray();
    }

    /**
     * Once the header is cached, the boundary argument of later calls is ignored, so an instance
     * only produces correct bytes for the first boundary it is given.
     */
    protected byte[] getHeader(MultipartBoundary boundary) {
        if (cachedHeader == null) {
            cachedHeader = buildHeader(boundary);
        }
        return cachedHeader;
    }

    protected interface HeadersProvider {
        String getContentType();

        String getTransferEncoding();
    }
}
