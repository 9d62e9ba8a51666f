/*
 * Requests the supplement list for one issue by posting getIssueSupplementList with the issue's
 * id, through an EncryptedPostRequest on a newly made Volley queue. The constructor does the
 * sending and requestSupplementList only creates an instance; replies and errors reach the
 * callbacks.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;

import java.util.HashMap;

public class IssueSupplementListRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	
	public IssueSupplementListRequest(
		Context ctx,
		final Issue issue,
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
        		put("action", "getIssueSupplementList");
        		// issue.getIssue() runs while the map is built, so a null issue throws here,
        		// before anything is queued.
        		put("issue", issue.getIssue());
            }}
        );
		 
        // The queue is created for this one request and is not kept after the constructor.
        requestQueue.add(request);	
	}
	 
    public static void requestSupplementList(Context ctx, Issue issue, ResponseCallback responseListener, ErrorCallback errorListener) {
		new IssueSupplementListRequest(ctx, issue, responseListener, errorListener);
   }
}
