/*
 * handle and receive are synchronized, so IM session messages and the /im/v1/send route change the
 * conversation map one at a time, and each change goes to every session as a conversation message
 * whose data holds deep copies of the rows. Rows are keyed by chatType:peerUid, while session
 * requests find them by peerUid and dialogType, taking the first match in insertion order. Actions
 * are numbered: sync and receive give 1, delete 2, setUnread 3, setMute and setTop 4. A setUnread
 * with notify false changes the row without pushing.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The IM area of the server stand-in: the signed-in user's conversations (seeded from
 * conversations.json, changed in memory) and the messages of the IM sessions that act on them,
 * with every change pushed to every session; plain routes that act as other members (/im/v1/send,
 * /im/v1/contact); and the business routes for translation (translations.json) and contact groups.
 */
public class ImArea {
    /** One IM connection: the server pushes sealed messages to it. */
    static final class Session {
        final DataOutputStream out;
        final byte[] key;

        Session(DataOutputStream out, byte[] key) {
            this.out = out;
            this.key = key;
        }

        void push(JsonObject message) {
            try {
                ImWire.writeFrame(out, ImWire.seal(key, message.toString()));
            } catch (Exception e) {
                // the session is ending; its reader removes it
            }
        }
    }

    private static final Pattern WORD = Pattern.compile("[A-Za-z']+");

    private final StandInServer server;
    private final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    private final JsonObject dictionary;
    final List<Session> sessions = new CopyOnWriteArrayList<>();

    ImArea(StandInServer server) throws IOException {
        this.server = server;
        for (JsonElement row : StandInServer.read(new File(server.dataDir, "conversations.json")).getAsJsonArray()) {
            conversations.put(key(row.getAsJsonObject()), row.getAsJsonObject());
        }
        dictionary = StandInServer.read(new File(server.dataDir, "translations.json")).getAsJsonObject();
        server.route("/im/v1/send", request -> server.ok(receive(request.json())));
        server.route("/im/v1/contact", request -> {
            JsonObject body = request.json();
            JsonObject push = new JsonObject();
            push.addProperty("type", "contact");
            push.addProperty("userId", body.get("userId").getAsString());
            push.addProperty("contact", body.get("contact").toString());
            pushAll(push);
            return server.ok(true);
        });
        server.route("/biz/message/v1/translate", request -> {
            JsonObject translation = new JsonObject();
            translation.addProperty("translation", translate(request.json().get("text").getAsString()));
            return server.ok(translation);
        });
        server.route("/biz/contact/v1/groups", request -> {
            JsonObject user = server.user(request.json().get("userUid").getAsString());
            return user == null ? server.fail(404, "unknown user") : server.ok(user.get("groups"));
        });
    }

    /** Handles a message of an IM session. */
    synchronized void handle(Session session, JsonObject message) {
        String type = message.get("type").getAsString();
        if ("sync".equals(type)) {
            JsonObject answer = conversationMessage(1, new ArrayList<>(conversations.values()));
            answer.addProperty("all", true);
            session.push(answer);
            return;
        }
        int action = "setUnread".equals(type) ? 3 : "delete".equals(type) ? 2 : 4;
        JsonObject row = find(message.get("peerUid").getAsString(), message.get("dialogType").getAsInt());
        if (row == null) {
            JsonObject fail = new JsonObject();
            fail.addProperty("type", "fail");
            fail.addProperty("action", action);
            fail.addProperty("msg", "no such conversation");
            session.push(fail);
            return;
        }
        boolean notify = true;
        if ("setUnread".equals(type)) {
            if (message.get("status").getAsInt() == 0) {
                row.addProperty("unreadCount", 0);
                row.addProperty("markedUnread", 0);
            } else {
                row.addProperty("markedUnread", 1);
            }
            notify = message.get("notify").getAsBoolean();
        } else if ("setMute".equals(type)) {
            row.addProperty("mute", message.get("value").getAsBoolean());
        } else if ("setTop".equals(type)) {
            row.addProperty("top", message.get("value").getAsBoolean());
        } else {
            conversations.remove(key(row));
        }
        if (notify) {
            pushAll(conversationMessage(action, List.of(row)));
        }
    }

    /** Another member sends a text to the signed-in user: the conversation gets it as unread. */
    private synchronized JsonObject receive(JsonObject body) {
        int chatType = body.get("chatType").getAsInt();
        String chatId = body.get("chatId").getAsString();
        String fromUid = body.get("fromUid").getAsString();
        JsonObject row = conversations.get(chatType + ":" + chatId);
        if (row == null) {
            JsonObject sender = server.user(fromUid);
            row = new JsonObject();
            row.addProperty("peerUid", chatId);
            row.addProperty("chatType", chatType);
            row.addProperty("dialogType", chatType == 1 ? 1 : 0);
            row.addProperty("name", chatType == 0 && sender != null ? sender.get("nickname").getAsString() : chatId);
            row.addProperty("unreadCount", 0);
            conversations.put(key(row), row);
        }
        long now = System.currentTimeMillis();
        JsonObject message = new JsonObject();
        message.addProperty("chatType", chatType);
        message.addProperty("chatId", chatId);
        message.addProperty("clientSeq", UUID.randomUUID().toString());
        message.addProperty("senderUid", fromUid);
        message.addProperty("meSend", false);
        message.addProperty("messageType", 0);
        message.addProperty("content", body.get("text").getAsString());
        message.addProperty("time", now);
        row.add("lastMessage", message);
        row.addProperty("unreadCount", row.get("unreadCount").getAsInt() + 1);
        row.addProperty("updateTime", now);
        pushAll(conversationMessage(1, List.of(row)));
        return row;
    }

    /** Word by word from the dictionary; unknown words stay as they are. */
    private String translate(String text) {
        Matcher matcher = WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            JsonElement word = dictionary.get(matcher.group().toLowerCase());
            matcher.appendReplacement(out, Matcher.quoteReplacement(word == null ? matcher.group() : word.getAsString()));
        }
        return matcher.appendTail(out).toString();
    }

    private JsonObject find(String peerUid, int dialogType) {
        for (JsonObject row : conversations.values()) {
            if (row.get("peerUid").getAsString().equals(peerUid) && row.get("dialogType").getAsInt() == dialogType) {
                return row;
            }
        }
        return null;
    }

    private static String key(JsonObject row) {
        return row.get("chatType").getAsInt() + ":" + row.get("peerUid").getAsString();
    }

    private JsonObject conversationMessage(int action, List<JsonObject> rows) {
        JsonArray data = new JsonArray();
        rows.forEach(row -> data.add(row.deepCopy()));
        JsonObject message = new JsonObject();
        message.addProperty("type", "conversation");
        message.addProperty("action", action);
        message.add("data", data);
        return message;
    }

    private void pushAll(JsonObject message) {
        for (Session session : sessions) {
            session.push(message);
        }
    }
}
