/*
 * Sends a checkLogin action for credentials that the caller supplies, not the stored ones, as an
 * EncryptedPostRequest on a new Volley queue. All the work happens in the constructor; checkLogin
 * only builds an instance and drops it, and the outcome reaches only the two callbacks.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;

import java.util.HashMap;

public class CheckLoginRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	
	public CheckLoginRequest(
		Context ctx,
		final String username,
		final String password,
		ResponseCallback responseListener,
		ErrorCallback errorListener
	){
		
		 this.context = ctx;
		 this.responseListener = responseListener;
		 this.errorListener = errorListener;
		 
		 // Each call makes and starts its own request queue.
		 com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this.context);

		 EncryptedPostRequest request = new EncryptedPostRequest(
			 com.android.volley.Request.Method.POST,
			 Application.API_URL,
	         this.responseListener,
	         this.errorListener
		 	);
	
		 request.encryptParams(
	    	new HashMap<String, String>() {{
	    		put("action", "checkLogin");
	    		// The given username and password go into the fields as passed, without trimming
	    		// or escaping.
	    		put("loginuser", username);
	    		put("loginpass", password);
	        }});
		 
		 requestQueue.add(request);		
	}
	 
    public static void checkLogin(Context ctx, String username, String password, ResponseCallback responseListener, ErrorCallback errorListener) {
		new CheckLoginRequest(ctx, username, password, responseListener, errorListener);
   }
}
