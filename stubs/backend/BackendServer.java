/*
 * Replacement backend. It stands in for the app's server ("https://www.backend.example") and the
 * palm photo upload host ("http://upload.example:8000"), neither of which can be had here. A small
 * server on the JDK's HttpServer, on a free loopback port, started in-process by the tests and
 * the start command; the app reaches it through the system properties backend.url and upload.url.
 *
 * It works on its own state, kept in memory per instance: users (guest or signed in), their
 * category subscriptions, likes and tags, the articles and categories of the seed data file
 * (backend/seed.json on the classpath, else stubs/backend/seed.json), the daily horoscopes it
 * composes from the seed's per-sign fragments, the placeholder images the articles point to, and
 * the palm photos uploaded for the hand check.
 *
 * Endpoints (all POST JSON unless noted; errors answer 4xx with {"error": "..."}):
 *   /users/addUser             {"user": {...}}                     -> the user's fields
 *   /users/get                 {"user_id"}                         -> the user's fields (404 unknown)
 *   /users/subscribe           {"user_id", "category"}             -> {"user_id", "category_subscriptions"}
 *   /users/unsubscribe         {"user_id", "category"}             -> same
 *   /likes/update/article      {"user_id", "article_id", ["remove"]} -> text: liked|unliked|...
 *   /likes/user/articles       {"user_id"}                         -> {"articles": [...]} newest like first
 *   /tags/user/add             {"user_id", "tags"}                 -> {"user_id", "tags": {tag: count}}
 *   /articles/category         {"categories", ["user_id"], ["limit"]} -> {"articles": [...]}
 *   /articles/site             {"site", ["siteName"], ["category"], ["limit"]} -> {"articles": [...]}
 *   /horoscope/daily           {"sign", "date": "yyyy-MM-dd"}      -> {"sign", "date", "horoscope"}
 *   POST multipart /upload/<name>  part "file"                     -> text: "nohand" or "hand ..."
 *   GET /images/<name>.png     a small solid-colour PNG
 *   GET /articles/<id>.html    the article as a web page (the articles' "url")
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int DEFAULT_LIMIT = 100;
    private static final int IMAGE_WIDTH = 96;
    private static final int IMAGE_HEIGHT = 64;
    // a photo whose channels deviate by no more than this (standard deviation, in levels) from
    // their mean counts as one flat colour
    private static final double FLAT_DEVIATION = 4;

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class User {
        final long id;
        JSONObject profile = new JSONObject();
        String account;        // from auth_data (email or id): the same account signs in to the same user
        long mergedInto = -1;  // a guest merged into a signed-in user
        final List<String> subscriptions = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>(); // article ids, in the order liked
        final Map<String, Integer> tags = new TreeMap<>();

        User(long id) {
            this.id = id;
        }
    }

    private final List<String> categories = new ArrayList<>();
    private final Map<String, JSONObject> articles = new LinkedHashMap<>();
    private final JSONObject horoscopes;
    private final List<String> signs = new ArrayList<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final long startTime = new Date().getTime();
    private long nextUserId = 1;

    private HttpServer server;
    private ExecutorService executor;
    private volatile String url;

    public BackendServer() {
        try {
            JSONObject seed = new JSONObject(new String(readSeed(), UTF8));
            JSONArray cats = seed.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                categories.add(cats.getJSONObject(i).getString("name"));
            }
            JSONArray list = seed.getJSONArray("articles");
            for (int i = 0; i < list.length(); i++) {
                JSONObject article = list.getJSONObject(i);
                articles.put(article.getString("id"), article);
            }
            horoscopes = seed.getJSONObject("horoscope");
            Iterator<String> keys = horoscopes.keys();
            while (keys.hasNext()) {
                signs.add(keys.next());
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the backend seed data", e);
        }
    }

    private static byte[] readSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        if (in == null) {
            // not on the classpath: the source tree, for a run from the project folder
            in = new FileInputStream(new File("stubs/backend/seed.json"));
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    // server lifecycle

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL, e.g. "http://127.0.0.1:40123"; the app's backend.url and upload.url build on it. */
    public String getUrl() {
        return url;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // state, for tests

    /** The user's fields as /users/get answers them, or null for an unknown user. */
    public synchronized JSONObject getUser(long userId) {
        User user = users.get(userId);
        return user == null ? null : userJson(user);
    }

    /** The bytes uploaded under that name (the last part of the upload path), or null. */
    public synchronized byte[] getUpload(String name) {
        return uploads.get(name);
    }

    public synchronized List<String> getUploadNames() {
        return new ArrayList<>(uploads.keySet());
    }

    /** The colour of the placeholder image served as /images/<name>.png (ARGB). */
    public static int placeholderColor(String name) {
        int h = name.hashCode() * 0x9E3779B1;
        return 0xFF000000 | (64 + ((h >>> 8) & 0x7F)) << 16 | (64 + ((h >>> 16) & 0x7F)) << 8 | (64 + ((h >>> 24) & 0x7F));
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("GET".equals(method) && path.matches("/images/[\\w-]+\\.png")) {
                String name = path.substring("/images/".length(), path.length() - ".png".length());
                send(exchange, 200, "image/png", png(IMAGE_WIDTH, IMAGE_HEIGHT, placeholderColor(name)));
            } else if ("GET".equals(method) && path.matches("/articles/\\d+\\.html")) {
                String id = path.substring("/articles/".length(), path.length() - ".html".length());
                send(exchange, 200, "text/html; charset=utf-8", articlePage(id).getBytes(UTF8));
            } else if ("POST".equals(method) && path.matches("/upload/[^/]+")) {
                String answer = upload(path.substring("/upload/".length()),
                        exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
                send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(UTF8));
            } else if ("POST".equals(method)) {
                JSONObject request;
                try {
                    request = new JSONObject(new String(readAll(exchange.getRequestBody()), UTF8));
                } catch (JSONException e) {
                    throw new Failure(400, "the request body is not a JSON object");
                }
                Object answer = api(path, request);
                if (answer instanceof String) {
                    send(exchange, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(UTF8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
                }
            } else {
                throw new Failure(404, "no such endpoint: " + method + " " + path);
            }
        } catch (Failure f) {
            sendError(exchange, f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private synchronized Object api(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/users/addUser":
                return addUser(request);
            case "/users/get":
                return userJson(user(request));
            case "/users/subscribe":
                return subscribe(user(request), category(request.optString("category")), true);
            case "/users/unsubscribe":
                return subscribe(user(request), category(request.optString("category")), false);
            case "/likes/update/article":
                return like(user(request), article(request.optString("article_id")), request.optBoolean("remove", false));
            case "/likes/user/articles":
                return likedArticles(user(request));
            case "/tags/user/add":
                return addTags(user(request), request.optJSONArray("tags"));
            case "/articles/category":
                return categoryArticles(request);
            case "/articles/site":
                return siteArticles(request);
            case "/horoscope/daily":
                return horoscope(request.optString("sign"), request.optString("date"));
            default:
                throw new Failure(404, "no such endpoint: POST " + path);
        }
    }

    // users

    private User user(JSONObject request) {
        User user = users.get(request.optLong("user_id", -1));
        if (user == null) {
            throw new Failure(404, "unknown user: " + request.opt("user_id"));
        }
        return user;
    }

    private JSONObject addUser(JSONObject request) throws JSONException {
        JSONObject fields = request.optJSONObject("user");
        if (fields == null) {
            throw new Failure(400, "missing \"user\"");
        }
        boolean signedIn = fields.optBoolean("signed_in_user", false);
        String account = signedIn ? account(fields.optString("auth_data", null)) : null;

        User user = null;
        if (account != null) {
            for (User known : users.values()) {
                if (account.equals(known.account)) {
                    user = known;
                }
            }
        }
        if (user == null) {
            user = new User(nextUserId++);
            users.put(user.id, user);
        }
        String[] kept = {"countries", "username", "language", "device_id", "device_name", "auth_data", "signed_in_user"};
        for (String key : kept) {
            if (fields.has(key)) {
                user.profile.put(key, fields.get(key));
            }
        }
        if (account != null) {
            user.account = account;
        }

        User guest = users.get(fields.optLong("existing_user_id", -1));
        if (guest != null && guest != user && guest.mergedInto != user.id) {
            for (String category : guest.subscriptions) {
                if (!user.subscriptions.contains(category)) {
                    user.subscriptions.add(category);
                }
            }
            user.likes.addAll(guest.likes);
            for (Map.Entry<String, Integer> tag : guest.tags.entrySet()) {
                Integer count = user.tags.get(tag.getKey());
                user.tags.put(tag.getKey(), (count == null ? 0 : count) + tag.getValue());
            }
            guest.mergedInto = user.id;
        }
        return userJson(user);
    }

    /** The account an auth_data (JSON text) names: its email, else its id; null if none. */
    private static String account(String authData) {
        if (authData == null) {
            return null;
        }
        try {
            JSONObject auth = new JSONObject(authData);
            String email = auth.optString("email", "");
            String id = auth.optString("id", "");
            return !email.isEmpty() ? "email:" + email : !id.isEmpty() ? "id:" + id : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject userJson(User user) {
        try {
            JSONObject json = new JSONObject(user.profile.toString());
            json.put("user_id", user.id);
            json.put("category_subscriptions", new JSONArray(user.subscriptions));
            json.put("liked_articles", new JSONArray(user.likes));
            json.put("tags", new JSONObject(user.tags));
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // subscriptions

    private String category(String name) {
        if (!categories.contains(name)) {
            throw new Failure(400, "unknown category: " + name);
        }
        return name;
    }

    private JSONObject subscriptionsJson(User user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", user.id);
        json.put("category_subscriptions", new JSONArray(user.subscriptions));
        return json;
    }

    private JSONObject subscribe(User user, String category, boolean add) throws JSONException {
        if (add && !user.subscriptions.contains(category)) {
            user.subscriptions.add(category);
        } else if (!add) {
            user.subscriptions.remove(category);
        }
        return subscriptionsJson(user);
    }

    // likes and tags

    private JSONObject article(String id) {
        JSONObject article = articles.get(id);
        if (article == null) {
            throw new Failure(404, "unknown article: " + id);
        }
        return article;
    }

    private String like(User user, JSONObject article, boolean remove) throws JSONException {
        String id = article.getString("id");
        if (remove) {
            return user.likes.remove(id) ? "unliked " + id : "not liked " + id;
        }
        if (user.likes.contains(id)) {
            return "already liked " + id;
        }
        user.likes.add(id);
        return "liked " + id;
    }

    private JSONObject likedArticles(User user) throws JSONException {
        List<String> likes = new ArrayList<>(user.likes);
        Collections.reverse(likes); // newest like first
        JSONArray list = new JSONArray();
        for (String id : likes) {
            list.put(articleJson(articles.get(id)));
        }
        JSONObject answer = new JSONObject();
        answer.put("articles", list);
        return answer;
    }

    private JSONObject addTags(User user, JSONArray tags) throws JSONException {
        if (tags == null) {
            throw new Failure(400, "missing \"tags\"");
        }
        for (int i = 0; i < tags.length(); i++) {
            String tag = tags.getString(i).trim();
            if (!tag.isEmpty()) {
                Integer count = user.tags.get(tag);
                user.tags.put(tag, (count == null ? 0 : count) + 1);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("user_id", user.id);
        answer.put("tags", new JSONObject(user.tags));
        return answer;
    }

    // articles

    private JSONObject categoryArticles(JSONObject request) throws JSONException {
        JSONArray names = request.optJSONArray("categories");
        if (names == null) {
            throw new Failure(400, "missing \"categories\"");
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            if ("for_you".equals(name)) {
                // the user's subscribed categories; every category for a user without any
                User user = users.get(request.optLong("user_id", -1));
                wanted.addAll(user == null || user.subscriptions.isEmpty() ? categories : user.subscriptions);
            } else {
                wanted.add(category(name));
            }
        }
        // newest first within each category, the categories taking turns
        List<List<JSONObject>> lists = new ArrayList<>();
        for (String category : wanted) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject article : newestFirst()) {
                if (category.equals(article.getString("category"))) {
                    list.add(article);
                }
            }
            lists.add(list);
        }
        List<JSONObject> mix = new ArrayList<>();
        for (int round = 0; mix.size() < countAll(lists); round++) {
            for (List<JSONObject> list : lists) {
                if (round < list.size()) {
                    mix.add(list.get(round));
                }
            }
        }
        return articlesAnswer(mix, request.optInt("limit", DEFAULT_LIMIT));
    }

    private static int countAll(List<List<JSONObject>> lists) {
        int n = 0;
        for (List<JSONObject> list : lists) {
            n += list.size();
        }
        return n;
    }

    private JSONObject siteArticles(JSONObject request) throws JSONException {
        String site = request.optString("site", "");
        String siteName = request.optString("siteName", "");
        String category = request.optString("category", "");
        if (site.isEmpty() && siteName.isEmpty()) {
            throw new Failure(400, "missing \"site\" and \"siteName\"");
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject article : newestFirst()) {
            boolean sameSite = !site.isEmpty() ? site.equalsIgnoreCase(article.getString("site"))
                    : siteName.equalsIgnoreCase(article.getString("siteName"));
            if (sameSite && (category.isEmpty() || category.equals(article.getString("category")))) {
                list.add(article);
            }
        }
        return articlesAnswer(list, request.optInt("limit", DEFAULT_LIMIT));
    }

    private List<JSONObject> newestFirst() {
        List<JSONObject> list = new ArrayList<>(articles.values());
        Collections.sort(list, (a, b) -> a.optInt("age_minutes") - b.optInt("age_minutes"));
        return list;
    }

    private JSONObject articlesAnswer(List<JSONObject> list, int limit) throws JSONException {
        if (limit <= 0) {
            limit = DEFAULT_LIMIT;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            array.put(articleJson(list.get(i)));
        }
        JSONObject answer = new JSONObject();
        answer.put("articles", array);
        return answer;
    }

    /** A seed article as the endpoints serve it: absolute url and imageUrl, time from its age. */
    private JSONObject articleJson(JSONObject seed) throws JSONException {
        JSONObject article = new JSONObject(seed.toString());
        article.remove("image");
        article.remove("age_minutes");
        article.put("url", getUrl() + "/articles/" + seed.getString("id") + ".html");
        article.put("imageUrl", getUrl() + "/images/" + seed.getString("image") + ".png");
        article.put("time", formatTime(startTime - seed.getLong("age_minutes") * 60000L));
        return article;
    }

    private static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private synchronized String articlePage(String id) throws JSONException {
        JSONObject article = articles.get(id);
        if (article == null) {
            throw new Failure(404, "unknown article: " + id);
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(article.getString("title"))
                + "</title></head><body><h1>" + html(article.getString("title")) + "</h1><p><i>"
                + html(article.getString("author") + ", " + article.getString("siteName")) + "</i></p><img src=\"/images/"
                + article.getString("image") + ".png\"><p>" + html(article.getString("content")) + "</p></body></html>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // horoscope

    /**
     * The day's reading for a sign, composed from the sign's fragments: one mood, love, career,
     * health and advice fragment each, chosen by the day number in mixed radix (so consecutive
     * days always differ in their mood), plus the ruler, the weekday and a best hour.
     */
    private JSONObject horoscope(String sign, String date) throws JSONException {
        String key = sign.toLowerCase(Locale.ENGLISH);
        if (!horoscopes.has(key)) {
            throw new Failure(400, "unknown sign: " + sign);
        }
        LocalDate day;
        try {
            day = LocalDate.parse(date);
        } catch (RuntimeException e) {
            throw new Failure(400, "date is not yyyy-MM-dd: " + date);
        }
        JSONObject data = horoscopes.getJSONObject(key);
        int signIndex = signs.indexOf(key);
        long n = day.toEpochDay() + 5L * signIndex;
        String[] parts = {"mood", "love", "career", "health", "advice"};
        String[] chosen = new String[parts.length];
        long rest = n;
        for (int i = 0; i < parts.length; i++) {
            JSONArray options = data.getJSONArray(parts[i]);
            chosen[i] = options.getString((int) Math.floorMod(rest, (long) options.length()));
            rest = Math.floorDiv(rest, (long) options.length());
        }
        String ruler = data.getString("ruler");
        String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        int hour = 8 + (int) Math.floorMod(n * 7, 12L);
        String text = "<Zodiac>, " + chosen[0] + " " + Character.toUpperCase(ruler.charAt(0)) + ruler.substring(1)
                + " favours you this " + weekday + ". " + chosen[1] + " " + chosen[2] + " " + chosen[3] + " "
                + chosen[4] + " Your best hour today is around " + hour + ":00.";
        JSONObject answer = new JSONObject();
        answer.put("sign", key);
        answer.put("date", day.toString());
        answer.put("horoscope", text);
        return answer;
    }

    // palm photo check

    private String upload(String name, String contentType, byte[] body) {
        byte[] file = multipartFile(contentType, body);
        synchronized (this) {
            uploads.put(name, file);
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(file));
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image == null || isFlat(image)) {
            return "nohand";
        }
        return "hand found in " + image.getWidth() + "x" + image.getHeight() + " photo " + name;
    }

    private static boolean isFlat(BufferedImage image) {
        double[] sum = new double[3];
        double[] squares = new double[3];
        double n = (double) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                for (int c = 0; c < 3; c++) {
                    int v = (rgb >> (16 - 8 * c)) & 0xFF;
                    sum[c] += v;
                    squares[c] += v * v;
                }
            }
        }
        for (int c = 0; c < 3; c++) {
            double mean = sum[c] / n;
            if (Math.sqrt(Math.max(0, squares[c] / n - mean * mean)) > FLAT_DEVIATION) {
                return false;
            }
        }
        return true;
    }

    /** The content of the multipart/form-data part named "file". */
    private static byte[] multipartFile(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Failure(400, "not a multipart/form-data request");
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(UTF8);
        byte[] headerEnd = "\r\n\r\n".getBytes(UTF8);
        // the first delimiter has no line break before it
        int start = indexOf(body, ("--" + boundary).getBytes(UTF8), 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length - 2;
            if (headersStart + 2 <= body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break; // closing delimiter
            }
            int contentStart = indexOf(body, headerEnd, headersStart);
            if (contentStart < 0) {
                break;
            }
            String headers = new String(body, headersStart, contentStart - headersStart, UTF8);
            contentStart += headerEnd.length;
            int end = indexOf(body, delimiter, contentStart);
            if (end < 0) {
                break;
            }
            if (headers.matches("(?is).*content-disposition:[^\\r\\n]*[; ]name=\"file\".*")) {
                byte[] file = new byte[end - contentStart];
                System.arraycopy(body, contentStart, file, 0, file.length);
                return file;
            }
            start = end + 2;
        }
        throw new Failure(400, "no part named \"file\"");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // placeholder images

    /** A solid-colour RGB PNG, written by hand (no AWT, so it also runs in Robolectric). */
    static byte[] png(int width, int height, int argb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                deflater.write((argb >> 16) & 0xFF);
                deflater.write((argb >> 8) & 0xFF);
                deflater.write(argb & 0xFF);
            }
        }
        deflater.close();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter set, no interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
