/*
 * Each test begins from a cleared GamesStandIn and a newly started GameBackend whose url becomes
 * Config.URL, then opens PlayOnlineActivity with "pA" and "Alice"; tearDown stops the backend
 * again. The board test builds GameBoardHandler objects on fresh layouts through read and csv and
 * compares their cells as digit strings. The score test drives ScoreInfo and reads the
 * achievements, best score and stats back from GamesStandIn, Util and the screen. The status test
 * pairs each code with the dialog text or toast that checkStatusCode leaves behind.
 */
package com.dam.indonesia.online;

import static com.dam.indonesia.Testing.idle;
import static com.dam.indonesia.online.OnlinePlayTest.dialog;
import static com.dam.indonesia.online.OnlinePlayTest.message;
import static com.dam.indonesia.online.OnlinePlayTest.open;
import static com.dam.indonesia.online.OnlinePlayTest.pieces;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.dam.indonesia.R;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameBackend;

/** The rules the online screen rests on: reading a saved board, the score and stats, the status codes. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    /**
     * The starting board, one digit per cell for 37 cells: indices 0 to 15 hold 1, 16 to 20 hold
     * 0, and 21 to 36 hold 2; the tests below show a 0 where a piece has left.
     */
    private static final String START = "1111111111111111000002222222222222222";

    private GameBackend backend;
    private PlayOnlineActivity screen;

    @Before
    public void setUp() {
        // GamesStandIn keeps process-wide static state, so it is cleared before each test to keep
        // accounts, matches, scores and achievements from one test out of the next.
        GamesStandIn.reset();
        backend = GameBackend.start();
        // Points the app's server calls at the backend started for this test.
        Config.URL = backend.url();
        screen = open("pA", "Alice");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void savedBoardIsReadAsBeforeTheLastTurn() {
        // With the screen set up as player 1 and the turn status THEIR_TURN, the handler rebuilds
        // the board as it was before the move written after the first '#'.
        screen.me.PLAYER_ID = 1;
        screen.turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
        // Player 2 stepped from 21 to 16.
        String stepped = "1111111111111111200000222222222222222";
        // Undoing 21,16 puts the 2 at index 16 back on index 21, which gives START.
        assertEquals(START, read(stepped + "#21,16#2"));
        // An extra ';'-separated pair after the step, here x,y, still leaves the result at START.
        assertEquals(START, read(stepped + "#21,16;x,y"));
        // With no '#' there is no move to undo, and the board is read unchanged.
        assertEquals(stepped, read(stepped));
        // Player 2 jumped from 22 over 17 to 12, then over 13 to 14: both jumps undone, both pieces back.
        String before = "1111111111110101010002222222222222222";
        String jumped = "1111111111110021000002022222222222222";
        // saved keeps the move part, so the handler below gets the same path that read is given on
        // the next line.
        String saved = csv(jumped + "#;22,17,12;12,13,14#2");
        // Each ';' group is from, over, to: undoing both groups puts the 2 back on 22 and 1s back
        // on 17 and 13, and leaves 12 and 14 at 0.
        assertEquals(before, read(jumped + "#;22,17,12;12,13,14#2"));
        // updateBoard then plays the turn on it.
        screen.mGameData = new GameData();
        // The match data carries the same saved board after a MOVING_PATH: prefix, for updateBoard
        // to play.
        screen.mGameData.data = "MOVING_PATH:" + saved;
        screen.setContentView(R.layout.activity_play_online);
        GameBoardHandler board = new GameBoardHandler(screen, saved);
        board.updateBoard();
        idle(3000);
        board.closeBoard();
        // After updateBoard the cells match jumped again, so the undone turn was played forward on
        // the board it had been undone to.
        assertEquals(jumped, pieces(board.cells));
    }

    @Test
    public void scoreAndStats() {
        ScoreInfo si = new ScoreInfo(screen);
        idle(100);
        // Achievements unlock at 25, 50, 100, 200, 300, 450, 600, 800 and 1000 points.
        int[] points = {24, 25, 120, 1000};
        // Expected counts are running totals: 24 is below every threshold, 25 reaches one, 120
        // reaches 25, 50 and 100, and 1000 reaches all nine.
        int[] unlocked = {0, 1, 3, 9};
        for (int i = 0; i < points.length; i++) {
            Util.getInstance().setKeyValue(screen, 0, "ACHIEVEMENT-POINT", "" + points[i]);
            si.updateAchievement(i < 1);
            assertEquals(unlocked[i], GamesStandIn.achievements("pA").size());
        }
        assertEquals(Long.valueOf(1000), GamesStandIn.score("pA", screen.getString(R.string.leaderboard_id)));
        // The stored stats "1,4" appear on screen as one win and three losses beside the 1000
        // points.
        assertEquals("1,4", Util.getInstance().getValueByKey(screen, "ONLINE-STATS"));
        assertEquals("Win: 1\t\t\tLose: 3\t\t\tScore: 1000",
                ((TextView) screen.findViewById(R.id.winLoseStats)).getText().toString());
        // A higher leaderboard score than the stored one is kept.
        Util.getInstance().setKeyValue(screen, 0, "ACHIEVEMENT-POINT", "10");
        // Building a new ScoreInfo brings the stored 10 up to the leaderboard's 1000 once idle
        // lets the posted results run.
        new ScoreInfo(screen);
        idle(100);
        assertEquals("1000", Util.getInstance().getValueByKey(screen, "ACHIEVEMENT-POINT"));
    }

    @Test
    public void statusCodes() {
        // STATUS_OK passes with no dialog; the deferred network error also passes, but only raises
        // a toast.
        assertTrue(screen.checkStatusCode(null, GamesStatusCodes.STATUS_OK));
        assertNull(dialog(screen));
        assertTrue(screen.checkStatusCode(null, GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Stored action for later."));
        int[] codes = {GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER,
                GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED,
                GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED,
                GamesStatusCodes.STATUS_INTERNAL_ERROR, GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH,
                GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED,
                GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, 999};
        // texts is index-aligned with codes, so an added code needs its string at the same
        // position; 999, a code not in the list, gets unexpected_status.
        int[] texts = {R.string.status_multiplayer_error_not_trusted_tester,
                R.string.match_error_already_rematched, R.string.network_error_operation_failed,
                R.string.internal_error, R.string.match_error_inactive_match,
                R.string.match_error_locally_modified, R.string.client_reconnect_required,
                R.string.unexpected_status};
        for (int i = 0; i < codes.length; i++) {
            // Every failing code returns false and leaves a dialog whose message is the string at
            // the same index.
            assertFalse(screen.checkStatusCode(null, codes[i]));
            assertEquals(screen.getString(texts[i]), message(dialog(screen)));
        }
    }

    /** The board a handler opens from the saved board (given as digits), on a fresh layout as the screen does. */
    private String read(String saved) {
        // Each call inflates a fresh layout, as the screen does, so each handler starts from a new
        // view tree instead of the one the previous read used.
        screen.setContentView(R.layout.activity_play_online);
        GameBoardHandler board = new GameBoardHandler(screen, csv(saved));
        board.closeBoard();
        return pieces(board.cells);
    }

    /** "120..." as "1,2,0,...", the form of a saved board; what follows a '#' stays. */
    private static String csv(String digits) {
        // end is the first '#', or the whole length when there is none, so only the digits before
        // it are split.
        int end = digits.indexOf('#') < 0 ? digits.length() : digits.indexOf('#');
        // split("") yields one string per character, so "120#21,16" becomes "1,2,0#21,16".
        return String.join(",", digits.substring(0, end).split("")) + digits.substring(end);
    }
}
