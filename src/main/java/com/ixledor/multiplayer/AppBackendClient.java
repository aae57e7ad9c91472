package com.ixledor.multiplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket client of the app's backend server: one JSON object per text frame. It says hello with
 * the player's name, watches rooms for their snapshots and sends actions whose results come back
 * to a callback. Every socket event is handled on the main looper, so all state here is touched by
 * one thread and every Listener and Callback call arrives on the main thread.
 */
public final class AppBackendClient {
    /**
     * Asset file name read by fromAssets; it must hold a JSON object with a string "url".
     */
    private static final String CONFIG_ASSET = "ixledor_multiplayer.json";

    public interface Listener {
        void onConnection(String state);

        void onSnapshot(JSONObject snapshot);

        void onError(String message);
    }

    public interface Callback {
        void onSuccess(JSONObject payload);

        void onError(String message);
    }

    private final String url;
    private final Listener listener;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Watched rooms with the latest snapshot of each, {"state": {}} until the server sends one.
     */
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    /**
     * The filter last given for each room, resent with every watch message, including the ones
     * sent after the welcome and on refresh. A null filter leaves the "filter" key out.
     */
    private final Map<String, String> filters = new HashMap<>();
    /**
     * Callbacks waiting for a "result" with their request id; drop() fails and clears them all.
     */
    private final Map<Integer, Callback> pending = new HashMap<>();

    private WebSocket socket;
    private String name = "";
    private String playerId = "";
    private boolean connected = false;
    private boolean refreshing = false;
    /**
     * Ids start at 1 and are not reset on reconnect, so a result with a missing id (read as 0)
     * matches no callback.
     */
    private int nextRequestId = 1;

    private AppBackendClient(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Reads the server's URL from the "url" field of the app's asset ixledor_multiplayer.json.
     */
    public static AppBackendClient fromAssets(Context context, Listener listener) throws IOException, JSONException {
        // The asset stream is closed even when reading or parsing throws.
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // getString throws JSONException when "url" is missing or null.
            return new AppBackendClient(new JSONObject(out.toString("UTF-8")).getString("url"), listener);
        }
    }

    /**
     * Opens the socket and says hello under the given name. "connected" is reported once the
     * server's welcome has given the player id.
     */
    public void connect(String name) {
        this.name = name;
        // Stays false until the welcome arrives, so action() fails fast while the socket is still
        // opening.
        connected = false;
        // Replacing socket makes onMain ignore every later event of the previous socket.
        socket = httpClient.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                onMain(webSocket, new Runnable() {
                    @Override
                    public void run() {
                        // Reads the name field when the socket opens, so a later connect() under
                        // another name wins.
                        send(message("hello", "name", AppBackendClient.this.name));
                    }
                });
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                onMain(webSocket, new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(text);
                    }
                });
            }

            @Override
            public void onClosing(final WebSocket webSocket, int code, String reason) {
                // Answers the server's close with a normal close (1000). This runs on the socket's
                // thread, outside onMain, so it happens even for a socket already replaced.
                webSocket.close(1000, null);
                onMain(webSocket, new Runnable() {
                    @Override
                    public void run() {
                        drop();
                        listener.onConnection("disconnected");
                    }
                });
            }

            @Override
            public void onFailure(final WebSocket webSocket, final Throwable t, Response response) {
                onMain(webSocket, new Runnable() {
                    @Override
                    public void run() {
                        drop();
                        // Some throwables carry no message; toString at least names the exception
                        // type.
                        listener.onError(t.getMessage() != null ? t.getMessage() : t.toString());
                    }
                });
            }
        });
    }

    /**
     * Watches a room: its current snapshot is handed over at once, then each one the server
     * pushes. The filter, when given, goes along in the watch message.
     */
    public void watch(String room, String filter) {
        // Seeds a placeholder on first watch so the listener gets a snapshot with an empty state
        // at once, even offline.
        if (!rooms.containsKey(room)) {
            JSONObject empty = new JSONObject();
            put(empty, "state", new JSONObject());
            rooms.put(room, empty);
        }
        filters.put(room, filter);
        final JSONObject current = rooms.get(room);
        // Posted, not called, so onSnapshot never runs inside the caller of watch().
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSnapshot(current);
            }
        });
        // While not connected, the welcome handler sends every watched room, so nothing is lost.
        if (connected) {
            sendWatch(room);
        }
    }

    /**
     * Sends one action to a room. The callback, when given, gets the result's payload or its
     * error; target and tag, when given, go along in the message.
     */
    public void action(String room, String target, JSONObject action, String tag, final Callback callback) {
        if (!connected) {
            fail(callback, "Not connected to the server");
            return;
        }
        // The id is used up even when the send fails.
        int id = nextRequestId++;
        JSONObject message = message("action", "room", room);
        put(message, "id", id);
        put(message, "action", action);
        put(message, "target", target);
        put(message, "tag", tag);
        if (callback != null) {
            pending.put(id, callback);
        }
        // send is false when there is no socket or OkHttp refuses the frame; the callback is then
        // failed on a later main-looper turn.
        if (!send(message)) {
            fail(pending.remove(id), "Not connected to the server");
        }
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * While connected, asks for the watched rooms again and reports "ready" when their snapshot
     * comes back; while down, reports "reconnecting" and connects again.
     */
    public void refresh() {
        if (connected) {
            // Cleared by the first snapshot of any room, so "ready" follows one snapshot, not all.
            // With no watched rooms it stays set until a snapshot or drop().
            refreshing = true;
            sendWatches();
        } else {
            if (socket != null) {
                // Cancelling makes the old socket fail, but connect() replaces socket first, so
                // that failure is ignored by onMain.
                socket.cancel();
            }
            listener.onConnection("reconnecting");
            connect(name);
        }
    }

    public void close() {
        // socket is nulled before closing so this socket's own closing events are ignored; the
        // listener hears "closed" once and no "disconnected".
        WebSocket closing = socket;
        socket = null;
        drop();
        if (closing != null) {
            closing.close(1000, "closed");
        }
        listener.onConnection("closed");
    }

    /**
     * Runs the event on the main looper, unless its socket has since been replaced or closed.
     */
    private void onMain(final WebSocket source, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socket != null && socket == source) {
                    event.run();
                }
            }
        });
    }

    private void handleMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            listener.onError("Bad message from the server: " + e.getMessage());
            return;
        }
        // A missing type reads as "", which, like any unknown type, is ignored.
        String type = message.optString("type");
        if ("welcome".equals(type)) {
            playerId = message.optString("playerId");
            connected = true;
            listener.onConnection("connected");
            sendWatches();
        } else if ("snapshot".equals(type)) {
            rooms.put(message.optString("room"), message);
            listener.onSnapshot(message);
            if (refreshing) {
                refreshing = false;
                listener.onConnection("ready");
            }
        } else if ("result".equals(type)) {
            // Results for unknown ids, or already failed by drop(), are dropped silently.
            Callback callback = pending.remove(message.optInt("id"));
            if (callback == null) return;
            if (message.optBoolean("ok")) {
                JSONObject payload = message.optJSONObject("payload");
                // onSuccess never gets null; a missing payload becomes an empty object.
                callback.onSuccess(payload != null ? payload : new JSONObject());
            } else {
                callback.onError(message.optString("error", "Request failed"));
            }
        }
    }

    private void sendWatches() {
        for (String room : rooms.keySet()) {
            sendWatch(room);
        }
    }

    private void sendWatch(String room) {
        JSONObject message = message("watch", "room", room);
        put(message, "filter", filters.get(room));
        send(message);
    }

    /**
     * Marks the connection down and fails every callback still waiting for its result.
     */
    private void drop() {
        connected = false;
        refreshing = false;
        // Copied and cleared first, so pending is empty before any callback runs and a callback's
        // own calls see the connection down.
        List<Callback> waiting = new ArrayList<>(pending.values());
        pending.clear();
        for (Callback callback : waiting) {
            callback.onError("Connection to the server lost");
        }
    }

    private void fail(final Callback callback, final String error) {
        if (callback == null) return;
        // Posted so the callback never runs inside action()'s caller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    private boolean send(JSONObject message) {
        return socket != null && socket.send(message.toString());
    }

    private static JSONObject message(String type, String key, Object value) {
        JSONObject message = new JSONObject();
        put(message, "type", type);
        put(message, key, value);
        return message;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            // putOpt leaves the key out for a null value; a value JSONObject rejects is dropped
            // the same way.
            object.putOpt(key, value);
        } catch (JSONException ignored) {
        }
    }
}
