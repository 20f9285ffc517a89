/*
 * Every call is answered from local files with no network, so arguments that only steer the server
 * are ignored here: hash and rev in metadata, includeDeleted in search, ssl in media and the
 * listener of getThumbnail.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;
import com.teltario.stubs.LocalFolder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;


/**
 * Stand-in for the old Dropbox SDK's API (outside code that no registry serves), written from its
 * callers. It does the work on a local folder that stands for the accounts: the setting
 * dropbox.dir holds one folder per account, named by its access token key; "/" is that folder.
 * A token without a folder is unlinked.
 */
public class DropboxAPI<SESS_T extends Session> {
    /**
     * The quota is fixed at 2 GiB (2 x 1024^3 = 2147483648 bytes), where the real SDK reports the
     * account's quota from the server. quotaNormal is the size of the account folder.
     */
    private static final long QUOTA = 2L * 1024 * 1024 * 1024;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** A file or folder, as the metadata call answers it. */
    public static class Entry {
        public long bytes;
        public String size;
        public String modified;
        public String clientMtime;
        public String path;
        public boolean isDir;
        public String mimeType;
        public boolean thumbExists;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String parentPath() {
            return path.equals("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public long quota;
        public long quotaNormal;
    }

    public static class DropboxLink {
        public String url;
        public Date expires;
    }

    public enum ThumbFormat {
        PNG, JPEG
    }

    public enum ThumbSize {
        ICON_32x32(32, 32), ICON_64x64(64, 64), ICON_128x128(128, 128), ICON_256x256(256, 256),
        BESTFIT_320x240(320, 240), BESTFIT_480x320(480, 320), BESTFIT_640x480(640, 480),
        BESTFIT_960x640(960, 640), BESTFIT_1024x768(1024, 768);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private File root() throws DropboxException {
        String dir = System.getProperty("dropbox.dir");
        File root = dir == null ? null : new File(dir, session.getAccessTokenPair().key);
        if (root == null || !root.isDirectory()) {
            throw new DropboxUnlinkedException("token not linked");
        }
        return root;
    }

    private File file(String path) throws DropboxException {
        if (path.contains("..")) {
            throw new DropboxServerException(400, path);
        }
        return new File(root(), path);
    }

    private File existing(String path) throws DropboxException {
        File f = file(path);
        if (!f.exists()) {
            throw new DropboxServerException(404, "not found: " + path);
        }
        return f;
    }

    private Entry entry(File f) throws DropboxException {
        Entry e = new Entry();
        String rel = root().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        e.path = "/" + rel;
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        e.size = e.bytes < 1024 ? e.bytes + " bytes" : String.format(Locale.US, "%.1f KB", e.bytes / 1024.0);
        e.modified = RESTUtility.formatDate(new Date(f.lastModified()));
        e.clientMtime = e.isDir ? null : e.modified;
        String type = URLConnection.guessContentTypeFromName(f.getName());
        e.mimeType = e.isDir ? null : type != null ? type : "application/octet-stream";
        e.thumbExists = e.mimeType != null && e.mimeType.startsWith("image/");
        return e;
    }

    /** The path's entry, with its children when list is set (at most fileLimit, 0 for all). */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File f = existing(path);
        Entry e = entry(f);
        if (list && e.isDir) {
            e.contents = new ArrayList<Entry>();
            for (File c : LocalFolder.children(f)) {
                if (fileLimit > 0 && e.contents.size() >= fileLimit) {
                    break;
                }
                e.contents.add(entry(c));
            }
        }
        return e;
    }

    public Entry createFolder(String path) throws DropboxException {
        File f = file(path);
        if (f.exists()) {
            throw new DropboxServerException(403, "exists: " + path);
        }
        if (!f.getParentFile().isDirectory()) {
            throw new DropboxServerException(404, "no parent: " + path);
        }
        f.mkdir();
        return entry(f);
    }

    public void delete(String path) throws DropboxException {
        try {
            LocalFolder.deleteAll(existing(path));
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
    }

    private File target(String toPath) throws DropboxException {
        File to = file(toPath);
        if (to.exists()) {
            throw new DropboxServerException(403, "exists: " + toPath);
        }
        if (!to.getParentFile().isDirectory()) {
            throw new DropboxServerException(404, "no parent: " + toPath);
        }
        return to;
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath);
        File to = target(toPath);
        try {
            Files.move(from.toPath(), to.toPath());
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
        return entry(to);
    }

    public Entry copy(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath);
        File to = target(toPath);
        try {
            copyAll(from, to);
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
        return entry(to);
    }

    private static void copyAll(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath());
        for (File c : LocalFolder.children(from)) {
            copyAll(c, new File(to, c.getName()));
        }
    }

    /** Files and folders below path whose names hold query, case aside. */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        List<Entry> found = new ArrayList<Entry>();
        search(existing(path), query.toLowerCase(Locale.ROOT), fileLimit, found);
        return found;
    }

    private void search(File dir, String query, int fileLimit, List<Entry> found) throws DropboxException {
        for (File c : LocalFolder.children(dir)) {
            if (found.size() >= fileLimit) {
                return;
            }
            if (c.getName().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(entry(c));
            }
            if (c.isDirectory()) {
                search(c, query, fileLimit, found);
            }
        }
    }

    public Account accountInfo() throws DropboxException {
        Account account = new Account();
        account.quota = QUOTA;
        account.quotaNormal = LocalFolder.used(root());
        return account;
    }

    /** A link that plays the file: here the local file's URI. */
    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        DropboxLink link = new DropboxLink();
        // The link is a file: URI of the local file, not a web link handed out by the server.
        link.url = existing(path).toURI().toString();
        // Expiry is always four hours ahead (4 * 3600 * 1000 ms), not a time the server gives.
        link.expires = new Date(System.currentTimeMillis() + 4 * 3600 * 1000L);
        return link;
    }

    /** Writes a picture of the file, scaled to fit size, in format. */
    public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format, Object listener)
            throws DropboxException {
        File f = existing(path);
        try {
            byte[] picture = LocalFolder.picture(f, size.width, size.height, format == ThumbFormat.PNG ? "png" : "jpg");
            if (picture == null) {
                throw new DropboxServerException(415, "no thumbnail: " + path);
            }
            os.write(picture);
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
    }

    /** The state of a chunked upload: its id and how many bytes the server holds. */
    public static class ChunkedUploadResponse {
        private final String uploadId;
        private final long offset;

        public ChunkedUploadResponse(Map<String, Object> fields) {
            uploadId = (String) fields.get("upload_id");
            offset = ((Number) fields.get("offset")).longValue();
        }

        public String getUploadId() {
            return uploadId;
        }

        public long getOffset() {
            return offset;
        }
    }

    /** A file's contents as the content server sends them; closing it ends the request. */
    public static class DropboxInputStream extends FilterInputStream {
        private final HttpUriRequest request;

        public DropboxInputStream(HttpUriRequest request, HttpResponse response) throws DropboxException {
            super(content(response));
            this.request = request;
        }

        private static java.io.InputStream content(HttpResponse response) throws DropboxException {
            try {
                return response.getEntity().getContent();
            } catch (IOException e) {
                throw new DropboxIOException(e.toString());
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            request.abort();
        }
    }

    File existingFile(String path) throws DropboxException {
        return existing(path);
    }

    /** Where the bytes of a chunked upload wait for their commit: beside the accounts, not in one. */
    private File chunks(String uploadId) throws DropboxException {
        if (uploadId.contains("/") || uploadId.contains("..")) {
            throw new DropboxServerException(400, "bad upload id");
        }
        root();
        // Chunks are kept under dropbox.dir/.chunked_upload rather than on a server. root() is
        // called first only so that an unlinked token fails before any upload file is touched.
        return new File(System.getProperty("dropbox.dir"), ".chunked_upload/" + uploadId);
    }

    /** Adds data at offset of an upload (a new one when uploadId is null); answers its id and size. */
    Map<String, Object> appendChunk(String uploadId, String offset, byte[] data) throws DropboxException {
        File part;
        if (uploadId == null) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            part = chunks(uploadId);
            part.getParentFile().mkdirs();
        } else {
            part = chunks(uploadId);
            if (!part.isFile()) {
                throw new DropboxServerException(404, "no upload " + uploadId);
            }
            if (offset == null || Long.parseLong(offset) != part.length()) {
                throw new DropboxServerException(400, "offset is " + part.length());
            }
        }
        try {
            FileOutputStream out = new FileOutputStream(part, true);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("upload_id", uploadId);
        answer.put("offset", part.length());
        return answer;
    }

    /** Puts an upload's bytes at path; a taken path is kept unless overwrite, the new file then gets " (n)". */
    public Entry commitChunkedUpload(String path, String uploadId, boolean overwrite) throws DropboxException {
        File part = chunks(uploadId);
        if (!part.isFile()) {
            throw new DropboxServerException(404, "no upload " + uploadId);
        }
        File to = file(path);
        if (!to.getParentFile().isDirectory()) {
            throw new DropboxServerException(404, "no parent: " + path);
        }
        if (!overwrite) {
            to = LocalFolder.freeName(to);
        }
        try {
            Files.move(part.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
        return entry(to);
    }
}
