/*
 * Opens the full.pdf belonging to a supplement's issue in the MuPDF viewer activity, with a
 * non-cancelable spinner shown while the background step runs. onPreExecute creates the dialog,
 * doInBackground calls checkFile, and onPostExecute calls openPdf, which cancels the dialog and
 * starts the viewer. The context must be an Activity, because it hosts the dialog and starts the
 * viewer.
 */
package de.ov.epaper.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.artifex.mupdflib.AsyncTask;
import com.artifex.mupdflib.MuPDFActivityExtend;

import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.models.IssueSupplement;

import java.io.File;

public class OpenSupplementPdfTask extends AsyncTask {
    private ProgressDialog progressDialog;
    private Context context;
    private IssueSupplement supplement;

    public OpenSupplementPdfTask(Context context, IssueSupplement supplement) {
        this.context = context;
        this.supplement = supplement;
    }

    protected Boolean checkFile(Integer... progress) {
        File issueDir = IssueManager.getIssueFile(context, supplement.getIssue());
        File file = new File(issueDir.getAbsolutePath(), "full.pdf");
        return true;
    }

    /**
     * The directory comes from IssueManager for supplement.getIssue(), so the file is that issue
     * directory's full.pdf. The viewer gets the supplement id under the currentIssueSupplement
     * extra.
     */
    protected void openPdf(Boolean result) {
        super.onPostExecute(result);
        progressDialog.cancel();
        File issueDir = IssueManager.getIssueFile(context, supplement.getIssue());
        File file = new File(issueDir.getAbsolutePath(), "full.pdf");
        Uri uri = Uri.parse(file.getAbsolutePath());

        Intent intent = new Intent(context, MuPDFActivityExtend.class);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.putExtra("currentIssueSupplement", supplement.getId());
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Logs the first progress value, so an update with no values throws.
     */
    protected void logProgress(Integer... progress) {
        Log.d("percent", progress[0].toString());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkFile(java.util.Arrays.copyOf(params, params.length, Integer[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        openPdf((Boolean) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Paper wird geladen...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        logProgress((Integer[]) values);
    }
}
