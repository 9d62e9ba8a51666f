/*
 * Downloads an issue's cover image as raw bytes through a BinaryRequest, asking for a size fitted
 * to the device's longer screen edge. Extra-large screens ask for getPageCoverLarge instead of
 * getPageCover. The constructor sends the request on a new Volley queue, requestPageCover only
 * creates an instance, and the bytes reach responseListener.
 */
package de.ov.epaper.request;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;

import java.util.HashMap;
import java.util.Map;

public class PageCoverRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	 
	public PageCoverRequest(
		final Context ctx,
		final Issue issue,
		ResponseCallback responseListener		
	){
		
		 this.context = ctx;
		 this.responseListener = responseListener;
		 
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		mgr.getDefaultDisplay().getMetrics(metrics);
		
		// The longer edge is used so the value does not change with orientation. For example, a
		// 1080 x 1920 display sends 1920 in both portrait and landscape.
		final int maxDisplayWidth = Math.max (metrics.widthPixels, metrics.heightPixels);
		final com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this.context);

		// The progress listener is null, so BinaryRequest.onProgress forwards nothing.
		BinaryRequest request = new BinaryRequest(
			 com.android.volley.Request.Method.POST,
			 Application.API_URL,
	         this.responseListener,
	         null,
	         this.errorListener
		 	);
		 
		Map<String, String> pageCoverParams = new HashMap<String, String>() {{
            put("action", "getPageCover");	
            put("issue", issue.getIssue());
            put("maxDisplayWidth", String.valueOf(maxDisplayWidth));	
        }};
		 
        // Overwrites only the action key; issue and maxDisplayWidth stay as set above.
        if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	pageCoverParams.put("action", "getPageCoverLarge");
        }

		request.setParams(pageCoverParams);	
		requestQueue.add(request);	
	}
	
    public static void requestPageCover(Context ctx, Issue issue, ResponseCallback responseListener) {
		new PageCoverRequest(ctx, issue, responseListener);
   }
}
