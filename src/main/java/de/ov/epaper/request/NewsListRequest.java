/*
 * Fetches the news list by posting only the getNewsList action, as an EncryptedPostRequest on a
 * Volley queue created for this one request. The sending happens in the constructor;
 * requestNewsList builds an instance and discards it, and the callbacks receive the result.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;

import java.util.HashMap;

public class NewsListRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	
	public NewsListRequest(
		Context ctx,
		ResponseCallback responseListener,
		ErrorCallback errorListener
	){
		
		this.context = ctx;
		this.responseListener = responseListener;
		this.errorListener = errorListener;
		
		com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this.context);
		EncryptedPostRequest getNewsRequest = new EncryptedPostRequest(
			com.android.volley.Request.Method.POST,
			Application.API_URL,
			this.responseListener,
			this.errorListener
		);
		
        getNewsRequest.encryptParams(
    		new HashMap<String, String>() {{
    			// The action is the only field passed to encryptParams.
    			put("action", "getNewsList");
    	    }});
		 
        requestQueue.add(getNewsRequest);
	}
	 
    public static void requestNewsList(Context ctx, ResponseCallback responseListener, ErrorCallback errorListener) {
		new NewsListRequest(ctx, responseListener, errorListener);
    }
}
