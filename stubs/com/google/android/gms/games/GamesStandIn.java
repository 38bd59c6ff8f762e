// Stand-in for Google Play Games services (not the real library): the one in-memory games service of
// this process, shared by every client. Tests set the device account, act as the games inbox and
// read the state here; the Google-named classes call the rest.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class GamesStandIn {
    /**
     * Every result this stub delivers, whether a match, a score or a match list, carries this OK
     * status; the real service can also answer with error codes, such as network failures.
     */
    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);

    private static final class Account {
        final Player player;
        boolean signedIn = true;

        Account(String id, String name) {
            player = new Player(id, name);
        }
    }

    /** players in joining order; player i has participant id "p_" + (i + 1). */
    private static final class Match {
        final String id;
        final ArrayList<String> players = new ArrayList<>();
        final Set<String> invited = new HashSet<>(), dismissed = new HashSet<>(), finished = new HashSet<>();
        byte[] data;
        int status = TurnBasedMatch.MATCH_STATUS_ACTIVE, slots;
        String turn;
        ParticipantResult[] results;

        Match(String id) {
            this.id = id;
        }
    }

    private static final class MatchResult implements InitiateMatchResult, UpdateMatchResult {
        private final TurnBasedMatch match;

        MatchResult(TurnBasedMatch match) {
            this.match = match;
        }

        @Override
        public Status getStatus() {
            return OK;
        }

        @Override
        public TurnBasedMatch getMatch() {
            return match;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<GoogleApiClient, String> clients = new WeakHashMap<>();
    private static final Map<String, Match> matches = new LinkedHashMap<>();
    private static final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> turnListeners = new HashMap<>();
    private static final Map<GoogleApiClient, OnInvitationReceivedListener> invitationListeners = new HashMap<>();
    private static final Map<String, Long> scores = new HashMap<>();
    private static final Map<String, Set<String>> unlocked = new HashMap<>();
    private static Account device;
    private static int matchCount;

    private GamesStandIn() {
    }

    /* For tests and the app's start */

    /** Signs the account in on this device; clients built from now on belong to it. */
    public static void signIn(String playerId, String displayName) {
        device = new Account(playerId, displayName);
        accounts.put(playerId, device);
    }

    public static void reset() {
        accounts.clear();
        clients.clear();
        matches.clear();
        turnListeners.clear();
        invitationListeners.clear();
        scores.clear();
        unlocked.clear();
        device = null;
        matchCount = 0;
    }

    /** What the games inbox hands back when the player picks the match; an invited player joins it. */
    public static Intent inboxResult(String playerId, String matchId) {
        matches.get(matchId).invited.remove(playerId);
        return new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, match(matchId, playerId));
    }

    /** The match as the player sees it now. */
    public static TurnBasedMatch match(String matchId, String playerId) {
        return view(matches.get(matchId), playerId);
    }

    /** Ids of the matches the player takes part in or is invited to, oldest first. */
    public static List<String> matchIds(String playerId) {
        List<String> ids = new ArrayList<>();
        for (Match m : matches.values()) {
            if (m.players.contains(playerId)) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    /** The player's best score, or null. */
    public static Long score(String playerId, String leaderboardId) {
        return scores.get(playerId + "/" + leaderboardId);
    }

    public static Set<String> achievements(String playerId) {
        Set<String> ids = unlocked.get(playerId);
        return ids == null ? Collections.<String>emptySet() : ids;
    }

    /* For the client classes */

    public static void bind(GoogleApiClient client) {
        if (device != null) {
            clients.put(client, device.player.getPlayerId());
        }
    }

    public static boolean signedIn(GoogleApiClient client) {
        Account a = accounts.get(clients.get(client));
        return a != null && a.signedIn;
    }

    /** The sign-in screen: signs the client's account in again (a client with none stays out). */
    public static void resolve(GoogleApiClient client) {
        Account a = accounts.get(clients.get(client));
        if (a != null) {
            a.signedIn = true;
        }
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        account(client).signedIn = false;
        return later(OK);
    }

    public static Player player(GoogleApiClient client) {
        return account(client).player;
    }

    public static Intent intent(GoogleApiClient client, String action) {
        account(client);
        return new Intent(action);
    }

    public static void unlock(GoogleApiClient client, String achievementId) {
        unlocked.computeIfAbsent(id(client), k -> new HashSet<>()).add(achievementId);
    }

    public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        scores.merge(id(client) + "/" + leaderboardId, score, Math::max);
    }

    public static PendingResult<LoadPlayerScoreResult> loadScore(GoogleApiClient client, String leaderboardId) {
        return whenConnected(client, () -> loadScoreNow(client, leaderboardId));
    }

    private static LoadPlayerScoreResult loadScoreNow(GoogleApiClient client, String leaderboardId) {
        Long s = score(id(client), leaderboardId);
        final LeaderboardScore score = s == null ? null : new LeaderboardScore(s);
        return new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return OK;
            }

            @Override
            public LeaderboardScore getScore() {
                return score;
            }
        };
    }

    public static void listen(GoogleApiClient client, OnInvitationReceivedListener listener) {
        account(client);
        invitationListeners.put(client, listener);
    }

    public static void listen(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        account(client);
        turnListeners.put(client, listener);
    }

    /** With no invitees and auto-match criteria, joins another player's waiting auto-match if there is one. */
    public static PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, List<String> invitees,
            Bundle criteria) {
        String me = id(client);
        int slots = criteria == null ? 0 : criteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
        if (invitees.isEmpty() && slots > 0) {
            for (Match m : matches.values()) {
                if (m.status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && !m.players.contains(me)) {
                    m.players.add(me);
                    m.slots--;
                    m.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
                    m.turn = participantId(m, me);
                    return later(new MatchResult(view(m, me)));
                }
            }
        }
        Match m = new Match("match_" + ++matchCount);
        matches.put(m.id, m);
        m.players.add(me);
        m.players.addAll(invitees);
        m.invited.addAll(invitees);
        m.slots = slots;
        m.turn = participantId(m, me);
        return later(new MatchResult(view(m, me)));
    }

    /** Without a next participant and with a free slot, the match waits for an auto-match partner. */
    public static PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] data,
            String nextParticipantId) {
        String me = id(client);
        Match m = matches.get(matchId);
        m.data = data;
        m.turn = nextParticipantId;
        if (nextParticipantId == null) {
            if (m.slots > 0) {
                m.status = TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING;
            }
        }
        else {
            push(m, m.players.get(Integer.parseInt(nextParticipantId.substring(2)) - 1), me);
        }
        return later(new MatchResult(view(m, me)));
    }

    /** The first finisher completes the match; the others see it as their turn until they finish too. */
    public static PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] data,
            ParticipantResult[] results) {
        String me = id(client);
        Match m = matches.get(matchId);
        m.data = data;
        m.results = results;
        m.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
        m.turn = null;
        m.finished.add(me);
        for (String p : m.players) {
            if (!m.invited.contains(p)) {
                push(m, p, me);
            }
        }
        return later(new MatchResult(view(m, me)));
    }

    public static void dismissMatch(GoogleApiClient client, String matchId) {
        matches.get(matchId).dismissed.add(id(client));
    }

    /** Counts the caller's unfinished, undismissed matches by turn status (only the statuses asked for). */
    public static PendingResult<LoadMatchesResult> loadMatches(GoogleApiClient client, int[] turnStatuses) {
        return whenConnected(client, () -> loadMatchesNow(client, turnStatuses));
    }

    private static LoadMatchesResult loadMatchesNow(GoogleApiClient client, int[] turnStatuses) {
        String me = id(client);
        int[] counts = new int[4];
        for (Match m : matches.values()) {
            if (m.players.contains(me) && !m.dismissed.contains(me) && m.status != TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                counts[turnStatus(m, me)]++;
            }
        }
        final LoadMatchesResponse response = new LoadMatchesResponse(
                new InvitationBuffer(pick(turnStatuses, counts, TurnBasedMatch.MATCH_TURN_STATUS_INVITED)),
                new TurnBasedMatchBuffer(pick(turnStatuses, counts, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)),
                new TurnBasedMatchBuffer(pick(turnStatuses, counts, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN)));
        return new LoadMatchesResult() {
            @Override
            public Status getStatus() {
                return OK;
            }

            @Override
            public LoadMatchesResponse getMatches() {
                return response;
            }
        };
    }

    /* Internals */

    private static Account account(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return accounts.get(clients.get(client));
    }

    private static String id(GoogleApiClient client) {
        return account(client).player.getPlayerId();
    }

    private static <R extends Result> PendingResult<R> later(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<R> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }

    private static <R extends Result> PendingResult<R> whenConnected(GoogleApiClient client, Supplier<R> result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<R> callback) {
                client.enqueue(() -> new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result.get())));
            }
        };
    }

    private static int pick(int[] wanted, int[] counts, int turnStatus) {
        for (int s : wanted) {
            if (s == turnStatus) {
                return counts[s];
            }
        }
        return 0;
    }

    private static String participantId(Match m, String playerId) {
        return "p_" + (m.players.indexOf(playerId) + 1);
    }

    private static Participant participant(Match m, String playerId) {
        Account a = accounts.get(playerId);
        return new Participant(participantId(m, playerId), a != null ? a.player : new Player(playerId, playerId));
    }

    private static int turnStatus(Match m, String playerId) {
        if (m.status == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
            return m.finished.contains(playerId) ? TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE
                    : TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
        }
        if (m.invited.contains(playerId)) {
            return TurnBasedMatch.MATCH_TURN_STATUS_INVITED;
        }
        return participantId(m, playerId).equals(m.turn) ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN
                : TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
    }

    private static TurnBasedMatch view(Match m, String playerId) {
        ArrayList<Participant> participants = new ArrayList<>();
        for (String p : m.players) {
            participants.add(participant(m, p));
        }
        return new TurnBasedMatch(m.id, playerId, m.data, m.status, turnStatus(m, playerId), m.slots, participants);
    }

    /**
     * Tells the player's connected clients about the match: an invitation while they are only
     * invited, else the match as they see it. Not the sender, nor a player who dismissed it.
     * Posted twice, so the sender's own result (posted when it sets its callback) comes first, as
     * over a network.
     */
    private static void push(Match m, String playerId, String from) {
        if (playerId.equals(from) || m.dismissed.contains(playerId)) {
            return;
        }
        final boolean invited = m.invited.contains(playerId);
        final Invitation invitation = new Invitation(participant(m, from), m.id);
        final TurnBasedMatch match = view(m, playerId);
        Handler main = new Handler(Looper.getMainLooper());
        for (GoogleApiClient c : clients.keySet()) {
            if (!playerId.equals(clients.get(c)) || !c.isConnected()) {
                continue;
            }
            final OnInvitationReceivedListener il = invitationListeners.get(c);
            final OnTurnBasedMatchUpdateReceivedListener tl = turnListeners.get(c);
            if (invited && il != null) {
                main.post(() -> main.post(() -> il.onInvitationReceived(invitation)));
            }
            else if (!invited && tl != null) {
                main.post(() -> main.post(() -> tl.onTurnBasedMatchReceived(match)));
            }
        }
    }
}
