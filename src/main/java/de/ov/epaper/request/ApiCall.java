/*
 * Sends one POST through OkHttp and reports progress while the response body is read. Callers
 * construct it with the listeners and call setParams, which packs the caller's fields, the API
 * key, the device serial and any stored login into one encoded "data" form field. They then call
 * execute, which queues the request asynchronously. A network interceptor swaps the response body
 * for a ProgressBody, so progressListener hears of each read that responseListener makes on the
 * body. cancel stops the call 500 ms later, matched by the token that execute creates.
 */
package de.ov.epaper.request;

import android.os.Build;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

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

public class ApiCall {
	
	StringCallback errorListener;
	ResultCallback responseListener;
	ProgressListener progressListener;
	
	String tag = this.getClass().getSimpleName();
	String url;
	Map<String, String> params = new HashMap<String, String>();
	RequestBody requestBody;	
	private boolean started = false;
	/**
	 * A fresh object on each execute, used as the request tag so that client.cancel(token) finds
	 * this call.
	 */
	Object token = null;

	private com.squareup.okhttp.Call call = null;

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	interface ProgressListener {
		void onProgress(long bytesRead, long contentLength, boolean done);
	}

	private final OkHttpClient client = new OkHttpClient();
		
	// Wraps a response body and reports the bytes read so far to the listener
	private static class ProgressBody extends ResponseBody {

		/**
		 * Built once, so repeated source() calls share one wrapped stream and one running byte
		 * total.
		 */
		private okio.BufferedSource bufferedSource;

		private final ResponseBody body;
		private final ProgressListener listener;

		public ProgressBody(final ResponseBody body, final ProgressListener listener) {
			this.body = body;
			this.listener = listener;
		}

		private okio.Source wrapSource(okio.Source source) {
			return new okio.ForwardingSource(source) {
				long totalBytesRead = 0L;

				@Override
				public long read(okio.Buffer sink, long byteCount)
						throws IOException {
					final long bytesRead = super.read(sink, byteCount);
					// A read of -1 marks the end of the stream and adds nothing. For example,
					// reads of 8192, then 4000, then -1 report totals of 8192, 12192 and 12192,
					// with done set only on the last.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					// contentLength is -1 when the server gives no length, and the listeners in
					// SupplementDownloader skip such reports.
					listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			};
		}

		@Override
		public long contentLength() throws IOException {
			return body.contentLength();
		}

		@Override
		public com.squareup.okhttp.MediaType contentType() {
			return body.contentType();
		}

		@Override
		public okio.BufferedSource source() throws IOException {
			if (bufferedSource == null)
				bufferedSource = okio.Okio.buffer(wrapSource(
						body.source()));

			return bufferedSource;
		}
	}
	
	public void execute(){
		
		token = new Object();

		Request request = new Request.Builder()
				.tag(token)
				.url(url)
				.post(requestBody)
				.build();

		// As a network interceptor it wraps the body as received from the server, before the
		// callback sees it.
		client.networkInterceptors().add(
				new Interceptor() {
					@Override
					public Response intercept(Interceptor.Chain chain) throws IOException {
						Response originalResponse = chain.proceed(chain.request());
						return originalResponse
								.newBuilder()
								.body(new ProgressBody(originalResponse.body(),
										progressListener)).build();
					}
				});

		call = client.newCall(request);

		// enqueue returns at once, and both callbacks run on an OkHttp worker thread, not the main
		// thread.
		call.enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				System.out.println(e.getMessage());
				errorListener.onString(e.getMessage());
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// A non-success response is never passed to responseListener; errorListener gets it.
				if (!response.isSuccessful()) {
					errorListener.onString("Unexpected code " + response);
					return;
				}

				// The body is still unread at this point, so progress is reported as the listener
				// reads it.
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
	
	/**
	 * setParams must run before execute, which posts the requestBody built here. Caller entries
	 * named apikey, deviceid, loginuser or loginpass are overwritten.
	 */
	public void setParams (Map<String, String> params) {
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			this.params.put(entry.getKey(), entry.getValue());
		}
		
    	this.params.put("apikey", Application.CLIENT_ID);
    	this.params.put("deviceid", Build.SERIAL);
    	
		if (LoginManager.getInstance(Application.getContext()).isLoggedIn()) {
			this.params.put("loginuser", LoginManager.getInstance(Application.getContext()).getUsername());
			this.params.put("loginpass", LoginManager.getInstance(Application.getContext()).getPassword());
		}		
		// The whole map becomes one string for the "data" field. Clearing the map afterwards means
		// a second setParams starts from its own map only.
		String paramstring = ParamEncoder.encode(ParamEncoder.toParamString(this.params));
		this.params.clear();
		
		FormEncodingBuilder formbuilder = new FormEncodingBuilder();
		formbuilder.add("data", paramstring);
		
		requestBody = formbuilder.build();	
	}

	public void cancel() {
		// Runs 500 ms later on the scheduler thread, and progressListener is cleared only then.
		// Requires execute to have set call. The scheduler's thread ends after that run.
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {

				call.cancel();
				client.cancel(token);
				progressListener = null;
			}
		}, 500, TimeUnit.MILLISECONDS);
		// After shutdown the delayed task still runs, but the scheduler accepts no new tasks, so a
		// second cancel on the same instance is rejected.
		scheduler.shutdown();
	}
}
