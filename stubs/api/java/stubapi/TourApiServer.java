// Stand-in for the tour web API (and the site's files), written for running the app here: every answer is computed from stubs/api/data and stubs/api/files.
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the API under /webservice/ and the site's files (images, media, map tiles) under /.
 * Data: {@code <home>/data/{app,places,tours}.json}; files: {@code <home>/files/}. The home folder
 * is {@code stubs/api} relative to the working directory, or the system property {@code stubapi.home}.
 * Ratings given through setRating live in memory only.
 */
public final class TourApiServer {

    public static final int DEFAULT_PORT = 8765;
    /** Response header that marks this server, so ensureStarted can recognise a running instance. */
    static final String MARK = "X-Stub-Api";
    static final String API = "/webservice/";
    private static final char[] TLS_PASSWORD = "stand-in".toCharArray();
    static final String[] LANGS = {"fr", "en", "es"};
    static final double PROXIMITY_KM = 100;
    private static final Pattern ZIP = Pattern.compile("/map_tiles/circuit(\\d+)/(\\d+)\\.zip");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Ports served by this JVM (by a server it started, or by an instance already running there). */
    private static final Set<Integer> started = new HashSet<>();

    private final Path home;
    private final Path files;
    private final int port;
    private Data data;
    /** Ratings received at run time: tour id → {score, counter}; and the "tour|device" pairs already counted. */
    private final Map<String, double[]> addedRatings = new ConcurrentHashMap<>();
    private final Set<String> raters = ConcurrentHashMap.newKeySet();

    TourApiServer(Path home, int port) {
        this.home = home.toAbsolutePath().normalize();
        this.files = this.home.resolve("files");
        this.port = port;
    }

    static Path homeDir() {
        return Paths.get(System.getProperty("stubapi.home", "stubs/api"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TourApiServer api = new TourApiServer(homeDir(), port);
        api.data(); // fail fast on missing or broken data
        api.create(false).start();
        System.out.println("TourApiServer listening on https://localhost:" + port + "/ (API at " + API + ", data in " + api.home + ")");
    }

    /**
     * Starts the server on this port once per JVM, on daemon threads. If the port is already held by
     * a running instance of this server (e.g. started by hand), that counts as started.
     */
    public static synchronized void ensureStarted(int port) {
        if (started.contains(port)) return;
        TourApiServer api = new TourApiServer(homeDir(), port);
        Exception[] failure = new Exception[1];
        // Threads inherit daemon status, so the server's dispatcher thread is made from a daemon thread.
        Thread starter = new Thread(() -> {
            try {
                api.data();
                api.create(true).start();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "stubapi-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (failure[0] instanceof BindException && !isOurServer(port))
            throw new IllegalStateException("port " + port + " is taken by something other than TourApiServer", failure[0]);
        if (failure[0] != null && !(failure[0] instanceof BindException))
            throw new IllegalStateException("TourApiServer could not start", failure[0]);
        started.add(port);
    }

    static boolean isOurServer(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:" + port + API + "getLanguages/").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.getResponseCode();
            boolean ours = c.getHeaderField(MARK) != null;
            c.disconnect();
            return ours;
        } catch (IOException e) {
            return false;
        }
    }

    /** Over https, as the real site: tls/server.p12 holds the key of a certificate for localhost, which clients trust through tls/truststore.p12. */
    HttpServer create(boolean daemon) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        try (InputStream in = Files.newInputStream(home.resolve("tls/server.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, TLS_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, TLS_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubapi-http");
            t.setDaemon(daemon);
            return t;
        }));
        server.createContext("/", this::handle);
        return server;
    }

    // ------------------------------------------------------------------ request handling

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getResponseHeaders().set(MARK, "TourApiServer");
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            String method = ex.getRequestMethod();
            if (method.equals("OPTIONS")) {
                ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, HEAD, OPTIONS");
                ex.getResponseHeaders().set("Access-Control-Allow-Headers", "api-version, content-type");
                ex.sendResponseHeaders(204, -1);
                return;
            }
            String rawPath = ex.getRequestURI().getRawPath();
            try {
                if (rawPath.startsWith(API) || rawPath.equals(API.substring(0, API.length() - 1))) {
                    api(ex, segments(rawPath.substring(Math.min(rawPath.length(), API.length()))));
                } else {
                    file(ex, ex.getRequestURI().getPath());
                }
            } catch (Exception e) { // never a 500: whatever went wrong reads as "nothing"
                System.err.println("stubapi: " + rawPath + ": " + e);
                json(ex, 404, Map.of("error", "not found"));
            }
        }
    }

    /** Path segments, URL-decoded, with trailing empty segments (a final "/") dropped. */
    static List<String> segments(String rawRest) {
        List<String> segs = new ArrayList<>();
        for (String s : rawRest.split("/", -1)) segs.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        while (!segs.isEmpty() && segs.get(segs.size() - 1).isEmpty()) segs.remove(segs.size() - 1);
        return segs;
    }

    private void api(HttpExchange ex, List<String> s) throws IOException {
        Data d = data();
        String base = baseUrl(ex);
        String endpoint = s.isEmpty() ? "" : s.get(0);
        switch (endpoint) {
            case "getAppMessage": {
                Object msg = s.size() > 1 ? d.map(d.app, "app_messages").get(s.get(1)) : null;
                results(ex, msg == null ? List.of() : List.of(msg));
                return;
            }
            case "getLanguages":
                results(ex, listOf(d.app.get("languages")));
                return;
            case "getSimpleListCatalogV2":
                results(ex, d.tours.stream().filter(t -> t.get("parent") == null)
                        .sorted(Comparator.comparingLong((Map<String, Object> t) -> num(t.get("order")).longValue())
                                .thenComparingInt(t -> Integer.parseInt(str(t, "id"))))
                        .map(t -> summary(d, t, false, null)).collect(Collectors.toList()));
                return;
            case "getToursNearby":      // getToursNearby/<lat>/<lng>/<lang>/<km>/newApi
            case "searchByProximity": { // searchByProximity/<lat>/<lng>/<lang>/newApi
                double lat = parseDouble(s, 1), lng = parseDouble(s, 2);
                double km = endpoint.equals("searchByProximity") ? PROXIMITY_KM : parseDouble(s, 4);
                String lang = s.size() > 3 ? s.get(3) : "";
                if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isNaN(km)) {
                    results(ex, List.of());
                    return;
                }
                List<Object[]> hits = new ArrayList<>();
                for (Map<String, Object> t : d.tours) {
                    double[] at = d.position(t);
                    double dist = at == null ? Double.NaN : haversineKm(lat, lng, at[0], at[1]);
                    if (dist <= km && langMatches(t, lang)) hits.add(new Object[]{t, dist});
                }
                results(ex, hits.stream().map(h -> summary(d, cast(h[0]), true, (Double) h[1])).collect(Collectors.toList()));
                return;
            }
            case "getCircuitSubcircuits":
                results(ex, d.children(s.size() > 1 ? s.get(1) : "").stream()
                        .map(t -> summary(d, t, false, null)).collect(Collectors.toList()));
                return;
            case "getPlacesWhereTours":
                results(ex, places(d));
                return;
            case "getToursByCity":
            case "getToursByState":
            case "getToursByCountry": {
                String key = s.size() > 1 ? s.get(1) : "", lang = s.size() > 2 ? s.get(2) : "";
                results(ex, newestFirst(d.tours.stream().filter(t -> langMatches(t, lang)).filter(t -> {
                    Place p = d.places.get(str(t, "city"));
                    if (p == null) return false;
                    switch (endpoint) {
                        case "getToursByCity": return p.code().equals(key);
                        case "getToursByState": return p.state() != null && key.equalsIgnoreCase(str(p.state(), "iso"));
                        default: return key.equalsIgnoreCase(str(p.country(), "iso"));
                    }
                })).map(t -> summary(d, t, true, null)).collect(Collectors.toList()));
                return;
            }
            case "searchCircuitByKeywords": { // searchCircuitByKeywords/title_description/<keywords>/<lang>/newApi
                List<String> words = s.size() > 2 ? Arrays.stream(fold(s.get(2)).split("\\s+"))
                        .filter(w -> !w.isEmpty()).collect(Collectors.toList()) : List.of();
                String lang = s.size() > 3 ? s.get(3) : "";
                results(ex, words.isEmpty() ? List.of() : newestFirst(d.tours.stream().filter(t -> langMatches(t, lang)).filter(t -> {
                    String title = fold(str(t, "title")), desc = fold(plainText(str(t, "description")));
                    return words.stream().allMatch(w -> title.contains(w) || desc.contains(w));
                })).map(t -> summary(d, t, false, null)).collect(Collectors.toList()));
                return;
            }
            case "getWorldMapPois": {
                List<Object> pois = new ArrayList<>();
                for (Map<String, Object> t : d.tours) {
                    double[] at = d.position(t);
                    if (at == null) continue;
                    pois.add(obj("circuit_id", str(t, "id"), "title", str(t, "title"),
                            "lat", plain(at[0]), "lng", plain(at[1]), "language", str(t, "language")));
                }
                results(ex, pois);
                return;
            }
            case "getFullCircuit": {
                Map<String, Object> t = s.size() > 1 ? d.tourById.get(s.get(1)) : null;
                if (t == null) json(ex, 404, obj("results", List.of()));
                else results(ex, List.of(fullTour(d, t, base)));
                return;
            }
            case "isUpdatesAvailable":
                json(ex, 200, obj("results", updates(d, form(ex).get("tours"))));
                return;
            case "setRating":
                rate(ex, d, s);
                return;
            default:
                json(ex, 404, obj("error", "unknown endpoint"));
        }
    }

    // ------------------------------------------------------------------ answers

    /** The tour summary of the list endpoints (catalogue, searches, nearby, sub-tours). */
    private Map<String, Object> summary(Data d, Map<String, Object> t, boolean withDistance, Double distanceKm) {
        Place p = d.places.get(str(t, "city"));
        Map<String, Object> o = obj("circuit_id", str(t, "id"), "title", str(t, "title"), "slug", str(t, "slug"),
                "org_id", str(t, "org_id"), "org_name", d.orgName(str(t, "org_id")),
                "moderation_date", str(t, "moderation_date"), "last_updated", str(t, "last_updated"),
                "price", str(t, "price"), "circuit_imagepath", str(t, "image"));
        double[] r = rating(t);
        o.put("rating_total_score", plain(r[0]));
        o.put("rating_total_counter", plain(r[1]));
        o.put("place_code", p == null ? null : p.code());
        for (String l : LANGS) o.put("city_name_" + l, p == null ? null : name(p.city(), l));
        for (String l : LANGS) o.put("state_name_" + l, p == null || p.state() == null ? null : name(p.state(), l));
        for (String l : LANGS) o.put("country_nom_" + l, p == null ? "" : nameOrEn(p.country(), l));
        for (String l : LANGS) o.put("country_name_" + l, p == null ? "" : nameOrEn(p.country(), l));
        o.put("state_iso", p == null || p.state() == null ? null : str(p.state(), "iso"));
        o.put("country_iso", p == null ? null : str(p.country(), "iso"));
        o.put("type_transport", str(t, "type_transport"));
        o.put("language", str(t, "language"));
        o.put("is_featured", flag(t.get("is_featured")));
        o.put("is_circuit_head", d.children(str(t, "id")).isEmpty() ? "0" : "1");
        o.put("is_linked", t.get("parent") == null ? "0" : "1");
        o.put("poi_count", String.valueOf(listOf(t.get("pois")).size()));
        Map<String, Map<String, Object>> versions = d.versions(t);
        o.put("circuitOrder", String.valueOf(order(versions, t, "fr")));
        o.put("circuitOrderEn", String.valueOf(order(versions, t, "en")));
        o.put("circuitOrderEs", String.valueOf(order(versions, t, "es")));
        for (String l : LANGS) o.put("id_circuit_" + l, versions.containsKey(l) ? str(versions.get(l), "id") : null);
        if (withDistance) o.put("distance", distanceKm == null ? null : String.format(Locale.ROOT, "%.2f", distanceKm));
        return o;
    }

    /** The full tour (getFullCircuit): what the download stores and the offline screens read back. */
    private Map<String, Object> fullTour(Data d, Map<String, Object> t, String base) {
        Place p = d.places.get(str(t, "city"));
        String lang = str(t, "language");
        List<Map<String, Object>> pois = d.maps(t, "pois");
        Map<String, Object> o = obj("circuit_id", str(t, "id"), "org_id", str(t, "org_id"),
                "org_name", d.orgName(str(t, "org_id")), "title", str(t, "title"), "slug", str(t, "slug"),
                "description", str(t, "description"), "price", str(t, "price"),
                "size", String.format(Locale.ROOT, "%.2f", Math.max(0.01, tourBytes(t) / 1048576.0)),
                "length", String.format(Locale.ROOT, "%.2f", pathKm(pois)),
                "poi_count", String.valueOf(pois.size()), "is_linked", t.get("parent") == null ? "0" : "1",
                "circuit_imagepath", str(t, "image"));
        o.put("city", p == null ? obj("name", "") : obj("name", nameOrEn(p.city(), lang), "place_code", p.code(),
                "state", p.state() == null ? null : nameOrEn(p.state(), lang), "country", nameOrEn(p.country(), lang)));
        o.put("type_transport", str(t, "type_transport"));
        o.put("language", lang);
        double[] r = rating(t);
        o.put("rating_total_score", plain(r[0]));
        o.put("rating_total_counter", plain(r[1]));
        o.put("is_featured", flag(t.get("is_featured")));
        o.put("is_circuit_head", d.children(str(t, "id")).isEmpty() ? "0" : "1");
        Object customMap = t.get("custom_map");
        o.put("use_custom_map", customMap == null ? "0" : "1");
        o.put("custom_map_metadata", customMap == null ? "" : Json.write(customMap));
        Map<String, Map<String, Object>> versions = d.versions(t);
        for (String l : LANGS) {
            Map<String, Object> v = versions.get(l);
            o.put("id_circuit_" + l, v == null ? "0" : str(v, "id") + "/" + str(v, "slug"));
        }
        o.put("hasOtherLang", String.valueOf(versions.size() > 1));
        o.put("circuitOrder", order(versions, t, "fr"));
        o.put("circuitOrderEn", order(versions, t, "en"));
        o.put("circuitOrderEs", order(versions, t, "es"));
        o.put("first_posted", str(t, "first_posted"));
        o.put("moderation_date", str(t, "moderation_date"));
        o.put("last_updated", str(t, "last_updated"));
        List<Object> poiOut = new ArrayList<>();
        for (Map<String, Object> poi : pois) {
            List<Object> contents = new ArrayList<>();
            int order = 0;
            for (Map<String, Object> c : d.maps(poi, "content")) {
                order++;
                String type = str(c, "type");
                contents.add(obj("content_id", String.valueOf(Integer.parseInt(str(poi, "id")) * 10 + order),
                        "content_order", String.valueOf(order), "title", str(c, "title"),
                        "description", str(c, "description"), "lang", lang, "type", type,
                        "first_posted", str(t, "first_posted"), "last_updated", str(t, "last_updated"),
                        "metadata", type.equals("txt") ? "" : Json.write(metadata(c, base))));
            }
            poiOut.add(obj("poi_id", str(poi, "id"), "poi_name", str(poi, "name"),
                    "lat", plain(dbl(poi.get("lat"))), "long", plain(dbl(poi.get("lng"))),
                    "first_posted", str(t, "first_posted"), "last_updated", str(t, "last_updated"),
                    "city", p == null ? "" : nameOrEn(p.city(), lang), "content", contents.isEmpty() ? null : contents));
        }
        o.put("poi", poiOut);
        return o;
    }

    /** A media content's metadata: absolute URLs, size in KB and duration in seconds (both as int text). */
    private Map<String, Object> metadata(Map<String, Object> c, String base) {
        String file = str(c, "file"), thumb = str(c, "thumb"), pano = str(c, "panorama");
        Map<String, Object> m = obj("filePath", base + file, "thumbnailUrl", thumb.isEmpty() ? "" : base + thumb);
        if (!pano.isEmpty()) m.put("panorama", base + pano);
        long bytes = fileSize(pano.isEmpty() ? file : pano);
        m.put("size", String.valueOf((bytes + 1023) / 1024));
        m.put("duration", String.valueOf(c.get("duration") == null ? 0 : num(c.get("duration")).longValue()));
        return m;
    }

    /** The countries, states and cities that have at least one tour. */
    private List<Object> places(Data d) {
        Set<String> used = d.tours.stream().map(t -> str(t, "city")).collect(Collectors.toSet());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> country : d.maps(d.placesJson, "countries")) {
            Map<String, Object> o = obj("iso", str(country, "iso"));
            for (String l : LANGS) o.put("country_name_" + l, name(country, l));
            if (country.get("states") != null) {
                List<Object> states = new ArrayList<>();
                for (Map<String, Object> state : d.maps(country, "states")) {
                    List<Object> cities = cities(d, state, used);
                    if (cities.isEmpty()) continue;
                    Map<String, Object> so = obj("state_iso", str(state, "iso"));
                    for (String l : LANGS) so.put("state_name_" + l, name(state, l));
                    so.put("cities", cities);
                    states.add(so);
                }
                if (states.isEmpty()) continue;
                o.put("states", states);
                o.put("cities", Collections.singletonList(null));
            } else {
                List<Object> cities = cities(d, country, used);
                if (cities.isEmpty()) continue;
                o.put("states", Collections.singletonList(null));
                o.put("cities", cities);
            }
            out.add(o);
        }
        return out;
    }

    private List<Object> cities(Data d, Map<String, Object> parent, Set<String> used) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> city : d.maps(parent, "cities")) {
            if (!used.contains(str(city, "place_code"))) continue;
            Map<String, Object> co = obj("place_code", str(city, "place_code"));
            for (String l : LANGS) co.put("city_name_" + l, name(city, l));
            out.add(co);
        }
        return out;
    }

    /** isUpdatesAvailable: ids whose last_updated is newer than the date sent; "undefined" when none. */
    private Object updates(Data d, String toursField) {
        List<Object> out = new ArrayList<>();
        if (toursField != null) {
            try {
                Object tours = ((Map<?, ?>) Json.parse(toursField)).get("tours");
                List<?> entries = tours instanceof List ? (List<?>) tours : tours == null ? List.of() : List.of(tours);
                for (Object e : entries) {
                    Map<String, Object> entry = cast(e);
                    String id = entry.get("id") == null ? "" : plainOrText(entry.get("id"));
                    Map<String, Object> t = d.tourById.get(id);
                    Long sent = epoch(entry.get("date") == null ? "" : plainOrText(entry.get("date")));
                    Long server = t == null ? null : epoch(str(t, "last_updated"));
                    if (sent != null && server != null && server > sent) out.add(obj("id", id));
                }
            } catch (RuntimeException e) {
                System.err.println("stubapi: isUpdatesAvailable: unreadable tours field: " + e);
            }
        }
        return out.isEmpty() ? "undefined" : out;
    }

    private void rate(HttpExchange ex, Data d, List<String> s) throws IOException {
        String id = s.size() > 1 ? s.get(1) : "";
        if (!d.tourById.containsKey(id)) {
            json(ex, 404, obj("status", "error"));
            return;
        }
        double rating = parseDouble(s, 2);
        String device = s.size() > 3 ? s.get(3) : "";
        if (Double.isNaN(rating) || rating < 0 || rating > 5 || device.isEmpty() || !raters.add(id + "|" + device)) {
            json(ex, 200, obj("status", "error"));
            return;
        }
        addedRatings.compute(id, (k, v) -> v == null ? new double[]{rating, 1} : new double[]{v[0] + rating, v[1] + 1});
        json(ex, 200, obj("status", "success"));
    }

    private double[] rating(Map<String, Object> t) {
        Map<String, Object> r = cast(t.get("rating"));
        double[] extra = addedRatings.getOrDefault(str(t, "id"), new double[2]);
        double score = r == null ? 0 : dbl(r.get("score")), counter = r == null ? 0 : dbl(r.get("counter"));
        return new double[]{score + extra[0], counter + extra[1]};
    }

    /** A language version's order (the tour's own order when that language has no version). */
    private static long order(Map<String, Map<String, Object>> versions, Map<String, Object> t, String lang) {
        return num(versions.getOrDefault(lang, t).get("order")).longValue();
    }

    /** Bytes of everything a download fetches for this tour: image and thumbnails, media, tiles. */
    private long tourBytes(Map<String, Object> t) {
        Set<String> paths = new LinkedHashSet<>();
        String image = str(t, "image");
        if (image.equals("images/default_image.png")) paths.addAll(List.of(image, "images/default_thumb.png"));
        else paths.addAll(List.of(image, image.replace("resized", "thumb")));
        for (Object poi : listOf(t.get("pois")))
            for (Object c : listOf(cast(poi).get("content")))
                for (String k : List.of("file", "thumb", "panorama")) if (cast(c).get(k) != null) paths.add(str(cast(c), k));
        long total = paths.stream().mapToLong(this::fileSize).sum();
        try (Stream<Path> tiles = Files.list(files.resolve("map_tiles/circuit" + str(t, "id")))) {
            total += tiles.mapToLong(f -> f.toFile().length()).sum();
        } catch (IOException ignored) {
            // no tiles for this tour
        }
        return total;
    }

    private long fileSize(String relative) {
        Path f = files.resolve(relative).normalize();
        return f.startsWith(files) ? f.toFile().length() : 0;
    }

    // ------------------------------------------------------------------ files

    private void file(HttpExchange ex, String path) throws IOException {
        Matcher zip = ZIP.matcher(path);
        if (zip.matches()) {
            byte[] body = zip.group(1).equals(zip.group(2)) ? tileZip(files.resolve("map_tiles/circuit" + zip.group(1))) : null;
            if (body == null) notFound(ex);
            else send(ex, 200, "application/zip", body);
            return;
        }
        Path f = files.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) {
            notFound(ex);
            return;
        }
        byte[] body = Files.readAllBytes(f);
        boolean png = body.length > 8 && body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
        String type = png ? "image/png" : contentType(f.getFileName().toString()); // default_thumbHD.jpg holds a PNG
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) { // media players ask for byte ranges
            long n = body.length;
            long from = m.group(1).isEmpty() ? Math.max(0, n - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
            long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
            send(ex, 206, type, Arrays.copyOfRange(body, (int) from, (int) to + 1));
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, 200, type, body);
    }

    /** A flat zip (no directory entries) of the folder's PNG tiles; null when there are none. */
    static byte[] tileZip(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return null;
        List<Path> pngs;
        try (Stream<Path> list = Files.list(dir)) {
            pngs = list.filter(p -> p.getFileName().toString().endsWith(".png")).sorted().collect(Collectors.toList());
        }
        if (pngs.isEmpty()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path p : pngs) {
                zip.putNextEntry(new ZipEntry(p.getFileName().toString()));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "wav", "audio/wav", "mp3", "audio/mpeg", "mp4", "video/mp4", "zip", "application/zip",
            "json", "application/json; charset=utf-8", "html", "text/html; charset=utf-8");

    static String contentType(String name) {
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), "application/octet-stream");
    }

    // ------------------------------------------------------------------ HTTP helpers

    private String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "https://" + (host == null || host.isEmpty() ? "localhost:" + port : host) + "/";
    }

    private static void results(HttpExchange ex, List<?> results) throws IOException {
        json(ex, 200, obj("results", results));
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields from the query string and, for a POST, an x-www-form-urlencoded body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, fields);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), fields);
        }
        return fields;
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ small utilities

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double pathKm(List<Map<String, Object>> pois) {
        double km = 0;
        for (int i = 1; i < pois.size(); i++)
            km += haversineKm(dbl(pois.get(i - 1).get("lat")), dbl(pois.get(i - 1).get("lng")), dbl(pois.get(i).get("lat")), dbl(pois.get(i).get("lng")));
        return km;
    }

    /** Lower case, accents removed, for accent- and case-insensitive matching. */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    static String plainText(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&#39;", "'").replace("&rsquo;", "'").replace("&quot;", "\"");
    }

    /** A "yyyy-MM-dd HH:mm:ss" date, read as UTC, or null if it is not one. */
    static Long epoch(String date) {
        try {
            return LocalDateTime.parse(date.trim(), DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Stream<Map<String, Object>> newestFirst(Stream<Map<String, Object>> tours) {
        return tours.sorted(Comparator.comparing((Map<String, Object> t) -> str(t, "moderation_date")).reversed());
    }

    private static boolean langMatches(Map<String, Object> t, String lang) {
        return lang.equalsIgnoreCase("all") || lang.equalsIgnoreCase(str(t, "language"));
    }

    private static double parseDouble(List<String> s, int i) {
        try {
            return i < s.size() ? Double.parseDouble(s.get(i)) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A name in one language from a {"name":{"fr":..,"en":..}} entry, or null. */
    static String name(Map<String, Object> entry, String lang) {
        Map<String, Object> names = cast(entry.get("name"));
        Object v = names == null ? null : names.get(lang);
        return v == null ? null : v.toString();
    }

    static String nameOrEn(Map<String, Object> entry, String lang) {
        String n = name(entry, lang);
        return n != null ? n : name(entry, "en") != null ? name(entry, "en") : "";
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : plainOrText(v);
    }

    static String plainOrText(Object v) {
        return v instanceof Number ? plain(((Number) v).doubleValue()) : v.toString();
    }

    /** A number as plain text: "3" rather than "3.0", "4.5" as is. */
    static String plain(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    static String flag(Object v) {
        return v != null && (v.equals("1") || v.equals(Boolean.TRUE) || (v instanceof Number && ((Number) v).intValue() == 1)) ? "1" : "0";
    }

    static double dbl(Object v) {
        return num(v).doubleValue();
    }

    static Number num(Object v) {
        if (v instanceof Number) return (Number) v;
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<?> listOf(Object v) {
        return v instanceof List ? (List<?>) v : List.of();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** An insertion-ordered map from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------ data

    /** Loads data/*.json once. */
    synchronized Data data() throws IOException {
        Path dir = home.resolve("data");
        if (data == null) {
            data = new Data(read(dir.resolve("app.json")), read(dir.resolve("places.json")), read(dir.resolve("tours.json")));
        }
        return data;
    }

    private static Map<String, Object> read(Path p) throws IOException {
        return cast(Json.parse(Files.readString(p, StandardCharsets.UTF_8)));
    }

    /** A city with the state (null in a country without states) and country that hold it. */
    record Place(String code, Map<String, Object> city, Map<String, Object> state, Map<String, Object> country) {
        Place(Map<String, Object> city, Map<String, Object> state, Map<String, Object> country) {
            this(str(city, "place_code"), city, state, country);
        }
    }

    static final class Data {
        final Map<String, Object> app, placesJson;
        final List<Map<String, Object>> tours;
        final Map<String, Map<String, Object>> tourById = new LinkedHashMap<>();
        final Map<String, Place> places = new LinkedHashMap<>();

        Data(Map<String, Object> app, Map<String, Object> placesJson, Map<String, Object> toursJson) {
            this.app = app;
            this.placesJson = placesJson;
            this.tours = maps(toursJson, "tours");
            for (Map<String, Object> t : tours) tourById.put(str(t, "id"), t);
            for (Map<String, Object> country : maps(placesJson, "countries")) {
                for (Map<String, Object> city : maps(country, "cities")) places.put(str(city, "place_code"), new Place(city, null, country));
                for (Map<String, Object> state : maps(country, "states"))
                    for (Map<String, Object> city : maps(state, "cities")) places.put(str(city, "place_code"), new Place(city, state, country));
            }
        }

        List<Map<String, Object>> maps(Map<String, Object> m, String key) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : listOf(m.get(key))) if (o instanceof Map) out.add(cast(o));
            return out;
        }

        Map<String, Object> map(Map<String, Object> m, String key) {
            Map<String, Object> v = cast(m.get(key));
            return v == null ? Map.of() : v;
        }

        String orgName(String orgId) {
            for (Map<String, Object> org : maps(app, "organisations")) if (str(org, "id").equals(orgId)) return str(org, "name");
            return "";
        }

        List<Map<String, Object>> children(String id) {
            return tours.stream().filter(t -> !id.isEmpty() && id.equals(str(t, "parent")))
                    .sorted(Comparator.comparingLong(t -> num(t.get("order")).longValue())).collect(Collectors.toList());
        }

        /** The tour's language versions, itself included: its translations and the tours naming it as theirs. */
        Map<String, Map<String, Object>> versions(Map<String, Object> t) {
            Map<String, Map<String, Object>> v = new LinkedHashMap<>();
            v.put(str(t, "language"), t);
            Map<String, Object> tr = cast(t.get("translations"));
            if (tr != null) for (Object id : tr.values()) {
                Map<String, Object> o = id == null ? null : tourById.get(plainOrText(id));
                if (o != null) v.putIfAbsent(str(o, "language"), o);
            }
            for (Map<String, Object> o : tours) {
                Map<String, Object> otr = cast(o.get("translations"));
                if (otr != null && otr.values().stream().anyMatch(x -> x != null && plainOrText(x).equals(str(t, "id"))))
                    v.putIfAbsent(str(o, "language"), o);
            }
            return v;
        }

        /** Where a tour is: its first POI; null if it has none. */
        double[] position(Map<String, Object> t) {
            List<Map<String, Object>> pois = maps(t, "pois");
            return pois.isEmpty() ? null : new double[]{dbl(pois.get(0).get("lat")), dbl(pois.get(0).get("lng"))};
        }
    }

    // ------------------------------------------------------------------ JSON

    /** A minimal JSON reader (objects → LinkedHashMap, arrays → ArrayList, numbers → Long/Double) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.skip() < p.s.length()) throw p.error("trailing text");
            return v;
        }

        private Object value() {
            if (skip() >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next('}')) return m;
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (next(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next(']')) return l;
                do l.add(value()); while (next(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected '" + c + "'");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return b.toString();
        }

        /** Skips white space; returns the new position. */
        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private boolean next(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof Double || v instanceof Float) b.append(plain(((Number) v).doubleValue()));
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                b.append(j);
            } else if (v instanceof List) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object o : (List<?>) v) j.add(write(o));
                b.append(j);
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
