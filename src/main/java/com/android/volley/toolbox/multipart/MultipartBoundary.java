/*
 * Holds a multipart boundary string and its delimiter lines, pre-encoded as ASCII bytes, and
 * generates a random boundary when none is given.
 */
package com.android.volley.toolbox.multipart;

import android.text.TextUtils;

import java.util.Random;

import org.apache.http.util.EncodingUtils;

class MultipartBoundary {

    private final static char[] boundaryChars =
        "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final byte[] beginBoundaryBytes;
    private final byte[] endBoundaryBytes;
    private final String boundary;

    /**
     * A null or empty argument triggers generation. A boundary "abc" gives begin bytes "--abc\r\n"
     * and end bytes "--abc--\r\n".
     */
    MultipartBoundary(String boundary) {
        if (TextUtils.isEmpty(boundary)) {
            boundary = generateBoundary();
        }

        this.boundary = boundary;

        final String beginBoundaryString = "--" + boundary + "\r\n";
        final String endBoundaryString = "--" + boundary + "--\r\n";
        beginBoundaryBytes = EncodingUtils.getAsciiBytes(beginBoundaryString);
        endBoundaryBytes = EncodingUtils.getAsciiBytes(endBoundaryString);
    }

    private static String generateBoundary() {
        final Random rand = new Random();
        // nextInt(11) yields 0 through 10 before the offset. Each character is then drawn
        // uniformly from the 64-symbol table above, using a new Random created on every call.
        final int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        final StringBuilder buffer = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            buffer.append(boundaryChars[rand.nextInt(boundaryChars.length)]);
        }
        return buffer.toString();
    }

    String getBoundary() {
        return boundary;
    }

    byte[] getBeginBoundaryBytes() {
        return beginBoundaryBytes;
    }

    byte[] getEndBoundaryBytes() {
        return endBoundaryBytes;
    }

}
