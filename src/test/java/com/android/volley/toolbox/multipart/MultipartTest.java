/*
 * Checks the multipart writer end to end. Two text parts are added to a ProgressAwareEntity, the
 * body is written to memory and compared byte for byte with framing built from the boundary that
 * the entity reports. The last progress count must equal the number of bytes written.
 */
package com.android.volley.toolbox.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartTest {

    /** A text part as the package's own bodies are built: header from a HeadersProvider, then the content. */
    static class TextPart extends AbstractMultipartBody {
        private final byte[] content;

        TextPart(String name, String text) {
            content = text.getBytes(StandardCharsets.UTF_8);
            headersProvider = new HeadersProvider() {
                public String getContentType() {
                    return "Content-Disposition: form-data; name=\"" + name + "\"";
                }

                public String getTransferEncoding() {
                    return "Content-Transfer-Encoding: 8bit";
                }
            };
        }

        public long getContentLength(MultipartBoundary boundary) {
            // Header, content and the two bytes of the closing CRLF, matching what writeTo emits:
            // for "Ausgabe" that is the header length plus 7 plus 2.
            return getHeader(boundary).length + content.length + 2;
        }

        public void writeTo(OutputStream out, MultipartBoundary boundary) throws IOException {
            out.write(getHeader(boundary));
            out.write(content);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void progressAwareEntityWritesTheMultipartBodyAndReportsTheBytes() throws Exception {
        ProgressAwareEntity entity = new ProgressAwareEntity();
        entity.addPart(new TextPart("title", "Ausgabe"));
        entity.addPart(new TextPart("issue", "ov-20261216"));
        // An array, so the lambda can store into it; it keeps the last transferred value reported.
        long[] written = {0};
        entity.setProgressListener((transferred, total) -> written[0] = transferred);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        String type = entity.getContentType();
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        String boundary = type.substring(type.indexOf('=') + 1);
        // The boundary is read back from the content type rather than fixed, so only its length
        // range is checked.
        assertTrue(boundary.length() >= 30 && boundary.length() <= 40);
        String part = "Content-Disposition: form-data; name=\"%s\"\r\nContent-Transfer-Encoding: 8bit\r\n\r\n%s\r\n";
        // Each part follows "--", the boundary and a CRLF; the body ends with "--", the boundary,
        // "--" and a CRLF.
        String expected = "--" + boundary + "\r\n" + String.format(part, "title", "Ausgabe")
                + "--" + boundary + "\r\n" + String.format(part, "issue", "ov-20261216")
                + "--" + boundary + "--\r\n";
        assertEquals(expected, out.toString("US-ASCII"));
        // The last progress report must count every byte, headers and boundaries included.
        assertEquals(out.size(), written[0]);
    }
}
