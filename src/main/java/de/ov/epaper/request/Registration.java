/*
 * Sends a registration request as a side effect of construction. The constructor copies each form
 * value into a map under the server's field name, passes it through
 * EncryptedPostRequest.encryptParams and adds the request to a new Volley queue. Volley calls the
 * given listener with the response string, or the error listener on failure, so ResponseCallback
 * and ErrorCallback have to be Volley listener types.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class Registration {
    private String tag = getClass().getSimpleName();

    private Context context;
    private ResponseCallback listener;
    private ErrorCallback errorListener;

    public Registration(
            final Context context,
            ResponseCallback listener,
            ErrorCallback errorListener,
            String email,
            String password,
            String passwortWiederholung,
            String anrede,
            String vorname,
            String nachname,
            String geburtstag,
            String unternehmen,
            String strasse,
            String postleitzahl,
            String ort,
            String telefon,
            String iban,
            String bic,
            String kontoinhaber,
            String product
    ) {
        this.context = context;
        this.listener = listener;
        this.errorListener = errorListener;

        // Each registration creates its own request queue from the given context rather than
        // sharing one.
        com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);

        EncryptedPostRequest postRequest = new EncryptedPostRequest(com.android.volley.Request.Method.POST, Application.API_URL, listener, errorListener);

        // The action entry ends up inside the encoded data field with the other values. No
        // loginuser key is put here, so when someone is logged in, encryptParams adds the stored
        // credentials too.
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("action", "doRegister");
            }
        };
        params.put("email", email);
        params.put("pass", password);
        params.put("pass_re", passwortWiederholung);
        params.put("firstname", vorname);
        params.put("lastname", nachname);
        params.put("salutation", anrede);
        params.put("birthday", geburtstag);
        params.put("company", unternehmen);
        params.put("street", strasse);
        params.put("postcode", postleitzahl);
        params.put("city", ort);
        params.put("phone", telefon);
        params.put("iban", iban);
        params.put("bic", bic);
        params.put("account_holder", kontoinhaber);
        params.put("product", product);
        postRequest.encryptParams(params);

        requestQueue.add(postRequest);
    }

}
