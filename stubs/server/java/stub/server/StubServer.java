/*
 * Answers the app's requests over TLS on a local socket, from JSON files and from state held only
 * in memory, so anything created while it runs is gone after reset or exit. An acceptor thread
 * hands each connection to one of four workers, and routing and replying happen under the server's
 * lock, one request at a time.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the app's own server, which can't be had: an HTTPS server on 127.0.0.1:443 that
 * answers the requests of the app (shared/API.md) from the JSON data in stubs/server/data and from
 * its own state (sessions, baskets, invitations, new members, uploads and messages). It speaks
 * HTTP/1.1 itself, one request a connection, so that header names go out as written
 * (the app looks for "Set-Cookie" exactly).
 * <p>
 * The app reaches it under its fixed host names through stubs/hosts; the certificate and the trust
 * store come from the build (target/tls).
 */
public class StubServer {
    private static final long SESSION_MILLIS = 30 * 60 * 1000;
    private static StubServer running;

    private final SSLServerSocket socket;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final File dataDir;

    private JSONArray countries;
    private Map<String, JSONObject> members;
    private JSONObject catalog;
    private JSONObject media;
    private JSONObject reports;
    private JSONArray offices;

    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Map<String, Integer>> baskets = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private int nextMemberId;
    /** While set, every request is answered 503 with this body, as by a server that is down. */
    private String downBody;

    private StubServer(File dataDir, int port) throws Exception {
        this.dataDir = dataDir;
        reset();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.password", "stand-in").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Robolectric may put Conscrypt first among the security providers later on; making an
        // engine now sets up the TLS provider's tables with the JDK's own algorithms.
        tls.createSSLEngine();

        socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                handle(connection);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts the server once for this process and returns it.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")),
                    Integer.getInteger("stub.port", 443));
            log("listening on https://127.0.0.1:" + running.socket.getLocalPort());
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException e) {
            }
            running.workers.shutdownNow();
            running = null;
        }
    }

    /**
     * Runs the server alone until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /**
     * Reloads the data, baskets as the data holds them, and forgets every session, upload and message.
     */
    public synchronized void reset() throws Exception {
        countries = new JSONArray(read("countries.json"));
        members = new LinkedHashMap<>();
        JSONArray list = new JSONArray(read("members.json"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.getJSONObject(i);
            members.put(member.getString("member_id"), member);
        }
        baskets.clear();
        for (JSONObject member : members.values()) {
            JSONObject saved = member.optJSONObject("basket");
            Map<String, Integer> basket = new LinkedHashMap<>();
            for (Iterator<String> ids = saved == null ? null : saved.keys(); ids != null && ids.hasNext(); ) {
                String id = ids.next();
                basket.put(id, saved.getInt(id));
            }
            baskets.put(member.getString("member_id"), basket);
        }
        catalog = new JSONObject(read("catalog.json"));
        media = new JSONObject(read("media.json"));
        reports = new JSONObject(read("reports.json"));
        offices = new JSONArray(read("offices.json"));
        sessions.clear();
        uploads.clear();
        messages.clear();
        nextMemberId = 1000100;
        downBody = null;
    }

    // ---- what the server keeps, for its log and for the tests ----

    public synchronized Map<String, String> member(String memberId) throws Exception {
        JSONObject member = members.get(memberId);
        if (member == null) {
            return null;
        }
        Map<String, String> copy = new HashMap<>();
        for (Iterator<String> keys = member.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, member.isNull(key) ? null : String.valueOf(member.opt(key)));
        }
        return copy;
    }

    public synchronized List<Map<String, String>> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized Map<String, Integer> basket(String memberId) {
        Map<String, Integer> basket = baskets.get(memberId);
        return basket == null ? Collections.<String, Integer>emptyMap() : new HashMap<>(basket);
    }

    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    /**
     * Ends every session at once, as when they expire.
     */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /**
     * Answers every request with status 503 and the given body until reset, or with null again.
     */
    public synchronized void down(String body) {
        downBody = body;
    }

    // ---- requests ----

    private void handle(Socket connection) {
        try {
            Request request = new Request(connection);
            try {
                synchronized (this) {
                    if (downBody != null) {
                        request.reply(503, "text/plain", downBody.getBytes(StandardCharsets.UTF_8));
                    } else {
                        route(request);
                    }
                }
            } catch (Exception e) {
                log("failed: " + request.path + " " + e);
                request.reply(500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("connection dropped: " + e);
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    private void route(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/mobile/api")) {
            api(request);
        } else if (path.equals("/mobile/data.php")) {
            String member = request.member();
            if (member == null) {
                request.json(noSession());
                return;
            }
            JSONObject m = members.get(member);
            request.json(new JSONObject().put("EMAIL", m.getString("email")).put("MOBILE", m.getString("phone"))
                    .put("CANDIDATE", m.getBoolean("candidate") ? "Y" : "N"));
        } else if (path.equals("/mobile/media/") || path.equals("/mobile/media")) {
            media(request);
        } else if (path.equals("/mobile/reports_new/index.php")) {
            report(request);
        } else if (path.equals("/mobile/redirect.php")) {
            redirect(request);
        } else if (path.startsWith("/mobile/basket/") || path.startsWith("/mobile/Message/")) {
            page(request);
        } else if (path.equals("/mobile/feedback.php")) {
            feedback(request);
        } else if (path.equals("/mobile/avatar.php")) {
            avatar(request);
        } else {
            picture(request);
        }
    }

    private void api(Request request) throws Exception {
        Map<String, String> p = request.params;
        String command = String.valueOf(p.get("command"));
        switch (command) {
            case "GetLocationList":
                request.json(new JSONObject().put("LOCATION", countries));
                return;
            case "Auth":
                auth(request);
                return;
            case "GetOthersRefMini": {
                JSONObject m = members.get(p.get("member_id"));
                if (m == null) {
                    request.json(error("Unknown member number " + p.get("member_id")));
                } else {
                    request.json(success().put("ref_code", m.getString("ref_code"))
                            .put("name", m.getString("name") + " " + m.getString("last_name")));
                }
                return;
            }
            case "RegisterByRef":
                register(request);
                return;
            case "passwordChange": {
                JSONObject m = members.get(p.get("member_id"));
                if (m == null) {
                    request.json(error("Unknown member number " + p.get("member_id")));
                } else if (!m.getString("email").equalsIgnoreCase(String.valueOf(p.get("email")))) {
                    request.json(error("This e-mail does not belong to member " + p.get("member_id")));
                } else {
                    log("password recovery letter sent to " + m.getString("email"));
                    request.json(success().put("message", "A letter to set a new password has been sent to "
                            + m.getString("email")));
                }
                return;
            }
            case "GetCatalogList":
                request.json(new JSONObject().put("CURRENCY", currency(request))
                        .put("CATEGORIES", catalog.getJSONArray("CATEGORIES"))
                        .put("PROMO", catalog.getJSONObject("PROMO"))
                        .put("PRODUCT", catalog.getJSONArray("PRODUCT")));
                return;
            case "GetCatalogDetail":
                detail(request);
                return;
            case "GetSalesOffices":
                request.json(success().put("OFFICES", offices));
                return;
            case "Callback":
                keep("support", p, null);
                request.json(success());
                return;
            case "Close":
                // Ending a session that is already gone is no error.
                sessions.remove(request.session);
                request.json(success());
                return;
            default:
                break;
        }

        String member = request.member();
        if (member == null) {
            request.json(noSession());
            return;
        }
        switch (command) {
            case "GetUserInfo":
                request.json(success().put("session_pdpws", request.session));
                return;
            case "GetBasketNumber":
                request.json(success().put("value", basketCount(member)));
                return;
            case "AddBasket":
                addBasket(request, member);
                return;
            case "ReferalSend":
                invite(request, member);
                return;
            default:
                request.json(error("Unknown command " + command));
        }
    }

    private void auth(Request request) throws Exception {
        JSONObject m = members.get(request.params.get("member_id"));
        if (m == null) {
            request.json(error("Unknown member number " + request.params.get("member_id")));
            return;
        }
        if (!m.getString("password").equals(request.params.get("password"))) {
            request.json(error("Wrong password"));
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, new String[]{m.getString("member_id"), String.valueOf(System.currentTimeMillis())});
        request.headers.put("Set-Cookie", sessionCookie(session));
        request.json(success().put("user_id", m.getString("member_id")).put("name", m.getString("name"))
                .put("last_name", m.getString("last_name")).put("image", m.getString("photo"))
                .put("session_pdpws", session).put("status_message", m.getString("status")));
    }

    private void register(Request request) throws Exception {
        Map<String, String> p = request.params;
        JSONObject sponsor = null;
        for (JSONObject m : members.values()) {
            if (m.getString("ref_code").equals(p.get("ref_code"))) {
                sponsor = m;
            }
        }
        if (sponsor == null) {
            request.json(error("Unknown referral code"));
            return;
        }
        if (memberByEmail(p.get("email")) != null) {
            request.json(error("The e-mail " + p.get("email") + " is already registered"));
            return;
        }
        String id = String.valueOf(nextMemberId++);
        String password = p.containsKey("PASSWORD") ? p.get("PASSWORD") : UUID.randomUUID().toString().substring(0, 8);
        String[] birthday = String.valueOf(p.get("birthday")).split("\\.");
        JSONObject member = new JSONObject().put("member_id", id).put("password", password)
                .put("email", p.get("email")).put("name", p.get("name")).put("last_name", p.get("last_name"))
                .put("status", "Candidate").put("ref_code", "R" + id).put("phone", p.get("mobile"))
                .put("photo", "upload/avatars/" + id + ".png").put("candidate", true)
                .put("sponsor", sponsor.getString("member_id")).put("level", "Candidate").put("skype", "")
                .put("birthday", birthday.length == 3 ? birthday[0] + "." + birthday[1] : "")
                .put("invitations", 3).put("gender", p.get("gender")).put("country", p.get("country"))
                .put("city", p.get("city")).put("address", p.get("address"));
        members.put(id, member);
        log("new member " + id + " " + p.get("name") + " " + p.get("last_name") + ", sponsor "
                + sponsor.getString("member_id"));
        request.json(success().put("new_member_id", id));
    }

    private void detail(Request request) throws Exception {
        String code = request.params.get("code_cci");
        JSONObject details = catalog.getJSONObject("DETAILS");
        if (!details.has(code)) {
            request.json(error("Unknown product " + code));
            return;
        }
        JSONObject detail = new JSONObject(details.getJSONObject(code).toString()).put("CURRENCY", currency(request));
        JSONObject product = product("CODE_CCI", code);
        detail.put("FORM_PROD", product.getString("FORM_PROD"));
        request.json(detail);
    }

    private void addBasket(Request request, String member) throws Exception {
        String productId = request.params.get("product_id");
        JSONObject product = product("ID", productId);
        if (product == null || product.getBoolean("NOT_AVAILABLE")) {
            request.json(error("The product can't be ordered"));
            return;
        }
        Map<String, Integer> basket = baskets.get(member);
        if (basket == null) {
            basket = new LinkedHashMap<>();
            baskets.put(member, basket);
        }
        int quantity = Integer.parseInt(String.valueOf(request.params.get("quantity")));
        Integer before = basket.get(productId);
        basket.put(productId, (before == null ? 0 : before) + quantity);
        request.json(success().put("value", basketCount(member)));
    }

    private void invite(Request request, String member) throws Exception {
        String email = String.valueOf(request.params.get("email"));
        JSONObject m = members.get(member);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || memberByEmail(email) != null) {
            request.json(error("NO_EMAIL"));
        } else if (m.getInt("invitations") <= 0) {
            request.json(error("NO_COUNT"));
        } else {
            m.put("invitations", m.getInt("invitations") - 1);
            log("invitation from " + member + " to " + email + ", " + m.getInt("invitations") + " left");
            request.json(success().put("limit", m.getInt("invitations")));
        }
    }

    private void media(Request request) throws Exception {
        String id = request.params.get("ID");
        if (id == null) {
            request.json(media.getJSONObject("CATEGORIES"));
            return;
        }
        JSONArray items = media.getJSONObject("ITEMS").optJSONArray(id);
        JSONArray answer = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            if (item.has("link")) {
                item.put("link", "https://" + request.host + "/" + item.getString("link"));
            }
            answer.put(item);
        }
        request.reply(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One report (REPORT, default PRep) for one month (MONTH, default the newest), with the links
     * of every report and of this report's months.
     */
    private void report(Request request) throws Exception {
        if (request.member() == null) {
            request.json(noSession());
            return;
        }
        String language = String.valueOf(request.params.get("language"));
        String code = request.params.containsKey("REPORT") ? request.params.get("REPORT") : "PRep";
        JSONArray months = reports.getJSONArray("MONTHS");
        String month = request.params.containsKey("MONTH") ? request.params.get("MONTH")
                : months.getJSONObject(0).getString("CODE");
        String base = "mobile/reports_new/index.php?language=" + language + "&REPORT=";

        JSONArray reportLinks = new JSONArray();
        JSONArray list = reports.getJSONArray("REPORTS");
        for (int i = 0; i < list.length(); i++) {
            reportLinks.put(new JSONObject().put("NAME", list.getJSONObject(i).getString("NAME"))
                    .put("VALUE", base + list.getJSONObject(i).getString("CODE")));
        }
        JSONArray monthLinks = new JSONArray();
        for (int i = 0; i < months.length(); i++) {
            monthLinks.put(new JSONObject().put("NAME", months.getJSONObject(i).getString("NAME"))
                    .put("LINK", base + code + "&MONTH=" + months.getJSONObject(i).getString("CODE")));
        }
        JSONObject data = new JSONObject();
        JSONArray rows = reports.getJSONObject("ROWS").getJSONObject(code).optJSONArray(month);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            data.put("row" + i, new JSONObject().put("NUMBER", String.valueOf(i + 1)).put("MEMBER", row.getString(0))
                    .put("NAME", row.getString(1)).put("PV", String.valueOf(row.get(2)))
                    .put("GV", String.valueOf(row.get(3))));
        }
        request.json(new JSONObject().put("REPORT", reportLinks).put("MOUNTHS", monthLinks).put("DATA", data)
                .put("TRANSLATE", reports.getJSONObject("TRANSLATE")));
    }

    /**
     * Signs the caller in with session_id, then sends a web view on to the page named by url; the
     * team report (corep.php, read by the app itself) is answered in place.
     */
    private void redirect(Request request) throws Exception {
        String session = request.params.get("session_id");
        String url = String.valueOf(request.params.get("url"));
        if (session != null && sessions.containsKey(session)) {
            request.session = session;
            request.headers.put("Set-Cookie", sessionCookie(session));
        }
        if (url.split("\\?", 2)[0].equals("/mobile/reports/corep.php")) {
            team(request);
        } else {
            request.headers.put("Location", "https://" + request.host + url);
            request.reply(302, "text/plain", new byte[0]);
        }
    }

    private void team(Request request) throws Exception {
        String member = request.member();
        if (member == null) {
            request.json(noSession());
            return;
        }
        JSONObject report = new JSONObject();
        for (JSONObject m : members.values()) {
            if (member.equals(m.optString("sponsor"))) {
                String[] birthday = m.getString("birthday").split("\\.");
                report.put(m.getString("member_id"), new JSONObject().put("NAME", m.getString("name"))
                        .put("LAST_NAME", m.getString("last_name")).put("MOBILE", m.getString("phone"))
                        .put("EMAIL", m.getString("email")).put("CODE", m.getString("member_id"))
                        .put("LEVEL", m.getString("level")).put("SKYPE", m.getString("skype"))
                        .put("BIRTHDAY", new JSONObject().put("DD", birthday[0]).put("MM", birthday.length > 1 ? birthday[1] : "")));
            }
        }
        request.json(new JSONObject().put("DATA", new JSONObject().put("REPORT", report)));
    }

    /**
     * The web pages: the basket, the list of conversations and one conversation.
     */
    private void page(Request request) throws Exception {
        String path = request.path;
        String member = request.member();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        if (member == null) {
            html.append("Error</title></head><body><p>Your session has ended.</p>"
                    + "<script>if (window.WebView) window.WebView.NoSession();</script>");
        } else if (path.startsWith("/mobile/basket/order.php")) {
            log("order by " + member + ": " + baskets.get(member));
            baskets.remove(member);
            html.append("Order</title></head><body><p>Thank you for your order.</p>"
                    + "<script>window.WebView.OrderSuccess();</script>");
        } else if (path.startsWith("/mobile/basket/")) {
            html.append("Basket</title></head><body><ul>");
            double total = 0;
            for (Map.Entry<String, Integer> line : basket(member).entrySet()) {
                JSONObject product = product("ID", line.getKey());
                total += product.getDouble("PRICE_CLUB") * line.getValue();
                html.append("<li>").append(escape(product.getString("NAME"))).append(" x ").append(line.getValue()).append("</li>");
            }
            html.append("</ul><p>Total: ").append(total).append(' ').append(currency(request))
                    .append("</p><a href=\"/mobile/basket/order.php\">Order</a>");
        } else if (path.equals("/mobile/Message/send.php")) {
            Map<String, String> message = new HashMap<>();
            message.put("to", request.params.get("to"));
            message.put("text", request.params.get("text"));
            keep("chat", message, member);
            html.append("Sent</title></head><body>");
        } else if (path.equals("/mobile/Message/dialog.php")) {
            String partner = request.query.replaceAll(".*id=([0-9]+).*", "$1");
            JSONObject other = members.get(partner);
            html.append(other == null ? "Error" : escape(other.getString("name") + " " + other.getString("last_name")))
                    .append("</title></head><body>");
            for (Map<String, String> m : messages) {
                if ("chat".equals(m.get("kind")) && (member.equals(m.get("from")) && partner.equals(m.get("to"))
                        || partner.equals(m.get("from")) && member.equals(m.get("to")))) {
                    html.append("<p><b>").append(m.get("from")).append(":</b> ").append(escape(m.get("text"))).append("</p>");
                }
            }
            html.append("<script>function gogo4(partner, sender, text) {"
                    + " var r = new XMLHttpRequest(); r.open('POST', '/mobile/Message/send.php');"
                    + " r.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
                    + " r.onload = function () { location.reload(); };"
                    + " r.send('to=' + partner + '&sender=' + sender + '&text=' + encodeURIComponent(decodeURIComponent(text))); }"
                    + " function scroll() { window.scrollTo(0, document.body.scrollHeight); }</script>");
        } else {
            html.append("Messages</title></head><body><ul>");
            for (JSONObject m : members.values()) {
                String id = m.getString("member_id");
                if (!id.equals(member) && (member.equals(m.optString("sponsor")) || id.equals(members.get(member).optString("sponsor")))) {
                    html.append("<li><a href=\"/mobile/Message/dialog.php?id=").append(id).append("\">")
                            .append(escape(m.getString("name") + " " + m.getString("last_name"))).append("</a></li>");
                }
            }
            html.append("</ul>");
        }
        html.append("</body></html>");
        request.reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void feedback(Request request) throws Exception {
        if (request.params.get("MESSAGE") == null || request.params.get("MESSAGE").isEmpty()) {
            request.json(error("The message is empty"));
            return;
        }
        keep("quality", request.params, request.files.isEmpty() ? null : request.member());
        request.json(success());
    }

    private void avatar(Request request) throws Exception {
        String member = request.member();
        Part photo = request.files.get("PHOTO");
        if (member == null || photo == null) {
            request.json(error(member == null ? "NoSession" : "No photo"));
            return;
        }
        String path = "upload/avatars/" + member + "-" + System.currentTimeMillis() + ".png";
        uploads.put(path, photo.data);
        members.get(member).put("photo", path);
        log("new photo of " + member + ": " + path + " (" + photo.data.length + " bytes)");
        request.json(success());
    }

    private void picture(Request request) throws Exception {
        String path = request.path.substring(1);
        byte[] bytes = uploads.get(path);
        File file = new File(new File(dataDir, "pictures"), path);
        if (bytes == null && file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            bytes = Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            request.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            request.reply(200, "image/png", bytes);
        }
    }

    // ---- helpers ----

    /**
     * Keeps a support, quality-line or chat message, with its attachments, and prints it.
     */
    private void keep(String kind, Map<String, String> fields, String member) {
        Map<String, String> message = new HashMap<>(fields);
        message.put("kind", kind);
        if (member != null) {
            message.put("from", member);
        }
        messages.add(message);
        log(kind + " message: " + message);
    }

    private int basketCount(String member) {
        int count = 0;
        for (int quantity : basket(member).values()) {
            count += quantity;
        }
        return count;
    }

    private JSONObject memberByEmail(String email) throws Exception {
        for (JSONObject m : members.values()) {
            if (m.getString("email").equalsIgnoreCase(String.valueOf(email))) {
                return m;
            }
        }
        return null;
    }

    /**
     * The product whose field (CODE_CCI or ID) has the value, or null.
     */
    private JSONObject product(String field, String value) throws Exception {
        JSONArray products = catalog.getJSONArray("PRODUCT");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString(field).equals(value)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The currency of the country whose code starts the host name, e.g. de.app-host.example.
     */
    private String currency(Request request) throws Exception {
        String code = request.host.split("\\.")[0];
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("CODE").equalsIgnoreCase(code)) {
                return countries.getJSONObject(i).getString("CURRENCY");
            }
        }
        return "EUR";
    }

    /**
     * The session cookie, for the main host and every country's host alike.
     */
    private static String sessionCookie(String session) {
        return "PHPSESSID=" + session + "; Path=/; Domain=app-host.example";
    }

    private static JSONObject success() throws Exception {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("result", "error").put("message", message);
    }

    private static JSONObject noSession() throws Exception {
        return new JSONObject().put("code", "NoSession").put("message", "The session has ended");
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void log(String text) {
        System.out.println("[stub server] " + text);
    }

    private static class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /**
     * One request: its path with repeated slashes joined, its query and form or multipart fields,
     * its files and its session.
     */
    private class Request {
        final OutputStream out;
        final String method;
        final String path;
        final String query;
        final String host;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        String session;

        Request(Socket connection) throws Exception {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            out = connection.getOutputStream();
            String[] requestLine = line(in).split(" ");
            method = requestLine[0];
            Map<String, String> received = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                String[] pair = header.split(":", 2);
                String name = pair[0].trim().toLowerCase();
                String value = pair.length > 1 ? pair[1].trim() : "";
                // Repeated header lines are joined with "; " rather than the ", " HTTP uses for
                // most fields, so two Cookie lines still split into pairs below.
                received.put(name, received.containsKey(name) ? received.get(name) + "; " + value : value);
            }
            String[] target = requestLine[1].split("\\?", 2);
            path = URLDecoder.decode(target[0], "UTF-8").replaceAll("/+", "/");
            query = target.length > 1 ? target[1] : "";
            // A request with no Host line is served as app-host.example, whereas HTTP/1.1 has a
            // server refuse such a request with 400.
            host = received.containsKey("host") ? received.get("host").split(":")[0] : "app-host.example";
            decode(query);

            if ("100-continue".equalsIgnoreCase(received.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(received.get("transfer-encoding"))) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                     size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                    chunks.write(read(in, size));
                    line(in);
                }
                body = chunks.toByteArray();
            } else {
                body = read(in, received.containsKey("content-length")
                        ? Integer.parseInt(received.get("content-length")) : 0);
            }
            String type = String.valueOf(received.get("content-type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (body.length > 0) {
                decode(new String(body, StandardCharsets.UTF_8));
            }
            for (String cookie : String.valueOf(received.get("cookie")).split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals("PHPSESSID") && pair.length == 2 && sessions.containsKey(pair[1])) {
                    session = pair[1];
                }
            }
            log(method + " " + host + path + " " + params.keySet() + (files.isEmpty() ? "" : " files " + files.keySet()));
        }

        /**
         * The member of a live session; an idle session ends after 30 minutes.
         */
        String member() {
            String[] entry = session == null ? null : sessions.get(session);
            if (entry == null || System.currentTimeMillis() - Long.parseLong(entry[1]) > SESSION_MILLIS) {
                if (entry != null) {
                    sessions.remove(session);
                }
                return null;
            }
            entry[1] = String.valueOf(System.currentTimeMillis());
            return entry[0];
        }

        private void decode(String form) throws Exception {
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }

        private void multipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=\"")) {
                    files.put(name, new Part(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), bytes));
                    params.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                    params.put(name + "_size", String.valueOf(bytes.length));
                    params.put(name + "_path", "upload/files/" + uploads.size() + "-" + files.get(name).fileName);
                    uploads.put(params.get(name + "_path"), bytes);
                } else {
                    params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        void json(JSONObject answer) throws Exception {
            reply(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }

        void reply(int status, String type, byte[] body) throws Exception {
            // Every status other than 200 and 302 goes out with the phrase Error instead of HTTP's
            // own phrase, such as Service Unavailable for 503. HTTP lets clients ignore the
            // phrase.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 302 ? " Found" : " Error")
                    .append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(body.length)
                    .append("\r\nConnection: close\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int done = 0; done < length; ) {
            int read = in.read(data, done, length - done);
            if (read == -1) {
                throw new IOException("body cut short");
            }
            done += read;
        }
        return data;
    }
}
