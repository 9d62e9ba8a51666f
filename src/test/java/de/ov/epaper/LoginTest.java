/*
 * Tests the login tab: logging in and out, a wrong password and an unreachable server, how
 * credentials are stored in shared preferences, a direct login check request, and the contact
 * actions. submit fills both fields, clears recorded alerts, taps the action button, waits for a
 * new alert and returns its message. It uses the activity field, so openLogin must run first.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.request.CheckLoginRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    private MainActivity activity;

    private void openLogin() {
        activity = launch();
        showTab(activity, 3);
    }

    private String submit(String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Without the reset, waitFor could see an alert left from an earlier submit and return its
        // message.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.action).performClick();
        waitFor("the login answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void loginStoresTheUserAndLogoutClearsIt() {
        openLogin();
        // This text is the server's answer to the correct password.
        assertEquals("Sie sind jetzt angemeldet.", submit("leser@example.org", "geheim123"));
        LoginManager login = LoginManager.getInstance(activity);
        assertTrue(login.isLoggedIn());
        assertFalse(login.isSubscribed());
        // Once logged in, the title reads logout and the password field is hidden. The same action
        // button then logs out.
        assertEquals(activity.getString(R.string.logout), title());
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());

        activity.findViewById(R.id.action).performClick();
        idle();
        assertFalse(LoginManager.getInstance(activity).isLoggedIn());
        assertEquals(activity.getString(R.string.login), title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAFailedRequestTheConnectionError() {
        openLogin();
        assertEquals("E-Mail oder Passwort ist falsch.", submit("leser@example.org", "falsch"));
        assertFalse(LoginManager.getInstance(activity).isLoggedIn());

        // With the server stopped the request fails, so the app's connection error string is shown
        // instead of a server message.
        server.stop();
        assertEquals(activity.getString(R.string.connection_failed), submit("leser@example.org", "geheim123"));
        assertFalse(LoginManager.getInstance(activity).isLoggedIn());
    }

    @Test
    public void credentialsAreStoredEncryptedAndReadBackAsTyped() {
        Context context = RuntimeEnvironment.getApplication();
        // Surrounding spaces in the user name are dropped on read-back. The password with a quote,
        // a backslash and an umlaut must come back exactly.
        LoginManager.getInstance(context).login("  leser@example.org ", "pä\"ss\\wort");
        String stored = context.getSharedPreferences("userprovider", Context.MODE_PRIVATE).getString("password", null);
        // The value under password in the userprovider preferences is neither the typed text nor
        // contains its tail.
        assertFalse(stored.contains("wort"));
        assertNotEquals("pä\"ss\\wort", stored);
        assertEquals("leser@example.org", LoginManager.getInstance(context).getUsername());
        assertEquals("pä\"ss\\wort", LoginManager.getInstance(context).getPassword());

        // A second login replaces the user name, including non-ASCII letters.
        LoginManager.getInstance(context).login("jürgen.müller", "geheim");
        assertEquals("jürgen.müller", LoginManager.getInstance(context).getUsername());
    }

    @Test
    public void aLoginCheckWhileLoggedInSendsTheGivenCredentials() {
        loggedIn("leser@example.org", "geheim123", false);
        // A one-element array lets the anonymous callback hand back a value, since captured locals
        // must be effectively final.
        String[] answer = new String[1];
        // Even though correct credentials are stored, the request sends the given wrong password,
        // so the server rejects it.
        CheckLoginRequest.checkLogin(RuntimeEnvironment.getApplication(), "leser@example.org", "falsch", new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                answer[0] = response.toString();
            }
        }, null);
        waitFor("the login answer", () -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("E-Mail oder Passwort ist falsch."));
    }

    @Test
    public void forgotPasswordCallAndMailStartTheirIntents() {
        // CALL_PHONE is granted so the phone contact starts ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        openLogin();
        activity.findViewById(R.id.forgot_password).performClick();
        assertEquals(activity.getString(R.string.login_password_url), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.contact_phone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0441123456", call.getDataString());
        activity.findViewById(R.id.contact_email).performClick();
        assertEquals("mailto:leserservice@ov-epaper.de", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
