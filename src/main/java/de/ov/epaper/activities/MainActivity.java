/*
 * Hosts the app's main screen: a four-tab FragmentTabHost (issues, archive, news, login) under a
 * toolbar whose drawer toggle opens a navigation list. It binds to the Play in-app billing
 * service, finishes issue purchases in onActivityResult, and reports each purchase to the server.
 * Tab widgets, touch listeners, back-stack changes and event-bus messages all feed into one shared
 * drawerToggle, which must be created by setupDrawer before any of them fire. Between onStart and
 * onStop it receives TextValue events that switch tabs, pop fragments or resync the toggle. A deep
 * link that points at a news item opens the news tab when the user is logged in and subscribed.
 */
package de.ov.epaper.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.adapters.MenuAdapter;
import de.ov.epaper.fragments.ArchiveFragment;
import de.ov.epaper.fragments.IssuesFragment;
import de.ov.epaper.fragments.LoginFragment;
import de.ov.epaper.fragments.NewsFragment;
import de.ov.epaper.helpers.ArticleManager;
import de.ov.epaper.helpers.BadgeManager;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.helpers.PrefsStore;
import de.ov.epaper.listeners.DrawerItemClickListener;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.TextValue;
import de.ov.epaper.request.PurchaseIssueRequest;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.EventBusHelper;

import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements
	FragmentManager.OnBackStackChangedListener, Toolbar.OnMenuItemClickListener {

	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private FragmentTabHost tabHost;
	/**
	 * Holds null until onServiceConnected delivers a binder, and again after a disconnect, so
	 * callers of getBillingService must handle null.
	 */
	com.android.vending.billing.IInAppBillingService billingService;
	ServiceConnection serviceConnection;

	/**
	 * The overlay is hidden in onCreate and hidden again by its close button.
	 */
	private RelativeLayout adOverlay;
	Toolbar toolbar;
	
	/**
	 * Builds one tab's indicator view from tab_indicator, inflated without attaching it so that
	 * addTab can place it. The badge label is registered with BadgeManager and starts hidden, so
	 * only BadgeManager can make it visible.
	 */
	public View createTabIndicator(LayoutInflater inflater, FragmentTabHost tabHost, int image) {
		View view = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);

		ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
		iconView.setImageResource(image);
		
		TextView labelView = (TextView) view.findViewById(R.id.text_view);
		BadgeManager.getInstance(this).addLabel(labelView);
		labelView.setVisibility(View.GONE);
		
		return view;
	}

    @Override
    public void onBackStackChanged() {
    	popBackStack();
    }
    
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	@Override
	public boolean onSupportNavigateUp() {
		getSupportFragmentManager().popBackStack();
		return true;
	}
	
	public com.android.vending.billing.IInAppBillingService getBillingService() {
		return billingService;
	}

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Needs drawerLayout and toolbar to be assigned first, which onCreate does before calling it.
	 */
	public void setupDrawer() {


		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ink, R.string.ink) {
			
			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				System.out.println("onDrawerOpenend");
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Passes an offset of zero instead of the real slide offset, so the toggle icon
				// does not animate while the drawer is dragged.
				super.onDrawerSlide(drawerView, 0);
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				System.out.println("onDrawerClosed");
				invalidateOptionsMenu();
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);

		// The toolbar has to be installed as the support action bar before the getSupportActionBar
		// calls below, which would otherwise return null.
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// disable back icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// disable app label
		getSupportActionBar().setDisplayShowTitleEnabled(false);

	}
	
	
	public void popBackStack() {
		getSupportFragmentManager().getBackStackEntryCount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles only request code 1001, the purchase flow; resultCode decides below whether
		// anything happens at all.
		if (requestCode == 1001) {           
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				// Consumes the purchase with billing API version 3 so it can be bought again. The
				// value read from "token" or "purchaseToken" is a purchase token, not a SKU. A
				// failure here shows a message but does not stop the block below.
				try {
					EventBusHelper.postStatus("startLoading");
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.optString("token", jo.optString("purchaseToken"));
					billingService.consumePurchase(3, getPackageName(), sku);
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtils.showMessage(this, getString(R.string.attention), "Kauf wurde abgebrochen");
				}

				try {
					// The developerPayload is itself a JSON string carrying the issue id and the
					// price. If it cannot be parsed, or the issue cannot be loaded, the catch
					// below posts an empty status and shows the cancel message.
					JSONObject json = new JSONObject(new JSONObject(purchaseData).getString("developerPayload"));
					final Issue issue = Issue.findById(Issue.class, json.getInt("issue"));
					issue.setAvailable(true);
					issue.setPurchased(true);
					issue.setPurchasedOn(new Date());
					// The issue is marked purchased and saved locally before the server is told,
					// so it becomes readable even when the request below fails.
					issue.save();
					
					EventBusHelper.postStatus("purchaseDone");
					
					String price = json.getString("price");
					
					// Reports the purchase to the server. purchaseSynced is set only on success;
					// the error callback does nothing, so the flag stays false after a failure.
					new PurchaseIssueRequest(this, issue, price, 
							new ResponseCallback() {
								@Override
								public void onResponse(Object response) {
									issue.setPurchaseSynced(true);
									issue.save();
								}
					}, new ErrorCallback() {
						@Override
						public void onErrorResponse(com.android.volley.VolleyError error) {
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					EventBusHelper.postStatus("");
					
					DialogUtils.showMessage(this, getString(R.string.attention), "Kauf wurde abgebrochen");
				}
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The drawer toggle is refreshed only while the first tab is shown.
        if (tabHost.getCurrentTab() == 0) {
        	drawerToggle.onConfigurationChanged(newConfig);
        	drawerToggle.syncState();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// prepare navigation
		MenuAdapter menuAdapter = new MenuAdapter(this, R.layout.navigation_item);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(menuAdapter);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		// prepare tabhost
		tabHost = (FragmentTabHost) findViewById(R.id.content_frame);
		// setup must run before any addTab. The spec tags "tab1" to "tab4" also become the tags
		// under which FragmentTabHost adds each fragment, which is how onEvent finds the login
		// fragment as "tab4".
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		tabHost.getTabWidget().setDividerDrawable(null);

		tabHost.getTabWidget().setStripEnabled(false);
		
		tabHost.addTab(
				tabHost.newTabSpec("tab1").setIndicator(
						createTabIndicator(
								getLayoutInflater(),
								tabHost,
								R.drawable.tab_indicator_issues
								)
						), IssuesFragment.class, null
				);
		
		tabHost.addTab(
				tabHost.newTabSpec("tab2").setIndicator(
						createTabIndicator(
								getLayoutInflater(),
								tabHost,
								R.drawable.tab_indicator_archive
						)
				), ArchiveFragment.class, null
		);

		tabHost.addTab(
				tabHost.newTabSpec("tab3").setIndicator(
						createTabIndicator(
								getLayoutInflater(),
								tabHost,
								R.drawable.tab_indicator_news
						)
				), NewsFragment.class, null);

		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(
				createTabIndicator(
						getLayoutInflater(),
						tabHost, 
						R.drawable.tab_indicator_login
				)
		), LoginFragment.class, null);
		
		tabHost.setCurrentTab(0);
		// Changing tabs, including through setCurrentTab in onEvent, posts "tabChanged"; onEvent
		// answers by popping the back stack and resyncing the toggle.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				EventBusHelper.postStatus("tabChanged");
			}
		});
		
		setupDrawer();


		// With fragments on the back stack the toolbar shows an up arrow. When the stack empties
		// the arrow goes away and syncState brings the drawer icon back.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int count = getSupportFragmentManager().getBackStackEntryCount();
				Log.d("stackHeight", "" + count);
				if (count > 0) {
					getSupportActionBar().setDisplayShowTitleEnabled(false);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}else{
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setDisplayShowTitleEnabled(false);
					
					drawerToggle.syncState();
				}
			}
		});
		
		
		drawerList.setOnItemClickListener(new DrawerItemClickListener(this, drawerLayout, tabHost, drawerList));

		// The indicator views are tagged by zero-based index ("tab0" to "tab3"), unlike the
		// one-based spec tags. "tab2" here is the news tab, whose spec tag is "tab3".
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setTag("tab" + i);
		}
		
		
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
				
					// Only ACTION_UP is inspected, and false is returned in every other case so
					// the tab widget still handles the touch and switches tabs itself.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						String tag = (String)view.getTag();
						Log.d("clicked", tag);
						
						if (tag.equals("tab0")) {
							EventBusHelper.postStatus("tabChanged");
						}
						
						if (tag.equals("tab2")) {
							// The news tab needs both a login and a subscription. Without them a
							// dialog offers to log in (posting "gotoLogin"), and returning true
							// consumes the touch so the tab does not change.
							if (!LoginManager.getInstance(MainActivity.this).isLoggedIn() || !LoginManager.getInstance(MainActivity.this).isSubscribed()) {
								DialogUtils.showDialog(
										MainActivity.this,
										MainActivity.this.getString(R.string.news_tabselected_title),
										MainActivity.this.getString(R.string.news_tabselected_message),
										MainActivity.this.getString(R.string.login),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												EventBusHelper.postStatus("gotoLogin");
											}
										}, null, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}
										);
								return true;
							}
						}
					}

					return false;
				}
			});
		}
	 
		// service
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
			}
		};

		// Binds explicitly to the Play Store package's billing service; billingService stays null
		// until the connection callback runs.
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		
		
		ArticleManager.fetchArticles(this, new ResponseCallback() {
			@Override
			public void onResponse(Object response) {
				
			}
		}, null);
		
		adOverlay = (RelativeLayout) findViewById(R.id.overlay_ad);
		adOverlay.setVisibility(View.GONE);
		
		Button closeButton = (Button)findViewById(R.id.overlay_ad_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adOverlay.setVisibility(View.GONE);
			}
		});
		
		Uri uri = getIntent().getData();
		if (uri != null && uri.getScheme() != null && uri.getScheme().equals("ov-app")
				&& "news".equals(uri.getHost()) && uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d{1,9}") && Integer.parseInt(uri.getLastPathSegment()) > 0) {
			PrefsStore.getInstance(MainActivity.this).putInt("newsClicked", Integer.parseInt(uri.getLastPathSegment()));
			
			long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis() + 100;
			float x = 0.0f;
			float y = 0.0f;
			int metaState = 0;
			// A synthetic ACTION_UP sent to the news tab's indicator (index 2) runs the same touch
			// listener, so a user who is not logged in or not subscribed gets the login dialog.
			MotionEvent motionEvent = MotionEvent.obtain(
					downTime, 
					eventTime, 
					MotionEvent.ACTION_UP,
					x, 
					y, 
					metaState
					);
			tabHost.getTabWidget().getChildAt(2).dispatchTouchEvent(motionEvent);
			// The tab switches only for users who are logged in and subscribed; everyone else
			// stays on the current tab with the dialog.
			if (LoginManager.getInstance(MainActivity.this).isLoggedIn() && LoginManager.getInstance(MainActivity.this).isSubscribed())
				tabHost.setCurrentTab(2); //news
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unbindService runs only while a binder is held.
		if (billingService != null) {
			unbindService(serviceConnection);	
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Events are delivered only between onStart and onStop; anything posted while the activity
		// is stopped never reaches onEvent.
		EventBusHelper.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventBusHelper.unregister(this);
	}

	/**
	 * Each of the four message values is checked on its own, so one message runs at most one
	 * branch; tab index 3 is the login tab.
	 */
	public void onEvent(TextValue message) {
		if (message.value.equals("gotoRegister")) {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Stores the registration request in the activity's private preferences before the tab
			// switch.
			editor.putBoolean("_triggerRegister", true);
			editor.apply();
			
			tabHost.setCurrentTab(3);
			
			LoginFragment loginFragment = (LoginFragment)getSupportFragmentManager().findFragmentByTag("tab4");
			// The fragment is null if the login tab has never been shown, and the direct call is
			// then skipped.
			if (loginFragment != null) {
				loginFragment.checkPendingRegistration();
			}
		}
	
		if (message.value.equals("gotoLogin")) {
			tabHost.setCurrentTab(3);
		}
		
		if (message.value.equals("tabChanged")) {
			// Leaving a tab removes one fragment pushed inside it, so the next tab starts without
			// a leftover up arrow.
			getSupportFragmentManager().popBackStack();
			
			drawerToggle.syncState();
		}

		if (message.value.equals("syncToggleState")) {
			drawerToggle.syncState();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		int id = item.getItemId();
		
		
		// While fragments are stacked the toggle is bypassed and false is returned, so AppCompat
		// hands the home press to onSupportNavigateUp instead of opening the drawer.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			return false;
		}
		
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (id == android.R.id.home) {
			Log.d("android id home", "action bar clicked");
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle icon after the activity's state has been restored, once onCreate has
		// built drawerToggle.
		drawerToggle.syncState();
	}

}
