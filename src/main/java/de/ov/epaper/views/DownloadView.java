/*
 * DownloadView is a download button showing a label and, during a download, a blue bar sized to
 * the fraction done, with a percentage text. Clicks reach the stored listener straight from key
 * and touch dispatch, not through the base click mechanism. The bar is hidden and zeroed on
 * construction, on attach and on resetProgress.
 */
package de.ov.epaper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ov.epaper.R;

/**
 * Ein angepasster Download des Ausgaben Lade Buttons
 */
public class DownloadView extends RelativeLayout {

	RelativeLayout progressView;
	TextView textView;

	TextView percentView;

	/**
	 * This field is the only path to the listener, since the setOnClickListener override does not
	 * call the base class.
	 */
	View.OnClickListener clickListener;

	public DownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setClickable(true);
		RelativeLayout view = (RelativeLayout) RelativeLayout.inflate(context, R.layout.download_view, null);
		addView(view);
		view.setClickable(true);
		percentView = (TextView)view.findViewById(R.id.percent_view);
		progressView = (RelativeLayout)view.findViewById(R.id.progress_view);
		progressView.setBackgroundResource(R.drawable.button_blue);
		progressView.setVisibility(INVISIBLE);
		textView = (TextView)view.findViewById(R.id.text_view);
		textView.setText(getResources().getString(R.string.issue_download));
		textView.setTextColor(getResources().getColor(R.color.grey));
		setProgress(0);
	}

	public void resetProgress() {
		progressView.setVisibility(INVISIBLE);
		setProgress(0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
			 || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && clickListener != null) {
			clickListener.onClick(this);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Fires on every touch release anywhere in the view, then still passes the event on so
		// children keep receiving it.
		if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
			clickListener.onClick(this);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		progressView.setVisibility(INVISIBLE);
		setProgress(0);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		clickListener = l;
	}

	/**
	 * Expects a fraction, not a percentage: at a view width of 300, percent 0.42 gives a 126-pixel
	 * bar and the label 42%. Below 0.01 the bar is hidden with width 0 and the label keeps its old
	 * text.
	 */
	public void setProgress(float percent) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressView.getLayoutParams();
		if (percent >= 0.01) {
			progressView.setVisibility(VISIBLE);
			// getWidth is 0 before layout, so progress set earlier gives a zero-width bar.
			params.width = (int)(getWidth() * percent);
			percentView.setText(((int)(percent * 100)) + "%");
		} else {
			progressView.setVisibility(INVISIBLE);
			params.width = 0;
		}
		progressView.setLayoutParams(params);
	}

}
