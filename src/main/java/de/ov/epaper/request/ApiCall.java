package de.ov.epaper.request;

import android.os.Build;

import com.f.a.o;
import com.f.a.s;
import com.f.a.u;
import com.f.a.w;
import com.f.a.x;
import com.f.a.y;
import com.f.a.z;

import de.ov.epaper.Application;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.listeners.ResultCallback;
import de.ov.epaper.listeners.StringCallback;
import de.ov.epaper.toast.ParamEncoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One POST of a single form field. setParams must run before execute, since it builds requestBody.
 */
public class ApiCall {
	
	StringCallback errorListener;
	ResultCallback responseListener;
	ProgressListener progressListener;
	
	String tag = this.getClass().getSimpleName();
	String url;
	Map<String, String> params = new HashMap<String, String>();
	x requestBody;	
	private boolean started = false;
	Object token = null;

	private com.f.a.e call = null;

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	interface ProgressListener {
		void onProgress(long bytesRead, long contentLength, boolean done);
	}

	private final u client = new u();
		
	// Wraps a response body and reports the bytes read so far to the listener
	private static class ProgressBody extends z {

		private a.e bufferedSource;

		private final z body;
		private final ProgressListener listener;

		public ProgressBody(final z body, final ProgressListener listener) {
			this.body = body;
			this.listener = listener;
		}

		private a.s wrapSource(a.s source) {
			return new a.h(source) {
				// The total spans all reads. The end-of-stream read returns -1, adds nothing and
				// reports done as true.
				long totalBytesRead = 0L;

				@Override
				public long a(a.c sink, long byteCount)
						throws EOFException, InterruptedIOException, ProtocolException {
					final long bytesRead = super.a(sink, byteCount);
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					listener.onProgress(totalBytesRead, body.a(), bytesRead == -1);
					return bytesRead;
				}
			};
		}

		@Override
		public long a() {
			return body.a();
		}

		@Override
		public a.e c() {
			// The source is wrapped once and cached, so repeated calls share one source and one
			// running total.
			if (bufferedSource == null)
				bufferedSource = a.l.a(wrapSource(
						body.c()));

			return bufferedSource;
		}
	}
	
	public void execute(){
		
		token = new Object();

		w request = new w.a_2()
				.a(token)
				.a(url)
				.a(requestBody)
				.a();

		// A second execute on the same instance adds a second interceptor to the same client.
		client.v().add(
				new s() {
					@Override
					public y a(s.a_2 chain) throws IOException {
						// Swaps in a ProgressBody so that reading the body in responseListener
						// drives progressListener.
						y originalResponse = chain.a(chain.a());
						return originalResponse
								.h()
								.a(new ProgressBody(originalResponse.g(),
										progressListener)).a();
					}
				});

		call = client.a(request);

		call.a(new com.f.a.f() {
			@Override
			public void a(w request, IOException e) {
				System.out.println(e.getMessage());
				errorListener.onString(e.getMessage());
			}

			@Override
			public void a(y response) throws IOException {
				// A non-success response is never passed to responseListener.
				if (!response.d()) {
					throw new IOException("Unexpected code " + response);
				}

				responseListener.onResult(response);
			}
		});		
	}


	public ApiCall(int method, String url,
			ResultCallback responseListener,
			ProgressListener progressListener, StringCallback errorListener) {
		
		this.url = url;		
		this.responseListener = responseListener;
		this.progressListener = progressListener;
		this.errorListener = errorListener;
		
	}
	
	public void setParams (Map<String, String> params) {
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String _key = entry.getKey();
			String _value = entry.getValue();
			this.params.put(_key, _value);
		}
		
    	// These keys are added after the caller's params, so they replace any caller entries with
    	// the same names.
    	this.params.put("apikey", Application.CLIENT_ID);
    	this.params.put("deviceid", Build.SERIAL);
    	
		if (LoginManager.getInstance(Application.getContext()).isLoggedIn()) {
			this.params.put("loginuser", LoginManager.getInstance(Application.getContext()).getUsername());
			this.params.put("loginpass", LoginManager.getInstance(Application.getContext()).getPassword());
		}		
		// All params travel as one encoded "data" field. The map is cleared, so only requestBody
		// carries them.
		String paramstring = ParamEncoder.encode(ParamEncoder.toParamString(this.params));
		this.params.clear();
		
		o formbuilder = new o();
		formbuilder.a("data", paramstring);
		
		requestBody = formbuilder.a();	
	}

	public void cancel() {
		// Runs 500 ms later on the scheduler thread, and progressListener is cleared only then.
		// Requires execute to have set call.
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {

				call.b();
				client.a(token);
				progressListener = null;
			}
		}, 500, TimeUnit.MILLISECONDS);
	}
}
