package unique.packagename;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import unique.packagename.settings.AndroidSettings;

/** What the tests share: the stub server, a signed-in user and waiting for replies. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub server and points the app's server setting at it. */
    public static StubServer startStub() throws IOException {
        StubServer server = new StubServer(0);
        VippieApplication.getSettings().getEditor().setSetting(AndroidSettings.KEY_SERVER_URL, server.url()).commit();
        return server;
    }

    /**
     * Points the app's server setting at a server whose requests under context that end in last
     * get body's answer, and the rest go to part, a part of the stub server.
     */
    public static HttpServer serve(String context, HttpHandler part, String last, Callable<String> body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(context, ex -> {
            if (!ex.getRequestURI().getPath().endsWith(last)) {
                part.handle(ex);
                return;
            }
            byte[] bytes;
            try {
                bytes = body.call().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        VippieApplication.getSettings().getEditor()
                .setSetting(AndroidSettings.KEY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        return server;
    }

    /** The account, auth token and settings that sign-up leaves for user and password. */
    public static Account signIn(String user, String password) {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(user, context.getString(R.string.account_type));
        AccountManager am = AccountManager.get(context);
        am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account, "", password);
        VippieApplication.getSettings().getEditor().setSetting(AndroidSettings.KEY_USER_NAME, user)
                .setSetting(AndroidSettings.KEY_PASSWORD, password).commit();
        return account;
    }

    /**
     * Runs the main looper's due tasks (at most 200 at a time, so a task that posts itself again
     * cannot hold the test) until the condition holds; fails after 10 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            for (int i = 0; i < 200 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            Thread.sleep(10);
        }
    }
}
