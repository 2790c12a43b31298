/*
 * A small working replacement for the app's web service, which cannot be had: JSON-RPC 2.0 at
 * <url>/ws/query.php, plus the pages the app's WebViews load (displayfishery.php?id=N, about.htm,
 * help.htm) and the content items' stream playlists (media/*.m3u8).
 *
 * It runs on the JDK's HttpServer on the loopback address, keeps users, sessions, catches,
 * comments and follows in memory, and starts from data.json beside it (places, fisheries, content
 * items, a few anglers with catches, comments and follows). Every answer is computed from that data
 * and what the app sent. Pictures it has no source for (weather, map, flag, pressure graph, content
 * and seed photos) are one-colour placeholders; thumbnails are scaled from the photo sent; weather
 * values it cannot know are "-". Purchases are never paid.
 *
 * Started by the tests and the start example with start(port), or on its own with main.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Server
{
    /**
     * Set while the class initialises and before the colour constants below are built, so that the
     * image work (BufferedImage, ImageIO, Graphics2D) runs without a display.
     */
    static
    {
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * disableHtmlEscaping keeps characters such as <, > and & literal in the JSON text.
     * serializeNulls makes JsonNull values appear, so a reply to a request without an id still
     * carries "id": null.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * The ounce in grams, used both to read "i" weights and to print the imperial form.
     */
    private static final double GRAMS_PER_OUNCE = 28.349523125;
    /**
     * Bits of a catch's flags. Bit 1 closes a catch to new comments in saveComment. Bit 8 hides
     * the catch from everyone but its angler in visible().
     */
    private static final int FLAG_NO_COMMENTS = 1;
    private static final int FLAG_DO_NOT_SHARE = 8;
    private static final Color WEATHER_COLOUR = new Color(0x87CEEB);
    private static final Color MAP_COLOUR = new Color(0xB5D29B);

    /**
     * One account. Seed users come from data.json and new ones from register. Nothing in this
     * class deletes a user, so users.get on a stored id always finds one.
     */
    private static class User
    {
        /**
         * Seconds since the epoch, as are every created and caught time kept here.
         */
        long id, created;
        /**
         * device starts empty and holds the deviceInfo of the last login or checkSession.
         */
        String email, pwd, first, last, country, category, device = "";
        /**
         * Colour of the placeholder picture shown when the user has no profile picture.
         */
        Color colour;
        /**
         * Any nonzero value lets deleteCatch remove other users' catches. account() sends it as
         * isAdmin.
         */
        int admin;
        /**
         * thumb caches pic scaled to 96 pixels wide. It is built on first use by profileThumb and
         * cleared when updateProfile stores a new picture.
         */
        byte[] pic, thumb;
    }

    /**
     * A reported catch. Seed catches get a one-colour photo, while submitted ones keep the bytes
     * the app sent.
     */
    private static class Catch
    {
        long id, userId, caught, created;
        String description, bait, notes, location, peg, waterName;
        /**
         * grams is the only stored weight; metric() and imperial() derive both printed forms from
         * it.
         */
        double lat, lng, grams;
        int flags;
        /**
         * thumb is built lazily by catchJson at 160 pixels wide and then reused.
         */
        byte[] photo, thumb;
    }

    private static class Comment
    {
        long id, catchId, userId, created;
        String text;
    }

    /**
     * A follow of either an angler (anglerId nonzero, lat/lng 0, radius "m0") or a place (anglerId
     * 0, with a position and a radius such as "m5" or "k10").
     */
    private static class Follow
    {
        long id, userId, anglerId;
        double lat, lng;
        String description, radius;
    }

    /**
     * Carries a JSON-RPC error code to rpc(), which turns it into the reply's error object.
     * Negative codes from -32001 down are this server's own.
     */
    private static class RpcError extends Exception
    {
        final int code;

        RpcError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    /**
     * Four request threads, so requests can arrive together. Every method that touches the maps
     * below is synchronized on this Server for that reason.
     */
    private final ExecutorService executor;
    /**
     * Insertion-ordered, so byEmail and the Big Match id tie-break see users in
     * seed-then-registration order.
     */
    private final Map<Long, User> users = new LinkedHashMap<>();
    /**
     * Session id to user id. Entries are only added, so a session id stays valid until the server
     * stops.
     */
    private final Map<Long, Long> sessions = new HashMap<>();
    private final Map<Long, Catch> catches = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Long, Follow> follows = new LinkedHashMap<>();
    /**
     * Records of facebookPublish calls. They are read back only through published().
     */
    private final List<JsonObject> published = new ArrayList<>();
    private final List<String> resets = new ArrayList<>();
    /**
     * Encoded placeholder pictures, keyed by size and colour. The key is built in placeholder().
     */
    private final Map<String, byte[]> placeholders = new HashMap<>();
    private JsonArray places, fisheries, content;
    /**
     * Both come from data.json's settings. account() passes them to the app on every login and
     * session check.
     */
    private long rmAnglerId;
    private int maxFollows;
    /**
     * One counter shared by registered users, submitted catches, all comments and all follows.
     * Seed users and catches keep the ids given in data.json.
     */
    private long nextId = 1000;
    /**
     * Session ids count up from a start that changes from run to run, because it takes in the
     * clock.
     */
    private long nextSession = 100000 + System.nanoTime() % 100000;

    private Server(int port) throws IOException
    {
        // The seed data is loaded before the socket opens, so no request can see an empty store.
        load();
        // Bound to the loopback address only. Port 0 lets the system choose a free port, which
        // url() then reports. Backlog 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads, so the request pool alone does not keep the JVM running.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static Server start(int port)
    {
        try
        {
            return new Server(port);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The value the app's server setting takes; the app adds /ws/query.php, /about.htm, ... */
    public String url()
    {
        // Reads the port actually bound, so it gives the chosen port even when start(0) was used.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop()
    {
        // stop(0) does not wait for open exchanges. shutdownNow interrupts any request thread
        // still running.
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args)
    {
        // The first argument is the port, 8080 by default. The printed URL is what the app's
        // server setting should hold.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    // ---- what the server holds, for the tests ----

    /** The user's catches, newest first, as getCatchList lists them. */
    public synchronized List<JsonObject> catchesOf(long userId)
    {
        List<JsonObject> result = new ArrayList<>();
        // Unlike getCatchList, there is no "do not share" filter here, so tests see every catch of
        // the user.
        for (Catch c : newestFirst(catches.values()))
        {
            if (c.userId == userId)
            {
                result.add(catchJson(c, new JsonObject(), false));
            }
        }
        return result;
    }

    /** The catch's comments, newest first, as getCommentList lists them. */
    public synchronized List<JsonObject> commentsOf(long catchId)
    {
        List<JsonObject> result = new ArrayList<>();
        for (Comment c : commentList(catchId))
        {
            result.add(commentJson(c));
        }
        return result;
    }

    public synchronized List<JsonObject> followsOf(long userId)
    {
        List<JsonObject> result = new ArrayList<>();
        for (Follow f : followList(userId))
        {
            result.add(followJson(f));
        }
        return result;
    }

    /** Every facebookPublish received: user_id, catch_id, type. */
    public synchronized List<JsonObject> published()
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : published)
        {
            // Deep copies, so a test that edits the returned objects cannot change what the server
            // recorded.
            result.add(o.deepCopy());
        }
        return result;
    }

    /** The e-mails a password reset was sent to. */
    public synchronized List<String> passwordResets()
    {
        return new ArrayList<>(resets);
    }

    /**
     * The user's account (id, email, pwd, first_name, last_name, country_code, category, has_picture, and device:
     * the deviceInfo of the last login or session check), or null.
     */
    public synchronized JsonObject user(String email)
    {
        User u = byEmail(email);
        // The password comes back as stored, so tests can check what register or updateProfile
        // saved.
        return u == null ? null : obj("id", u.id, "email", u.email, "pwd", u.pwd, "first_name", u.first, "last_name", u.last,
                "country_code", u.country, "category", u.category, "has_picture", u.pic != null, "device", u.device);
    }

    // ---- seed data ----

    private void load() throws IOException
    {
        JsonObject data;
        // data.json is read from the classpath next to Server.class, in the server package.
        try (Reader in = new InputStreamReader(Server.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8))
        {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        // One clock reading for all seed rows. Their ages (createdDaysAgo, hoursAgo) become times
        // relative to the moment the server starts, so the seed data always looks recent.
        long now = now();
        JsonObject settings = data.getAsJsonObject("settings");
        rmAnglerId = settings.get("rm_angler_id").getAsLong();
        maxFollows = settings.get("max_follows").getAsInt();
        places = data.getAsJsonArray("places");
        fisheries = data.getAsJsonArray("fisheries");
        content = data.getAsJsonArray("content");

        for (JsonElement e : data.getAsJsonArray("users"))
        {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = id(o, "id");
            u.email = str(o, "email");
            u.pwd = str(o, "pwd");
            u.first = str(o, "first_name");
            u.last = str(o, "last_name");
            u.country = str(o, "country_code");
            u.category = str(o, "category");
            u.admin = (int) id(o, "admin");
            u.colour = Color.decode(str(o, "colour"));
            // For example, createdDaysAgo 3 gives now - 259200 seconds.
            u.created = now - id(o, "createdDaysAgo") * 86400;
            users.put(u.id, u);
        }
        for (JsonElement e : data.getAsJsonArray("catches"))
        {
            JsonObject o = e.getAsJsonObject();
            Catch c = new Catch();
            c.id = id(o, "id");
            c.userId = id(o, "user_id");
            c.description = str(o, "description");
            c.bait = str(o, "bait");
            c.notes = str(o, "notes");
            c.lat = num(o, "lat");
            c.lng = num(o, "lng");
            // describe() needs places and fisheries, which is why those arrays are assigned above
            // before this loop runs.
            c.location = describe(c.lat, c.lng);
            c.peg = str(o, "peg");
            c.waterName = str(o, "water_name");
            c.flags = (int) id(o, "flags");
            // created equals caught for seed catches; submitted ones record the receipt time as
            // created.
            c.caught = now - id(o, "hoursAgo") * 3600;
            c.created = c.caught;
            // A 600 x 400 JPEG in the seed colour stands in for the photo. It is later scaled for
            // thumbnails like a real one.
            c.photo = encode(solid(600, 400, Color.decode(str(o, "colour"))), "jpg");
            try
            {
                // A bad weight in data.json stops the server from starting, instead of being sent
                // back as an RPC error.
                c.grams = parseWeight(str(o, "weight"));
            }
            catch (RpcError err)
            {
                throw new IllegalStateException(err.getMessage());
            }
            catches.put(c.id, c);
        }
        for (JsonElement e : data.getAsJsonArray("comments"))
        {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            // Seed comments and follows have no id in data.json; they take ids from the shared
            // counter.
            c.id = nextId++;
            c.catchId = id(o, "catch_id");
            c.userId = id(o, "user_id");
            c.text = str(o, "comment");
            c.created = now - id(o, "hoursAgo") * 3600;
            comments.put(c.id, c);
        }
        for (JsonElement e : data.getAsJsonArray("follows"))
        {
            JsonObject o = e.getAsJsonObject();
            Follow f = new Follow();
            f.id = nextId++;
            f.userId = id(o, "user_id");
            f.anglerId = id(o, "angler_id");
            // An angler follow may leave out lat, lng and radius. They default to 0, 0 and "m0",
            // the same values saveFollow stores for one.
            f.lat = o.has("lat") ? num(o, "lat") : 0;
            f.lng = o.has("lng") ? num(o, "lng") : 0;
            f.radius = o.has("radius") ? str(o, "radius") : "m0";
            f.description = str(o, "description");
            follows.put(f.id, f);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            // Only the path is matched; the query string is read separately by query().
            String path = ex.getRequestURI().getPath();
            if (path.equals("/ws/query.php"))
            {
                // JSON-RPC answers always use HTTP 200; any failure is reported inside the JSON
                // reply.
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json; charset=utf-8", rpc(body));
            }
            else if (path.equals("/displayfishery.php"))
            {
                // An unknown or missing id gives null from fisheryPage and so a 404 with a short
                // HTML page.
                String page = fisheryPage(query(ex, "id"));
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8",
                        page == null ? "<html><body><p>No such fishery.</p></body></html>" : page);
            }
            else if (path.equals("/about.htm") || path.equals("/help.htm"))
            {
                // about.htm and help.htm are classpath resources next to this class, found by
                // dropping the leading slash.
                try (InputStream in = Server.class.getResourceAsStream(path.substring(1)))
                {
                    send(ex, 200, "text/html; charset=utf-8", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            else if (path.startsWith("/media/") && path.endsWith(".m3u8"))
            {
                // Every .m3u8 name gets the same playlist, which has no segments and ends at once.
                send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-ENDLIST\n");
            }
            else
            {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            }
        }
        finally
        {
            // The exchange is closed however the branch ends, including when writing the reply
            // throws.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException
    {
        // The length passed to sendResponseHeaders is the UTF-8 byte count, not the character
        // count, so non-ASCII text still gets a correct Content-Length.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /**
     * Returns the raw, undecoded value of the first key=value pair whose key matches, or "" when
     * there is none. For "?id=7&x=1" and key "id" it gives "7".
     */
    private static String query(HttpExchange ex, String key)
    {
        String q = ex.getRequestURI().getQuery();
        if (q != null)
        {
            for (String pair : q.split("&"))
            {
                if (pair.startsWith(key + "="))
                {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return "";
    }

    /**
     * Builds the reply in the order jsonrpc, then result or error, then id. A parse failure leaves
     * id null. An unknown exception becomes -32603 with its text.
     */
    private String rpc(String body)
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        JsonElement id = JsonNull.INSTANCE;
        try
        {
            JsonObject request;
            try
            {
                // A body that is not a JSON object, such as an array or a plain number, also lands
                // here, because getAsJsonObject throws.
                request = JsonParser.parseString(body).getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                throw new RpcError(-32700, "Parse error");
            }
            // The id is taken before the method check, so even an invalid request gets its own id
            // back.
            if (request.has("id"))
            {
                id = request.get("id");
            }
            if (!request.has("method"))
            {
                throw new RpcError(-32600, "Invalid request");
            }
            // Missing or non-object params count as an empty object. Every handler then sees its
            // absent values as "", NaN or 0 through str, num and id.
            JsonObject params = request.has("params") && request.get("params").isJsonObject()
                    ? request.getAsJsonObject("params") : new JsonObject();
            reply.add("result", call(request.get("method").getAsString(), params));
        }
        catch (RpcError e)
        {
            reply.add("error", error(e.code, e.getMessage()));
        }
        catch (RuntimeException e)
        {
            reply.add("error", error(-32603, "Internal error: " + e));
        }
        reply.add("id", id);
        return GSON.toJson(reply);
    }

    private static JsonObject error(int code, String message)
    {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        return err;
    }

    /**
     * Synchronized, so handlers read and change the shared maps one at a time even though four
     * threads serve requests.
     */
    private synchronized JsonObject call(String method, JsonObject p) throws RpcError
    {
        switch (method)
        {
            case "login": return login(p);
            case "checkSession": return checkSession(p);
            case "resetPassword": return resetPassword(p);
            case "register": return register(p);
            case "updateProfile": return updateProfile(p);
            case "getUserProfile": return getUserProfile(p);
            case "submitCatchv2": return submitCatch(p);
            case "getCatch": return getCatch(p);
            case "getCatchList": return getCatchList(p);
            case "deleteCatch": return deleteCatch(p);
            case "getCatchPinList": return getCatchPinList(p);
            case "getFisheryList": return getFisheryList(p);
            case "getCommentList": return getCommentList(p);
            case "saveComment": return saveComment(p);
            case "getBigMatchList": return getBigMatchList(p);
            case "saveFollow": return saveFollow(p);
            case "deleteFollow": return deleteFollow(p);
            case "getContent": return getContent(p);
            case "geocode": return geocode(p);
            case "reverseGeocode": return reverseGeocode(p);
            case "facebookPublish": return facebookPublish(p);
            case "verifyPurchase": return verifyPurchase(p);
            default: throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    // ---- accounts ----

    private JsonObject login(JsonObject p) throws RpcError
    {
        // The app sends the e-mail in "userId". byEmail trims it and ignores case, while the
        // password must match exactly.
        User u = byEmail(str(p, "userId"));
        check(u != null, -32001, "E-mail not recognised");
        check(u.pwd.equals(str(p, "pwd")), -32002, "Wrong password for " + u.email);
        // Each login opens a new session. Earlier sessions of the same user stay valid.
        long session = nextSession++;
        sessions.put(session, u.id);
        // The device is recorded only after both checks pass, so a failed login leaves it as it
        // was.
        u.device = str(p, "deviceInfo");
        JsonObject r = account(u, session);
        r.addProperty("thumb_image_data", b64(profileThumb(u)));
        r.addProperty("user_id", u.id);
        r.addProperty("user_name", fullName(u));
        r.addProperty("email", u.email);
        return r;
    }

    private JsonObject checkSession(JsonObject p) throws RpcError
    {
        // Fails with -32003 when sessionId is unknown. On success it returns the same account
        // block as login, but without the name, e-mail and picture.
        User u = sessionUser(p);
        u.device = str(p, "deviceInfo");
        return account(u, id(p, "sessionId"));
    }

    private JsonObject account(User u, long session)
    {
        JsonArray list = new JsonArray();
        for (Follow f : followList(u.id))
        {
            list.add(followJson(f));
        }
        // The follows go out with every login and session check, so the app's list matches what
        // the server holds.
        return obj("sessionId", session, "isAdmin", u.admin, "rm_angler_id", rmAnglerId, "max_follows", maxFollows,
                "follows", list);
    }

    private JsonObject resetPassword(JsonObject p) throws RpcError
    {
        User u = byEmail(str(p, "loginId"));
        check(u != null, -32001, "E-mail not recognised");
        // Nothing is sent; the address is only recorded for passwordResets().
        resets.add(u.email);
        return new JsonObject();
    }

    private JsonObject register(JsonObject p) throws RpcError
    {
        // For registration "userId" is the e-mail. It is trimmed before checking and storing, and
        // byEmail also ignores case, so two addresses that differ only in case count as one.
        String email = str(p, "userId").trim();
        check(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), -32602, "Please give a valid e-mail address");
        // The checks run in this order and the first failure is returned. A user is stored only
        // after all pass and the picture has been read.
        check(byEmail(email) == null, -32005, "The e-mail " + email + " is already registered");
        check(str(p, "pwd").length() >= 6, -32602, "The password must have at least 6 characters");
        check(!str(p, "name").trim().isEmpty(), -32602, "Please give your name");
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.pwd = str(p, "pwd");
        // A single name word gives an empty last name; see setName.
        setName(u, str(p, "name"));
        u.country = str(p, "countryCode");
        u.category = str(p, "category");
        u.colour = colourOf(email);
        u.created = now();
        // The picture is optional. An empty string stores none, but a string that is not a
        // readable image fails the whole registration with -32602.
        u.pic = image(str(p, "profilePic"));
        users.put(u.id, u);
        return obj("user_id", u.id);
    }

    private JsonObject updateProfile(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        String pwd = str(p, "pwd");
        // An empty pwd keeps the old password. Any other value must have at least 6 characters.
        check(pwd.isEmpty() || pwd.length() >= 6, -32602, "The password must have at least 6 characters");
        // The picture is read before any field changes, so an unreadable picture fails the call
        // with the profile untouched.
        byte[] pic = image(str(p, "profilePic"));
        u.pwd = pwd.isEmpty() ? u.pwd : pwd;
        if (!str(p, "name").trim().isEmpty())
        {
            setName(u, str(p, "name"));
        }
        // Empty country code and category keep the stored values, so the app can send only what
        // changed.
        u.country = str(p, "countryCode").isEmpty() ? u.country : str(p, "countryCode");
        u.category = str(p, "category").isEmpty() ? u.category : str(p, "category");
        if (pic != null)
        {
            u.pic = pic;
            // Clearing the cached thumbnail makes profileThumb rebuild it from the new picture.
            u.thumb = null;
        }
        return obj("thumb_image_data", b64(profileThumb(u)));
    }

    private JsonObject getUserProfile(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        // Only the caller's own profile is returned, found through the session.
        return obj("profile", obj("first_name", u.first, "last_name", u.last, "country_code", u.country,
                "category", u.category, "email", u.email));
    }

    // ---- catches ----

    private JsonObject submitCatch(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        Catch c = new Catch();
        // The checks run in order: species, weight, position, then photo, and the first failure is
        // the error returned. The id is taken only after all pass, so a rejected catch uses no id.
        c.description = str(p, "description").trim();
        check(!c.description.isEmpty(), -32602, "Please give the species");
        c.grams = parseWeight(str(p, "weight"));
        c.lat = num(p, "lat");
        c.lng = num(p, "lng");
        // NaN means lat or lng was missing or not a number; see num().
        check(!Double.isNaN(c.lat) && !Double.isNaN(c.lng), -32602, "Please give the place of the catch");
        c.photo = image(str(p, "image"));
        check(c.photo != null, -32602, "Please add a photo of the catch");
        c.id = nextId++;
        c.userId = u.id;
        c.bait = str(p, "bait");
        c.notes = str(p, "notes");
        // Without a location from the app, the name of the nearest place or fishery is used, or
        // the distance to it.
        c.location = str(p, "location").isEmpty() ? describe(c.lat, c.lng) : str(p, "location");
        c.peg = str(p, "peg");
        c.waterName = str(p, "waterName");
        c.flags = (int) id(p, "flags");
        c.created = now();
        // caught missing, zero or negative means the catch is dated at the moment it is received.
        c.caught = id(p, "caught") > 0 ? id(p, "caught") : c.created;
        catches.put(c.id, c);
        return obj("catch_id", c.id);
    }

    private JsonObject getCatch(JsonObject p) throws RpcError
    {
        // Looked up by id alone; no session is needed. Unknown ids give -32004.
        Catch c = findCatch(id(p, "catchId"));
        JsonObject format = p.has("format") && p.get("format").isJsonObject() ? p.getAsJsonObject("format") : new JsonObject();
        return obj("catch", catchJson(c, format, true));
    }

    private JsonObject getCatchList(JsonObject p) throws RpcError
    {
        User me = optUser(p);
        // userId -1 means the caller's own catches and needs a session. 0 or missing means every
        // angler, and any other value means that angler.
        long userId = id(p, "userId") == -1 ? sessionUser(p).id : id(p, "userId");
        String text = str(p, "text").trim().toLowerCase(Locale.ROOT);
        double lat = num(p, "lat"), lng = num(p, "lng"), range = num(p, "rangeInMiles");
        boolean hasPos = !Double.isNaN(lat) && !Double.isNaN(lng);
        Set<Long> ids = new HashSet<>();
        // catchIds may be separated by commas, semicolons or spaces. A part that is not a number
        // throws and surfaces as -32603 from rpc().
        for (String s : str(p, "catchIds").split("[,;\\s]+"))
        {
            if (!s.isEmpty())
            {
                ids.add(Long.parseLong(s));
            }
        }
        List<Catch> found = new ArrayList<>();
        for (Catch c : newestFirst(catches.values()))
        {
            // The range filter applies only with a position and a range above 0. A missing range
            // is NaN, and !(NaN > 0) is true, so that case passes every catch.
            if ((userId <= 0 || c.userId == userId) && visible(c, me) && (ids.isEmpty() || ids.contains(c.id))
                    && (text.isEmpty() || matches(c, text)) && (!hasPos || !(range > 0) || miles(lat, lng, c.lat, c.lng) <= range))
            {
                found.add(c);
            }
        }
        // Flag bit 32 with a position re-sorts the matches nearest first. Otherwise they stay
        // newest first.
        if (hasPos && (id(p, "flags") & 32) != 0)
        {
            found.sort(Comparator.comparingDouble(c -> miles(lat, lng, c.lat, c.lng)));
        }
        JsonObject r = new JsonObject();
        JsonArray list = new JsonArray();
        // page() writes count, nextOffset and remain into r before the catches are added.
        for (Catch c : page(found, p, r))
        {
            list.add(catchJson(c, new JsonObject(), false));
        }
        r.add("catches", list);
        return r;
    }

    private JsonObject deleteCatch(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        Catch c = findCatch(id(p, "catchId"));
        // The owner or any admin may delete. The catch's comments go with it, while follows are
        // left as they are.
        check(c.userId == u.id || u.admin != 0, -32006, "You can only delete your own catches");
        catches.remove(c.id);
        comments.values().removeIf(m -> m.catchId == c.id);
        return obj("catch_id", c.id);
    }

    private JsonObject getCatchPinList(JsonObject p)
    {
        User me = optUser(p);
        String text = str(p, "text").trim().toLowerCase(Locale.ROOT);
        // bounds() gives null when lat or lng is not a "north,south" or "east,west" pair, and
        // inBounds then lets every position through.
        double[] box = bounds(p);
        long userId = id(p, "userId");
        Map<String, JsonObject> pins = new LinkedHashMap<>();
        for (Catch c : newestFirst(catches.values()))
        {
            // Here only a userId above 0 filters; the -1 shorthand of getCatchList does nothing in
            // this method.
            if ((userId > 0 && c.userId != userId) || !visible(c, me) || (!text.isEmpty() && !matches(c, text))
                    || !inBounds(box, c.lat, c.lng))
            {
                continue;
            }
            // One pin per angler and place (to about 100 m): the newest catch there, and how many.
            String key = c.userId + ":" + Math.round(c.lat * 1000) + ":" + Math.round(c.lng * 1000);
            // Catches arrive newest first, so the first catch with a key fixes the pin's catchId
            // and description, and later ones only raise catchCount. Rounding to 1/1000 degree
            // means, for example, latitudes 51.5004 and 51.4996 share key part 51500.
            JsonObject pin = pins.get(key);
            if (pin != null)
            {
                pin.addProperty("catchCount", pin.get("catchCount").getAsInt() + 1);
                continue;
            }
            User u = users.get(c.userId);
            pins.put(key, obj("catchCount", 1, "lat", c.lat, "lng", c.lng, "firstName", u.first, "lastName", u.last,
                    "catchId", c.id, "userId", c.userId, "description", c.description));
        }
        JsonArray list = new JsonArray();
        pins.values().forEach(list::add);
        return obj("catchPins", list);
    }

    private JsonObject getFisheryList(JsonObject p)
    {
        String text = str(p, "text").trim().toLowerCase(Locale.ROOT);
        double[] box = bounds(p);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : fisheries)
        {
            JsonObject f = e.getAsJsonObject();
            // The search text is matched as a substring of name, description and species together,
            // lowercased.
            String words = (str(f, "name") + " " + str(f, "description") + " " + str(f, "species")).toLowerCase(Locale.ROOT);
            if ((text.isEmpty() || words.contains(text)) && inBounds(box, num(f, "lat"), num(f, "lng")))
            {
                found.add(f);
            }
        }
        JsonObject r = new JsonObject();
        JsonArray list = new JsonArray();
        // Only the summary fields go into the list; the full fishery record is served by the
        // displayfishery.php page.
        for (JsonObject f : page(found, p, r))
        {
            list.add(obj("id", id(f, "id"), "name", str(f, "name"), "catId", id(f, "catId"), "lat", num(f, "lat"),
                    "lng", num(f, "lng")));
        }
        r.add("fisheries", list);
        return r;
    }

    // ---- comments ----

    private JsonObject getCommentList(JsonObject p) throws RpcError
    {
        // The paging counts and the list sit together inside a "comments" object, unlike the flat
        // lists of the other list methods.
        Catch c = findCatch(id(p, "catchId"));
        JsonObject wrap = new JsonObject();
        JsonArray list = new JsonArray();
        for (Comment m : page(commentList(c.id), p, wrap))
        {
            list.add(commentJson(m));
        }
        wrap.add("list", list);
        // An unknown catch gives -32004 before any paging is done.
        return obj("comments", wrap);
    }

    private JsonObject saveComment(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        Catch c = findCatch(id(p, "catchId"));
        // Closed comments block new comments and also edits of old ones, because this check runs
        // first.
        check((c.flags & FLAG_NO_COMMENTS) == 0, -32006, "Comments are closed for this catch");
        String text = str(p, "comment").trim();
        check(!text.isEmpty(), -32602, "Please write a comment");
        // id 0 creates a comment. Any other id must name a comment by the same user, and editing
        // it changes only the text, not its catch or time.
        Comment m = comments.get(id(p, "id"));
        if (id(p, "id") != 0)
        {
            check(m != null && m.userId == u.id, -32004, "No such comment");
        }
        else
        {
            m = new Comment();
            m.id = nextId++;
            m.catchId = c.id;
            m.userId = u.id;
            m.created = now();
            comments.put(m.id, m);
        }
        m.text = text;
        return obj("comment", commentJson(m));
    }

    // ---- Big Match: anglers with catches, ranked by this month's total weight ----

    private JsonObject getBigMatchList(JsonObject p)
    {
        ZonedDateTime now = ZonedDateTime.now();
        // The month runs from midnight on the 1st in the JVM's default time zone up to the same
        // instant one month later.
        ZonedDateTime start = now.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
        long from = start.toEpochSecond(), to = start.plusMonths(1).toEpochSecond();
        Map<Long, double[]> month = new HashMap<>();
        for (Catch c : catches.values())
        {
            // Every angler with any catch gets an entry, even one with none this month. Such
            // anglers are listed with zero totals and rank below the others.
            double[] t = month.computeIfAbsent(c.userId, k -> new double[2]);
            if (c.caught >= from && c.caught < to)
            {
                t[0] += c.grams;
                t[1]++;
            }
        }
        List<User> list = new ArrayList<>();
        long userId = id(p, "userId");
        for (User u : users.values())
        {
            // A nonzero userId lists just that user, even one with no catches, so the app can show
            // its own row.
            if (userId != 0 ? u.id == userId : month.containsKey(u.id))
            {
                list.add(u);
            }
        }
        // Ranked by monthly weight, highest first, then by catch count, then by lower id. For
        // example, 5000 g over 2 catches ranks above 5000 g over 1.
        list.sort(Comparator.comparingDouble((User u) -> -totals(month, u)[0])
                .thenComparingDouble(u -> -totals(month, u)[1]).thenComparingLong(u -> u.id));
        JsonObject r = new JsonObject();
        JsonArray rows = new JsonArray();
        for (User u : page(list, p, r))
        {
            double[] t = totals(month, u);
            // Average weight per catch, 0 when there are no catches this month.
            double avg = t[1] == 0 ? 0 : t[0] / t[1];
            rows.add(obj("user_id", u.id, "first_name", u.first, "last_name", u.last, "country_code", u.country,
                    "catch_count", (long) t[1], "created", u.created,
                    "extra", obj("total_weight_metric", metric(t[0]), "total_weight_imperial", imperial(t[0]),
                            "avg_weight_metric", metric(avg), "avg_weight_imperial", imperial(avg),
                            "thumb_image_data", b64(profileThumb(u)), "flag_image_data", b64(flag(u.country)))));
        }
        r.add("bigMatchUsers", rows);
        r.addProperty("month", now.getMonthValue());
        return r;
    }

    private static double[] totals(Map<Long, double[]> month, User u)
    {
        // Users without any catch have no map entry and count as zero weight and zero catches.
        double[] t = month.get(u.id);
        return t == null ? new double[2] : t;
    }

    // ---- follows ----

    private JsonObject saveFollow(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        // A nonzero id only renames an existing follow of the caller. When "name" is absent, the
        // description is kept.
        Follow f = follows.get(id(p, "id"));
        if (id(p, "id") != 0)
        {
            check(f != null && f.userId == u.id, -32004, "No such follow");
            f.description = p.has("name") ? str(p, "name") : f.description;
            return obj("follow", followJson(f));
        }
        // The limit covers angler and place follows together, and is checked before the new follow
        // is validated.
        check(followList(u.id).size() < maxFollows, -32007, "You can follow at most " + maxFollows + " anglers and places");
        f = new Follow();
        f.userId = u.id;
        f.anglerId = id(p, "anglerId");
        if (f.anglerId != 0)
        {
            User angler = users.get(f.anglerId);
            check(angler != null, -32004, "No such angler");
            // Each angler can be followed once per user. Place follows are not checked for
            // repeats.
            for (Follow other : followList(u.id))
            {
                check(other.anglerId != f.anglerId, -32005, "You already follow " + fullName(angler));
            }
            // Angler follows have no distance, so they store the radius "m0".
            f.radius = "m0";
            f.description = str(p, "name").isEmpty() ? fullName(angler) : str(p, "name");
        }
        else
        {
            f.lat = num(p, "lat");
            f.lng = num(p, "lng");
            // The range must be a letter m or k followed by digits, for example "m5" or "k10". It
            // is stored as text.
            f.radius = str(p, "range");
            check(!Double.isNaN(f.lat) && !Double.isNaN(f.lng) && f.radius.matches("[mk]\\d+"), -32602,
                    "Please pick a place and a range to follow");
            f.description = str(p, "name").isEmpty() ? describe(f.lat, f.lng) : str(p, "name");
        }
        f.id = nextId++;
        follows.put(f.id, f);
        return obj("follow", followJson(f));
    }

    private JsonObject deleteFollow(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        Follow f = follows.get(id(p, "followId"));
        check(f != null && f.userId == u.id, -32004, "No such follow");
        follows.remove(f.id);
        return obj("follow_id", f.id);
    }

    // ---- content, places, sharing, purchases ----

    private JsonObject getContent(JsonObject p)
    {
        // A contentId of 0 or missing returns every item.
        long contentId = id(p, "contentId");
        long now = now();
        JsonArray list = new JsonArray();
        for (JsonElement e : content)
        {
            JsonObject c = e.getAsJsonObject();
            // Items with availableInDays of 0 or less count as available now. Larger values give a
            // future time and is_available 0.
            long available = now + id(c, "availableInDays") * 86400;
            if (contentId == 0 || id(c, "id") == contentId)
            {
                // The item's path is appended to this server's URL. A path under /media/ ending in
                // .m3u8 is answered by handle with the playlist.
                list.add(obj("section", str(c, "section"), "id", id(c, "id"), "title", str(c, "title"),
                        "description", str(c, "description"), "url", url() + str(c, "path"), "available", available,
                        "extra", obj("is_available", available <= now ? 1 : 0,
                                "thumb_image_data", b64(placeholder(120, 90, Color.decode(str(c, "colour")))))));
            }
        }
        return obj("content", list);
    }

    private JsonObject geocode(JsonObject p) throws RpcError
    {
        String address = str(p, "address").trim().toLowerCase(Locale.ROOT);
        check(!address.isEmpty(), -32602, "Please give an address");
        // Places are searched before fisheries, and the first match wins.
        List<JsonElement> known = new ArrayList<>();
        places.forEach(known::add);
        fisheries.forEach(known::add);
        for (JsonElement e : known)
        {
            JsonObject o = e.getAsJsonObject();
            String name = str(o, "name").toLowerCase(Locale.ROOT);
            // A place matches when its name contains the address, or when the address contains the
            // part of the name before its first comma. For example, a name "A, B" matches the
            // address "near a".
            if (name.contains(address) || address.contains(name.split(",")[0]))
            {
                return obj("description", str(o, "name"), "lat", num(o, "lat"), "lng", num(o, "lng"));
            }
        }
        // The error quotes the address as the app sent it, trimmed but not lowercased.
        throw new RpcError(-32004, "No place found for \"" + str(p, "address").trim() + "\"");
    }

    private JsonObject reverseGeocode(JsonObject p) throws RpcError
    {
        double lat = num(p, "lat"), lng = num(p, "lng");
        check(!Double.isNaN(lat) && !Double.isNaN(lng), -32602, "Please give a position");
        return obj("description", describe(lat, lng), "lat", lat, "lng", lng);
    }

    private JsonObject facebookPublish(JsonObject p) throws RpcError
    {
        User u = sessionUser(p);
        Catch c = findCatch(id(p, "catchId"));
        // Nothing is posted anywhere; the call is only recorded for published(), and the catch
        // need not be the caller's own.
        published.add(obj("user_id", u.id, "catch_id", c.id, "type", id(p, "type")));
        return obj("published", 1, "catch_id", c.id);
    }

    private JsonObject verifyPurchase(JsonObject p)
    {
        // A fixed answer whatever the app sends: never subscribed, with no expiry.
        return obj("is_subscribed", false, "expires_on", 0);
    }

    // ---- JSON of the stored things ----

    private JsonObject catchJson(Catch c, JsonObject format, boolean full)
    {
        User u = users.get(c.userId);
        JsonObject weather = new JsonObject();
        // The server has no weather source, so every weather field is "-".
        for (String key : new String[] { "summary", "windDir", "tempC", "tempF", "windSpeedK", "windSpeedM" })
        {
            weather.addProperty(key, "-");
        }
        if (c.thumb == null)
        {
            c.thumb = scale(c.photo, 160);
        }
        // Sizes come from the app's format object. Missing, zero or negative values fall back to
        // the defaults through or().
        int graphWidth = (int) or(num(format, "graph_width"), 300);
        // The pressure graph is as wide as graph_width and a third as high, at least 1 pixel: 300
        // gives 300 x 100.
        JsonObject extra = obj("weight_metric", metric(c.grams), "weight_imperial", imperial(c.grams),
                "thumb_image_data", b64(c.thumb),
                "weather_image_data", b64(placeholder(64, 64, WEATHER_COLOUR)),
                "map_image_data", b64(placeholder((int) or(num(format, "catch_map_width"), 160),
                        (int) or(num(format, "catch_map_height"), 160), MAP_COLOUR)),
                "flag_image_data", b64(flag(u.country)),
                "pressure_image_data", b64(placeholder(graphWidth, Math.max(1, graphWidth / 3), rgb(str(format, "graph_colour")))),
                "weather_wwol_fields", weather,
                "location_fields", obj("tz", str(nearest(places, c.lat, c.lng), "tz"), "description", c.location));
        if (full)
        {
            int width = (int) or(num(format, "width"), 600);
            // The photo is scaled down only when the requested width is smaller than the photo's
            // own width; otherwise the stored bytes are sent unchanged.
            extra.addProperty("image_data", b64(width < read(c.photo).getWidth() ? scale(c.photo, width) : c.photo));
        }
        return obj("id", c.id, "user_id", c.userId, "description", c.description, "bait", c.bait, "notes", c.notes,
                "lat", c.lat, "lng", c.lng, "location", c.location, "peg", c.peg, "water_name", c.waterName,
                "caught", c.caught, "created", c.created, "flags", c.flags,
                "user", obj("first_name", u.first, "last_name", u.last, "country_code", u.country), "extra", extra);
    }

    private JsonObject commentJson(Comment m)
    {
        User u = users.get(m.userId);
        return obj("id", m.id, "catch_id", m.catchId, "user_id", m.userId, "comment", m.text, "created", m.created,
                "extra", obj("full_name", fullName(u), "thumb_image_data", b64(profileThumb(u))));
    }

    private JsonObject followJson(Follow f)
    {
        // For a place follow anglerId is 0, no user is found, and a map-coloured placeholder is
        // sent as the picture.
        User angler = users.get(f.anglerId);
        return obj("id", f.id, "user_id", f.userId, "angler_id", f.anglerId, "lat", f.lat, "lng", f.lng,
                "description", f.description, "radius", f.radius,
                "extra", obj("thumb_image_data", b64(angler != null ? profileThumb(angler) : placeholder(96, 96, MAP_COLOUR))));
    }

    /** An object from key, value pairs; values are JSON elements, strings, numbers or booleans. */
    private static JsonObject obj(Object... pairs)
    {
        JsonObject o = new JsonObject();
        // The arguments alternate key and value, so an odd count would fail on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2)
        {
            Object value = pairs[i + 1];
            // Values that are already JSON elements are added as they are; anything else goes
            // through Gson, so a null value becomes JsonNull.
            o.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return o;
    }

    private static void check(boolean ok, int code, String message) throws RpcError
    {
        if (!ok)
        {
            throw new RpcError(code, message);
        }
    }

    // ---- the fishery page ----

    private synchronized String fisheryPage(String id)
    {
        // Needs no caller lock, because it is itself synchronized.
        JsonObject f = null;
        for (JsonElement e : fisheries)
        {
            // Ids are compared as text of the stored number, so "07" does not find fishery 7. If
            // two fisheries share an id, the later one is used.
            if (String.valueOf(id(e.getAsJsonObject(), "id")).equals(id))
            {
                f = e.getAsJsonObject();
            }
        }
        if (f == null)
        {
            return null;
        }
        double lat = num(f, "lat"), lng = num(f, "lng");
        StringBuilder recent = new StringBuilder();
        int count = 0;
        for (Catch c : newestFirst(catches.values()))
        {
            // Only catches visible to anyone signed out and within 1 mile of the fishery count.
            // All of them are counted, but only the newest five are listed.
            if (visible(c, null) && miles(lat, lng, c.lat, c.lng) <= 1)
            {
                if (count++ < 5)
                {
                    recent.append("<li>").append(esc(c.description)).append(", ").append(imperial(c.grams))
                            .append(" (").append(metric(c.grams)).append(") by ").append(esc(fullName(users.get(c.userId)))).append("</li>");
                }
            }
        }
        // The "Where" line gives the distance to the nearest entry in places, not to a fishery.
        JsonObject place = nearest(places, lat, lng);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(str(f, "name")) + "</title></head>"
                + "<body style=\"font-family: sans-serif; margin: 12px;\"><h2>" + esc(str(f, "name")) + "</h2>"
                + "<p>" + esc(str(f, "description")) + "</p>"
                + "<p><b>Species:</b> " + esc(str(f, "species")) + "</p>"
                + "<p><b>Tickets:</b> " + esc(str(f, "tickets")) + "</p>"
                + (str(f, "phone").isEmpty() ? "" : "<p><b>Phone:</b> " + esc(str(f, "phone")) + "</p>")
                + "<p><b>Where:</b> " + String.format(Locale.ROOT, "%.1f miles from %s (%.4f, %.4f)",
                        miles(lat, lng, num(place, "lat"), num(place, "lng")), esc(str(place, "name")), lat, lng) + "</p>"
                + "<h3>Catches reported here: " + count + "</h3><ul>" + recent + "</ul></body></html>";
    }

    private static String esc(String s)
    {
        // & is replaced first, so the entities added by the later replacements are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers: params, users, lists ----

    private static String str(JsonObject p, String key)
    {
        JsonElement e = p.get(key);
        // Missing or null values give "". A number gives its text, for example 12 gives "12". An
        // object or array gives its JSON text.
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number sent as a number or as text; NaN when missing or not a number (e.g. "-"). */
    private static double num(JsonObject p, String key)
    {
        try
        {
            return Double.parseDouble(str(p, key).trim());
        }
        catch (NumberFormatException e)
        {
            return Double.NaN;
        }
    }

    private static long id(JsonObject p, String key)
    {
        // A fractional value is truncated, so "3.9" gives 3. Negative values are kept, because
        // or() replaces them only when its fallback is positive; -1 therefore reaches getCatchList
        // as -1.
        return (long) or(num(p, key), 0);
    }

    private static double or(double value, double otherwise)
    {
        // NaN always takes the fallback. Zero or negative values take it only when the fallback is
        // positive, so or(-5, 10) is 10 but or(-5, 0) is -5.
        return Double.isNaN(value) || value <= 0 && otherwise > 0 ? otherwise : value;
    }

    private static long now()
    {
        // Seconds since the epoch, the unit of every time in the replies.
        return System.currentTimeMillis() / 1000;
    }

    private User byEmail(String email)
    {
        for (User u : users.values())
        {
            // Ignores case and surrounding spaces of the given e-mail; the first user in insertion
            // order that matches is returned.
            if (u.email.equalsIgnoreCase(email.trim()))
            {
                return u;
            }
        }
        return null;
    }

    private User optUser(JsonObject p)
    {
        // Gives null for a missing or unknown session, so callers that allow anonymous use get no
        // user instead of an error.
        Long userId = sessions.get(id(p, "sessionId"));
        return userId == null ? null : users.get(userId);
    }

    private User sessionUser(JsonObject p) throws RpcError
    {
        User u = optUser(p);
        if (u == null)
        {
            // Handlers that need a signed-in user call this first, so an unknown session fails
            // before anything is stored.
            throw new RpcError(-32003, "Your session has ended: please sign in again");
        }
        return u;
    }

    private Catch findCatch(long id) throws RpcError
    {
        Catch c = catches.get(id);
        if (c == null)
        {
            throw new RpcError(-32004, "This catch is no longer available");
        }
        return c;
    }

    private static String fullName(User u)
    {
        return u.last.isEmpty() ? u.first : u.first + " " + u.last;
    }

    private static void setName(User u, String name)
    {
        // The name is split at the first run of whitespace: "Ann Marie Smith" gives first "Ann"
        // and last "Marie Smith".
        String[] parts = name.trim().split("\\s+", 2);
        u.first = parts[0];
        u.last = parts.length > 1 ? parts[1] : "";
    }

    private boolean matches(Catch c, String text)
    {
        // The search covers the free-text fields and the angler's full name, all lowercased.
        // Callers lowercase the search text to match.
        String words = String.join(" ", c.description, c.bait, c.notes, c.location, c.peg, c.waterName,
                fullName(users.get(c.userId))).toLowerCase(Locale.ROOT);
        return words.contains(text);
    }

    /** A catch marked "do not share" is seen only by its angler. */
    private static boolean visible(Catch c, User me)
    {
        return (c.flags & FLAG_DO_NOT_SHARE) == 0 || (me != null && me.id == c.userId);
    }

    private static List<Catch> newestFirst(Iterable<Catch> all)
    {
        List<Catch> list = new ArrayList<>();
        all.forEach(list::add);
        // Ordered by catch time, newest first. Catches with the same time put the higher id first.
        list.sort(Comparator.comparingLong((Catch c) -> -c.caught).thenComparingLong(c -> -c.id));
        return list;
    }

    private List<Comment> commentList(long catchId)
    {
        List<Comment> list = new ArrayList<>();
        for (Comment m : comments.values())
        {
            if (m.catchId == catchId)
            {
                list.add(m);
            }
        }
        // Ordered newest first by creation time, then by higher id.
        list.sort(Comparator.comparingLong((Comment m) -> -m.created).thenComparingLong(m -> -m.id));
        return list;
    }

    private List<Follow> followList(long userId)
    {
        List<Follow> list = new ArrayList<>();
        for (Follow f : follows.values())
        {
            if (f.userId == userId)
            {
                list.add(f);
            }
        }
        return list;
    }

    /** One page from offset/count (count 10 when not given); writes count, nextOffset and remain. */
    private static <T> List<T> page(List<T> all, JsonObject p, JsonObject into)
    {
        // A negative offset becomes 0. A missing, zero or negative count becomes 10.
        int offset = (int) Math.max(0, id(p, "offset"));
        int count = (int) or(num(p, "count"), 10);
        // For example, 25 items with offset 20 and count 10 give items 20 to 24, with count 25,
        // nextOffset 25 and remain 0. An offset past the end gives an empty page.
        int from = Math.min(offset, all.size()), to = Math.min(all.size(), from + count);
        into.addProperty("count", all.size());
        into.addProperty("nextOffset", to);
        into.addProperty("remain", all.size() - to);
        // The page is a view of the given list, which the callers build fresh for each request.
        return all.subList(from, to);
    }

    // ---- helpers: places and weights ----

    private static double miles(double lat1, double lng1, double lat2, double lng2)
    {
        // The haversine great-circle distance in miles.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // 3958.8 is the mean Earth radius in miles.
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject nearest(JsonArray list, double lat, double lng)
    {
        JsonObject best = null;
        double bestMiles = Double.MAX_VALUE;
        for (JsonElement e : list)
        {
            JsonObject o = e.getAsJsonObject();
            double d = miles(lat, lng, num(o, "lat"), num(o, "lng"));
            // Only a strictly shorter distance replaces the best, so with equal distances the
            // earlier entry wins.
            if (d < bestMiles)
            {
                best = o;
                bestMiles = d;
            }
        }
        return best;
    }

    /** The name of the nearest place or fishery, or the distance from it. */
    private String describe(double lat, double lng)
    {
        JsonObject place = nearest(places, lat, lng), fishery = nearest(fisheries, lat, lng);
        double toPlace = miles(lat, lng, num(place, "lat"), num(place, "lng"));
        double toFishery = miles(lat, lng, num(fishery, "lat"), num(fishery, "lng"));
        // Whichever of the nearest place and the nearest fishery is closer is named. A fishery
        // wins only when it is strictly closer.
        JsonObject best = toFishery < toPlace ? fishery : place;
        double d = Math.min(toPlace, toFishery);
        // Under 1 mile, the bare name is given; otherwise, for example, "2.3 miles from" followed
        // by the name.
        return d < 1 ? str(best, "name") : String.format(Locale.ROOT, "%.1f miles from %s", d, str(best, "name"));
    }

    /** "north,south" and "east,west" from lat and lng, or null for "-" (anywhere). */
    private static double[] bounds(JsonObject p)
    {
        // "-", an empty value or a single number fails to parse or to index, and gives null, which
        // means no area filter.
        String[] lat = str(p, "lat").split(","), lng = str(p, "lng").split(",");
        try
        {
            return new double[] { Double.parseDouble(lat[0]), Double.parseDouble(lat[1]),
                    Double.parseDouble(lng[0]), Double.parseDouble(lng[1]) };
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private static boolean inBounds(double[] box, double lat, double lng)
    {
        if (box == null)
        {
            return true;
        }
        // box holds north, south, east, west. When west is greater than east, the box crosses
        // longitude 180, so a longitude passes if it lies on either side: west 170 and east -170
        // accept 175 and -175.
        boolean inLng = box[3] <= box[2] ? lng >= box[3] && lng <= box[2] : lng >= box[3] || lng <= box[2];
        // Latitudes must lie between south and north inclusive.
        return lat <= box[0] && lat >= box[1] && inLng;
    }

    /** "i<ounces>" or "m<grams>" to grams. */
    private static double parseWeight(String weight) throws RpcError
    {
        try
        {
            // An empty string fails in substring and lands in the catch, so every bad form gives
            // the same -32602.
            double value = Double.parseDouble(weight.substring(1));
            if (value > 0 && (weight.startsWith("i") || weight.startsWith("m")))
            {
                // For example, "i16" gives 16 x 28.349523125 = 453.59 g and "m500" gives 500 g.
                // Zero, negative values and other prefixes are refused.
                return weight.startsWith("i") ? value * GRAMS_PER_OUNCE : value;
            }
        }
        catch (RuntimeException e)
        {
            // falls through to the error below
        }
        throw new RpcError(-32602, "Please give the weight");
    }

    private static String imperial(double grams)
    {
        // Rounded to whole ounces first: 453.59 g gives 16 oz, printed "1lb"; 1000 g gives 35 oz,
        // printed "2lb 3oz"; 200 g gives "7oz".
        long oz = Math.round(grams / GRAMS_PER_OUNCE);
        if (oz < 16)
        {
            return oz + "oz";
        }
        // Whole pounds leave out the "0oz" part.
        return oz % 16 == 0 ? (oz / 16) + "lb" : (oz / 16) + "lb " + (oz % 16) + "oz";
    }

    private static String metric(double grams)
    {
        // Two decimals in kilograms: 453.59 g gives "0.45kg".
        return String.format(Locale.ROOT, "%.2fkg", grams / 1000);
    }

    // ---- helpers: images ----

    /** The picture sent as base64 text (line breaks allowed), or null when none was sent. */
    private static byte[] image(String base64) throws RpcError
    {
        if (base64.trim().isEmpty())
        {
            return null;
        }
        try
        {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped text from the app decodes.
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            // ImageIO gives null for bytes no reader recognises, so valid base64 that is not a
            // picture is refused too. The original bytes are kept, not re-encoded.
            if (ImageIO.read(new ByteArrayInputStream(bytes)) != null)
            {
                return bytes;
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // falls through to the error below
        }
        throw new RpcError(-32602, "The picture could not be read");
    }

    private static String b64(byte[] bytes)
    {
        // Uses the plain encoder, without line breaks.
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static BufferedImage read(byte[] bytes)
    {
        try
        {
            // Callers pass only bytes that have already been read as an image once, by image() or
            // encode().
            return ImageIO.read(new ByteArrayInputStream(bytes));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] scale(byte[] picture, int width)
    {
        BufferedImage in = read(picture);
        // Keeps the aspect ratio: a 600 x 400 photo at width 160 becomes 160 x 107. The height is
        // never below 1.
        int height = Math.max(1, Math.round(in.getHeight() * (float) width / in.getWidth()));
        // The result is always an RGB JPEG, so any transparency in the source is lost.
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, 0, 0, width, height, null);
        g.dispose();
        return encode(out, "jpg");
    }

    private static BufferedImage solid(int width, int height, Color colour)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String type)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, type, out);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** A one-colour PNG, kept once made. */
    private byte[] placeholder(int width, int height, Color colour)
    {
        // The key joins width, height and colour, so each size and colour is encoded only once and
        // the same bytes are reused afterwards.
        return placeholders.computeIfAbsent(width + "x" + height + "#" + colour.getRGB(),
                k -> encode(solid(width, height, colour), "png"));
    }

    private byte[] profileThumb(User u)
    {
        // Users without a picture get a 96 x 96 square in their own colour.
        if (u.pic == null)
        {
            return placeholder(96, 96, u.colour);
        }
        // The scaled picture is cached on the user until updateProfile replaces the picture.
        if (u.thumb == null)
        {
            u.thumb = scale(u.pic, 96);
        }
        return u.thumb;
    }

    private byte[] flag(String countryCode)
    {
        return placeholder(32, 20, colourOf(countryCode));
    }

    private static Color colourOf(String key)
    {
        // Masking the hash to 16 bits makes it non-negative, and % 360 turns it into a hue in
        // whole degrees. The same text always gives the same colour, so each country code keeps
        // one flag colour.
        return Color.getHSBColor((key.hashCode() & 0xffff) % 360 / 360f, 0.45f, 0.85f);
    }

    /** "r;g;b" as the app sends graph colours; grey when not given. */
    private static Color rgb(String text)
    {
        String[] parts = text.split(";");
        try
        {
            // "255;0;0" gives red. Fewer than three parts, non-numbers or values outside 0 to 255,
            // which make Color throw, all give light grey.
            return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        catch (RuntimeException e)
        {
            return Color.LIGHT_GRAY;
        }
    }
}
