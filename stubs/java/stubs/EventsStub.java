/*
 * Stand-in for the provider's events service: each user's messages and calls and the threads they
 * make (one per number and type), served to the Basic-auth user under /emcd/events/. Every change
 * bumps the user's version counter, which is the Last-Modified value: "list" answers the events
 * changed since If-Modified-Since (count and a range of at most PAGE_LIMIT), or 304 when nothing
 * changed; "threads" the threads changed since a version; "upload" deletes, stars, unstars and
 * archives; "setRead" marks events read. Tests add events with addEvent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventsStub implements HttpHandler {

    /** The most events one list reply holds. */
    public static final int PAGE_LIMIT = 500;

    public static class Event {
        public int id;
        public int type;
        public int direction;
        /** 1 new, 2 read */
        public int state;
        public String number;
        public String body;
        public long date;
        public boolean liked;
        public boolean deleted;
        long modified;
    }

    public static class Conversation {
        public String number;
        public int type;
        public boolean archived;
        long modified;
    }

    private static class Box {
        final List<Event> events = new ArrayList<>();
        /** by type:number */
        final Map<String, Conversation> threads = new LinkedHashMap<>();
        long version;
    }

    private final Map<String, Box> mUsers = new HashMap<>();
    private int mNextId = 1;

    /** Adds an event (direction 1 incoming, new; 2 outgoing, read) and returns its id. */
    public synchronized int addEvent(String user, int type, int direction, String number, String body) {
        Box box = box(user);
        Event e = new Event();
        e.id = mNextId++;
        e.type = type;
        e.direction = direction;
        e.state = direction == 1 ? 1 : 2;
        e.number = number;
        e.body = body;
        e.date = System.currentTimeMillis();
        e.modified = ++box.version;
        box.events.add(e);
        Conversation thread = box.threads.get(type + ":" + number);
        if (thread == null) {
            thread = new Conversation();
            thread.number = number;
            thread.type = type;
            box.threads.put(type + ":" + number, thread);
            thread.modified = box.version;
        } else if (thread.archived && direction == 1) {
            // a new incoming event brings an archived thread back
            thread.archived = false;
            thread.modified = box.version;
        }
        return e.id;
    }

    public synchronized Event event(String user, int id) {
        for (Event e : box(user).events) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    public synchronized Conversation thread(String user, String number, int type) {
        return box(user).threads.get(type + ":" + number);
    }

    /** Archives or unarchives a thread, as the user's other device would. */
    public synchronized void archive(String user, String number, int type, boolean archived) {
        Box box = box(user);
        Conversation thread = box.threads.get(type + ":" + number);
        if (thread != null && thread.archived != archived) {
            thread.archived = archived;
            thread.modified = ++box.version;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String user = StubServer.user(ex);
        if (user == null) {
            return;
        }
        Box box = box(user);
        Map<String, String> params = StubServer.params(ex);
        String path = ex.getRequestURI().getPath().substring("/emcd/events/".length());
        if (path.equals("list")) {
            list(ex, box, params);
        } else if (path.equals("threads")) {
            threads(ex, box, since(params.get("since")));
        } else if (path.equals("upload") && "POST".equals(ex.getRequestMethod())) {
            for (String id : ids(params.get("delete"))) {
                change(box, Integer.parseInt(id), "delete");
            }
            for (String id : ids(params.get("star"))) {
                change(box, Integer.parseInt(id), "star");
            }
            for (String id : ids(params.get("unstar"))) {
                change(box, Integer.parseInt(id), "unstar");
            }
            for (String item : ids(params.get("archive"))) {
                archive(user, item.substring(item.indexOf(':') + 1), Integer.parseInt(item.substring(0, item.indexOf(':'))), true);
            }
            for (String item : ids(params.get("unarchive"))) {
                archive(user, item.substring(item.indexOf(':') + 1), Integer.parseInt(item.substring(0, item.indexOf(':'))), false);
            }
            StubServer.send(ex, 200, "{}");
        } else if (path.equals("setRead") && "POST".equals(ex.getRequestMethod())) {
            // {"id":[1,2]}. The reader knows it already, so the version stays.
            Matcher m = Pattern.compile("\"id\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            if (m.find()) {
                for (String id : ids(m.group(1).replace(" ", ""))) {
                    Event e = event(user, Integer.parseInt(id));
                    if (e != null) {
                        e.state = 2;
                    }
                }
            }
            StubServer.send(ex, 200, "{}");
        } else {
            StubServer.send(ex, 404, "");
        }
    }

    private void list(HttpExchange ex, Box box, Map<String, String> params) throws IOException {
        long since = since(ex.getRequestHeaders().getFirst("If-Modified-Since"));
        if (box.version <= since) {
            StubServer.send(ex, 304, "");
            return;
        }
        boolean firstTime = "true".equals(params.get("firstTime"));
        List<Event> changed = new ArrayList<>();
        for (Event e : box.events) {
            if (e.modified > since && !(firstTime && e.deleted)) {
                changed.add(e);
            }
        }
        int start = Math.max(0, Math.min(Integer.parseInt(params.getOrDefault("start", "0")), changed.size()));
        int end = Math.min(Math.min(Integer.parseInt(params.getOrDefault("end", "0")), changed.size()), start + PAGE_LIMIT);
        StringBuilder json = new StringBuilder("{\"count\":").append(changed.size()).append(",\"events\":[");
        for (int i = start; i < end; i++) {
            Event e = changed.get(i);
            json.append(i > start ? "," : "").append("{\"id\":").append(e.id).append(",\"type\":").append(e.type)
                    .append(",\"subtype\":0,\"direction\":").append(e.direction).append(",\"state\":").append(e.state)
                    .append(",\"number\":").append(StubServer.quote(e.number)).append(",\"date\":").append(e.date)
                    .append(",\"liked\":").append(e.liked ? 1 : 0).append(",\"deleted\":").append(e.deleted ? 1 : 0);
            if (e.body != null) {
                json.append(",\"data1\":").append(StubServer.quote(e.body));
            }
            json.append('}');
        }
        long threadsVersion = 0;
        for (Conversation thread : box.threads.values()) {
            threadsVersion = Math.max(threadsVersion, thread.modified);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("Last-Modified", String.valueOf(box.version));
        ex.getResponseHeaders().set("X-Threads-Last-Modified", String.valueOf(threadsVersion));
        StubServer.send(ex, 200, json.append("]}").toString());
    }

    private void threads(HttpExchange ex, Box box, long since) throws IOException {
        StringBuilder json = new StringBuilder("{\"threads\":[");
        String sep = "";
        for (Conversation thread : box.threads.values()) {
            if (thread.modified > since) {
                json.append(sep).append("{\"number\":").append(StubServer.quote(thread.number)).append(",\"type\":")
                        .append(thread.type).append(",\"archived\":").append(thread.archived ? 1 : 0).append('}');
                sep = ",";
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        StubServer.send(ex, 200, json.append("]}").toString());
    }

    /** Applies an uploaded change to the event, if it is the user's; a change bumps the version. */
    private void change(Box box, int id, String what) {
        for (Event e : box.events) {
            if (e.id == id) {
                e.deleted |= what.equals("delete");
                e.liked = what.equals("star") || (e.liked && !what.equals("unstar"));
                e.modified = ++box.version;
            }
        }
    }

    private Box box(String user) {
        return mUsers.computeIfAbsent(user, u -> new Box());
    }

    private static String[] ids(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.split(",");
    }

    /** A version as sent back by the app; 0 (everything) when there is none. */
    private static long since(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
