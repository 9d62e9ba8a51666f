/*
 * Callback handed an OkHttp Response, not a Volley one, through onResult.
 */
package de.ov.epaper.listeners;

import com.squareup.okhttp.Response;

public interface ResultCallback {
    public void onResult(Response response);
}
