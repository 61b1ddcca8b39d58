package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's HTTP JSON API server (ServerApi.baseUrl), which can't be had here. State is
 * in memory, loaded from a seed file (stubs/apiserver/seed.json). main(port = 8080, seed) runs it
 * alone (the README's command); tests start it in-process with start(port, seed). It binds 127.0.0.1.
 *
 * Every JSON answer is HTTP 200 with {"code","msg","data"}; code 200 is success, 401 an unknown
 * token (header "token"), other codes are refusals with a Chinese msg.
 * - users/login {user_name,pass}, users/smscodelogin {phonenum,code}, users/wxlogin {wx_code}:
 *   data {user_name, phone, realName, coin, vip, token, updated_at}; every sign-in makes a new
 *   random token. A WeChat code is "wx-" + the WeChat account's openid; an unknown openid creates
 *   that user (user_name "wx_" + openid). Phone numbers may carry "+86".
 * - users/getsmscode {phonenum}: makes a 6-digit code and prints it on the console.
 * - users/getusermsg: data {user_name, phone, realName, coin, vip}; users/getwxuserinfo: data
 *   {nickname, headimgurl} for WeChat users, 404 for others; users/setusrinvalid; users/refreshtoken
 *   {token}: data {token}, a new token; the old one keeps working, so a request already sent with it
 *   is not refused.
 * - users/subphonegetloginmsg {device_id}: an unknown device id is registered as an unbound room;
 *   once bound, data {baseinfo: {rtcroom_id, room_addr, param_addr, param_id, param_token},
 *   logininfo: {user_name, phone, realName, coin, vip, token}}.
 * - A room record (gethaveinfolist data is a list of them; getroominfo and addphone data is one):
 *   rtcroom_id, device_id, owner, room_addr (the stream's ws server), param_addr, param_id,
 *   param_token, room_token, online (1 online), use_state (0 unchanged, else the code was changed),
 *   expire_time ("yyyy-MM-dd HH:mm:ss"), intro, model, memory, android_ver, price, is_public,
 *   phone_content, img_data, screen_img. room_password is never sent.
 * - rtcroom/getowninfolist and getinfolist {page,limit}: data {total, list}; getpublicstatus
 *   {rtcroom_id}: data {rtcroom_id, is_public, unit_price, online}; getroomscreenimg: data
 *   {screen_img}; getservertime: data {timespand} (ms); getappversion: data {apk: {version,
 *   versioncode, apkname, info, isneed}}; publicphoneinfo etc.: data {rtcroom_id}.
 * - upload/files (multipart, field "file") keeps the file as /public/storage/uploaded/<name>;
 *   download/files {imgpath} (JSON body or query) answers the bytes. /yh.html and /ys.html are the
 *   agreement pages.
 */
public class ApiServer {

    static final String UPLOADED = "/public/storage/uploaded/";
    private final HttpServer http;
    private final String seedPath;
    private final SecureRandom random = new SecureRandom();
    private JsonObject appVersion;
    private JsonObject pages;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();

    private ApiServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        System.setProperty("java.awt.headless", "true");
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port, String seedPath) throws IOException {
        return new ApiServer(port, seedPath);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code made for that number (with or without "+86"), null if none. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phoneNum(phone));
    }

    /** Drops every change and loads the seed again. */
    public synchronized void reset() throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        appVersion = seed.getAsJsonObject("app_version");
        pages = seed.getAsJsonObject("pages");
        users.clear();
        rooms.clear();
        files.clear();
        tokens.clear();
        smsCodes.clear();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "user_name"), u);
            makeImage(str(u, "headimgurl"));
        }
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject r = e.getAsJsonObject();
            rooms.put(str(r, "rtcroom_id"), r);
            makeImage(str(r, "screen_img"));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port, args.length > 1 ? args[1] : "stubs/apiserver/seed.json");
        System.out.println("API server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String token = ex.getRequestHeaders().getFirst("token");
            if (pages.has(path)) {
                send(ex, 200, "text/html; charset=utf-8", pages.get(path).getAsString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject reply;
            synchronized (this) {
                if (path.equals("/admin/upload/files")) {
                    reply = upload(user(token), ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (path.equals("/admin/download/files")) {
                    JsonObject p = params(ex, body);
                    byte[] data = files.get(str(p, "imgpath"));
                    if (data != null) {
                        String type = URLConnection.guessContentTypeFromName(str(p, "imgpath"));
                        send(ex, 200, type == null ? "application/octet-stream" : type, data);
                        return;
                    }
                    reply = answer(404, "文件不存在", null);
                } else {
                    reply = route(path, params(ex, body), token);
                }
            }
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8", "{\"code\":404,\"msg\":\"接口不存在\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"code\":500,\"msg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer to one API path, or null for an unknown path. */
    private JsonObject route(String path, JsonObject p, String token) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/admin/users/")) {
            switch (name) {
                case "login": {
                    JsonObject u = users.get(str(p, "user_name"));
                    if (u == null || str(u, "pass").isEmpty() || !str(u, "pass").equals(str(p, "pass")))
                        return answer(400, "用户名或密码错误", null);
                    return signIn(u);
                }
                case "getsmscode": {
                    String phone = phoneNum(str(p, "phonenum"));
                    if (!phone.matches("1\\d{10}"))
                        return answer(400, "手机号格式错误", null);
                    String code = String.format("%06d", random.nextInt(1000000));
                    smsCodes.put(phone, code);
                    System.out.println("[SMS] " + phone + " 验证码: " + code);
                    return answer(200, "验证码已发送", null);
                }
                case "smscodelogin": {
                    String phone = phoneNum(str(p, "phonenum"));
                    String code = smsCodes.get(phone);
                    if (code == null || !code.equals(str(p, "code")))
                        return answer(400, "验证码错误", null);
                    smsCodes.remove(phone);
                    for (JsonObject u : users.values()) {
                        if (str(u, "phone").equals(phone))
                            return signIn(u);
                    }
                    return answer(404, "该手机号未注册", null);
                }
                case "wxlogin": {
                    String code = str(p, "wx_code");
                    if (!code.startsWith("wx-") || code.length() == 3)
                        return answer(400, "微信授权失败", null);
                    String openId = code.substring(3);
                    for (JsonObject u : users.values()) {
                        if (str(u, "wx_openid").equals(openId))
                            return signIn(u);
                    }
                    JsonObject u = new JsonObject();
                    u.addProperty("user_name", "wx_" + openId);
                    u.addProperty("pass", "");
                    u.addProperty("phone", "");
                    u.addProperty("realName", "");
                    u.addProperty("coin", 0);
                    u.addProperty("vip", 0);
                    u.addProperty("wx_openid", openId);
                    u.addProperty("nickname", "微信用户");
                    u.addProperty("headimgurl", "");
                    users.put(str(u, "user_name"), u);
                    return signIn(u);
                }
                case "refreshtoken": {
                    String old = p.has("token") ? str(p, "token") : token;
                    JsonObject u = user(old);
                    if (u == null)
                        return answer(401, "登录已失效", null);
                    JsonObject data = new JsonObject();
                    data.addProperty("token", newToken(u));
                    return answer(200, "ok", data);
                }
                case "subphonegetloginmsg":
                    return subPhoneLogin(str(p, "device_id"));
            }
            JsonObject u = user(token);
            switch (name) {
                case "getusermsg":
                    return u == null ? answer(401, "登录已失效", null) : answer(200, "ok", profile(u));
                case "getwxuserinfo": {
                    if (u == null)
                        return answer(401, "登录已失效", null);
                    if (str(u, "wx_openid").isEmpty())
                        return answer(404, "非微信用户", null);
                    JsonObject data = new JsonObject();
                    data.addProperty("nickname", str(u, "nickname"));
                    String img = str(u, "headimgurl");
                    data.addProperty("headimgurl", img.isEmpty() ? "" : "http://127.0.0.1:" + port() + "/admin/download/files?imgpath=" + img);
                    return answer(200, "ok", data);
                }
                case "setusrinvalid": {
                    if (u == null)
                        return answer(401, "登录已失效", null);
                    u.addProperty("invalid", true);
                    tokens.values().removeIf(n -> n.equals(str(u, "user_name")));
                    return answer(200, "账号已注销", null);
                }
            }
            return null;
        }
        if (!path.startsWith("/admin/rtcroom/"))
            return null;
        switch (name) {
            case "getservertime": {
                JsonObject data = new JsonObject();
                data.addProperty("timespand", System.currentTimeMillis());
                return answer(200, "ok", data);
            }
            case "getappversion": {
                JsonObject data = new JsonObject();
                data.add("apk", appVersion);
                return answer(200, "ok", data);
            }
            case "getinfolist":
                return page(p, null);
            case "getpublicstatus": {
                JsonObject r = rooms.get(str(p, "rtcroom_id"));
                if (r == null)
                    return answer(404, "房间不存在", null);
                JsonObject data = new JsonObject();
                data.add("rtcroom_id", r.get("rtcroom_id"));
                data.add("is_public", r.get("is_public"));
                data.add("unit_price", r.get("price"));
                data.add("online", r.get("online"));
                return answer(200, "ok", data);
            }
        }
        JsonObject u = user(token);
        if (u == null)
            return answer(401, "登录已失效", null);
        String userName = str(u, "user_name");
        switch (name) {
            case "gethaveinfolist": {
                JsonArray list = new JsonArray();
                for (JsonObject r : rooms.values()) {
                    if (str(r, "owner").equals(userName))
                        list.add(view(r));
                }
                return answer(200, "ok", list);
            }
            case "getowninfolist":
                return page(p, userName);
            case "getroominfo": {
                JsonObject r = roomOfDevice(str(p, "device_id"));
                return r == null ? answer(404, "设备不存在", null) : answer(200, "ok", view(r));
            }
            case "addphone": {
                JsonObject r = rooms.get(str(p, "rtcroom_id"));
                if (r == null)
                    return answer(404, "房间不存在", null);
                String pass = str(p, "room_password");
                if (pass.isEmpty())
                    return answer(400, "房间密码不能为空", null);
                if (str(r, "room_password").isEmpty())
                    r.addProperty("room_password", pass);
                else if (!str(r, "room_password").equals(pass))
                    return answer(403, "房间密码错误", null);
                int minutes = p.has("buy_time_min") ? p.get("buy_time_min").getAsInt() : 0;
                if (minutes <= 0)
                    return answer(400, "购买时长无效", null);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long from = System.currentTimeMillis();
                if (!str(r, "expire_time").isEmpty())
                    from = Math.max(from, df.parse(str(r, "expire_time")).getTime());
                r.addProperty("expire_time", df.format(from + minutes * 60000L));
                r.addProperty("owner", userName);
                return answer(200, "添加成功", view(r));
            }
            case "getroomscreenimg":
            case "updatescreenimg": {
                JsonObject r = rooms.get(str(p, "rtcroom_id"));
                if (r == null)
                    return answer(404, "房间不存在", null);
                if (!str(r, "owner").equals(userName))
                    return answer(403, "无权访问该设备", null);
                if (name.equals("updatescreenimg")) {
                    if (!files.containsKey(str(p, "screen_img")))
                        return answer(404, "文件不存在", null);
                    r.addProperty("screen_img", str(p, "screen_img"));
                    return answer(200, "ok", null);
                }
                JsonObject data = new JsonObject();
                data.addProperty("screen_img", str(r, "screen_img"));
                return answer(200, "ok", data);
            }
            case "publicphoneinfo":
            case "updatepublicphoneinfo":
            case "publicsubphoneinfo": {
                JsonObject r = name.equals("updatepublicphoneinfo") ? rooms.get(str(p, "rtcroom_id")) : roomOfDevice(str(p, "device_id"));
                if (r == null && name.equals("publicphoneinfo") && !str(p, "device_id").isEmpty())
                    r = register(str(p, "device_id"));
                if (r == null)
                    return answer(404, "设备不存在", null);
                boolean mayClaim = name.equals("publicphoneinfo") && str(r, "owner").isEmpty();
                if (!mayClaim && !str(r, "owner").equals(userName))
                    return answer(403, "无权修改该设备", null);
                r.addProperty("owner", userName);
                r.add("is_public", p.get("is_public"));
                r.add("price", p.get("unit_price"));
                r.add("intro", p.get("phone_intro"));
                r.add("phone_content", p.get("phone_content"));
                r.add("img_data", p.get("img_data"));
                if (!str(p, "room_password").isEmpty())
                    r.addProperty("room_password", str(p, "room_password"));
                JsonObject data = new JsonObject();
                data.add("rtcroom_id", r.get("rtcroom_id"));
                return answer(200, "发布成功", data);
            }
        }
        return null;
    }

    private JsonObject subPhoneLogin(String deviceId) {
        if (deviceId.isEmpty())
            return answer(400, "缺少设备标识", null);
        JsonObject r = roomOfDevice(deviceId);
        if (r == null)
            r = register(deviceId);
        JsonObject owner = users.get(str(r, "owner"));
        if (owner == null || owner.has("invalid"))
            return answer(404, "设备未绑定", null);
        JsonObject base = new JsonObject();
        for (String key : new String[]{"rtcroom_id", "room_addr", "param_addr", "param_id", "param_token"})
            base.add(key, r.get(key));
        JsonObject login = profile(owner);
        login.addProperty("token", newToken(owner));
        JsonObject data = new JsonObject();
        data.add("baseinfo", base);
        data.add("logininfo", login);
        return answer(200, "ok", data);
    }

    /** A new unbound room for a device id that asked to be a sub-phone. */
    private JsonObject register(String deviceId) {
        String id = "R" + (3001 + rooms.size());
        JsonObject r = new JsonObject();
        r.addProperty("rtcroom_id", id);
        r.addProperty("device_id", deviceId);
        r.addProperty("owner", "");
        r.addProperty("room_password", "");
        r.addProperty("room_addr", "ws://127.0.0.1:9001/rtc");
        r.addProperty("param_addr", "sig-" + id);
        r.addProperty("param_id", id.substring(1));
        r.addProperty("param_token", hex(8));
        r.addProperty("room_token", hex(8));
        r.addProperty("online", 1);
        r.addProperty("use_state", 0);
        r.addProperty("expire_time", "");
        for (String key : new String[]{"intro", "model", "memory", "android_ver", "phone_content", "img_data", "screen_img"})
            r.addProperty(key, "");
        r.addProperty("price", 0);
        r.addProperty("is_public", 0);
        rooms.put(id, r);
        return r;
    }

    private JsonObject upload(JsonObject u, String contentType, byte[] body) {
        if (u == null)
            return answer(401, "登录已失效", null);
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0)
            return answer(400, "缺少文件", null);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int f = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", f);
        int end = text.indexOf("\r\n--" + contentType.substring(b + 9), start);
        if (f < 0 || start < 0 || end < 0)
            return answer(400, "缺少文件", null);
        String fileName = new String(text.substring(f + 10, text.indexOf('"', f + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        if (fileName.isEmpty() || end == start + 4)
            return answer(400, "缺少文件", null);
        files.put(UPLOADED + fileName, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        JsonObject data = new JsonObject();
        data.addProperty("path", UPLOADED + fileName);
        return answer(200, "上传成功", data);
    }

    private JsonObject page(JsonObject p, String owner) {
        int page = p.has("page") ? p.get("page").getAsInt() : 1;
        int limit = p.has("limit") ? p.get("limit").getAsInt() : 10;
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject r : rooms.values()) {
            if (owner == null ? r.get("is_public").getAsInt() == 1 : str(r, "owner").equals(owner))
                all.add(r);
        }
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * limit); i < Math.min(all.size(), page * limit); i++)
            list.add(view(all.get(i)));
        JsonObject data = new JsonObject();
        data.addProperty("total", all.size());
        data.add("list", list);
        return answer(200, "ok", data);
    }

    private JsonObject signIn(JsonObject u) {
        if (u.has("invalid"))
            return answer(403, "账号已注销", null);
        JsonObject data = profile(u);
        data.addProperty("token", newToken(u));
        data.addProperty("updated_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        return answer(200, "登录成功", data);
    }

    private JsonObject profile(JsonObject u) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"user_name", "phone", "realName", "coin", "vip"})
            data.add(key, u.get(key));
        return data;
    }

    /** The user of a token, null for an unknown token or an invalidated user. */
    private JsonObject user(String token) {
        JsonObject u = token == null ? null : users.get(tokens.get(token));
        return u == null || u.has("invalid") ? null : u;
    }

    private String newToken(JsonObject u) {
        String token = hex(16);
        tokens.put(token, str(u, "user_name"));
        return token;
    }

    private JsonObject roomOfDevice(String deviceId) {
        for (JsonObject r : rooms.values()) {
            if (!deviceId.isEmpty() && str(r, "device_id").equals(deviceId))
                return r;
        }
        return null;
    }

    private static JsonObject view(JsonObject room) {
        JsonObject v = room.deepCopy();
        v.remove("room_password");
        return v;
    }

    private static JsonObject answer(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null)
            o.add("data", data);
        return o;
    }

    /** The request's JSON body, or for a GET its query parameters. */
    private static JsonObject params(HttpExchange ex, byte[] body) {
        String query = ex.getRequestURI().getRawQuery();
        if (body.length > 0)
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject p = new JsonObject();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String phoneNum(String phone) {
        return phone.startsWith("+86") ? phone.substring(3) : phone;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A small PNG (a phone-shaped screen in a colour of the path) for an image the seed names. */
    private void makeImage(String path) throws IOException {
        if (path.isEmpty() || files.containsKey(path))
            return;
        BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 90; x++)
                img.setRGB(x, y, y < 12 || y >= 148 ? 0x202020 : colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        files.put(path, out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
