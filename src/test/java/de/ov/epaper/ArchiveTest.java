/*
 * Exercises the archive tab of the main screen against seeded issue data. It picks dates in the
 * archive date picker, waits for the result list, and checks row controls, scrolling a tapped row
 * to the top, the empty-result dialog, and storing and then removing a downloaded issue.
 * prepareData appends five same-day issues to issues.json before launch, so openArchive waits for
 * nine stored issues, which means the seed file holds four. choose and row read the activity and
 * list fields, so openArchive must run before either.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ScrollView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.models.Issue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ArchiveTest extends AppTest {

    private MainActivity activity;
    private RecyclerView list;

    /** Five more issues of one day, more rows than the screen holds. */
    @Override
    protected void prepareData() throws Exception {
        // The file is edited in place in the test data directory. Its closing bracket is cut off
        // and put back after the new objects, so they land inside the existing JSON array.
        Path issues = data.resolve("issues.json");
        StringBuilder more = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            // Each object starts with a comma, so this relies on the seeded array being non-empty.
            // The keys run from ov-20261210-1 to ov-20261210-5, all dated 2026-12-10.
            more.append(",{\"issue\": \"ov-20261210-").append(i).append("\", \"date\": \"2026-12-10\", \"title\": \"Ausgabe\", \"free\": 0, ")
                    .append("\"filesize\": 664, \"inapp_product_id\": \"OV_EPAPER_EINZELAUSGABE\", \"double_pages\": [], \"pdf\": \"issue-2pages.pdf\", \"cover\": \"cover-20261214.jpg\"}");
        }
        String list = Files.readString(issues).trim();
        // For example, "[{a}]" becomes "[{a}" plus five ",{…}" objects plus "]". Without the trim,
        // a trailing newline would be the character cut off instead of the bracket.
        Files.writeString(issues, list.substring(0, list.length() - 1) + more + "]");
    }

    private void openArchive() {
        activity = launch();
        // Nine is the four seeded issues plus the five added above.
        waitFor("the issue list", () -> Issue.count(Issue.class) == 9);
        showTab(activity, 1);
        list = activity.findViewById(R.id.recycler_view);
    }

    private void choose(int year, int month, int day) {
        ((DatePicker) activity.findViewById(R.id.archive_datepicker)).updateDate(year, month - 1, day);
        activity.findViewById(R.id.archive_datebutton).performClick();
    }

    private View row(int position) {
        // Rows are bound only after layout, so the view holder can be null right after the adapter
        // changes. Waiting avoids a NullPointerException on the next line.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void choosingADateShowsItsIssuesOrNoResults() {
        openArchive();
        choose(2026, 12, 14);
        waitFor("the issues of the date", () -> list.getAdapter().getItemCount() == 1);
        // The single issue of 2026-12-14 is not free, so its row offers the buy button.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.button_buy).getVisibility());

        // tapping a row scrolls it to the top, from wherever the screen was scrolled to
        choose(2026, 12, 10);
        waitFor("the issues of the date", () -> list.getAdapter().getItemCount() == 5);
        ScrollView scroll = activity.findViewById(R.id.scroll_view);
        // Scrolling to 40 first makes the later equality prove that the click moved the scroll
        // view, rather than finding it already at the row.
        scroll.scrollTo(0, 40);
        row(0).performClick();
        // Advancing the main looper by one second lets the smooth scroll finish. computeScroll
        // then applies the scroller's final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll();
        // The expected offset is the list's top inside the scroll content plus the row's top
        // inside the list, truncated to int like getScrollY.
        assertEquals((int) (list.getY() + row(0).getY()), scroll.getScrollY());

        choose(2026, 12, 13);
        waitFor("the empty result", () -> list.getAdapter().getItemCount() == 0);
        // No issue exists for 2026-12-13, so the adapter empties and an alert carries the
        // no-results message.
        assertEquals(activity.getString(R.string.archive_no_results_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aTemporaryIssueIsStoredWhenDownloadedAndCanBeRemovedAgain() {
        loggedIn("leser@example.org", "geheim123", false);
        openArchive();
        wifi(activity, true);
        // Clearing the stored issues after launch means 2026-12-15 is not stored locally before
        // its download.
        Issue.deleteAll(Issue.class);

        choose(2026, 12, 15);
        waitFor("the issue of the date", () -> list.getAdapter().getItemCount() == 1);
        row(0).performLongClick();
        // A long click on a row that is not downloaded offers no remove entry.
        assertNull(activity.findViewById(R.id.remove));
        row(0).findViewById(R.id.button_download).performClick();
        waitFor("the stored download", () -> Issue.find(Issue.class, "issue = ? and downloaded = 1", "ov-20261215").size() == 1);
        File pdf = new File(IssueManager.getIssueFile(activity, "ov-20261215"), "full.pdf");
        assertTrue(pdf.exists());

        waitFor("the view button", () -> row(0).findViewById(R.id.button_view).getVisibility() == View.VISIBLE);
        // Once the issue is downloaded, the long click is consumed and the menu contains the
        // remove entry.
        assertTrue(row(0).performLongClick());
        shadowOf(activity).clickMenuItem(R.id.remove);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the removal posted by the confirmation before the database is checked.
        idle();
        // The record stays in the database with its downloaded flag cleared. The file's deletion
        // is awaited separately below.
        assertFalse(Issue.find(Issue.class, "issue = ?", "ov-20261215").get(0).isDownloaded());
        waitFor("the removed file", () -> !pdf.exists());
        waitFor("the download button", () -> row(0).findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
    }
}
