/*
 * URL-encodes text with the given charset, falling back to ISO-8859-1 when it is null, and
 * rethrows an unsupported charset as IllegalArgumentException.
 */
package com.android.volley.toolbox.multipart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {
    public static String encode(String content, String encoding) {
        try {
            return URLEncoder.encode(content, encoding != null ? encoding : "ISO-8859-1");
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

}
