/*
 * Fetches a supplement's cover image as raw bytes through a BinaryRequest, queued on a new Volley
 * queue in the constructor. It posts the same getPageCover action as PageCoverRequest, but with
 * only the supplement's issue id and no maxDisplayWidth. requestSupplementCover only builds an
 * instance, and the bytes reach responseListener.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.IssueSupplement;

import java.util.HashMap;

public class SupplementCoverRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	
	public SupplementCoverRequest(
		Context ctx,
		final IssueSupplement supplement,
		ResponseCallback responseListener
	){
		
		 this.context = ctx;
		 this.responseListener = responseListener;
		 
		final com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this.context);

		// The progress listener is null, so BinaryRequest.onProgress forwards nothing.
		BinaryRequest request = new BinaryRequest(
			 com.android.volley.Request.Method.POST,
			 Application.API_URL,
	         this.responseListener,
	         null,
	         this.errorListener
		 	);
			 
		request.setParams(new HashMap<String, String>() {{
            put("action", "getPageCover");
            put("issue", supplement.getIssue());
        }});
		 
		requestQueue.add(request);	
	}
	
    public static void requestSupplementCover(Context ctx, IssueSupplement supplement, ResponseCallback responseListener) {
		new SupplementCoverRequest(ctx, supplement, responseListener);
   }
}
