/*
 * Handles taps on the navigation drawer list by closing the drawer and acting on the tapped
 * position. Position 1 starts registration on the login tab, positions 2 to 4 open the web view
 * page for privacy, imprint or terms, and 5 to 7 ask for confirmation before leaving the app for
 * Facebook, Twitter or the Play store. Other positions, including 0, only close the drawer. Only
 * the web view cases set the intent started after the switch; the rest start their own activities
 * or finish their work inside the case.
 */
package de.ov.epaper.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ov.epaper.R;
import de.ov.epaper.activities.WebViewActivity;
import de.ov.epaper.fragments.LoginFragment;
import de.ov.epaper.toast.DialogUtils;

public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

    android.support.v7.app.AppCompatActivity activity;
    DrawerLayout drawerLayout;
    FragmentTabHost tabHost;
    ListView drawerList;

    public DrawerItemClickListener(android.support.v7.app.AppCompatActivity activity,
                                   DrawerLayout drawerLayout,
                                   FragmentTabHost tabHost,
                                   ListView drawerList)
    {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.tabHost = tabHost;
        this.drawerList = drawerList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The drawer closes first for every position, including those with no action.
        drawerLayout.closeDrawer(drawerList);
        Intent intent = null;

        switch(position) {
            case 1:
                // The flag goes into the activity's private preferences; apply updates the
                // in-memory values at once, so reads made after the tab switch already see it.
                SharedPreferences.Editor editor =
                        activity.getPreferences(Context.MODE_PRIVATE).edit();
                editor.putBoolean("_triggerRegister", true);
                editor.apply();
                // Tab index 3 is the fourth tab, matching the "tab4" tag looked up next.
                tabHost.setCurrentTab(3);
                LoginFragment fragment =
                        (LoginFragment)activity.getSupportFragmentManager()
                                .findFragmentByTag("tab4");
                // The fragment is null if its tab has not been created yet; in that case only the
                // stored flag is set.
                if (fragment != null) {
                    fragment.checkPendingRegistration();
                }
                break;
            case 2:
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("page", "privacy");
                break;
            case 3:
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("page", "imprint");
                break;
            case 4:
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("page", "terms");
                break;
            case 5:
                DialogUtils.showDialog(activity,
                        activity.getString(R.string.redirect_facebook_title),
                        activity.getString(R.string.redirect_facebook_message),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The web url is also the fallback when the Facebook app is not
                                // installed.
                                String url = activity.getString(R.string.facebook_url_web);
                                try {
                                    Intent viewIntent = null;
                                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.facebook.katana",0);
                                    // An installed app at or above this version code gets the web
                                    // url wrapped in the app-modal format string; older installed
                                    // versions get the fixed app url instead.
                                    if (packageInfo.versionCode >= 3002850) {
                                        url = activity.getString(R.string.facebook_url_app_modal, url);
                                        viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    } else {
                                        viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.facebook_url_app)));
                                    }
                                    activity.startActivity(viewIntent);
                                } catch (PackageManager.NameNotFoundException e) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            }
                        },
                        null,
                        new DialogInterface.OnClickListener() {
                            // Empty listener: the negative choice takes no action of its own.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            case 6:
                DialogUtils.showDialog(activity,
                        activity.getString(R.string.redirect_twitter_title),
                        activity.getString(R.string.redirect_twitter_message),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent viewIntent = null;
                                try {
                                    // The package info serves only as a presence test: if the
                                    // Twitter app is installed its app url opens, otherwise the
                                    // lookup throws and the web url is used.
                                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.twitter.android",0);
                                    viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.twitter_url_app)));
                                } catch (PackageManager.NameNotFoundException e) {
                                    viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.twitter_url_web)));
                                }
                                activity.startActivity(viewIntent);
                            }
                        },
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            case 7:
                DialogUtils.showDialog(activity,
                        activity.getString(R.string.redirect_appstore_title),
                        activity.getString(R.string.redirect_appstore_message),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The app url is tried first; if no installed activity can open
                                // it, ActivityNotFoundException selects the web url for the same
                                // package name.
                                String appPackageName = activity.getPackageName();
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(activity.getString(R.string.google_play_app, appPackageName))));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    activity.startActivity(
                                            new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(activity.getString(R.string.google_play_web, appPackageName))));
                                }
                            }
                        },
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            default:
                break;
        }
        // Only positions 2 to 4 set this intent.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
