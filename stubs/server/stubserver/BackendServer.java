// Stand-in of the app's back end for local runs and tests: the company lookup (pub.example), the update
// check (update.example) and the company's own server (the "url" that getIp returns, urlMap in
// work_box/Constant.kt), with its data in backend-data.json beside it. The app reaches it through the
// JVM's http.proxyHost/http.proxyPort, so requests arrive in absolute form and are told apart by host and
// path. Calls made before login are open; the company's other *.do calls need the login session cookie
// and are otherwise redirected to the login path.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    static final String PUB_HOST = "pub.example";
    static final String UPDATE_HOST = "update.example";
    static final String COOKIE = "JSESSIONID";
    static final String LOGIN_PATH = "/login/login.do";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        void handle(Req r) throws IOException;
    }

    /** One request: where it went, its form / query / multipart fields and the session's account. */
    static class Req {
        HttpExchange ex;
        String host;
        String path;
        String query;
        Map<String, String> params = new HashMap<>();
        String user;
        byte[] file;
        String fileName;
        String fileType;

        String p(String name) {
            return params.get(name);
        }

        boolean has(String name) {
            return params.containsKey(name);
        }
    }

    /** A stored upload, served back by GET. */
    static class Stored {
        final byte[] bytes;
        final String type;

        Stored(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Handler> pubRoutes = new HashMap<>();
    private final Map<String, Handler> updateRoutes = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> openCalls = new HashSet<>();

    // Data, loaded from backend-data.json; the lists below are changed by the calls.
    final Map<String, Object> company;
    final Map<String, Object> version;
    final List<Map<String, Object>> orgs;
    final List<Map<String, Object>> users;
    final List<Map<String, Object>> apps;
    final List<Map<String, Object>> messages;
    final List<Map<String, Object>> contents;
    final List<Map<String, Object>> sites;
    final List<Map<String, Object>> files;
    private final List<Map<String, String>> signIns = new ArrayList<>();
    private final List<String> defaultCommon;
    private final Map<String, List<String>> common = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, Set<String>> read = new HashMap<>();
    private final Map<String, Stored> uploads = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int uploadCount;

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Map<String, Object> data;
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
        company = (Map<String, Object>) data.get("company");
        version = (Map<String, Object>) data.get("version");
        orgs = (List<Map<String, Object>>) data.get("orgs");
        users = (List<Map<String, Object>>) data.get("users");
        apps = (List<Map<String, Object>>) data.get("apps");
        messages = (List<Map<String, Object>>) data.get("messages");
        contents = (List<Map<String, Object>>) data.get("contents");
        sites = (List<Map<String, Object>>) data.get("sites");
        files = (List<Map<String, Object>>) data.get("files");
        defaultCommon = (List<String>) data.get("commonApps");
        for (Map<String, Object> s : (List<Map<String, Object>>) data.get("signins")) {
            Map<String, String> rec = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : s.entrySet()) rec.put(e.getKey(), String.valueOf(e.getValue()));
            rec.put("id", "r" + (signIns.size() + 1));
            signIns.add(rec);
        }

        pubRoutes.put("/pub/sys/company/getIp.do", this::getIp);
        updateRoutes.put("/pub/sys/company/getUpdate.do", this::getUpdate);
        updateRoutes.put("/pub/app/download.do", this::download);

        open(LOGIN_PATH, this::login);
        open("/sys/login/getUserInfo.do", this::getUserInfo);
        open("/sys/login/getVerifyCode.do", this::getVerifyCode);
        open("/sys/login/checkSmsCode.do", this::checkSmsCode);
        open("/sys/login/resetPassword.do", this::resetPassword);
        routes.put("/sys/menu/addPersonalModule.do", this::addPersonalModule);
        routes.put("/sys/menu/getAppMenu.do", this::getAppMenu);
        routes.put("/sys/message/getMessageList.do", this::getMessageList);
        routes.put("/sys/message/unread.do", this::unread);
        routes.put("/cms/getContentList.do", this::getContentList);
        routes.put("/hr/signin/getPostion.do", this::getPostion);
        routes.put("/hr/signin/signin.do", this::signin);
        routes.put("/hr/signin/getSignIn.do", this::getSignIn);
        routes.put("/hr/getOrgDept.do", this::getOrgDept);
        routes.put("/hr/getPersonList3.do", this::getPersonList3);
        routes.put("/hr/getPersonInfo.do", this::getPersonInfo);
        routes.put("/user/upload/uploadAvatar.do", this::uploadAvatar);
        routes.put("/file/upload.do", this::uploadFile);
        routes.put("/zh/res/sysmanager/static/sysInfo/about.html", r -> html(r, Pages.about(this)));
        routes.put("/zh/res/sysmanager/static/sysInfo/qrcode.html", r -> html(r, Pages.share(this)));
        routes.put("/cms/list.html", r -> html(r, Pages.contentList(this, r.p("type"))));
        routes.put("/cms/view.html", this::viewContent);
        routes.put("/app/page.html", r -> html(r, Pages.app(this, find(apps, "id", r.p("id")))));
        routes.put("/app/files.html", r -> html(r, Pages.files(this)));

        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        // Started from a daemon thread, so that the server's own dispatcher thread is a daemon too and
        // the server ends with the JVM.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void open(String path, Handler h) {
        routes.put(path, h);
        openCalls.add(path);
    }

    // ---------------------------------------------------------------- API for the start and the tests

    /** Starts the server on the given port of 127.0.0.1 (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The code last sent to the account (its code, mobile or mail), or null. */
    public synchronized String lastVerifyCode(String account) {
        Map<String, Object> u = user(account);
        return u == null ? null : verifyCodes.get(str(u, "code"));
    }

    /** The stored sign-in records of the account, oldest first. */
    public synchronized List<Map<String, String>> signIns(String account) {
        Map<String, Object> u = user(account);
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> rec : signIns)
            if (u != null && str(u, "code").equals(rec.get("user"))) list.add(new LinkedHashMap<>(rec));
        return list;
    }

    /** The ids of the account's common apps, in their order. */
    public synchronized List<String> commonApps(String account) {
        Map<String, Object> u = user(account);
        return u == null ? null : new ArrayList<>(commonOf(str(u, "code")));
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8899);
        System.out.println("Back-end stand-in on port " + s.getPort()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort() + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = read(ex);
            synchronized (this) {
                dispatch(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8", bytes(GSON.toJson(fail(500, "服务器内部错误"))), null);
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.host = ex.getRequestURI().getHost();
        if (r.host == null) {
            String h = ex.getRequestHeaders().getFirst("Host");
            r.host = h == null ? "" : h.replaceAll(":\\d+$", "");
        }
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        parseForm(r.query, r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        else if (type != null && type.startsWith("multipart/form-data"))
            parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    synchronized (this) {
                        if (sessions.containsKey(kv[1])) r.user = sessions.get(kv[1]);
                    }
                }
            }
        return r;
    }

    private void dispatch(Req r) throws IOException {
        Handler h;
        if (r.host.equalsIgnoreCase(PUB_HOST)) h = pubRoutes.get(r.path);
        else if (r.host.equalsIgnoreCase(UPDATE_HOST)) h = updateRoutes.get(r.path);
        else {
            h = routes.get(r.path);
            if (h != null && r.path.endsWith(".do") && !openCalls.contains(r.path) && r.user == null) {
                // No session: sent to the login path, as the company's server does.
                r.ex.getResponseHeaders().set("Location", LOGIN_PATH);
                r.ex.sendResponseHeaders(302, -1);
                return;
            }
            if (h == null && r.path.startsWith("/img/")) h = this::image;
            if (h == null && uploads.containsKey(r.path)) h = this::uploaded;
            if (h == null && r.path.startsWith("/files/")) h = this::file;
        }
        if (h == null) send(r.ex, 404, "application/json;charset=UTF-8", bytes(GSON.toJson(fail(404, "找不到 " + r.path))), null);
        else h.handle(r);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String fileName) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (fileName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.flush();
    }

    static void json(Req r, Object reply) throws IOException {
        send(r.ex, 200, "application/json;charset=UTF-8", bytes(GSON.toJson(reply)), null);
    }

    static void html(Req r, String page) throws IOException {
        send(r.ex, 200, "text/html;charset=UTF-8", bytes(page), null);
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** Parts with a filename become the request's file; the others become fields. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = bytes("--" + boundary);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // after the boundary's CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, bytes("\r\n\r\n"), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                r.file = content;
                r.fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                r.fileType = head.matches("(?s).*Content-Type: *([^\\r\\n]+).*")
                        ? head.replaceAll("(?s).*Content-Type: *([^\\r\\n]+).*", "$1") : "application/octet-stream";
            } else {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- data helpers

    static String str(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        if (value == null) return null;
        for (Map<String, Object> m : list) if (value.equals(str(m, key))) return m;
        return null;
    }

    /** A user by account code, mobile or mail. */
    Map<String, Object> user(String account) {
        if (account == null || account.isEmpty()) return null;
        for (Map<String, Object> u : users)
            if (account.equals(str(u, "code")) || account.equals(str(u, "mobile")) || account.equals(str(u, "email")))
                return u;
        return null;
    }

    String companyUrl() {
        return str(company, "url").replaceAll("/$", "");
    }

    String versionUrl() {
        return "http://" + UPDATE_HOST + "/pub/app/download.do?file=" + str(version, "file");
    }

    String avatar(Map<String, Object> u) {
        return u.containsKey("avatar") ? str(u, "avatar") : "/img/avatar/" + str(u, "id") + ".png";
    }

    /** A colleague as getPersonList3 gives it (no "type": HeadquartersActivity takes typeless rows as people). */
    Map<String, Object> person(Map<String, Object> u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", str(u, "id"));
        p.put("name", str(u, "name"));
        p.put("sex", str(u, "sex"));
        p.put("mobile", str(u, "mobile"));
        p.put("email", str(u, "email"));
        p.put("avatar", avatar(u));
        p.put("pkOrg", str(u, "pkOrg"));
        p.put("orgName", str(find(orgs, "id", str(u, "pkOrg")), "text"));
        p.put("pkDept", str(u, "pkDept"));
        p.put("deptName", str(find(orgs, "id", str(u, "pkDept")), "text"));
        p.put("pkPost", str(u, "pkPost"));
        p.put("postName", str(u, "postName"));
        p.put("pkJob", str(u, "pkJob"));
        p.put("jobname", str(u, "jobname"));
        p.put("idcard", str(u, "idcard"));
        p.put("marital", str(u, "marital"));
        p.put("indutydate", str(u, "indutydate"));
        p.put("ismainjob", str(u, "ismainjob"));
        return p;
    }

    List<String> commonOf(String code) {
        List<String> ids = common.get(code);
        return ids != null ? ids : defaultCommon;
    }

    /** An app as getAppMenu gives it; relationCode is the ids from the top folder down, joined by dots. */
    Map<String, Object> app(Map<String, Object> a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", str(a, "id"));
        m.put("text", str(a, "text"));
        m.put("icon", companyUrl() + "/img/app/" + str(a, "id") + ".png");
        String relation = str(a, "id");
        for (Map<String, Object> p = find(apps, "id", str(a, "pid")); p != null; p = find(apps, "id", str(p, "pid")))
            relation = str(p, "id") + "." + relation;
        m.put("relationCode", relation);
        m.put("nativeName", str(a, "nativeName"));
        m.put("pid", str(a, "pid"));
        m.put("url", str(a, "url"));
        m.put("isFolder", str(a, "isFolder"));
        return m;
    }

    /** Contents of a type, pinned ones first, then newest first. */
    List<Map<String, Object>> contentsOf(String type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : contents) if (str(c, "type").equals(type)) list.add(c);
        Collections.sort(list, (a, b) -> {
            int top = Double.compare(((Number) b.get("top")).doubleValue(), ((Number) a.get("top")).doubleValue());
            return top != 0 ? top : str(b, "date").compareTo(str(a, "date"));
        });
        return list;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // ---------------------------------------------------------------- pub.example and update.example

    private void getIp(Req r) throws IOException {
        if (!str(company, "code").equalsIgnoreCase(String.valueOf(r.p("code")).trim())) {
            json(r, fail(404, "公司编码不存在"));
            return;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("code", str(company, "code"));
        d.put("name", str(company, "name"));
        d.put("url", str(company, "url"));
        json(r, ok(d));
    }

    private void getUpdate(Req r) throws IOException {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("versionno", str(version, "versionno"));
        d.put("versionurl", versionUrl());
        d.put("releasenote", str(version, "releasenote"));
        json(r, ok(d));
    }

    private void download(Req r) throws IOException {
        if (!str(version, "file").equals(r.p("file"))) {
            json(r, fail(404, "安装包不存在"));
            return;
        }
        send(r.ex, 200, "application/vnd.android.package-archive", Pages.apk(this), str(version, "file"));
    }

    // ---------------------------------------------------------------- login and password (open)

    private void login(Req r) throws IOException {
        if (r.p("code") == null || r.p("password") == null) {
            json(r, fail(400, "请输入账号和密码"));
            return;
        }
        Map<String, Object> u = user(r.p("code"));
        if (u == null || !str(u, "password").equals(r.p("password"))) {
            json(r, fail(401, "账号或密码错误"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, str(u, "code"));
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("code", str(u, "code"));
        d.put("name", str(u, "name"));
        d.put("mobile", str(u, "mobile"));
        d.put("email", str(u, "email"));
        json(r, ok(d));
    }

    private void getUserInfo(Req r) throws IOException {
        Map<String, Object> u = user(r.p("mobile"));
        if (u == null) {
            json(r, fail(404, "未找到该账号信息"));
            return;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("code", str(u, "code"));
        d.put("name", str(u, "name"));
        d.put("mobile", str(u, "mobile"));
        d.put("email", str(u, "email"));
        json(r, ok(d));
    }

    /** The account a code was sent to: by mobile for type phone, by mail for type email. */
    private Map<String, Object> contact(String type, String to) {
        if (to == null || to.isEmpty()) return null;
        return find(users, "email".equals(type) ? "email" : "mobile", to);
    }

    private void getVerifyCode(Req r) throws IOException {
        Map<String, Object> u = contact(r.p("type"), r.p("mobile"));
        if (u == null) {
            json(r, fail(404, "email".equals(r.p("type")) ? "该邮箱未绑定账号" : "该手机号未绑定账号"));
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(str(u, "code"), code);
        System.out.println("[backend] " + ("email".equals(r.p("type")) ? "mail" : "SMS") + " to " + r.p("mobile")
                + " (account " + str(u, "code") + "): 验证码 " + code);
        json(r, ok("OK"));
    }

    private Map<String, Object> checkedAccount(Req r) {
        Map<String, Object> u = user(r.p("mobile"));
        String kept = u == null ? null : verifyCodes.get(str(u, "code"));
        return kept != null && kept.equals(r.p("smscode")) ? u : null;
    }

    private void checkSmsCode(Req r) throws IOException {
        json(r, checkedAccount(r) != null ? ok("OK") : fail(400, "验证码错误"));
    }

    private void resetPassword(Req r) throws IOException {
        Map<String, Object> u = checkedAccount(r);
        if (u == null) {
            json(r, fail(400, "验证码错误或已失效"));
            return;
        }
        if (r.p("password") == null || r.p("password").length() < 6) {
            json(r, fail(400, "密码长度至少要6位"));
            return;
        }
        u.put("password", r.p("password"));
        verifyCodes.remove(str(u, "code"));
        json(r, ok("OK"));
    }

    // ---------------------------------------------------------------- company calls (session)

    private void addPersonalModule(Req r) throws IOException {
        List<String> ids = new ArrayList<>();
        for (String id : String.valueOf(r.p("moduleIds")).split(",")) {
            if (id.trim().isEmpty()) continue;
            if (find(apps, "id", id.trim()) == null) {
                json(r, fail(400, "应用不存在：" + id));
                return;
            }
            ids.add(id.trim());
        }
        common.put(r.user, ids);
        json(r, ok("OK"));
    }

    private void getAppMenu(Req r) throws IOException {
        List<Map<String, Object>> commonly = new ArrayList<>();
        List<String> ids = commonOf(r.user);
        for (int i = 0; i < ids.size(); i++) {
            Map<String, Object> a = app(find(apps, "id", ids.get(i)));
            a.put("sort", i);
            commonly.add(a);
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : apps) all.add(app(a));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("commonly", commonly);
        d.put("all", all);
        json(r, ok(d));
    }

    private void getMessageList(Req r) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", str(m, "id"));
            d.put("icon", companyUrl() + "/img/msg/" + str(m, "id") + ".png");
            d.put("title", str(m, "title"));
            d.put("sort", ((Number) m.get("sort")).intValue());
            d.put("subscript", "/sys/message/unread.do?type=" + str(m, "type"));
            d.put("url", companyUrl() + "/cms/list.html?type=" + str(m, "type"));
            list.add(d);
        }
        json(r, ok(list));
    }

    /** Unread count of a subscription: the contents of its type that the user has not opened. */
    private void unread(Req r) throws IOException {
        Set<String> seen = read.containsKey(r.user) ? read.get(r.user) : Collections.<String>emptySet();
        int n = 0;
        for (Map<String, Object> c : contentsOf(r.p("type"))) if (!seen.contains(str(c, "id"))) n++;
        json(r, ok(n));
    }

    private void getContentList(Req r) throws IOException {
        String type = r.p("type");
        if (!"tzgg".equals(type) && !"gsxw".equals(type) && !"tpxw".equals(type)) {
            json(r, fail(400, "未知的栏目：" + type));
            return;
        }
        List<Map<String, Object>> all = contentsOf(type);
        int size = r.has("pageSize") ? Integer.parseInt(r.p("pageSize")) : 10;
        int index = r.has("pageIndex") ? Integer.parseInt(r.p("pageIndex")) : 1;
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = (index - 1) * size; i < Math.min(all.size(), index * size); i++) {
            Map<String, Object> c = all.get(i);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", str(c, "id"));
            d.put("title", str(c, "title"));
            d.put("date", str(c, "date"));
            d.put("url", "/cms/view.html?id=" + str(c, "id"));
            d.put("top", ((Number) c.get("top")).intValue());
            d.put("content", str(c, "content"));
            if (!"tzgg".equals(type)) d.put("imgPath", "/img/news/" + str(c, "id") + ".png");
            page.add(d);
        }
        json(r, ok(page));
    }

    private void getPostion(Req r) throws IOException {
        json(r, ok(sites));
    }

    private void signin(Req r) throws IOException {
        if (r.p("lat") == null || r.p("lng") == null) {
            json(r, fail(400, "缺少定位信息"));
            return;
        }
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("user", r.user);
        rec.put("creat_on", now("yyyy-MM-dd HH:mm:ss"));
        rec.put("address", r.p("address") == null ? "" : r.p("address"));
        rec.put("lat", r.p("lat"));
        rec.put("lng", r.p("lng"));
        rec.put("id", "r" + (signIns.size() + 1));
        signIns.add(rec);
        json(r, ok("OK"));
    }

    private void getSignIn(Req r) throws IOException {
        String prefix = r.has("date") ? r.p("date") : r.p("month");
        if (prefix == null || prefix.isEmpty()) {
            json(r, fail(400, "请指定日期或月份"));
            return;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> rec : signIns)
            if (rec.get("user").equals(r.user) && rec.get("creat_on").startsWith(prefix)) {
                Map<String, String> d = new LinkedHashMap<>(rec);
                d.remove("user");
                list.add(d);
            }
        Collections.sort(list, (a, b) -> a.get("creat_on").compareTo(b.get("creat_on")));
        json(r, ok(list));
    }

    private void getOrgDept(Req r) throws IOException {
        json(r, ok(orgs));
    }

    /** Colleagues of an organisation or department (orgId), or, with "?search", a page of a name / mobile search. */
    private void getPersonList3(Req r) throws IOException {
        boolean search = r.query != null && r.query.matches("(^|.*&)search(=.*|&.*|$)");
        String key = search ? (r.p("name") == null ? "" : r.p("name")) : r.p("orgId");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> u : users) {
            boolean hit = search ? str(u, "name").contains(key) || str(u, "mobile").contains(key)
                    : str(u, "pkOrg").equals(key) || str(u, "pkDept").equals(key);
            if (hit) found.add(person(u));
        }
        int size = r.has("pageSize") ? Integer.parseInt(r.p("pageSize")) : found.size();
        int index = r.has("pageIndex") ? Integer.parseInt(r.p("pageIndex")) : 1;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (index - 1) * size; i >= 0 && i < Math.min(found.size(), index * size); i++) rows.add(found.get(i));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("rows", rows);
        d.put("pageIndex", index);
        d.put("total", found.size());
        json(r, ok(d));
    }

    private void getPersonInfo(Req r) throws IOException {
        Map<String, Object> u = user(r.user);
        Map<String, Object> d = person(u);
        d.put("code", str(u, "code"));
        json(r, ok(d));
    }

    private String store(Req r, String folder) {
        String name = r.fileName == null ? "file" : r.fileName;
        String path = "/upload/" + folder + "/" + (++uploadCount) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(path, new Stored(r.file, r.fileType));
        return path;
    }

    private void uploadAvatar(Req r) throws IOException {
        if (r.file == null || r.file.length == 0) {
            json(r, fail(400, "请选择头像图片"));
            return;
        }
        String path = store(r, "avatar");
        user(r.user).put("avatar", path);
        json(r, ok(path));
    }

    private void uploadFile(Req r) throws IOException {
        if (r.file == null || r.file.length == 0) {
            json(r, fail(400, "请选择文件"));
            return;
        }
        json(r, ok(store(r, "file")));
    }

    // ---------------------------------------------------------------- pages, images and files (open)

    /** A content page; with a session it also counts as read for that user. */
    private void viewContent(Req r) throws IOException {
        Map<String, Object> c = find(contents, "id", r.p("id"));
        if (c != null && r.user != null) {
            if (!read.containsKey(r.user)) read.put(r.user, new HashSet<String>());
            read.get(r.user).add(str(c, "id"));
        }
        html(r, Pages.content(this, c));
    }

    private void image(Req r) throws IOException {
        byte[] png = images.get(r.path);
        if (png == null) {
            png = Pages.png(r.path);
            images.put(r.path, png);
        }
        send(r.ex, 200, "image/png", png, null);
    }

    private void uploaded(Req r) throws IOException {
        Stored s = uploads.get(r.path);
        send(r.ex, 200, s.type, s.bytes, null);
    }

    private void file(Req r) throws IOException {
        String name = r.path.substring("/files/".length());
        Map<String, Object> f = find(files, "name", name);
        if (f == null) {
            json(r, fail(404, "文件不存在"));
            return;
        }
        if (name.endsWith(".pdf")) send(r.ex, 200, "application/pdf", Pages.pdf(name), name);
        else send(r.ex, 200, "text/plain;charset=UTF-8", bytes(str(f, "title") + "\r\n" + str(company, "name") + "\r\n" + now("yyyy-MM-dd")), name);
    }
}
