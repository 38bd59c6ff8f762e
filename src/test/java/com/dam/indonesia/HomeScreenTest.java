/*
 * Drives the home screen, MainActivity, through its buttons, drawer menu and dialogs, and checks
 * what each one starts or stores. click() stands for a user tap: it performs the click, lets the
 * main looper run posted work, then takes the next intent the activity started. The chosen mode
 * and settings live in static Config and PlayOfflineActivity fields, so the assertions read them
 * right after each click.
 */
package com.dam.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.dam.indonesia.bluetooth.PlayBluetoothActivity;
import com.dam.indonesia.offline.PlayOfflineActivity;
import com.dam.indonesia.online.PlayOnlineActivity;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * JUnit makes a new test object for each test, so each test starts from its own created,
     * started and resumed activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity home = controller.get();

    /**
     * Returns null when the tap started no activity, which the network check at the end relies on.
     */
    private Intent click(int id) {
        home.findViewById(id).performClick();
        Testing.idle(100);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeScreenStartsEveryModeAndShowsTheBanner() {
        ImageView logo = home.findViewById(R.id.middle);
        // The logo bitmap is scaled to 8/10 of the display width; on a 320-pixel-wide display it
        // would be 256 pixels wide.
        assertEquals(home.getWindowManager().getDefaultDisplay().getWidth() * 8 / 10,
                ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        assertEquals(PlayOfflineActivity.class.getName(), click(R.id.btnSingle).getComponent().getClassName());
        // The single-player button sets robot mode with this device as player 2, and the offline
        // button sets human mode with player 1.
        assertEquals(PlayOfflineActivity.ROBOT, PlayOfflineActivity.PLAYER_MODE);
        assertEquals(2, PlayOfflineActivity.MY_PLAYER_ID);
        assertEquals(PlayOfflineActivity.class.getName(), click(R.id.btnOffline).getComponent().getClassName());
        assertEquals(PlayOfflineActivity.HUMAN, PlayOfflineActivity.PLAYER_MODE);
        assertEquals(1, PlayOfflineActivity.MY_PLAYER_ID);
        assertEquals(PlayOnlineActivity.class.getName(), click(R.id.btnOnline).getComponent().getClassName());
        assertEquals(PlayBluetoothActivity.class.getName(), click(R.id.btnBluetooth).getComponent().getClassName());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_dotsboxes, 0);
        // Runs the drawer's close animation in 50 steps of 20 ms, computing its scroll after each,
        // so the drawer is shut before isDrawerOpen is checked.
        for (int i = 0; i < 50; i++) {
            Testing.idle(20);
            drawer.computeScroll();
        }
        assertEquals("market://details?id=com.alrorex.dotsboxes",
                shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        assertEquals(View.VISIBLE, home.findViewById(R.id.adViewContainer).getVisibility());
    }

    @Test
    public void settingsAreSavedAndReadBackOnResume() {
        // When the settings dialog opens, it checks the radio button that matches this static
        // level.
        Config.EXPERTISE_LEVEL = 1;
        home.findViewById(R.id.iconSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) settings.findViewById(R.id.radioLevel1)).isChecked());
        settings.findViewById(R.id.radioLevel2).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        assertFalse(((RadioButton) settings.findViewById(R.id.radioLevel1)).isChecked());
        // Saving writes both settings to the key-value table as strings; the sound setting is
        // stored as "1" even though the test never touched it.
        assertEquals("2", Util.getInstance().getValueByKey(home, "EXPERTISE_LEVEL"));
        assertEquals("1", Util.getInstance().getValueByKey(home, "PLAY_SOUND"));

        // Clearing the static value first proves that resume reads the saved level back from the
        // table.
        Config.EXPERTISE_LEVEL = 0;
        controller.pause().resume();
        assertEquals(2, Config.EXPERTISE_LEVEL);
    }

    @Test
    public void helpManualShowsTheRulesFromTheApk() throws Exception {
        home.findViewById(R.id.iconHelpManual).performClick();
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.helpContent);
        assertEquals("file:///android_asset/manual.html", shadowOf(help).getLastLoadedUrl());
        try (InputStream manual = home.getAssets().open("manual.html")) {
            // The \A delimiter matches only at the start of input, so the whole asset is read as
            // one token before it is checked for the text 16.
            assertTrue(new Scanner(manual).useDelimiter("\\A").next().contains("16"));
        }
    }

    @Test
    public void shareFacebookAndReviewNeedTheNetwork() {
        Intent review = click(R.id.iconReview);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.dam.indonesia", review.getDataString());
        assertTrue(click(R.id.iconFacebook).getDataString()
                .startsWith("https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=com.dam.indonesia"));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.dam.indonesia", share.getStringExtra(Intent.EXTRA_TEXT));

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks both the mobile and the Wi-Fi network as disconnected, so the activity sees no
        // connection.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // With no network, the review tap starts nothing and shows a toast instead.
        assertEquals(null, click(R.id.iconReview));
        assertEquals("Require internet connection", ShadowToast.getTextOfLatestToast());
    }
}
