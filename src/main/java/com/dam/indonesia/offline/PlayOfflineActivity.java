/*
 * Runs an offline two-player board game on a 37-cell board, either against the AI (which plays as
 * player 1) or between two people sharing the device. Pieces are dragged between cells;
 * MyTouchListener starts each drag, and myOnDragListener checks the drop with the AI class and
 * hands valid moves to GameBoard for animation. GameBoard calls back onGutiMoved, which ends the
 * game, keeps the turn for a further capture, or passes it through changePlayer. A background
 * timer thread counts down each turn and is held by the shared flags pauseTimer, isPaused,
 * animatingMove and isManualVisible. Unfinished games can be saved to and resumed from key-value
 * storage.
 */
package com.dam.indonesia.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.MyApplication;
import com.dam.indonesia.R;
import com.alrorex.customdialogs.ManualDialog;
import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.customdialogs.SettingsDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;

public class PlayOfflineActivity extends Activity implements CustomListener, GameBoard.Host {
    /**
     * Player id treated as "you" when choosing the turn label and the win or lose message;
     * startGame sets it to 2 in ROBOT mode, so the AI takes player 1. It is static, so its value
     * outlives this activity instance.
     */
    public static int MY_PLAYER_ID = 1;

    /**
     * This class only reads PLAYER_MODE and compares it with ROBOT or HUMAN at each point where
     * the two modes differ.
     */
    public static int PLAYER_MODE = 1;
    public static int ROBOT = 1, HUMAN = 2;
    /**
     * Holds one view per board position, filled by gb.initCells; cells[i] shows the piece recorded
     * in gb.currentState[i].
     */
    public LinearLayout[] cells;
    private String TAG = "PlayOfflineActivity";
    private GameBoard gb;
    /**
     * currentTime is the seconds left in this turn; restrictedMovableId is the cell of the piece
     * that must keep moving after a capture, or -1; currentPlayerId is 1 or 2.
     */
    private int currentTime, restrictedMovableId, currentPlayerId;
    /**
     * Counts timeouts in the current turn so that the extra-time offer appears only once;
     * changePlayer resets it.
     */
    private int extraTimeCount = 0;
    /**
     * pauseTimer is held by dialogs and turn changes and isPaused by the lifecycle, and either one
     * stops the countdown; animatingMove stops timer ticks and blocks touches while GameBoard
     * animates a move.
     */
    private boolean allowOneMove, pauseTimer, isGameRunning, animatingMove, isManualVisible, isPaused;
    /**
     * While this is non-empty, onGutiMoved keeps the turn with the current player instead of
     * calling changePlayer.
     */
    private String movingPathForRemote = "";
    private TextView currentPlayer;
    private ImageView currentPlayerIcon;
    private AI ai;
    private Thread timerTread;
    /**
     * Full length of a turn; currentTime is reset to it at each new turn and is capped at it when
     * a bonus is added.
     */
    private int myTime = Config.DURATION;
    /**
     * A single preview image that is moved into whichever empty cell the drag is over; its
     * presence is what makes a drop valid.
     */
    private ImageView foot;
    /**
     * The dialog currently on screen, so that showMessageDialog can replace it and onCreate can
     * tell whether the resume prompt is open.
     */
    private MessageDialog md;
    private MyApplication mMyApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyApp = ((MyApplication) getApplicationContext());

        setContentView(R.layout.activity_play_offline);

        currentPlayer = ((TextView) findViewById(R.id.currentPlayer));
        currentPlayerIcon = ((ImageView) findViewById(R.id.currentPlayerIcon));

        isManualVisible = false;
        initBoard();
        initControls();

        // startGame clears pauseTimer, undoing the hold that checkForSavedGames set inside
        // initBoard, so the hold is set again from the dialog's state just after it.
        startGame();
        // A saved game's resume dialog holds the clock until it is answered.
        pauseTimer = md != null && md.isShowing();

        // The level panel is shown only against the AI; the dismiss listener reads
        // Config.EXPERTISE_LEVEL again, so the label matches whatever level the settings dialog
        // leaves.
        if (PLAYER_MODE == ROBOT) {
            Toast.makeText(this, "Click on Level to change", Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.txtPlayingLevel)).setText("Level " + Config.EXPERTISE_LEVEL);
            findViewById(R.id.levelPanel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SettingsDialog sd = new SettingsDialog(PlayOfflineActivity.this);
                    // Copies the dialog window's attributes and overrides width and height so that
                    // the settings dialog fills the screen.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(sd.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    sd.getWindow().setAttributes(lp);
                    sd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ((TextView) findViewById(R.id.txtPlayingLevel)).setText("Level " + Config.EXPERTISE_LEVEL);
                        }
                    });
                    sd.show();
                }
            });
        } else {
            findViewById(R.id.levelPanel).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clock runs on where it stopped in onPause; a pause held by a dialog stays.
        isPaused = false;
        mMyApp.setCurrentActivity(this);
        // Pairs with onDisplayHide, so broadcasts are received only while the activity is in the
        // foreground.
        registerReceiver(mMessageReceiver, new IntentFilter("com.dam.indonesia.offline.PlayOfflineActivity"));
        Util.getInstance().handleNotification(getApplicationContext(), (TextView) findViewById(R.id.notificationNumber));
        Handler h = new Handler();
        // The full-screen ad is set up 500 ms after resuming, on the main thread's Handler.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().setFullScreenAd(PlayOfflineActivity.this, null);
            }
        }, 500);
    }

    /**
     * Clears the application's current-activity reference only if it still points here, so an
     * activity that has already taken over keeps its own entry.
     */
    private void clearReferences() {
        Activity currActivity = mMyApp.getCurrentActivity();
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    /**
     * onPause, onStop and onDestroy all call this, so only the first unregister per registration
     * succeeds; later calls throw, and the exception is swallowed.
     */
    private void onDisplayHide() {
        try {
            unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
            //given Receiver is not registered
        }
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
        onDisplayHide();
        // Set after the receiver is gone; the timer's UI runnable checks it, so the clock stands
        // still while the activity is in the background.
        isPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        onDisplayHide();
    }

    @Override
    public void onBackPressed() {
        // With no game running, the activity shows the ad if one is loaded and then finishes;
        // otherwise it asks, and the button label chosen comes back through onActionCompleted.
        if (!isGameRunning) {
            if (AdManager.getInstance().isFullScreenAdLoaded())
                AdManager.getInstance().showFullScreenAd();
            finish();
        } else {
            showMessageDialog("Info", new String[]{"Continue", "Play Later", "Terminate"}, "Game is still running. Do you want to play later or terminate this game ?");
        }
    }

    @Override
    public void onDestroy() {
        clearReferences();
        super.onDestroy();
        onDisplayHide();
        try {
            // Interrupting makes the sleeping timer thread throw and leave its loop, so no ticks
            // are posted to a destroyed activity.
            if (timerTread != null && timerTread.isAlive()) {
                timerTread.interrupt();
                timerTread = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the per-turn fields and player 1 to move, builds the board views and AI, loads the
     * starting layout, then offers a saved game.
     */
    private void initBoard() {
        currentTime = 0;
        allowOneMove = true;
        restrictedMovableId = -1;
        currentPlayerId = 1;

        cells = new LinearLayout[37];
        gb = new GameBoard(this);
        ai = new AI();
        gb.drawCourt(this);
        gb.initCells(cells);
        foot = new ImageView(this);
        foot.setImageResource(R.drawable.foot);
        // initState must run before updateBoard, which draws from gb.currentState.
        initState();
        updateBoard();

        // Runs last, so the resume prompt opens over a fully drawn board.
        checkForSavedGames();
    }

    private void initControls() {
        animatingMove = false;
        findViewById(R.id.helpManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isManualVisible = true;
                ManualDialog md = new ManualDialog(PlayOfflineActivity.this, PlayOfflineActivity.this);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(md.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                md.getWindow().setAttributes(lp);
                md.show();
            }
        });
    }

    private void initState() {
        // INIT_STATE is a comma-separated list in which only the first character of each entry is
        // used, as a digit: "0,1,2" gives 0, 1, 2. At least 37 entries are needed.
        String[] info = ai.INIT_STATE.split(",");
        for (int i = 0; i < 37; i++) {
            gb.currentState[i] = (info[i].charAt(0) - '0');
        }
    }

    private void startNewGame() {
        initState();
        gb.clearLog();
        startGame();
    }

    /**
     * Starts the clock for a fresh game; in ROBOT mode the human, as player 2, moves first.
     */
    private void startGame() {
        if (PLAYER_MODE == ROBOT) {
            currentPlayerId = 2;
            MY_PLAYER_ID = currentPlayerId;
        }

        gb.setStatus(0, 0);

        myTime = Config.DURATION;
        isGameRunning = true;
        pauseTimer = false;
        restrictedMovableId = -1;
        allowOneMove = true;
        currentTime = myTime;
        // timer() interrupts any running clock thread before starting a new one, so calling this
        // again never leaves two clocks counting.
        timer();
        if (currentPlayerId == MY_PLAYER_ID)
            currentPlayer.setText("Your Turn");
        else
            currentPlayer.setText("Opponet's Turn");

        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }
    }

    private void saveGame() {
        String savedState = gb.getCurrentState();
        // A game is saved only while both players still have pieces and the board differs from the
        // starting layout; any other state deletes the stored save.
        if (savedState.contains("1") && savedState.contains("2") && !savedState.equals(ai.INIT_STATE)) {
            // The player to move is stored as a prefix: player 2 to move with state "1,0,2,…" is
            // saved as "2:1,0,2,…".
            savedState = currentPlayerId + ":" + savedState;
            if (PLAYER_MODE == ROBOT) {
                Util.getInstance().setKeyValue(this, 0, "ROBOT_GAME_SAVE_STATE", savedState);
            } else {
                Util.getInstance().setKeyValue(this, 0, "HUMAN_GAME_SAVE_STATE", savedState);
            }
        } else {
            deleteSavedGame();
        }
    }

    /**
     * Clears the save slot for the current mode, the same key that saveGame writes for that mode.
     */
    private void deleteSavedGame() {
        if (PLAYER_MODE == ROBOT) {
            Util.getInstance().setKeyValue(this, 1, "ROBOT_GAME_SAVE_STATE", null);
        } else {
            Util.getInstance().setKeyValue(this, 1, "HUMAN_GAME_SAVE_STATE", null);
        }
    }

    /**
     * Rebuilds every cell from gb.currentState, discarding whatever views the cells held before.
     */
    public void updateBoard() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].removeAllViews();
            if (gb.currentState[i] > 0) {
                ImageView imageView = new ImageView(this);
                // The piece view's id is its owner, 1 or 2, which MyTouchListener compares with
                // currentPlayerId.
                imageView.setId(gb.currentState[i]);
                imageView.setOnTouchListener(new MyTouchListener());
                imageView.setImageResource(gb.currentState[i] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
                cells[i].addView(imageView);
            }
            // Each cell, empty or not, gets the drag listener so that it can act as a drop target.
            cells[i].setOnDragListener(myOnDragListener);
        }
    }

    /**
     * Only prompts when the stored string is non-empty and contains both the characters "1" and
     * "2"; the prompt holds the clock until it is answered.
     */
    private void checkForSavedGames() {
        String savedState;
        if (PLAYER_MODE == ROBOT) {
            savedState = Util.getInstance().getValueByKey(this, "ROBOT_GAME_SAVE_STATE");
        } else {
            savedState = Util.getInstance().getValueByKey(this, "HUMAN_GAME_SAVE_STATE");
        }
        if (savedState != null && savedState.length() > 0 && savedState.contains("1") && savedState.contains("2")) {
            pauseTimer = true;
            showMessageDialog("Match Info", new String[]{"Cancel", "Resume"}, "You have a previous incomplete match. Do you want to resume it?");
        }

    }

    private void resumePreviousGame() {
        try {
            String savedState;
            if (PLAYER_MODE == ROBOT) {
                savedState = Util.getInstance().getValueByKey(this, "ROBOT_GAME_SAVE_STATE");
            } else {
                savedState = Util.getInstance().getValueByKey(this, "HUMAN_GAME_SAVE_STATE");
            }
            if (savedState != null) {
                // "2:1,0,2,…" splits into player 2 and the state list, which is decoded digit by
                // digit as in initState.
                String[] info = savedState.split(":");
                currentPlayerId = Integer.parseInt(info[0]);
                info = info[1].split(",");
                for (int i = 0; i < 37; i++) {
                    gb.currentState[i] = (info[i].charAt(0) - '0');
                }
                gb.clearLog();
            }
        } catch (Exception e) {
        }
        // If parsing failed, the exception is swallowed and the board and player stay as they
        // were; the labels are still refreshed from currentPlayerId.
        if (currentPlayerId == MY_PLAYER_ID)
            currentPlayer.setText("Your Turn");
        else
            currentPlayer.setText("Opponent's Turn");
        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }
        currentTime = myTime;
        pauseTimer = false;
        // If the resumed game has the AI to move, this starts its move.
        robotTurn();
    }

    public int getCurrentPlayerId() {
        return currentPlayerId;
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Receives the label of the button pressed in MessageDialog or a status string from
     * ManualDialog, and dispatches on its text.
     */
    @Override
    public void onActionCompleted(Object item) {
        if (item != null) {
            try {
                String cmd = item.toString();
                if (cmd.equals("New Game")) {
                    startNewGame();
                } else if (cmd.equals("Resume")) {
                    resumePreviousGame();
                } else if (cmd.equals("Cancel")) {
                    deleteSavedGame();
                    // Declining to resume discards the save and releases the hold that
                    // checkForSavedGames put on the clock.
                    pauseTimer = false;
                } else if (cmd.equals("Back")) {
                    onBackPressed();
                } else if (cmd.equals("Manual Dismissed")) {
                    isManualVisible = false;
                } else if (cmd.equals("End Game")) {
                    onBackPressed();
                } else if (cmd.equals("Play Later")) {
                    // Saves before terminateGame, whose onBackPressed finishes the activity
                    // because isGameRunning is already false.
                    saveGame();
                    terminateGame();
                } else if (cmd.equals("Terminate")) {
                    deleteSavedGame();
                    terminateGame();
                } else if (cmd.equals("Extra 10s")) {
                    // The timer left currentTime at -1 and paused; setting 10 and unpausing
                    // resumes the countdown from ten seconds.
                    pauseTimer = false;
                    currentTime = 10;
                } else if (cmd.equals("Watch Ad")) {
                    AdManager.getInstance().showFullScreenAd();
                } else if (cmd.equals("Defeated")) {
                    // isGameRunning is cleared first, so onBackPressed finishes the activity
                    // instead of asking again.
                    isGameRunning = false;
                    deleteSavedGame();
                    onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Starts a one-second clock thread that posts each tick to the UI thread, where it decrements
     * currentTime and handles timeouts.
     */
    private void timer() {
        try {
            if (timerTread != null && timerTread.isAlive()) {
                timerTread.interrupt();
                timerTread = null;
            }
        } catch (Exception e) {
        }
        timerTread = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // An interrupt during sleep throws, and the outer catch ends the thread.
                        Thread.sleep(1000);
                        // While a move animates, no tick is posted at all, so the animation time
                        // is not charged to the player.
                        if (!animatingMove) {
                            PlayOfflineActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!pauseTimer && !isPaused) {
                                            if (!isManualVisible)
                                                currentTime--;
                                            // A tick that finds the counter at -1 while not paused
                                            // passes the turn. Example: with 1 second left, the
                                            // tick takes it to 0, shows 0, and the branch below
                                            // sets -1 and pauses.
                                            if (currentTime == -1) {
                                                changePlayer(3);
                                            }
                                            if (currentTime >= 0)
                                                gb.setCounter(myTime, currentTime);
                                        }
                                        // Reaching zero moves the counter to -1 and pauses, so
                                        // this branch fires once per timeout. Only a player on
                                        // this device (both in HUMAN mode) gets the dialog, and
                                        // only the first timeout in a turn offers extra time.
                                        if (currentTime == 0) {
                                            currentTime--;
                                            pauseTimer = true;
                                            if (currentPlayerId == MY_PLAYER_ID || PLAYER_MODE == HUMAN) {
                                                if (extraTimeCount == 0) {
                                                    extraTimeCount++;
                                                    showMessageDialog("Warning", new String[]{"Extra 10s", "Defeated"}, "Your time is up. Do you want an extra 10 seconds or agree to lose the game?");
                                                    Util.getInstance().playSound(PlayOfflineActivity.this, gb.isSoundOn(), 2);
                                                } else {
                                                    showMessageDialog("Info", new String[]{"Defeated"}, "Your have lost this game.");
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        timerTread.start();
    }

    /**
     * Ends the current turn: restores the icon of a piece left restricted after a capture, resets
     * the per-turn state, switches players and restarts their time.
     */
    private void changePlayer(int calledFrom) {
        if (restrictedMovableId != -1) {
            try {
                // The restricted piece was shown with the foot image by onGutiMoved; it goes back
                // to its owner's icon here.
                if (currentPlayerId == 1) {
                    ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p1_icon);
                } else {
                    ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p2_icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        extraTimeCount = 0;
        // The clock is held while the turn state is rewritten and released once the labels are
        // updated.
        pauseTimer = true;
        restrictedMovableId = -1;
        allowOneMove = true;
        currentPlayerId = currentPlayerId == 1 ? 2 : 1;
        currentTime = myTime;
        if (currentPlayerId == MY_PLAYER_ID)
            currentPlayer.setText("Your Turn");
        else
            currentPlayer.setText("Opponent's Turn");

        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }
        pauseTimer = false;
        movingPathForRemote = "";
        // Triggers the AI's move when the new turn belongs to it.
        robotTurn();
    }

    /**
     * Acts only in ROBOT mode on player 1's turn; after one second it asks the AI for a move at
     * Config.EXPERTISE_LEVEL and plays it through completeMove.
     */
    private void robotTurn() {
        if (PLAYER_MODE == PlayOfflineActivity.ROBOT && currentPlayerId == 1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // AI moves bypass visualizeMove, so movingPathForRemote stays empty and
                    // onGutiMoved passes the turn after each AI move.
                    completeMove(currentPlayerId, ai.getNewMoveForMe(gb.currentState, Config.EXPERTISE_LEVEL));
                }
            }, 1000);
        }
    }


    /**
     * Stops the clock, ends the game and removes the save before announcing the result.
     */
    private void gameOver() {
        if (timerTread != null) {
            try {
                timerTread.interrupt();
                timerTread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isGameRunning = false;
        pauseTimer = true;
        deleteSavedGame();
        String message = "You have lost this game";
        // currentPlayerId is still the player whose move reached the capture count, so that player
        // is the winner.
        if (MY_PLAYER_ID == currentPlayerId)
            message = "Congratulation !! You have won this game";
        showMessageDialog("Gave Over !!!", new String[]{"New Game", "Back"}, message);
    }

    /**
     * A path with more than two comma-separated entries is appended to movingPathForRemote, which
     * keeps the turn after the animation: "3,7,11" is kept, while "3,7" clears it.
     */
    private void visualizeMove() {
        if (ai.movingPath.split(",").length > 2) {
            movingPathForRemote += ";" + ai.movingPath;
        } else {
            movingPathForRemote = "";
        }
        completeMove(currentPlayerId, ai.movingPath);
    }

    private void terminateGame() {
        isGameRunning = false;
        onBackPressed();
    }

    /**
     * Marks a move as animating, which stops the clock and touches until GameBoard calls
     * onGutiMoved.
     */
    private void completeMove(int playerId, String movingPath) {
        animatingMove = true;
        gb.completeMove(playerId, movingPath, PLAYER_MODE == ROBOT, currentPlayerId == MY_PLAYER_ID);
    }

    /**
     * Called when GameBoard finishes a move; a kill count of 16 ends the game, otherwise the turn
     * either passes or waits for a follow-up capture.
     */
    public void onGutiMoved(int killCount) {
        animatingMove = false;
        if (killCount == 16) {
            gameOver();
        } else {
            // With an empty path the turn passes at once; changePlayer resets restrictedMovableId
            // to -1, so the capture check below is skipped.
            if (movingPathForRemote.length() == 0) {
                changePlayer(7);
            } else {
                // After a capture, the piece that must move again is shown with the foot image.
                try {
                    ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.foot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean noMoreKilling = true;
            if (this.restrictedMovableId != -1) {
                // Each killingMove row lists landing cells in its first half and prey cells in the
                // second, matched by position: for row {a,b,c,d}, i=0 pairs landing a with prey c.
                // Another capture exists if a landing cell is empty and its prey holds an
                // opponent.
                for (int i = 0; i < this.ai.killingMove[restrictedMovableId].length / 2; i++) {
                    int pl = i + ai.killingMove[restrictedMovableId].length / 2;
                    int preyLocation = this.ai.killingMove[restrictedMovableId][pl];
                    int nextLocation = this.ai.killingMove[restrictedMovableId][i];
                    if (gb.currentState[nextLocation] == 0 && gb.currentState[preyLocation] != currentPlayerId && gb.currentState[preyLocation] != 0) {
                        noMoreKilling = false;
                    }
                }
                if (noMoreKilling) {
                    // The 500 ms pause runs on the thread that called onGutiMoved before the turn
                    // passes.
                    Util.getInstance().sleep(500);
                    changePlayer(-1);
                }
            }
        }
    }


    /**
     * Only one dialog is kept: any open one is dismissed before the new one replaces it in md, and
     * failures while showing are ignored.
     */
    private void showMessageDialog(String title, String[] buttons, String message) {
        try {
            if (md != null && md.isShowing()) {
                md.dismiss();
            }
            md = new MessageDialog(this, title, this, buttons, message, null);
            md.show();
        } catch (Exception e) {
        }
    }

    /**
     * Board-cell drop handling: shows the foot preview in empty cells, validates the drop through
     * ai.move, and updates capture state.
     */
    private View.OnDragListener myOnDragListener = new View.OnDragListener() {
        @SuppressLint("ShowToast")
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Refuses drags while the clock is held, after the game ends, or on the AI's turn.
            if (pauseTimer || !isGameRunning || (PLAYER_MODE == ROBOT && currentPlayerId != MY_PLAYER_ID)) {
                return false;
            }
            int action = event.getAction();
            int currentCellIndex = -1;
            // currentCellIndex becomes the index of the cell under the drag, or stays -1 if v is not
            // a board cell.
            for (int i = 0; i < cells.length; i++) {
                LinearLayout cell = cells[i];
                try {
                    if (v == cell) {
                        currentCellIndex = i;
                        break;
                    }
                } catch (Exception e) {
                    return true;
                }
            }
            try {
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        // The preview is added only to an empty cell, so occupied cells never
                        // receive the foot.
                        if (currentCellIndex > -1 && cells[currentCellIndex].getChildCount() == 0)
                            cells[currentCellIndex].addView(foot);
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        // Removes the foot only when it is the cell's sole child, leaving real
                        // pieces in place.
                        if (currentCellIndex > -1 && cells[currentCellIndex].getChildCount() == 1 && foot == cells[currentCellIndex].getChildAt(0)) {
                            cells[currentCellIndex].removeView(foot);
                        }
                        break;

                    case DragEvent.ACTION_DROP:
                        // A drop counts only on a cell that currently shows the foot, which means
                        // it was empty when the drag entered.
                        if (currentCellIndex > -1 && cells[currentCellIndex].getChildCount() == 1 && foot == cells[currentCellIndex].getChildAt(0)) {
                            cells[currentCellIndex].removeView(foot);
                            gb.normalizeHighLight(currentCellIndex);
                            // The dragged piece view arrives as the drag's local state, set in
                            // MyTouchListener's startDrag.
                            int moveResult = ai.move(allowOneMove, cells, v, (View) event.getLocalState());
                            if (moveResult == -1) {
                                visualizeMove();
                            } else if (moveResult == -2) {
                                Toast.makeText(PlayOfflineActivity.this, "Can not be moved", Toast.LENGTH_LONG).show();
                            } else if (moveResult == -3) {
                                Toast.makeText(PlayOfflineActivity.this, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();
                            } else {
                                visualizeMove();
                                // A non-negative result is a capture: it gives the cell the piece
                                // must keep moving from, bars plain moves for the rest of the
                                // turn, and adds Config.BONUS seconds.
                                restrictedMovableId = moveResult;
                                allowOneMove = false;
                                currentTime += Config.BONUS;
                                // The bonus cannot exceed a full turn: with myTime 30, 25 seconds
                                // left and a bonus of 10, the result is 35, capped to 30.
                                if (currentTime > myTime) {
                                    currentTime = myTime;
                                }
                            }
                        } else {
                            Toast.makeText(PlayOfflineActivity.this, "Can not be moved here", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        // Clears the highlight on the cell the drag started from, whatever the
                        // drop result.
                        if (selectedCellNumber != -1) {
                            gb.normalizeHighLight(selectedCellNumber);
                        }
                        break;
                }
            } catch (Exception e) {
            }
            return true;
        }
    };
    /**
     * Cell the current drag started from, or -1; the code treats a cell's view id as its index in
     * cells.
     */
    private int selectedCellNumber = -1;


    /**
     * Starts a drag when the current player touches one of their own pieces.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Besides the game-state checks, the piece's view id must equal currentPlayerId, and
            // in ROBOT mode it must be this device's turn.
            if (pauseTimer || !isGameRunning || animatingMove || (PLAYER_MODE != HUMAN && currentPlayerId != MY_PLAYER_ID) || view.getId() != currentPlayerId) {
                return false;
            }

            // After a capture, only the piece in restrictedMovableId's cell may be picked up.
            if (restrictedMovableId != -1) {
                int cellNumber = ((LinearLayout) view.getParent()).getId();
                if (restrictedMovableId != cellNumber) {
                    Toast.makeText(PlayOfflineActivity.this, "Only yellow guti (pawn) can be moved now", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                // The piece view is passed as local state so that the drop handler knows which
                // piece moved.
                view.startDrag(data, shadowBuilder, view, 0);

                try {
                    // Highlights the source cell; if its parent is not a board cell, no highlight
                    // is tracked.
                    selectedCellNumber = ((LinearLayout) view.getParent()).getId();
                    gb.highLight(selectedCellNumber);
                } catch (Exception e) {
                    selectedCellNumber = -1;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads the sender, title and message extras without keeping them, then refreshes the
     * notification count shown on screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("sender");
            intent.getStringExtra("title");
            intent.getStringExtra("message");
            Util.getInstance().handleNotification(getApplicationContext(), (TextView) findViewById(R.id.notificationNumber));

        }
    };
}
