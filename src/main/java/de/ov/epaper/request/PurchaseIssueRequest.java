/*
 * Sends a purchaseIssue action with the issue's id and the price string, through an
 * EncryptedPostRequest on a Volley queue created for it. The whole request is built and queued in
 * the constructor, and the server's answer reaches only the callbacks.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;

import java.util.HashMap;

public class PurchaseIssueRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	
	public PurchaseIssueRequest(
		Context ctx,
		final Issue issue,
		final String price,
		ResponseCallback responseListener,
		ErrorCallback errorListener
	){
		
	 this.context = ctx;
	 this.responseListener = responseListener;
	 this.errorListener = errorListener;
	 
	 com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this.context);
	 EncryptedPostRequest request = new EncryptedPostRequest(
		 com.android.volley.Request.Method.POST,
		 Application.API_URL,
         this.responseListener,
         this.errorListener
	 	);
	
	 request.encryptParams(
    	new HashMap<String, String>() {{
    		put("action", "purchaseIssue");
    		put("issue", issue.getIssue());
    		// The price is sent as the caller's string, unparsed and unchecked.
    		put("price", price);
        }});
	 
	 requestQueue.add(request);		
	}
}
