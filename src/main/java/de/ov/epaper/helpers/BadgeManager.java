/*
 * Singleton holding TextView badges addressed by the order they were added through addLabel;
 * showCount and showLabel set a label's text and show it, hideLabel hides it.
 */
package de.ov.epaper.helpers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BadgeManager {

    private List<TextView> labels;
    static BadgeManager instance;
    static Context context;

    /**
     * Each call replaces the stored context, but the instance and its label list are made only
     * once.
     */
    public static BadgeManager getInstance(Context mContext) {
        context = mContext;
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    public BadgeManager() {
        labels = new ArrayList<>();
    }

    public void hideLabel(int index) {
        labels.get(index).setVisibility(View.GONE);
    }

    public void showCount(int index, int count) {
        showLabel(index, String.valueOf(count));
    }

    /**
     * Null text leaves the label as it is, visibility included.
     */
    public void showLabel(int index, String text) {
        if (text != null) {
            labels.get(index).setText(text);
            labels.get(index).setVisibility(View.VISIBLE);
        }
    }

    public void addLabel(TextView label) {
        labels.add(label);
    }
}
