/*
 * Tests the issue list on the first tab. It covers the control each row shows, the landscape
 * layout, refresh syncing with the server list, and downloads on wifi and on mobile data. It also
 * covers download failure and cancellation, the login prompt while logged out, and
 * IssueManager.removeInvalidIssues. launchList sets the pager field and waits for four items, and
 * row reads that field, so row needs launchList first. Downloads are checked through the stored
 * downloaded flag, the toast text and full.pdf in the issue directory.
 */
package de.ov.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.models.Issue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IssuesTest extends AppTest {

    private RecyclerView pager;

    private View row(int position) {
        // Scrolling makes the layout bind a row that is off screen;
        // findViewHolderForAdapterPosition returns null until it is bound.
        pager.scrollToPosition(position);
        waitFor("row " + position, () -> pager.findViewHolderForAdapterPosition(position) != null);
        return pager.findViewHolderForAdapterPosition(position).itemView;
    }

    private MainActivity launchList() {
        MainActivity activity = launch();
        pager = activity.findViewById(R.id.recycler_view_ex);
        waitFor("the issue list", () -> pager.getAdapter().getItemCount() == 4);
        return activity;
    }

    @Test
    public void listShowsDateCoverAndTheOneRightControl() {
        MainActivity activity = launchList();

        View paid = row(0);
        // Row 0 is the newest issue, shown with the date in day.month.year order. It is paid, so
        // only buy is visible.
        assertTrue(((TextView) paid.findViewById(R.id.text_view)).getText().toString().endsWith("16.12.2026"));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.button_buy).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.button_download).getVisibility());
        File cover = new File(IssueManager.getIssueFile(activity, "ov-20261216"), "preview.jpg");
        // The cover is written as preview.jpg in the issue's directory asynchronously, hence the
        // wait.
        waitFor("the cover", cover::exists);

        // Row 1 (ov-20261215 in later tests) is free, so download replaces buy.
        View free = row(1);
        assertEquals(View.VISIBLE, free.findViewById(R.id.button_download).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.button_buy).getVisibility());
        assertEquals(4, Issue.count(Issue.class));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheIssuesAsAList() {
        MainActivity activity = launch();
        // In landscape the pager id is absent and the issues use recycler_view.
        assertNull(activity.findViewById(R.id.recycler_view_ex));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("the issue list", () -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void refreshFetchesAgainAndDropsIssuesTheServerNoLongerLists() {
        // This issue is saved before launch but is not in the server list, so the launch sync must
        // delete it.
        Issue gone = new Issue("ov-20201224");
        gone.setDateFromString("2020-12-24");
        gone.save();
        MainActivity activity = launchList();
        assertEquals(0, Issue.find(Issue.class, "issue = ?", "ov-20201224").size());

        // Deleting a listed issue locally and then refreshing proves that refresh refetches it and
        // stores it again.
        Issue.deleteAll(Issue.class, "issue = ?", "ov-20261212");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor("the refetch", () -> Issue.find(Issue.class, "issue = ?", "ov-20261212").size() == 1);
    }

    @Test
    public void downloadOnWifiWritesTheEncryptedPdfAndTurnsTheRowToView() throws Exception {
        loggedIn("leser@example.org", "geheim123", false);
        MainActivity activity = launchList();
        wifi(activity, true);

        row(1).findViewById(R.id.button_download).performClick();
        waitFor("the download", () -> Issue.find(Issue.class, "issue = ? and downloaded = 1", "ov-20261215").size() == 1);
        // The toast uses a custom layout, so its text is read from the view's text child.
        assertEquals(activity.getString(R.string.issue_download_complete), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
        File pdf = new File(IssueManager.getIssueFile(activity, "ov-20261215"), "full.pdf");
        byte[] plain = Files.readAllBytes(new File("stubs/data/pdf/issue-2pages.pdf").toPath());
        // A file larger than the source and without the %PDF marker shows that the bytes were
        // transformed, not copied. ISO-8859-1 maps each byte to one character, so arbitrary bytes
        // decode without loss.
        assertTrue(pdf.length() > plain.length);
        assertFalse(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("%PDF"));
        waitFor("the view button", () -> row(1).findViewById(R.id.button_view).getVisibility() == View.VISIBLE);
        assertEquals("100%", ((TextView) row(1).findViewById(R.id.percent_view)).getText().toString());
    }

    @Test
    public void aFailedDownloadTurnsTheRowBackAndSaysSo() throws Exception {
        // With the served PDF deleted, the download of row 1 fails.
        Files.delete(data.resolve("pdf/issue-2pages.pdf"));
        loggedIn("leser@example.org", "geheim123", false);
        MainActivity activity = launchList();
        wifi(activity, true);

        row(1).findViewById(R.id.button_download).performClick();
        waitFor("the download button", () -> row(1).findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.download_failed), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
        // After the failure the downloader no longer reports downloading, so a new download can
        // start.
        assertFalse(IssueManager.getInstance(activity).getIssueDownloader(Issue.find(Issue.class, "issue = ?", "ov-20261215").get(0)).isDownloading());
        assertEquals(0, Issue.find(Issue.class, "downloaded = 1").size());
    }

    @Test
    public void downloadOnMobileDataAsksFirst() {
        loggedIn("leser@example.org", "geheim123", false);
        MainActivity activity = launchList();
        // With wifi off, the download first asks with a dialog, and nothing is stored as
        // downloaded until it is confirmed.
        wifi(activity, false);

        row(1).findViewById(R.id.button_download).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.issue_download_do), shadowOf(ask).getTitle());
        assertEquals(0, Issue.find(Issue.class, "downloaded = 1").size());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the download", () -> Issue.find(Issue.class, "issue = ? and downloaded = 1", "ov-20261215").size() == 1);
    }

    @Test
    public void tappingTheProgressCancelsTheDownloadAndRemovesItsFiles() throws Exception {
        MainActivity activity = launchList();
        File partial = new File(IssueManager.getIssueFile(activity, "ov-20261215"), "full.pdf");
        // Fakes a running download: a three-byte partial file, the downloader flagged by hand, and
        // a rebind of row 1 so it shows the progress view.
        Files.write(partial.toPath(), new byte[]{1, 2, 3});
        Issue issue = Issue.find(Issue.class, "issue = ?", "ov-20261215").get(0);
        IssueManager.getInstance(activity).getIssueDownloader(issue).setDownloading(true);
        pager.getAdapter().notifyItemChanged(1);
        View progress = row(1).findViewById(R.id.view_download);
        waitFor("the progress", () -> progress.getVisibility() == View.VISIBLE);

        // A bare ACTION_UP at 0,0 reaches the progress view's touch handling, which asks whether
        // to cancel.
        progress.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(IssueManager.getInstance(activity).getIssueDownloader(issue).isDownloading());
        // Confirming the cancel clears the flag and deletes the partial file.
        assertFalse(partial.exists());
        waitFor("the download button", () -> row(1).findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
    }

    @Test
    public void freeIssueWhileLoggedOutOffersLoginOrRegistration() {
        MainActivity activity = launchList();

        row(1).findViewById(R.id.button_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.issue_login_required_message), ((TextView) dialog.findViewById(R.id.text)).getText());
        // The custom dialog's second button leads to tab 3, where the registration email field is
        // shown.
        dialog.findViewById(R.id.secondButton).performClick();
        idle();
        assertEquals(3, ((FragmentTabHost) activity.findViewById(R.id.content_frame)).getCurrentTab());
        assertNotNull(activity.findViewById(R.id.register_email));
        assertEquals(0, Issue.find(Issue.class, "downloaded = 1").size());
    }

    @Test
    public void removeInvalidIssuesKeepsListedAndDownloadedOnes() throws Exception {
        for (String key : new String[]{"a", "b", "c"}) {
            Issue issue = new Issue(key);
            // Of the three local issues, only c is downloaded.
            issue.setDownloaded(key.equals("c"));
            issue.save();
        }
        // The server list names only a. b goes because it is neither listed nor downloaded; c
        // stays because it is downloaded.
        IssueManager.removeInvalidIssues(new org.json.JSONArray("[{\"issue\": \"a\"}]"));
        List<Issue> left = IssueManager.getAllIssues();
        // Sorting makes the comparison independent of database order.
        String[] keys = left.stream().map(Issue::getIssue).sorted().toArray(String[]::new);
        assertArrayEquals(new String[]{"a", "c"}, keys);
    }
}
