package de.ov.epaper.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import de.ov.epaper.R;
import de.ov.epaper.toast.ExternalLinkClient;

public class WebViewActivity extends AppCompatActivity {

	WebView webView;
	Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);
		
		webView = (WebView) findViewById(R.id.webview);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		toolbar.setNavigationIcon(R.drawable.close);

		webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("page") + ".html");
		
		webView.setWebViewClient(new ExternalLinkClient(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// The close icon set on the toolbar arrives as android.R.id.home and finishes the
		// activity.
		if (id == android.R.id.home) {
			finish();
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	
}
