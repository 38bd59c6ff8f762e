/*
 * Checks a proposed move on a 37-cell board. It uses two tables indexed by cell: oneStepMove lists
 * the neighbouring cells, and killingMove lists jump landings followed by the cells jumped over.
 * updateForMove reads both tables and the pieces held in the board layouts, then leaves the
 * accepted path in movingPath for the caller to read.
 */
package com.dam.indonesia.offline;

import android.widget.LinearLayout;

public abstract class GameRules {
	/**
	 * Neighbours for each cell index from 0 to 36; a plain step is legal only to a cell listed in
	 * the starting cell's row.
	 */
	public int [][] oneStepMove =
        {{1,3},
        {0,2,4},
        {1,5},
        {0,4,8},
        {1,3,5,8},
        {2,4,8},

        {7,11,12},
        {6,8,12},
        {3,4,5,7,9,12,13,14},
        {8,10,14},
        {9,14,15},
        {6,12,16},

        {6,7,8,11,13,16,17,18},
        {8,12,14,18},
        {8,9,10,13,15,18,19,20},
        {10,14,20},
        {11,12,17,21,22},
        {12,16,18,22},

        {12,13,14,17,19,22,23,24},
        {14,18,20,24},
        {14,15,19,24,25},
        {16,22,26},
        {16,17,18,21,23,26,27,28},
        {18,22,24,28},

        {18,19,20,23,25,28,29,30},
        {20,24,30},
        {21,22,27},
        {22,26,28},
        {22,23,24,27,29,31,32,33},
        {24,28,30},

        {24,25,29},
        {28,32,34},
        {28,31,33,35},
        {28,32,36},
        {31,35},
        {32,34,36},
        {33,35}
    };
	
    /**
     * Each row has an even length: entry i in the first half is a landing cell, and entry i +
     * length/2 is the cell jumped over. In row 0, landing on 2 jumps over 1 and landing on 8 jumps
     * over 3.
     */
    public int [][] killingMove =
        {{2,8,1,3},
        {8,4},
        {0,8,1,5},
        {5,14,4,8},
        {13,8},
        {3,12,4,8},

        {8,16,18,7,11,12},
        {9,17,8,12},
        {0,1,2,6,10,16,18,20,3,4,5,7,9,12,13,14},
        {7,19,8,14},
        {8,18,20,9,14,15},
        {13,21,12,16},

        {5,14,22,24,8,13,17,18},
        {4,11,15,23,8,12,14,18},
        {3,12,22,24,8,13,18,19},
        {13,25,14,20},
        {6,8,18,26,28,11,12,17,21,22},
        {7,19,27,12,18,22},

        {6,8,10,16,20,26,28,30,12,13,14,17,19,22,23,24},
        {9,17,29,14,18,24},
        {8,10,18,28,30,14,15,19,24,25},
        {11,23,16,22},
        {12,14,24,33,17,18,23,28},
        {13,21,25,32,18,22,24,28},

        {12,14,22,31,18,19,23,28},
        {15,23,20,24},
        {16,18,28,21,22,27},
        {17,29,22,28},
        {16,18,20,26,30,34,35,36,22,23,24,27,29,31,32,33},
        {19,27,24,28},

        {18,20,28,24,25,29},
        {24,33,28,32},
        {23,28},
        {22,31,28,32},
        {28,36,31,35},
        {28,32},

        {28,34,33,35}
    };
    
	public String INIT_STATE ="1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2";
	/**
	 * Rewritten on every updateForMove call and left empty after an invalid move.
	 */
	public String movingPath ="";
	
	// Returns -2 for an invalid move, -1 for a one-step move, or the target cell for a capturing move.
	protected int updateForMove(boolean firstPart,LinearLayout board_cell[],int toPieceId, int fromPieceId,int playerId)
	{
		int removePieceId=-1;
		boolean canMove=false;
		int i;
		if(firstPart)
		{
		    // A plain step is tried only when firstPart is set; otherwise only captures are
		    // checked.
		    for(i=0;i<oneStepMove[fromPieceId].length;i++)
			{
				   if(toPieceId==oneStepMove[fromPieceId][i])
				   {
					   canMove=true;
					   break;
				   }
			}
		}
		//checking for kill
    	if(canMove==false)
    	{
	        // Stops at the first matching landing cell. For example, from cell 0 to cell 2, i is 0
	        // and the jumped cell is killingMove[0][2], which is 1.
	        for(i=0;i<killingMove[fromPieceId].length/2;i++)
			{
				if(toPieceId==killingMove[fromPieceId][i])
				{
					removePieceId=killingMove[fromPieceId][i+killingMove[fromPieceId].length/2];
				    // A jump over an empty cell, or over a piece whose id equals playerId, is not
				    // a capture.
				    if(board_cell[removePieceId].getChildCount()==0 || playerId==board_cell[removePieceId].getChildAt(0).getId())
				    {
						   removePieceId=-1;
				    }
					break;
				}
			}
    	}
    	
    	movingPath="";
    	if(canMove==true || removePieceId>-1)
		{
			movingPath=fromPieceId+","+toPieceId;
		    if(removePieceId>-1)
	    	{
	    		// A capture path puts the jumped cell between the start and the landing, for
	    		// example 0,1,2.
	    		movingPath=fromPieceId+","+removePieceId+","+toPieceId;
	    	}
	    	else 
	    	{
	    		toPieceId=-1;
	    	}
		}
    	else 
    		toPieceId=-2;
    	
		return toPieceId;
    }
}
