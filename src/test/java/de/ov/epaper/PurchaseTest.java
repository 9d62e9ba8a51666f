/*
 * Walks one purchase through MainActivity's issue list, checking the Issue row in the database at
 * each step. A buy tap with no sale armed leaves the issue unavailable. An armed sale whose result
 * is fed back to the activity makes it available, then synced, and a menu refresh must show the
 * row's download button.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.PrefsStore;
import de.ov.epaper.models.Issue;

import org.json.JSONObject;
import org.junit.Test;

public class PurchaseTest extends AppTest {

    @Test
    public void unpaidStoreSellsNothingAndASoldPurchaseUnlocksTheIssue() throws Exception {
        loggedIn("leser@example.org", "geheim123", false);
        MainActivity activity = launch();
        RecyclerView pager = activity.findViewById(R.id.recycler_view_ex);
        // findViewHolderForAdapterPosition returns null until a row is laid out, so the wait needs
        // both the four rows and a bound first holder.
        waitFor("the issue list", () -> pager.getAdapter().getItemCount() == 4 && pager.findViewHolderForAdapterPosition(0) != null);
        View buy = pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_buy);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        // Even a tap that sells nothing stores the price under the key spelled "currentIssePrice".
        assertEquals("0.99", PrefsStore.getInstance(activity).getString("currentIssePrice"));
        Issue issue = Issue.find(Issue.class, "issue = ?", "ov-20261216").get(0);
        assertFalse(issue.isAvailable());

        billing.sellNextPurchase();
        buy.performClick();
        // The sale's data is JSON in the result's INAPP_PURCHASE_DATA extra, and its
        // developerPayload is a second JSON string carrying the local issue id and the price.
        JSONObject purchase = new JSONObject(billing.purchaseResult().getStringExtra("INAPP_PURCHASE_DATA"));
        JSONObject payload = new JSONObject(purchase.getString("developerPayload"));
        assertEquals(issue.getId().longValue(), payload.getLong("issue"));
        assertEquals("0.99", payload.getString("price"));

        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, billing.purchaseResult());
        Issue bought = Issue.findById(Issue.class, issue.getId());
        assertTrue(bought.isAvailable());
        assertEquals(8, billing.consumePurchase(3, activity.getPackageName(), purchase.getString("purchaseToken")));
        // The purchase is reported in the background, so the refresh waits for the synced flag
        // first.
        waitFor("the purchase sync", () -> Issue.findById(Issue.class, issue.getId()).isPurchaseSynced());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor("the reloaded row", () -> pager.findViewHolderForAdapterPosition(0) != null
                && pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
    }
}
