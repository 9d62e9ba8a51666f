/*
 * Keeps a WebView from following links itself: each intercepted URL prompts the user, and a yes
 * sends the URL to whatever app handles ACTION_VIEW.
 */
package de.ov.epaper.toast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ov.epaper.R;

public class ExternalLinkClient extends WebViewClient {
    Context context;

    public ExternalLinkClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        new AlertDialog.Builder(context)
                .setMessage(
                        context.getString(R.string.question_show_browser))
                .setPositiveButton(
                        context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            }
                        }).setNegativeButton(context.getString(R.string.no), null).create()
                .show();
        return true;
    }
}
