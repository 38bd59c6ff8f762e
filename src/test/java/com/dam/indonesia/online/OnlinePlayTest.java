/*
 * Plays online matches between two PlayOnlineActivity screens in one process. open() signs a
 * player into GamesStandIn and opens the screen through MainActivity's Play Online button.
 * invite() and accept() answer the select-opponents and inbox screens that the activity starts for
 * a result. A move made on one board is checked on the other board, in the stored match data and
 * in the requests GameBackend records. Dialogs are told apart per screen by dialog(), which
 * matches each dialog's base context to its activity. Each test starts from GamesStandIn.reset()
 * and a new backend; tearDown puts back the static level and player mode that robot games change.
 */
package com.dam.indonesia.online;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.dam.indonesia.Testing.idle;
import static com.dam.indonesia.Testing.move;
import static com.dam.indonesia.Testing.sleep;
import static com.dam.indonesia.Testing.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.chat.MyFirebaseMessagingService;
import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.dam.indonesia.MainActivity;
import com.dam.indonesia.R;
import com.dam.indonesia.online.timepass.PlayOfflineDialog;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.GameBackend;
import standin.PushEndpoint;

/**
 * Online play as the home screen starts it: two players share the in-memory games
 * service, the backend and the push endpoint run on 127.0.0.1. Both "devices" share one database.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
    /** Player 1 keeps 0-15, player 2 only a piece that stepped from 22 to 17. */
    private static final String NEAR_END = "MOVING_PATH:" + "1,".repeat(16) + "0,2" + ",0".repeat(19) + "#22,17#2";

    /**
     * Started anew for each test; requests() gives the calls the screens made to it, as key-value
     * maps.
     */
    private GameBackend backend;

    @Before
    public void setUp() {
        // Clears sign-ins, matches, scores and achievements left by an earlier test.
        GamesStandIn.reset();
        backend = GameBackend.start();
        Config.URL = backend.url();
    }

    @After
    public void tearDown() {
        backend.stop();
        // These statics survive between tests, so they go back to level 1 and robot mode whatever
        // a test set.
        Config.EXPERTISE_LEVEL = 1;
        PlayOfflineDialog.PLAYER_MODE = PlayOfflineDialog.ROBOT;
    }

    @Test
    public void signInAndOut() {
        PlayOnlineActivity a = open("pA", "Alice");
        assertTrue(shown(a, R.id.matchup_layout));
        assertFalse(shown(a, R.id.login_layout));
        assertEquals("Alice", text(a.findViewById(R.id.playerDisplayName)));
        // A fresh player starts with zero wins, losses and score, and no saved games to show.
        assertEquals("Win: 0\t\t\tLose: 0\t\t\tScore: 0", text(a.findViewById(R.id.winLoseStats)));
        assertFalse(shown(a, R.id.saveGamesCount));
        // No TOKEN is stored yet, so the player registers with an empty token.
        waitFor(() -> backend.requests().contains(
                Map.of("action", "register_player", "playerid", "pA", "name", "Alice", "token", "")));
        a.findViewById(R.id.checkMyAchievement).performClick();
        // The achievements button starts the leaderboard intent for a result; only its action is
        // checked.
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD",
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        a.findViewById(R.id.sign_out_button).performClick();
        idle(100);
        assertTrue(shown(a, R.id.login_layout));
        assertFalse(shown(a, R.id.matchup_layout));
        a.findViewById(R.id.startMatchButton).performClick();
        // Signed out, starting a match is refused with a toast.
        assertEquals("Game is not connected yet. Please wait.", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.sign_in_button).performClick();
        idle(100);
        // Signing in starts a sign-in screen for a result; answering it with no data is enough to
        // reach the matchup screen.
        answer(a, null); // the sign-in screen
        assertTrue(shown(a, R.id.matchup_layout));
        assertFalse(shown(a, R.id.login_layout));
    }

    @Test
    public void twoPlayersPlayAMatchToTheEnd() {
        PlayOnlineActivity a = open("pA", "Alice");
        PlayOnlineActivity b = open("pB", "Bob");
        // One store serves both devices, so Alice's 20 stored points are also visible from Bob's
        // screen.
        Util.getInstance().setKeyValue(a, 0, "ACHIEVEMENT-POINT", "20");
        invite(a, "pB");
        assertEquals("We're waiting for the acceptance from Bob .", message(dialog(a)));
        assertEquals("Alice has invited you to play", ShadowToast.getTextOfLatestToast());
        // Bob's saved-games count includes the pending invitation.
        assertEquals("1", text(b.findViewById(R.id.saveGamesCount)));

        // Alice invited, so she is player 1 and moves first.
        String id = accept(b, "pB");
        assertTrue(shown(a, R.id.gameplay_layout));
        assertTrue(shown(b, R.id.gameplay_layout));
        assertEquals("Your Turn", text(a.findViewById(R.id.currentPlayer)));
        assertEquals("Opponent's Turn", text(b.findViewById(R.id.currentPlayer)));

        // Alice (player 1) steps from 11 to 16: Bob's board plays it.
        move(board(a).cells[11].getChildAt(0), board(a).cells[16]);
        idle(1000);
        // The match data ends with "#from,to#player", here Alice's step and her player number.
        assertTrue(data(id).endsWith("#11,16#1"));
        assertEquals(1, board(b).cells[16].getChildAt(0).getId());
        assertEquals(0, board(b).cells[11].getChildCount());
        assertEquals("Opponent's Turn", text(a.findViewById(R.id.currentPlayer)));
        assertEquals("Your Turn", text(b.findViewById(R.id.currentPlayer)));

        // Alice plays later; Bob's next turn (a position near the end) opens her board again.
        a.onBackPressed();
        press(a, "Play Later");
        assertTrue(shown(a, R.id.matchup_layout));
        // Stands in for Bob's board sending a move: NEAR_END leaves player 1 on 0 to 15 and a
        // single player 2 piece on 17.
        b.takeTurn(NEAR_END); // as his board sends a move
        idle(1000);
        // The incoming turn reopens Alice's board from the matchup screen with that position.
        assertTrue(shown(a, R.id.gameplay_layout));
        assertEquals("1111111111111111020000000000000000000", pieces(board(a).cells));
        // Bob plays later too and opens the match from his games.
        b.onBackPressed();
        press(b, "Play Later");
        // accept picks the latest match id, the same match, so Bob's board loads the same
        // position.
        accept(b, "pB");
        assertEquals("1111111111111111020000000000000000000", pieces(board(b).cells));

        // Alice takes Bob's last piece: both boards end the game.
        move(board(a).cells[12].getChildAt(0), board(a).cells[22]);
        waitFor(() -> dialog(b) != null && message(dialog(b)).equals("You have lost this game"));
        assertEquals("Congratulation !! You have won this game", message(dialog(a)));
        press(a, "Finish"); // 20 points stored + 16 for the game: the first achievement
        assertTrue(shown(a, R.id.matchup_layout));
        // The score is 20 stored plus 16 for the win: 36, which reaches the first achievement.
        assertEquals("Win: 1\t\t\tLose: 0\t\t\tScore: 36", text(a.findViewById(R.id.winLoseStats)));
        assertEquals(Long.valueOf(36), GamesStandIn.score("pA", a.getString(R.string.leaderboard_id)));
        assertEquals(Set.of("CgkI9NvurfAEEAIQAQ"), GamesStandIn.achievements("pA"));
        press(b, "Finish");
        assertTrue(shown(b, R.id.matchup_layout));
        // One store for both: Alice's win and Bob's loss, each counted once.
        assertEquals("Win: 1\t\t\tLose: 1\t\t\tScore: 36", text(b.findViewById(R.id.winLoseStats)));
        assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, GamesStandIn.match(id, "pB").getStatus());
    }

    @Test
    public void timeUpDefeatAndTerminate() {
        PlayOnlineActivity a = open("pA", "Alice");
        PlayOnlineActivity b = open("pB", "Bob");
        invite(a, "pB");
        accept(b, "pB");
        // Alice's time runs out and she gives up: Bob is told he won.
        ReflectionHelpers.setField(board(a), "currentTime", 1);
        waitFor(() -> message(dialog(a)).startsWith("Your time is up"));
        press(a, "Defeated");
        // Giving up writes match data that starts with "TERMINATE:"; both screens go back to the
        // matchup screen.
        assertTrue(data(GamesStandIn.matchIds("pA").get(0)).startsWith("TERMINATE:"));
        assertTrue(shown(a, R.id.matchup_layout));
        assertTrue(shown(b, R.id.matchup_layout));
        assertEquals("Other player has left the game and declared you as the winner.", message(dialog(b)));
        assertEquals("1,2", Util.getInstance().getValueByKey(a, "ONLINE-STATS")); // both devices' games

        // A new match: Alice does not answer and Bob ends it.
        invite(a, "pB");
        accept(b, "pB");
        // The wait is for the no-response dialog on Bob's side, with his clock set below zero.
        ReflectionHelpers.setField(board(b), "currentTime", -9);
        waitFor(() -> message(dialog(b)).startsWith("No response from opponent"));
        press(b, "Terminate");
        assertTrue(shown(b, R.id.matchup_layout));
        assertEquals("1,3", Util.getInstance().getValueByKey(a, "ONLINE-STATS")); // Bob's, not won
    }

    @Test
    public void autoMatchWithRobotWhileWaiting() {
        PlayOnlineActivity a = open("pA", "Alice");
        a.findViewById(R.id.autoMatchButton).performClick();
        waitFor(() -> dialog(a) != null);
        // The auto-match request leaves a match in auto-matching status and reports it to the
        // backend as an "auto" match.
        String id = GamesStandIn.matchIds("pA").get(0);
        assertEquals(TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING, GamesStandIn.match(id, "pA").getStatus());
        assertTrue(backend.requests().contains(
                Map.of("action", "update_game_stats", "match_id", id, "playerid", "pA", "match_type", "auto")));
        assertEquals("Auto Match Info", text(dialog(a).findViewById(R.id.title)));
        // Pressing the dialog button and then the screen's own robot button closes the first
        // dialog; the robot game is the latest dialog.
        press(a, "Play with Robot");
        Dialog first = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.playWithRobot).performClick();
        PlayOfflineDialog robot = (PlayOfflineDialog) ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertEquals("Your Turn", text(robot.findViewById(R.id.currentPlayer)));

        // The level panel changes the robot's level.
        robot.findViewById(R.id.levelPanel).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The robot's level is changed through the same settings dialog the offline game uses.
        settings.findViewById(R.id.radioLevel2).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        idle(100);
        assertEquals("Level 2", text(robot.findViewById(R.id.txtPlayingLevel)));

        // A step and the robot's answer; undo takes both back, redo plays them again.
        String start = pieces(robot.cells);
        // The idle gives time for both the human's step and the robot's answer before the board is
        // read.
        move(robot.cells[21].getChildAt(0), robot.cells[16]);
        idle(3000);
        String played = pieces(robot.cells);
        robot.findViewById(R.id.undoButton).performClick();
        assertEquals(start, pieces(robot.cells));
        robot.findViewById(R.id.redoButton).performClick();
        assertEquals(played, pieces(robot.cells));
        // After the game ends, a new one starts with an empty log.
        ReflectionHelpers.callInstanceMethod(robot, "gameOver");
        press(a, "New Game");
        assertEquals(start, pieces(robot.cells));
        ImageView undo = robot.findViewById(R.id.undoIcon);
        // The new game's log is empty, so undo shows as disabled.
        assertEquals(R.drawable.undo_disabled, shadowOf(undo.getDrawable()).getCreatedFromResId());

        // Time is up with an ad loaded: watching it gives 15 s and 15 s more per turn.
        ReflectionHelpers.setField(robot, "currentTime", 1);
        // With one second left the time-up dialog appears, offering Watch Ad.
        waitFor(() -> message(dialog(a)).startsWith("Your 30 secs is up"));
        press(a, "Watch Ad");
        TextView countDown = robot.findViewById(R.id.countDown);
        waitFor(() -> text(countDown).equals("14"));
        View countUp = robot.findViewById(R.id.countUpView);
        // The count-up view's weight is the total 45 minus the 14 seconds still shown: 31.
        assertEquals(45 - 14, ((LinearLayout.LayoutParams) countUp.getLayoutParams()).weight, 0);

        // Bob auto-matches too: he joins Alice's match and the robot game closes.
        PlayOnlineActivity b = open("pB", "Bob");
        b.findViewById(R.id.autoMatchButton).performClick();
        // Bob's auto-match joins Alice's waiting match; the robot game closes and both screens
        // show the board.
        idle(500);
        assertFalse(robot.isShowing());
        assertEquals("Online Game Starts", text(dialog(a).findViewById(R.id.title)));
        assertTrue(shown(a, R.id.gameplay_layout));
        assertTrue(shown(b, R.id.gameplay_layout));
    }

    @Test
    public void robotGameTurnClock() {
        PlayOnlineActivity a = open("pA", "Alice");
        // Called directly instead of pressing a button; the robot dialog is kept in the activity's
        // pod field.
        a.onActionCompleted("Play with Robot");
        PlayOfflineDialog robot = ReflectionHelpers.getField(a, "pod");
        int left = ReflectionHelpers.getField(robot, "currentTime");
        // Pausing the activity freezes the robot game's clock across 2.1 s of real time; it runs
        // again only after resume.
        getInstrumentation().callActivityOnPause(a);
        sleep(2100);
        idle(50);
        assertEquals(left, (int) ReflectionHelpers.getField(robot, "currentTime"));
        getInstrumentation().callActivityOnResume(a);
        waitFor(() -> (int) ReflectionHelpers.getField(robot, "currentTime") < left);

        // Two players on this device: player 1 (not MY_PLAYER_ID) is asked too when time is up.
        PlayOfflineDialog.PLAYER_MODE = PlayOfflineDialog.HUMAN;
        a.onActionCompleted("Play with Robot");
        PlayOfflineDialog twoPlayers = ReflectionHelpers.getField(a, "pod");
        ReflectionHelpers.setField(twoPlayers, "currentTime", 1);
        // The time-up dialog appears here even though player 1 is not MY_PLAYER_ID.
        waitFor(() -> message(dialog(a)).contains("is up"));
    }

    @Test
    public void chatAndEmojiOnTheBoard() {
        PushEndpoint push = PushEndpoint.start("server-key");
        // Config.FCM_URL and Config.API_KEY send pushes to this endpoint, which records them.
        Config.FCM_URL = push.url();
        Config.API_KEY = "server-key";
        // The store is shared, so each screen registers with whatever TOKEN holds when it opens:
        // tokenA for Alice, tokenB for Bob.
        Util.getInstance().setKeyValue(RuntimeEnvironment.getApplication(), 0, "TOKEN", "tokenA");
        PlayOnlineActivity a = open("pA", "Alice");
        Util.getInstance().setKeyValue(a, 0, "TOKEN", "tokenB");
        PlayOnlineActivity b = open("pB", "Bob");
        invite(a, "pB");
        accept(b, "pB");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(a, PlayOnlineActivity.class);
        // The activity manager is made to report PlayOnlineActivity as this device's top task.
        shadowOf(a.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // The chat can only reach the other side once each screen has learned its opponent's
        // token.
        waitFor(() -> a.opponent.TOKEN != null && b.opponent.TOKEN != null);

        // Alice chats: the push goes to Bob's token, and Bob's open board shows it.
        Config.PLAYER_ID = "pA";
        a.findViewById(R.id.btnChat).performClick();
        Dialog chat = dialog(a);
        ((TextView) chat.findViewById(R.id.chatText)).setText("Hello Bob");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> push.received().size() == 1);
        PushEndpoint.Push sent = push.received().get(0);
        assertEquals("tokenB", sent.to);
        assertEquals(Map.of("sender", "pA", "message", "Hello Bob", "title", "CHAT-MSG"), sent.data);
        // The push is handed to the messaging service as if it had arrived; Bob's open chat dialog
        // then holds one entry.
        deliver(sent);
        idle(200);
        LinearLayout history = dialog(b).findViewById(R.id.chatHistoryPanel);
        assertEquals(1, history.getChildCount());
        assertEquals("Hello Bob", text(history.findViewById(R.id.chatMessage)));

        // Bob sends an emoji: it pops up on Alice's board.
        Config.PLAYER_ID = "pB";
        b.findViewById(R.id.btnEmoji).performClick();
        // The emoji dialog has a view with id 1000, and clicking it sends that emoji.
        dialog(b).findViewById(1000).performClick();
        waitFor(() -> push.received().size() == 2);
        assertEquals("tokenA", push.received().get(1).to);
        LinearLayout popups = a.findViewById(R.id.emojiconContainer);
        deliver(push.received().get(1));
        // Queued tasks run one at a time, stopping as soon as the popup appears, so it is counted
        // before the 3 s idle removes it again.
        for (int i = 0; i < 100 && popups.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, popups.getChildCount());
        idle(3000);
        assertEquals(0, popups.getChildCount());
        push.stop();
    }

    /** Hands the push to this device's messaging service. */
    private static void deliver(PushEndpoint.Push push) {
        // A new service is built for each delivery, and the recorded push is rebuilt as a
        // RemoteMessage from its bundle.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push.toBundle()));
    }

    /** Opens the online screen as the home screen's "Play Online" does, on a device signed in as the player. */
    static PlayOnlineActivity open(String id, String name) {
        // Signs the player in before the screen exists, so the screen starts signed in as that
        // player.
        GamesStandIn.signIn(id, name);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnOnline).performClick();
        PlayOnlineActivity screen = Robolectric.buildActivity(PlayOnlineActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle(200);
        return screen;
    }

    /** The inviter picks the player in the select-opponents screen. */
    private static void invite(PlayOnlineActivity inviter, String playerId) {
        inviter.findViewById(R.id.startMatchButton).performClick();
        // Answers the select-opponents screen with a one-item player id list, as its result would
        // carry.
        answer(inviter, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS,
                new ArrayList<>(List.of(playerId))));
    }

    /** The player picks his latest match in the games inbox; returns its id. */
    private static String accept(PlayOnlineActivity screen, String playerId) {
        List<String> ids = GamesStandIn.matchIds(playerId);
        // The newest match is the last id in the list, so an earlier finished match is not picked.
        String id = ids.get(ids.size() - 1);
        screen.findViewById(R.id.checkGamesButton).performClick();
        answer(screen, GamesStandIn.inboxResult(playerId, id));
        return id;
    }

    /** Answers the screen the activity started for a result. */
    private static void answer(Activity activity, Intent result) {
        // Takes the next intent started for a result and returns RESULT_OK with the given data,
        // which may be null; the idle lets the result be handled.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        idle(500);
    }

    private static String data(String matchId) {
        // Reads the match as seen by pA and unpacks its data field from the stored bytes.
        return GameData.unpersist(GamesStandIn.match(matchId, "pA").getData()).data;
    }

    static GameBoardHandler board(PlayOnlineActivity screen) {
        // The screen's board handler lives in its private gbh field.
        return ReflectionHelpers.getField(screen, "gbh");
    }

    /** The board as digits: the owner of the piece on each cell, 0 for none. */
    static String pieces(LinearLayout[] cells) {
        StringBuilder s = new StringBuilder();
        for (LinearLayout cell : cells) {
            // The owner ids are joined with no separator, e.g.
            // "1111111111111111020000000000000000000".
            s.append(cell.getChildCount() == 0 ? 0 : cell.getChildAt(0).getId());
        }
        return s.toString();
    }

    /** The showing dialog the screen opened last. */
    static Dialog dialog(Activity screen) {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs wrap their screen in a context, so the base context tells which device a
            // dialog belongs to. The last match in shown order wins, and the result is null if
            // none is showing.
            if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == screen) {
                last = d;
            }
        }
        return last;
    }

    static String message(Dialog d) {
        // Returns "" when there is no dialog or no message view, so waitFor conditions can call it
        // before any dialog exists.
        return d == null || d.findViewById(R.id.message) == null ? "" : text(d.findViewById(R.id.message));
    }

    /** Presses the button with this label in the screen's last dialog. */
    private static void press(Activity screen, String label) {
        // Looks only in the button panel of the screen's last showing dialog, at each button's
        // first child for its label.
        LinearLayout buttons = dialog(screen).findViewById(R.id.btnPanel);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text((TextView) ((LinearLayout) buttons.getChildAt(i)).getChildAt(0)).equals(label)) {
                buttons.getChildAt(i).performClick();
                idle(500);
                return;
            }
        }
        // Fails the test when no button has that label.
        throw new AssertionError("no button " + label);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
