package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.ov.epaper.activities.MainActivity;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsDrawerTabsAndTheUnreadBadge() {
        MainActivity activity = launch();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals("Datenschutz", drawer.getAdapter().getItem(2));
        FragmentTabHost tabs = activity.findViewById(R.id.content_frame);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_ad).getVisibility());

        TextView newsBadge = tabs.getTabWidget().getChildAt(2).findViewById(R.id.text_view);
        waitFor("the news badge", () -> newsBadge.getVisibility() == View.VISIBLE);
        assertEquals("3", newsBadge.getText().toString());
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("3"));
    }
}
