/*
 * Robolectric tests drive the home screen, the chat screen and the messaging services against a
 * local backend and push endpoint. setUp starts both, points Config at them and registers two
 * players with tokens, and tearDown stops them. Each test feeds in pushes, stored rows or clicks.
 * It then checks the message_table rows, notifications, dialogs, started intents, backend requests
 * and received pushes. The helpers at the end build that input and read the resulting state back.
 */
package com.alrorex.chat;

import static com.dam.indonesia.Testing.idle;
import static com.dam.indonesia.Testing.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorex.helper.AppUpdater;
import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.dam.indonesia.MainActivity;
import com.dam.indonesia.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.GameBackend;
import standin.PushEndpoint;

/** Messages, push, the unread popup, the chat screen and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * One day in milliseconds (86,400,000). It is multiplied as a long, so a large daysAgo cannot
     * overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private GameBackend backend;
    private PushEndpoint push;
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = GameBackend.start();
        // The endpoint gets the same key that Config.API_KEY is set to below, and POST2FCM sends
        // that key as "key=server-key".
        push = PushEndpoint.start("server-key");
        Config.URL = backend.url();
        Config.FCM_URL = push.url();
        Config.API_KEY = "server-key";
        // The id that pushes from this device carry as "sender", checked in the chat test.
        Config.PLAYER_ID = "me1";
        // Set through reflection so the first resume in a test runs the update check. The update
        // test sets it again later to force one more check.
        ReflectionHelpers.setField(AppUpdater.getInstance(), "showUpdater", true);
        // Registered players answer the player_names and player_token requests. An id left out,
        // such as p3 or p9, gets no name or token.
        backend.registerPlayer("p1", "Ann", "tok1");
        backend.registerPlayer("p2", "Bob", "tok2");
    }

    @After
    public void tearDown() {
        backend.stop();
        push.stop();
    }

    @Test
    public void updateCheckOffersTheNewVersionOnce() throws Exception {
        // A backend that was started and then stopped leaves a URL nothing answers, so the first
        // check fails and shows no dialog.
        GameBackend down = GameBackend.start();
        down.stop();
        Config.URL = down.url();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Config.URL = backend.url();
        backend.setLatestVersion(99, "Version 99 is out", "market://details?id=new.app");
        // Pausing and resuming the home screen runs the check again, this time against the live
        // backend.
        home.pause().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Index 0 is the only versioncheck the live backend saw; the failed first attempt went to
        // the other URL.
        assertEquals("versioncheck", backend.requests().get(0).get("action"));
        // the version reported is the one installed
        assertEquals("" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                backend.requests().get(0).get("version"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update App", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 99 is out", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Later"
        idle(100);
        // "Later" closes the dialog without starting any activity.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // answered: the next resume asks no more
        home.pause().resume();
        idle(500);
        // Still one request after another resume, so an answered check is not repeated.
        assertEquals(1, backend.requests().size());

        // Setting the flag again lets the next resume check once more. The wait then looks for a
        // dialog different from the first one.
        ReflectionHelpers.setField(AppUpdater.getInstance(), "showUpdater", true);
        home.pause().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Update"
        idle(100);
        // "Update" opens the store link the backend reported, as an ACTION_VIEW intent.
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=new.app", store.getDataString());
    }

    @Test
    public void pushWithTheAppAwayIsStoredAndNotified() {
        receive("p1", "hello");
        // A text containing Config.EMOJI_NULL_MESSAGE is not stored, so only p1's message appears,
        // unread (1) and addressed to "ME".
        receive("p2", "x " + Config.EMOJI_NULL_MESSAGE);
        assertEquals(Arrays.asList("p1>ME:hello:1"), messages());

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // After both pushes only one notification remains. Its intent names p2, the later sender,
        // although p2's message was not stored.
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ChatBoxActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p2", open.getStringExtra("OPPONENT_PLAYER_ID")); // the sender of the message shown
        // Android 8 and later show a notification without a channel only for a target below 26.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
    }

    @Test
    public void pushWithHomeInFrontUpdatesTheBadge() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = home.findViewById(R.id.notificationNumber);
        // Hidden while nothing is unread.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // With the home screen reported on top, pushes update the badge to 2 and post no
        // notification.
        inFront(MainActivity.class);
        receive("p1", "hello");
        receive("p2", "hi");
        idle(100);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void unreadPopupListsSendersAndOpensTheirChat() {
        // p1 has two unread messages, p2 one unread and one read, and p3 is unknown to the
        // backend.
        store("p1", "ME", "first", 1, 2);
        store("p1", "ME", "last", 1, 1);
        store("p2", "ME", "hey", 1, 1);
        store("p3", "ME", "from an unknown player", 1, 1);
        store("p2", "ME", "read already", 0, 3);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        home.findViewById(R.id.notificationClick).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof NotificationPopup && popup.isShowing());
        ListView list = popup.findViewById(R.id.popup_list);
        // The list is filled only after the player_names reply arrives, hence the wait and the
        // request check below.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(backend.requests().stream().anyMatch(r -> "player_names".equals(r.get("action"))));

        List<String> rows = new ArrayList<>();
        View ann = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.fromName)).getText().toString();
            rows.add(name + ": " + ((TextView) row.findViewById(R.id.notificationMessage)).getText());
            if (name.startsWith("Ann")) {
                ann = row;
            }
        }
        Collections.sort(rows);
        // Sorted because the row order is not asserted. The count in brackets counts only unread
        // rows: p1 has 2, and p2 has 1 because its read row is left out. The text shown is the
        // newest one, so p1 shows "last", stored one day ago. p3 gets no row, having no name.
        assertEquals(Arrays.asList("Ann (2): last", "Bob (1): hey"), rows);

        // A click opens the chat with the sender's id, name and token, and closes the popup.
        ann.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatBoxActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("p1", chat.getStringExtra("OPPONENT_PLAYER_ID"));
        assertEquals("Ann", chat.getStringExtra("OPPONENT_NAME"));
        assertEquals("tok1", chat.getStringExtra("OPPONENT_TOKEN"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void chatShowsHistorySendsAndReceives() {
        // p1 wrote "recent" a day ago (unread) and "old" six days ago (read), "mine" was sent to
        // p1 two days ago, and p2's row is from today.
        store("p1", "ME", "recent", 1, 1);
        store("ME", "p1", "mine", 0, 2);
        store("p1", "ME", "old", 0, 6);
        store("p2", "ME", "other", 1, 0);
        Intent intent = new Intent(app, ChatBoxActivity.class).putExtra("OPPONENT_PLAYER_ID", "p1")
                .putExtra("OPPONENT_NAME", "Ann").putExtra("OPPONENT_TOKEN", "tok1");
        ChatBoxActivity chat = Robolectric.buildActivity(ChatBoxActivity.class, intent).setup().get();
        idle(100);
        assertEquals("Chat with Ann", ((TextView) chat.findViewById(R.id.chatWith)).getText().toString());
        // The default view leaves out the six-day-old message and lists the rest oldest first,
        // with own messages on the right.
        assertEquals(Arrays.asList(">mine", "<recent"), rows(chat));
        // Opening p1's chat marks p1's messages read, while p2's row stays unread.
        assertEquals(Arrays.asList("p1>ME:recent:0", "ME>p1:mine:0", "p1>ME:old:0", "p2>ME:other:1"), messages());

        chat.findViewById(R.id.chatMenu).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
        menu.getAdapter().getView(0, null, menu).performClick(); // "Last 7 days"
        // The first menu entry widens the range to seven days, so "old" is shown first.
        assertEquals(Arrays.asList("<old", ">mine", "<recent"), rows(chat));

        TextView text = chat.findViewById(R.id.chatText);
        // Text of only spaces sends nothing, while "hello " is trimmed. That is why exactly one
        // row is added, at index 3, and exactly one push is received.
        text.setText("  ");
        chat.findViewById(R.id.btnSend).performClick();
        text.setText("hello ");
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals(">hello", rows(chat).get(3));
        assertEquals("", text.getText().toString());
        waitFor(() -> push.received().size() > 0);
        idle(200);
        assertEquals(1, push.received().size());
        PushEndpoint.Push sent = push.received().get(0);
        // The push goes to p1's token and carries this device's id as sender.
        assertEquals("tok1", sent.to);
        assertEquals("hello", sent.data.get("message"));
        assertEquals("me1", sent.data.get("sender"));
        assertTrue(messages().contains("ME>p1:hello:0"));

        // With the chat on top, p1's reply is appended and stored as read. p2's push is stored
        // unread and not shown, which leaves 5 rows.
        inFront(ChatBoxActivity.class);
        receive("p2", "not for this chat");
        receive("p1", "answer");
        idle(100);
        assertEquals(5, rows(chat).size());
        assertEquals("<answer", rows(chat).get(4));
        assertTrue(messages().containsAll(Arrays.asList("p1>ME:answer:0", "p2>ME:not for this chat:1")));
    }

    @Test
    public void chatFetchesAMissingNameAndToken() {
        // Only the id is given, so the chat screen asks the backend with player_token, and its
        // reply supplies both the name and the token.
        Intent intent = new Intent(app, ChatBoxActivity.class).putExtra("OPPONENT_PLAYER_ID", "p2");
        ChatBoxActivity chat = Robolectric.buildActivity(ChatBoxActivity.class, intent).setup().get();
        TextView with = chat.findViewById(R.id.chatWith);
        waitFor(() -> with.getText().toString().equals("Chat with Bob"));
        Map<String, String> asked = backend.requests().get(0);
        assertEquals("player_token", asked.get("action"));
        assertEquals("p2", asked.get("opponentid"));
        // The progress dialog is dismissed once that reply arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
        send(chat, "hi");
        waitFor(() -> push.received().size() == 1);
        assertEquals("tok2", push.received().get(0).to);

        // an unknown player: no token, the message is kept but not pushed
        intent.putExtra("OPPONENT_PLAYER_ID", "p9");
        chat = Robolectric.buildActivity(ChatBoxActivity.class, intent).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        send(chat, "anyone?");
        idle(300);
        assertEquals(Arrays.asList(">anyone?"), rows(chat));
        assertTrue(messages().contains("ME>p9:anyone?:0"));
        assertEquals(1, push.received().size());
    }

    @Test
    public void tokenRefreshIsStored() {
        // Starting the refresh service stores the current instance id token both under "TOKEN" and
        // in the service's static field.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Util.getInstance().getValueByKey(app, "TOKEN"));
        assertEquals(token, MyFirebaseInstanceIDService.TOKEN);
    }

    /** Hands a push to the messaging service as the push service does. */
    private void receive(String sender, String message) {
        // The extras match the data fields POST2FCM sends (sender, message, title), with the title
        // "CHAT-MSG".
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("sender", sender)
                .putExtra("message", message).putExtra("title", "CHAT-MSG");
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Puts the given screen of the app at the top of its task, as the system reports it. */
    private void inFront(Class<? extends Activity> screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        // The shadow activity manager reports this one task, so code that asks which activity is
        // on top sees the given screen.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    private void send(ChatBoxActivity chat, String message) {
        ((TextView) chat.findViewById(R.id.chatText)).setText(message);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private void store(String from, String to, String message, int unread, int daysAgo) {
        ContentValues row = new ContentValues();
        row.put("_sender", from);
        row.put("_recipient", to);
        row.put("_message", message);
        // The unread argument is written into _isread, and 1 marks the row unread, as the
        // expectations elsewhere read it.
        row.put("_isread", unread);
        // The extra 1000 ms puts the row just past the day boundary. For example, daysAgo 2 gives
        // 172,801,000 ms before now.
        row.put("_at", System.currentTimeMillis() - daysAgo * DAY - 1000);
        new DatabaseHelper(app).getWritableDatabase().insert("message_table", null, row);
    }

    /** Stored messages as "sender>recipient:text:unread", in the order stored. */
    private List<String> messages() {
        List<String> all = new ArrayList<>();
        Cursor c = new DatabaseHelper(app).execute("SELECT * FROM message_table ORDER BY _id");
        while (c.moveToNext()) {
            // Columns are read by position (1 sender, 2 recipient, 3 the _isread flag, 4 the
            // text), so this depends on the table's column order.
            all.add(c.getString(1) + ">" + c.getString(2) + ":" + c.getString(4) + ":" + c.getInt(3));
        }
        c.close();
        return all;
    }

    /** The chat rows, "<" received (left) or ">" own (right), then the text. */
    private static List<String> rows(Activity chat) {
        LinearLayout panel = chat.findViewById(R.id.chatHistoryPanel);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) panel.getChildAt(i);
            // Only the horizontal bits of the gravity are compared, so a row aligned right is an
            // own message.
            boolean right = (row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            rows.add((right ? ">" : "<") + ((TextView) row.findViewById(R.id.chatMessage)).getText());
        }
        return rows;
    }
}
