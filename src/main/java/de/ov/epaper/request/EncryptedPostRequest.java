package de.ov.epaper.request;

import android.os.Build;

import com.a.b.c_2;

import de.ov.epaper.Application;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.toast.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

public class EncryptedPostRequest extends com.a.b.d.b {
    String tag = getClass().getSimpleName();
    Map<String, String> params = new HashMap<>();
    com.a.b.j.b<String> listener;

    public EncryptedPostRequest(int method, String url, com.a.b.j.b<String> listener, com.a.b.j.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.listener = listener;
        a(new c_2(5000, 0, 1.0f));
    }

    @Override
    public com.a.b.h<?> a(com.a.b.l response) {
        return super.a(response);
    }

    protected void encryptParams(Map<String, String> arg0) {
        for (Map.Entry<String, String> entry : arg0.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            params.put(key, value);
        }

        params.put("apikey", Application.CLIENT_ID);
        params.put("deviceid", Build.SERIAL);

        if (LoginManager.getInstance(Application.getContext()).isLoggedIn()) {
            params.put("loginuser", LoginManager.getInstance(Application.getContext()).getUsername());
            params.put("loginpass", LoginManager.getInstance(Application.getContext()).getPassword());
        }
        String encodedParams = ParamEncoder.encode(ParamEncoder.serialize(params));

        // only the encoded payload is sent
        params.clear();
        params.put("data", encodedParams);

    }

    @Override
    protected Map<String, String> m() {
        return params;
    }
}
