package de.ov.epaper.request;

import android.os.Build;

import com.a.b.c_2;

import de.ov.epaper.Application;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.toast.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * POST returning raw bytes. Params are encoded into one "data" form field, as in ApiCall.
 */
public class BinaryRequest extends com.a.b.h<byte[]> implements com.a.b.j.c {

	String tag = this.getClass().getSimpleName();
	private boolean progressStarted = false;
	com.a.b.j.b<byte[]> responseListener;
	private com.a.b.j.c progressListener;
	Map<String, String> params = new HashMap<String, String>();

	public BinaryRequest(int method, String url,
			com.a.b.j.b<byte[]> responseListener, com.a.b.j.c progressListener,
			com.a.b.j.a_2 errorListener) {

		super(method, url, errorListener);
		
		this.responseListener = responseListener;
		this.progressListener = progressListener;
		
		a(new c_2(5000,
				0,
				1.0F));				
	}
	
	@Override
    protected com.a.b.j<byte[]> a(com.a.b.g response) {
		if (response.b.length > 10000) 
			a(false);
        return com.a.b.j.a(response.b, com.a.b.e.d.a(response));
    }
	
	@Override
	public void a(long transferredValue, long totalValue) {

		if (this.progressListener != null) {

			// The first progress report is swallowed, and only later ones reach the listener.
			if (progressStarted)
				this.progressListener.a(transferredValue, totalValue);

			progressStarted = true;
		}
	}

	public void setParams(Map<String, String> params) {
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String _key = entry.getKey();
			String _value = entry.getValue();
			this.params.put(_key, _value);
		}
		
    	this.params.put("apikey", Application.CLIENT_ID);
    	this.params.put("deviceid", Build.SERIAL);
    	
		if (LoginManager.getInstance(Application.getContext()).isLoggedIn()) {
			this.params.put("loginuser", LoginManager.getInstance(Application.getContext()).getUsername());
			this.params.put("loginpass", LoginManager.getInstance(Application.getContext()).getPassword());
		}		
		
		String paramstring = ParamEncoder.encode(ParamEncoder.toParamString(this.params));
		this.params.clear();		
		// From here on params holds only "data", and m() returns it as the form fields.
		this.params.put("data", paramstring);		
	}

	@Override
	protected void a(byte[] response) {
		this.responseListener.onResponse(response);
	}
	
	@Override
	public void f() {
				
		super.f();
		
		// The listener is cleared after super.f(), so no progress reaches it once f has run.
		this.progressListener = null;
	}
	
	@Override
	protected java.util.Map<String, String> m() {
		return this.params;
	}
	
	@Override
	public java.util.Map<String, String> h ()  {
        return new HashMap<String, String>();
    }
}
