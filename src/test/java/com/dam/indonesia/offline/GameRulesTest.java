package com.dam.indonesia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dam.indonesia.R;
import com.dam.indonesia.gamelog.LogMoveHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the offline game rests on: moves and captures, the computer's levels, the lines the
 * boards light up, the move log.
 */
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
    public void levelsOneAndTwoJudgeTheReplyAfterTheirCapture() {
        // 16 can take 11. Judged on the board before that capture, 11 still threatens 12 and
        // stepping 12 away looks better; after it the opponent has nothing to take.
        int[] position = state(new int[]{12, 16, 21}, new int[]{11, 36});
        for (int level = 1; level < 3; level++) {
            assertEquals("level " + level, "16,11,6", new AI().getNewMoveForMe(position.clone(), level));
        }
    }

    @Test
    public void levelTwoLooksAheadFromWhereItsPieceLands() {
        // After 24-20 the reply 31x28 lands on 24, and the piece on 20 takes it back.
        assertEquals("24,20", new AI().getNewMoveForMe(state(new int[]{24, 28}, new int[]{30, 31}), 2));
        // After 20x19 the reply 22x18 takes that piece, so it has no capture to follow.
        assertEquals("34,31", new AI().getNewMoveForMe(state(new int[]{20, 34}, new int[]{19, 22, 26}), 2));
    }

    @Test
    public void bothBoardsHighLightEveryLineAPieceCanStepAlong() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView middle = new ImageView(activity);
        middle.setId(R.id.middle);
        activity.setContentView(middle);
        // Both boards ask their host only for the activity and the view they draw in.
        InvocationHandler host = (proxy, method, args) ->
                method.getName().equals("findViewById") ? activity.findViewById((int) args[0]) : activity;
        GameBoard.Host offlineHost = (GameBoard.Host) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{GameBoard.Host.class}, host);
        GameBoard offline = new GameBoard(offlineHost);
        offline.drawCourt(offlineHost);
        com.dam.indonesia.online.GameBoard online = new com.dam.indonesia.online.GameBoard(
                (com.dam.indonesia.online.GameBoard.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{com.dam.indonesia.online.GameBoard.Host.class}, host));
        online.drawCourt(activity);
        assertStepsHighLighted(offline, offline::highLight);
        assertStepsHighLighted(online, online::highLight);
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

    /** Each step the rules allow from a cell runs along one of the lines highLight draws for it. */
    private static void assertStepsHighLighted(Object board, IntConsumer highLight) {
        List<float[]> drawn = new ArrayList<>();
        ReflectionHelpers.setField(board, "canvas", new Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                drawn.add(new float[]{x1, y1, x2, y2});
            }
        });
        double[][] at = ReflectionHelpers.getField(board, "cellLoc");
        for (int from = 0; from < 37; from++) {
            drawn.clear();
            highLight.accept(from);
            for (int to : new AI().oneStepMove[from]) {
                double[] a = at[from], b = at[to];
                assertTrue(board.getClass().getName() + " " + from + "-" + to,
                        drawn.stream().anyMatch(l -> near(l, a) && near(l, b)));
            }
        }
    }

    /** Whether the point lies within 2 pixels (half the stroke) of the line through the segment. */
    private static boolean near(float[] l, double[] p) {
        double dx = l[2] - l[0], dy = l[3] - l[1];
        return Math.abs(dx * (p[1] - l[1]) - dy * (p[0] - l[0])) / Math.hypot(dx, dy) < 2;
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
