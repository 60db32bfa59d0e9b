/*
 * Stand-in for the provider's DID number service (/emcd/did/...), which cannot be had here. It
 * keeps each user's numbers and balance, sells numbers from a catalogue of offers (a country and a
 * period, with period and startup costs) and the areas of each country, and takes numbers back.
 * Requests without a user's Basic authorization get 401.
 *   GET  numbers              -> [{"number"}]
 *   GET  offers               -> [{"id","countryIso","periodNumber","periodCost","startupCost"}]
 *   GET  areas?offer=ID       -> [{"id","areaName"}] of the offer's country
 *   POST buy offer=ID&area=ID -> {"number"}; 402 when the balance is below period + startup cost,
 *                                400 for an unknown offer or an area outside its country
 *   POST remove number=N&remove=true|false -> "released" (back on sale in its area) or "reserved"
 *                                (taken from the user, never sold again); 404 if not the user's
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DidStub implements HttpHandler {

    /** Offer id -> {countryIso, periodNumber, periodCost, startupCost}. */
    private final Map<String, Object[]> mOffers = new LinkedHashMap<>();
    /** Area id -> {countryIso, areaName, number prefix}. */
    private final Map<String, String[]> mAreas = new LinkedHashMap<>();
    private final Map<String, List<String>> mNumbers = new HashMap<>();
    private final Map<String, Double> mBalances = new HashMap<>();
    /** Number -> area id of every number sold or seeded, for the released ones to go back. */
    private final Map<String, String> mNumberAreas = new HashMap<>();
    /** Area id -> released numbers, sold again before new ones. */
    private final Map<String, Deque<String>> mReleased = new HashMap<>();
    private long mNextLocal = 1000001;

    public DidStub() {
        offer("DE-1", "DE", 1, 4.00, 1.00);
        offer("DE-12", "DE", 12, 40.00, 1.00);
        offer("GB-1", "GB", 1, 5.00, 2.00);
        offer("GB-12", "GB", 12, 50.00, 2.00);
        offer("US-1", "US", 1, 3.00, 1.50);
        offer("US-12", "US", 12, 30.00, 1.50);
        mAreas.put("DE-30", new String[] { "DE", "Berlin", "+4930" });
        mAreas.put("DE-89", new String[] { "DE", "Munich", "+4989" });
        mAreas.put("GB-20", new String[] { "GB", "London", "+4420" });
        mAreas.put("GB-161", new String[] { "GB", "Manchester", "+44161" });
        mAreas.put("US-212", new String[] { "US", "New York", "+1212" });
        mAreas.put("US-213", new String[] { "US", "Los Angeles", "+1213" });
    }

    private void offer(String id, String iso, int months, double periodCost, double startupCost) {
        mOffers.put(id, new Object[] { iso, months, periodCost, startupCost });
    }

    /** Adds amount to the user's balance. */
    public synchronized void credit(String user, double amount) {
        mBalances.put(user, balance(user) + amount);
    }

    private double balance(String user) {
        return mBalances.getOrDefault(user, 0.0);
    }

    /** Gives the user a number without charging. */
    public synchronized void addNumber(String user, String number) {
        numbersOf(user).add(number);
    }

    /** A copy of the user's numbers. */
    public synchronized List<String> numbers(String user) {
        return new ArrayList<>(numbersOf(user));
    }

    private List<String> numbersOf(String user) {
        return mNumbers.computeIfAbsent(user, k -> new ArrayList<>());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String user = StubServer.user(ex);
        if (user == null) {
            return;
        }
        Map<String, String> params = StubServer.params(ex);
        String path = ex.getRequestURI().getPath().substring("/emcd/did/".length());
        switch (path) {
        case "numbers":
            StringBuilder numbers = new StringBuilder("[");
            for (String number : numbersOf(user)) {
                numbers.append(numbers.length() > 1 ? "," : "").append("{\"number\":").append(StubServer.quote(number)).append('}');
            }
            StubServer.send(ex, 200, numbers.append(']').toString());
            break;
        case "offers":
            StringBuilder offers = new StringBuilder("[");
            for (Map.Entry<String, Object[]> e : mOffers.entrySet()) {
                Object[] o = e.getValue();
                offers.append(offers.length() > 1 ? "," : "").append(String.format(java.util.Locale.US,
                        "{\"id\":%s,\"countryIso\":%s,\"periodNumber\":%d,\"periodCost\":%.2f,\"startupCost\":%.2f}",
                        StubServer.quote(e.getKey()), StubServer.quote((String) o[0]), o[1], o[2], o[3]));
            }
            StubServer.send(ex, 200, offers.append(']').toString());
            break;
        case "areas":
            Object[] offer = mOffers.get(params.get("offer"));
            if (offer == null) {
                StubServer.send(ex, 400, "unknown offer");
                return;
            }
            StringBuilder areas = new StringBuilder("[");
            for (Map.Entry<String, String[]> e : mAreas.entrySet()) {
                if (e.getValue()[0].equals(offer[0])) {
                    areas.append(areas.length() > 1 ? "," : "").append("{\"id\":").append(StubServer.quote(e.getKey()))
                            .append(",\"areaName\":").append(StubServer.quote(e.getValue()[1])).append('}');
                }
            }
            StubServer.send(ex, 200, areas.append(']').toString());
            break;
        case "buy":
            buy(ex, user, params);
            break;
        case "remove":
            String number = params.get("number");
            if (number == null || !numbersOf(user).remove(number)) {
                StubServer.send(ex, 404, "not your number");
                return;
            }
            boolean release = Boolean.parseBoolean(params.get("remove"));
            if (release && mNumberAreas.containsKey(number)) {
                mReleased.computeIfAbsent(mNumberAreas.get(number), k -> new ArrayDeque<>()).add(number);
            }
            StubServer.send(ex, 200, release ? "released" : "reserved");
            break;
        default:
            StubServer.send(ex, 404, "");
        }
    }

    private void buy(HttpExchange ex, String user, Map<String, String> params) throws IOException {
        Object[] offer = mOffers.get(params.get("offer"));
        String areaId = params.get("area");
        String[] area = areaId == null ? null : mAreas.get(areaId);
        if (offer == null || area == null || !area[0].equals(offer[0])) {
            StubServer.send(ex, 400, "unknown offer or area");
            return;
        }
        double cost = (Double) offer[2] + (Double) offer[3];
        if (balance(user) < cost) {
            StubServer.send(ex, 402, "insufficient funds");
            return;
        }
        mBalances.put(user, balance(user) - cost);
        Deque<String> released = mReleased.get(areaId);
        String number = released != null && !released.isEmpty() ? released.poll() : area[2] + mNextLocal++;
        mNumberAreas.put(number, areaId);
        numbersOf(user).add(number);
        StubServer.send(ex, 200, "{\"number\":" + StubServer.quote(number) + "}");
    }
}
