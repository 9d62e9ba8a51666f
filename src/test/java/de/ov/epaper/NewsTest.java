/*
 * Tests the news tab and the syncing of stored articles with the server feed: row titles, the
 * unread dot, the tab badge, the thumbnail fallback and opening an article. prepareData points the
 * third article's thumbnail at an image the server does not have, so that row must show the
 * bundled fallback. stored fetches an article by web id.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.ArticleManager;
import de.ov.epaper.models.Article;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class NewsTest extends AppTest {

    private static Article stored(int webId) {
        // get(0) throws if no article with that web id is stored.
        return Article.find(Article.class, "web_id = ?", String.valueOf(webId)).get(0);
    }

    /** The third article's thumbnail is missing on the server. */
    @Override
    protected void prepareData() throws Exception {
        Path news = data.resolve("news.json");
        // replace needs this exact thumb text in the feed; if it is not found, the file is left
        // unchanged and the fallback wait times out.
        Files.writeString(news, Files.readString(news).replace("\"thumb\": \"{server}/images/news-3.jpg\"", "\"thumb\": \"{server}/images/fehlt.jpg\""));
    }

    @Test
    public void openingAnArticleMarksItReadAndCountsTheBadgeDown() {
        loggedIn("leser@example.org", "geheim123", true);
        MainActivity activity = launch();
        RecyclerView issues = activity.findViewById(R.id.recycler_view_ex);
        waitFor("the issue list", () -> issues.findViewHolderForAdapterPosition(0) != null);
        FragmentTabHost tabs = activity.findViewById(R.id.content_frame);
        TextView badge = tabs.getTabWidget().getChildAt(2).findViewById(R.id.text_view);
        showTab(activity, 2);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("the news rows", () -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Neuer Radweg eröffnet", ((TextView) first.findViewById(R.id.title_view)).getText().toString());
        // The red dot marks the first article as unread.
        assertEquals(View.VISIBLE, first.findViewById(R.id.dot_red).getVisibility());
        assertEquals("3", badge.getText().toString());
        ImageView missing = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_view);
        waitFor("the fallback image", () -> missing.getDrawable() != null
                && shadowOf(missing.getDrawable()).getCreatedFromResId() == R.drawable.article_fallback);

        first.performClick();
        idle();
        assertEquals("Der Radweg an der Hunte ist fertig.", ((TextView) activity.findViewById(R.id.article_teaser)).getText().toString());
        assertEquals("Von Anna Berg", ((TextView) activity.findViewById(R.id.article_author)).getText().toString());
        assertTrue(stored(301).isRead());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void syncKeepsReadStateAddsNewUnreadAndDeletesVanishedArticles() {
        // Before launch, 301 is stored as read under an old title, and 999 is absent from the
        // feed.
        Article read = new Article("alt");
        read.setWebId(301);
        read.setRead(true);
        read.save();
        Article vanished = new Article("weg");
        vanished.setWebId(999);
        vanished.save();

        MainActivity activity = launch();
        waitFor("the synced news", () -> Article.count(Article.class) == 3);
        // The sync keeps the read flag but takes the title from the feed.
        assertTrue(stored(301).isRead());
        assertEquals("Neuer Radweg eröffnet", stored(301).getTitle());
        assertFalse(stored(303).isRead());
        // The {server} placeholder in the feed is replaced by the local test server's address.
        assertTrue(stored(303).getImageThumb().startsWith("http://127.0.0.1:"));
        TextView badge = ((FragmentTabHost) activity.findViewById(R.id.content_frame)).getTabWidget().getChildAt(2).findViewById(R.id.text_view);
        // Three articles with one read give a badge of 2.
        assertEquals("2", badge.getText().toString());

        // After a local delete of 302, refresh from the news tab restores it, bringing the count
        // back to 3.
        stored(302).delete();
        showTab(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor("the refreshed news", () -> Article.count(Article.class) == 3);

        for (Article article : Article.listAll(Article.class)) {
            article.setRead(true);
            article.save();
        }
        ArticleManager.getArticles();
        // With every article marked read, getArticles leaves the badge hidden, checked without any
        // wait.
        assertEquals(View.GONE, badge.getVisibility());
    }
}
