package de.ov.epaper.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.squareup.okhttp.Response;

import de.ov.epaper.Application;
import de.ov.epaper.R;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.listeners.FloatCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.listeners.ResultCallback;
import de.ov.epaper.listeners.StringCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.toast.EncryptedFileWriter;
import de.ov.epaper.toast.ToastHelper;

import java.io.File;
import java.util.HashMap;

/**
 * Downloads an issue PDF through ApiCall and writes it encrypted to "<issue>/full.pdf".
 */
public class IssueDownloader {

	private String tag = this.getClass().getSimpleName();
	private Issue issue;
	private boolean downloading;
	private FloatCallback progressListener;
	private ApiCall apiCall;
	private Object token;
	private Context context;	
	
	public IssueDownloader(Context ctx, Issue issue, Object token) {
		this.context = ctx;
		this.token = token;
		this.issue = issue;
	}
	
    public void setProgressListener(final FloatCallback progressListener) {
    	this.progressListener = progressListener;    
    }
	
	public void download (final ResponseCallback responseListener) { 
		
		this.downloading = true;
		
		apiCall = new ApiCall(
			 com.android.volley.Request.Method.POST,
			 Application.API_URL,
			 new ResultCallback() {
					@Override
					public void onResult(Response result) {
						
						try {
							File pdfFile = IssueManager.getIssueFile(context, issue.getIssue() + "/full.pdf");
							// The write runs on the network callback thread. Only the success
							// notice is posted to the main thread; a failure ends the download
							// without calling responseListener.
							EncryptedFileWriter.writeEncryptedFile(context, pdfFile.getAbsolutePath(), result);

							new Handler(Looper.getMainLooper()).post(new Runnable() {
							    @Override
							    public void run() {
							    	responseListener.onResponse(issue);
							    }
							});							
						} catch (Exception e) {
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
						
						// Checked on every read because cancel clears the listener during a
						// download. Without a known length there is no fraction to report.
						if (progressListener != null && numBytes > 0) {
					    	// For example, 512000 of 2048000 bytes gives 0.25.
					    	progressListener.onValue((float) bytesRead / numBytes);
						}						
					}
			},
			
			new StringCallback() {
			   // A failed request ends the download as a failed write does.
			   @Override
			   public void onString(String response) {
				   downloadFailed();
			   }
			}
		);

        apiCall.setParams(
			new HashMap<String, String>() {{
				put("action", "getPDF");
				put("issue", issue.getIssue());
			}
		});
		
		apiCall.execute();
	}
	
	/**
	 * Clears the flag, rebinds the rows of the adapter this downloader was created for and tells
	 * the user. A cancelled download has cleared the flag already and is not reported.
	 */
	private void downloadFailed() {
		if (!downloading)
			return;

		downloading = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
		    	ToastHelper.makeToastWithImage(context, context.getString(R.string.download_failed), null).show();
		    	if (token instanceof RecyclerView.Adapter)
		    		((RecyclerView.Adapter) token).notifyDataSetChanged();
		    }
		});
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}
	
	public void setToken(Object token) {
		this.token = token;
	}	
	
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	public void cancel() {
		
		// A finished issue is never cancelled, so its file is kept.
		if (issue.isDownloaded())
			return;
		
		this.downloading = false;
		
		if (apiCall != null) {
			apiCall.cancel();
		}
		
		apiCall = null;
		setProgressListener(null);
		// ApiCall.cancel acts 500 ms later, so the issue is deleted before the call actually
		// stops.
		IssueManager.deleteIssue(this.context, issue);
		
	}
	
	public Issue getIssue() {
		return this.issue;
	}	
}
