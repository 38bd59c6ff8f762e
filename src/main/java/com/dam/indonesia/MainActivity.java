/*
 * Drives the app's main menu screen. The drawer items open store listings or share the app. The
 * on-screen buttons all go through one shared click listener, which turns the tapped view's id
 * into text and hands it to onActionCompleted; that method parses it back and launches a game
 * mode. Each resume records this activity as the current one, registers a receiver that refreshes
 * the notification badge, reloads stored settings into Config and shows a banner ad. Pause, stop
 * and destroy dismiss the popup and unregister that receiver.
 */
package com.dam.indonesia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.bluetooth.PlayBluetoothActivity;
import com.dam.indonesia.offline.PlayOfflineActivity;
import com.dam.indonesia.online.PlayOnlineActivity;
import com.google.android.gms.ads.AdView;
import com.alrorex.chat.NotificationPopup;
import com.alrorex.customdialogs.ManualDialog;
import com.alrorex.customdialogs.SettingsDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.AppUpdater;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;

/**
 * Being a CustomListener lets the shared click listener send every button tap back into
 * onActionCompleted on this activity.
 */
public class MainActivity extends Activity implements
		NavigationView.OnNavigationItemSelectedListener, CustomListener {
	private String TAG = "@MainActivity";
	private MyApplication mMyApp;
	/**
	 * Rebuilt on each initControllers call and tied to the notificationNumber badge view.
	 */
	private NotificationPopup np;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setItemIconTintList(null);

		// The cast requires the application class to be MyApplication, which tracks the current
		// foreground activity.
		mMyApp = (MyApplication) this.getApplicationContext();

		// A failure while drawing the logo is ignored, so the rest of the screen still opens.
		try {
			Util.getInstance().drawGameLogo(getWindowManager().getDefaultDisplay(),
					(ImageView) findViewById(R.id.middle));
		} catch (Exception e) {
		}
		// onResume calls initControllers again, so on first launch it runs twice and the first
		// popup is replaced.
		initControllers();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only with the drawer closed does it reset the ad
		// manager and leave.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			AdManager.getInstance().reset();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onNavigationItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Each branch either opens a store page for the given package or shares the app; any other
		// id just closes the drawer, and true marks the item as handled.
		if (id == R.id.nav_dotsboxes) {
			Util.getInstance().openPlayStore(this, "com.alrorex.dotsboxes");
		} else if (id == R.id.nav_wordmaking) {
			Util.getInstance().openPlayStore(this, "com.alrorex.wordmaking");
		} else if (id == R.id.nav_budget) {
			Util.getInstance().openPlayStore(this, "com.ideas4bd.personalbudgetmanager");
		} else if (id == R.id.nav_converter) {
			Util.getInstance().openPlayStore(this, "com.alrorex.currencyconverter");
		} else if (id == R.id.nav_calendar) {
			Util.getInstance().openPlayStore(this, "com.alrorex.allcalendar");
		} else if (id == R.id.nav_share) {
			Util.getInstance().shareApp(this, false, getString(R.string.app_name) + ": an exciting board game");
		} else if (id == R.id.nav_facebook) {
			Util.getInstance().shareApp(this, true, getString(R.string.app_name) + ": an exciting board game");
		} else if (id == R.id.nav_review) {
			Util.getInstance().openPlayStore(this, this.getPackageName());
		}
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyApp.setCurrentActivity(this);
		// The filter action is MainActivity's fully qualified class name, so only broadcasts with
		// that action reach the badge refresh.
		this.registerReceiver(mMessageReceiver, new IntentFilter(MainActivity.class.getName()));
		initControllers();
		initDBInfo();

		// The banner load is posted to the main thread 100 ms after resume rather than run inline.
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				AdManager.getInstance().googleBannerAd(MainActivity.this,
						(LinearLayout) findViewById(R.id.adViewContainer), (AdView) findViewById(R.id.adView),
						Config.SHOW_AD, null);
			}
		}, 100);
	}

	/**
	 * Clears the shared current activity only if it still points here, so an activity that has
	 * already registered itself is left alone.
	 */
	private void clearReferences() {
		final Activity currActivity = mMyApp.getCurrentActivity();
		if (this.equals(currActivity))
			mMyApp.setCurrentActivity(null);
	}

	/**
	 * This can run up to three times in a row (pause, stop, destroy); the exception thrown by a
	 * repeated unregister is swallowed.
	 */
	private void onDisplayHide() {
		if (np != null)
			np.dismiss();
		try {
			unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		clearReferences();
		super.onPause();
		onDisplayHide();
	}

	@Override
	protected void onStop() {
		super.onStop();
		onDisplayHide();
	}

	@Override
	public void onDestroy() {
		clearReferences();
		super.onDestroy();
		onDisplayHide();
	}

	private void initControllers() {
		// Only a popup that is showing gets dismissed; a hidden one is simply replaced by the new
		// instance.
		if (np != null && np.isShowing()) {
			np.dismiss();
			np = null;
		}
		np = new NotificationPopup(this, (TextView) findViewById(R.id.notificationNumber));

		// These six views share one listener, which forwards the view id as text to
		// onActionCompleted.
		findViewById(R.id.btnSingle).setOnClickListener(mGlobal_OnClickListener);
		findViewById(R.id.btnOffline).setOnClickListener(mGlobal_OnClickListener);
		findViewById(R.id.btnBluetooth).setOnClickListener(mGlobal_OnClickListener);
		findViewById(R.id.btnOnline).setOnClickListener(mGlobal_OnClickListener);

		findViewById(R.id.iconHelpManual).setOnClickListener(mGlobal_OnClickListener);
		findViewById(R.id.notificationClick).setOnClickListener(mGlobal_OnClickListener);
		findViewById(R.id.iconReview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Util.getInstance().openPlayStore(MainActivity.this, MainActivity.this.getPackageName());
			}
		});
		findViewById(R.id.iconFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Util.getInstance().shareApp(MainActivity.this, true,
						getString(R.string.app_name) + ": an exciting board game");
			}
		});
		findViewById(R.id.iconSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final SettingsDialog sd = new SettingsDialog(MainActivity.this);
				final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Keeps the dialog's other window attributes and widens it to the full screen
				// width before showing it.
				lp.copyFrom(sd.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				sd.getWindow().setAttributes(lp);
				sd.show();
			}
		});
	}

	@Override
	public void onActionCompleted(final Object item) {
		try {
			// The id arrives as decimal text; a parse failure or any exception in a branch is
			// caught and the tap does nothing.
			final int id = Integer.parseInt(item.toString());
			switch (id) {
			case R.id.notificationClick:
				try {
					// The popup toggles only when the badge is visible and the device is online;
					// offline, a toast is shown instead.
					if (findViewById(R.id.notificationNumber).getVisibility() == View.VISIBLE) {
						if (Util.getInstance().isConnectingToInternet(this))
							np.togglePopup();
						else
							Toast.makeText(this, "Please connect to internet first.", Toast.LENGTH_LONG).show();
					}
				} catch (final Exception e) {
				}
				break;

			case R.id.iconHelpManual:
				final ManualDialog md = new ManualDialog(this, null);
				final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(md.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				md.getWindow().setAttributes(lp);
				md.show();
				break;

			case R.id.btnOnline:
				initGame(2);
				break;

			case R.id.btnBluetooth:
				initGame(1);
				break;

			case R.id.btnOffline:
				// Both offline modes start the same activity, set up through these statics before
				// it starts: here player 1 against a human, below player 2 against the robot.
				PlayOfflineActivity.MY_PLAYER_ID = 1;
				PlayOfflineActivity.PLAYER_MODE = PlayOfflineActivity.HUMAN;
				initGame(0);
				break;

			case R.id.btnSingle:
				PlayOfflineActivity.MY_PLAYER_ID = 2;
				PlayOfflineActivity.PLAYER_MODE = PlayOfflineActivity.ROBOT;
				initGame(0);
				break;
			}
		} catch (final Exception e) {
		}
	}

	// playMode: 2 = online, 1 = bluetooth, anything else = offline
	private void initGame(final int playMode) {
		Intent i;
		if (playMode == 2)
			i = new Intent(getApplicationContext(), PlayOnlineActivity.class);
		else if (playMode == 1)
			i = new Intent(getApplicationContext(), PlayBluetoothActivity.class);
		else
			i = new Intent(getApplicationContext(), PlayOfflineActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The broadcast's contents are ignored; any matching broadcast just refreshes the
			// badge count.
			Util.getInstance().handleNotification(getApplicationContext(),
					(TextView) findViewById(R.id.notificationNumber));
		}
	};

	private void initDBInfo() {
		try {
			// If reading PLAYER_ID throws, APP_ID is skipped and keeps its previous value.
			Config.PLAYER_ID = Util.getInstance().getValueByKey(this, "PLAYER_ID");
			Config.APP_ID = Util.getInstance().getValueByKey(this, "APP_ID");
		} catch (final Exception e) {
		}
		try {
			// A missing or non-numeric value makes parseInt throw, so the setting falls back to 1;
			// a stored "0" gives 0.
			Config.PLAY_SOUND = Integer.parseInt(Util.getInstance().getValueByKey(this, "PLAY_SOUND"));
		} catch (final Exception e) {
			Config.PLAY_SOUND = 1;
		}
		try {
			Config.EXPERTISE_LEVEL = Integer.parseInt(Util.getInstance().getValueByKey(this, "EXPERTISE_LEVEL"));
		} catch (final Exception e) {
			Config.EXPERTISE_LEVEL = 1;
		}
		// The badge refresh and update check run again on every resume.
		Util.getInstance().handleNotification(getApplicationContext(), (TextView) findViewById(R.id.notificationNumber));
		AppUpdater.getInstance().trigger(this);
	}

	final View.OnClickListener mGlobal_OnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// The id is passed as text, e.g. 2131230800 becomes "2131230800", and parsed back in
			// onActionCompleted.
			MainActivity.this.onActionCompleted("" + v.getId());
		}
	};
}
