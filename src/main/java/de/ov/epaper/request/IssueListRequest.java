/*
 * Asks the API for the issue list, or for the list of one date when a date is given, through an
 * EncryptedPostRequest on a new Volley queue. The constructor sends the request, requestIssueList
 * only creates an instance, and results come back through the callbacks.
 */
package de.ov.epaper.request;

import android.content.Context;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.toast.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IssueListRequest {
	
	private ResponseCallback responseListener;
    private ErrorCallback errorListener;
    private String tag = getClass().getSimpleName();
	private Context context;	
	
	public IssueListRequest(
		Context ctx,
		final Date date,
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
		 
		 Map<String, String> params;
		 params = new HashMap<String, String>() {{
	            put("action", "getIssueList");
	     }};
		 
		 // A non-null date replaces the whole map. The request then carries getIssueListByDate and
		 // the date as a four-digit year, month and day joined by hyphens, and no plain
		 // getIssueList action.
		 if (date != null) {
			 params = new HashMap<String, String>() {{
		        	put("action", "getIssueListByDate");
		        	put("date", DateFormatUtils.formatDate(date, "yyyy-MM-dd"));
				 }};
		 }

		 request.encryptParams(params);	  
		 requestQueue.add(request);	
		 
	}
	 
    public static void requestIssueList(Context ctx, Date date, ResponseCallback responseListener, ErrorCallback errorListener) {
		new IssueListRequest(ctx, date, responseListener, errorListener);
   }
}
