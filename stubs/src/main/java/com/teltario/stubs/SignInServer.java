/*
 * Answers every path on one local HttpServer from query, form or XML bodies, keeping users, tokens
 * and OAuth codes in properties files of its folder. Unlike an OAuth 2.0 server, it never checks
 * client_id or client_secret, or that redirect_uri is registered, so any client and any redirect
 * get a code or token.
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Plain local stand-in for the sign-in servers (sign-in services, not rebuilt): the AAE service
 * area and login, the account register/login web service, the WebStorage service gateway and
 * token, and the OAuth pages of the other clouds. Accounts live in users.properties of its
 * folder (user id = MD5 of the password); tokens in tokens.properties (token = user id); OAuth
 * codes in codes.properties. Its WebStorage token names the relays on its own port, where
 * AwsServer serves the user's space. Listens on 127.0.0.1 only.
 *
 * Home cloud: each folder of homecloud/USER is one home device of the user, its name the device
 * id. The AAE area list names them (device manager = this server), their profile says online, or
 * asleep with its network card alive while the folder holds a file .asleep, which a wake-up call
 * for the device removes.
 *
 * OAuth: a request with response_type is the authorize page, and the browser's typed login and
 * password come as its parameters; it answers with a redirect to redirect_uri (or to the Yandex
 * client's registered one) that carries a code (?code=) or a token (#access_token=), or
 * error=access_denied. A request with grant_type=authorization_code trades a code for a JSON
 * token. .../passport/users/getLoggedInUser names the token's user. The account integrate page
 * (/account_integrate.aspx), given a known login and password, sends the browser on to the
 * account site's login form, where the integration ends.
 *
 * Start: java com.teltario.stubs.SignInServer PORT FOLDER
 */
public class SignInServer {
    private final File folder;
    private final HttpServer server;

    public SignInServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        new AwsServer(server, folder);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SignInServer s = new SignInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("sign-in server at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized Properties load(String name) throws IOException {
        return LocalFolder.properties(new File(folder, name));
    }

    private synchronized void store(String name, Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            p.store(out, null);
        }
    }

    /** 0 when the password matches, 5 when there is no such user, 1 when it does not match. */
    private int check(String user, String passwd) throws IOException {
        String stored = load("users.properties").getProperty(String.valueOf(user));
        if (stored == null) {
            return 5;
        }
        return stored.equalsIgnoreCase(passwd) ? 0 : 1;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String answer;
        try {
            Map<String, String> params = Http.form(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/account_integrate.aspx")) {
                boolean known = check(params.get("login"), md5(String.valueOf(params.get("password")))) == 0;
                if (known) {
                    ex.getResponseHeaders().set("Location", "https://account.teltario.com/loginform.aspx");
                }
                ex.sendResponseHeaders(known ? 302 : 200, -1);
                ex.close();
                return;
            }
            if (params.containsKey("response_type")) {
                ex.getResponseHeaders().set("Location", authorize(params));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            params.putAll(Http.form(body));
            // Every grant_type is handled as authorization_code. A refresh_token grant carries no
            // code, so token() looks up "null", finds nothing and answers invalid_grant. OAuth 2.0
            // servers instead trade a refresh token for a new access token.
            if (params.containsKey("grant_type") || path.endsWith("/passport/users/getLoggedInUser")) {
                String json = params.containsKey("grant_type") ? token(params) : loggedInUser(params);
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(json.contains("invalid_grant") ? 400 : 200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
                return;
            }
            if (path.equals("/aae/getservicearea")) {
                Document d = xml(body);
                int status = check(tag(d, "userid"), tag(d, "passwd"));
                answer = "<getservicearea><status>" + status + "</status>"
                        + (status == 0 ? "<servicearea>" + url() + "</servicearea>" : "")
                        + "<time>" + System.currentTimeMillis() + "</time></getservicearea>";
            } else if (path.equals("/aae/login")) {
                Document d = xml(body);
                String user = tag(d, "userid");
                int status = check(user, tag(d, "passwd"));
                answer = "<login><status>" + status + "</status>";
                if (status == 0) {
                    answer += "<usersvclevel>1</usersvclevel><cusid>" + Math.abs(user.hashCode())
                            + "</cusid><userticket>" + UUID.randomUUID() + "</userticket><deviceid>"
                            + tag(d, "devicemd5mac") + "</deviceid><deviceticket>" + UUID.randomUUID()
                            + "</deviceticket><relayinfo>127.0.0.1</relayinfo><stuninfo>127.0.0.1</stuninfo>"
                            + "<ssoflag>1</ssoflag>";
                }
                answer += "<time>" + System.currentTimeMillis() + "</time></login>";
            } else if (path.equals("/aae/listattachablearea")) {
                Document d = xml(body);
                String user = tag(d, "userid");
                int status = check(user, tag(d, "passwd")) == 0 ? 0 : 2;
                answer = "<listattachablearea><status>" + status + "</status>";
                File[] devices = new File(folder, "homecloud/" + user).listFiles(File::isDirectory);
                for (int i = 0; status == 0 && devices != null && i < devices.length; i++) {
                    String id = devices[i].getName();
                    answer += "<attachablearea><id>" + id + "</id><owneruserid>" + user + "</owneruserid>"
                            + "<devicemanagerhost>127.0.0.1:" + server.getAddress().getPort() + "</devicemanagerhost>"
                            + "<accesscode>" + md5(user + id) + "</accesscode><areaguid>" + id + "</areaguid></attachablearea>";
                }
                answer += "</listattachablearea>";
            } else if (path.equals("/aae/listprofile")) {
                String id = tag(xml(body), "deviceid");
                File[] owners = new File(folder, "homecloud").listFiles();
                answer = "<listprofile><status>0</status>";
                for (int i = 0; owners != null && i < owners.length; i++) {
                    if (new File(owners[i], id).isDirectory()) {
                        int state = new File(owners[i], id + "/.asleep").exists() ? 4 : 2;
                        answer += "<profile><deviceid>" + id + "</deviceid><devicestatus>" + state + "</devicestatus><devicename>"
                                + id + "</devicename><deviceip>127.0.0.1</deviceip></profile>";
                        break;
                    }
                }
                answer += "<time>" + System.currentTimeMillis() + "</time></listprofile>";
            } else if (path.equals("/aae/wakeupdevice")) {
                String id = tag(xml(body), "deviceid");
                File[] owners = new File(folder, "homecloud").listFiles();
                for (int i = 0; owners != null && i < owners.length && !id.contains(".."); i++) {
                    new File(owners[i], id + "/.asleep").delete();
                }
                answer = "<wakeupdevice><status>0</status></wakeupdevice>";
            } else if (path.equals("/ws/awscusinfo.asmx/call")) {
                answer = account(Http.form(body));
            } else if (path.equals("/member/requestservicegateway/")) {
                Document d = xml(body);
                int status = check(tag(d, "userid"), tag(d, "password"));
                answer = "<requestservicegateway><status>" + status + "</status>"
                        + (status == 0 ? "<servicegateway>127.0.0.1</servicegateway>" : "")
                        + "</requestservicegateway>";
            } else if (path.equals("/member/acquiretoken/")) {
                Document d = xml(body);
                String user = tag(d, "userid");
                int status = check(user, tag(d, "password"));
                answer = "<aaa><status>" + status + "</status>";
                if (status == 0) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    Properties tokens = load("tokens.properties");
                    tokens.setProperty(token, user);
                    store("tokens.properties", tokens);
                    String relay = "127.0.0.1:" + server.getAddress().getPort();
                    answer += "<token>" + token + "</token><inforelay>" + relay + "</inforelay>"
                            + "<webrelay>" + relay + "</webrelay><searchserver>" + relay + "</searchserver>"
                            + "<package><display>Free</display><capacity>5120</capacity>"
                            + "<expire>2099-12-31</expire></package>";
                }
                answer += "</aaa>";
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String issue(String user) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        Properties tokens = load("tokens.properties");
        tokens.setProperty(token, user);
        store("tokens.properties", tokens);
        return token;
    }

    /** The redirect of the authorize page: a code or token for a known login, else access_denied. */
    private String authorize(Map<String, String> p) throws IOException {
        String redirect = p.getOrDefault("redirect_uri", "https://oauth.yandex.com/verification_code");
        String user = p.get("login");
        boolean token = "token".equals(p.get("response_type"));
        String state = p.containsKey("state") ? "&state=" + p.get("state") : "";
        if (check(user, md5(String.valueOf(p.get("password")))) != 0) {
            return redirect + (token ? "#" : "?") + "error=access_denied" + state;
        }
        if (!token) {
            String code = UUID.randomUUID().toString().replace("-", "");
            Properties codes = load("codes.properties");
            codes.setProperty(code, user);
            store("codes.properties", codes);
            return redirect + "?code=" + code + state;
        }
        // expires_in is always 3600 here, but nothing records when a token was issued.
        // loggedInUser goes on accepting it for as long as it stays in tokens.properties, whereas
        // a real server lets it lapse after expires_in.
        return redirect + "#access_token=" + issue(user) + "&token_type=bearer&expires_in=3600&refresh_token="
                + issue(user) + "&user_id=" + java.net.URLEncoder.encode(user, "UTF-8") + state;
    }

    /** A code, once, for a JSON token. */
    private String token(Map<String, String> p) throws IOException {
        Properties codes = load("codes.properties");
        String user = codes.getProperty(String.valueOf(p.get("code")));
        if (user == null) {
            return "{\"error\":\"invalid_grant\"}";
        }
        codes.remove(p.get("code"));
        store("codes.properties", codes);
        return "{\"access_token\":\"" + issue(user) + "\",\"refresh_token\":\"" + issue(user)
                + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
    }

    private String loggedInUser(Map<String, String> p) throws IOException {
        String user = load("tokens.properties").getProperty(String.valueOf(p.get("access_token")));
        return user == null ? "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}"
                : "{\"uid\":\"" + Math.abs(user.hashCode()) + "\",\"uname\":\"" + user + "\"}";
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.trim().toLowerCase().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account web service: method=Register adds a user, method=Login checks one. */
    private String account(Map<String, String> params) throws IOException {
        String user = params.get("userid");
        String passwd = params.get("passwd");
        int code;
        String desc;
        if ("Register".equals(params.get("method"))) {
            Properties users = load("users.properties");
            if (user == null || passwd == null) {
                code = 7;
                desc = "userid and passwd are needed";
            } else if (users.containsKey(user)) {
                code = 1;
                desc = "The account " + user + " already exists.";
            } else {
                users.setProperty(user, passwd);
                store("users.properties", users);
                code = 0;
                desc = "OK";
            }
        } else {
            code = check(user, passwd);
            desc = code == 0 ? "OK" : "Sign-in failed";
        }
        return "<WSResult><ResultCode>" + code + "</ResultCode><ResultDesc>" + desc
                + "</ResultDesc><ReturnDataType>string</ReturnDataType><ReturnData>" + code
                + "</ReturnData></WSResult>";
    }

    private static Document xml(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String tag(Document d, String name) {
        return d.getElementsByTagName(name).getLength() == 0 ? null
                : d.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
