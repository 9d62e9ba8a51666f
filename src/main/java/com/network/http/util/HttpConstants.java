/*
 * Holds the CRLF line terminator that HTTP and multipart framing use.
 */
package com.network.http.util;

public class HttpConstants {

    public static final String LINE_END = "\r\n";
}
