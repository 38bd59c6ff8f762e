/*
 * Chooses computer moves for side 1 against side 2 on a 37-cell board and applies dragged moves,
 * using the neighbour and jump tables inherited from GameRules. A step is written "from,to" and a
 * capture chain as "killer,prey,landing" triples joined by semicolons, and chains are compared by
 * their count of comma-separated parts. getNewMoveForMe runs one of three strategies and falls
 * back to the others when one returns an empty string. A per-player history, shared by the
 * strategies and move, refuses a further reversal once a player has stepped back and forth between
 * the same two cells three times in a row.
 */
package com.dam.indonesia.offline;

import android.view.View;
import android.widget.LinearLayout;

import com.alrorex.helper.Util;

import java.util.ArrayList;
import java.util.Random;

public class AI extends GameRules
{
	/**
	 * One player's last plain step and how many consecutive steps each reversed the one before;
	 * captures reset it to moveCount 0 and both cells -1.
	 */
	private class MoveHistory
	{
		private int moveCount;
		private int lastMovedTo;
		private int lastMovedFrom;
		
		public MoveHistory()
		{
			moveCount = 0;
			lastMovedTo = -1;
			lastMovedFrom = -1;
		}
	}
	
	
	/**
	 * Index 0 is player 1 and index 1 is player 2; it persists across turns for one AI instance.
	 */
	private MoveHistory[] mh; 

	public AI() 
	{
		mh = new MoveHistory[2];
		mh[0] = new MoveHistory();
		mh[1] = new MoveHistory();
	}

	/**
	 * Writes into state in place and returns the same array, so callers pass a clone. For example
	 * "3,8,13;13,18,23" clears 3, 8, 13 and 18 and leaves killerId only on 23, because cell 13 is
	 * filled and then cleared.
	 */
	private int[] applyMove(int[] state, String mvp, int killerId) {
		String parts[] = mvp.split(",");
		if (parts.length == 2) 
		{
			state[Integer.parseInt(parts[0])] = 0;
			state[Integer.parseInt(parts[1])] = killerId;
		} 
		else if (parts.length > 2) 
		{
			parts = mvp.split(";");
			for (int s = 0; s < parts.length; s++) 
			{
				String tmps[] = parts[s].split(",");
				state[Integer.parseInt(tmps[0])] = 0;
				state[Integer.parseInt(tmps[1])] = 0;
				state[Integer.parseInt(tmps[2])] = killerId;
			}
		}
		return state;
	}


	/**
	 * Depth-first search for the longest capture chain from killerLocation: killingMove lists
	 * landing cells in its first half and the jumped cells at the same offsets in its second half.
	 * Each legal jump recurses on a clone, so currentState is not modified; the chain with the
	 * most parts wins, the first found on ties, and "" means no jump.
	 */
	private String getMovingPath(int killerLocation, final int[] currentState, final int activeKillerId,
			final int preyId) {
		String maxPath = "";

		for (int i = 0; i < killingMove[killerLocation].length / 2; i++) 
		{
			int pl = i + killingMove[killerLocation].length / 2;
			int preyLocation = killingMove[killerLocation][pl];
			int nextLocation = killingMove[killerLocation][i];

			if (currentState[nextLocation] == 0
					&& currentState[preyLocation] == preyId) 
			{
				int[] localState = currentState.clone();
				
				localState[killerLocation] = 0;
				localState[preyLocation] = 0;
				localState[nextLocation] = activeKillerId;
				
				String path = this.getMovingPath(nextLocation, 
						localState, activeKillerId, preyId);
				
				if (path.length() > 0) {
					path = killerLocation + "," + preyLocation + ","
							+ nextLocation + ";" + path;

				} else {
					path = killerLocation + "," + preyLocation + ","
							+ nextLocation;
				}

				// Part counts: "" gives 1, one capture 3, two captures 5, since each semicolon
				// joins two numbers into one part.
				if (path.split(",").length > maxPath.split(",").length)
					maxPath = path;
			}
		}
		return maxPath;
	}

	/**
	 * Longest chain for the side holding preyId against killerId pieces; the ids are swapped when
	 * calling getMovingPath. Returns "" if that side has no capture.
	 */
	private String decideRivalPath(final int[] currentState, final int killerId, final int preyId) {

		String maxPath = "";
		String[] movingPaths = new String[37];

		for (int i = 0; i < 37; i++)
		{
			if (currentState[i] == preyId) 
			{

				int[] localState = currentState.clone();
				movingPaths[i] = this.getMovingPath(i, 
						localState, preyId, killerId).trim();

				if (movingPaths[i].split(",").length > maxPath.split(",").length)
					maxPath = movingPaths[i];
			}
		}
		return maxPath;
	}

	/**
	 * Own pieces minus opponent pieces; both ids must be 1 or 2 because they index counts.
	 */
	private int getDiff(final int[] currentState, final int activeKillerId, final int preyId) 
	{
		int[] counts = new int[] { 0, 0 };
		for (int i = 0; i < currentState.length; i++) 
		{
			if (currentState[i] == activeKillerId) 
				counts[activeKillerId - 1]++;
			else if (currentState[i] == preyId) 
				counts[preyId - 1]++;
		}
		return counts[activeKillerId - 1] - counts[preyId - 1];
	}

	/**
	 * For each piece of activeKillerId, lists every step to an empty neighbour plus that piece's
	 * longest capture chain, if it has one.
	 */
	private ArrayList<String> getCandidateMoves(final int[] currentState, 
			final int activeKillerId, final int preyId) 
	{

		ArrayList<String> possibleMoves = new ArrayList<String>();

		for (int i = 0; i < 37; i++) 
		{
			if (currentState[i] == activeKillerId) 
			{
				for (int j = 0; j < this.oneStepMove[i].length; j++) 
				{
					if (currentState[this.oneStepMove[i][j]] == 0) 
					{
						// check repeating possibility
						if(mh[activeKillerId-1].lastMovedTo == i &&
								mh[activeKillerId-1].lastMovedFrom == this.oneStepMove[i][j])
						{
							// Drops the step that undoes the last one once the count exceeds 2;
							// e.g. after 5,6 then 6,5 then 5,6 the count is 3, so 6,5 is skipped.
							if(mh[activeKillerId-1].moveCount > 2)
								continue;
						}
						
						possibleMoves.add(i + "," + this.oneStepMove[i][j]);
					}
				}

				// killing move
				String path = this.getMovingPath(i, currentState, activeKillerId, preyId);
				if (path.length() > 0) 
					possibleMoves.add(path);
			}
		}

		return possibleMoves;
	}

	/**
	 * Greedy choice: applies each candidate to a clone and keeps the largest piece-count
	 * difference, the first found on ties.
	 */
	private String getMoveForLevel_0(int[] currentState, int activeKillerId,
			int preyId)
	{
		int selectedMoveIndex = -1;
		int i, diff;
		
		ArrayList<String> possibleMoves = this.
				getCandidateMoves(currentState, activeKillerId, preyId);
		
		// The repetition filter alone can empty the list, so clearing moveCount lifts it before
		// rebuilding.
		if(possibleMoves.size() == 0)
		{
			mh[activeKillerId-1].moveCount = 0;
			possibleMoves = this.
					getCandidateMoves(currentState, activeKillerId, preyId);
		}
		
		// -99 is below any reachable difference, so the first candidate always sets
		// selectedMoveIndex; it stays -1 only when the list is empty.
		int maxDiff = -99;
		diff = 0;
		for (i = 0; i < possibleMoves.size(); i++) 
		{
			int[] state = currentState.clone();
			state = applyMove(state, possibleMoves.get(i), activeKillerId);
			diff = getDiff(state, activeKillerId, preyId);
			if (maxDiff < diff) 
			{
				maxDiff = diff;
				selectedMoveIndex = i;
			}
		}

		String bestMove = "";
		try 
		{
			// With an empty list the modulo by zero throws, and the outer catch leaves bestMove as
			// "".
			if(selectedMoveIndex == -1)
			{
				
				Random r = new Random();
				int index =  r.nextInt() % possibleMoves.size();
				if( index < 0)
					selectedMoveIndex = -index;  
				else
					selectedMoveIndex=  index; 
				
				Util.getInstance().printLog("AI", "Selecting randomly..." 
						+ selectedMoveIndex + ", " + possibleMoves.size());
			}
			
			bestMove = possibleMoves.get(selectedMoveIndex);
			
			//======================================================
			// Saving move history to avoid repeating same move
						
			
			String info[] = bestMove.split(",");
			// A plain step extends or restarts the reversal count; a capture chain clears the
			// history.
			if(info.length == 2)
			{
				try
				{
					int fromId = Integer.parseInt(info[0]);
					int toId = Integer.parseInt(info[1]);
					
					if(fromId != mh[activeKillerId-1].lastMovedTo || 
							toId != mh[activeKillerId-1].lastMovedFrom)
					{
						mh[activeKillerId-1].moveCount = 0;
					}
					
					mh[activeKillerId-1].moveCount++;
					mh[activeKillerId-1].lastMovedTo = toId;
					mh[activeKillerId-1].lastMovedFrom = fromId;
					
				}catch(Exception e)
				{
					
				}
			}
			else
			{
				mh[activeKillerId-1].moveCount = 0;
				mh[activeKillerId-1].lastMovedTo = -1;
				mh[activeKillerId-1].lastMovedFrom = -1;
			}
			
			Util.getInstance().printLog("AI", bestMove + " => " + diff);
		} catch (Exception e) {
		}

		return bestMove;
	}

	/**
	 * Scores each piece of side 1 by its move against the opponent's longest reply. A piece with a
	 * capture uses its longest chain; otherwise it takes the allowed step after which the
	 * opponent's best capture is shortest. One of the top-scoring moves is picked at random.
	 */
	private String getMoveForLevel_1(int[] currentState, int killerId, int preyId) 
	{
		
		int i,j, minDiff;
		String[] movingPaths = new String[37];
		String[] rivalMovingPaths = new String[37];
		
		for (i = 0; i < 37; i++)
		{
			// Tests for the literal 1, which matches killerId because getNewMoveForMe always
			// passes 1.
			if (currentState[i] == 1) 
			{
				int[] localState = currentState.clone();
				movingPaths[i] = getMovingPath(i, localState, killerId, preyId).trim();

				if (movingPaths[i].length() > 0) 
				{
					rivalMovingPaths[i] = decideRivalPath(applyMove(localState, movingPaths[i], killerId),
							killerId, preyId);
				} 
				else 
				{
					rivalMovingPaths[i] = "";
					minDiff = 10000;

					for (j = 0; j < oneStepMove[i].length; j++) 
					{
						if (localState[oneStepMove[i][j]] == 0) 
						{
							// check repeating possibility
							if(mh[killerId-1].lastMovedTo == i &&
									mh[killerId-1].lastMovedFrom == this.oneStepMove[i][j])
							{
								if(mh[killerId-1].moveCount > 2)
									continue;
							}
							
							int[] localState4OneMove = localState.clone();
							localState4OneMove[oneStepMove[i][j]] = killerId;
							localState4OneMove[i] = 0;
							String oneStepPath = i + "," + oneStepMove[i][j];
							String rivalPath = decideRivalPath(localState4OneMove,
									killerId, preyId);

							// Ties keep the first neighbour tried; a piece with no allowed step
							// keeps its empty path and is skipped when scoring.
							if (minDiff > rivalPath.split(",").length)
							{
								rivalMovingPaths[i] = rivalPath;
								movingPaths[i] = oneStepPath;
								minDiff = rivalPath.split(",").length;
							}
						}
					}
				}
			}
		}

		ArrayList<String> bestMove = new ArrayList<String>();
		int bestDifference = -999;

		for (i = 0; i < 37; i++) 
		{
			if (movingPaths[i] != null && movingPaths[i].length() > 0) 
			{
				// Example: a single capture (3 parts) answered by a double capture (5) scores -2,
				// while a quiet step (2) with no reply scores 2 and wins.
				int difference = movingPaths[i].split(",").length;
				if (rivalMovingPaths[i] != null && rivalMovingPaths[i].length() > 0)
				{
					difference -= rivalMovingPaths[i].split(",").length;
				}

				if (bestDifference < difference) 
				{
					bestDifference = difference;
					bestMove = new ArrayList<String>();
					bestMove.add(movingPaths[i]);
				} 
				else if (bestDifference == difference) 
				{
					bestMove.add(movingPaths[i]);
				}
			}
		}

		String path;
		String info[];
		try {
			Random rn = new Random();
			int rNum = rn.nextInt();
			// -(n+1) maps Integer.MIN_VALUE to Integer.MAX_VALUE, which plain negation would leave
			// negative.
			if(rNum < 0)
				rNum = -(rNum + 1);
			
			// If no piece produced a move, bestMove is empty, this modulo throws and the method
			// returns "".
			int randIndex = rNum % bestMove.size();
			path = bestMove.get(randIndex);
			info = path.split(",");
			if(info.length != 2)
			{
				mh[killerId-1].moveCount = 0;
				mh[killerId-1].lastMovedTo = -1;
				mh[killerId-1].lastMovedFrom = -1;
				return path;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "";
		}
		
		try
		{
			int fromId = Integer.parseInt(info[0]);
			int toId = Integer.parseInt(info[1]);
			
			if(fromId != mh[killerId-1].lastMovedTo || 
					toId != mh[killerId-1].lastMovedFrom)
			{
				mh[killerId-1].moveCount = 0;
			}
			
			mh[killerId-1].moveCount++;
			mh[killerId-1].lastMovedTo = toId;
			mh[killerId-1].lastMovedFrom = fromId;
			
		}catch(Exception e)
		{
			
		}

		return path;
	}

	/**
	 * Same selection as getMoveForLevel_1, with a further term added when the opponent has a
	 * reply.
	 */
	private String getMoveForLevel_2(int[] currentState, int killerId, int preyId)
	{
		int i,j, minDiff;
		String[] movingPaths = new String[37];
		String[] rivalMovingPaths = new String[37];
		
		for (i = 0; i < 37; i++)
		{
			if (currentState[i] == 1) 
			{
				int[] localState = currentState.clone();
				movingPaths[i] = getMovingPath(i, localState, killerId, preyId).trim();

				if (movingPaths[i].length() > 0) 
				{
					rivalMovingPaths[i] = decideRivalPath(applyMove(localState, movingPaths[i], killerId),
							killerId, preyId);
				} 
				else 
				{
					rivalMovingPaths[i] = "";
					minDiff = 10000;

					for (j = 0; j < oneStepMove[i].length; j++) 
					{
						if (localState[oneStepMove[i][j]] == 0) 
						{
							// check repeating possibility
							if(mh[killerId-1].lastMovedTo == i &&
									mh[killerId-1].lastMovedFrom == this.oneStepMove[i][j])
							{
								if(mh[killerId-1].moveCount > 2)
									continue;
							}

							int[] localState4OneMove = localState.clone();
							localState4OneMove[oneStepMove[i][j]] = killerId;
							localState4OneMove[i] = 0;
							String oneStepPath = i + "," + oneStepMove[i][j];
							String rivalPath = decideRivalPath(localState4OneMove,
									killerId, preyId);

							if (minDiff > rivalPath.split(",").length) 
							{
								rivalMovingPaths[i] = rivalPath;
								movingPaths[i] = oneStepPath;
								minDiff = rivalPath.split(",").length;
							}
						}
					}
				}
			}
		}

		ArrayList<String> bestMove = new ArrayList<String>();
		int bestDifference = -999;

		for (i = 0; i < 37; i++) 
		{
			if (movingPaths[i] != null && movingPaths[i].length() > 0) 
			{
				int difference = movingPaths[i].split(",").length;
				if (rivalMovingPaths[i] != null && rivalMovingPaths[i].length() > 0) 
				{
					difference -= rivalMovingPaths[i].split(",").length;

					// This looks one move ahead: it applies our path and the opponent's reply,
					// then adds the length of a further capture by the moved piece from its
					// landing cell, if the reply has not taken it.
					int[] localState = currentState.clone();
					localState = this.applyMove(localState, movingPaths[i], killerId);
					localState = this.applyMove(localState, rivalMovingPaths[i], preyId);

					// simulate after selection of these 2 pathes
					int landing = Integer.parseInt(
							movingPaths[i].substring(movingPaths[i].lastIndexOf(",") + 1));
					String mvp = localState[landing] != killerId ? "" : this.
							getMovingPath(landing, localState, killerId, preyId).trim();
					
					if (mvp.length() > 0) 
					{
						difference += mvp.split(",").length;
					}
				}

				if (bestDifference < difference) 
				{
					bestDifference = difference;
					bestMove.clear();
					bestMove.add(movingPaths[i]);
				} 
				else if (bestDifference == difference) 
				{
					bestMove.add(movingPaths[i]);
				}
			}
		}

		String path;
		String info[];
		try 
		{
			Random rn = new Random();
			int rNum = rn.nextInt();
			if(rNum < 0)
				rNum = -(rNum + 1);
			
			int randIndex = rNum % bestMove.size();
			path = bestMove.get(randIndex);
			info = path.split(",");
			if(info.length != 2)
			{
				mh[killerId-1].moveCount = 0;
				mh[killerId-1].lastMovedTo = -1;
				mh[killerId-1].lastMovedFrom = -1;
				return path;
			}
		} catch (Exception e) 
		{
			return "";
		}
		
		try
		{
			int fromId = Integer.parseInt(info[0]);
			int toId = Integer.parseInt(info[1]);
			
			if(fromId != mh[killerId-1].lastMovedTo || 
					toId != mh[killerId-1].lastMovedFrom)
			{
				mh[killerId-1].moveCount = 0;
			}
			
			mh[killerId-1].moveCount++;
			mh[killerId-1].lastMovedTo = toId;
			mh[killerId-1].lastMovedFrom = fromId;
			
		}catch(Exception e)
		{
			
		}

		return path;
	}

	/**
	 * Plays side 1 against side 2 at level 0, 1 or 2, trying the other two strategies in turn
	 * while the result is ""; any other level returns "". Each strategy that runs may update the
	 * move history.
	 */
	public String getNewMoveForMe(int[] currentState, int level) 
	{		
		String bestMove = "";
		
		switch (level) 
		{
			case 0:
				bestMove = getMoveForLevel_0(currentState, 1, 2);
				if(bestMove.length() == 0)
				{
					bestMove = getMoveForLevel_1(currentState, 1, 2);
					if(bestMove.length() == 0)
						bestMove = getMoveForLevel_2(currentState, 1, 2);
				}
				break;
			case 1:
				bestMove = getMoveForLevel_1(currentState, 1, 2);
				if(bestMove.length() == 0)
				{
					bestMove = getMoveForLevel_2(currentState, 1, 2);
					if(bestMove.length() == 0)
						bestMove = getMoveForLevel_0(currentState, 1, 2);
				}
				break;	
			case 2:
				bestMove = getMoveForLevel_2(currentState, 1, 2);
				if(bestMove.length() == 0)
				{
					bestMove = getMoveForLevel_1(currentState, 1, 2);
					if(bestMove.length() == 0)
						bestMove = getMoveForLevel_0(currentState, 1, 2);
				}
				break;
		}
		
		return bestMove;

	}

	/**
	 * Applies a dragged piece: from is the id of olView's parent cell, to the id of newView, and
	 * the player is olView's id, which must be 1 or 2. A reversal past the limit and any
	 * exception, such as a failed cast or a bad player id, give -3. From updateForMove's result,
	 * -1 is recorded as a plain step, values above -1 clear the history, and others leave it.
	 */
	public int move(boolean allowOneMove, LinearLayout[] cells, View newView, View olView) 
	{
		LinearLayout lnparent;
		int v = -99;
		int from =-1, to = -1;
		try 
		{ 
			lnparent = (LinearLayout) olView.getParent();
			LinearLayout tmpLn = (LinearLayout) newView;
			from = lnparent.getId();
			to = tmpLn.getId();
			int player = olView.getId();

			// A reversal keeps its running count; any other step restarts it at 0 before the move
			// is tried.
			if(mh[player-1].lastMovedTo == from && 
					mh[player-1].lastMovedFrom == to)
			{
				if(mh[player-1].moveCount > 2)
					return -3;
			}
			else
			{
				mh[player-1].moveCount = 0;
			}
			
			v = this.updateForMove(allowOneMove, cells, to, from, player);
			
			if(v== -1)
			{
				mh[player-1].moveCount++;
				mh[player-1].lastMovedTo = to;
				mh[player-1].lastMovedFrom = from;
			}
			else if(v > -1)
			{
				mh[player-1].moveCount = 0;
				mh[player-1].lastMovedTo = -1;
				mh[player-1].lastMovedFrom = -1;
			}
		} 
		catch (Exception e) 
		{
			v = -3;
		}
		
		return v;
		
	}

} // class definition ends
