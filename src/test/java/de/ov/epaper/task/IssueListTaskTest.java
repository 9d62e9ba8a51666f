/*
 * Feeds a fixed two-issue JSON list straight to IssueListTask.parseIssues and checks the Issue
 * records it returns. It covers the parsed fields with newest-first ordering, cache-mode parsing
 * that saves nothing, and a purchased issue keeping its availability when the list says otherwise.
 */
package de.ov.epaper.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ov.epaper.models.Issue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueListTaskTest {

    /**
     * Issue b is newer with double pages [2, 3] and a fractional filesize; a is older with no
     * double pages, and both report available 0.
     */
    private static final String LIST = "{\"issues\": ["
            + "{\"issue\": \"b\", \"date\": \"2026-12-16\", \"title\": \"B\", \"available\": 0, \"free\": 1, \"filesize\": 12.5,"
            + " \"inapp_product_id\": \"P\", \"double_pages\": [2, 3]},"
            + "{\"issue\": \"a\", \"date\": \"2026-12-15\", \"title\": \"A\", \"available\": 0, \"free\": 0, \"filesize\": 1,"
            + " \"inapp_product_id\": \"P\", \"double_pages\": []}]}";

    private static List<Issue> parse(boolean fromCache) {
        // parseIssues runs with a null first argument, so parsing must not depend on it.
        return new IssueListTask(null, LIST, fromCache).parseIssues();
    }

    @Test
    public void storesEachIssueWithItsFieldsNewestSortedFirst() {
        List<Issue> issues = parse(false);
        assertEquals(2, issues.size());
        Issue newest = issues.get(0);
        assertEquals("b", newest.getIssue());
        assertEquals("2026-12-16", new SimpleDateFormat("yyyy-MM-dd").format(newest.getDate()));
        assertTrue(newest.isFree());
        assertEquals(12.5f, newest.getFilesize(), 0);
        // Double pages are stored as comma-joined text, and an empty array becomes "".
        assertEquals("2,3", newest.getDoublepages());
        assertEquals("", issues.get(1).getDoublepages());
        assertTrue(newest.getSort() > issues.get(1).getSort());
    }

    @Test
    public void fromCacheNewIssuesStayTemporaryAndUnstored() {
        List<Issue> issues = parse(true);
        assertEquals(2, issues.size());
        assertTrue(issues.get(0).getTempEntity());
        assertNull(issues.get(0).getId());
        // In cache mode the entries are flagged temporary, keep a null id, and nothing reaches the
        // table.
        assertEquals(0, Issue.count(Issue.class));
    }

    @Test
    public void aPurchasedIssueKeepsItsAvailabilityAgainstTheList() {
        Issue bought = new Issue("a");
        bought.setPurchased(true);
        bought.setAvailable(true);
        bought.save();
        parse(false);
        // The list says a is unavailable, yet the saved purchased row stays available.
        assertTrue(Issue.find(Issue.class, "issue = ?", "a").get(0).isAvailable());
    }
}
