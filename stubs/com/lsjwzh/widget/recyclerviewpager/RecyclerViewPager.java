package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerViewEx;
import android.util.AttributeSet;

/**
 * Stand-in (stubs/) for RecyclerViewPager (not served): a RecyclerView that snaps to one page per
 * fling (recyclerview's PagerSnapHelper) and can show its neighbouring pages at the sides.
 */
public class RecyclerViewPager extends RecyclerViewEx {

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    /** Pads left and right so that the neighbouring pages show beside the current one. */
    public void setDisplayPadding(int displayPadding) {
        setClipToPadding(false);
        setPadding(displayPadding, getPaddingTop(), displayPadding, getPaddingBottom());
    }
}
