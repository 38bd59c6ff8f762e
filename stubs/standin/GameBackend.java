// Stand-in for the game's web backend (index.php): an in-memory HTTP server on 127.0.0.1, not the real server.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameBackend {
    private static final Map<String, String[]> PARAMS = Map.of(
            "versioncheck", new String[] {"version", "app_id"},
            "register_player", new String[] {"playerid", "name", "token"},
            "player_token", new String[] {"opponentid"},
            "player_names", new String[] {"ids"},
            "update_game_stats", new String[] {"match_id", "playerid", "match_type"});

    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, String[]> players = new HashMap<>(); // id -> {name, token}
    private final Set<String> autoMatches = new HashSet<>();
    private int latestVersion;
    private String updateMessage, updateUri;

    private GameBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/index.php", this::handle);
        server.start();
    }

    public static GameBackend start() {
        try {
            return new GameBackend();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setLatestVersion(int version, String message, String uri) {
        latestVersion = version;
        updateMessage = message;
        updateUri = uri;
    }

    public synchronized void registerPlayer(String id, String name, String token) {
        players.put(id, new String[] {name, token});
    }

    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        try {
            body = answer(params);
        } catch (RuntimeException e) {
            body = failure("bad parameter: " + e.getMessage());
        }
        reply(ex, 200, "application/json; charset=UTF-8", body);
    }

    private synchronized String answer(Map<String, String> p) {
        requests.add(p);
        String action = p.get("action");
        String[] needed = action == null ? null : PARAMS.get(action);
        if (needed == null) {
            return failure("unknown action");
        }
        for (String name : needed) {
            if (p.get(name) == null) {
                return failure("missing parameter " + name);
            }
        }
        JsonObject info = new JsonObject();
        switch (action) {
            case "versioncheck":
                String appId = p.get("app_id");
                info.addProperty("app_id", appId.isEmpty() ? UUID.randomUUID().toString() : appId);
                boolean newer = latestVersion > Integer.parseInt(p.get("version").trim());
                info.addProperty("update", newer ? "YES" : "NO");
                if (newer) {
                    info.addProperty("message", updateMessage);
                    info.addProperty("uri", updateUri);
                }
                break;
            case "register_player":
                players.put(p.get("playerid"), new String[] {p.get("name"), p.get("token")});
                info.addProperty("playerid", p.get("playerid"));
                break;
            case "player_token":
                String[] player = players.get(p.get("opponentid"));
                if (player == null) {
                    return failure("unknown player");
                }
                info.addProperty("token", player[1]);
                info.addProperty("name", player[0]);
                break;
            case "player_names":
                for (String id : p.get("ids").replaceAll("^\\s*\\[|\\]\\s*$", "").split(",")) {
                    String[] known = players.get(id.trim());
                    if (known != null) {
                        info.addProperty(id.trim(), known[0] + ";" + known[1]);
                    }
                }
                break;
            default: // update_game_stats
                if ("auto".equals(p.get("match_type"))) {
                    autoMatches.add(p.get("match_id"));
                }
                info.addProperty("show_stat", true);
                info.addProperty("msg", "The auto match has been created. Please wait for a partner to join.");
                info.addProperty("stat", "Auto matches waiting now: " + autoMatches.size());
                info.addProperty("play_offline", true);
                info.addProperty("play_offline_msg", "You may play with the robot while you wait.");
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", 1);
        result.addProperty("info", info.toString());
        return result.toString();
    }

    private static String failure(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", 0);
        result.addProperty("message", message);
        return result.toString();
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
