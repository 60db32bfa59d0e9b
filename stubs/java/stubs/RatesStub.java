/*
 * Stand-in for the provider's rate service, which cannot be had here: a rate table by number
 * prefix (the longest prefix that a number starts with wins). GET /emcd/rate?prefix=<number>
 * answers "destination=...;rate=...;"; POST /emcd/checkrate with form field n answers
 * {"cr":{"r":..,"d":..},"sr":{"r":..}}. A number that no prefix matches gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RatesStub implements HttpHandler {

    /** prefix -> {destination, call rate, SMS rate} */
    private final Map<String, String[]> mRates = new HashMap<>();

    public RatesStub() {
    }

    public synchronized void setRate(String prefix, String destination, String callRate, String smsRate) {
        mRates.put(prefix, new String[] {destination, callRate, smsRate});
    }

    private synchronized String[] find(String number) {
        for (int length = number == null ? -1 : number.length(); length >= 0; length--) {
            String[] rate = mRates.get(number.substring(0, length));
            if (rate != null) {
                return rate;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        boolean checkRate = ex.getRequestURI().getPath().endsWith("/checkrate");
        if (!ex.getRequestMethod().equals(checkRate ? "POST" : "GET")) {
            StubServer.send(ex, 405, "");
            return;
        }
        String[] rate = find(params.get(checkRate ? "n" : "prefix"));
        if (rate == null) {
            StubServer.send(ex, 404, "");
        } else if (checkRate) {
            StubServer.send(ex, 200, "{\"cr\":{\"r\":" + StubServer.quote(rate[1]) + ",\"d\":" + StubServer.quote(rate[0])
                    + "},\"sr\":{\"r\":" + StubServer.quote(rate[2]) + "}}");
        } else {
            StubServer.send(ex, 200, "destination=" + rate[0] + ";rate=" + rate[1] + ";");
        }
    }
}
