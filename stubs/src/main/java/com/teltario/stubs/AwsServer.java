package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Plain local stand-in for the WebStorage relays and service gateway (a server that can't be had),
 * over a folder: the sign-in server's token store FOLDER/tokens.properties (token=user) names the
 * user of a request's token, FOLDER/aws/USER/MySyncFolder is that user's top folder (the other
 * folders of FOLDER/aws/USER are the user's too, like a home device's family folder), and
 * FOLDER/aws/.ids keeps the number of each entry (number=path). It answers the XML requests that
 * the SDK helpers and AsusWebStorageService post: getmysyncfolder, browsefolder, folder create,
 * rename, remove and move, file copy, getentryinfo, sqlquery and member getinfo, and the web
 * relay's binary upload (init, resume with the bytes, finish; a file of the name is replaced); and serves a
 * picture's resized photo, also at the web relay's URLs that the service hands to clients, and a
 * file's direct download. An answer's status is 0 on success, 218 for an entry that is not the
 * user's and 211 for a name in use; an unknown token gets HTTP 403.
 * SignInServer serves it on its own port.
 */
public class AwsServer {
    private static final long MB = 1024 * 1024;
    private static final long QUOTA_MB = 5 * 1024;
    /** The longest side of a resized photo by its size format: 0 the largest, 1 100 px, 2 50, 3 640, 4 150. */
    private static final int[] PHOTO_SIDES = {1024, 100, 50, 640, 150};
    private static final String[] PATHS = {"/inforelay/", "/folder/", "/file/", "/fsentry/", "/find/",
            "/member/getinfo/", "/photo/", "/video/", "/webrelay/"};

    private final File folder;
    private final File spaces;
    private final File idFile;
    private final Properties ids = new Properties();
    private final String prefix;
    /** The binary uploads that have not finished: transaction id to user, parent id and name. */
    private final Map<String, String[]> transfers = new java.util.concurrent.ConcurrentHashMap<String, String[]>();

    /** Serves the relays' paths on the given server. */
    public AwsServer(HttpServer server, File folder) throws IOException {
        this(server, folder, "");
    }

    /** Also serves each path after prefix, as an info relay with a path is reached ("host/prefix"). */
    public AwsServer(HttpServer server, File folder, String prefix) throws IOException {
        this.folder = folder;
        this.prefix = prefix;
        this.spaces = new File(folder, "aws");
        this.idFile = new File(spaces, ".ids");
        spaces.mkdirs();
        ids.putAll(LocalFolder.properties(idFile));
        serveOn(server);
    }

    /** Serves the same relays on one more server (the same space and numbers). */
    public void serveOn(HttpServer server) {
        for (String path : PATHS) {
            server.createContext(path, this::handle);
            if (!prefix.isEmpty()) {
                server.createContext(prefix + path, this::handle);
            }
        }
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    /** The user of a token in the sign-in server's token store, or null. */
    private String user(String token) throws IOException {
        return token == null ? null : LocalFolder.properties(new File(folder, "tokens.properties")).getProperty(token.trim());
    }

    /** The user's top folder. */
    private File top(String user) {
        File top = new File(new File(spaces, user), "MySyncFolder");
        top.mkdirs();
        return top;
    }

    private String path(File f) {
        return spaces.toPath().relativize(f.toPath()).toString().replace('\\', '/');
    }

    synchronized String id(File f) throws IOException {
        if (f.getParentFile().equals(spaces)) {
            return "-5";
        }
        String path = path(f);
        long next = 1;
        for (String id : ids.stringPropertyNames()) {
            if (ids.getProperty(id).equals(path)) {
                return id;
            }
            next = Math.max(next, Long.parseLong(id) + 1);
        }
        ids.setProperty(String.valueOf(next), path);
        save();
        return String.valueOf(next);
    }

    /** The user's entry of that number. */
    private synchronized File file(String user, String id) throws Failure {
        String path = id == null ? null : ids.getProperty(id.trim());
        File f = path == null ? null : new File(spaces, path);
        if (f == null || !f.exists() || !path.startsWith(user + "/")) {
            throw new Failure(218);
        }
        return f;
    }

    /** Keeps the numbers of an entry, and of all it holds, after it moved from one path to another. */
    private synchronized void moved(File from, File to) throws IOException {
        String a = path(from);
        String b = path(to);
        for (String id : ids.stringPropertyNames()) {
            String p = ids.getProperty(id);
            if (p.equals(a) || p.startsWith(a + "/")) {
                ids.setProperty(id, b + p.substring(a.length()));
            }
        }
        save();
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(idFile)) {
            ids.store(out, null);
        }
    }

    private static File free(File f) throws Failure {
        if (f.exists()) {
            throw new Failure(211);
        }
        return f;
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static int number(Element root, String tag, int def) {
        String value = text(root, tag);
        return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
    }

    private static void element(StringBuilder out, String tag, Object value) {
        out.append('<').append(tag).append('>')
                .append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }

    /** The entry's times, in seconds. */
    private static void times(StringBuilder out, File f) throws IOException {
        BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        element(out, "creationtime", a.creationTime().toMillis() / 1000);
        element(out, "lastaccesstime", a.lastAccessTime().toMillis() / 1000);
        element(out, "lastwritetime", a.lastModifiedTime().toMillis() / 1000);
    }

    /** The folder's entries, folders first. */
    private static List<File> entries(File dir) {
        List<File> all = LocalFolder.children(dir);
        List<File> list = new ArrayList<File>();
        for (File f : all) {
            if (f.isDirectory()) {
                list.add(f);
            }
        }
        for (File f : all) {
            if (f.isFile()) {
                list.add(f);
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!prefix.isEmpty() && path.startsWith(prefix + "/")) {
                path = path.substring(prefix.length());
            }
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path);
                return;
            }
            if (path.equals("/webrelay/resumebinaryupload/")) {
                resume(ex);
                return;
            }
            Element in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            String user = user(text(in, "token"));
            if (user == null) {
                Http.send(ex, 403, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder out = new StringBuilder();
            int status = 0;
            try {
                answer(path, user, in, out);
            } catch (Failure f) {
                status = f.status;
                out.setLength(0);
            }
            String xml = "<" + in.getTagName() + "><status>" + status + "</status>" + out + "</" + in.getTagName() + ">";
            Http.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(String path, String user, Element in, StringBuilder out) throws Exception {
        switch (path) {
        case "/folder/getmysyncfolder/":
            element(out, "id", id(top(user)));
            break;
        case "/inforelay/browsefolder/": {
            File dir = file(user, text(in, "folderid"));
            if (!dir.isDirectory()) {
                throw new Failure(218);
            }
            List<File> list = entries(dir);
            // a page size of 0 asks for all entries at once
            int asked = number(in, "pagesize", 0);
            int size = asked > 0 ? asked : list.size();
            int from = Math.min(list.size(), (Math.max(1, number(in, "pageno", 1)) - 1) * size);
            element(out, "parent", id(dir.getParentFile()));
            element(out, "rawfoldername", dir.getName());
            element(out, "totalcount", list.size());
            for (File f : list.subList(from, Math.min(list.size(), from + size))) {
                String tag = f.isDirectory() ? "folder" : "file";
                out.append('<').append(tag).append('>');
                element(out, "id", id(f));
                element(out, "display", f.getName());
                if (f.isFile()) {
                    element(out, "size", f.length());
                }
                times(out, f);
                out.append("</").append(tag).append('>');
            }
            break;
        }
        case "/folder/create/": {
            File f = free(new File(file(user, text(in, "parent")), text(in, "display")));
            if (!f.mkdir()) {
                throw new IOException("can't make " + f);
            }
            element(out, "id", id(f));
            break;
        }
        case "/folder/rename/":
        case "/file/rename/": {
            File f = file(user, text(in, "id"));
            File to = free(new File(f.getParentFile(), text(in, "display")));
            Files.move(f.toPath(), to.toPath());
            moved(f, to);
            break;
        }
        case "/folder/move/":
        case "/file/move/": {
            File f = file(user, text(in, "id"));
            File to = free(new File(file(user, text(in, "parent")), f.getName()));
            Files.move(f.toPath(), to.toPath());
            moved(f, to);
            break;
        }
        case "/folder/remove/":
        case "/file/remove/":
            LocalFolder.deleteAll(file(user, text(in, "id")));
            break;
        case "/file/copy/": {
            File f = file(user, text(in, "fileid"));
            Files.copy(f.toPath(), free(new File(file(user, text(in, "parent")), f.getName())).toPath());
            break;
        }
        case "/fsentry/getentryinfo/": {
            File f = file(user, text(in, "entryid"));
            element(out, "isfolder", f.isDirectory() ? 1 : 0);
            element(out, "display", Base64.getEncoder().encodeToString(f.getName().getBytes(StandardCharsets.UTF_8)));
            element(out, "parent", id(f.getParentFile()));
            times(out, f);
            if (f.isFile()) {
                element(out, "mimetype", String.valueOf(URLConnection.guessContentTypeFromName(f.getName())));
                element(out, "filesize", f.length());
            }
            break;
        }
        case "/find/sqlquery/": {
            List<File> found = new ArrayList<File>();
            String keyword = text(in, "keyword");
            String extensions = text(in, "extensions");
            // the keyword is matched anywhere in a name, and its '%' matches any text, as in SQL's LIKE
            String like = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
            find(file(user, text(in, "ancestorid")), ".*" + String.join(".*", java.util.Arrays.stream(like.split("%", -1))
                    .map(java.util.regex.Pattern::quote).toArray(String[]::new)) + ".*",
                    number(in, "kind", 0), extensions == null ? "" : " " + extensions.toLowerCase(Locale.ROOT) + " ", found);
            int from = Math.min(found.size(), number(in, "offset", 0));
            element(out, "total", found.size());
            for (File f : found.subList(from, Math.min(found.size(), from + number(in, "pagesize", found.size())))) {
                out.append("<entry>");
                element(out, "id", id(f));
                element(out, "kind", f.isDirectory() ? 1 : 2);
                element(out, "rawentryname", f.getName());
                element(out, "size", f.isFile() ? f.length() : 0);
                element(out, "parent", id(f.getParentFile()));
                times(out, f);
                out.append("</entry>");
            }
            break;
        }
        case "/webrelay/initbinaryupload/": {
            String tx = text(in, "transactionid");
            if (tx == null || !transfers.containsKey(tx.trim())) {
                file(user, text(in, "parent"));
                tx = java.util.UUID.randomUUID().toString().replace("-", "");
                transfers.put(tx, new String[] {user, text(in, "parent"), text(in, "name")});
                part(tx).getParentFile().mkdirs();
                part(tx).createNewFile();
            }
            element(out, "transid", tx.trim());
            element(out, "offset", part(tx.trim()).length());
            break;
        }
        case "/webrelay/finishbinaryupload/": {
            String tx = String.valueOf(text(in, "transactionid")).trim();
            String[] transfer = transfers.get(tx);
            if (transfer == null || !transfer[0].equals(user)) {
                throw new Failure(218);
            }
            File target = new File(file(user, transfer[1]), transfer[2]);
            Files.move(part(tx).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            transfers.remove(tx);
            element(out, "fileid", id(target));
            break;
        }
        case "/member/getinfo/": {
            long used = (LocalFolder.used(top(user)) + MB - 1) / MB;
            element(out, "usedcapacity", used);
            element(out, "freecapacity", Math.max(0, QUOTA_MB - used));
            break;
        }
        default:
            throw new Failure(999);
        }
    }

    /** Where the bytes of a binary upload wait for its finish. */
    private File part(String tx) {
        return new File(spaces, ".uploads/" + tx);
    }

    /** Adds the request's bytes to the upload of transaction tx (token tk). */
    private void resume(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery());
        String[] transfer = q.get("tx") == null ? null : transfers.get(q.get("tx"));
        int status = 0;
        if (transfer == null || !transfer[0].equals(user(q.get("tk")))) {
            status = 218;
        } else {
            try (OutputStream out = new FileOutputStream(part(q.get("tx")), true)) {
                ex.getRequestBody().transferTo(out);
            }
        }
        String xml = "<resumebinaryupload><status>" + status + "</status></resumebinaryupload>";
        Http.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Entries below dir whose name matches the pattern, of kind 1 (folders), 2 (files) or any, with one of the extensions when given. */
    private static void find(File dir, String pattern, int kind, String extensions, List<File> found) {
        for (File f : entries(dir)) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            String ext = name.substring(name.lastIndexOf('.') + 1);
            if (name.matches(pattern) && (kind != 1 || f.isDirectory()) && (kind != 2 || f.isFile())
                    && (extensions.trim().isEmpty() || (f.isFile() && extensions.contains(" " + ext + " ")))) {
                found.add(f);
            }
            if (f.isDirectory()) {
                find(f, pattern, kind, extensions, found);
            }
        }
    }

    /**
     * The pictures and downloads: the helpers' /photo/resize/ and /video/snapshot/ (bearer token,
     * fileid, size format 0 .. 4), and the web relay's URLs that the service hands to clients:
     * directdownload/TOKEN/?fi=ID, and getresizedphoto/ or getvideosnapshot/ TOKEN/ then the Base64
     * of "pfd=ID,size=WxH,..." or "fi=ID,..." and ".jpg".
     */
    private void get(HttpExchange ex, String path) throws Exception {
        Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        String token = null;
        String id = null;
        int side = 0;
        if (path.equals("/photo/resize/") || path.equals("/video/snapshot/")) {
            String bearer = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            token = bearer.startsWith("Bearer ") ? bearer.substring(7) : null;
            id = q.get("fileid");
            side = PHOTO_SIDES[q.get("size") == null ? 0 : Math.min(PHOTO_SIDES.length - 1, Integer.parseInt(q.get("size")))];
        } else if (parts.length == 4 && parts[2].equals("directdownload")) {
            token = parts[3];
            id = q.get("fi");
        } else if (parts.length == 5 && parts[4].endsWith(".jpg")) {
            token = parts[3];
            String header = new String(Base64.getDecoder().decode(parts[4].substring(0, parts[4].length() - 4)), StandardCharsets.UTF_8);
            side = PHOTO_SIDES[0];
            for (String field : header.split(",")) {
                String[] kv = field.split("=", 2);
                if (kv[0].equals("pfd") || kv[0].equals("fi")) {
                    id = kv[1];
                } else if (kv[0].equals("size")) {
                    side = Integer.parseInt(kv[1].split("x")[0]);
                }
            }
        }
        String user = user(token);
        if (user == null) {
            Http.send(ex, 403, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f;
        try {
            f = file(user, id);
        } catch (Failure e) {
            Http.send(ex, 404, "text/plain", "no such entry".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (side == 0) {
            Http.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            return;
        }
        byte[] jpeg = LocalFolder.picture(f, side, side, "jpg");
        if (jpeg == null) {
            Http.send(ex, 404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
        } else {
            Http.send(ex, 200, "image/jpeg", jpeg);
        }
    }
}
