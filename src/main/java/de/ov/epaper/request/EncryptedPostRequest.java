/*
 * Builds a Volley string request whose form body carries one field holding the caller's parameters
 * plus client, device and login fields, all encoded together by ParamEncoder. The caller creates
 * the request, hands its fields to encryptParams, then queues it; Volley later reads the body
 * through getParams, which returns the shared params map. encryptParams must therefore run before
 * the request is added to a queue, or the map is still empty and no fields are sent.
 */
package de.ov.epaper.request;

import android.os.Build;

import com.android.volley.DefaultRetryPolicy;

import de.ov.epaper.Application;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.toast.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

public class EncryptedPostRequest extends com.android.volley.toolbox.StringRequest {
    String tag = getClass().getSimpleName();
    Map<String, String> params = new HashMap<>();
    com.android.volley.Response.Listener<String> listener;

    /**
     * Sets a 5000 ms socket timeout with Volley's default retry count and backoff multiplier.
     */
    public EncryptedPostRequest(int method, String url, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.listener = listener;
        setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public com.android.volley.Request<?> setRetryPolicy(com.android.volley.RetryPolicy retryPolicy) {
        return super.setRetryPolicy(retryPolicy);
    }

    /**
     * Call once per request: a second call finds the earlier data entry still in params and
     * encodes it along with the new fields.
     */
    protected void encryptParams(Map<String, String> givenParams) {
        for (Map.Entry<String, String> entry : givenParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            params.put(key, value);
        }

        params.put("apikey", Application.CLIENT_ID);
        params.put("deviceid", Build.SERIAL);

        // Credentials the caller gives (a login check) are sent as given, not the stored ones.
        if (!givenParams.containsKey("loginuser") && LoginManager.getInstance(Application.getContext()).isLoggedIn()) {
            params.put("loginuser", LoginManager.getInstance(Application.getContext()).getUsername());
            params.put("loginpass", LoginManager.getInstance(Application.getContext()).getPassword());
        }
        String encodedParams = ParamEncoder.encode(ParamEncoder.toParamString(params));

        // only the encoded payload is sent
        params.clear();
        params.put("data", encodedParams);

    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
