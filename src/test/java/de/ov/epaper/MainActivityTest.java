/*
 * Covers the main activity's start screen, the news tab prompt for users who are not subscribers,
 * and a deep link into an article. launch is used with and without a start intent. prepareData
 * calls subscribeSeededUser, and the deep-link test then logs in with the subscriber flag set.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.fragments.ArticleFragment;
import de.ov.epaper.models.Article;

import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsDrawerTabsAndTheUnreadBadge() {
        MainActivity activity = launch();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer has eight entries, and entry 2 is the privacy page.
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals("Datenschutz", drawer.getAdapter().getItem(2));
        FragmentTabHost tabs = activity.findViewById(R.id.content_frame);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Tab 3 must carry an icon drawable.
        assertNotNull(((android.widget.ImageView) tabs.getTabWidget().getChildAt(3).findViewById(android.R.id.icon)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_ad).getVisibility());

        TextView newsBadge = tabs.getTabWidget().getChildAt(2).findViewById(R.id.text_view);
        waitFor("the news badge", () -> newsBadge.getVisibility() == View.VISIBLE);
        // The badge counts the three unread seeded articles.
        assertEquals("3", newsBadge.getText().toString());
        // visibleTexts confirms the count appears among the texts visible in the window.
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("3"));
    }

    @Test
    public void newsTabAsksNonSubscribersToLogIn() {
        MainActivity activity = launch();
        FragmentTabHost tabs = activity.findViewById(R.id.content_frame);

        long now = SystemClock.uptimeMillis();
        // The tab reacts to ACTION_UP, and both event times come from the uptime clock.
        tabs.getTabWidget().getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.news_tabselected_message), org.robolectric.Shadows.shadowOf(dialog).getMessage());
        // The prompt keeps tab 0 selected; confirming it switches to tab 3.
        assertEquals(0, tabs.getCurrentTab());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, tabs.getCurrentTab());
    }

    @Override
    protected void prepareData() throws Exception {
        subscribeSeededUser();
    }

    @Test
    public void deepLinkOpensTheArticleForASubscriber() {
        loggedIn("leser@example.org", "geheim123", true);
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ov-app://news/302")));
        FragmentTabHost tabs = activity.findViewById(R.id.content_frame);
        assertEquals(2, tabs.getCurrentTab());

        waitFor("the article", () -> activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof ArticleFragment);
        idle();
        TextView title = activity.findViewById(R.id.article_title);
        assertEquals("Weihnachtsmarkt gut besucht", title.getText().toString());
        // Opening the article marks it read, so the badge drops from 3 to 2.
        assertTrue(Article.find(Article.class, "web_id = ?", "302").get(0).isRead());
        TextView newsBadge = tabs.getTabWidget().getChildAt(2).findViewById(R.id.text_view);
        assertEquals("2", newsBadge.getText().toString());
    }
}
