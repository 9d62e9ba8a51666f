package de.ov.epaper;

import android.content.Context;

import com.orm.SugarContext;

/**
 * The app's Application: keeps the context for the request classes, holds the API client's id
 * and secret and the API address, and starts Sugar ORM.
 */
public class Application extends android.app.Application {

    public static final String CLIENT_ID = "ov-epaper-android";
    public static final String CLIENT_SECRET = "ov-epaper-client-secret";

    /** Read from the string resource api_url on start; it points at this machine for runs here. */
    public static String API_URL;

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        API_URL = getString(R.string.api_url);
        SugarContext.init(this);
    }
}
