package de.ov.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import com.android.vending.billing.StoreBillingService;
import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.BadgeManager;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.helpers.SupplementManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for the tests: the API server replacement on 127.0.0.1 with its own copy of
 * the data, the store's billing stand-in bound for the app's billing intent, and MainActivity
 * launched through its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer server;
    protected Path data;
    protected StoreBillingService billing;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        for (Class<?> singleton : new Class<?>[]{BadgeManager.class, IssueManager.class, SupplementManager.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        data = Files.createTempDirectory("api-data");
        copy(new File("stubs/data").toPath(), data);
        prepareData();
        server = new ApiServer(data.toFile());
        Application.API_URL = "http://127.0.0.1:" + server.start(0) + "/api";
        billing = new StoreBillingService(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** A test that needs other seed data (a subscriber, say) changes its own copy here. */
    protected void prepareData() throws Exception {
    }

    @After
    public void stopHost() throws InterruptedException {
        // answers still on their way are delivered to this test's screen, not to the next test's
        for (int i = 0; i < 12; i++) {
            idle();
            Thread.sleep(25);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Stores the user's credentials as a successful login does. */
    protected static void loggedIn(String user, String password, boolean subscribed) {
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).login(user, password);
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).setSubscribed(subscribed);
    }

    /** Makes the seeded user a subscriber in this test's own copy of the server data. */
    protected void subscribeSeededUser() throws Exception {
        Path users = data.resolve("users.json");
        Files.writeString(users, Files.readString(users).replace("\"subscription\": false", "\"subscription\": true"));
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Switches MainActivity's tab and lets the tab's fragment come up. */
    protected static void showTab(MainActivity activity, int tab) {
        ((FragmentTabHost) activity.findViewById(R.id.content_frame)).setCurrentTab(tab);
        idle();
    }

    /** Connects or disconnects wifi; mobile data stays connected, as Robolectric starts. */
    protected static void wifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: answers come from the server's threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The texts of the visible TextViews (buttons included) under the view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (var paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
