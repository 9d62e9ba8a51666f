package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in (stubs/) for the LinearLayoutManager copy that RecyclerViewPager ships (not served).
 */
public class LinearLayoutManagerEx extends LinearLayoutManager {

    public LinearLayoutManagerEx(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
