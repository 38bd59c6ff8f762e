package com.dam.indonesia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dam.indonesia.gamelog.LogMoveHandler;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the offline game rests on: moves and captures, the computer's levels, the move log. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    @Test
    public void updateForMoveTellsStepsFromCapturesAndRefusals() {
        AI rules = new AI();
        LinearLayout[] cells = cells(state(new int[]{0, 35, 36}, new int[]{3}));
        assertEquals(-1, rules.updateForMove(true, cells, 1, 0, 1));
        assertEquals("0,1", rules.movingPath);
        assertEquals(8, rules.updateForMove(true, cells, 8, 0, 1));
        assertEquals("0,3,8", rules.movingPath);
        // After a capture only another capture may follow.
        assertEquals(8, rules.updateForMove(false, cells, 8, 0, 1));
        assertEquals(-2, rules.updateForMove(false, cells, 1, 0, 1));
        assertEquals("", rules.movingPath);
        // Jumps over an empty point or an own piece, and a point out of reach.
        assertEquals(-2, rules.updateForMove(true, cells, 2, 0, 1));
        assertEquals(-2, rules.updateForMove(true, cells, 34, 36, 1));
        assertEquals(-2, rules.updateForMove(true, cells, 18, 0, 1));
    }

    @Test
    public void samePieceMovesBackAndForthAtMostThreeTimes() {
        AI ai = new AI();
        LinearLayout[] cells = cells(state(new int[]{36}, new int[]{0}));
        assertEquals(-1, step(ai, cells, 36, 35));
        assertEquals(-1, step(ai, cells, 35, 36));
        assertEquals(-1, step(ai, cells, 36, 35));
        assertEquals(-3, step(ai, cells, 35, 36));
        // Another move is allowed and starts the count again.
        assertEquals(-1, step(ai, cells, 35, 34));
        assertEquals(-1, step(ai, cells, 34, 35));
    }

    @Test
    public void everyLevelPlaysLegallyAndTakesTheLongestCapture() {
        int[] opening = new int[37];
        for (int i = 0; i < 37; i++) opening[i] = i < 16 ? 1 : i > 20 ? 2 : 0;
        int[] capture = state(new int[]{0, 11}, new int[]{3, 13, 36});
        for (int level = 0; level < 3; level++) {
            String move = new AI().getNewMoveForMe(opening.clone(), level);
            String[] p = move.split(",");
            int from = Integer.parseInt(p[0]), to = Integer.parseInt(p[1]);
            assertEquals(move, 2, p.length);
            assertEquals(move, 1, opening[from]);
            assertEquals(move, 0, opening[to]);
            assertTrue(move, Arrays.stream(new AI().oneStepMove[from]).anyMatch(c -> c == to));

            assertEquals("level " + level, "0,3,8;8,13,18", new AI().getNewMoveForMe(capture.clone(), level));
        }
    }

    @Test
    public void undoAndRedoGoByRunsOfOnePlayer() {
        LogMoveHandler log = new LogMoveHandler();
        assertFalse(log.canUndo());
        log.addNewMove(marked(0), 1);
        log.addNewMove(marked(1), 1);
        log.addNewMove(marked(2), 2);
        log.addNewMove(marked(3), 1);
        assertEquals(3, log.undo().state[0]);
        assertEquals(2, log.undo().state[0]);
        // A run gives back its deepest entry: the state before it.
        assertEquals(0, log.undo().state[0]);
        assertFalse(log.canUndo());
        assertEquals(1, log.redo().state[0]);
        assertEquals(2, log.redo().state[0]);
        assertTrue(log.canRedo());
        log.addNewMove(marked(4), 1);
        assertFalse(log.canRedo());
        assertEquals(4, log.undo().state[0]);
    }

    private static int step(AI ai, LinearLayout[] cells, int from, int to) {
        ImageView piece = (ImageView) cells[from].getChildAt(0);
        int result = ai.move(true, cells, cells[to], piece);
        if (result == -1) {
            cells[from].removeView(piece);
            cells[to].addView(piece);
        }
        return result;
    }

    /** The board's cells as the game holds them: the cell's id is its point, a piece's id its owner. */
    private static LinearLayout[] cells(int[] state) {
        LinearLayout[] cells = new LinearLayout[37];
        for (int i = 0; i < 37; i++) {
            cells[i] = new LinearLayout(RuntimeEnvironment.getApplication());
            cells[i].setId(i);
            if (state[i] > 0) {
                ImageView piece = new ImageView(RuntimeEnvironment.getApplication());
                piece.setId(state[i]);
                cells[i].addView(piece);
            }
        }
        return cells;
    }

    private static int[] state(int[] ones, int[] twos) {
        int[] s = new int[37];
        for (int i : ones) s[i] = 1;
        for (int i : twos) s[i] = 2;
        return s;
    }

    private static int[] marked(int value) {
        int[] s = new int[37];
        s[0] = value;
        return s;
    }
}
