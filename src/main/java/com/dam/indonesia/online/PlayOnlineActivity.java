/*
 * Runs the online lobby and two-player turn-based game screen on Google Play Games, plus a
 * fallback game against a robot. The API client connects in onStart and disconnects in onStop, and
 * lobby buttons lead to auto-match, opponent selection, the match inbox, the leaderboard or the
 * robot dialog. Match updates arrive from activity results, listener callbacks and turn
 * submissions, and all of them pass through setMatch, which keeps the screen on one match id. The
 * turn data string decides the next step: "Send invitation", "Accept my request to play", a
 * "MOVING_PATH:" prefix or a "TERMINATE:" prefix. The isBoardOpen flag chooses between the lobby
 * layout and the gameplay layout.
 */
package com.dam.indonesia.online;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.MyApplication;
import com.dam.indonesia.R;
import com.dam.indonesia.online.timepass.PlayOfflineDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.alrorex.chat.NotificationPopup;
import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.RequestCallBackListener;
import com.alrorex.helper.Util;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as its own listener for invitations, match updates, HTTP replies, clicks and dialog
 * actions, so each of those callbacks runs on this activity and shares its fields.
 */
public class PlayOnlineActivity extends Activity implements
        OnInvitationReceivedListener, OnTurnBasedMatchUpdateReceivedListener,
        RequestCallBackListener, View.OnClickListener, CustomListener {
    private String TAG                                  = "@PlayOnlineActivity";
    private GameConnector gc;
    private MyApplication mMyApp;
    /**
     * The match currently on screen. It is cleared in onStart, on every lobby click and in
     * onActivityResult, so that the next match delivered is accepted by setMatch.
     */
    private TurnBasedMatch mMatch;
    private NotificationPopup np;
    private ScoreInfo si;
    /**
     * Holds the latest dialog so that setViewVisibility can dismiss it when the user is signed
     * out.
     */
    private MessageDialog mAlertDialog;

    /**
     * True while the gameplay layout shows a board. It decides whether back presses go to the
     * board handler and whether incoming moves update the board in place or rebuild it through
     * showTurnUI.
     */
    private boolean isBoardOpen                         = false;
    /**
     * Starts true and is cleared only by setViewVisibility once the client is connected. The
     * match, inbox and leaderboard buttons refuse to act until then.
     */
    private boolean isConnecting                        = true;

    /* Request types for the various messages we can receive/submit */
    private final static int RC_SELECT_PLAYERS          = 10000;
    /**
     * These request codes are passed to startActivityForResult and matched again in
     * onActivityResult.
     */
    private static final int RC_LOOK_AT_MATCHES         = 10001;
    private static final int REQUEST_ACHIEVEMENTS       = 10002;

    // instance variables related to current user/player
    protected PlayerInfo me;
    /**
     * Replaced with a fresh PlayerInfo whenever the screen returns to the lobby or signs out. A
     * null TOKEN on it triggers a fetch of the other player's info.
     */
    protected PlayerInfo opponent;
    protected GameData mGameData;
    /**
     * Last turn status copied from mMatch; it stays -1 until a match has been read.
     */
    protected int turnStatus                            = -1;
    private GameBoardHandler gbh;

    /**
     * Kept so that lifecycle calls can pass pause and resume to the robot dialog and so that a
     * pairing acknowledgement can close it.
     */
    private PlayOfflineDialog pod                       = null;

    /**
     * Handles chat broadcasts. A message from the current opponent goes to the open board, and
     * anything else only refreshes the notification badge.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg, sender;
            Bundle bun = intent.getExtras();
            sender = bun.getString("sender");
            msg = intent.getStringExtra("message");
            try {
                // A null sender throws here and is swallowed by the catch below. The same happens
                // to any other failure, so a bad broadcast changes nothing.
                if (sender.equals(opponent.GOOGLE_PLAYER_ID) && isBoardOpen && gbh != null) {
                    // show message composing screen
                    gbh.messageReceived(msg);
                }
                else {
                    Util.getInstance().handleNotification(getApplicationContext(), (TextView)findViewById(R.id.notificationNumber));
                }
            }
            catch (Exception e) {
                ;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object tracks the foreground activity. onResume registers this activity
        // there and clearReferences removes it.
        mMyApp = (MyApplication) getApplicationContext();

        // The layout must be in place before any findViewById call, including the one in
        // updateStats.
        initLayout();

        // initiating other instances
        me = new PlayerInfo();
        opponent = new PlayerInfo();

        isConnecting = true;

        // connector for the Google game services
        gc = new GameConnector(this);

        si = new ScoreInfo(this);
    }

    /**
     * Inflates the whole lobby layout again and reattaches every click listener. Leaving the board
     * (back, playLater, dismissMatch) comes back through here because showTurnUI replaces the
     * content view.
     */
    private void initLayout() {
        setContentView(R.layout.activity_play_online);

        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.notificationClick).setOnClickListener(this);
        findViewById(R.id.autoMatchButton).setOnClickListener(this);
        findViewById(R.id.startMatchButton).setOnClickListener(this);
        findViewById(R.id.checkGamesButton).setOnClickListener(this);
        findViewById(R.id.checkMyAchievement).setOnClickListener(this);
        findViewById(R.id.playWithRobot).setOnClickListener(this);
        updateStats();
    }

    /**
     * Reads "ONLINE-STATS" stored as "won,played". For example, "3,5" shows Win 3 and Lose 2. A
     * missing value shows zeros, and a malformed one throws and leaves the text unchanged.
     */
    protected void updateStats() {
        try {
            String val = Util.getInstance().getValueByKey(this, "ONLINE-STATS");
            int wonCount = 0;
            int gameCount = 0;
            if (val != null) {
                String[] temp = val.split(",");
                wonCount = Integer.parseInt(temp[0]);
                gameCount = Integer.parseInt(temp[1]);
            }

            // The score falls back to "0" when no achievement points are stored.
            val = Util.getInstance().getValueByKey(this, "ACHIEVEMENT-POINT");
            if (val == null) {
                val = "0";
            }

            ((TextView)findViewById(R.id.winLoseStats)).setText("Win: " + wonCount + "\t\t\tLose: " + (gameCount-wonCount) + "\t\t\tScore: " + val);
        }
        catch (Exception e) {
            ;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMyApp.setCurrentActivity(this);

        // update saved games info
        if (gc != null) {
            gc.updateSavedGamesInfo();
        }

        // Paired with the unregister in onDisplayHide, which both onPause and onStop call.
        registerReceiver(mMessageReceiver, new IntentFilter("com.dam.indonesia.online.PlayOnlineActivity"));

        Util.getInstance().handleNotification(getApplicationContext(), (TextView)findViewById(R.id.notificationNumber));

        // The banner ad is requested 500 ms after resume rather than inline.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().googleBannerAd(
                        PlayOnlineActivity.this,
                        (LinearLayout)findViewById(R.id.adViewContainer),
                        (AdView)findViewById(R.id.adView),
                        Config.SHOW_AD, null);
            }
        }, 500);

        try {
            // Resumes the robot dialog only while it is still showing, matching the pause in
            // onPause.
            if(pod != null && pod.isShowing()) {
                pod.onResume();
            }
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * Clears the application's current activity only when it still points at this one, so another
     * activity that has already registered itself is left alone.
     */
    private void clearReferences() {
        Activity currActivity = mMyApp.getCurrentActivity();
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clears any stale match before reconnecting, so the first match delivered after
        // connecting passes setMatch.
        mMatch = null;

        // connection with google game service
        gc.getApiClient().connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects only a connected client. onDisplayHide may then try to unregister a receiver
        // that onPause already removed, and that exception is ignored.
        if (gc.getApiClient().isConnected())
            gc.getApiClient().disconnect();

        onDisplayHide();
    }

    @Override
    public void onBackPressed() {
        // With a board open, back goes to the board handler. Without a handler, the lobby layout
        // is restored directly.
        if ( isBoardOpen ) {
            if (gbh != null) {
                gbh.onBackPressed();
            }
            else {
                initLayout();
                isBoardOpen = false;
                setViewVisibility();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Shared teardown for pause, stop and destroy. It dismisses the notification popup and
     * unregisters the chat receiver, ignoring the exception that a second unregister throws.
     */
    private void onDisplayHide() {
        if(np != null)
            np.dismiss();

        try {
            unregisterReceiver(mMessageReceiver);
        }
        catch (Exception e) {
            ;
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so that the application stops pointing at this activity as it
        // leaves the foreground.
        clearReferences();
        super.onPause();

        onDisplayHide();
        // Holds an open robot dialog's clock until onResume passes resume on to it.
        if(pod != null && pod.isShowing())
            pod.onPause();
    }

    @Override
    public void onDestroy() {
        clearReferences();
        super.onDestroy();

        onDisplayHide();
        // Clearing the opponent's Google id makes the chat receiver stop matching this opponent.
        opponent.GOOGLE_PLAYER_ID = null;
    }

    /* ===================
     * GAME BOARD HANDLES
       =================== */
    protected GoogleApiClient getApiClient() {
        return gc.getApiClient();
    }

    /**
     * Returns 0 when no board handler exists.
     */
    protected int getGamePoints() {
        int result = 0;
        if (gbh != null) {
            result = gbh.getPoints();
        }
        return result;
    }

    /**
     * Returns to the lobby without finishing or dismissing the match. Because isBoardOpen is
     * false, setViewVisibility then drops mMatch, gbh and the opponent info.
     */
    protected void playLater() {
        isBoardOpen = false;
        initLayout();
        setViewVisibility();
    }

    /* ===================
     * INTERNAL FUNCTIONS
       =================== */

    protected boolean setMatch(TurnBasedMatch match, final int calledFrom) {
        boolean status = true;
        if (mMatch == null || mMatch.getMatchId().equals(match.getMatchId()))
            mMatch = match;
        else
            status = false;
        return status;
    }

    /* ===================
     * USER INTERFACE
       =================== */
    @Override
    public void onClick(View view) {
        // Clearing the match first lets the match chosen on the screen opened below pass setMatch.
        mMatch = null;
        try {
            switch (view.getId()) {
                case R.id.sign_in_button:
                    // Start the sign-in flow
                    gc.mSignInClicked = true;
                    // The button stays hidden while the connection runs; setViewVisibility shows
                    // it again if the user is still signed out.
                    findViewById(R.id.sign_in_button).setVisibility(View.INVISIBLE);
                    gc.getApiClient().connect();
                    break;
                case R.id.autoMatchButton:
                case R.id.startMatchButton:
                case R.id.checkGamesButton:
                case R.id.checkMyAchievement:
                    // Requires both a connected client and a finished first sign-in pass
                    // (isConnecting false); otherwise the toast below is shown.
                    if (gc != null && !isConnecting &&
                            (gc == null || gc.getApiClient().isConnected())) {
                        if (view.getId() == R.id.autoMatchButton) {
                            // The spinner stays up until a later path such as processResult,
                            // showWarning or showTurnUI hides it.
                            showSpinner();
                            gc.createAutoMatch();
                        } else if (view.getId() == R.id.checkGamesButton) {
                            startActivityForResult(Games.TurnBasedMultiplayer.getInboxIntent(gc.getApiClient()), RC_LOOK_AT_MATCHES);
                        }
                        else if(view.getId() == R.id.checkMyAchievement){
                            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gc.getApiClient(), getString(R.string.leaderboard_id)),
                                    REQUEST_ACHIEVEMENTS);
                        }
                        else {
                            // Launch the player selection screen
                            // minimum: 1 other player; maximum: 1 other player
                            Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(gc.getApiClient(), 1, 1, true);
                            startActivityForResult(intent, RC_SELECT_PLAYERS);
                        }
                    } else {
                        Toast.makeText(this, "Game is not connected yet. Please wait.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.playWithRobot:
                    // Goes through the same path as the "Play with Robot" button of the auto-match
                    // dialog.
                    onActionCompleted("Play with Robot");
                    break;
                case R.id.sign_out_button:
                    // sign out.
                    gc.mSignInClicked = false;
                    if (gc != null && gc.getApiClient().isConnected()) {
                        Games.signOut(gc.getApiClient());
                        gc.getApiClient().disconnect();
                    }
                    setViewVisibility();
                    break;
            }
        }
        catch (Exception e) {
            ;
        }
    }

    /*
     * COMMUNICATIONS SECTION. Methods that implement the game's network
     * protocol.
     */

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        // Clears the match so that a match returned from the inbox is accepted by setMatch.
        mMatch = null;

        if (request == gc.RC_SIGN_IN) {
            // Both connector flags are reset whatever the outcome, and a successful sign-in simply
            // connects again.
            gc.mSignInClicked = false;
            gc.mResolvingConnectionFailure = false;
            if (response == Activity.RESULT_OK) {
                gc.getApiClient().connect();
            }
            else {
                // Bring up an error dialog to alert the user that sign-in
                // failed.
                BaseGameUtils.showActivityResultError(this,
                        request, response, R.string.signin_other_error);
            }
        }
        else if (request == RC_SELECT_PLAYERS) {
            if (response == Activity.RESULT_OK) {
                // The spinner is left showing until the match result reaches a path that dismisses
                // it.
                showSpinner();
                gc.initiateGame(data);
            }
        }
        else if (request == RC_LOOK_AT_MATCHES) {
            // Returning from the match inbox
            if (response == Activity.RESULT_OK) {
                try {
                    TurnBasedMatch match = data
                            .getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
                    if (match != null) {
                        // This check always passes here because mMatch was cleared above. The 4
                        // passed in does not affect the result.
                        if (setMatch(match, 4)) {
                            updateMatch();
                        }
                    }
                }
                catch (Exception e) {
                    Toast.makeText(this, "Error occurred while transferring game data", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        // We got an invitation to play a game! Notify the user and
        // refresh the saved games count.
        Toast.makeText(this, invitation.getInviter().getDisplayName() + " has invited you to play", Toast.LENGTH_SHORT).show();
        // Refreshes the saved-games badge. The connector count is asked with 1 here, 0 in
        // setViewVisibility and -1 in finishMatch.
        updateSavedGameInfo(gc.getSavedGamesCount(1));
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
        Toast.makeText(this, "An invitation was removed.", Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches on the turn data of the match in focus. An acknowledgement opens the board, a
     * move updates it, and a termination ends the match.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        // updates the turn based on the match status.
        if (setMatch(match, 5)) {
            // a turn was taken. This is the place where we update Match information on UI
            try {
                boolean isMyTurn = true;
                String data = GameData.unpersist(mMatch.getData()).data;

                // The opponent has answered the invitation. If the robot dialog was open while
                // waiting, it is closed, a notice is shown and a sound plays that releases its
                // player when it completes.
                if (data.equals("Accept my request to play")) { // just acknowledged to play with
                    // hide pairing dialog box
                    try {
                        if(pod != null && pod.isShowing()) {
                            pod.onBackPressed();
                            showWarning("Online Game Starts", "Hurray!! Opponent player is paired. Take your turns !!");
                            MediaPlayer timeupSound = MediaPlayer.create(this, R.raw.timeup_sound);
                            timeupSound.setOnCompletionListener(MediaPlayer::release);
                            timeupSound.start();
                        }
                    }
                    catch (Exception e) {}

                    turnStatus = mMatch.getTurnStatus();
                    // Clearing the flag makes showTurnUI build a new board. showTurnUI sets the
                    // flag back to true once the match has data.
                    isBoardOpen = false;
                    showTurnUI(1);
                }
                else if ( data != null && data.startsWith("MOVING_PATH:")) { //  Receiving Match Data, so update game board
                    // With a board already open, the move is applied in place; otherwise
                    // showTurnUI builds a board from the saved path.
                    if (gbh != null && isBoardOpen) {
                        turnStatus = mMatch.getTurnStatus();
                        mGameData = GameData.unpersist(mMatch.getData());
                        gbh.updateBoard();
                    }
                    else {
                        showTurnUI(2);
                    }
                }
                else if ( data != null && data.startsWith("TERMINATE:")){  // wrapping up everything
                    // Whether it is this player's turn decides both the warning and whether a win
                    // can be recorded in terminatePreMatureMatch.
                    isMyTurn = (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
                    terminatePreMatureMatch(data, isMyTurn);
                }
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        Toast.makeText(this, "A match was removed.", Toast.LENGTH_LONG).show();
    }

    /* ===================
     * INTERFACE METHODS
       =================== */
    protected void updateSavedGameInfo(int count) {
        TextView tv                                 = (TextView) findViewById(R.id.saveGamesCount);
        if (count == 0) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText("" + count);
        }
    }

    /**
     * Updates the visibility of the layouts depending on whether we are
     * signed in and whether a game board is open.
     */
    protected void setViewVisibility() {
        boolean isSignedIn = gc.getApiClient() != null && gc.getApiClient().isConnected();

        // Signed-out branch. It shows only the login views, closes any dialog and resets the
        // opponent. It returns early, so isConnecting keeps its value.
        if (!isSignedIn) {
            findViewById(R.id.matchup_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.gameplay_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            opponent = new PlayerInfo();

            return;
        }

        // The first signed-in pass unlocks the lobby buttons guarded in onClick.
        isConnecting = false;

        findViewById(R.id.progressBarMain).setVisibility(View.INVISIBLE);
        findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);

        // set the IDs
        ((TextView)findViewById(R.id.playerDisplayName)).setText(Games.Players.getCurrentPlayer(gc.getApiClient()).getDisplayName());

        // The popup is rebuilt on every lobby pass below. On the board branch it stays null, so
        // onDisplayHide has nothing to dismiss.
        if (np != null && np.isShowing()) {
            np.dismiss();
        }
        np = null;

        if (isBoardOpen) {
            findViewById(R.id.notificationNumber).setVisibility(View.INVISIBLE);
            findViewById(R.id.matchup_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.gameplay_layout).setVisibility(View.VISIBLE);
        }
        else {
            // Back in the lobby, the current match, board handler and opponent are dropped so that
            // the next match starts clean.
            mMatch = null;
            gbh = null;
            opponent = new PlayerInfo();
            findViewById(R.id.gameplay_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.matchup_layout).setVisibility(View.VISIBLE);

            updateSavedGameInfo(gc.getSavedGamesCount(0));

            Util.getInstance().handleNotification(getApplicationContext(), (TextView) findViewById(R.id.notificationNumber));

            np = new NotificationPopup(this, (TextView)findViewById(R.id.notificationNumber));
            // Replaces the activity-level listener set in initLayout. The popup toggles only when
            // the badge is visible and the device is online.
            findViewById(R.id.notificationClick).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (findViewById(R.id.notificationNumber).getVisibility() == View.VISIBLE) {
                            if (Util.getInstance().isConnectingToInternet(PlayOnlineActivity.this)) {
                                np.togglePopup();
                            } else {
                                Toast.makeText(PlayOnlineActivity.this, "Please connect to internet first.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        ;
                    }
                }
            });
        }
    }

    // prerequisite: mMatch should have latest details
    private void showTurnUI(final int calledFrom) {
        // Fills in the turn status and player number before the board is built. The substring
        // below turns "MOVING_PATH:abc" into the saved state "abc", while any other data leaves
        // savedState null.
        myInfoInMatch();
        try {
            if (mMatch.getData() != null) {
                mGameData = GameData.unpersist(mMatch.getData());

                String savedState = null;
                try {
                    if (mGameData.data.startsWith("MOVING_PATH:")) {
                        savedState = mGameData.data.substring("MOVING_PATH:".length());
                    }
                } catch (Exception e) {
                    ;
                }

                // With no match data nothing below runs, and only the spinner is hidden.
                isBoardOpen = true;

                // Re-inflating gives new view instances without the listeners that initLayout
                // attaches. That is why leaving the board goes back through initLayout.
                setContentView(R.layout.activity_play_online);
                findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.matchup_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.gameplay_layout).setVisibility(View.VISIBLE);

                // The other player's info is fetched only once per opponent, while its TOKEN is
                // still null.
                if (opponent.TOKEN == null) {
                    gc.getOtherPlayerInfo(mMatch);
                }

                // Any previous board is closed before its replacement is created.
                if (gbh != null) {
                    gbh.closeBoard();
                }

                gbh = new GameBoardHandler(this, savedState);
                gbh.updateBoard();
                Util.getInstance().handleNotification(getApplicationContext(), (TextView) findViewById(R.id.notificationNumber));
            }
        } catch (Exception e) {
            ;
        }

        dismissSpinner();
    }

    /**
     * Works out this player's Google id, participant id and player number. Any failure, such as a
     * participant id missing from the match, leaves the earlier values in place.
     */
    private void myInfoInMatch() {
        try {
            turnStatus = mMatch.getTurnStatus();
            me.GOOGLE_PLAYER_ID = Games.Players.getCurrentPlayerId(gc.getApiClient());
            me.PARTICIPANT_ID = mMatch.getParticipantId(me.GOOGLE_PLAYER_ID);

            // For example, with creator "p_2": a player whose id is "p_2" gets 2 and the other
            // player gets 1. With creator "p_1", the creator gets 1 instead.
            String creatorParticipantId = mMatch.getCreatorId();
            if (creatorParticipantId.equals("p_1")) {
                // the creator's participant id decides which player number each side gets
                if (me.PARTICIPANT_ID.equals(creatorParticipantId)) {
                    me.PLAYER_ID = 1;
                }
                else {
                    me.PLAYER_ID = 2;
                }
            }
            else {
                if (me.PARTICIPANT_ID.equals(creatorParticipantId)) {
                    me.PLAYER_ID = 2;
                }
                else {
                    me.PLAYER_ID = 1;
                }
            }
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * Picks the participant after this player in the match's id list. For ids [p_1, p_2] and this
     * player p_1, the result is p_2. For this player p_2 the index reaches the end, so the result
     * is p_1 when no auto-match slots remain and null otherwise.
     */
    private String getNextParticipantId() {
        myInfoInMatch();

        ArrayList<String> participantIds = mMatch.getParticipantIds();
        String myNextParticipantId = null;
        int desiredIndex = -1;

        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(me.PARTICIPANT_ID)) {
                desiredIndex = i + 1;
            }
        }

        if (desiredIndex < participantIds.size()) {
            // its going to be opponent's turn
            myNextParticipantId = participantIds.get(desiredIndex);
        } else if (mMatch.getAvailableAutoMatchSlots() <= 0) {
            // no auto-match slots left, wrap around to the first participant
            myNextParticipantId = participantIds.get(0);
        }

        return myNextParticipantId;
    }

    /**
     * Sends one turn. It bumps the turn counter, stores the turn string, persists the data and
     * hands the server's answer to processResult.
     */
    protected void takeTurn(String mTurnData) {
        if (mGameData == null)
            mGameData = new GameData();

        showSpinner();

        // Get the next participant
        String nextParticipantId = getNextParticipantId();

        // Create the next turn
        mGameData.turnCounter += 1;
        mGameData.data = mTurnData;

        Games.TurnBasedMultiplayer.takeTurn(gc.getApiClient(), mMatch.getMatchId(),
                mGameData.persist(), nextParticipantId).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                        processResult(result);
                    }
                });

        // The local copy is dropped right after sending, so later readers unpersist fresh data
        // from the match.
        mGameData = null;
    }

    /**
     * The first switch handles cancelled, expired, auto-matching and completed matches and
     * returns. Only active matches reach the turn logic below.
     */
    protected void updateMatch() {
        int status = mMatch.getStatus();
        turnStatus = mMatch.getTurnStatus();

        switch (status) {
            case TurnBasedMatch.MATCH_STATUS_CANCELED:
                // then show error.
                showWarning("Canceled!", "This game was canceled!");
                Games.TurnBasedMultiplayer.dismissMatch(gc.getApiClient(), mMatch.getMatchId());
                return;
            case TurnBasedMatch.MATCH_STATUS_EXPIRED:
                // then show error.
                showWarning("Expired!", "This game is expired.  So sad!");
                Games.TurnBasedMultiplayer.dismissMatch(gc.getApiClient(), mMatch.getMatchId());
                return;
            case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
                // show the message
                showWarning("Waiting for auto-match...", "We're waiting for an automatch partner.");
                return;
            case TurnBasedMatch.MATCH_STATUS_COMPLETE:
                Games.TurnBasedMultiplayer.dismissMatch(gc.getApiClient(), mMatch.getMatchId());
                // A complete match is dismissed either way; only the message depends on whether
                // this player's own turn is also complete.
                if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE) {
                    showWarning("Complete!", "This game is over; someone finished it, and so did you! There is nothing to be done.");
                    return;
                }

                showWarning("Complete!", "This game is over; someone finished it!  You can only finish it now.");
                return;
        }

        // update the views and participants data
        myInfoInMatch();

        if (opponent.TOKEN == null) {
            gc.getOtherPlayerInfo(mMatch);
        }

        // according to the match status, make your moves
        switch (turnStatus) {
            case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
                // its my turn
                mGameData = GameData.unpersist(mMatch.getData());
                String data = mGameData.data;
                // An invitee answers the invitation with "Accept my request to play", the string
                // that onTurnBasedMatchReceived checks for.
                if (data.equals("Send invitation")) {
                    takeTurn("Accept my request to play");
                }
                else if ( data.startsWith("TERMINATE:")) {
                    terminatePreMatureMatch(data, true);
                }
                else {
                    if (!isBoardOpen) {
                        showTurnUI(3);
                    }
                    else {
                        gbh.updateBoard();
                    }
                }
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
                // its their turn
                mGameData = GameData.unpersist(mMatch.getData());
                String otherData = mGameData.data;
                // While the invitation is still pending, only a waiting notice naming the opponent
                // is shown.
                if ( otherData.startsWith("Send invitation")) {
                    showWarning("Match Information", "We're waiting for the acceptance from  <b>" +
                            opponent.USER_ID + " </b>.");
                }
                else if ( otherData.startsWith("TERMINATE:")) {
                    terminatePreMatureMatch(otherData, false);
                }
                else {
                    if (!isBoardOpen) {
                        showTurnUI(4);
                    }
                    else {
                        // With the board already open, only the active player is switched.
                        if (gbh != null)
                            gbh.changePlayer();
                    }
                }
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
                isBoardOpen = false;
                // no one has accepted your invitation but you
                showWarning("Good initiative!", "Still waiting for invitations.\n\nBe patient!");
                break;
            default:
                // Any other turn status drops the local data and redraws the lobby or login views.
                mGameData = null;
                setViewVisibility();
        }
    }

    /* A convenience method to update something about the UI... */
    private void processResult(TurnBasedMultiplayer.UpdateMatchResult result) {
        TurnBasedMatch match = result.getMatch();

        dismissSpinner();

        if (match != null) {
            if (match.getDescription().contains("Waiting for auto-match") || (match.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING)) {
                // auto-match placeholder: report it to the stats server and wait for the reply
                try {
                    showSpinner();
                    // The reply arrives in onRequestCallBack as "AUTO_MATCH_CREATED". Returning
                    // here leaves the spinner up until then.
                    Util.getInstance().httpRequest(
                            new String [] {"action", "match_id", "playerid", "match_type"},
                            new String [] {"update_game_stats", match.getMatchId(), Config.PLAYER_ID, "auto"},
                            PlayOnlineActivity.this, "AUTO_MATCH_CREATED");
                    return;
                }
                catch (Exception e) {
                    // If the request cannot be sent, a fixed notice is shown and the code falls
                    // through to setViewVisibility.
                    dismissSpinner();
                    showWarning("Info","An auto match has been created. Please wait for another player.");
                }
            } else if (setMatch(match, 6)) {
                final int errorCode = result.getStatus().getStatusCode();
                boolean statusOk = checkStatusCode(match, errorCode);
                // The match view is refreshed only for an accepted status, and not for a match
                // that offers a rematch.
                if (statusOk && !match.canRematch())
                    updateMatch();
                return;
            }
        }

        // Reached when the server returned no match or setMatch rejected it.
        setViewVisibility();
    }

    /*
     * RequestCallBackListener METHODS
    */
    @Override
    public void onRequestCallBack(String callBackType, JSONObject response) {
        dismissSpinner();
        if(callBackType.equals("AUTO_MATCH_CREATED") && response != null) {
            try {
                boolean showStat = response.getBoolean("show_stat");
                String msg       = response.getString("msg");
                String stat      = response.getString("stat");
                boolean playOffline = response.getBoolean("play_offline");
                String playOfflineMsg = response.getString("play_offline_msg");

                // For example, with show_stat true the message becomes msg + "<br><br>" + stat,
                // and with play_offline true the offline text is appended the same way.
                if (showStat) msg += "<br><br>" + stat;
                if (playOffline) {
                    msg += "<br><br>" + playOfflineMsg;
                    // This activity is passed as the dialog's listener, and onActionCompleted
                    // starts the robot game only when the result's text is "Play with Robot".
                    mAlertDialog = new MessageDialog(this, "Auto Match Info", this, new String[]{"Back", "Play with Robot"}, msg, null);
                    mAlertDialog.show();
                }
                else {
                    showWarning("Info", msg);
                }
            }
            catch (Exception e) {
                // A missing or mistyped field in the reply falls back to this generic notice.
                showWarning("Info", "An auto match has been created. Please wait for another player.");
            }
        }

        setViewVisibility();
    }

    @Override
    public void onActionCompleted(Object result) {
        // Closes any robot dialog still showing before opening a new one, so the field only ever
        // tracks one.
        if (result != null && result.toString().equals("Play with Robot")) {
            try {
                if(pod != null && pod.isShowing())
                    pod.onBackPressed();
            }
            catch (Exception e) {}

            try {
                pod = new PlayOfflineDialog(this);
                pod.show();
            }
            catch (Exception e) {
                Toast.makeText(this, "Failed to initiate game with robot", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * MISC SECTION. Miscellaneous methods.
     */
    protected String dumpMatchData(TurnBasedMatch m) {
        try {
            if (m == null || m.getData() == null)
                return null;
            return GameData.unpersist(m.getData()).data;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * To empty mMatch in case of game termination
     * @param data is Data associated with Match
     * @param isMyTurn true if its my turn in match
     */
    protected void terminatePreMatureMatch(String data, boolean isMyTurn) {
        isBoardOpen = false;
        if (gbh != null) {
            gbh.closeBoard();
        }

        data = data.substring("TERMINATE:".length());
        boolean isWon = isMyTurn && data.contains("Other player has left the game and declared you as the winner");

        if ( isMyTurn ){
            showWarning("Game ended", data);
        }
        finishMatch(isWon);
    }

    /**
     * Dismisses the match on the server, ignoring any failure, then resets all local match state
     * and rebuilds the lobby.
     */
    private void dismissMatch(TurnBasedMatch match) {
        try{
            Games.TurnBasedMultiplayer.dismissMatch(gc.getApiClient(), match.getMatchId());
        }
        catch (Exception e) {
            ;
        }

        mGameData = null;
        gbh = null;
        isBoardOpen = false;
        opponent = new PlayerInfo();

        initLayout();
        setViewVisibility();
    }

    /**
     * Records the result in ScoreInfo before anything is sent. When it is not this player's turn
     * the match is only dismissed; otherwise the match is finished on the server and dismissed in
     * the callback.
     */
    protected void finishMatch(final boolean isWon) {
        updateSavedGameInfo(gc.getSavedGamesCount(-1));

        si.updateAchievement(isWon);

        if ( mMatch.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
            // dismiss the game
            dismissMatch(mMatch);
        }
        else {
            try {
                // The result and placing values here are fixed literals; isWon only reaches
                // ScoreInfo.
                ParticipantResult myResult = new ParticipantResult(
                        me.PARTICIPANT_ID, 1, 0);

                ParticipantResult opponentResult = new ParticipantResult(
                        opponent.PARTICIPANT_ID, 0, 0);

                showSpinner();

                PendingResult<TurnBasedMultiplayer.UpdateMatchResult> r = Games.TurnBasedMultiplayer
                        .finishMatch(gc.getApiClient(), mMatch.getMatchId(),
                                mMatch.getData(), myResult, opponentResult);

                r.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                        dismissSpinner();
                        dismissMatch(mMatch);
                    }
                });
            }
            catch (Exception e) {
                // If building or sending the finish call throws, only the spinner is hidden and
                // the match stays on screen.
                dismissSpinner();
            }
        }
    }

    /**
     * Show Progress bar
     */
    private void showSpinner() {
        findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Hide Progress bar
     */
    private void dismissSpinner() {
        findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the tracked dialog and hides the spinner, so any path that shows a warning also
     * ends a pending wait.
     */
    protected void showWarning(String title, String message) {
        mAlertDialog = new MessageDialog(this, title, null, new String[]{"Ok"}, message, null);
        mAlertDialog.show();
        dismissSpinner();
    }

    /**
     * Function to show error message to user
     * @param match is TrunBasedMatch
     * @param statusCode is Status Code of the Error
     * @param stringId is String ID of the message in Strings
     */
    private void showErrorMessage(TurnBasedMatch match, int statusCode, int stringId) {
        showWarning("Warning", getResources().getString(stringId));
    }

    /**
     * Function to take action on Error message received from Google API
     * @param match is TurnBasedMatch
     * @param statusCode is Status Code of the Error
     * @return is true if the code is in correct state, false otherwise
     */
    protected boolean checkStatusCode(TurnBasedMatch match, int statusCode) {
        switch (statusCode) {
            case GamesStatusCodes.STATUS_OK:
                return true;

            case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
                // This is OK; the action is stored by Google Play Services and will
                // be dealt with later.
                Toast.makeText(this, "Stored action for later.  (Please remove this toast before release.)", Toast.LENGTH_SHORT).show();
                return true;

            case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER:
                showErrorMessage(match, statusCode, R.string.status_multiplayer_error_not_trusted_tester);
                break;
            case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
                showErrorMessage(match, statusCode, R.string.match_error_already_rematched);
                break;
            case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
                showErrorMessage(match, statusCode, R.string.network_error_operation_failed);
                break;
            case GamesStatusCodes.STATUS_INTERNAL_ERROR:
                showErrorMessage(match, statusCode, R.string.internal_error);
                break;
            case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
                showErrorMessage(match, statusCode, R.string.match_error_inactive_match);
                break;
            case GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED:
                showErrorMessage(match, statusCode, R.string.match_error_locally_modified);
                break;
            case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
                showErrorMessage(match, statusCode, R.string.client_reconnect_required);
                break;
            default:
                showErrorMessage(match, statusCode, R.string.unexpected_status);
        }

        return false;
    }
}
