// Stand-in for the tester API / Pusher: the Pusher channels websocket, the part of protocol 5 that pusher-java-client 2.2.1
// uses for a presence channel (connection_established, subscribe with auth, member list / added / removed, ping/pong,
// and the app's "message" events), served with Java-WebSocket (the client's own websocket library).
package io.test.stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class PusherStub extends WebSocketServer {
    static final String APP_KEY = "YOUR_PUSHER_APP_KEY";
    static final String APP_SECRET = "YOUR_PUSHER_APP_SECRET";

    /** One subscriber of a channel: its connection and the member it joined as (presence channels). */
    private static final class Member {
        final String userId;
        final Object userInfo;

        Member(String userId, Object userInfo) {
            this.userId = userId;
            this.userInfo = userInfo;
        }
    }

    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<String, Map<WebSocket, Member>> channels = new LinkedHashMap<>();
    private final Random random = new Random();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    PusherStub(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("Pusher stand-in did not start on port " + getPort(), startError);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = conn.getResourceDescriptor();
        if (path == null || !path.startsWith("/app/" + APP_KEY)) {
            // Pusher: 4001 application does not exist
            send(conn, "pusher:error", Json.obj("code", 4001, "message", "Application does not exist: " + path));
            conn.close(4001, "Application does not exist");
            return;
        }
        String socketId = (100000 + random.nextInt(900000)) + "." + (1000000 + random.nextInt(9000000));
        socketIds.put(conn, socketId);
        send(conn, "pusher:connection_established",
                Json.write(Json.obj("socket_id", socketId, "activity_timeout", 120)));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Map<String, Object> json;
        try {
            json = Json.map(Json.parse(message));
        } catch (IllegalArgumentException e) {
            json = null;
        }
        if (json == null) {
            send(conn, "pusher:error", Json.obj("code", null, "message", "Invalid JSON"));
            return;
        }
        String event = Json.str(json.get("event"));
        Object rawData = json.get("data");
        Map<String, Object> data = rawData instanceof String ? Json.map(Json.parse((String) rawData)) : Json.map(rawData);
        if (data == null) {
            data = new LinkedHashMap<>();
        }
        if ("pusher:ping".equals(event)) {
            send(conn, "pusher:pong", "{}");
        } else if ("pusher:subscribe".equals(event)) {
            subscribe(conn, data);
        } else if ("pusher:unsubscribe".equals(event)) {
            unsubscribe(conn, Json.str(data.get("channel")));
        }
        // client events ("client-...") are not used by the app and are ignored
    }

    private void subscribe(WebSocket conn, Map<String, Object> data) {
        // Any channel name is accepted here. Pusher's service limits channel names to 164
        // characters drawn from a fixed set of letters, digits and punctuation.
        String channel = Json.str(data.get("channel"));
        String socketId = socketIds.get(conn);
        if (channel == null || socketId == null) {
            send(conn, "pusher:error", Json.obj("code", null, "message", "Missing channel"));
            return;
        }
        String channelData = Json.str(data.get("channel_data"));
        Member member = null;
        if (channel.startsWith("private-") || channel.startsWith("presence-")) {
            String toSign = socketId + ":" + channel + (channel.startsWith("presence-") ? ":" + channelData : "");
            String expected = APP_KEY + ":" + sign(toSign);
            if (!expected.equals(Json.str(data.get("auth")))) {
                send(conn, "pusher:error", Json.obj("code", null,
                        "message", "Invalid signature: Expected HMAC SHA256 hex digest of " + toSign));
                return;
            }
        }
        if (channel.startsWith("presence-")) {
            Map<String, Object> parsed = channelData == null ? null : Json.map(Json.parse(channelData));
            if (parsed == null || parsed.get("user_id") == null) {
                send(conn, "pusher:error", Json.obj("code", null, "message", "Presence channel_data needs a user_id"));
                return;
            }
            member = new Member(Json.str(parsed.get("user_id")), parsed.get("user_info"));
        }
        List<WebSocket> others = new ArrayList<>();
        boolean newUser;
        Map<String, Object> hash = new LinkedHashMap<>();
        synchronized (channels) {
            Map<WebSocket, Member> subscribers = channels.computeIfAbsent(channel, c -> new LinkedHashMap<>());
            newUser = member != null && subscribers.values().stream().noneMatch(isUser(member.userId));
            for (WebSocket other : subscribers.keySet()) {
                if (other != conn) {
                    others.add(other);
                }
            }
            // A presence channel here takes any number of members. Pusher's service caps a
            // presence channel at 100 members.
            subscribers.put(conn, member == null ? new Member(null, null) : member);
            for (Member m : subscribers.values()) {
                if (m.userId != null) {
                    hash.put(m.userId, m.userInfo);
                }
            }
        }
        String successData = member == null ? "{}" : Json.write(Json.obj("presence",
                Json.obj("ids", new ArrayList<>(hash.keySet()), "hash", hash, "count", hash.size())));
        send(conn, channel, "pusher_internal:subscription_succeeded", successData);
        if (newUser) {
            String added = Json.write(Json.obj("user_id", member.userId, "user_info", member.userInfo));
            for (WebSocket other : others) {
                send(other, channel, "pusher_internal:member_added", added);
            }
        }
    }

    private static java.util.function.Predicate<Member> isUser(String userId) {
        return m -> userId != null && userId.equals(m.userId);
    }

    private void unsubscribe(WebSocket conn, String channel) {
        Member member;
        List<WebSocket> others = new ArrayList<>();
        boolean lastOfUser;
        synchronized (channels) {
            Map<WebSocket, Member> subscribers = channels.get(channel);
            if (subscribers == null || !subscribers.containsKey(conn)) {
                return;
            }
            member = subscribers.remove(conn);
            lastOfUser = member.userId != null && subscribers.values().stream().noneMatch(isUser(member.userId));
            others.addAll(subscribers.keySet());
            if (subscribers.isEmpty()) {
                channels.remove(channel);
            }
        }
        if (lastOfUser) {
            String removed = Json.write(Json.obj("user_id", member.userId));
            for (WebSocket other : others) {
                send(other, channel, "pusher_internal:member_removed", removed);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        List<String> subscribed = new ArrayList<>();
        synchronized (channels) {
            for (Map.Entry<String, Map<WebSocket, Member>> e : channels.entrySet()) {
                if (e.getValue().containsKey(conn)) {
                    subscribed.add(e.getKey());
                }
            }
        }
        for (String channel : subscribed) {
            unsubscribe(conn, channel);
        }
        socketIds.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    /** Sends an event with its data (a JSON string, as Pusher does) to every subscriber of the channel. */
    void trigger(String channel, String event, String data) {
        List<WebSocket> subscribers;
        synchronized (channels) {
            Map<WebSocket, Member> map = channels.get(channel);
            subscribers = map == null ? new ArrayList<>() : new ArrayList<>(map.keySet());
        }
        for (WebSocket conn : subscribers) {
            send(conn, channel, event, data);
        }
    }

    /** Number of distinct members of a presence channel. */
    int memberCount(String channel) {
        synchronized (channels) {
            Map<WebSocket, Member> map = channels.get(channel);
            return map == null ? 0 : (int) map.values().stream().map(m -> m.userId).distinct().count();
        }
    }

    /** The auth string for a private/presence subscription: "<key>:<HMAC-SHA256 hex>". */
    static String auth(String socketId, String channel, String channelData) {
        return APP_KEY + ":" + sign(socketId + ":" + channel + (channelData == null ? "" : ":" + channelData));
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket conn, String event, Object data) {
        sendRaw(conn, Json.obj("event", event, "data", data));
    }

    private static void send(WebSocket conn, String channel, String event, String data) {
        sendRaw(conn, Json.obj("event", event, "channel", channel, "data", data));
    }

    private static void sendRaw(WebSocket conn, Map<String, Object> message) {
        if (conn.isOpen()) {
            try {
                conn.send(Json.write(message));
            } catch (RuntimeException ignored) {
                // closed meanwhile
            }
        }
    }
}
