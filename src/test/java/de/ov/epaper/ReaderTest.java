/*
 * Checks the PDF reader that a downloaded issue opens. A helper downloads the newest issue from
 * its row, taps "view" and returns the started intent, and each test builds MuPDFActivityExtend
 * from that intent. The tests cover the page strip's grouping of double pages, jumping to a page
 * from the strip, and a supplement that is downloaded on its first tap and then opened. Before
 * launch the seeded user is subscribed and issues.json is edited, so that the supplement's last
 * page is listed as a double page.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivityExtend;
import com.artifex.mupdflib.MuPDFPreviewAdapter;
import com.artifex.mupdflib.ReaderView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.IssueSupplement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReaderTest extends AppTest {

    @Override
    protected void prepareData() throws Exception {
        subscribeSeededUser();
        // the supplement's last page is listed as a double page whose partner is missing
        Path issues = data.resolve("issues.json");
        // String.replace matches only the exact text with an empty double_pages right before the
        // supplement's pdf field; any other formatting leaves the file unchanged, and the
        // supplement test then no longer covers a partnerless double page.
        Files.writeString(issues, Files.readString(issues).replace("\"double_pages\": [], \"pdf\": \"supplement-tv.pdf\"", "\"double_pages\": [3], \"pdf\": \"supplement-tv.pdf\""));
    }

    /** Downloads the newest issue from its row and taps "view": the reader's intent. */
    private Intent viewDownloadedIssue() {
        loggedIn("leser@example.org", "geheim123", true);
        MainActivity activity = launch();
        wifi(activity, true);
        RecyclerView pager = activity.findViewById(R.id.recycler_view_ex);
        waitFor("the issue list", () -> pager.getAdapter().getItemCount() == 4 && pager.findViewHolderForAdapterPosition(0) != null);
        pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_download).performClick();
        waitFor("the download", () -> Issue.find(Issue.class, "issue = ? and downloaded = 1", "ov-20261216").size() == 1);
        waitFor("the view button", () -> pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_view).getVisibility() == View.VISIBLE);
        pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_view).performClick();
        // peekNextStartedActivity leaves the intent queued, so polling doesn't use it up;
        // getNextStartedActivity then takes it off the queue.
        waitFor("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The reader puts its ReaderView as the first child of reader_container; a different child
     * there makes this cast throw.
     */
    private static ReaderView readerView(MuPDFActivityExtend reader) {
        return (ReaderView) ((FrameLayout) reader.findViewById(R.id.reader_container)).getChildAt(0);
    }

    @Test
    public void viewOpensTheDecryptedIssueWithItsPageStrip() {
        Intent intent = viewDownloadedIssue();
        assertEquals(MuPDFActivityExtend.class.getName(), intent.getComponent().getClassName());

        MuPDFActivityExtend reader = Robolectric.buildActivity(MuPDFActivityExtend.class, intent).setup().get();
        RecyclerView strip = reader.findViewById(R.id.preview_list);
        MuPDFPreviewAdapter pages = (MuPDFPreviewAdapter) strip.getAdapter();
        assertEquals(4, pages.getItemCount());
        // Four strip entries cover five pages: pages 2 and 3 share one entry as the spread "2-3".
        assertEquals(Arrays.asList("1", "2-3", "4", "5"), pages.mPageIndicators);
        assertNotNull(readerView(reader).getDrawable());

        idle();
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Strip position 2 opens view index 2, which is labelled "4": indices count strip entries,
        // not page numbers.
        assertEquals(2, readerView(reader).getDisplayedViewIndex());
        assertEquals("4", ((TextView) strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.text_view)).getText().toString());
    }

    @Test
    public void aSupplementIsDownloadedOnItsFirstTapAndThenOpened() {
        MuPDFActivityExtend reader = Robolectric.buildActivity(MuPDFActivityExtend.class, viewDownloadedIssue()).setup().get();
        RecyclerView supplements = reader.findViewById(R.id.supplement_list);
        waitFor("the supplements", () -> supplements.getAdapter() != null && supplements.findViewHolderForAdapterPosition(0) != null);
        View row = supplements.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("TV-Beilage", ((TextView) row.findViewById(R.id.text_view)).getText().toString());

        // The first tap downloads the supplement before starting a reader for it, so the test
        // checks the downloaded flag and the PDF path in the supplement's own folder.
        row.performClick();
        waitFor("the supplement's reader", () -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent opened = shadowOf(reader).getNextStartedActivity();
        IssueSupplement supplement = IssueSupplement.findById(IssueSupplement.class, opened.getLongExtra("currentIssueSupplement", -1));
        assertTrue(supplement.isDownloaded());
        assertTrue(opened.getData().getPath().endsWith("ov-20261216-tv/full.pdf"));
        MuPDFActivityExtend supplementReader = Robolectric.buildActivity(MuPDFActivityExtend.class, opened).setup().get();
        MuPDFPreviewAdapter pages = (MuPDFPreviewAdapter) ((RecyclerView) supplementReader.findViewById(R.id.preview_list)).getAdapter();
        // Page 3 is listed as a double page, but with no page after it, it stays a single entry.
        assertEquals(3, pages.getItemCount());
        assertEquals(Arrays.asList("1", "2", "3"), pages.mPageIndicators);
    }
}
