/*
 * Stand-in for the provider's contact-list service: each user's contacts with their phones, the
 * app login of a phone's owner who uses the app, and the block states both ways, served as JSON to
 * the Basic-auth user (GET /emcd/contacts). Tests set the lists with addContact and addPhone.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsStub implements HttpHandler {

    /** user -> contact id -> contact */
    private final Map<String, Map<String, Entry>> mLists = new HashMap<>();

    private static class Entry {
        final String name;
        /** the phones, each as its JSON object */
        final List<String> phones = new ArrayList<>();

        Entry(String name) {
            this.name = name;
        }
    }

    public synchronized void addContact(String user, String id, String name) {
        mLists.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(id, new Entry(name));
    }

    /** login is the owner's app login, or null when the owner does not use the app. */
    public synchronized void addPhone(String user, String contactId, String number, int type, String typeName, String login,
            boolean blocked, boolean blockedYou) {
        mLists.get(user).get(contactId).phones.add("{\"number\":" + StubServer.quote(number) + ",\"type\":" + type
                + ",\"typeName\":" + StubServer.quote(typeName) + ",\"login\":" + StubServer.quote(login == null ? "" : login)
                + ",\"blocked\":" + blocked + ",\"blockedYou\":" + blockedYou + "}");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String user = StubServer.user(ex);
        if (user == null) {
            return;
        }
        if (!"GET".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "");
            return;
        }
        StringBuilder json = new StringBuilder("{\"contacts\":[");
        String sep = "";
        for (Map.Entry<String, Entry> contact : mLists.getOrDefault(user, new LinkedHashMap<>()).entrySet()) {
            json.append(sep).append("{\"id\":").append(StubServer.quote(contact.getKey()))
                    .append(",\"name\":").append(StubServer.quote(contact.getValue().name))
                    .append(",\"phones\":[").append(String.join(",", contact.getValue().phones)).append("]}");
            sep = ",";
        }
        StubServer.send(ex, 200, json.append("]}").toString());
    }
}
