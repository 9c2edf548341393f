/*
 * A new entry gets the next id after the highest id read from the file, stored as a string, and
 * lookups compare ids as strings. For example, pageSize 10 with page 3 and no offset starts the
 * page at 20, while a pageSize of 0 or less returns everything from the start. Delete answers true
 * only when a type-1 entry was removed.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server stand-in's web shortcuts (quick web): a paged list, save (add or edit) and delete.
 * It starts from data/quickweb.json and keeps the changes in memory. Only entries the user added
 * (type 1) can be edited or deleted.
 */
public class QuickWebRoutes {
    private final StandInServer server;
    private final List<JsonObject> entries = new ArrayList<>();
    private int lastId;

    private QuickWebRoutes(StandInServer server) throws IOException {
        this.server = server;
        for (JsonElement element : StandInServer.read(new File(server.dataDir, "quickweb.json")).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            entries.add(entry);
            lastId = Math.max(lastId, entry.get("id").getAsInt());
        }
    }

    public static void register(StandInServer server) throws IOException {
        QuickWebRoutes routes = new QuickWebRoutes(server);
        server.route("/biz/quickWeb/v1/list", routes::list);
        server.route("/biz/quickWeb/v1/save", routes::save);
        server.route("/biz/quickWeb/v1/delete", routes::delete);
    }

    /** A page starts at the offset when one is given, else at (page - 1) * pageSize. */
    private synchronized Object list(StandInServer.Request request) {
        JsonObject body = request.json();
        int pageSize = intOf(body, "pageSize");
        int offset = body.has("offset") ? intOf(body, "offset") : (intOf(body, "page") - 1) * pageSize;
        int from = Math.min(Math.max(offset, 0), entries.size());
        int to = pageSize > 0 ? Math.min(from + pageSize, entries.size()) : entries.size();
        JsonObject page = new JsonObject();
        page.add("list", server.gson.toJsonTree(new ArrayList<>(entries.subList(from, to))));
        return server.ok(page);
    }

    private synchronized Object save(StandInServer.Request request) {
        JsonObject body = request.json();
        String id = stringOf(body, "id");
        String name = stringOf(body, "name") == null ? "" : stringOf(body, "name").trim();
        String url = stringOf(body, "url") == null ? "" : stringOf(body, "url").trim();
        if (name.isEmpty() || !url.matches("(?i)https?://\\S+")) {
            return server.fail(400, "name and an http(s) url are required");
        }
        JsonObject entry;
        if (id != null) {
            entry = find(id);
            if (entry == null) {
                return server.fail(404, "no such shortcut");
            }
            if (entry.get("type").getAsInt() != 1) {
                return server.fail(403, "preset shortcuts cannot be edited");
            }
        } else {
            entry = new JsonObject();
            entry.addProperty("id", String.valueOf(++lastId));
            entry.addProperty("type", 1);
            entry.addProperty("locked", false);
            entries.add(entry);
        }
        entry.addProperty("name", name);
        entry.addProperty("url", url);
        return server.ok(entry);
    }

    private synchronized Object delete(StandInServer.Request request) {
        JsonObject entry = find(stringOf(request.json(), "id"));
        return server.ok(entry != null && entry.get("type").getAsInt() == 1 && entries.remove(entry));
    }

    private JsonObject find(String id) {
        for (JsonObject entry : entries) {
            if (entry.get("id").getAsString().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** The app's JSON names absent values as null. */
    private static String stringOf(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static int intOf(JsonObject body, String key) {
        return body.has(key) ? body.get(key).getAsInt() : 0;
    }
}
