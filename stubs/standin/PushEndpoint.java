// Stand-in for the push service's legacy send address: an in-memory HTTP server on 127.0.0.1, not the real service.
package standin;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushEndpoint {
    private final HttpServer server;
    private final String serverKey;
    private final List<Push> received = new ArrayList<>();
    private long count;

    public static class Push {
        public final String to;
        public final Map<String, String> data;

        Push(String to, Map<String, String> data) {
            this.to = to;
            this.data = data;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : data.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            return bundle;
        }
    }

    private PushEndpoint(String serverKey) throws IOException {
        this.serverKey = serverKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path and any method reach this handler in this stub, whereas the public service
        // answers only POST requests to /fcm/send.
        server.createContext("/", this::handle);
        server.start();
    }

    public static PushEndpoint start(String serverKey) {
        try {
            return new PushEndpoint(serverKey);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Push> received() {
        return new ArrayList<>(received);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!("key=" + serverKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            GameBackend.reply(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        JsonObject message;
        Map<String, String> data = new HashMap<>();
        try {
            message = JsonParser.parseString(body).getAsJsonObject();
            JsonObject d = message.getAsJsonObject("data");
            if (d != null) {
                for (Map.Entry<String, JsonElement> e : d.entrySet()) {
                    data.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (RuntimeException e) {
            GameBackend.reply(ex, 400, "text/plain", "JSON_PARSING_ERROR");
            return;
        }
        count++;
        JsonElement to = message.get("to");
        // Only a non-empty string `to` counts here; unlike the public service, this stub ignores
        // `registration_ids` and `condition` and accepts any token without checking it, so it
        // never reports InvalidRegistration or NotRegistered.
        boolean ok = to != null && to.isJsonPrimitive() && !to.getAsString().isEmpty();
        JsonObject result = new JsonObject();
        if (ok) {
            result.addProperty("message_id", "0:" + count);
            received.add(new Push(to.getAsString(), data));
        } else {
            result.addProperty("error", "MissingRegistration");
        }
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject reply = new JsonObject();
        reply.addProperty("multicast_id", 7000000000000000000L + count);
        reply.addProperty("success", ok ? 1 : 0);
        reply.addProperty("failure", ok ? 0 : 1);
        reply.addProperty("canonical_ids", 0);
        reply.add("results", results);
        GameBackend.reply(ex, 200, "application/json; charset=UTF-8", reply.toString());
    }
}
