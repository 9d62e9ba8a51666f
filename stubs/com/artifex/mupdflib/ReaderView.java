package com.artifex.mupdflib;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in (stubs/) for MuPDF's ReaderView: a plain view that shows one page at a time. Moving
 * to a page calls onMoveToChild, where the activity draws that page through its core.
 */
public class ReaderView extends ImageView {

    private int displayedViewIndex;

    public ReaderView(Context context) {
        super(context);
    }

    public int getDisplayedViewIndex() {
        return displayedViewIndex;
    }

    public void setDisplayedViewIndex(int index) {
        displayedViewIndex = index;
        onMoveToChild(index);
    }

    protected void onMoveToChild(int index) {
    }
}
