package de.ov.epaper.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Ein angepasster ImageView, welche seine gewünschte ImageSize je nach Content anpassen kann
 */
public class ProportionalImageView extends ImageView {

	public ProportionalImageView(Context context)
	{
		super(context);
	}

	public ProportionalImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProportionalImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		if(d!=null){
			// keep the drawable's aspect ratio at the available width
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// With width 400 and a 300x200 drawable, height is 400*200/300 = 266. Integer division
			// drops the fraction, and the height spec is ignored.
			int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
