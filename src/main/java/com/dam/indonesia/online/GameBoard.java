/*
 * Draws and animates a 37-point board for a two-player capture game on an Android screen, and
 * records in currentState which player holds each point. The host first calls initCells to bind
 * the 37 cell layouts and the status views, then drawCourt to paint the 20 board lines into a
 * bitmap and work out each point's screen position. A move arrives through completeMove as a
 * ';'-separated path. moveThroughPath, animateMove, animateLine and replaceGuti then hand control
 * to one another, partly through Handler callbacks, one segment at a time, and the host's
 * onGutiMoved fires after the last segment.
 */
package com.dam.indonesia.online;

import android.app.Activity;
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
import com.alrorex.helper.Util;

public class GameBoard{	
	/**
	 * The game the board is drawn for: the online GameBoardHandler or the Bluetooth SholoGutiBluetooth.
	 */
	public interface Host {
		/**
		 * Supplies the Activity used for display size, views, resources, stored preferences and
		 * sounds.
		 */
		Activity getParent();
		/**
		 * Called once, after the last path segment has been animated; killCount is the number of
		 * the opponent's 16 pieces that are no longer on the board.
		 */
		void onGutiMoved(int playerId, int killCount);
	}

	private Canvas canvas;
	private Paint paint;
	private ImageView drawingImageView;
	/**
	 * Twenty segments, each stored as {x1, y1, x2, y2} in bitmap pixels.
	 */
	private      double[][] lines;
	/**
	 * One entry per point: 0 for empty, 1 or 2 for the player whose piece is there;
	 * moveThroughPath uses value-1 as an array index.
	 */
	public       int [] currentState;
	/**
	 * Animation state shared between animateMove, which sets it, and the repeated animateLine
	 * calls, which advance it.
	 */
	private      int fromX,fromY,toX,toY,currentStep;
	private      float incrementX,incrementY;
	private 	 int animationStep=5;
	private      Bitmap fireIcon;
	/**
	 * A no-argument Handler is bound to the Looper of the thread that builds the board, so
	 * animation frames run on that thread.
	 */
	private      Handler mHandler = new Handler();
	private 	 double dWidth,dHeight;
	private      Host host;
	private      LinearLayout[] cells;
	private      int statusCount;
	private      boolean isSoundOn=false;
	private      ImageView soundIcon,undoIcon,redoIcon;
	public   GameBoard(Host host){
		this.host=host;
		Display display = host.getParent().getWindowManager().getDefaultDisplay();
      	Point size = new Point();
      	display.getSize(size);
      	int width = size.x;
      	int height = size.y;
      	
      	// The board bitmap covers 80% of the screen width and 95% of its height; for example, a
      	// 1000x1600 screen gives an 800x1520 board.
      	dWidth=width*0.80;
   	    dHeight=height*0.95;
      	
   	    lines=new double[20][4];
   	    cellLoc=new double[37][2];
   		currentState=new int[37];
	}
	
	//***********************************8
	public void initCells(Activity act, LinearLayout[] cells){		
		this.cells=cells;
		cells[0]=(LinearLayout)act.findViewById(R.id.c1_1);
		cells[1]=(LinearLayout)act.findViewById(R.id.c1_7);
		cells[2]=(LinearLayout)act.findViewById(R.id.c1_13);
		cells[3]=(LinearLayout)act.findViewById(R.id.c4_4);
		cells[4]=(LinearLayout)act.findViewById(R.id.c4_7);
		cells[5]=(LinearLayout)act.findViewById(R.id.c4_10);
		cells[6]=(LinearLayout)act.findViewById(R.id.c7_1);
		cells[7]=(LinearLayout)act.findViewById(R.id.c7_4);
		cells[8]=(LinearLayout)act.findViewById(R.id.c7_7);
		cells[9]=(LinearLayout)act.findViewById(R.id.c7_10);
		cells[10]=(LinearLayout)act.findViewById(R.id.c7_13);
		cells[11]=(LinearLayout)act.findViewById(R.id.c10_1);
		cells[12]=(LinearLayout)act.findViewById(R.id.c10_4);
		cells[13]=(LinearLayout)act.findViewById(R.id.c10_7);
		cells[14]=(LinearLayout)act.findViewById(R.id.c10_10);
		cells[15]=(LinearLayout)act.findViewById(R.id.c10_13);
		cells[16]=(LinearLayout)act.findViewById(R.id.c13_1);
		cells[17]=(LinearLayout)act.findViewById(R.id.c13_4);
		cells[18]=(LinearLayout)act.findViewById(R.id.c13_7);
		cells[19]=(LinearLayout)act.findViewById(R.id.c13_10);
		cells[20]=(LinearLayout)act.findViewById(R.id.c13_13);
		cells[21]=(LinearLayout)act.findViewById(R.id.c16_1);
		cells[22]=(LinearLayout)act.findViewById(R.id.c16_4);
		cells[23]=(LinearLayout)act.findViewById(R.id.c16_7);
		cells[24]=(LinearLayout)act.findViewById(R.id.c16_10);
		cells[25]=(LinearLayout)act.findViewById(R.id.c16_13);
		cells[26]=(LinearLayout)act.findViewById(R.id.c19_1);
		cells[27]=(LinearLayout)act.findViewById(R.id.c19_4);
		cells[28]=(LinearLayout)act.findViewById(R.id.c19_7);
		cells[29]=(LinearLayout)act.findViewById(R.id.c19_10);
		cells[30]=(LinearLayout)act.findViewById(R.id.c19_13);
		cells[31]=(LinearLayout)act.findViewById(R.id.c22_4);
		cells[32]=(LinearLayout)act.findViewById(R.id.c22_7);
		cells[33]=(LinearLayout)act.findViewById(R.id.c22_10);
		cells[34]=(LinearLayout)act.findViewById(R.id.c25_1);
		cells[35]=(LinearLayout)act.findViewById(R.id.c25_7);
		cells[36]=(LinearLayout)act.findViewById(R.id.c25_13);
		for (int i=0;i<cells.length;i++){
			try{
				// Each cell's view id is replaced by its index, so a view's id equals its position
				// in cells and currentState; a null entry throws here, the trace is printed and
				// the loop goes on.
				cells[i].setId(i);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		countDown=(TextView)act.findViewById(R.id.countDown);
		countDownView=(LinearLayout)act.findViewById(R.id.countDownView);
		countUpView=(LinearLayout)act.findViewById(R.id.countUpView);
		p1c=(TextView)act.findViewById(R.id.p1c);
		p2c=(TextView)act.findViewById(R.id.p2c);
		
		soundIcon=(ImageView)act.findViewById(R.id.soundIcon);
		String s=Util.getInstance().getValueByKey(act, "SOUND_ON");
		// A missing preference counts as sound on; setSound then stores the value, so the key
		// always exists once initialization has finished.
		setSound(s==null || s.equals("1")?true:false);
		
		act.findViewById(R.id.soundButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This reads the stored flag rather than the field and turns sound on whenever the
				// stored value is anything but "1".
				setSound(!Util.getInstance().getValueByKey(GameBoard.this.host.getParent(), "SOUND_ON").equals("1")?true:false);
			}
		});
		

	}
		
	//*********************************************
	private void setSound(boolean isOn){
		isSoundOn=isOn;
		// The choice is persisted under "SOUND_ON" as "1" or "0" before the icon is swapped.
		Util.getInstance().setKeyValue(host.getParent(),0,"SOUND_ON",isSoundOn?"1":"0");
		if(isOn){
			soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
		}else{
			soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode);
		}
	}
	public boolean isSoundOn(){
		return isSoundOn;
	}
	//----------------------------------
	public void drawCourt(Activity act){
		
		// Create Canvas
        Bitmap b = Bitmap.createBitmap((int)dWidth, (int)dHeight ,Bitmap.Config.ARGB_8888);  
        
        // Every later drawing call draws into this bitmap; highLight, normalizeHighLight and
        // animateLine all need drawCourt to have run first.
        canvas = new Canvas(b);
        
        drawingImageView=(ImageView) act.findViewById(R.id.middle);
        drawingImageView.setImageBitmap(b);
        // Create paint and set style
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
        
	    setLineColor(0);
	 	paint.setStrokeWidth(4f);
      	// Columns are 5.71 units of dWidth/23 apart and rows 5 units of dHeight/43 apart; with an
      	// 800x1520 board, columns fall at x≈1, 200, 398, 597, 795 and rows start at y≈53 and step
      	// by about 176.7.
      	double v_space=dWidth/23;
      	double h_space=dHeight/43;
      	double nx=5;
      	double ny=5.71;
      	double startx=1;
      	double starty=h_space*1.5;
      	double endx=dWidth-1;
      	double endy=starty;
      	
      	//*******row-1
      	Util util=Util.getInstance();
      	cellLoc[0]=new double[] {startx,starty};cellLoc[2]=new double[] {endx,endy};
      	lines[0]=util.getArray(startx, starty, endx, endy);
      	
      	double sx=startx+(v_space*ny);
      	double ex=endx-(v_space*ny);
      	// Row 1 covers only the three middle columns, so its ends are cells 3 and 5.
      	double sy=starty+(h_space*nx);
      	double ey=sy;
      	cellLoc[3]=new double[] {sx,sy};cellLoc[5]=new double[] {ex,ey};
      	lines[1]=util.getArray(sx, sy, ex, ey);
      	
      	for (int k=0;k<5;k++){
      		sy=sy+(h_space*nx);
      		ey=sy;
      		// Full rows 2 to 6 store their left and right ends as cells 6+5k and 10+5k.
      		cellLoc[k*5+6]=new double[] {startx,sy};cellLoc[k*5+10]=new double[] {endx,ey};
      		lines[k+2]=util.getArray(startx, sy, endx, ey);
      	}
      	sy=sy+(h_space*nx);
      	ey=sy;
      	cellLoc[31]=new double[] {sx,sy};cellLoc[33]=new double[] {ex,ey};
      	lines[7]=util.getArray(sx, sy, ex, ey);
      	
      	sy=sy+(h_space*nx);
      	ey=sy;
      	cellLoc[34]=new double[] {startx,sy};cellLoc[36]=new double[] {endx,ey};
      	lines[8]=util.getArray(startx, sy, endx, ey);
      	
      	ex=startx;
      	sx=startx;
      	sy=starty+(h_space*nx*2);
      	ey=starty+(h_space*nx*6);
      	
      	for (int k=0;k<5;k++){
      	  // Cells 6 to 10 get the top of each vertical and cells 26 to 30 its bottom; the fifth
      	  // column's x (≈795 in the example) replaces the endx stored for cell 10 by the row loop.
      	  cellLoc[k+6]=new double[] {sx,sy};cellLoc[k+26]=new double[] {ex,ey};
      	  lines[k+9]=util.getArray(sx, sy, ex, ey);
      	  sx=sx+(v_space*ny);
      	  ex=sx;      	
      	}
      	
      	 sx=startx;
      	 ex=endx;
      	 // The two long diagonals cross the middle square from corner to corner, because sy and ey
      	 // still hold the top and bottom of the verticals.
      	 lines[14]=util.getArray(sx, sy, ex, ey);
      	 lines[15]=util.getArray(sx, ey, ex, sy);
      	 
      	 sy=starty;
      	 ey=starty+(h_space*nx*4);
      	 
      	 // The outer diagonals run over 4 row gaps each: 16 and 17 over the upper half and 18 and
      	 // 19 over the lower half, so both pairs cross on the center column.
      	 lines[16]=util.getArray(sx, sy, ex, ey);
      	 lines[17]=util.getArray(sx, ey, ex, sy);
      	 
      	 sy=ey;
      	 ey=ey+(h_space*nx*4);
      	 
      	 lines[18]=util.getArray(sx, sy, ex, ey);
      	 lines[19]=util.getArray(sx, ey, ex, sy);
      	 
      	sy=starty;    	
      	ex=startx+(v_space*ny*2);
      	sx=ex;
      	
      	// middle vertical line spans the whole board height
      	cellLoc[1]=new double[] {sx,sy};cellLoc[35]=new double[] {ex,ey};
      	lines[11]=util.getArray(sx, ey, ex, sy);
      	
      	
      	for (int i=0;i<lines.length;i++){
      	  canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);			  
      	}
      	// Inner points lie where a column meets a row, so each takes its x from one stored cell
      	// and its y from another; cell 13, for example, takes the center x of cell 1 and the row y
      	// of cell 11.
      	cellLoc[4]=new double[] {cellLoc[1][0],cellLoc[3][1]};
      	cellLoc[12]=new double[] {cellLoc[7][0],cellLoc[11][1]};
      	cellLoc[13]=new double[] {cellLoc[1][0],cellLoc[11][1]};
      	cellLoc[14]=new double[] {cellLoc[9][0],cellLoc[11][1]};
      	cellLoc[17]=new double[] {cellLoc[7][0],cellLoc[16][1]};
      	cellLoc[18]=new double[] {cellLoc[1][0],cellLoc[16][1]};
      	cellLoc[19]=new double[] {cellLoc[9][0],cellLoc[16][1]};
      	cellLoc[22]=new double[] {cellLoc[7][0],cellLoc[21][1]};
      	cellLoc[23]=new double[] {cellLoc[1][0],cellLoc[21][1]};
      	cellLoc[24]=new double[] {cellLoc[9][0],cellLoc[21][1]};
      	cellLoc[32]=new double[] {cellLoc[1][0],cellLoc[31][1]};
      	
      	
	}

	private double[][] cellLoc;
	private LinearLayout countDownView,countUpView;
	
	private void setLineColor(int type){
		switch (type){
		// Type 0 is the normal brown line color and type 1 the highlight yellow; other values
		// leave the paint color as it is.
		case 0  	:paint.setColor(Color.rgb(100, 60, 40));break;	
		case 1  	:paint.setColor(Color.rgb(247,220,111));break;
		case 2  	:paint.setColor(Color.rgb(40, 180, 99));break;
		}		
	}
	
	public void highLight (int selected){
		setLineColor(1);
		// Only the lines that pass through the selected point are redrawn over the existing
		// bitmap, in the highlight color.
		for (int k=0;k<crossLines[selected].length;k++){
			int i=crossLines[selected][k];
			if (i==-1) continue;
			canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);			  
		}
		drawingImageView.invalidate();
	}
	
	private int[][] crossLines = {{0,16},{0,11},{0,17},
			                      {1,16},{1,11},{1,17},
			                      {2,9,14},{2,10},{2,11,16,17},{2,12},{2,13,15},
			                      {3,9},{3,10,14,17},{3,11},{3,12,15,16},{3,13},
			                      {4,9,17,18},{4,10},{4,11,14,15},{4,12},{4,13,16,19},
			                      {5,9},{5,10,15,18},{5,11},{5,12,14,19},{5,13},
			                      {6,9,15},{6,10},{6,11,18,19},{6,12},{6,13,14},
			                      {7,19},{7,11},{7,18},
			                      {8,19},{8,11},{8,18}};
			
	public void normalizeHighLight (int selected){
		setLineColor(0);
		for (int k=0;k<crossLines[selected].length;k++){
			int i=crossLines[selected][k];
			if (i==-1) continue;
			canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);			  
		}
		
		boolean isUpdate=false;
	    // invalidate is repeated until it returns without throwing.
	    while(!isUpdate){
			try{
			  drawingImageView.invalidate();
			  isUpdate=true;  
			}catch(Exception e){	
			}
		}    	
	}
	
	//*******************************************************
	
	private TextView countDown;
	
	private void fadeOutAndHideImage(final LinearLayout parent, final View v, boolean fasterMove) {
        try{
	        Animation fadeOut = new AlphaAnimation(1, 0);
	        fadeOut.setInterpolator(new AccelerateInterpolator());
	        fadeOut.setDuration(fasterMove?100:1000);
	        fadeOut.setAnimationListener(new Animation.AnimationListener() {
	            // The piece view is detached from its cell only when the fade ends, 100 ms for
	            // fast moves and 1000 ms otherwise.
	            public void onAnimationEnd(Animation animation) {parent.removeView(v);}
	
	            public void onAnimationRepeat(Animation animation) {}
	
	            public void onAnimationStart(Animation animation) {}
	        });
	        ImageView img = (ImageView) v;
	        img.startAnimation(fadeOut);
        }catch(Exception e){e.printStackTrace();}
    }

	//-----------------------------------------------	
	private void animateLine(final int playerId, final View oldView,final int to, final String[] paths, final int moveIndex, final boolean fasterMove){
		// Create Canvas
        Bitmap b = Bitmap.createBitmap((int)dWidth, (int)dHeight ,Bitmap.Config.ARGB_8888);  
        // Each frame starts on a new bitmap and redraws every line with the current paint, so any
        // highlight drawn earlier is lost.
        canvas = new Canvas(b);
        drawingImageView=(ImageView) host.getParent().findViewById(R.id.middle);
        drawingImageView.setImageBitmap(b);      	
      	for (int i=0;i<lines.length;i++){
    	  canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);        	  			  
    	}
      	if (currentStep<animationStep){
        	// The fields are ints, so the compound assignment truncates the float increment, and
        	// the icon travels in whole-pixel steps.
        	fromX+=incrementX;
        	fromY+=incrementY;
        	canvas.drawLine(fromX, fromY, toX,toY, paint);
        	canvas.drawBitmap(fireIcon, fromX-fireIcon.getWidth()/2, fromY-fireIcon.getHeight()/2, null);
        	drawingImageView.invalidate();
    		mHandler.postDelayed(new Runnable() {
    	         // The frame counter advances only inside the posted callback, so each frame is
    	         // drawn 1 ms (fast) or 5 ms apart until animationStep frames have run.
    	         public void run() {currentStep++;animateLine(playerId,oldView,to,paths, moveIndex,fasterMove);}
    	    }, fasterMove?1:5);
    	}else{
    		replaceGuti(playerId,oldView,to, paths, moveIndex,fasterMove);
    	}
	}
	//----------------------------------
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		 
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
	    
		Bitmap resizedBitmap = Bitmap.createBitmap( bm, 0, 0, width, height, matrix, false);
		// The source bitmap is recycled here, so callers must use only the returned copy.
		bm.recycle();
		return resizedBitmap;
	}
	//-----------------------------------
	private void replaceGuti(final int playerId,final View oldView, final int to,final String[] paths, final int moveIndex, final boolean fasterMove){
		try{
	        // The view detached in animateMove is attached to the destination cell, and only then
	        // does the next segment start; if that throws, the exception is swallowed and no
	        // further segment runs.
	        cells[to].addView(oldView);
	        moveThroughPath(playerId, paths, moveIndex + 1,fasterMove);	    		
    	}catch(Exception e){;}
	}

	private void animateMove(final int playerId, int fromId, int toId,final String [] paths, final int moveIndex, final boolean fasterMove){
		fromX=(int)cellLoc[fromId][0];fromY=(int)cellLoc[fromId][1];
		toX=(int)cellLoc[toId][0];toY=(int)cellLoc[toId][1];
    	
    	if (fasterMove) animationStep=1; else animationStep=3;
    	// The difference is divided as ints before widening; a move from x=1 to x=200 in 3 steps
    	// gives 66 per step and ends at x=199.
    	incrementX=(toX-fromX)/animationStep;
    	incrementY=(toY-fromY)/animationStep;
    	currentStep=0;
		if (playerId==1){
		  fireIcon=BitmapFactory.decodeResource(host.getParent().getResources(),R.drawable.p1_icon);
    	}else{
    	  fireIcon=BitmapFactory.decodeResource(host.getParent().getResources(),R.drawable.p2_icon);
    	}
    	// The icon is scaled to a square one seventh of the board width.
    	fireIcon=getResizedBitmap(fireIcon, (int)dWidth/7,(int)dWidth/7);
		
		final View oldView=cells[fromId].getChildAt(0);
    	cells[fromId].removeAllViews();
    	// The board state changes at once, before any animation frame, so callers reading
    	// currentState see the finished move.
    	currentState[fromId]=0;
    	currentState[toId]=playerId;   	
    	
    	animateLine(playerId,oldView,toId, paths,moveIndex, fasterMove);
	}
	//-----------------------------------
	private void moveThroughPath(final int playerId,final String [] paths, final int moveIndex, final boolean fasterMove) {
    	if (moveIndex < paths.length) {    		
    		int [] pc=new int []{0,0};
    		for (int i=0;i<currentState.length;i++){
    			// Counts the pieces each player has on the board; subtracting from 16 turns the
    			// counts into each player's losses.
    			if (currentState[i]>0) pc[currentState[i]-1]++;    			
    		}
    		pc[0]=16-pc[0];pc[1]=16-pc[1];
    		
    		// A segment "a,b" is a plain move, and "a,b,c" is a jump from a to c that captures the
    		// piece on b; with any other count, no animation starts, so no later segment runs and
    		// onGutiMoved is not called.
    		String [] nodes=paths[moveIndex].split(","); 
    		try{
	    		if (nodes.length==2){
	    			int from=Integer.parseInt(nodes[0]);
	    			int to=Integer.parseInt(nodes[1]);
	    		    animateMove(playerId, from, to, paths, moveIndex, fasterMove);
	    		    Util.getInstance().playSound(host.getParent(),isSoundOn,0);
	    		}else if(nodes.length==3){
	    			int from=Integer.parseInt(nodes[0]);
	    			int to=Integer.parseInt(nodes[2]);
	    		    animateMove(playerId, from, to, paths, moveIndex, fasterMove);
	    		    Util.getInstance().playSound(host.getParent(),isSoundOn,1);
	    		    
	    		    int remove=Integer.parseInt(nodes[1]);
	    		    fadeOutAndHideImage(cells[remove], (ImageView)cells[remove].getChildAt(0),fasterMove);
	    		    // The captured piece is added to its owner's losses before its cell is
	    		    // cleared, because the count above was taken while it was still on the board.
	    		    pc[currentState[remove]-1]++;
	    		    currentState[remove]=0;
	    		    setStatus(pc[0],pc[1]);
	    		}
    		}catch(Exception e){e.printStackTrace();}
    		// Stores the opponent's total losses so far, so the value passed to onGutiMoved
    		// reflects every capture made up to the last segment.
    		statusCount= playerId==1?pc[1]:pc[0];
    	}else{
    		host.onGutiMoved(playerId,statusCount);
    	}
    }
	public void completeMove(final int playerId,String movingPath,final boolean isMe){
		// Strips a single leading separator so that split does not yield an empty first segment.
		if (!movingPath.isEmpty() && movingPath.startsWith(";")){
			movingPath=movingPath.substring(1);
		}
		statusCount=0;		
		try {
			String[] paths = movingPath.split(";");
			
	        int moveIndex=0;
	        // isMe is passed as fasterMove, so the local player's moves use one animation frame
	        // and the short fade.
	        moveThroughPath(playerId,paths, moveIndex,isMe);
			
		} catch(Exception e){}
	}
	
	//-----------------------------------countDown
	public void setCounter(int c){
		countDown.setText(""+c);

	    LinearLayout.LayoutParams countDownViewloparams = (LinearLayout.LayoutParams) countDownView.getLayoutParams();
	    LinearLayout.LayoutParams countUpViewloparams = (LinearLayout.LayoutParams) countUpView.getLayoutParams();
	    
	    // The two weights always add up to 60, so the count-down bar takes c/60 of the space; for
	    // example, c=15 gives a 15:45 split, and values outside 0 to 60 make one weight negative.
	    countDownViewloparams.weight=c;
	    countDownView.setLayoutParams(countDownViewloparams);

	    countUpViewloparams.weight=60-c;
	    countUpView.setLayoutParams(countUpViewloparams);

	} 
	
	//----------------------------------status
	private TextView p1c,p2c;
	
	public void setStatus(int p1,int p2){
		p1c.setText(""+p1);p2c.setText(""+p2);
	}
	
	//-------------------------------------
	public String getCurrentState(){
		String  state="";
		for (int i=0;i<currentState.length;i++){
			state+=","+currentState[i];
		}
		// Every value gets a leading comma, and substring(1) removes the first one; because the
		// array always has 37 entries, the result is never empty.
		return state.substring(1);
	}
}
