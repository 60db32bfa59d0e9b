/*
 * Stand-in for the provider's voicemail greeting service, which cannot be had here: one greeting
 * per user of the request's Basic authorization. POST /emcd/greeting stores the body, GET streams
 * it back (404 when there is none) and DELETE removes it (404 when there is none).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GreetingStub implements HttpHandler {

    private final Map<String, byte[]> mGreetings = new HashMap<>();

    public GreetingStub() {
    }

    /** The user's greeting, or null when there is none. */
    public synchronized byte[] getGreeting(String user) {
        return mGreetings.get(user);
    }

    public synchronized void setGreeting(String user, byte[] greeting) {
        mGreetings.put(user, greeting);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String user = StubServer.user(ex);
        if (user == null) {
            return;
        }
        byte[] reply;
        synchronized (this) {
            switch (ex.getRequestMethod()) {
            case "POST":
                mGreetings.put(user, StubServer.body(ex));
                reply = new byte[0];
                break;
            case "GET":
                reply = mGreetings.get(user);
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                break;
            case "DELETE":
                reply = mGreetings.remove(user) == null ? null : new byte[0];
                break;
            default:
                StubServer.send(ex, 405, "");
                return;
            }
        }
        if (reply == null) {
            StubServer.send(ex, 404, "");
        } else {
            StubServer.send(ex, 200, reply);
        }
    }
}
