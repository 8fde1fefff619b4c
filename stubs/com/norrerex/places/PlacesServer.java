// Stands in for the Places web service (text and nearby search), which these machines can't reach.
// Written only from how the place picker calls it: PlacePicker GETs <base>/textsearch/json?query=q
// and <base>/nearbysearch/json?location=lat,lng and reads {"status", "results"}, each result with
// what Place(JSONObject) reads (name, icon, formatted_address, geometry.location.lat/lng). It is a
// small HTTP server on the loopback interface that answers from the made-up places in
// com/norrerex/places/places.json on the class path.
package com.norrerex.places;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Serves the two searches over the places data file; the base URL of a started server goes into
 * the manifest meta-data com.norrerex.places.BASE_URL that the place picker reads.
 */
public class PlacesServer {

    private static final String PLACES = "/com/norrerex/places/places.json";

    /** Base URL of the running server; null until start(). */
    private static String baseUrl;

    /**
     * Starts the server on the loopback interface once and gives its base URL
     * ("http://localhost:port"); later calls give the same URL. Port 0 takes any free port.
     */
    public static synchronized String start(int port) {
        if (baseUrl == null) {
            try (Reader reader = new InputStreamReader(PlacesServer.class.getResourceAsStream(PLACES), StandardCharsets.UTF_8)) {
                List<JsonObject> places = new ArrayList<>();
                for (JsonElement place : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("results")) {
                    places.add(place.getAsJsonObject());
                }
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

                // Text search: places whose name or address holds the query, ignoring case.
                server.createContext("/textsearch/json", exchange -> {
                    String query = param(exchange, "query").toLowerCase(Locale.ROOT);
                    List<JsonObject> found = new ArrayList<>();
                    for (JsonObject place : places) {
                        if (text(place, "name").contains(query) || text(place, "formatted_address").contains(query)) {
                            found.add(place);
                        }
                    }
                    answer(exchange, found);
                });

                // Nearby search: every place, nearest to "lat,lng" first.
                server.createContext("/nearbysearch/json", exchange -> {
                    String[] location = param(exchange, "location").split(",");
                    double lat = Double.parseDouble(location[0]);
                    double lng = Double.parseDouble(location[1]);
                    List<JsonObject> sorted = new ArrayList<>(places);
                    sorted.sort(Comparator.comparingDouble(place -> distance(place, lat, lng)));
                    answer(exchange, sorted);
                });

                // The server's thread takes its daemon flag from the thread that starts it; started
                // from a daemon thread, it does not keep the JVM alive after the app's run ends.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://localhost:" + server.getAddress().getPort();
            } catch (java.net.BindException e) {
                // An earlier start of the app in this JVM (another test sandbox) already serves
                // the same data on that port.
                baseUrl = "http://localhost:" + port;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return baseUrl;
    }

    /** The decoded value of a query parameter, "" when it is absent. */
    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String text(JsonObject place, String key) {
        return place.get(key).getAsString().toLowerCase(Locale.ROOT);
    }

    /**
     * Squared distance on a flat map, with longitude shrunk by the latitude's cosine; enough to
     * rank places that lie close together.
     */
    private static double distance(JsonObject place, double lat, double lng) {
        JsonObject location = place.getAsJsonObject("geometry").getAsJsonObject("location");
        double dLat = location.get("lat").getAsDouble() - lat;
        double dLng = (location.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    /** Writes the results in the web service's shape, status ZERO_RESULTS when there are none. */
    private static void answer(HttpExchange exchange, List<JsonObject> results) throws IOException {
        JsonArray array = new JsonArray();
        results.forEach(array::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        answer.add("results", array);

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
