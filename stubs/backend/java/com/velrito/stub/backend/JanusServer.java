/*
 * Part of the backend stand-in (stands in for the Janus WebRTC gateway and its janus.plugin.videoroom that the
 * live class room joins): a websocket server (subprotocol janus-protocol, plain ws:// on loopback) that keeps
 * sessions, handles, rooms and their participants. Requests are answered as the gateway does: create/attach give
 * {"janus":"success","data":{"id"}}; plugin requests create, listparticipants, kick, destroy give success with
 * plugindata; join, publish/configure, start and leave give an "event" with the request's transaction. A
 * publisher's offer is answered with SDP made from it; a subscriber gets an offer of the feed's media (its SSRCs).
 * The others in the room are told joining/publishers/leaving/unpublished, by their handle ("sender"). Ids go out as
 * strings. Errors: {"janus":"error","error":{"code":458|459,"reason"}}, plugin errors as data.error_code.
 * A teacher (teacherJoins/teacherLeaves) publishes without a socket of its own, as the teacher's app would.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

final class JanusServer extends LoopbackSocketServer {
    static final String PLUGIN = "janus.plugin.videoroom";

    private static final class Session {
        final String id;
        final WebSocket conn;
        final Map<String, Handle> handles = new LinkedHashMap<>();

        Session(String id, WebSocket conn) {
            this.id = id;
            this.conn = conn;
        }
    }

    private static final class Handle {
        final String id;
        final Session session;
        Room room;
        Participant participant;
        String feed;

        Handle(String id, Session session) {
            this.id = id;
            this.session = session;
        }
    }

    private static final class Participant {
        final String id;
        final String display;
        final Handle handle;
        String sdp;

        Participant(String id, String display, Handle handle) {
            this.id = id;
            this.display = display;
            this.handle = handle;
        }
    }

    private static final class Room {
        final long id;
        String description = "";
        boolean notifyJoining = true;
        final Map<String, Participant> participants = new LinkedHashMap<>();

        Room(long id) {
            this.id = id;
        }
    }

    private final Random random = new Random();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<Long, Room> rooms = new LinkedHashMap<>();

    JanusServer(int port) {
        super("janus", port, List.of(new Draft_6455(Collections.<IExtension>emptyList(),
                List.<IProtocol>of(new Protocol("janus-protocol"), new Protocol("")))));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log("open " + conn.getRemoteSocketAddress());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.conn == conn) destroy(s);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject request;
        try {
            request = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            log("unreadable: " + message);
            return;
        }
        String janus = Store.str(request, "janus");
        String transaction = Store.str(request, "transaction");
        if (!"keepalive".equals(janus)) log(janus + " " + (request.has("body") ? request.get("body") : ""));
        if ("create".equals(janus)) {
            // Sessions here live until a destroy request or until the socket closes. Janus instead
            // ends a session that sends no request or keepalive within its session timeout (60
            // seconds by default) and sends it a timeout event.
            Session s = new Session(newId(), conn);
            sessions.put(s.id, s);
            conn.send(ok(transaction, idData(s.id)).toString());
            return;
        }
        Session session = sessions.get(id(request.get("session_id")));
        if (session == null) {
            conn.send(error(transaction, 458, "No such session").toString());
            return;
        }
        switch (janus == null ? "" : janus) {
            // Trickled ICE candidates are only acknowledged and then dropped. Janus passes them to
            // the handle's PeerConnection.
            case "keepalive", "trickle" -> conn.send(reply("ack", transaction, null).toString());
            case "destroy" -> {
                destroy(session);
                conn.send(ok(transaction, null).toString());
            }
            case "attach" -> {
                if (!PLUGIN.equals(Store.str(request, "plugin"))) {
                    conn.send(error(transaction, 460, "No such plugin").toString());
                    return;
                }
                Handle h = new Handle(newId(), session);
                session.handles.put(h.id, h);
                conn.send(ok(transaction, idData(h.id)).toString());
            }
            case "detach", "message" -> {
                Handle h = session.handles.get(id(request.get("handle_id")));
                if (h == null) {
                    conn.send(error(transaction, 459, "No such handle").toString());
                } else if ("detach".equals(janus)) {
                    leave(h);
                    session.handles.remove(h.id);
                    conn.send(ok(transaction, null).toString());
                } else {
                    JsonObject body = request.has("body") ? request.getAsJsonObject("body") : new JsonObject();
                    JsonObject jsep = request.has("jsep") && request.get("jsep").isJsonObject()
                            ? request.getAsJsonObject("jsep") : null;
                    message(h, transaction, body, jsep);
                }
            }
            default -> conn.send(error(transaction, 453, "Unknown request '" + janus + "'").toString());
        }
    }

    private void message(Handle h, String transaction, JsonObject body, JsonObject jsep) {
        String request = Store.str(body, "request");
        Room room = rooms.get(number(body.get("room")));
        switch (request == null ? "" : request) {
            case "create" -> {
                // When the body has no room, number gives 0 and room 0 is created. The Janus
                // videoroom picks a random room id when none is given.
                long id = number(body.get("room"));
                if (rooms.containsKey(id)) {
                    send(h, success(transaction, h, plugin(fail(427, "Room " + id + " already exists"))));
                    return;
                }
                Room r = room(id);
                if (body.has("description")) r.description = Store.str(body, "description");
                if (body.has("notify_joining")) r.notifyJoining = body.get("notify_joining").getAsBoolean();
                JsonObject data = data("created", r);
                send(h, success(transaction, h, plugin(data)));
            }
            case "destroy" -> {
                if (room == null) {
                    send(h, success(transaction, h, plugin(fail(426, "No such room"))));
                    return;
                }
                for (Participant p : new ArrayList<>(room.participants.values())) remove(room, p);
                rooms.remove(room.id);
                send(h, success(transaction, h, plugin(data("destroyed", room))));
            }
            case "listparticipants" -> {
                if (room == null) {
                    send(h, success(transaction, h, plugin(fail(426, "No such room"))));
                    return;
                }
                JsonObject data = data("participants", room);
                JsonArray list = new JsonArray();
                for (Participant p : room.participants.values()) {
                    JsonObject o = entry(p);
                    o.addProperty("publisher", p.sdp != null);
                    list.add(o);
                }
                data.add("participants", list);
                send(h, success(transaction, h, plugin(data)));
            }
            case "kick" -> {
                Participant p = room == null ? null : room.participants.get(id(body.get("id")));
                if (p == null) {
                    send(h, success(transaction, h, plugin(fail(428, "No such user"))));
                    return;
                }
                remove(room, p);
                if (p.handle != null) send(p.handle, reply("hangup", null, p.handle));
                send(h, success(transaction, h, plugin(data("success", room))));
            }
            case "join" -> join(h, transaction, body, room);
            case "publish", "configure" -> {
                Participant p = h.participant;
                if (p == null) {
                    send(h, event(transaction, h, fail(424, "Can't publish, not in the room"), null));
                    return;
                }
                JsonObject answer = null;
                if (jsep != null && "offer".equals(Store.str(jsep, "type"))) {
                    boolean first = p.sdp == null;
                    p.sdp = Store.str(jsep, "sdp");
                    answer = jsep("answer", answer(p.sdp));
                    if (first) tellPublished(h.room, p);
                }
                JsonObject data = data("event", h.room);
                data.addProperty("configured", "ok");
                // No PeerConnection is set up behind this answer, so the webrtcup and media events
                // that Janus sends once media flows never follow.
                send(h, event(transaction, h, data, answer));
            }
            case "start" -> {
                // Any jsep answer the subscriber sends with start is not read here. Janus applies
                // it to the subscriber's PeerConnection before media starts.
                JsonObject data = data("event", h.room);
                data.addProperty("started", h.feed == null ? null : "ok");
                send(h, event(transaction, h, h.feed == null ? fail(424, "Not a subscriber") : data, null));
            }
            case "leave" -> {
                Room r = h.room;
                leave(h);
                JsonObject data = data("event", r);
                data.addProperty("leaving", "ok");
                send(h, event(transaction, h, data, null));
            }
            default -> send(h, success(transaction, h, plugin(fail(499, "Unknown request '" + request + "'"))));
        }
    }

    private void join(Handle h, String transaction, JsonObject body, Room room) {
        if (room == null) {
            send(h, event(transaction, h, fail(426, "No such room"), null));
            return;
        }
        if ("subscriber".equals(Store.str(body, "ptype"))) {
            Participant feed = room.participants.get(id(body.get("feed")));
            if (feed == null || feed.sdp == null) {
                send(h, event(transaction, h, fail(428, "No such feed"), null));
                return;
            }
            h.room = room;
            h.feed = feed.id;
            JsonObject data = data("attached", room);
            data.addProperty("id", feed.id);
            data.addProperty("display", feed.display);
            send(h, event(transaction, h, data, jsep("offer", offerOf(feed.sdp))));
            return;
        }
        // A join whose ptype is anything but "subscriber", including a missing ptype, joins as a
        // publisher. The Janus videoroom answers an error when ptype is absent or unknown.
        String id = id(body.get("id"));
        if (id == null || id.equals("0")) id = String.valueOf(1 + random.nextInt(Integer.MAX_VALUE));
        if (room.participants.containsKey(id)) {
            send(h, event(transaction, h, fail(436, "User ID " + id + " already exists"), null));
            return;
        }
        if (h.participant != null) leave(h);
        Participant p = new Participant(id, Store.str(body, "display"), h);
        h.room = room;
        h.participant = p;
        JsonObject data = data("joined", room);
        data.addProperty("description", room.description);
        data.addProperty("id", id);
        data.add("publishers", publishers(room, p));
        if (room.notifyJoining) {
            JsonObject joining = data("event", room);
            joining.add("joining", entry(p));
            tell(room, p, joining);
        }
        room.participants.put(id, p);
        send(h, event(transaction, h, data, null));
    }

    /** The teacher's app joining the room and publishing audio and video (sendonly SDP with its SSRCs). */
    synchronized void teacherJoins(long roomId, String id, String display) {
        Room room = room(roomId);
        if (room.participants.containsKey(id)) return;
        Participant p = new Participant(id, display, null);
        p.sdp = "v=0\r\no=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + media("audio", 111, "opus/48000/2", id) + media("video", 96, "VP8/90000", id);
        if (room.notifyJoining) {
            JsonObject joining = data("event", room);
            joining.add("joining", entry(p));
            tell(room, p, joining);
        }
        room.participants.put(id, p);
        tellPublished(room, p);
        log("teacher " + id + " publishes in room " + roomId);
    }

    synchronized void teacherLeaves(long roomId, String id) {
        Room room = rooms.get(roomId);
        Participant p = room == null ? null : room.participants.get(id);
        if (p != null) remove(room, p);
    }

    private String media(String kind, int pt, String codec, String id) {
        long ssrc = random.nextInt() & 0x7fffffffL;
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + pt + "\r\nc=IN IP4 0.0.0.0\r\na=mid:" + kind + "\r\n"
                + "a=setup:actpass\r\na=rtcp-mux\r\na=sendonly\r\na=rtpmap:" + pt + " " + codec + "\r\n"
                + "a=ssrc:" + ssrc + " msid:" + id + " " + id + kind.charAt(0) + "\r\n";
    }

    private Room room(long id) {
        return rooms.computeIfAbsent(id, Room::new);
    }

    private void tellPublished(Room room, Participant p) {
        JsonObject data = data("event", room);
        JsonArray list = new JsonArray();
        list.add(entry(p));
        data.add("publishers", list);
        tell(room, p, data);
    }

    /** Ends what the handle does in its room: a publisher leaves it, a subscriber stops. */
    private void leave(Handle h) {
        if (h.participant != null && h.room != null) remove(h.room, h.participant);
        h.participant = null;
        h.feed = null;
        h.room = null;
    }

    private void remove(Room room, Participant p) {
        room.participants.remove(p.id);
        if (p.handle != null) p.handle.participant = null;
        JsonObject data = data("event", room);
        data.addProperty(p.sdp != null ? "unpublished" : "leaving", p.id);
        tell(room, p, data);
        for (Session s : sessions.values()) {
            for (Handle h : s.handles.values()) {
                if (p.id.equals(h.feed) && h.room == room) {
                    h.feed = null;
                    send(h, reply("hangup", null, h));
                }
            }
        }
    }

    private void destroy(Session s) {
        sessions.remove(s.id);
        for (Handle h : s.handles.values()) leave(h);
    }

    /** Tells the publisher handles of the room, but the one of p, an event. */
    private void tell(Room room, Participant p, JsonObject data) {
        for (Participant other : room.participants.values()) {
            if (other != p && other.handle != null) send(other.handle, event(null, other.handle, data, null));
        }
    }

    private JsonArray publishers(Room room, Participant except) {
        JsonArray list = new JsonArray();
        for (Participant p : room.participants.values()) {
            if (p != except && p.sdp != null) list.add(entry(p));
        }
        return list;
    }

    private static JsonObject entry(Participant p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("display", p.display);
        return o;
    }

    /** The answer to a publisher's offer: each of its sections received. */
    private static String answer(String offer) {
        // The answer copies the offer's remaining lines, its ICE credentials and DTLS fingerprint
        // included, with only direction and setup switched. Janus answers with its own
        // credentials, fingerprint and candidates.
        StringBuilder out = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=ssrc:")) continue;
            if (line.matches("a=(sendrecv|sendonly)")) line = "a=recvonly";
            else if (line.equals("a=recvonly")) line = "a=inactive";
            else if (line.equals("a=setup:actpass")) line = "a=setup:active";
            out.append(line).append("\r\n");
        }
        return out.toString();
    }

    /** A subscriber's offer of the feed: the sections the publisher sends, with their SSRCs. */
    private static String offerOf(String publisherSdp) {
        StringBuilder out = new StringBuilder();
        for (String line : publisherSdp.split("\r?\n")) {
            if (line.matches("a=(sendrecv|sendonly)")) line = "a=sendonly";
            else if (line.equals("a=recvonly")) line = "a=inactive";
            out.append(line).append("\r\n");
        }
        return out.toString();
    }

    private String newId() {
        return String.valueOf(1 + (random.nextLong() & 0xfffffffffffL));
    }

    private static String id(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString();
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static long number(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? 0 : (long) e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static JsonObject data(String videoroom, Room room) {
        JsonObject data = new JsonObject();
        data.addProperty("videoroom", videoroom);
        if (room != null) data.addProperty("room", room.id);
        return data;
    }

    private static JsonObject fail(int code, String reason) {
        JsonObject data = new JsonObject();
        data.addProperty("videoroom", "event");
        data.addProperty("error_code", code);
        data.addProperty("error", reason);
        return data;
    }

    private static JsonObject idData(String id) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        return data;
    }

    private static JsonObject jsep(String type, String sdp) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("sdp", sdp);
        return o;
    }

    private static JsonObject plugin(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("plugin", PLUGIN);
        o.add("data", data);
        return o;
    }

    private static JsonObject reply(String janus, String transaction, Handle h) {
        JsonObject o = new JsonObject();
        o.addProperty("janus", janus);
        if (transaction != null) o.addProperty("transaction", transaction);
        if (h != null) {
            o.addProperty("session_id", h.session.id);
            o.addProperty("sender", h.id);
        }
        return o;
    }

    private static JsonObject success(String transaction, Handle h, JsonObject plugindata) {
        JsonObject o = reply("success", transaction, h);
        o.add("plugindata", plugindata);
        return o;
    }

    private static JsonObject ok(String transaction, JsonObject data) {
        JsonObject o = reply("success", transaction, null);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject event(String transaction, Handle h, JsonObject data, JsonObject jsep) {
        JsonObject o = reply("event", transaction, h);
        o.add("plugindata", plugin(data));
        if (jsep != null) o.add("jsep", jsep);
        return o;
    }

    private static JsonObject error(String transaction, int code, String reason) {
        JsonObject o = reply("error", transaction, null);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("reason", reason);
        o.add("error", e);
        return o;
    }

    private static void send(Handle h, JsonObject frame) {
        if (h.session.conn.isOpen()) h.session.conn.send(frame.toString());
    }
}
