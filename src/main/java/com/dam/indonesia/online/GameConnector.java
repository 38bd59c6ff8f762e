/*
 * Wraps one GoogleApiClient whose connection callbacks come back to this object. Once connected,
 * it makes the parent screen the listener for invitations and match updates, saves the player id
 * and registers it with the backend, and refreshes the saved games badge. A failed connection
 * opens the sign-in screen only on the first failure or after mSignInClicked was set. The result
 * returns to the parent with RC_SIGN_IN. Both match-creation paths end in createMatch, which hands
 * the new match to the parent. It then either opens the handshake or answers an invitation,
 * depending on whether the match already carries data.
 */
package com.dam.indonesia.online;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.alrorex.helper.Config;
import com.alrorex.helper.RequestCallBackListener;
import com.alrorex.helper.Util;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Play Games client of the online screen: sign-in, match creation and the count of saved
 * games.
 */
public class GameConnector implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code that the parent's onActivityResult matches to recognise the sign-in result.
     */
    protected static final int RC_SIGN_IN = 9001;

    /**
     * Only read and cleared here. When true, the next failed connection opens the sign-in screen.
     */
    protected boolean mSignInClicked = false;
    /**
     * While true, onConnectionFailed returns at once, so a second resolution screen is not stacked
     * on the first. Within this class it is only cleared when launching the resolution fails.
     */
    protected boolean mResolvingConnectionFailure = false;
    // The sign-in screen is offered by itself once, on the first failed connection.
    private boolean mAutoStartSignInFlow = true;

    private PlayOnlineActivity parent;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Replaced by each load in updateSavedGamesInfo, and shifted by getSavedGamesCount between
     * loads.
     */
    private int savedGamesCount = 0;

    public GameConnector(PlayOnlineActivity parent) {
        this.parent = parent;
        // This object is passed as both the connection callbacks and the failure listener, so
        // every connect outcome lands in the methods below.
        mGoogleApiClient = new GoogleApiClient.Builder(parent, this, this).build();
    }

    protected GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Both listeners need a connected client, which is why they are registered here rather
        // than in the constructor.
        Games.Invitations.registerInvitationListener(mGoogleApiClient, parent);
        Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, parent);

        // The home screen and the push messages read the player's id.
        Config.PLAYER_ID = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        Util.getInstance().setKeyValue(parent, 0, "PLAYER_ID", Config.PLAYER_ID);

        // The backend answers player_token and player_names for this player from now on.
        String token = Util.getInstance().getValueByKey(parent, "TOKEN");
        // The stored push token goes along with the id and display name. It is sent as an empty
        // string when none has been stored yet. No callback is given, so the reply is not read.
        Util.getInstance().httpRequest(new String[] {"action", "playerid", "name", "token"},
                new String[] {"register_player", Config.PLAYER_ID,
                        Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName(),
                        token == null ? "" : token}, null, "REGISTER_PLAYER");

        updateSavedGamesInfo();
        parent.setViewVisibility();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reconnected at once, and onConnected or onConnectionFailed
        // then runs again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (mResolvingConnectionFailure) {
            return;
        }
        // Both triggers are cleared before the launch, so later failures need a new sign-in click
        // to show the screen again.
        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            try {
                // The answer comes back to PlayOnlineActivity.onActivityResult with RC_SIGN_IN.
                result.startResolutionForResult(parent, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution cannot be launched, the guard is cleared and a plain reconnect
                // is tried instead.
                mResolvingConnectionFailure = false;
                mGoogleApiClient.connect();
            }
        }
        // Runs on every failure, whether or not a resolution was started, so the screen can show
        // its signed-out state.
        parent.setViewVisibility();
    }

    protected void createAutoMatch() {
        // Criteria (1, 1, 0) ask for exactly one auto-matched opponent and give an exclusive bit
        // mask of 0.
        createMatch(TurnBasedMatchConfig.builder()
                .setAutoMatchCriteria(TurnBasedMatchConfig.createAutoMatchCriteria(1, 1, 0)).build());
    }

    /**
     * Creates the match the select-opponents screen asked for: its invitees, and auto-match
     * players if any were asked for.
     */
    protected void initiateGame(Intent data) {
        ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

        TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder().addInvitedPlayers(invitees);
        // Auto-match criteria are only added when the screen asked for at least one such player.
        // For example, min 0 gives a match made only of invitees, while min 1 and max 1 adds one
        // random opponent.
        if (minAutoMatchPlayers > 0) {
            builder.setAutoMatchCriteria(
                    TurnBasedMatchConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0));
        }
        createMatch(builder.build());
    }

    private void createMatch(TurnBasedMatchConfig config) {
        Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, config).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                        TurnBasedMatch match = result.getMatch();
                        // When the parent's status check rejects the result, the match is dropped
                        // here without being shown.
                        if (!parent.checkStatusCode(match, result.getStatus().getStatusCode())) {
                            return;
                        }
                        parent.setMatch(match, 0);
                        if (match.getData() == null) {
                            // A new match: this side opens the handshake.
                            parent.takeTurn("Send invitation");
                        } else {
                            // An auto-match joined: answer the waiting player's invitation.
                            parent.updateMatch();
                        }
                    }
                });
    }

    /**
     * The saved games count shown in the badge, changed by the given number.
     */
    protected int getSavedGamesCount(int change) {
        // The count never goes below zero. For example, 0 with a change of -1 stays 0, and 2 with
        // +1 becomes 3.
        savedGamesCount = Math.max(0, savedGamesCount + change);
        return savedGamesCount;
    }

    /**
     * Counts the invitations and the matches waiting for either player, and shows the count.
     */
    protected void updateSavedGamesInfo() {
        // Invitations are loaded along with the matches on either player's turn, so the badge
        // counts them too.
        Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, new int[] {
                TurnBasedMatch.MATCH_TURN_STATUS_INVITED, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
                TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN}).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
                        LoadMatchesResponse matches = result.getMatches();
                        // For example, 1 invitation, 2 matches on my turn and 0 on theirs give a
                        // badge of 3.
                        savedGamesCount = matches.getInvitations().getCount()
                                + matches.getMyTurnMatches().getCount()
                                + matches.getTheirTurnMatches().getCount();
                        parent.updateSavedGameInfo(savedGamesCount);
                    }
                });
    }

    /**
     * Fills the opponent from the match: participant id, player id and name, then the push token
     * from the backend.
     */
    protected void getOtherPlayerInfo(TurnBasedMatch match) {
        // The opponent object is held in a final local so the asynchronous token callback fills
        // the same instance.
        final PlayerInfo opponent = parent.opponent;
        String myId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        for (String participantId : match.getParticipantIds()) {
            Participant participant = match.getParticipant(participantId);
            // Skips this player and any participant with no Player attached, such as an auto-match
            // slot that is still empty.
            if (participant.getPlayer() == null || participant.getPlayer().getPlayerId().equals(myId)) {
                continue;
            }
            // With more than one other participant, each one overwrites these fields in turn, so
            // the last one visited remains, and each sends its own token request.
            opponent.PARTICIPANT_ID = participantId;
            opponent.GOOGLE_PLAYER_ID = participant.getPlayer().getPlayerId();
            opponent.USER_ID = participant.getDisplayName();
            // The token arrives later through the callback, so opponent.TOKEN can still be null
            // right after this method returns.
            Util.getInstance().httpRequest(new String[] {"action", "opponentid"},
                    new String[] {"player_token", opponent.GOOGLE_PLAYER_ID}, new RequestCallBackListener() {
                        @Override
                        public void onRequestCallBack(String callBackType, JSONObject response) {
                            try {
                                // A reply without "token" throws here, and TOKEN keeps its
                                // previous value.
                                opponent.TOKEN = response.getString("token");
                            } catch (Exception e) {
                            }
                        }
                    }, "OPPONENT_TOKEN");
        }
    }
}
