/*
 * Drives PlayOfflineActivity the way the home screen starts it. Each test clicks a MainActivity
 * button and builds the game from the intent that click started. It then drags pieces with
 * Testing.move and reads back piece ids, labels, dialogs and icons. Boards are compared as the
 * comma-separated 37-cell string that saved games use, built from INIT with change() or from
 * position(). Saved games are seeded under ROBOT_GAME_SAVE_STATE or HUMAN_GAME_SAVE_STATE before
 * opening, so the game offers Resume. A fresh GameBackend runs for each test with Config.URL
 * pointing at it, and every game opened is kept in started so stop() can destroy it.
 */
package com.dam.indonesia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.dam.indonesia.MainActivity;
import com.dam.indonesia.R;
import com.dam.indonesia.Testing;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.GameBackend;

/** Offline play as the home screen starts it: against the computer and two players on one device. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayTest {
    /**
     * Taken from a fresh AI so the expected opening always matches the game's own starting state;
     * it has the same format board() produces, with no player prefix.
     */
    private static final String INIT = new AI().INIT_STATE;
    private GameBackend backend;
    private MainActivity home;
    private PlayOfflineActivity game;
    /**
     * Every game controller built by open(), in opening order; tests that open a second game leave
     * the first one here too, and clockHoldsWhileTheGameIsInTheBackground pauses the first entry.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startHome() {
        backend = GameBackend.start();
        // Set before the home screen is built, so every activity in the test is created while
        // Config.URL names this test's backend.
        Config.URL = backend.url();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // The games are destroyed before the backend they were pointed at is stopped.
        for (ActivityController<?> c : started) {
            c.destroy();
        }
        backend.stop();
    }

    @Test
    public void computerAnswersAtTheChosenLevel() {
        open(R.id.btnSingle);
        // Against the computer the human is player 2 and moves first, so the turn label shows the
        // p2 icon.
        assertTurn("Your Turn", R.drawable.p2_icon);
        assertEquals("Level 1", text(R.id.txtPlayingLevel));
        game.findViewById(R.id.levelPanel).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.radioLevel0).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        // The short idle lets the saved level reach the panel label before it is read.
        Testing.idle(50);
        assertEquals("Level 0", text(R.id.txtPlayingLevel));

        play(22, 16);
        assertTurn("Opponent's Turn", R.drawable.p1_icon);
        robotReplies();
        // Level 0 answers this opening with 12-17, levels 1 and 2 with 14-18.
        assertEquals(change(INIT, 22, 0, 16, 2, 12, 0, 17, 1), board());
        assertTurn("Your Turn", R.drawable.p2_icon);
    }

    @Test
    public void twoPlayersTakeTurns() {
        open(R.id.btnOffline);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.levelPanel).getVisibility());
        assertTurn("Your Turn", R.drawable.p1_icon);
        // On player 1's turn, a touch on player 2's piece at 22 is not consumed, so
        // dispatchTouchEvent returns false.
        assertFalse(touch(22));
        play(11, 16);
        assertTurn("Opponent's Turn", R.drawable.p2_icon);
        assertFalse(touch(6));
        play(22, 17);
        // The longer idle lets the turn pass back to player 1 before the label and the board are
        // checked.
        Testing.idle(1500);
        assertTurn("Your Turn", R.drawable.p1_icon);
        assertEquals(change(INIT, 11, 0, 16, 1, 22, 0, 17, 2), board());
    }

    @Test
    public void dragAndDropRules() {
        // Player 2 to move: 0 can take 3 and then 13; 6 is a second piece of its own.
        String position = position(2, new int[]{3, 13, 36}, new int[]{0, 6});
        resume("HUMAN_GAME_SAVE_STATE", position, R.id.btnOffline);
        // substring(2) drops the "2:" player prefix, leaving only the 37 cells.
        assertEquals(position.substring(2), board());
        // The counters show how many of a side's 16 pieces are gone: player 1 has 3 left (16 - 3 =
        // 13) and player 2 has 2 left (16 - 2 = 14).
        assertEquals("13", text(R.id.p1c));
        assertEquals("14", text(R.id.p2c));
        assertTurn("Opponent's Turn", R.drawable.p2_icon);

        // 18 is out of reach of a single step or jump from 0, so the piece stays and a toast
        // refuses the move.
        play(0, 18);
        assertEquals("Can not be moved", ShadowToast.getTextOfLatestToast());
        // The clock is set to a known 30 so the value after the capture can be checked exactly: it
        // reads 50 afterwards.
        ReflectionHelpers.setField(game, "currentTime", 30);
        Testing.move(game.cells[0].getChildAt(0), game.cells[8]);
        assertEquals(50, (int) ReflectionHelpers.getField(game, "currentTime"));
        Testing.idle(1200);
        // The jump from 0 over 3 to 8 empties both cells and leaves player 2's piece on 8; player
        // 1's counter rises to 14.
        assertEquals(change(position.substring(2), 0, 0, 3, 0, 8, 2), board());
        assertEquals("14", text(R.id.p1c));
        // While a capture can still continue, only the capturing piece answers a touch; the other
        // own piece on 6 gets a toast instead.
        assertFalse(touch(6));
        assertEquals("Only yellow guti (pawn) can be moved now", ShadowToast.getTextOfLatestToast());
        // A plain step after a capture is refused as well, so the piece must still be on 8.
        play(8, 7);
        assertEquals("Can not be moved", ShadowToast.getTextOfLatestToast());
        assertEquals(2, game.cells[8].getChildAt(0).getId());
        // The second jump, over 13 to 18, ends the run: the clock reads 60, player 1's counter
        // reaches 15 and the turn passes to player 1.
        Testing.move(game.cells[8].getChildAt(0), game.cells[18]);
        assertEquals(60, (int) ReflectionHelpers.getField(game, "currentTime"));
        Testing.idle(1500);
        assertEquals("15", text(R.id.p1c));
        assertTurn("Your Turn", R.drawable.p1_icon);

        // Both sides shuttle: i = 0 plays 36-35 and 6-7, i = 1 plays 35-36 and 7-6, i = 2 plays
        // 36-35 and 6-7. Player 1's piece has now moved three times in a row.
        for (int i = 0; i < 3; i++) {
            play(i % 2 == 0 ? 36 : 35, i % 2 == 0 ? 35 : 36);
            play(i % 2 == 0 ? 6 : 7, i % 2 == 0 ? 7 : 6);
        }
        // A fourth consecutive move of the same piece is refused with a toast, and the piece stays
        // on 35.
        play(35, 36);
        assertEquals("Same guti can't be move more than 3 times consecutively", ShadowToast.getTextOfLatestToast());
        assertEquals(1, game.cells[35].getChildAt(0).getId());
    }

    @Test
    public void timeUpOffersExtraTimeOnceThenDefeat() {
        open(R.id.btnSingle);
        // With one second left, the clock runs out almost at once and the time-up dialog appears.
        ReflectionHelpers.setField(game, "currentTime", 1);
        Testing.waitFor(() -> labels().equals("Extra 10s,Defeated"));
        answer("Extra 10s");
        // Extra 10s restarts the clock at 10; the second time-up offers only Defeated, and
        // pressing it finishes the activity.
        assertEquals(10, (int) ReflectionHelpers.getField(game, "currentTime"));
        ReflectionHelpers.setField(game, "currentTime", 1);
        Testing.waitFor(() -> labels().equals("Defeated"));
        answer("Defeated");
        assertTrue(game.isFinishing());

        // Two players on one device: the second player's time-up asks too.
        open(R.id.btnOffline);
        // Player 1 moves first, so it is now player 2's clock that runs out.
        play(11, 16);
        ReflectionHelpers.setField(game, "currentTime", 1);
        Testing.waitFor(() -> labels().equals("Extra 10s,Defeated"));
    }

    @Test
    public void clockHoldsWhileTheGameIsInTheBackground() {
        open(R.id.btnSingle);
        int left = ReflectionHelpers.getField(game, "currentTime");
        // The only game opened so far is the first controller; pausing it sends the activity to
        // the background.
        started.get(0).pause();
        // Real time passes (2.1 s) and queued work runs, yet the clock keeps the value it had
        // before the pause.
        Testing.sleep(2100);
        Testing.idle(50);
        assertEquals(left, (int) ReflectionHelpers.getField(game, "currentTime"));
        started.get(0).resume();
        // After resume the clock ticks again, so the wait ends once it drops below its earlier
        // value.
        Testing.waitFor(() -> (int) ReflectionHelpers.getField(game, "currentTime") < left);
    }

    @Test
    public void sixteenCapturesEndTheGame() {
        // One piece each, player 2 to move: 22 jumps over 17 to 12, which is player 1's sixteenth
        // lost piece.
        resume("ROBOT_GAME_SAVE_STATE", position(2, new int[]{17}, new int[]{22}), R.id.btnSingle);
        play(22, 12);
        Testing.idle(1200);
        assertEquals("New Game,Back", labels());
        assertEquals("Congratulation !! You have won this game", dialogText(R.id.message));
        // Winning deletes the saved game.
        assertNull(Util.getInstance().getValueByKey(game, "ROBOT_GAME_SAVE_STATE"));
        // New Game restores the opening, zeroes the counter, gives the first turn back to the
        // human and starts an empty move log.
        answer("New Game");
        assertEquals(INIT, board());
        assertEquals("0", text(R.id.p2c));
        assertTurn("Your Turn", R.drawable.p2_icon);
        assertIcon(R.id.undoIcon, R.drawable.undo_disabled);
        play(22, 16);
        robotReplies();
        // One undo takes back the whole round (the human's move and the computer's answer), back
        // to INIT.
        game.findViewById(R.id.undoButton).performClick();
        assertEquals(INIT, board());

        resume("ROBOT_GAME_SAVE_STATE", position(2, new int[]{34}, new int[]{36}), R.id.btnSingle);
        // After 36-35 the computer's answer ends the game, and the human sees the losing message.
        play(36, 35);
        robotReplies();
        assertEquals("You have lost this game", dialogText(R.id.message));
    }

    @Test
    public void playLaterAndResume() {
        open(R.id.btnSingle);
        play(22, 16);
        robotReplies();
        String played = board();
        game.onBackPressed();
        assertEquals("Continue,Play Later,Terminate", labels());
        answer("Continue");
        assertFalse(game.isFinishing());
        game.onBackPressed();
        answer("Play Later");
        assertTrue(game.isFinishing());
        // Play Later stores the player to move ("2:") in front of the board, only under the key
        // for games against the computer.
        assertEquals("2:" + played, Util.getInstance().getValueByKey(game, "ROBOT_GAME_SAVE_STATE"));
        assertNull(Util.getInstance().getValueByKey(game, "HUMAN_GAME_SAVE_STATE"));

        open(R.id.btnSingle);
        // With a saved game, opening the game first asks whether to resume it.
        assertEquals("Cancel,Resume", labels());
        answer("Resume");
        assertEquals(played, board());
        assertTurn("Your Turn", R.drawable.p2_icon);
        game.onBackPressed();
        answer("Terminate");
        assertTrue(game.isFinishing());
        // Terminate ends the game and removes its save.
        assertNull(Util.getInstance().getValueByKey(game, "ROBOT_GAME_SAVE_STATE"));

        // Seeded directly so the Cancel path can be checked; Cancel both discards the save and
        // shows a fresh board.
        Util.getInstance().setKeyValue(game, 0, "ROBOT_GAME_SAVE_STATE", "2:" + played);
        open(R.id.btnSingle);
        answer("Cancel");
        assertEquals(INIT, board());
        assertNull(Util.getInstance().getValueByKey(game, "ROBOT_GAME_SAVE_STATE"));

        // Play Later while the computer is about to answer: after Resume it answers.
        play(22, 16);
        game.onBackPressed();
        answer("Play Later");
        open(R.id.btnSingle);
        answer("Resume");
        // The save was made while the computer was to move; after Resume it is still the
        // computer's turn until it answers.
        assertTurn("Opponent's Turn", R.drawable.p1_icon);
        robotReplies();
        assertTurn("Your Turn", R.drawable.p2_icon);
    }

    @Test
    public void undoAndRedoStepThroughRounds() {
        open(R.id.btnSingle);
        assertIcon(R.id.undoIcon, R.drawable.undo_disabled);
        assertIcon(R.id.redoIcon, R.drawable.redo_disabled);
        play(22, 16);
        robotReplies();
        String round1 = board();
        play(23, 22);
        robotReplies();
        String round2 = board();
        assertIcon(R.id.undoIcon, R.drawable.undo_enabled);
        assertIcon(R.id.redoIcon, R.drawable.redo_disabled);

        // Each undo takes back one full round, both moves; after two undos nothing is left to
        // undo, and everything is left to redo.
        game.findViewById(R.id.undoButton).performClick();
        assertEquals(round1, board());
        game.findViewById(R.id.undoButton).performClick();
        assertEquals(INIT, board());
        assertIcon(R.id.undoIcon, R.drawable.undo_disabled);
        assertIcon(R.id.redoIcon, R.drawable.redo_enabled);
        game.findViewById(R.id.redoButton).performClick();
        game.findViewById(R.id.redoButton).performClick();
        assertEquals(round2, board());
        assertIcon(R.id.undoIcon, R.drawable.undo_enabled);
        assertIcon(R.id.redoIcon, R.drawable.redo_disabled);
    }

    private void open(int homeButton) {
        // The click only records the intent, so the game is built from that same intent and
        // carries whatever the home screen put in it.
        home.findViewById(homeButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<PlayOfflineActivity> c = Robolectric.buildActivity(PlayOfflineActivity.class, intent).setup();
        started.add(c);
        game = c.get();
        // Lets work posted during startup run before the test looks at the screen.
        Testing.idle(50);
    }

    private void resume(String key, String position, int homeButton) {
        // Written to the home screen's store before opening, so the game finds the save and offers
        // Resume.
        Util.getInstance().setKeyValue(home, 0, key, position);
        open(homeButton);
        answer("Resume");
    }

    private void play(int from, int to) {
        // Drags the piece on the cell to the target cell, then idles so the move and its follow-up
        // can run.
        Testing.move(game.cells[from].getChildAt(0), game.cells[to]);
        Testing.idle(200);
    }

    private void robotReplies() {
        // The wait ends on either the human's turn or a game-over dialog, because the computer's
        // answer may end the game; the idles around it leave time before the answer starts and
        // after it lands.
        Testing.idle(1000);
        Testing.waitFor(() -> text(R.id.currentPlayer).equals("Your Turn") || labels().contains("New Game"));
        Testing.idle(1100);
    }

    private boolean touch(int cell) {
        // A single ACTION_DOWN; the result is true only if the piece consumed the touch.
        return game.cells[cell].getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private void assertTurn(String text, int icon) {
        assertEquals(text, text(R.id.currentPlayer));
        // The icon is identified by the drawable resource its background was created from.
        assertEquals(icon, shadowOf(game.findViewById(R.id.currentPlayerIcon).getBackground()).getCreatedFromResId());
    }

    private void assertIcon(int id, int drawable) {
        assertEquals(drawable, shadowOf(((ImageView) game.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    /** The board as the pieces show it, in the saved format ("0,1,2,..."). */
    private String board() {
        int[] s = new int[37];
        for (int i = 0; i < 37; i++) {
            // An empty cell is 0; otherwise the id of its single child is that piece's owner.
            s[i] = game.cells[i].getChildCount() > 0 ? game.cells[i].getChildAt(0).getId() : 0;
        }
        return join(s);
    }

    private static String position(int player, int[] ones, int[] twos) {
        int[] s = new int[37];
        for (int i : ones) s[i] = 1;
        for (int i : twos) s[i] = 2;
        // For example, position(2, {17}, {22}) gives "2:" followed by 37 values, with 1 at cell 17
        // and 2 at cell 22.
        return player + ":" + join(s);
    }

    /** The state with (cell, value) pairs set. */
    private static String change(String state, int... cellValues) {
        String[] s = state.split(",");
        // The arguments are read in pairs: change(s, 22, 0, 16, 2) empties cell 22 and gives cell
        // 16 to player 2. An odd count fails on the missing value.
        for (int i = 0; i < cellValues.length; i += 2) s[cellValues[i]] = "" + cellValues[i + 1];
        return String.join(",", s);
    }

    private static String join(int[] s) {
        StringBuilder b = new StringBuilder();
        // A comma goes before every value except the first, so there is no trailing comma.
        for (int i = 0; i < s.length; i++) b.append(i == 0 ? "" : ",").append(s[i]);
        return b.toString();
    }

    /** The labels of the message dialog on show, comma separated ("" if none). */
    private static String labels() {
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<>();
        for (int id : new int[]{R.id.bt1, R.id.bt2, R.id.bt3}) {
            // A dialog that is missing or already dismissed gives no labels, so waitFor can poll
            // this before any dialog appears.
            LinearLayout b = d == null || !d.isShowing() ? null : d.findViewById(id);
            if (b != null) labels.add(((TextView) b.getChildAt(0)).getText().toString());
        }
        return String.join(",", labels);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void answer(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.bt1, R.id.bt2, R.id.bt3}) {
            LinearLayout b = d.findViewById(id);
            // Clicks the first of bt1 to bt3 whose text matches, then idles so the click's effects
            // run.
            if (b != null && ((TextView) b.getChildAt(0)).getText().toString().equals(label)) {
                b.performClick();
                Testing.idle(50);
                return;
            }
        }
        // Lists the labels actually on show, so a failure shows which choice was offered instead.
        throw new AssertionError("no button " + label + " in " + labels());
    }
}
