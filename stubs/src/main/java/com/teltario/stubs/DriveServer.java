/*
 * Answers Drive v2 calls from a local folder, one subfolder per bearer token, with no stored
 * metadata: ids, titles, types and dates all come from the file tree itself, unlike the real
 * service, which keeps them apart from the content.
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Plain local stand-in for the Google Drive v2 API (a server that can't be had), over a folder:
 * FOLDER/TOKEN is the drive of the bearer token TOKEN, "root" its top folder, and every other id
 * "d" and the hex of the path below it. It answers the calls that the Drive client builds:
 * about, files list (q: 'ID' in parents, title contains, mimeType contains, trashed = false),
 * get, insert (a folder or an empty file), patch/update (title, parents), delete, copy, children,
 * resumable uploads of a file's content (upload/drive/v2/files), and serves the content
 * (downloadUrl) and a JPEG thumbnail (thumbnailLink) of a file.
 *
 * Start: java com.teltario.stubs.DriveServer PORT FOLDER
 */
public class DriveServer {
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Every account reports a fixed 15 GiB quota here, whereas the real about call gives each
     * account's own quota.
     */
    private static final long QUOTA = 15L * 1024 * 1024 * 1024;

    private final File folder;
    private final HttpServer server;
    /** The metadata of each resumable upload that has not ended; its bytes are in FOLDER/.uploads. */
    private final Map<String, JSONObject> uploads = new java.util.concurrent.ConcurrentHashMap<String, JSONObject>();

    public DriveServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Drive API at " + new DriveServer(Integer.parseInt(args[0]), new File(args[1])).url());
    }

    /** The root URL that the Drive client takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder("d");
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The id is the hex of the relative path, so a rename or move gives the file a new id. In
     * Drive an id stays the same for the life of the file.
     */
    private static String id(File root, File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? "root" : hex(rel);
    }

    private static File file(File root, String id) throws Failure {
        if ("root".equals(id)) {
            return root;
        }
        if (!id.matches("d([0-9a-f]{2})+")) {
            throw new Failure(404, "File not found: " + id);
        }
        byte[] bytes = new byte[(id.length() - 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(id.substring(1 + 2 * i, 3 + 2 * i), 16);
        }
        String rel = new String(bytes, StandardCharsets.UTF_8);
        File f = new File(root, rel);
        if (rel.contains("..") || !f.exists()) {
            throw new Failure(404, "File not found: " + id);
        }
        return f;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private JSONObject object(File root, File f) throws JSONException {
        String id = id(root, f);
        // The type is guessed from the file name alone, so a mimeType sent on insert for a
        // non-folder is dropped. Drive keeps the type the client gave.
        String mime = f.isDirectory() ? FOLDER_MIME : URLConnection.guessContentTypeFromName(f.getName());
        // Both dates come from the last-modified time, and trashed is always false because this
        // stub has no trash. In Drive the created and modified dates differ and a file can be
        // trashed.
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", id)
                .put("title", f.equals(root) ? "My Drive" : f.getName())
                .put("mimeType", mime != null ? mime : "application/octet-stream")
                .put("createdDate", date(f.lastModified())).put("modifiedDate", date(f.lastModified()))
                .put("labels", new JSONObject().put("trashed", false));
        if (!f.equals(root)) {
            File parent = f.getParentFile();
            o.put("parents", new JSONArray().put(new JSONObject().put("id", id(root, parent))
                    .put("isRoot", parent.equals(root))));
        }
        if (f.isFile()) {
            o.put("fileSize", String.valueOf(f.length())).put("downloadUrl", url() + "download/" + id);
            if (mime != null && mime.startsWith("image/")) {
                o.put("thumbnailLink", url() + "thumbnail/" + id + "?sz=220");
            }
        }
        return o;
    }

    private static String quoted(String clause) {
        int a = clause.indexOf('\'');
        int b = clause.lastIndexOf('\'');
        return a >= 0 && b > a ? clause.substring(a + 1, b).replace("\\'", "'") : "";
    }

    /** The files that the search q selects: below a parent, or anywhere by title or type. */
    private List<File> search(File root, String q) throws Failure {
        File parent = null;
        String title = null;
        String mime = null;
        // Only and-joined clauses of the three forms below take effect. A clause of any other
        // form, such as trashed = false, is ignored rather than refused with an error as Drive
        // does for a query it can't parse.
        for (String clause : String.valueOf(q).split("\\s+and\\s+")) {
            if (clause.contains(" in parents")) {
                parent = file(root, quoted(clause));
            } else if (clause.startsWith("title contains")) {
                title = quoted(clause).toLowerCase(Locale.ROOT);
            } else if (clause.startsWith("mimeType contains")) {
                mime = quoted(clause);
            }
        }
        List<File> found = new ArrayList<File>();
        collect(parent != null ? parent : root, parent == null, title, mime, found);
        return found;
    }

    private static void collect(File dir, boolean deep, String title, String mime, List<File> found) {
        for (File f : LocalFolder.children(dir)) {
            String type = f.isDirectory() ? FOLDER_MIME : URLConnection.guessContentTypeFromName(f.getName());
            if ((title == null || f.getName().toLowerCase(Locale.ROOT).contains(title))
                    && (mime == null || (type != null && type.contains(mime)))) {
                found.add(f);
            }
            if (deep && f.isDirectory()) {
                collect(f, true, title, mime, found);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            File root = new File(folder, auth.startsWith("Bearer ") ? auth.substring(7) : "");
            // Any token that names an existing subfolder is accepted as it is, without the token
            // check the real service makes.
            if (!auth.startsWith("Bearer ") || !root.isDirectory() || root.equals(folder)) {
                throw new Failure(401, "Invalid Credentials");
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery());
            if (path.equals("/upload/drive/v2/files") && q.containsKey("upload_id")) {
                upload(ex, root, q.get("upload_id"));
                return;
            }
            java.io.InputStream raw = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new java.util.zip.GZIPInputStream(raw);
            }
            String body = new String(raw.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            if (path.startsWith("/download/") || path.startsWith("/thumbnail/")) {
                File f = file(root, path.substring(path.lastIndexOf('/') + 1));
                byte[] content = path.startsWith("/download/") ? Files.readAllBytes(f.toPath())
                        : LocalFolder.picture(f, Integer.parseInt(q.getOrDefault("sz", "220")),
                                Integer.parseInt(q.getOrDefault("sz", "220")), "jpg");
                if (content == null) {
                    throw new Failure(404, "No thumbnail");
                }
                Http.send(ex, 200, path.startsWith("/download/") ? "application/octet-stream" : "image/jpeg", content);
                return;
            }
            String rest = path.replaceFirst("^/drive/v2/", "");
            String[] parts = rest.split("/");
            JSONObject answer;
            if (rest.equals("about")) {
                answer = new JSONObject().put("kind", "drive#about").put("quotaBytesTotal", String.valueOf(QUOTA))
                        .put("quotaBytesUsed", String.valueOf(LocalFolder.used(root)))
                        .put("rootFolderId", "root");
            } else if (rest.equals("files") && method.equals("GET")) {
                List<File> found = search(root, q.get("q"));
                int offset = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
                int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 100;
                JSONArray items = new JSONArray();
                for (int i = offset; i < Math.min(found.size(), offset + max); i++) {
                    items.put(object(root, found.get(i)));
                }
                answer = new JSONObject().put("kind", "drive#fileList").put("items", items);
                if (offset + max < found.size()) {
                    answer.put("nextPageToken", String.valueOf(offset + max));
                }
            } else if (path.equals("/upload/drive/v2/files") && "resumable".equals(q.get("uploadType"))) {
                String id = java.util.UUID.randomUUID().toString().replace("-", "");
                File data = new File(folder, ".uploads/" + id);
                data.getParentFile().mkdirs();
                data.createNewFile();
                uploads.put(id, in);
                ex.getResponseHeaders().set("Location", url() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
                Http.send(ex, 200, "application/json; charset=UTF-8", new byte[0]);
                return;
            } else if (rest.equals("files") && method.equals("POST")) {
                answer = object(root, make(root, in));
            } else if (parts.length == 3 && parts[2].equals("children")) {
                JSONArray items = new JSONArray();
                for (File f : LocalFolder.children(file(root, parts[1]))) {
                    items.put(new JSONObject().put("kind", "drive#childReference").put("id", id(root, f)));
                }
                answer = new JSONObject().put("kind", "drive#childList").put("items", items);
            } else if (parts.length == 3 && parts[2].equals("copy")) {
                File from = file(root, parts[1]);
                File to = free(target(root, in, from.getParentFile(), in.optString("title", from.getName())));
                Files.copy(from.toPath(), to.toPath());
                answer = object(root, to);
            } else if (parts.length == 2 && parts[0].equals("files")) {
                File f = file(root, parts[1]);
                if (method.equals("DELETE")) {
                    LocalFolder.deleteAll(f);
                    Http.send(ex, 204, "application/json", new byte[0]);
                    return;
                }
                if (method.equals("PATCH") || method.equals("PUT")) {
                    // With addParents the file is moved into that folder and leaves its old one.
                    // In Drive v2 addParents adds a parent and keeps the others unless
                    // removeParents names them.
                    File dir = q.containsKey("addParents") ? file(root, q.get("addParents")) : f.getParentFile();
                    File to = target(root, in, dir, in.optString("title", f.getName()));
                    if (!to.equals(f)) {
                        Files.move(f.toPath(), free(to).toPath());
                    }
                    f = to;
                }
                answer = object(root, f);
            } else {
                throw new Failure(404, "Not found: " + path);
            }
            Http.send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure e) {
            error(ex, e.code, e.getMessage());
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        }
    }

    /**
     * Takes a chunk of a resumable upload ("Content-Range: bytes FIRST-LAST/TOTAL", or
     * "bytes *\/TOTAL" to ask): 308 with the bytes held so far until TOTAL are there, then the file
     * is made where its metadata says and answered.
     */
    private void upload(HttpExchange ex, File root, String id) throws Exception {
        JSONObject meta = uploads.get(id);
        File data = new File(folder, ".uploads/" + id);
        if (meta == null || !data.isFile()) {
            throw new Failure(404, "No upload " + id);
        }
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String range = String.valueOf(ex.getRequestHeaders().getFirst("Content-Range"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes (\\*|(\\d+)-\\d+)/(\\d+|\\*)").matcher(range);
        if (!m.matches()) {
            throw new Failure(400, "Bad Content-Range: " + range);
        }
        if (m.group(2) != null && Long.parseLong(m.group(2)) == data.length()) {
            Files.write(data.toPath(), bytes, java.nio.file.StandardOpenOption.APPEND);
        }
        if (!m.group(3).equals("*") && data.length() == Long.parseLong(m.group(3))) {
            File made = free(target(root, meta, root, meta.optString("title", "Untitled")));
            Files.move(data.toPath(), made.toPath());
            uploads.remove(id);
            Http.send(ex, 200, "application/json; charset=UTF-8", object(root, made).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (data.length() > 0) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (data.length() - 1));
        }
        Http.send(ex, 308, "application/json; charset=UTF-8", new byte[0]);
    }

    /** The new file or folder that an insert's metadata names. */
    private File make(File root, JSONObject in) throws Exception {
        File made = free(target(root, in, root, in.optString("title", "Untitled")));
        if (FOLDER_MIME.equals(in.optString("mimeType"))) {
            made.mkdir();
        } else {
            made.createNewFile();
        }
        return made;
    }

    /** Where a file called title goes: the first parent that the metadata names, else dir. */
    private File target(File root, JSONObject in, File dir, String title) throws Failure {
        JSONArray parents = in.optJSONArray("parents");
        if (parents != null && parents.length() > 0) {
            dir = file(root, parents.optJSONObject(0).optString("id"));
        }
        if (!dir.isDirectory() || title.contains("/") || title.contains("..")) {
            throw new Failure(400, "Invalid parent or title");
        }
        return new File(dir, title);
    }

    /** The file, when no file of its name is there yet (the folder holds one file a name). */
    private static File free(File f) throws Failure {
        // A second file of the same title in one folder gets 409 here. Drive allows any number of
        // files with the same title in a folder.
        if (f.exists()) {
            throw new Failure(409, "A file named " + f.getName() + " is there already");
        }
        return f;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        String json;
        try {
            json = new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("message", message)
                            .put("reason", code == 401 ? "authError" : code == 404 ? "notFound" : "badRequest")
                            .put("domain", "global")))).toString();
        } catch (JSONException e) {
            json = "{}";
        }
        Http.send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
