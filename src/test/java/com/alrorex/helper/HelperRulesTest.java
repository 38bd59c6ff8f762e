/*
 * Checks the storage, network and sound helpers the messaging code stands on: Util's key-value
 * table, DatabaseHelper's message table, Util's HTTP request helper and its sound playback. Each
 * test uses Robolectric's application context. The request test points the static Config.URL at a
 * local GameBackend server and then at a second local server in turn. Answers come back
 * asynchronously, so it waits on the main looper for each callback before the next request.
 */
package com.alrorex.helper;

import static com.dam.indonesia.Testing.idle;
import static com.dam.indonesia.Testing.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GameBackend;

/** The rules under the messaging jobs: the local tables and the backend request helper. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void keyValuesAreUpdatedOrInserted() {
        Util util = Util.getInstance();
        assertNull(util.getValueByKey(app, "TOKEN"));
        // Writing the same key twice must overwrite it: the row count below finds one TOKEN row,
        // not two.
        util.setKeyValue(app, 0, "TOKEN", "a");
        util.setKeyValue(app, 0, "TOKEN", "b");
        util.setKeyValue(app, 0, "PLAYER_ID", "p");
        assertEquals("b", util.getValueByKey(app, "TOKEN"));
        assertEquals("p", util.getValueByKey(app, "PLAYER_ID"));
        Cursor rows = new DatabaseHelper(app).execute("SELECT * FROM key_value_pairs WHERE keyname='TOKEN'");
        assertEquals(1, rows.getCount());
        rows.close();
        // With 1 as the second argument and a null value, TOKEN reads back as null afterwards
        // while PLAYER_ID is left alone.
        util.setKeyValue(app, 1, "TOKEN", null);
        assertNull(util.getValueByKey(app, "TOKEN"));
        assertEquals("p", util.getValueByKey(app, "PLAYER_ID"));
    }

    @Test
    public void messagesAreMarkedReadPerSenderAndFilteredByPeriod() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertMessage("p1", "ME", "a", 1);
        db.insertMessage("ME", "p1", "b", 0);
        db.insertMessage("p2", "ME", "c", 1);
        db.insertMessage("p1", "ME", "old", 1);
        // 86400000 ms is a day, so the 'old' row moves 400 days back; it drops out of a 5-day
        // period and comes back in a 36500-day one.
        db.execSQL("UPDATE message_table SET _at = _at - 400 * 86400000 WHERE _message = 'old'");
        // Moving 'a' a second later fixes the order, so the expected lists put ME's reply 'b'
        // before 'a'.
        db.execSQL("UPDATE message_table SET _at = _at + 1000 WHERE _message = 'a'");

        assertEquals(true, db.allMeesageRead("p1"));
        // After p1's messages are marked read, only p2's message still has 1 in _isread.
        assertEquals(Arrays.asList("p2:c"), read(db.execute("SELECT * FROM message_table WHERE _isread=1")));
        assertEquals(Arrays.asList("ME:b", "p1:a"), read(db.getMessageByPlayerId("p1", 5)));
        assertEquals(Arrays.asList("p1:old", "ME:b", "p1:a"), read(db.getMessageByPlayerId("p1", 365 * 100)));
    }

    @Test
    public void httpRequestGivesTheInfoOnlyOnSuccess() throws Exception {
        GameBackend backend = GameBackend.start();
        backend.registerPlayer("p1", "Ann", "tok1");
        // Port 0 lets the system pick a free port; this server answers every request with success
        // 2 and an info naming Eve, and the listener must still get null.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = "{\"success\":2,\"info\":\"{\\\"name\\\":\\\"Eve\\\"}\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        List<String> answers = new ArrayList<>();
        RequestCallBackListener listener = (type, response) ->
                answers.add(type + ":" + (response == null ? null : response.optString("name")));
        String[] keys = {"action", "opponentid"}, values = {"player_token", "p1"};
        Config.URL = backend.url();
        Util.getInstance().httpRequest(keys, values, listener, "OK");
        waitFor(() -> answers.size() == 1);
        Config.URL = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
        Util.getInstance().httpRequest(keys, values, listener, "SUCCESS2");
        waitFor(() -> answers.size() == 2);
        other.stop(0);
        backend.stop();
        Util.getInstance().httpRequest(keys, values, listener, "DOWN");
        waitFor(() -> answers.size() == 3);
        // Gives any late extra callback time to arrive, so the exact three-item list below would
        // catch a duplicate.
        idle(100);
        assertEquals(Arrays.asList("OK:Ann", "SUCCESS2:null", "DOWN:null"), answers);
    }

    @Test
    public void soundPlayersAreReleasedWhenTheyFinish() {
        // Each player gets a 100 ms duration with no preparation delay, so the 300 ms idle below
        // runs every sound to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int type = 0; type < 3; type++) { // move, kill, time-up
            Util.getInstance().playSound(app, true, type);
        }
        idle(300);
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /**
     * Reads each row as columns 1 and 4 joined by a colon, which the assertions match to the
     * sender passed to insertMessage and to the message text, then closes the cursor.
     */
    private static List<String> read(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(1) + ":" + c.getString(4));
        }
        c.close();
        return rows;
    }
}
