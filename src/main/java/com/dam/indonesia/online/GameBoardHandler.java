/*
 * Runs one online match on a 37-cell board between players 1 and 2, turning local drags into moves
 * and applying the opponent's moves as they arrive. init rebuilds the pieces from a saved state
 * string, then starts a countdown thread and the chat and emoji dialogs. A touch on a piece starts
 * a drag, and a drop on a cell calls ai.move. visualizeMove either sends the move at once with
 * parent.takeTurn or adds a capture to movingPathForRemote. Turn state (currentPlayerId,
 * restrictedMovableId, allowOneMove, pauseTimer, animatingMove, currentTime) is shared by the
 * listeners, the timer ticks and the dialog callbacks in onActionCompleted.
 */
package com.dam.indonesia.online;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.R;
import com.dam.indonesia.offline.AI;
import com.alrorex.chat.ChatBoxDialog;
import com.alrorex.chat.EmojiDialog;
import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

/**
 * 
 * Implementation of online multiplayer game logic.
 * 
 */
public class GameBoardHandler implements CustomListener, GameBoard.Host {

	/**
	 * Holds 37 cells, indexed like gb.currentState; the touch code reads a cell view's id as its
	 * index into this array.
	 */
	public LinearLayout[] cells;

	private PlayOnlineActivity parent;
	private GameBoard gb;
	private AI ai;

	private int currentTime;
	private TextView currentPlayer;
	private ImageView currentPlayerIcon;
	/**
	 * Passed to ai.move. It is true at turn start and becomes false once a drop returns a cell
	 * index, meaning the same piece must keep moving.
	 */
	private boolean allowOneMove;
	private ImageView foot;
	private boolean isTimerCancelled = false;
	/**
	 * Holds 1 or 2 for whose turn the screen shows. It is compared with parent.me.PLAYER_ID and
	 * with piece view ids, which init sets to the owner number.
	 */
	private int currentPlayerId; // white /red /p1 /p2
	private Thread timerTread;
	private boolean pauseTimer;
	/**
	 * Is -1 when any own piece may move; otherwise it is the cell index of the only piece allowed
	 * to move next.
	 */
	private int restrictedMovableId;
	private ChatBoxDialog cbd;
	private EmojiDialog emojiDialog;
	/**
	 * Is 0 while the one-time offer of 10 extra seconds is still unused; changePlayer resets it
	 * each turn.
	 */
	private int extraTimeCount = 0;

	/**
	 * Collects the three-part capture paths of the current turn, each prefixed with ";". It is
	 * sent with takeTurn when no capture is left or when the local player wins.
	 */
	private String movingPathForRemote = "";
	private boolean isWon = false;
	private String TAG = "@GameBoardHandler";
	private LinearLayout emojiconContainer;

	/**
	 * Holds the cell index of the piece being dragged, or -1, so the drag-end event can remove
	 * that cell's highlight.
	 */
	private int selectedCellNumber = -1;
	/**
	 * Is true from completeMove until onGutiMoved. Meanwhile touches are refused and the countdown
	 * skips ticks.
	 */
	private boolean animatingMove;
	private MessageDialog md;

	public GameBoardHandler(PlayOnlineActivity parent, String selectedGState) {

		init(parent, selectedGState);
	}

	/**
	 * Any exception is swallowed, so a failure part way leaves the board only partly built and the
	 * timer not started.
	 */
	public void init(PlayOnlineActivity parent, String selectedGState) {
		try {
			this.parent = parent;
			TextView time = (TextView) parent.findViewById(R.id.countDown);
			time.setText("");
			currentPlayer = (TextView) parent.findViewById(R.id.currentPlayer);
			currentPlayerIcon = (ImageView) parent.findViewById(R.id.currentPlayerIcon);
			currentTime = 0;
			allowOneMove = true;
			restrictedMovableId = -1;
			currentPlayerId = getCurrentPlayerId();
			cells = new LinearLayout[37];
			gb = new GameBoard(this);
			ai = new AI();
			gb.drawCourt(parent);
			gb.initCells(parent, cells);

			foot = new ImageView(parent);
			foot.setImageResource(R.drawable.foot);

			// Starts from the AI's comma-separated opening layout; a parsed saved game replaces it
			// only when parsing gives a non-null array.
			String[] savedState = ai.INIT_STATE.split(",");
			String[] states;
			if (selectedGState != null) {
				states = selectedGState.split("#");
				savedState = parseSavedState(states);
				if (savedState == null) {
					savedState = ai.INIT_STATE.split(",");
				}
			}

			// Only the first character of each entry is read as a digit, e.g. "2" becomes 2. An
			// array shorter than 37 throws here, and the outer catch ends init.
			for (int i = 0; i < 37; i++) {
				gb.currentState[i] = savedState[i].charAt(0) - '0';
			}

			for (int i = 0; i < cells.length; i++) {
				cells[i].removeAllViews();
				if (gb.currentState[i] > 0) {
					ImageView tmp = new ImageView(parent);
					// The view id is the owner, 1 or 2, which MyTouchListener checks against
					// currentPlayerId.
					tmp.setId(gb.currentState[i]);
					tmp.setOnTouchListener(new MyTouchListener());
					tmp.setImageResource(gb.currentState[i] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
					cells[i].addView(tmp);
				}
				// Every cell gets the listener, empty or not, so the drag-enter and drop events
				// reach any target cell.
				cells[i].setOnDragListener(myOnDragListener);
			}

			animatingMove = false;
			gb.setStatus(0, 0);
			pauseTimer = false;
			isTimerCancelled = false;
			restrictedMovableId = -1;
			allowOneMove = true;
			// The count is reset to the full turn time here, after the board is built and before
			// the timer thread starts.
			currentTime = Config.DURATION;
			updatePlayerInfo();
			timer();
			initChatDialog();
		} catch (Exception e) {
		}

	}

	/**
	 * Dismisses and drops any earlier chat or emoji dialog before creating a new one, so calling
	 * init again does not stack dialogs.
	 */
	private void initChatDialog() {
		try {
			if (cbd != null && cbd.isShowing()) {
				cbd.dismiss();
			}
			cbd = null;
			System.gc();

		} catch (Exception e) {
		}
		cbd = new ChatBoxDialog(parent);
		LayoutParams lp = new LayoutParams();
		lp.copyFrom(cbd.getWindow().getAttributes());
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		cbd.getWindow().setAttributes(lp);
		parent.findViewById(R.id.btnChat).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					if (parent.opponent.TOKEN != null && parent.opponent.GOOGLE_PLAYER_ID != null) {
						// Closes an open message dialog first, so the chat box is not left under
						// it.
						if (md != null && md.isShowing()) {
							md.dismiss();
						}
						cbd.showDialog(parent.opponent);
					} else {
						Toast.makeText(parent, "Other player is not available for chat.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		try {
			if (emojiDialog != null && emojiDialog.isShowing()) {
				emojiDialog.dismiss();
			}
			emojiDialog = null;
			System.gc();

		} catch (Exception e) {
		}
		emojiconContainer = (LinearLayout) parent.findViewById(R.id.emojiconContainer);
		emojiDialog = new EmojiDialog(parent);
		// Reuses lp. copyFrom overwrites it with the emoji dialog's own attributes, so only the
		// width is forced to full screen and the height stays as that dialog set it.
		lp.copyFrom(emojiDialog.getWindow().getAttributes());
		lp.width = LayoutParams.MATCH_PARENT;
		emojiDialog.getWindow().setAttributes(lp);
		parent.findViewById(R.id.btnEmoji).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (parent.opponent.TOKEN != null && parent.opponent.GOOGLE_PLAYER_ID != null) {
						if (emojiDialog != null && emojiDialog.isShowing()) {
							emojiDialog.dismiss();
						}
						emojiDialog.showEmojiDialog(parent.opponent, null);
					} else {
						Toast.makeText(parent, "Other player is not able to receive emoji.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public PlayOnlineActivity getParent() {
		return parent;
	}

	/**
	 * Looks up the drawable for an emoji name. A result of 0 or less shows nothing. A known emoji
	 * fades out over 2500 ms and is then removed from the container, so repeated emojis do not
	 * pile up.
	 */
	private void showPopupEmoji(final String data) {
		try {
			int drawable = emojiDialog.getEmojiIdentifier(data);
			if (drawable > 0) {

				android.widget.LinearLayout.LayoutParams p = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				p.weight = 1;
				final ImageView emoji = new ImageView(parent);
				emoji.setImageResource(drawable);
				emoji.setLayoutParams(p);
				emojiconContainer.addView(emoji);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(2500);
				fadeOut.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						emojiconContainer.removeView(emoji);
					}
				});
				emoji.startAnimation(fadeOut);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Data carrying the EMOJI_NULL_MESSAGE marker is an emoji, and its name is what remains after
	 * the marker is removed and trimmed. Any other data is chat. A closed chat box is opened for
	 * the opponent, and only an open box gets data appended.
	 */
	public void messageReceived(String data) {
		if (data.contains(Config.EMOJI_NULL_MESSAGE)) {
			try {
				showPopupEmoji(data.replace(Config.EMOJI_NULL_MESSAGE, "").trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (cbd != null) {
			if (!cbd.isShowing()) {
				cbd.showDialog(parent.opponent);
			} else {
				cbd.addNewMessage(data);
			}
		}
	}

	/**
	 * Expects "state#paths#playerId". The state is 37 comma-separated digits; paths are
	 * ";"-separated "from,to" or "from,removed,to". Each path, the last first, is reversed on the
	 * state: from gets the mover, to is cleared, removed gets the other player back. For example
	 * "5,12" by player 1 sets [5]="1" and [12]="0".
	 */
	private String[] parseSavedState(String[] states) {
		String[] result = null;
		try {

			result = states[0].split(",");
			String[] paths;
			// Falls back to the field when the third part is missing or not a number.
			int currentPlayerId = this.currentPlayerId;
			try {
				currentPlayerId = Integer.parseInt(states[2]);
			} catch (Exception e) {
			}
			// Strips the leading ";" that visualizeMove puts before every accumulated capture
			// path.
			if (!states[1].isEmpty() && states[1].startsWith(";")) {
				states[1] = states[1].substring(1);
			}
			paths = states[1].split(";");
			// Undoing paths from last to first restores the state before the whole chain. For
			// example, "5,9,13;13,17,21" by player 1 first sets [13]=1, [21]=0 and [17]=2, then
			// [5]=1, [13]=0 and [9]=2. An empty paths part splits into one empty path, which
			// matches neither length and changes nothing.
			for (int i = paths.length - 1; i >= 0; i--) {
				String[] path = paths[i].split(",");
				try {
					if (path.length == 2) {
						int from = Integer.parseInt(path[0]);
						int to = Integer.parseInt(path[1]);
						result[from] = currentPlayerId + "";
						result[to] = "0";

					} else if (path.length == 3) {
						int from = Integer.parseInt(path[0]);
						int remove = Integer.parseInt(path[1]);
						int to = Integer.parseInt(path[2]);
						result[from] = currentPlayerId + "";
						result[to] = "0";
						result[remove] = (currentPlayerId == 1 ? "2" : "1");
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {

		}
		// If states has no paths part, reading states[1] throws after result was set, so the plain
		// state is returned unchanged.
		return result;
	}

	private OnDragListener myOnDragListener = new OnDragListener() {

		@SuppressLint("ShowToast")
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Returning false refuses the drag while paused or during the opponent's turn. Android
			// then sends this cell no further events for that drag.
			if (pauseTimer || currentPlayerId != parent.me.PLAYER_ID) {
				return false;
			}

			// Finds the index of the target cell by comparing view identity; it stays -1 if v is
			// not one of the cells.
			int tapId = -1;
			for (int i = 0; i < cells.length; i++) {
				LinearLayout cell = cells[i];
				try {
					if (v == cell) {
						tapId = i;
					} else {
						continue;
					}
					break;
				} catch (Exception e) {
				}
			}

			try {
				switch (event.getAction()) {

				case DragEvent.ACTION_DRAG_STARTED: {
					break;
				}
				// The foot image marks a possible drop only on a cell that was empty when the drag
				// entered it.
				case DragEvent.ACTION_DRAG_ENTERED: {
					if (tapId > -1) {
						if (cells[tapId].getChildCount() == 0) {
							cells[tapId].addView(foot);
						}
					}
					break;
				}
				case DragEvent.ACTION_DRAG_EXITED: {
					if (tapId > -1) {
						if (cells[tapId].getChildCount() == 1 && foot == cells[tapId].getChildAt(0)) {
							cells[tapId].removeView(foot);
						}
					}
					break;
				}

				// A drop is accepted only where the foot is the cell's sole child, which means the
				// cell was empty. The local state is the piece view passed to startDrag.
				case DragEvent.ACTION_DROP: {
					if (tapId > -1) {
						if (cells[tapId].getChildCount() == 1 && foot == cells[tapId].getChildAt(0)) {
							cells[tapId].removeView(foot);
							gb.normalizeHighLight(tapId);
						} else {
							Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
							break;
						}

					} else {
						Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
						break;
					}
					
					// A result of -1 is a finished move. -2 and -3 are rejected with a toast and
					// change nothing. Any other value is the cell index of the piece that must
					// move again.
					int moveResult = ai.move(allowOneMove, cells, v, (View) event.getLocalState());
					if (moveResult == -1) {
						visualizeMove();
					} else if (moveResult == -2) {
						Toast.makeText(parent, "Can not be moved", Toast.LENGTH_LONG).show();
						break;
					} else if (moveResult == -3) {
						Toast.makeText(parent, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();
						break;
					} else {
						visualizeMove();
						restrictedMovableId = moveResult;
						allowOneMove = false;
						// Each follow-up move adds Config.BONUS seconds, capped at
						// Config.DURATION. With DURATION 30, BONUS 5 and 28 seconds left, the
						// result is 30, not 33.
						currentTime += Config.BONUS;
						if (currentTime > Config.DURATION) {
							currentTime = Config.DURATION;
						}
					}
					break;
				}
				// Clears the source cell's highlight however the drag ended.
				case DragEvent.ACTION_DRAG_ENDED: {
					if (selectedCellNumber != -1) {
						gb.normalizeHighLight(selectedCellNumber);
					}
					break;
				}
				}
			} catch (Exception e) {

			}
			// Returning true keeps this cell getting events for the rest of the drag.
			return true;
		}
	};

	// on guti selected
	private final class MyTouchListener implements OnTouchListener {

		/**
		 * A drag starts only if the board is idle, it is the local player's turn, the piece's id
		 * matches the current player, and the piece sits on restrictedMovableId when that is set.
		 * The piece view is passed as the drag's local state, which the drop handler gives to
		 * ai.move.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (pauseTimer || animatingMove) {
				return false;
			}

			if (currentPlayerId != parent.me.PLAYER_ID) {
				return false;
			}
			if (view.getId() != currentPlayerId) {
				return false;
			}

			if (restrictedMovableId != -1) {
				// This local variable shadows the field; here the parent cell's id serves only for
				// the restriction check.
				int selectedCellNumber = ((LinearLayout) view.getParent()).getId();
				if (restrictedMovableId != selectedCellNumber) {

					Toast.makeText(parent, "Only yellow guti (pawn) can be moved now", Toast.LENGTH_LONG).show();
					return false;
				}
			}

			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				ClipData data = ClipData.newPlainText("", "");
				DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
				view.startDrag(data, shadowBuilder, view, 0);

				try {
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
	 * A path with more than two parts (from,removed,to) is kept in movingPathForRemote and not
	 * sent yet. A two-part step such as "5,6" clears that buffer and is sent at once as
	 * "MOVING_PATH:state#path#player". In both cases the move is then drawn locally.
	 */
	private void visualizeMove() {
		String[] tmp = ai.movingPath.split(",");
		if (tmp.length > 2) {
			movingPathForRemote = movingPathForRemote + ";" + ai.movingPath;
		} else {
			movingPathForRemote = "";
			parent.takeTurn("MOVING_PATH:" + gb.getCurrentState() + "#" + ai.movingPath + "#" + currentPlayerId);
		}
		completeMove(currentPlayerId, ai.movingPath, currentPlayerId == parent.me.PLAYER_ID);

	}

	private int getCurrentPlayerId() {
		int result;
		// MATCH_TURN_STATUS_MY_TURN means the local player moves; otherwise it is the other of players 1
		// and 2.
		if (parent.turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
			result = parent.me.PLAYER_ID;
		} else {
			if (parent.me.PLAYER_ID == 1) {
				result = 2;
			} else {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Only one message dialog is shown at a time. This object is its listener, so the label of the
	 * chosen button comes back to onActionCompleted.
	 */
	private void showMessageDialog(String title, String[] actions, String content) {
		if (md != null && md.isShowing()) {
			md.dismiss();
		}
		try {
			md = new MessageDialog(parent, title, this, actions, content, null);
			md.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets animatingMove before handing over the path, so touches and countdown ticks wait until
	 * onGutiMoved clears it.
	 */
	private void completeMove(int currentPlayerId, String path, boolean isAnimate) {
		animatingMove = true;
		gb.completeMove(currentPlayerId, path, isAnimate);
	}

	private void updatePlayerInfo() {
		if (currentPlayerId == parent.me.PLAYER_ID) {
			currentPlayer.setText("Your Turn");
		} else {
			currentPlayer.setText("Opponent's Turn");
		}
		if (currentPlayerId == 1) {
			currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
		} else {
			currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
		}

	}

	/**
	 * Puts the normal icon back on the piece that onGutiMoved had marked with the foot, then
	 * resets the per-turn state. The new turn owner comes from parent.turnStatus, so that must
	 * already be updated.
	 */
	protected void changePlayer() {
		// recurrent move
		if (restrictedMovableId != -1) {
			try {
				if (currentPlayerId == 1) {
					((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p1_icon);
				} else {
					((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p2_icon);
				}
			} catch (Exception e) {
			}
		}
		extraTimeCount = 0;
		pauseTimer = true;
		restrictedMovableId = -1;
		allowOneMove = true;
		currentPlayerId = getCurrentPlayerId();
		currentTime = Config.DURATION;
		pauseTimer = false;
		movingPathForRemote = "";
		updatePlayerInfo();
	}

	/**
	 * Applies the opponent's move from "MOVING_PATH:state#path#player" in parent.mGameData. A path
	 * of at most one character is ignored, and the mover falls back to the recomputed turn owner
	 * if the third part fails to parse. The move is animated when the new turn belongs to the
	 * local player.
	 */
	protected void updateBoard() {

		// decide who is playing
		currentTime = Config.DURATION;
		pauseTimer = false;
		currentPlayerId = getCurrentPlayerId();
		updatePlayerInfo();
		if (parent.mGameData != null) {
			if (parent.mGameData.data.startsWith("MOVING_PATH:")) {
				try {
					String[] tmp = parent.mGameData.data.substring("MOVING_PATH:".length()).split("#");
					if (tmp.length > 1 && tmp[1] != null && tmp[1].length() > 1) {
						int currentPlayerId = this.currentPlayerId;
						try {
							currentPlayerId = Integer.parseInt(tmp[2]);
						} catch (Exception e) {
						}
						completeMove(currentPlayerId, tmp[1], this.currentPlayerId == parent.me.PLAYER_ID);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops the countdown. If the local player won, any capture chain not yet sent goes out first
	 * so the opponent gets the final board. Then a dialog whose "Finish" button leads to
	 * parent.finishMatch(isWon).
	 */
	private void gameOver(int player) {
		if (timerTread != null) {
			try {
				timerTread.interrupt();
				timerTread = null;
			} catch (Exception e) {
			}
		}
		pauseTimer = true;
		if (parent.me.PLAYER_ID == player) {
			if (movingPathForRemote.length() > 0) {
				parent.takeTurn("MOVING_PATH:" + gb.getCurrentState() + "#" + movingPathForRemote + "#" + currentPlayerId);
				movingPathForRemote = "";
			}
			isWon = true;
			showMessageDialog("Gave Over !!!", new String[] { "Finish" },
					"Congratulation !! You have won this game");

		} else {
			isWon = false;
			showMessageDialog("Gave Over !!!", new String[] { "Finish" },
					"You have lost this game");
		}
	}

	/**
	 * Clears animatingMove first, so the board accepts input again even if the rest of this method
	 * fails.
	 */
	public void onGutiMoved(int playerId, int killCount) {
		animatingMove = false;
		// A killCount of 16 ends the game, and playerId is taken as the winning player id.
		if (killCount == 16) {
			gameOver(playerId);
		} else {
			// mark the piece that has to keep moving with the foot icon
			if (movingPathForRemote.length() == 0) {
			} else {
				try {
					((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.foot);
				} catch (Exception e) {
				}
			}
			boolean noMoreKilling = true;
			if (restrictedMovableId != -1) {
				// Each killingMove row is split in two halves: entry j is a landing cell and entry
				// j + half is the cell jumped over. For a row of length 4, the pairs are [0] with
				// [2] and [1] with [3]. A capture remains if a landing cell is empty and its
				// jumped cell holds the other player.
				for (int j = 0; j < (ai.killingMove[restrictedMovableId].length / 2); j++) {
					int preyIndex = j + (ai.killingMove[restrictedMovableId].length / 2);
					int prey = ai.killingMove[restrictedMovableId][preyIndex];
					int next = ai.killingMove[restrictedMovableId][j];
					if (gb.currentState[next] == 0 && gb.currentState[prey] != currentPlayerId && gb.currentState[prey] != 0) {
						noMoreKilling = false;
					}

				}
				// When no capture is left, waits 500 ms and then sends the whole accumulated chain
				// as one turn.
				if (noMoreKilling) {
					Util.getInstance().sleep(500);
					if (movingPathForRemote.length() > 0) {
						parent.takeTurn("MOVING_PATH:" + gb.getCurrentState() + "#" + movingPathForRemote + "#" + currentPlayerId);
						movingPathForRemote = "";
					}

				}
			}

		}

	}

	/**
	 * Replaces any running timer thread. Once a second, unless a move is animating, a tick is
	 * posted to the UI thread, so currentTime and the dialogs are only touched there. On the local
	 * turn the count stops at -1 and offers the extra 10 s once, otherwise defeat. On the
	 * opponent's turn it keeps counting, and at -10, ten ticks after reaching zero, it offers
	 * termination.
	 */
	private void timer() {
		if (timerTread != null) {
			try {
				timerTread.interrupt();
				timerTread = null;
			} catch (Exception e) {
			}
		}
		timerTread = new Thread() {
			@Override
			public void run() {
				try {

					// Interrupting the thread ends the loop, through the isInterrupted check or an
					// InterruptedException from sleep caught below.
					while (!isInterrupted() && !isTimerCancelled) {
						Thread.sleep(1000);
						if (animatingMove) {
							continue;
						}
						parent.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again here because a tick posted before closeBoard may
								// still run after the thread is interrupted.
								if (isTimerCancelled) {
									return;
								}
								if (currentPlayerId == parent.me.PLAYER_ID) {
									if (!pauseTimer) {
										currentTime--;
										if (currentTime >= 0) {
											gb.setCounter(currentTime);
										} else if (currentTime == -1) {
											pauseTimer = true;
											if (!isTimerCancelled) {
												if (extraTimeCount == 0) {
													extraTimeCount++;
													showMessageDialog("Warning", new String[] { "Extra 10s", "Defeated" }, "Your time is up. Do you want an extra 10 seconds or agree to lose the game ?");
												} else {
													showMessageDialog("Info", new String[] { "Defeated" }, "Your have lost this game.");
												}
											}
										}
									}
								} else {
									currentTime--;
									if (currentTime >= 0) {
										gb.setCounter(currentTime);
									} else if (currentTime == -10 && !isTimerCancelled) {
										showMessageDialog("Warning", new String[] { "Wait", "Terminate" }, "No response from opponent. Do you want to terminate game ?");
									}
								}
							}
						});
					}
				} catch (Exception e) {
				}
			}
		};
		timerTread.start();

	}

	/**
	 * The option list depends on parent.turnStatus. "Terminate" is offered only once the
	 * opponent's countdown has reached -10 or below.
	 */
	public void onBackPressed() {
		if (parent.turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
			showMessageDialog("Info", new String[] { "Continue", "Defeated" }, "It's your turn. If you leave the game, you will lose the game.");
		} else {
			if (currentTime > -10) {
				showMessageDialog("Info", new String[] { "Ok", "Play Later" }, "Please wait some moment to get response from other player.");
			} else {
				showMessageDialog("Info", new String[] { "Ok", "Play Later", "Terminate" }, "Please wait some moment to get response from other player.");
			}
		}
	}

	/**
	 * isTimerCancelled is set before the interrupt so that any tick already queued on the UI
	 * thread returns without acting.
	 */
	protected void closeBoard() {
		isTimerCancelled = true;
		if (md != null && md.isShowing()) {
			md.dismiss();
		}
		if (timerTread != null) {
			try {
				timerTread.interrupt();
				timerTread = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Dispatches on the button label, so these strings must match the actions passed to
	 * showMessageDialog. "Extra 10s" resumes the local countdown at 10. "Defeated" sends a
	 * TERMINATE turn, while "Terminate" ends the match through terminatePreMatureMatch.
	 */
	@Override
	public void onActionCompleted(Object id) {
		try {
			if (id != null) {
				String clicked = id.toString();
				if (clicked.equals("Back")) {
					onBackPressed();
				} else if (clicked.equals("Manual Dismissed")) {
					// do nothing
				} else if (clicked.equals("Finish")) {
					parent.finishMatch(isWon);
				} else if (clicked.equals("Extra 10s")) {
					pauseTimer = false;
					currentTime = 10;
				} else if (clicked.equals("Terminate")) {
					closeBoard();
					parent.terminatePreMatureMatch("TERMINATE:Other player has left the game and declared you as the winner", false);
				} else if (clicked.equals("Defeated")) {
					closeBoard();
					parent.takeTurn("TERMINATE:Other player has left the game and declared you as the winner.");
				} else if (clicked.equals("Play Later")) {
					closeBoard();
					parent.playLater();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removing commas and zeros leaves one character per piece; removing the local player's digit
	 * leaves only the opponent's pieces. With 4 opponent pieces left, points = 16 - 4 = 12. If
	 * anything throws, the result is 16.
	 */
	protected int getPoints() {
		String tmp = gb.getCurrentState().replace(",", "").replace("0", "");
		int points = 16;
		try {
			points = 16 - tmp.replace(parent.me.PLAYER_ID + "", "").length();
		} catch (Exception e) {
		}
		return points;
	}

}
