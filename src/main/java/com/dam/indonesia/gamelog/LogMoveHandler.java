/*
 * Keeps board snapshots on an undo stack and a redo stack. addNewMove pushes onto undo and empties
 * redo; undo and redo move the run of top entries sharing one player id from one stack to the
 * other and return the last entry moved.
 */
package com.dam.indonesia.gamelog;

import java.util.Stack;

public class LogMoveHandler {
	private Stack<LogMove> undoStack, redoStack;
	private String TAG = "@LogMoveHandler";
	public LogMoveHandler()
	{
		undoStack = new Stack<LogMove>();
		redoStack = new Stack<LogMove>();

		clearLog();
	}
	
	public void clearLog()
	{
		undoStack.clear();
		redoStack.clear();
	}
	
	public boolean isEmpty()
	{
		return undoStack.isEmpty();
	}
	
	public void addNewMove(int[] currentState, int playerId)
	{
		redoStack.clear();
		undoStack.push(new LogMove(currentState, playerId));
	}
	
	public LogMove undo()
	{
		LogMove lm = null;
		int index = undoStack.size()-1;
		// This read sits outside the try, so on an empty stack get(-1) throws to the caller; check
		// canUndo first.
		int pid = undoStack.get(index).playerId;
		
		try
		{
			while(!undoStack.isEmpty() && pid == undoStack.get(index).playerId)
			{
				
				lm = undoStack.pop();
				index = undoStack.size()-1;
				
				redoStack.push(lm);
			}
		}catch(Exception e){}
		return lm;
	}
	
	public LogMove redo()
	{
		LogMove lm = null;
		int index = redoStack.size()-1;
		// Same precondition as undo: call only when canRedo is true.
		int pid = redoStack.get(index).playerId;
		
		try
		{
			while(!redoStack.isEmpty() && pid == redoStack.get(index).playerId)
			{
				
				lm = redoStack.pop();
				index = redoStack.size()-1;
				
				undoStack.push(lm);
			}
		}catch(Exception e){}
	
		return lm;
	}
	
	public boolean canRedo()
	{
		return !redoStack.isEmpty();
	}
	
	public boolean canUndo()
	{
		return !undoStack.isEmpty();
	}
}
