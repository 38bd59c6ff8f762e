/*
 * Runs an offline game of the board game in a full-screen dialog over the online screen, either
 * against the computer or with two people on one device. The pieces live in gb.currentState, 37
 * entries, and updateBoard copies them into the cell layouts. A human move goes touch → drag →
 * drop → ai.move → visualizeMove → completeMove. onGutiMoved then either keeps the turn for a
 * further capture or hands it over through changePlayer, which in ROBOT mode schedules the
 * computer's reply. A background thread ticks the per-turn clock once a second on the UI thread,
 * and the shared flags pauseTimer, isPaused, animatingMove and isManualVisible decide whether a
 * tick counts; timeouts, game over and ad events adjust that clock or open message dialogs whose
 * buttons return through onActionCompleted.
 */
package com.dam.indonesia.online.timepass;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.MyApplication;
import com.dam.indonesia.R;
import com.dam.indonesia.offline.AI;
import com.dam.indonesia.offline.GameBoard;
import com.dam.indonesia.online.PlayOnlineActivity;
import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.customdialogs.SettingsDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomAdListener;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;

/**
 * Acts as the board's host and as the listener for message-dialog buttons and ad events, so game,
 * dialog and ad state are all kept on this one object.
 */
public class PlayOfflineDialog extends Dialog implements CustomListener, CustomAdListener, GameBoard.Host {

    private String TAG = "PlayOfflineActivity";

    /**
     * One layout per board position, 37 in all, indexed like gb.currentState; updateBoard refills
     * them from that state.
     */
    public LinearLayout[] cells;
    private GameBoard gb;
    private PlayOnlineActivity parent;
    private Thread timerTread;
    private int currentTime;
    /**
     * Holds 1 or 2 and is flipped only by changePlayer; it is compared with piece view ids and
     * MY_PLAYER_ID to decide who may move.
     */
    private int currentPlayerId;
    /**
     * Cell index of the piece that made a continuing move and must keep moving this turn; -1 means
     * any piece of the current player may be dragged.
     */
    private int restrictedMovableId;
    /**
     * Passed to ai.move; it is true at the start of each turn and cleared once a move leaves a
     * piece restricted.
     */
    private boolean allowOneMove;
    private AI ai;
    private ImageView foot;
    private boolean isGameRunning;
    private boolean pauseTimer;
    // set while the host screen is paused; the clock holds until onResume
    private boolean isPaused;
    private int extraTimeCount = 0;
    /**
     * True from completeMove until onGutiMoved; while set, touches are ignored and the timer skips
     * its ticks.
     */
    private boolean animatingMove;
    /**
     * Semicolon-joined paths of the chained moves in the current turn; empty means the last move
     * ended the turn.
     */
    private String movingPathForRemote = "";

    /**
     * Static, so the side chosen by startGame carries over to later dialog instances; in ROBOT
     * mode it is set to 2 and the computer plays 1.
     */
    public static int MY_PLAYER_ID = 1;
    public static int ROBOT = 1;
    public static int HUMAN = 2;
    public static int PLAYER_MODE = ROBOT;//AGAINST COMPUTER
    private TextView currentPlayer;
    private MessageDialog md;
    private ImageView currentPlayerIcon;
    private MyApplication mMyApp;

    // set when the user leaves the app from the full screen ad
    private boolean isRewardedVideoAdClicked = false;

    // max time per turn
    private int myTime = 25;
    private boolean isManualVisible;
    /**
     * Cell whose highlight is cleared when a drag ends; -1 when no cell was highlighted.
     */
    private int selectedCellNumber = -1;

    public PlayOfflineDialog(PlayOnlineActivity context) {
        super(context, R.style.full_screen_dialog);
        parent = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play_offline);
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Outside taps and cancel cannot close the dialog; onBackPressed is the way out, and it
        // also stops the clock.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.notificationNumber).setVisibility(View.GONE);
        currentPlayer = (TextView) findViewById(R.id.currentPlayer);
        currentPlayerIcon = (ImageView) findViewById(R.id.currentPlayerIcon);
        isManualVisible = false;
        // The board must exist before startGame writes the status, counter and turn views;
        // onResume then clears the pause flags and schedules the ad load.
        initBoard();
        initControls();
        startGame();
        onResume();

        Toast.makeText(context, "Click on Level to change", Toast.LENGTH_SHORT).show();
        ((TextView) findViewById(R.id.txtPlayingLevel)).setText("Level "+Config.EXPERTISE_LEVEL);
        // Tapping the level panel opens settings full screen and, when that dialog is dismissed,
        // refreshes the level label from Config.
        findViewById(R.id.levelPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SettingsDialog sd = new SettingsDialog(parent);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(sd.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                sd.getWindow().setAttributes(lp);
                sd.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ((TextView) findViewById(R.id.txtPlayingLevel)).setText("Level "+Config.EXPERTISE_LEVEL);
                    }
                });
                sd.show();
            }
        });
    }

    /**
     * Clears both pause flags and the left-app flag, so the clock counts again and the next ad
     * close resumes play normally.
     */
    public void onResume() {
        isRewardedVideoAdClicked = false;
        pauseTimer = false;
        isPaused = false;

        // The Handler posts on the calling thread's looper, so onResume must run on a looper
        // thread, as it does from the constructor on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().setFullScreenAd(parent, PlayOfflineDialog.this);
            }
        }, 500);

        if (AdManager.getInstance().isBannerAdLoaded()) {
        }
    }

    /**
     * The host screen calls this from its onPause, so the clock does not run in the background.
     */
    public void onPause() {
        // The timer thread keeps sleeping, but its ticks skip the countdown until onResume clears
        // this flag.
        isPaused = true;
    }

    @Override
    public void onBackPressed() {
        // Pausing first keeps any tick already queued on the UI thread from counting down while
        // the dialog closes.
        pauseTimer = true;

        try {
            if (timerTread != null && timerTread.isAlive()) {
                // The interrupt ends the timer loop, either at its isInterrupted check or by
                // breaking the sleep into the outer catch.
                timerTread.interrupt();
                timerTread = null;
            }
        } catch (Exception e) {
        }
        dismiss();
    }

    private void initBoard() {
        currentTime = 0;
        allowOneMove = true;
        restrictedMovableId = -1;
        currentPlayerId = 1;
        // Both the board state and the cells have 37 entries, and initState and updateBoard loop
        // over exactly that many.
        cells = new LinearLayout[37];
        gb = new GameBoard(this);
        ai = new AI();
        gb.drawCourt(this);
        gb.initCells(cells);

        // A single shared drop marker; the drag listener moves this one view in and out of empty
        // cells.
        foot = new ImageView(parent);
        foot.setImageResource(R.drawable.foot);

        initState();
        updateBoard();

    }

    public PlayOnlineActivity getActivity() {
        return parent;
    }

    private void initControls() {
        animatingMove = false;
        findViewById(R.id.helpManual).setVisibility(View.GONE);
    }

    private void initState() {
        String[] info = ai.INIT_STATE.split(",");

        for (int i = 0; i < 37; i++) {
            // Each comma-separated entry gives its first character as a digit: "2" becomes 2 and
            // "0" an empty cell. Fewer than 37 entries would throw.
            gb.currentState[i] = info[i].charAt(0) - '0';
        }
    }

    private void startNewGame() {

        // Resets the pieces and the log before startGame restarts the turn state and the clock.
        initState();
        gb.clearLog();
        startGame();
    }


    private void startGame() {

        // Against the computer, the local side is player 2 and moves first, because
        // currentPlayerId also starts at 2.
        if (PLAYER_MODE == ROBOT) {
            currentPlayerId = 2;
            MY_PLAYER_ID=2;
        }

        gb.setStatus(0, 0);
        // Each new game resets the per-turn budget to 30 seconds, dropping any increase earned
        // through ads.
        myTime = 30;

        isGameRunning = true;
        pauseTimer = false;
        restrictedMovableId = -1;
        allowOneMove = true;
        currentTime = myTime;
        // timer() interrupts any earlier clock thread before starting a fresh one, so a new game
        // never runs two clocks.
        timer();
        if (currentPlayerId == MY_PLAYER_ID) {
            currentPlayer.setText("Your Turn");
        } else {
            currentPlayer.setText("Opponet's Turn");
        }
        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }
    }

    public void updateBoard() {
        for (int i = 0; i < cells.length; i++) {
            // Every cell is rebuilt from scratch, which also removes the drop marker if it was
            // left in a cell.
            cells[i].removeAllViews();

            if (gb.currentState[i] > 0) {
                ImageView imageView = new ImageView(parent);
                // The view id is the owning player's number, 1 or 2, which the touch listener
                // compares with currentPlayerId.
                imageView.setId(gb.currentState[i]);
                imageView.setOnTouchListener(new MyTouchListener());
                // Any positive value other than 1 gets the second player's icon.
                imageView.setImageResource(gb.currentState[i] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
                cells[i].addView(imageView);
            }
            cells[i].setOnDragListener(myOnDragListener);
        }
    }

    public int getCurrentPlayerId() {
        return currentPlayerId;
    }

    /**
     * Handles the button chosen in a message dialog
     *
     * @param object data is returned here
     */
    @Override
    public void onActionCompleted(Object object) {
        // Buttons are matched by their exact text, so labels passed to showMessageDialog must
        // match these strings; any other label is ignored.
        if (object != null) {
            try {
                String message = object.toString();
                if (message.equals("New Game")) {
                    startNewGame();
                } else if (message.equals("Back")) {
                    onBackPressed();
                } else if (message.equals("Manual Dismissed")) {
                    isManualVisible = false;
                } else if (message.equals("End Game")) {
                    onBackPressed();
                } else if (message.equals("Terminate")) {
                    terminateGame();
                } else if (message.equals("Extra 10s")) {
                    // Clears the pause set when time ran out and restarts the clock at 10.
                    // extraTimeCount is already 1, so the next expiry offers only Defeated.
                    pauseTimer = false;
                    currentTime = 10;
                } else if (message.equals("Watch Ad")) {
                    AdManager.getInstance().showFullScreenAd();
                } else if (message.equals("Defeated")) {
                    isGameRunning = false;
                    onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBannerAdAdLoaded() {
        try {
            LinearLayout leftPanel = findViewById(R.id.leftPanel);
            // Width 0 with weight 1 makes the left and right panels split the spare width equally;
            // the same params object is applied to both.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            leftPanel.setLayoutParams(param);

            LinearLayout rightPanel = findViewById(R.id.rightPanel);
            rightPanel.setLayoutParams(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onFullScreenAdLeftApplication() {
        // The flag keeps onFullScreenAdClosed from resuming the clock; onResume clears it and
        // unpauses when the user returns.
        isRewardedVideoAdClicked = true;
        currentTime = 30;
        // Resetting extraTimeCount lets the next timeout offer the extra-time choices again.
        extraTimeCount = 0;
        myTime = 60;
    }


    /**
     * Resumes the clock after an ad only if the user did not leave the app from it.
     */
    @Override
    public void onFullScreenAdClosed() {
        if (!isRewardedVideoAdClicked) {
            pauseTimer = false;
        }
    }

    @Override
    public void onFullScreenAdAdOpened() {
        extraTimeCount = 0;
        isRewardedVideoAdClicked = false;
        // For example, with myTime 30 the budget becomes 45 and the current turn resumes from 15;
        // starting from 50 it would stop at the 60 cap.
        currentTime = 15;
        myTime += 15;
        if (myTime > 60) {
            myTime = 60;
        }
    }

    private void timer() {

        try {
            if (timerTread != null && timerTread.isAlive()) {
                timerTread.interrupt();
                timerTread = null;
            }
        } catch (Exception e) {
        }

        // Ticks once a second, but game state changes only inside the runnable posted to the UI
        // thread, where the touch and drag handlers also run.
        timerTread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        // No tick is posted while a move is animating, so that second is not
                        // counted.
                        if (!animatingMove) {
                            parent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!pauseTimer && !isPaused) {
                                            if (!isManualVisible) {
                                                // While the manual is open the count holds, but the
                                                // checks below still run.
                                                currentTime--;
                                            }
                                            // A count that is at -1 while the clock is running
                                            // hands the turn to the other player.
                                            if (currentTime == -1) {
                                                changePlayer(3);
                                            }
                                            // The on-screen counter gets the budget and the
                                            // remaining seconds, and never a negative value.
                                            if (currentTime >= 0) {
                                                gb.setCounter(myTime, currentTime);
                                            }
                                        }

                                        // This runs even while paused. Setting -1 and pausing
                                        // makes the expiry handling fire once: a tick that goes 1
                                        // → 0 shows the dialog, and later ticks skip it.
                                        if (currentTime == 0) {
                                            currentTime--;
                                            pauseTimer = true;
                                            // Both players on this device are asked in HUMAN mode.
                                            if (currentPlayerId == MY_PLAYER_ID || PLAYER_MODE == HUMAN) {
                                                // The first expiry in a turn offers extra time; a
                                                // second one, after Extra 10s, allows only Defeated.
                                                if (extraTimeCount == 0) {
                                                    extraTimeCount++;
                                                    // offer the ad only if one is loaded and time is less than 60 secs
                                                    if (AdManager.getInstance().isFullScreenAdLoaded() && myTime < 60) {
                                                        showMessageDialog("Warning", new String[]{"Watch Ad", "Extra 10s", "Defeated"}, "Your " + myTime + " secs is up. Watch a full screen ad to increase your time up to 60 seconds.");
                                                    } else {
                                                        showMessageDialog("Warning", new String[]{"Extra 10s", "Defeated"}, "Your time is up. Do you want an extra 10 seconds or agree to lose the game?");
                                                    }
                                                    Util.getInstance().playSound(getContext(), gb.isSoundOn(), 2);
                                                } else {
                                                    showMessageDialog("Info", new String[]{"Defeated"}, "Your have lost this game.");
                                                }

                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        };
        timerTread.start();
    }

    private void changePlayer(int calledFrom) {

        // onGutiMoved gave the restricted piece the marker image, so the owner's icon is restored
        // before the turn passes.
        if (restrictedMovableId != -1) {
            try {
                if (currentPlayerId == 1) {
                    ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p1_icon);
                } else {
                    ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p2_icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Resets the per-turn state: no extra time used, no restricted piece, a single move
        // allowed and the full budget on the clock.
        extraTimeCount = 0;
        pauseTimer = true;

        restrictedMovableId = -1;
        allowOneMove = true;
        // Toggles between 1 and 2; any other value would become 1.
        currentPlayerId = (currentPlayerId == 1) ? 2 : 1;
        currentTime = myTime;

        if (currentPlayerId == MY_PLAYER_ID) {
            currentPlayer.setText("Your Turn");
        } else {
            currentPlayer.setText("Opponent's Turn");
        }

        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }

        pauseTimer = false;

        movingPathForRemote = "";

        // In ROBOT mode player 1 is the computer. After a one-second delay, the path from
        // ai.getNewMoveForMe is played through the same completeMove path as a human move.
        if (PLAYER_MODE == ROBOT && currentPlayerId == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeMove(currentPlayerId, ai.getNewMoveForMe(gb.currentState, Config.EXPERTISE_LEVEL));
                }
            }, 1000);
        }
    }


    private void gameOver() {

        // Stopping the clock thread ends this game's countdown; startGame starts a fresh one for a
        // new game.
        if (timerTread != null) {
            try {
                timerTread.interrupt();
                timerTread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String message;

        isGameRunning = false;
        pauseTimer = true;

        // check for winner
        message = "You have lost this game";

        // The winner is taken as the player whose move led onGutiMoved to report status 16, since
        // the turn has not been passed yet.
        if (MY_PLAYER_ID == currentPlayerId) {
            message = "Congratulation !! You have won this game";
        }

        showMessageDialog("Gave Over !!!", new String[]{"New Game", "Back"}, message);

    }

    private void visualizeMove() {
        // More than two comma-separated entries keep the turn: "5,11,17" is appended after a
        // semicolon. A two-entry path such as "5,11" clears the string, so onGutiMoved passes the
        // turn.
        if (ai.movingPath.split(",").length > 2) {
            movingPathForRemote = movingPathForRemote + ";" + ai.movingPath;
        } else {
            movingPathForRemote = "";
        }

        completeMove(currentPlayerId, ai.movingPath);
    }

    private void terminateGame() {
        isGameRunning = false;

        onBackPressed();
    }

    // add listener for drag event
    private View.OnDragListener myOnDragListener = new View.OnDragListener() {
        @SuppressLint("ShowToast")
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Drops are refused while the clock is paused or the game has ended, and in ROBOT mode
            // during the computer's turn.
            if (pauseTimer || !isGameRunning) {
                return false;
            }
            if (PLAYER_MODE == ROBOT) {
                if (currentPlayerId != MY_PLAYER_ID) {
                    return false;
                }
            }
            // Handles each of the expected events
            int currentCellIndex = -1;

            // The event's view is matched by identity to find its board index; -1 means it is not
            // a board cell.
            for (int i = 0; i < cells.length; i++) {
                LinearLayout cell = cells[i];
                try {
                    if (v == cell) {
                        currentCellIndex = i;
                        break;
                    }
                } catch (Exception ignored) {
                    return true;
                }
            }
            try {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // The marker appears only in empty cells, so a drop can succeed only where
                        // nothing stood.
                        if (currentCellIndex > -1 && cells[currentCellIndex].getChildCount() == 0) {
                            cells[currentCellIndex].addView(foot);
                        }
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (currentCellIndex > -1 && cells[currentCellIndex].getChildCount() == 1 && foot == cells[currentCellIndex].getChildAt(0)) {
                            cells[currentCellIndex].removeView(foot);
                        }
                        break;
                    case DragEvent.ACTION_DROP:
                        // A drop counts only when the marker is the cell's single child, which
                        // shows the cell was empty when the drag entered.
                        if (currentCellIndex > -1 && cells[currentCellIndex].getChildCount() == 1 && foot == cells[currentCellIndex].getChildAt(0)) {
                            cells[currentCellIndex].removeView(foot);
                            gb.normalizeHighLight(currentCellIndex);

                            // get guti & remove from current view and put it in new position
                            View view = ((View) event.getLocalState());

                            // -1 is an ordinary move, and -2 and -3 are refusals; any other value
                            // is the cell index of the piece that must continue.
                            int moveResult = ai.move(allowOneMove, cells, v, view);
                            if (moveResult == -1) {
                                visualizeMove();
                            } else if (moveResult == -2) {
                                Toast.makeText(parent, "Can not be moved", Toast.LENGTH_LONG).show();
                            } else if (moveResult == -3) {
                                Toast.makeText(parent, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();
                            } else {
                                visualizeMove();

                                restrictedMovableId = moveResult;
                                allowOneMove = false;
                                // A continuing move adds Config.BONUS seconds, capped at the turn
                                // budget. With myTime 30 and 28 seconds left, any bonus above 2
                                // stops at 30.
                                currentTime += Config.BONUS;
                                if (currentTime > myTime) {
                                    currentTime = myTime;
                                }

                            }
                        } else {
                            Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Clears the highlight set at touch-down, whether or not the drop was
                        // accepted.
                        if (selectedCellNumber != -1) {
                            gb.normalizeHighLight(selectedCellNumber);
                        }

                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
            // Returning true keeps this cell receiving the rest of the drag's events.
            return true;
        }
    };

    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {

            boolean handled = false;

            if (pauseTimer || !isGameRunning) {
                return false;
            }

            if (animatingMove) {
                return false;
            }

            // In HUMAN mode either side can drag, but only pieces whose view id matches the player
            // whose turn it is.
            if (PLAYER_MODE == HUMAN || currentPlayerId == MY_PLAYER_ID) {
                if (view.getId() != currentPlayerId) {
                    return false;
                }

                if (restrictedMovableId != -1) {

                    // The parent cell's id is read as its board index and compared with the
                    // restricted piece's cell.
                    int cellNumber = ((LinearLayout) view.getParent()).getId();
                    if (restrictedMovableId == cellNumber) {
                        // ok
                    } else {
                        Toast.makeText(getContext(), "Only yellow guti (pawn) can be moved now", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    // The piece view is passed as local state so the drop handler can recover it
                    // with getLocalState.
                    view.startDrag(data, shadowBuilder, view, 0);
                    try {
                        // If highlighting fails, selectedCellNumber is set to -1 so the end of the
                        // drag does not clear an unknown cell.
                        selectedCellNumber = ((LinearLayout) view.getParent()).getId();
                        gb.highLight(selectedCellNumber);
                    } catch (Exception ignored) {
                        selectedCellNumber = -1;
                    }
                    handled = true;
                }
            }
            return handled;
        }
    }


    /**
     * Complete given move on the board
     *
     * @param playerId   move of player
     * @param movingPath moving path of the move
     */
    private void completeMove(int playerId, String movingPath) {
        // Set before handing over, so the timer and touches stay idle until onGutiMoved clears it.
        // The last two arguments say whether the game is against the computer and whether the
        // local side is moving.
        animatingMove = true;
        gb.completeMove(playerId, movingPath, (PLAYER_MODE == ROBOT), (currentPlayerId == MY_PLAYER_ID));
    }

    /**
     * Game is moved on board, but still killing move may need to be complete
     */
    public void onGutiMoved(int status) {
        animatingMove = false;
        // Status 16 ends the game; any other value continues play.
        if (status == 16) {
            gameOver();
        } else {
            // An empty path string means the last move ended the turn. Otherwise the restricted
            // piece shows the marker image to signal it must move again.
            if (movingPathForRemote.length() == 0) {
                changePlayer(7);
            } else {
                try {
                    ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.foot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // check if any more killing move
            boolean movingCompleted = true;
            // changePlayer resets restrictedMovableId to -1, so this scan runs only when the turn
            // was kept.
            if (restrictedMovableId != -1) {
                // Each killingMove row is read as two halves: entry i is a landing cell and entry
                // i plus half the row is the captured cell. With a row of 4, i=0 pairs [0] with
                // [2] and i=1 pairs [1] with [3].
                for (int i = 0; i < ai.killingMove[restrictedMovableId].length / 2; i++) {
                    int preyIndex = i + ai.killingMove[restrictedMovableId].length / 2;
                    int preyLocation = ai.killingMove[restrictedMovableId][preyIndex];
                    int nextLocation = ai.killingMove[restrictedMovableId][i];
                    // A capture is still open when the landing cell is empty and the captured cell
                    // holds the other player's piece.
                    if (gb.currentState[nextLocation] == 0 && gb.currentState[preyLocation] != (currentPlayerId) && gb.currentState[preyLocation] != 0) {
                        // Killing is possible
                        movingCompleted = false;
                    }
                }


                // With no capture left, the turn passes through changePlayer after a 500 ms sleep
                // call.
                if (movingCompleted) {
                    Util.getInstance().sleep(500);
                    changePlayer(-1);
                }
            }
        }
    }

    /**
     * Show message according to provided message and buttons
     *
     * @param title   of message
     * @param buttons to show e.g ok,cancel
     * @param message message
     */
    private void showMessageDialog(String title, String[] buttons, String message) {
        try {
            // Only one message dialog is kept: any visible one is dismissed before the new one
            // replaces md.
            if (md != null && md.isShowing()) {
                md.dismiss();
            }
            // This object is passed as the listener, so the text of the pressed button comes back
            // through onActionCompleted.
            md = new MessageDialog(
                    parent,
                    title,
                    this,
                    buttons,
                    message,
                    null);
            md.show();
        } catch (Exception ignored) {

        }
    }

}
