package de.ov.epaper;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code: Robolectric's built-in shadows put the tab
 * indicators beside the TabWidget instead of in it, and MainActivity reads its tabs from the
 * TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
