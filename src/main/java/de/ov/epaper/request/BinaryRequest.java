/*
 * A Volley request that fetches raw bytes and packs its parameters as ApiCall does: setParams
 * collapses the fields into one encoded "data" entry, which getParams hands to Volley as the POST
 * form. Responses arrive as the unparsed byte array, and bodies over 10000 bytes are marked not to
 * be cached. Progress reports go to the optional listener, except the first one.
 */
package de.ov.epaper.request;

import android.os.Build;

import com.android.volley.DefaultRetryPolicy;

import de.ov.epaper.Application;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.toast.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

public class BinaryRequest extends com.android.volley.Request<byte[]> implements com.network.http.Transfer.ProgressListener {

	String tag = this.getClass().getSimpleName();
	private boolean progressStarted = false;
	com.android.volley.Response.Listener<byte[]> responseListener;
	private com.network.http.Transfer.ProgressListener progressListener;
	Map<String, String> params = new HashMap<String, String>();

	public BinaryRequest(int method, String url,
			com.android.volley.Response.Listener<byte[]> responseListener, com.network.http.Transfer.ProgressListener progressListener,
			com.android.volley.Response.ErrorListener errorListener) {

		super(method, url, errorListener);
		
		this.responseListener = responseListener;
		this.progressListener = progressListener;
		
		// Sets a 5000 ms initial timeout and keeps Volley's default retry count and backoff
		// multiplier.
		setRetryPolicy(new DefaultRetryPolicy(5000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));				
	}
	
	@Override
    protected com.android.volley.Response<byte[]> parseNetworkResponse(com.android.volley.NetworkResponse response) {
		// For example, a 250000-byte cover is not cached, while a 6000-byte one keeps the default
		// caching.
		if (response.data.length > 10000) 
			setShouldCache(false);
        return com.android.volley.Response.success(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }
	
	@Override
	public void onProgress(long transferredValue, long totalValue) {

		if (this.progressListener != null) {

			// The first call only sets the flag. For example, the reports (0,100), (40,100) and
			// (100,100) reach the listener as the last two only.
			if (progressStarted)
				this.progressListener.onProgress(transferredValue, totalValue);

			progressStarted = true;
		}
	}

	public void setParams(Map<String, String> params) {
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			this.params.put(entry.getKey(), entry.getValue());
		}
		
    	this.params.put("apikey", Application.CLIENT_ID);
    	this.params.put("deviceid", Build.SERIAL);
    	
		if (LoginManager.getInstance(Application.getContext()).isLoggedIn()) {
			this.params.put("loginuser", LoginManager.getInstance(Application.getContext()).getUsername());
			this.params.put("loginpass", LoginManager.getInstance(Application.getContext()).getPassword());
		}		
		
		String paramstring = ParamEncoder.encode(ParamEncoder.toParamString(this.params));
		this.params.clear();		
		// From here on params holds only "data", and getParams() returns it as the form fields.
		this.params.put("data", paramstring);		
	}

	@Override
	protected void deliverResponse(byte[] response) {
		// For queues made by Volley.newRequestQueue, Volley calls this on the main thread.
		this.responseListener.onResponse(response);
	}
	
	@Override
	public void cancel() {
				
		super.cancel();
		
		// The listener is cleared after super.cancel(), so no progress reaches it once cancel has run.
		this.progressListener = null;
	}
	
	@Override
	protected java.util.Map<String, String> getParams() {
		return this.params;
	}
	
	@Override
	public java.util.Map<String, String> getHeaders ()  {
        // Returns a new empty map each time, so no headers are added beyond Volley's own.
        return new HashMap<String, String>();
    }
}
