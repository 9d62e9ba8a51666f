package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in (stubs/) for the RecyclerView copy that RecyclerViewPager ships (not served): a plain
 * RecyclerView, so its Adapter and ViewHolder are RecyclerView's.
 */
public class RecyclerViewEx extends RecyclerView {

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
