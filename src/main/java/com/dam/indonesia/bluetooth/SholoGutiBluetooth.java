/*
 * Runs one player's side of a two-player board game played over Bluetooth. It builds 37 cell
 * views, places pieces from a starting or saved state, and lets the local player drag their own
 * pieces on their turn. Each drop is checked by ai.move. An accepted move is animated through
 * GameBoard.completeMove and sent to the peer as a "MOVING_PATH:" message holding the board state,
 * the path and the mover id. Capture paths wait in movingPathForRemote until the capturing piece
 * has no further capture or the local player wins. Peer moves arrive through updateBoard, and chat
 * or emoji text through messageReceived.
 */
package com.dam.indonesia.bluetooth;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.R;
import com.dam.indonesia.offline.AI;
import com.dam.indonesia.online.GameBoard;
import com.alrorex.chat.EmojiDialog;
import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;

public class SholoGutiBluetooth implements CustomListener, GameBoard.Host {

	private String TAG = "@SholoGutiBluetooth";
	private PlayBluetoothActivity parent;
	public LinearLayout[] cells;
	private GameBoard gb;
	private AI ai;
	private ImageView foot;
	private Thread timerTread;
	private MessageDialog md;
	/**
	 * Pending capture paths of the current turn, each prefixed by ';', e.g. two captures give
	 * ";a,b,c;c,d,e". It is cleared whenever it is sent and on every change of player.
	 */
	private String movingPathForRemote = "";
	private ChatBoxDialog cbd;
	private EmojiDialog emojiDialog;
	private LinearLayout emojiconContainer;

	private boolean pauseTimer;
	private int currentTime;
	/**
	 * True until a capture is made in this turn, then false until changePlayer or startGame. It is
	 * passed to ai.move on every drop.
	 */
	private boolean allowOneMove;
	/**
	 * Cell index of the piece that made the last capture in this turn, or -1. While it is set,
	 * only the piece in that cell may be dragged.
	 */
	private int restrictedMovableId;
	private int currentPlayerId;

	private TextView currentPlayer;
	private ImageView currentPlayerIcon;

	private boolean isWon = false;

	private int getCurrentPlayerId() {
		int id;
		if (parent.turnStatus == parent.MY_PLAYER_ID) {
			id = parent.MY_PLAYER_ID;
		} else {
			if (parent.MY_PLAYER_ID == 1) {
				id = 2;
			}else {
				id = 1;
			}
		}
		return id;
	}

	/**
	 * pausedMatchData is read as '#'-separated "state#moves#playerId". A null value, or one that
	 * parseSavedState rejects, falls back to AI.INIT_STATE.
	 */
	public SholoGutiBluetooth(PlayBluetoothActivity context,
			String pausedMatchData) {
		try {
			this.parent = context;
			((TextView) parent.findViewById(R.id.countDown)).setText("");
			currentPlayer = (TextView) parent.findViewById(R.id.currentPlayer);
			currentPlayerIcon = (ImageView) parent
					.findViewById(R.id.currentPlayerIcon);
			currentTime = 0;
			allowOneMove = true;
			restrictedMovableId = -1;
			currentPlayerId = parent.turnStatus;
			// 37 matches the number of state entries read below, one per cell.
			cells = new LinearLayout[37];

			gb = new GameBoard(this);
			ai = new AI();
			gb.drawCourt(parent);
			gb.initCells(context, cells);

			foot = new ImageView(context);
			foot.setImageResource(R.drawable.foot);

			String[] data = ai.INIT_STATE.split(",");
			if (pausedMatchData != null) {
				data = parseSavedState(pausedMatchData.split("#"));
				if (data == null) {
					data = ai.INIT_STATE.split(",");
				}
			}
			for (int i = 0; i < 37; ++i) {
				// Each entry's first character minus '0' gives the cell value: 0 for empty,
				// otherwise the owning player id.
				gb.currentState[i] = data[i].charAt(0) - '0';
			}
			for (int i = 0; i < cells.length; ++i) {
				cells[i].removeAllViews();
				if (gb.currentState[i] > 0) {
					ImageView child = new ImageView(context);
					// The view id carries the owner id, which MyTouchListener compares with
					// currentPlayerId to refuse drags on opponent pieces.
					child.setId(gb.currentState[i]);
					child.setOnTouchListener(new MyTouchListener());
					child.setImageResource(gb.currentState[i] == 1 ? R.drawable.p1_icon
							: R.drawable.p2_icon);
					cells[i].addView(child);
				}
				// Every cell, empty or not, gets the shared drop listener.
				cells[i].setOnDragListener(myOnDragListener);
			}
			animatingMove = false;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces any earlier chat and emoji dialogs, dismissing them if shown, so repeated calls
	 * leave one of each. It also wires the chat and emoji buttons.
	 */
	protected void initChatDialog() {
		try {
			if (cbd != null && cbd.isShowing()) {
				cbd.dismiss();
			}
			cbd = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		cbd = new ChatBoxDialog(parent);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(cbd.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		cbd.getWindow().setAttributes(lp);

		parent.findViewById(R.id.btnChat)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (md != null && md.isShowing()) {
								md.dismiss();
							}
							// Closing an open message dialog first keeps the chat dialog from
							// opening behind it.
							cbd.showDialog(parent.connectedDeviceName);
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
		emojiconContainer = (LinearLayout) parent
				.findViewById(R.id.emojiconContainer);
		emojiDialog = new EmojiDialog(parent);
		// lp is reused. Copying the emoji dialog's own attributes first means only the width is
		// forced, and its height is kept.
		lp.copyFrom(emojiDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		emojiDialog.getWindow().setAttributes(lp);

		parent.findViewById(R.id.btnEmoji).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							emojiDialog.showEmojiDialog(null, parent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * A name with no resource id (value 0 or less) is ignored. Otherwise the image fades out over
	 * 2500 ms and removes itself from the container when the animation ends.
	 */
	private void showPopupEmoji(String name) {
		try {
			int resourceId = emojiDialog.getEmojiIdentifier(name);
			if (resourceId > 0) {
				final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				p.weight = 1;
				final ImageView emoji = new ImageView(parent);
				emoji.setImageResource(resourceId);
				emoji.setLayoutParams(p);
				emojiconContainer.addView(emoji);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(2500);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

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

	public void messageReceived(String msg) {
		// Any message containing the emoji marker is treated as an emoji name once the marker is
		// stripped. All other text goes to the chat dialog, which is opened if hidden.
		if (msg.contains(Config.EMOJI_NULL_MESSAGE)) {

			try {
				showPopupEmoji(msg.replace(Config.EMOJI_NULL_MESSAGE, "")
						.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (cbd != null && !cbd.isShowing()) {
				cbd.showDialog(parent.connectedDeviceName);
			}
			cbd.addNewMessage(msg);
		}
	}

	/**
	 * Resets the per-turn state and gives the first player the full Config.DURATION.
	 */
	protected void startGame() {
		try {
			gb.setStatus(0, 0);
			pauseTimer = false;
			restrictedMovableId = -1;
			allowOneMove = true;
			currentTime = Config.DURATION;
			updatePlayerInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each move, the last first, it writes the mover back on the source, clears the
	 * destination and, for a three-part capture, puts an opponent piece on the prey cell. A missing
	 * or bad player id falls back to currentPlayerId. Any bad move entry gives null.
	 */
	private String[] parseSavedState(String[] data) {
		try {
			String[] state = data[0].split(",");
			int playerId = currentPlayerId;
			try {
				playerId = Integer.parseInt(data[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// movingPathForRemote begins with ';'. Stripping it avoids an empty first move entry.
			if (!data[1].isEmpty() && data[1].startsWith(";")) {
				data[1] = data[1].substring(1);
			}
			try {
				String[] moves = data[1].split(";");
				// Moves are undone last first, so a capture chain rewinds from its final landing
				// back to the first source. Example for player 1 and move "5,10,15": cell 5
				// becomes 1, cell 15 becomes 0 and cell 10 becomes 2.
				for (int i = moves.length - 1; i >= 0; --i) {
					String[] parts = moves[i].split(",");
					if (parts.length == 2) {
						int src = Integer.parseInt(parts[0]);
						int desc = Integer.parseInt(parts[1]);
						state[src] = playerId + "";
						state[desc] = "0";
					} else if (parts.length == 3) {
						int src = Integer.parseInt(parts[0]);
						int prey = Integer.parseInt(parts[1]);
						int desc = Integer.parseInt(parts[2]);
						state[src] = playerId + "";
						state[desc] = "0";
						state[prey] = playerId == 1 ? "2" : "1";
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			return state;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Restores the normal icon of the chain piece, which onGutiMoved had swapped for the foot
	 * image. It then takes the new turn from parent.turnStatus and resets the timer and chain
	 * state.
	 */
	protected void changePlayer() {
		if (restrictedMovableId != -1) {
			try {
				if (currentPlayerId == 1) {
					((ImageView) cells[restrictedMovableId].getChildAt(0))
							.setImageResource(R.drawable.p1_icon);
				} else {
					((ImageView) cells[restrictedMovableId].getChildAt(0))
							.setImageResource(R.drawable.p2_icon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currentPlayerId = parent.turnStatus;
		pauseTimer = true;
		restrictedMovableId = -1;
		allowOneMove = true;
		currentTime = Config.DURATION;
		pauseTimer = false;
		movingPathForRemote = "";
		updatePlayerInfo();
	}

	/**
	 * Stops the timer. If the local player won, any pending capture chain is sent first so the
	 * peer sees the final capture. The button labels "Game End" and "End Game" lead
	 * onActionCompleted to completeMatch or finishMatch.
	 */
	private void gameOver(int winnerPlayerID) {
		if (timerTread != null) {
			try {
				timerTread.interrupt();
				timerTread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		pauseTimer = true;
		if (parent.MY_PLAYER_ID == winnerPlayerID) {
			if (movingPathForRemote.length() > 0) {
				parent.sendMessage("MOVING_PATH:" + gb.getCurrentState() + "#"
						+ movingPathForRemote + "#" + currentPlayerId);
				movingPathForRemote = "";
			}
			isWon = true;
			showMessageDialog("Gave Over !!!", new String[] { "Game End" },
					"Congratulation !! You have won this game");
		} else {
			isWon = false;
			showMessageDialog("Gave Over !!!", new String[] { "End Game" },
					"You have lost this game");
		}
	}

	private void visualizeMove() {

		// A path with more than two comma parts (source, prey, destination) is a capture. It is
		// held back because a further capture may follow. A plain two-part step is sent at once
		// and drops any pending chain.
		if (ai.movingPath.split(",").length > 2) {
			movingPathForRemote += ";" + ai.movingPath;
		} else {
			movingPathForRemote = "";
			parent.sendMessage("MOVING_PATH:" + gb.getCurrentState() + "#"
					+ ai.movingPath + "#" + currentPlayerId);
		}
		// The turn is treated as complete only when the mover is the local player.
		completeMove(currentPlayerId, ai.movingPath,
				currentPlayerId == parent.MY_PLAYER_ID);
	}

	private void terminateGame() {
		// Sends the current state with an empty path ("##"). updateBoard's path-length check skips
		// applying a move for such a message.
		parent.sendMessage("MOVING_PATH:" + gb.getCurrentState() + "##"
				+ currentPlayerId);
		onBackPressed();
	}

	/**
	 * Handles the MessageDialog button labels. "Extra 10s" restarts the timer with 10 seconds
	 * left.
	 */
	@Override
	public void onActionCompleted(Object returnMessage) {
		if (returnMessage != null) {
			try {
				String str = returnMessage.toString();
				if (str.equals("Back")) {
					onBackPressed();
				} else if (str.equals("Game End")) {
					parent.completeMatch(isWon);
				} else if (str.equals("End Game")) {
					parent.finishMatch(isWon);
				} else if (str.equals("Terminate")) {
					terminateGame();
				} else if (str.equals("Extra 10s")) {
					pauseTimer = false;
					currentTime = 10;
				} else if (str.equals("Defeated")) {
					onBackPressed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True from completeMove until onGutiMoved. While it is set, MyTouchListener starts no new
	 * drag.
	 */
	private boolean animatingMove;

	private void completeMove(int currentPlayerId, String movingPath,
			boolean isTurnComplete) {
		animatingMove = true;
		gb.completeMove(currentPlayerId, movingPath, isTurnComplete);
	}

	/**
	 * Cell of the piece being dragged, kept so that ACTION_DRAG_ENDED can clear its highlight.
	 */
	private int selectedCellNumber = -1;

	@SuppressLint("ClickableViewAccessibility")
	private final class MyTouchListener implements View.OnTouchListener {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean isTouched = false;
			if (!pauseTimer && !animatingMove) {
				if (currentPlayerId != parent.MY_PLAYER_ID) {
					return false;
				} else if (view.getId() != currentPlayerId) {
					return false;
				}
				if (restrictedMovableId != -1) {
					LinearLayout owner = (LinearLayout) view.getParent();
					int cellNumber = owner.getId();
					if (restrictedMovableId != cellNumber) {
						Toast.makeText(parent,
								"Only yellow guti (pawn) can be moved now.",
								Toast.LENGTH_LONG).show();
						return false;
					}
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					ClipData data = ClipData.newPlainText("", "");
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
							view);
					view.startDrag(data, shadowBuilder, view, 0);
					try {
						LinearLayout owner = (LinearLayout) view.getParent();
						selectedCellNumber = owner.getId();
						gb.highLight(selectedCellNumber);
					} catch (Exception e) {
						selectedCellNumber = -1;
					}
					isTouched = true;
				}
			}
			return isTouched;
		}
	}

	@SuppressLint("ShowToast")
	private View.OnDragListener myOnDragListener = new View.OnDragListener() {
		@Override
		public boolean onDrag(View view, DragEvent dragevent) {
			boolean isdropped = false;
			if (pauseTimer || currentPlayerId != parent.MY_PLAYER_ID) {
				return isdropped;
			}
			int cellNumber = -1;
			try {
				// The listener is shared by all cells, so the target cell index is found by
				// matching the view by identity.
				for (int i = 0; i < cells.length; i++) {
					LinearLayout c = cells[i];
					if (view != c) {
						continue;
					}
					cellNumber = i;
					break;
				}
				switch (dragevent.getAction()) {
				case DragEvent.ACTION_DROP:
					if (cellNumber > -1
							&& cells[cellNumber].getChildCount() == 1
							&& foot == cells[cellNumber].getChildAt(0)) {
						cells[cellNumber].removeView(foot);
						gb.normalizeHighLight(cellNumber);
						// -1 is a plain move, -2 is illegal and -3 means too many consecutive
						// moves of one piece. Any other value is a capture, whose value becomes
						// restrictedMovableId.
						int moveResult = ai.move(allowOneMove, cells, view,
								(View) dragevent.getLocalState());
						if (moveResult == -1) {
							visualizeMove();
						} else if (moveResult == -2) {
							Toast.makeText(parent, "Can not be moved",
									Toast.LENGTH_LONG).show();
						} else if (moveResult == -3) {
							Toast.makeText(
									parent,
									"Same guti can't be move more than 3 times consecutively",
									Toast.LENGTH_LONG).show();
						} else {
							visualizeMove();
							restrictedMovableId = moveResult;
							allowOneMove = false;
							// The time bonus is capped at Config.DURATION. For example, with a cap
							// of 30, 25 left and a bonus of 10, the time becomes 30.
							currentTime = currentTime + Config.BONUS;
							if (currentTime > Config.DURATION) {
								currentTime = Config.DURATION;
							}

						}
					} else {
						Toast.makeText(parent, "Can not be moved here",
								Toast.LENGTH_LONG).show();
					}
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					if (cellNumber > -1
							&& cells[cellNumber].getChildCount() == 0) {
						cells[cellNumber].addView(foot);
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					if (cellNumber > -1
							&& cells[cellNumber].getChildCount() == 1
							&& foot == cells[cellNumber].getChildAt(0)) {
						cells[cellNumber].removeView(foot);
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					if (selectedCellNumber != -1) {
						gb.normalizeHighLight(selectedCellNumber);
					}
					break;
				}
				// Returns true for every event during the local turn, even after an exception, so
				// the cell keeps receiving drag events.
				isdropped = true;
			} catch (Exception e) {
				isdropped = true;
			}

			return isdropped;
		}
	};

	/**
	 * Clears animatingMove. A count of 16 captures ends the game in favour of pid. While a chain
	 * is pending, the chain piece shows the foot image.
	 */
	public void onGutiMoved(int pid, int playerKillCount) {

		animatingMove = false;
		if (playerKillCount == 16) {
			gameOver(pid);
		}
		if (movingPathForRemote.length() != 0) {
			try {
				((ImageView) cells[restrictedMovableId].getChildAt(0))
						.setImageResource(R.drawable.foot);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		boolean canKill = false;
		// Checks whether the chain piece has another capture. A pair counts only when the landing
		// cell is empty and the prey cell holds an opponent piece.
		if (restrictedMovableId != -1) {
			// first half holds landing cells, second half the matching prey cells
			for (int i = 0; i < (ai.killingMove[restrictedMovableId].length / 2); i++) {
				int t = i + (ai.killingMove[restrictedMovableId].length / 2);
				int killingTargetLocation = ai.killingMove[restrictedMovableId][t];
				int killerNewLocation = ai.killingMove[restrictedMovableId][i];
				if (gb.currentState[killerNewLocation] != 0) {
					continue;
				}

				if (gb.currentState[killingTargetLocation] != 0
						&& gb.currentState[killingTargetLocation] != currentPlayerId) {
					canKill = true;
				}
			}
			if (!canKill) {
				// This sleep runs on the calling thread before the finished chain is sent.
				Util.getInstance().sleep(500);
				if (movingPathForRemote.length() > 0) {
					parent.sendMessage("MOVING_PATH:" + gb.getCurrentState()
							+ "#" + movingPathForRemote + "#" + currentPlayerId);
					movingPathForRemote = "";
				}
			}
		}

	}

	private void updatePlayerInfo() {
		if (currentPlayerId == parent.MY_PLAYER_ID) {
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
	 * Takes the turn from parent.turnStatus, then replays the peer's path from parent.mGameData. A
	 * path of one character or less, such as the empty path from terminateGame, is skipped. A bad
	 * or missing mover id falls back to currentPlayerId.
	 */
	protected void updateBoard() {
		currentPlayerId = parent.turnStatus;
		updatePlayerInfo();
		if (parent.mGameData == null) {
			return;
		}
		boolean isValid = parent.mGameData.startsWith("MOVING_PATH:");
		try {
			if (isValid) {
				String position = parent.mGameData
						.substring("MOVING_PATH:".length());
				String[] data = position.split("#");
				if (data.length > 1 && data[1] != null && data[1].length() > 1) {
					int playerId = currentPlayerId;
					try {
						playerId = Integer.parseInt(data[2]);
					} catch (Exception e) {
						e.printStackTrace();
					}

					completeMove(playerId, data[1],
							currentPlayerId != parent.MY_PLAYER_ID ? false
									: true);
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any dialog already showing is dismissed so that only one is shown. Button presses come back
	 * through onActionCompleted.
	 */
	private void showMessageDialog(String title, String[] buttons, String msg) {
		if (md != null && md.isShowing()) {
			md.dismiss();
		}
		md = new MessageDialog(parent, title, this, buttons, msg, null);
		md.show();
	}

	public PlayBluetoothActivity getParent() {
		return parent;
	}

	/**
	 * Only stops and drops the timer thread. Leaving the screen is up to the caller.
	 */
	public void onBackPressed() {
		if (timerTread != null) {
			try {
				timerTread.interrupt();
				timerTread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
