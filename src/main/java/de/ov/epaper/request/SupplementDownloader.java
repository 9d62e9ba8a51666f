/*
 * Downloads a supplement's PDF through an ApiCall and writes it as an encrypted file under the
 * supplement's issue directory. It then marks and saves the supplement as downloaded and opens it
 * in the preview adapter. download must run before cancel, which relies on the ApiCall and the
 * Volley queue made there. The downloading flag links the steps: download sets it, success and
 * cancel clear it, and downloadFailed reports only while it is still set, so a cancelled download
 * shows no failure toast. The context is cast to Activity to reach the UI thread.
 */
package de.ov.epaper.request;

import android.app.Activity;
import android.content.Context;

import com.artifex.mupdflib.MuPDFSupplementPreviewAdapter;
import com.squareup.okhttp.Response;
import com.facebook.crypto.exception.CryptoInitializationException;

import de.ov.epaper.Application;
import de.ov.epaper.R;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.helpers.SupplementManager;
import de.ov.epaper.listeners.ResultCallback;
import de.ov.epaper.listeners.StringCallback;
import de.ov.epaper.models.IssueSupplement;
import de.ov.epaper.toast.EncryptedFileWriter;
import de.ov.epaper.toast.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SupplementDownloader {

	private String tag = this.getClass().getSimpleName();
	private boolean downloading;
	private ApiCall apiCall;
	/**
	 * Used only when it is a MuPDFSupplementPreviewAdapter; any other object is ignored.
	 */
	private Object viewAdapter;
	private ProgressCallback progressCallback;
	private Context context;
	private final IssueSupplement supplement;
	/**
	 * Created in download and used only by cancel.
	 */
	private com.android.volley.RequestQueue requestQueue;
	
	public SupplementDownloader(Context context, IssueSupplement supplement, Object viewAdapter) {
		this.context = context;
		this.viewAdapter = viewAdapter;		
		this.supplement = supplement;
	}
	
	public interface ProgressCallback {
		public void onProgress(float progress);
	}
	
    public void setProgressCallback(ProgressCallback progressCallback) {    	
    	this.progressCallback = progressCallback;    
    } 
    
	public boolean isDownloading() {
		return downloading;
	}    
	
	public void download () { 
		
		this.downloading = true;		
		requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this.context);
		
		apiCall = new ApiCall(	 
			 com.android.volley.Request.Method.POST,
			 Application.API_URL,
			 new ResultCallback() {
					@Override
					public void onResult(Response result) {
						try {
							// When the body's content length is not positive, nothing is written, the
							// supplement stays not downloaded and the download has failed.
							if(result.body().contentLength() > 0) { 
								File pdfFile = IssueManager.getIssueFile(
									context,
									supplement.getIssue() + "/full.pdf"
								);
								
								EncryptedFileWriter.writeEncryptedFile(
									context,
									pdfFile.getAbsolutePath(),
									result
								);
								
								// Once the supplement is saved as downloaded, cancel returns early
								// for it and deletes nothing.
								supplement.setDownloaded(true);
								supplement.save();
								// Cleared on the callback thread before the UI work, so
								// isDownloading is already false when openPdf runs.
								downloading = false;
								
	                         	((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										openPdf();
										if(viewAdapter instanceof MuPDFSupplementPreviewAdapter)
											((MuPDFSupplementPreviewAdapter)viewAdapter).notifyDataSetChanged();	
									}
								});
							} else {
								downloadFailed();
							}
						} catch (CryptoInitializationException e) {
							e.printStackTrace();
							downloadFailed();
						} catch (IOException e) {
							e.printStackTrace();
							downloadFailed();
						}						
					}
			},
			
			new ApiCall.ProgressListener() {
					@Override
					public void onProgress(
							long bytesRead,
							long numBytes,
							boolean flag) {
						// Reports the fraction of the known length: 300000 of 1200000 bytes gives
						// 0.25. Reports whose length is unknown, given as -1, are dropped.
						if (progressCallback != null && numBytes > 0)
							progressCallback.onProgress((float) bytesRead / numBytes);						
					}
			},
			
			new StringCallback() {
			   @Override
			   public void onString(String response) {
				   // A failed request or a non-success response ends the download in the same way
				   // as a failed write.
				   downloadFailed();
			   }
			}
		);

        apiCall.setParams(	
			new HashMap<String, String>() {{
				put("action", "getPDF");
				put("issue", supplement.getIssue());
			}});
		apiCall.execute();
	}
	
	/**
	 * Clears the flag and tells the user. A cancelled download has cleared the flag already and is
	 * not reported.
	 */
	private void downloadFailed() {
		if (!downloading)
			return;

		downloading = false;
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				ToastHelper.makeToastWithImage(context, context.getString(R.string.download_failed), null).show();
			}
		});
	}

	public void cancel() {
		
		if (supplement.isDownloaded())
			return;
		
		// The flag is cleared first, so downloadFailed ignores any failure callback that arrives
		// later.
		this.downloading = false;

		// Throws if download has not run, since apiCall is null then. ApiCall stops the network
		// call only 500 ms later.
		apiCall.cancel();
		// cancel every request in the queue
		requestQueue.cancelAll(new com.android.volley.RequestQueue.RequestFilter(){
            @Override
            public boolean apply(com.android.volley.Request<?> request){
                return  true;
            }
        });

		apiCall = null;
		setProgressCallback(null);
		SupplementManager.deleteSupplement(this.context, supplement);
	}
	
	public void openPdf() {
		if(viewAdapter instanceof MuPDFSupplementPreviewAdapter) {
			((MuPDFSupplementPreviewAdapter)viewAdapter).openPdf(supplement);
		} 
	}
}
