/*
 * Checks the navigation drawer of the main activity and the in-app web page activity it opens. tap
 * clicks a drawer entry and drains the main looper. confirmAndGetUrl accepts the latest alert and
 * reads the data of the next started view intent, so it must follow a tap that asks before leaving
 * the app. The second test builds the web page activity directly and drives its link client and
 * home button.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.ListView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.activities.WebViewActivity;
import de.ov.epaper.toast.ExternalLinkClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrawerTest extends AppTest {

    private MainActivity activity;

    private void tap(int position) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The view is null, and the position serves as both position and id.
        drawer.performItemClick(null, position, position);
        idle();
    }

    /** Confirms the dialog the entry asked with and returns the started view intent's address. */
    private String confirmAndGetUrl() {
        // Takes the most recent alert, so it relies on the tap just before having shown one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void entriesOpenRegistrationPagesAndAskBeforeLeavingTheApp() {
        activity = launch();
        tap(0);
        // Entry 0 starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(3);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Entry 3 opens the web page activity; its page extra names the local page to show.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("imprint", page.getStringExtra("page"));

        tap(5);
        assertEquals(activity.getString(R.string.facebook_url_web), confirmAndGetUrl());
        tap(6);
        assertEquals(activity.getString(R.string.twitter_url_web), confirmAndGetUrl());
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Once a package with this name is installed in the shadow package manager, entry 6
        // switches from the web URL to the app URL.
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        tap(6);
        assertEquals(activity.getString(R.string.twitter_url_app), confirmAndGetUrl());
        tap(7);
        // Entry 7 points the store at the app's own package id.
        assertEquals("market://details?id=de.ov.epaper", confirmAndGetUrl());

        tap(1);
        // Entry 1 switches to tab 3, where the registration email field is shown.
        assertEquals(3, ((FragmentTabHost) activity.findViewById(R.id.content_frame)).getCurrentTab());
        assertNotNull(activity.findViewById(R.id.register_email));
    }

    @Test
    public void webPageLoadsItsAssetAndALinkAsksBeforeTheBrowser() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("page", "privacy")).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The page extra privacy becomes the asset URL of privacy.html.
        assertEquals("file:///android_asset/privacy.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(new String(web.getAssets().open("privacy.html").readAllBytes(), "UTF-8").contains("Datenschutz"));

        // Returning true keeps the web view from loading the link itself, and nothing starts until
        // the dialog is confirmed.
        assertTrue(new ExternalLinkClient(web).shouldOverrideUrlLoading(view, "https://example.org/"));
        assertNull(shadowOf(web).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.org/", shadowOf(web).getNextStartedActivity().getDataString());

        shadowOf(web).clickMenuItem(android.R.id.home);
        // The home menu item finishes the activity.
        assertTrue(web.isFinishing());
    }
}
