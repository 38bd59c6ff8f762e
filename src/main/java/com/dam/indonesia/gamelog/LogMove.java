/*
 * Copies the first 37 cells of a board array with a player id, so later edits to the caller's
 * array leave this record unchanged.
 */
package com.dam.indonesia.gamelog;

public class LogMove {
	
	public int[] state;
	public int playerId;
	public LogMove(int[] currentState, int playerId)
	{
		state = new int[37];
		for(int i=0;i<state.length;i++)
		{
			state[i] = currentState[i];
		}
		this.playerId = playerId;
	}
	
	public String toString()
	{
		String s = "";
		s += playerId + ":";
		for(int i=0;i<state.length;i++)
		{
			s+=state[i];
		}
		return s;
	}
}
