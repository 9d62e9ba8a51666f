package de.ov.epaper.toast;

import com.android.volley.toolbox.multipart.UrlEncoder;

import de.ov.epaper.Application;

import java.util.Map;

/**
 * Turns request params into the one encrypted "data" field every API request carries.
 */
public class ParamEncoder {

    /** "key=value&..." with keys and values URL-encoded as UTF-8; a null value is sent empty. */
    public static String toParamString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            builder.append(UrlEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(UrlEncoder.encode(value, "UTF-8"));
        }
        return builder.toString();
    }

    /** Base64 of AES-CBC (zero IV) keyed by the SHA-256 of CLIENT_SECRET. */
    public static String encode(String paramString) {
        try {
            return new AesCipher(Application.CLIENT_SECRET).encrypt(paramString);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the request params", e);
        }
    }
}
