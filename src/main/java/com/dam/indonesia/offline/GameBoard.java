/*
 * Draws an Android game board of 37 points joined by 20 lines, tracks which player holds each
 * point, animates moves and keeps an undo/redo log of board snapshots. Setup needs a fixed order.
 * initCells binds the cell views, counters, sound toggle and undo/redo buttons, and creates the
 * log. drawCourt must then run once to build the bitmap, paint and point coordinates that
 * highlighting and animation draw on. A move enters through completeMove as a path string.
 * moveThroughPath plays each segment through animateMove, then animateLine's handler-posted
 * frames, then replaceGuti, which starts the next segment. After the last segment the state is
 * logged and Host.onGutiMoved is called.
 */
package com.dam.indonesia.offline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dam.indonesia.R;
import com.dam.indonesia.gamelog.LogMove;
import com.dam.indonesia.gamelog.LogMoveHandler;
import com.alrorex.helper.Util;

public class GameBoard {
    /**
     * The screen the board is drawn in: PlayOfflineActivity, or the online screen's PlayOfflineDialog.
     */
    public interface Host {
        <T extends View> T findViewById(int id);

        Context getContext();

        Activity getActivity();

        int getCurrentPlayerId();

        void updateBoard();

        /**
         * Called once a whole path has finished animating and been logged. The argument is the
         * opponent's total of lost pieces (16 minus pieces on board), not just this move's
         * captures.
         */
        void onGutiMoved(int killCount);
    }

    private String TAG = "@GameBoard";
    /**
     * The drawing area in pixels, set to 80% of screen width and 95% of screen height. The bitmap
     * size, line spacing and icon size all derive from it.
     */
    private double dWidth;
    private double dHeight;
    private double fullWidth;
    private Canvas canvas;
    private Host parent;
    private LinearLayout[] cells;
    /**
     * Holds the twenty board lines, each as x1, y1, x2, y2 in bitmap pixels; drawCourt fills it
     * and crossLines indexes it.
     */
    private double[][] lines = new double[20][4];
    private Paint paint;
    private ImageView drawingImageView;
    /**
     * The current animation point and its target in pixels; fromX and fromY advance by one
     * increment per frame.
     */
    private int fromX;
    private int toX;
    private int fromY;
    private int toY;
    private float incrementX;
    private float incrementY;
    /**
     * Frames per segment; animateMove overwrites it before each segment, with 1 for fast moves and
     * 3 otherwise.
     */
    private int animationStep = 5;
    private int currentStep;
    /**
     * Pixel centre of each point, in the same index order as cells and currentState.
     */
    private double[][] cellLoc = new double[37][2]; //x,y
    private TextView countDown;
    private LinearLayout countDownView;
    private LinearLayout countUpView;
    private TextView p1c;
    private TextView p2c;
    /**
     * Holds one entry per point: 0 for empty, otherwise the owner's player id, 1 or 2, which the
     * counters use as index plus one.
     */
    public int[] currentState = new int[37];
    private Handler mHandler = new Handler();
    private Bitmap fireIcon;
    /**
     * The opponent's lost-piece count after the latest segment; completeMove resets it to 0 and
     * the path end passes it to Host.onGutiMoved.
     */
    private int statusCount;
    private ImageView soundIcon;
    private boolean isSoundOn = false;
    private ImageView undoIcon;
    private ImageView redoIcon;
    private LogMoveHandler logMoveHandler;

    public GameBoard(Host parent) {
        this.parent = parent;
        Display display = parent.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        fullWidth = size.x;
        // A 1080x1920 screen, for example, gives dWidth 864 and dHeight 1824.
        dWidth = size.x * .8;
        dHeight = size.y * .95;
    }

    /**
     * Id 0 is the normal line colour and 1 the highlight; an id outside 0–2 leaves the paint
     * unchanged. paint exists only after drawCourt.
     */
    private void setLineColor(int colorId) {
        switch (colorId) {
            case 0:
                paint.setColor(Color.rgb(100, 60, 40));
                break;
            case 1:
                paint.setColor(Color.rgb(247, 220, 111));
                break;
            case 2:
                paint.setColor(Color.rgb(40, 180, 99));
                break;
        }
    }

    /**
     * The array must be exactly 37 long: every slot below is filled, and the loop after them calls
     * setId on each slot.
     */
    public void initCells(LinearLayout[] cells) {
        this.cells = cells;
        // The index order here fixes the point numbering shared by currentState, cellLoc and
        // crossLines.
        cells[0] = (LinearLayout) parent.findViewById(R.id.c1_1);
        cells[1] = (LinearLayout) parent.findViewById(R.id.c1_7);
        cells[2] = (LinearLayout) parent.findViewById(R.id.c1_13);
        cells[3] = (LinearLayout) parent.findViewById(R.id.c4_4);
        cells[4] = (LinearLayout) parent.findViewById(R.id.c4_7);
        cells[5] = (LinearLayout) parent.findViewById(R.id.c4_10);
        cells[6] = (LinearLayout) parent.findViewById(R.id.c7_1);
        cells[7] = (LinearLayout) parent.findViewById(R.id.c7_4);
        cells[8] = (LinearLayout) parent.findViewById(R.id.c7_7);
        cells[9] = (LinearLayout) parent.findViewById(R.id.c7_10);
        cells[10] = (LinearLayout) parent.findViewById(R.id.c7_13);
        cells[11] = (LinearLayout) parent.findViewById(R.id.c10_1);
        cells[12] = (LinearLayout) parent.findViewById(R.id.c10_4);
        cells[13] = (LinearLayout) parent.findViewById(R.id.c10_7);
        cells[14] = (LinearLayout) parent.findViewById(R.id.c10_10);
        cells[15] = (LinearLayout) parent.findViewById(R.id.c10_13);
        cells[16] = (LinearLayout) parent.findViewById(R.id.c13_1);
        cells[17] = (LinearLayout) parent.findViewById(R.id.c13_4);
        cells[18] = (LinearLayout) parent.findViewById(R.id.c13_7);
        cells[19] = (LinearLayout) parent.findViewById(R.id.c13_10);
        cells[20] = (LinearLayout) parent.findViewById(R.id.c13_13);
        cells[21] = (LinearLayout) parent.findViewById(R.id.c16_1);
        cells[22] = (LinearLayout) parent.findViewById(R.id.c16_4);
        cells[23] = (LinearLayout) parent.findViewById(R.id.c16_7);
        cells[24] = (LinearLayout) parent.findViewById(R.id.c16_10);
        cells[25] = (LinearLayout) parent.findViewById(R.id.c16_13);
        cells[26] = (LinearLayout) parent.findViewById(R.id.c19_1);
        cells[27] = (LinearLayout) parent.findViewById(R.id.c19_4);
        cells[28] = (LinearLayout) parent.findViewById(R.id.c19_7);
        cells[29] = (LinearLayout) parent.findViewById(R.id.c19_10);
        cells[30] = (LinearLayout) parent.findViewById(R.id.c19_13);
        cells[31] = (LinearLayout) parent.findViewById(R.id.c22_4);
        cells[32] = (LinearLayout) parent.findViewById(R.id.c22_7);
        cells[33] = (LinearLayout) parent.findViewById(R.id.c22_10);
        cells[34] = (LinearLayout) parent.findViewById(R.id.c25_1);
        cells[35] = (LinearLayout) parent.findViewById(R.id.c25_7);
        cells[36] = (LinearLayout) parent.findViewById(R.id.c25_13);

        // Each cell view's id is replaced by its index, so getId() on a cell returns its point
        // number.
        for (int i = 0; i < cells.length; i++) cells[i].setId(i);

        countDown = (TextView) parent.findViewById(R.id.countDown);
        countDownView = (LinearLayout) parent.findViewById(R.id.countDownView);
        countUpView = (LinearLayout) parent.findViewById(R.id.countUpView);
        p1c = (TextView) parent.findViewById(R.id.p1c);
        p2c = (TextView) parent.findViewById(R.id.p2c);
        soundIcon = (ImageView) parent.findViewById(R.id.soundIcon);
        String isOn = Util.getInstance().getValueByKey(parent.getContext(), "SOUND_ON");
        // A missing key counts as on. setSound then stores "1" or "0", so the key exists when the
        // button handler reads it.
        if (isOn == null || isOn.equals("1")) setSound(true);
        else setSound(false);
        parent.findViewById(R.id.soundButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles from the stored value rather than from isSoundOn.
                setSound(!Util.getInstance().getValueByKey(parent.getContext(), "SOUND_ON").equals("1"));
            }
        });
        logMoveHandler = new LogMoveHandler();
        undoIcon = (ImageView) parent.findViewById(R.id.undoIcon);
        redoIcon = (ImageView) parent.findViewById(R.id.redoIcon);
        undoIcon.setImageResource(R.drawable.undo_disabled);
        redoIcon.setImageResource(R.drawable.redo_disabled);
        parent.findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the first undone entry belongs to another player, it walks back to the first
                // entry by the current player and then one more. If it belongs to the current
                // player, it walks back until an entry by someone else. Any exception from undo
                // ends the walk, and the last entry it returned is applied.
                if (logMoveHandler.canUndo()) {
                    LogMove lm = logMoveHandler.undo();
                    if(lm.playerId != parent.getCurrentPlayerId()) {
                        try {
                            while(lm.playerId != parent.getCurrentPlayerId()) {
                                lm= logMoveHandler.undo();
                            }
                            lm= logMoveHandler.undo();
                        } catch (Exception e) {}
                    } else {
                        try {
                            while(lm.playerId == parent.getCurrentPlayerId()) {
                                lm= logMoveHandler.undo();
                            }
                        } catch (Exception e) {}
                    }
                    // Applies the chosen entry's snapshot to the board, counters and icons.
                    updateState(lm);
                }
            }
        });
        parent.findViewById(R.id.redoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same walk as undo, moving forward through the log with redo.
                if (logMoveHandler.canRedo()) {
                    LogMove lm = logMoveHandler.redo();
                    if(lm.playerId != parent.getCurrentPlayerId()) {
                        try {
                            while(lm.playerId != parent.getCurrentPlayerId()) {
                                lm= logMoveHandler.redo();
                            }
                            lm= logMoveHandler.redo();
                        } catch (Exception e) {}
                    } else {
                        try {
                            while(lm.playerId == parent.getCurrentPlayerId()) {
                                lm= logMoveHandler.redo();
                            }
                        } catch (Exception e) {}
                    }
                    updateState(lm);
                }
            }
        });
    }

    private void setSound(boolean isOn) {
        // The choice is saved at once under SOUND_ON.
        isSoundOn = isOn;
        Util.getInstance().setKeyValue(parent.getContext(), 0, "SOUND_ON", (isOn) ? "1" : "0");
        if (isOn) soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        else soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode);
    }

    /**
     * Copies a logged snapshot into currentState and recounts pieces per player to show lost
     * counts.
     */
    private void updateState(LogMove lm) {
        try {
            int[] pc = {0, 0};
            for (int sl = 0; sl < lm.state.length; sl++) {
                currentState[sl] = lm.state[sl];
                if (currentState[sl] > 0) pc[currentState[sl] - 1]++;
            }
            // With 14 player-1 and 12 player-2 pieces on board, for example, the counters show 2
            // and 4.
            setStatus(16 - pc[0], 16 - pc[1]);
        } catch (Exception e) {}
        // Runs even if the copy above threw, because that exception is swallowed.
        updateUndoRedo();
        parent.updateBoard();
    }

    /**
     * Empties the move log for a new or resumed game and shows the board as it stands, with its
     * lost-piece counts.
     */
    public void clearLog() {
        logMoveHandler.clearLog();
        // Wraps currentState so updateState's counting and refresh apply to the board as it
        // stands.
        updateState(new LogMove(currentState, parent.getCurrentPlayerId()));
    }

    public boolean isSoundOn() {
        return isSoundOn;
    }

    /**
     * Called after every applied snapshot and every logged move, so the icons follow canUndo and
     * canRedo.
     */
    private void updateUndoRedo() {
        if (logMoveHandler.canUndo()) undoIcon.setImageResource(R.drawable.undo_enabled);
        else undoIcon.setImageResource(R.drawable.undo_disabled);
        if (logMoveHandler.canRedo()) redoIcon.setImageResource(R.drawable.redo_enabled);
        else redoIcon.setImageResource(R.drawable.redo_disabled);
    }

    /**
     * Builds the board bitmap, computes all 20 lines and all 37 point centres, and draws the
     * lines. Rows sit cellH*5 apart, from row 0 at the top to row 8 at the bottom.
     */
    public void drawCourt(Host parent) {
        Bitmap bitmap = Bitmap.createBitmap((int) dWidth, (int) dHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawingImageView = (ImageView) parent.findViewById(R.id.middle);
        drawingImageView.setImageBitmap(bitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setLineColor(0);
        paint.setStrokeWidth(4);
        // The width is split into 23 units and the height into 43.
        double cellW = dWidth / 23;
        double cellH = dHeight / 43;
        double hTime = 5.0;
        // Four column steps of 5.71 units cover 22.84 of the 23. With dWidth 864 one step is about
        // 214.5 px, so the fourth column falls just inside endx.
        double wTime = 5.71;
        double startx = 1;
        // With dHeight 1824, cellH is about 42.4, starty about 63.6 and the rows about 212.1
        // apart, so row 8 ends near 1760.
        double starty = cellH * 1.5;
        double endx = dWidth - 1;
        double endy = starty;

        Util util = Util.getInstance();
        //top line
        cellLoc[0] = new double[]{startx, starty};
        cellLoc[2] = new double[]{endx, endy};
        lines[0] = util.getArray(startx, starty, endx, endy);
        //inner top line
        double sx = startx + cellW * wTime;
        double ex = endx - cellW * wTime;
        double sy = starty + cellH * hTime;
        double ey = sy;
        cellLoc[3] = new double[]{sx, sy};
        cellLoc[5] = new double[]{ex, ey};
        lines[1] = util.getArray(sx, sy, ex, ey);
        //full width horizontal lines
        for (int i = 0; i < 5; i++) {
            sy = sy + cellH * hTime;
            ey = sy;
            cellLoc[6 + i * 5] = new double[]{startx, sy};
            cellLoc[10 + i * 5] = new double[]{endx, ey};
            lines[2 + i] = util.getArray(startx, sy, endx, ey);
        }
        //inner bottom line
        sy = sy + cellH * hTime;
        ey = sy;
        cellLoc[31] = new double[]{sx, sy};
        cellLoc[33] = new double[]{ex, ey};
        lines[7] = util.getArray(sx, sy, ex, ey);
        //bottom line
        sy = sy + cellH * hTime;
        ey = sy;
        cellLoc[34] = new double[]{startx, sy};
        cellLoc[36] = new double[]{endx, ey};
        lines[8] = util.getArray(startx, sy, endx, ey);
        //vertical lines of the central 5x5 box
        ex = startx;
        sx = startx;
        sy = starty + cellH * hTime * 2;
        ey = starty + cellH * hTime * 6;
        for (int i = 0; i < 5; i++) {
            cellLoc[6 + i] = new double[]{sx, sy};
            cellLoc[26 + i] = new double[]{ex, ey};
            lines[9 + i] = util.getArray(sx, sy, ex, ey);
            sx = sx + cellW * wTime;
            ex = sx;
        }
        //diagonals of the central box
        sx = startx;
        ex = endx;
        lines[14] = util.getArray(sx, sy, ex, ey);
        lines[15] = util.getArray(sx, ey, ex, sy);
        //diagonals from the top line
        sy = starty;
        ey = starty + cellH * hTime * 4;
        lines[16] = util.getArray(sx, sy, ex, ey);
        lines[17] = util.getArray(sx, ey, ex, sy);
        //diagonals to the bottom line
        sy = ey;
        ey = ey + cellH * hTime * 4;
        lines[18] = util.getArray(sx, sy, ex, ey);
        lines[19] = util.getArray(sx, ey, ex, sy);
        //central vertical line from top to bottom
        sy = starty;
        ex = startx + cellW * wTime * 2;
        sx = ex;
        cellLoc[1] = new double[]{sx, sy};
        cellLoc[35] = new double[]{ex, ey};
        lines[11] = util.getArray(sx, ey, ex, sy);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2], (float) lines[i][3], paint);
        }

        // Interior points take x from a column point (1, 7 or 9) and y from a row point. Point 13,
        // for example, takes x from 1 and y from 11. These lines need the vertical loop to have
        // set 7 and 9.
        cellLoc[4] = new double[]{cellLoc[1][0], cellLoc[3][1]};
        cellLoc[12] = new double[]{cellLoc[7][0], cellLoc[11][1]};
        cellLoc[13] = new double[]{cellLoc[1][0], cellLoc[11][1]};
        cellLoc[14] = new double[]{cellLoc[9][0], cellLoc[11][1]};
        cellLoc[17] = new double[]{cellLoc[7][0], cellLoc[16][1]};
        cellLoc[18] = new double[]{cellLoc[1][0], cellLoc[16][1]};
        cellLoc[19] = new double[]{cellLoc[9][0], cellLoc[16][1]};
        cellLoc[22] = new double[]{cellLoc[7][0], cellLoc[21][1]};
        cellLoc[23] = new double[]{cellLoc[1][0], cellLoc[21][1]};
        cellLoc[24] = new double[]{cellLoc[9][0], cellLoc[21][1]};
        cellLoc[32] = new double[]{cellLoc[1][0], cellLoc[31][1]};

    }

    /*
        0: 0,16,
        1: 0,11,
        2: 0,17,

        3:1,16,
        4:1,11,
        5:1,17,

        6:2,9,14,
        7:2,10,
        8:2,11,16,17,
       9 :2,12,
       10: 2,13,15,

       11: 3,9,
       12: 3,10,14,17,
       13: 3,11,
       14: 3,12,15,16,
       15: 3,13,

       16: 4,9,17,18,
       17: 4,10,
       18: 4,11,14,15,
       19: 4,12,
       20: 4,13,16,19,

       21: 5,9,
       22: 5,10,15,18,
       23: 5,11,
       24: 5,12,14,19,
       25: 5,13,

       26: 6,9,15,
       27: 6,10,
       28: 6,11,18,19,
       29: 6,12,
       30: 6,13,14,

       31: 7,19,
       32: 7,11,
       33: 7,18,

       34: 8,19,
       35: 8,11,
       36:8,18,

    */

    private int[][] crossLines = new int[][]{{0, 16}, {0, 11}, {0, 17}, {1, 16}, {1, 11}, {1, 17}, {2, 9, 14},
            {2, 10}, {2, 11, 16, 17}, {2, 12}, {2, 13, 15}, {3, 9}, {3, 10, 14, 17}, {3, 11}, {3, 12, 15, 16}, {3, 13},
            {4, 9, 17, 18}, {4, 10}, {4, 11, 14, 15}, {4, 12}, {4, 13, 16, 19}, {5, 9}, {5, 10, 15, 18}, {5, 11},
            {5, 12, 14, 19}, {5, 13}, {6, 9, 15}, {6, 10}, {6, 11, 18, 19}, {6, 12}, {6, 13, 14}, {7, 19}, {7, 11},
            {7, 18}, {8, 19}, {8, 11}, {8, 18}};

    public void highLight(int pace) {
        setLineColor(1);
        for (int k = 0; k < crossLines[pace].length; k++) {
            int i = crossLines[pace][k];
            if (i == -1) continue;
            canvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2], (float) lines[i][3], paint);
        }

        drawingImageView.invalidate();
    }

    /**
     * Draws the same lines in the base colour over the highlight.
     */
    public void normalizeHighLight(int pace) {
        setLineColor(0);
        for (int k = 0; k < crossLines[pace].length; k++) {
            int i = crossLines[pace][k];
            if (i == -1) continue;
            canvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2], (float) lines[i][3], paint);
        }
        boolean isUpdate = false;
        while (!isUpdate) {
            try {
                drawingImageView.invalidate();
                isUpdate = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fades the piece from opaque to transparent over 100 ms (fast) or 1000 ms, then detaches it
     * from its cell. v must be an ImageView.
     */
    private void fadeOutAndHideImage(final LinearLayout parent, final View v, boolean fasterMove) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration((fasterMove) ? 100 : 1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the fade, so the captured piece stays in its cell until then;
                // moveThroughPath has already zeroed its entry in currentState.
                parent.removeView(v);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ImageView img = (ImageView) v;
        img.startAnimation(fadeOut);
    }

    /**
     * Draws one frame of a segment and then schedules the next frame through mHandler until
     * currentStep reaches animationStep. After that it hands the piece view to replaceGuti.
     */
    private void animateLine(final int playerId, final View oldView, final int to, final String[] paths, final int moveIndex, final boolean fasterMove) {
        // A fresh bitmap each frame erases the previous frame's trail and icon. The lines are
        // redrawn in whatever colour paint currently holds.
        Bitmap bitmap = Bitmap.createBitmap((int) dWidth, (int) dHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawingImageView = (ImageView) parent.findViewById(R.id.middle);
        drawingImageView.setImageBitmap(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2], (float) lines[i][3], paint);
        }
        // For a normal move (animationStep 3), frames are drawn at steps 0, 1 and 2, and the
        // fourth call places the piece.
        if (currentStep < animationStep) {
            fromX = (int) (fromX + incrementX);
            fromY = (int) (fromY + incrementY);
            canvas.drawLine(fromX, fromY, toX, toY, paint);
            // Centres the piece icon on the moving point.
            canvas.drawBitmap(fireIcon, fromX - (fireIcon.getWidth() / 2), fromY - (fireIcon.getHeight() / 2), null);
            drawingImageView.invalidate();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    currentStep++;
                    animateLine(playerId, oldView, to, paths, moveIndex, fasterMove);
                }
            }, (fasterMove) ? 1 : 5);
        } else {
            replaceGuti(playerId, oldView, to, paths, moveIndex, fasterMove);
        }
    }

    /**
     * Scales by separate x and y factors to the exact target size and recycles the source bitmap,
     * so callers must use only the returned one.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    private void replaceGuti(int playerId, View oldView, int to, String[] paths, int moveIndex, boolean fasterMove) {
        // Adding the view detached in animateMove to the target cell, and only then starting the
        // next segment, keeps segments strictly one after another.
        cells[to].addView(oldView);
        moveThroughPath(playerId, paths, moveIndex + 1, fasterMove);
    }

    /**
     * Sets up the pixel path, frame count and player icon for one segment, detaches the moving
     * view, updates currentState and starts the frames.
     */
    private void animateMove(int playerId, int fromId, int toId, String[] paths, int moveIndex, boolean fasterMove) {
        fromX = (int) cellLoc[fromId][0];
        fromY = (int) cellLoc[fromId][1];
        toX = (int) cellLoc[toId][0];
        toY = (int) cellLoc[toId][1];
        if (fasterMove) animationStep = 1;
        else animationStep = 3;
        // Both sides are ints, so the division truncates. From x 1 to 216 in 3 frames, for
        // example, the increment is 71 and the icon stops at 214.
        incrementX = (toX - fromX) / animationStep;
        incrementY = (toY - fromY) / animationStep;
        currentStep = 0;
        if (playerId == 1) {
            fireIcon = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.p1_icon);
        } else {
            fireIcon = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.p2_icon);
        }
        // The icon is a seventh of the drawing width, for example 123 px when dWidth is 864.
        fireIcon = getResizedBitmap(fireIcon, ((int) dWidth) / 7, ((int) dWidth) / 7);
        // The source cell's first child is taken as the piece view being moved.
        View oldView = cells[fromId].getChildAt(0);
        cells[fromId].removeAllViews();
        // currentState shows the move before any frame is drawn.
        currentState[fromId] = 0;
        currentState[toId] = playerId;
        animateLine(playerId, oldView, toId, paths, moveIndex, fasterMove);
    }

    /**
     * Plays segment moveIndex of the path, or, once all segments are done, logs the state and
     * notifies the host.
     */
    private void moveThroughPath(int playerId, String[] paths, int moveIndex, boolean fasterMove) {
        if (moveIndex < paths.length) {
            // Lost counts per player before this segment, computed as 16 minus the pieces on
            // board.
            int[] pc = {0, 0};
            for (int i = 0; i < currentState.length; i++) {
                if (currentState[i] > 0) {
                    pc[currentState[i] - 1]++;
                }
            }
            pc[0] = 16 - pc[0];
            pc[1] = 16 - pc[1];
            String[] nodes = paths[moveIndex].split(",");
            try {
                // "from,to" is a plain step with sound 0. "from,captured,to" is a jump with sound
                // 1 that removes the middle piece.
                if (nodes.length == 2) {
                    int from = Integer.parseInt(nodes[0]);
                    int to = Integer.parseInt(nodes[1]);
                    animateMove(playerId, from, to, paths, moveIndex, fasterMove);
                    Util.getInstance().playSound(parent.getActivity(), isSoundOn, 0);
                } else if (nodes.length == 3) {
                    int from = Integer.parseInt(nodes[0]);
                    int to = Integer.parseInt(nodes[2]);
                    animateMove(playerId, from, to, paths, moveIndex, fasterMove);
                    Util.getInstance().playSound(parent.getActivity(), isSoundOn, 1);
                    int remove = Integer.parseInt(nodes[1]);
                    fadeOutAndHideImage(cells[remove], cells[remove].getChildAt(0), fasterMove);
                    // Player 1 jumping "6,7,8" over a player-2 piece, with 14 player-2 pieces on
                    // board, raises pc[1] from 2 to 3 and shows it.
                    pc[currentState[remove] - 1]++;
                    currentState[remove] = 0;
                    setStatus(pc[0], pc[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Records the opponent's lost count: pc[1] for player 1, pc[0] otherwise.
            statusCount = (playerId == 1) ? pc[1] : pc[0];
        } else {
            // Only a finished path is logged, as one snapshot for the moving player.
            logMoveHandler.addNewMove(currentState, playerId);
            updateUndoRedo();
            parent.onGutiMoved(statusCount);
        }
    }

    /**
     * Starts animating a path of segments separated by ";", such as ";6,7,8;8,13,18".
     */
    public void completeMove(int playerId, String movingPath, boolean isRobot, boolean isMe) {
        // Seeds an empty log with the starting position so the first move can be undone.
        if (logMoveHandler.isEmpty()) logMoveHandler.addNewMove(currentState, parent.getCurrentPlayerId());
        // A leading separator would otherwise give an empty first segment, which matches no format
        // and stops the chain.
        if (!movingPath.isEmpty() && movingPath.startsWith(";")) movingPath = movingPath.substring(1);
        statusCount = 0;
        try {
            String[] paths = movingPath.split(";");
            int moveIndex = 0;
            // Uses fast animation only when both isRobot and isMe are true.
            moveThroughPath(playerId, paths, moveIndex, (isRobot & isMe));
        } catch (Exception e) {
        }
    }

    /**
     * Splits the timer bar by layout weight. With limit 30 and time 10, for example, the
     * count-down part gets weight 10 and the rest 20, a third of the bar.
     */
    public void setCounter(int limit, int time) {
        countDown.setText(time + "");
        LinearLayout.LayoutParams countDownViewloparams = (LinearLayout.LayoutParams) countDownView.getLayoutParams();
        LinearLayout.LayoutParams countUpViewloparams = (LinearLayout.LayoutParams) countUpView.getLayoutParams();
        countDownViewloparams.weight = time;
        countDownView.setLayoutParams(countDownViewloparams);
        countUpViewloparams.weight = limit - time;
        countUpView.setLayoutParams(countUpViewloparams);
    }

    /**
     * Shows each player's lost-piece count as computed by the caller.
     */
    public void setStatus(int p1, int p2) {
        p1c.setText(p1 + "");
        p2c.setText(p2 + "");
    }

    /**
     * The 37 cells as comma-separated values, e.g. "1,0,2,...".
     */
    public String getCurrentState() {
        // Writes the values in point order with commas between them and none at the end.
        StringBuilder state = new StringBuilder();
        for (int i = 0; i < currentState.length; i++) {
            state.append(i == 0 ? "" : ",").append(currentState[i]);
        }
        return state.toString();
    }
}
