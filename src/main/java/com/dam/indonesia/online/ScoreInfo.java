/*
 * Keeps a player's running total for a single leaderboard by combining the Google Play Games
 * leaderboard score, a locally saved "ACHIEVEMENT-POINT" value and the current game's points. The
 * constructor starts an asynchronous score load. updateAchievement then adds points, submits the
 * score, updates the won/played record and unlocks achievements by cumulative thresholds. Both
 * paths save before calling parent.updateStats.
 */
package com.dam.indonesia.online;

import com.dam.indonesia.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.alrorex.helper.Util;

public class ScoreInfo {

	private PlayOnlineActivity parent;

	/**
	 * Stays zero until the load callback succeeds or updateAchievement runs.
	 */
	private long myScore;

	private String TAG = "@ScoreInfo";

	public ScoreInfo(PlayOnlineActivity parent) {
		this.parent = parent;
		loadScoreOfLeaderBoard();
	}

	private void loadScoreOfLeaderBoard() {
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
				parent.getApiClient(),
				parent.getString(R.string.leaderboard_id), 2, 0)
				.setResultCallback(
						new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
							@Override
							public void onResult(
									Leaderboards.LoadPlayerScoreResult scoreResult) {
								// On a failed load nothing is stored and myScore keeps its value.
								if (isScoreResultValid(scoreResult)) {
									myScore = scoreResult.getScore()
											.getRawScore();
									String val = Util.getInstance().getValueByKey(
											parent,
											"ACHIEVEMENT-POINT");
									long point = 0;
									if (val != null) {
										point = Long.parseLong(val);
									}
									// Takes the larger of the online and local totals, so a lower
									// leaderboard score never lowers saved progress.
									if(myScore < point){
										myScore = point;
									}
									myScore += parent.getGamePoints();
									Util.getInstance().setKeyValue(parent, 0, 
											"ACHIEVEMENT-POINT", myScore+"");
									parent.updateStats();
								}
							}
						});
	}

	private boolean isScoreResultValid(
			final Leaderboards.LoadPlayerScoreResult scoreResult) {
		// Valid only when the result is non-null, has STATUS_OK and carries a score.
		return scoreResult != null
				&& GamesStatusCodes.STATUS_OK == scoreResult.getStatus()
						.getStatusCode() && scoreResult.getScore() != null;
	}

	protected long getMyScore() {
		return myScore;
	}

	protected void updateAchievement(boolean isWon){
		try{
			String val = Util.getInstance().getValueByKey(
					parent,
					"ACHIEVEMENT-POINT");
			long point = 0;
			if (val != null) {
				point = Long.parseLong(val);
			}

			if(myScore < point){
				myScore = point;
			}

			myScore += parent.getGamePoints();
			Util.getInstance().setKeyValue(parent, 0, 
					"ACHIEVEMENT-POINT", myScore+"");

			Games.Leaderboards.submitScore(parent.getApiClient(),
					parent.getString(R.string.leaderboard_id), myScore);

			//Update stats, checkout if player won or loses
			String stats = Util.getInstance().getValueByKey( parent, "ONLINE-STATS"); 
			// The stored record has the form "won,played" and starts at 0,0 when absent.
			int played = 0;
			int won = 0;
			if(stats!=null){
				String[] pp = stats.split(",");
				won = Integer.parseInt(pp[0]);
				played = Integer.parseInt(pp[1]);
			}

			if(isWon){
				won++;
			}
			played++;

			Util.getInstance().setKeyValue(parent, 0, 
					"ONLINE-STATS", won+","+played);

			parent.updateStats();

			int list[] = new int[]{
					25, 
					25,
					50,
					100,
					100,
					150,
					150,
					200,
					200,};

			String idList[] = new String[]{
					"CgkI9NvurfAEEAIQAQ", 
					"CgkI9NvurfAEEAIQAg", 
					"CgkI9NvurfAEEAIQAw",
					"CgkI9NvurfAEEAIQBA", 
					"CgkI9NvurfAEEAIQBQ", 
					"CgkI9NvurfAEEAIQBg", 
					"CgkI9NvurfAEEAIQBw", 
					"CgkI9NvurfAEEAIQCA", 
					"CgkI9NvurfAEEAIQCQ", 
			};

			int tmpPoint = 0;

			// Thresholds accumulate to 25, 50, 100, 200 and so on; with myScore 120, the first
			// three achievements unlock and the loop stops at 200.
			for(int x=0; x < list.length; x++){
				tmpPoint += list[x];
				if(myScore < tmpPoint){
					break;
				}else{
					Games.Achievements.unlock( parent.getApiClient(), idList[x]);
				}
			}		

		}catch(Exception e){
			// Any exception, such as a malformed stored number, skips every remaining step.
			e.printStackTrace();
		}
	}
}
