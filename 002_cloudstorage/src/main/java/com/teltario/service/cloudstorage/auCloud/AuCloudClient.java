/*
 * Wraps a remote photo service's HTTP API in blocking calls that report failures through returned
 * result objects rather than throwing: the status code is 0 on success or a mapped service error
 * code otherwise. Each call builds a GET URL or a form body POSTed to /v1/service, adds a Bearer
 * header from the stored access token, and sends it through a fresh HttpOperation. It then reads
 * the whole body and hands the JSON to AuCloudJsonUtil, whose stat value picks the success or
 * error path. setAccessToken must run before any request, and every HttpOperation is shut down in
 * a finally block.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.auCloud.multipart.MultipartResponse;
import com.teltario.service.cloudstorage.auCloud.multipart.Part;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloudClient {

    /**
     * Log tag for the methods without a local tag of their own: getStorageUsage, the album and
     * media edit calls and searchMedia. getFileSize also writes some of its lines under this tag
     * beside its local one.
     */
    private String TAG = "AuCloudClient";

    /**
     * Only used to build the default of API_URL below. Every request goes to API_URL, so when the
     * system property is set, changing this host has no effect. The property is read in a field
     * initializer, so each new client instance picks up the value current at its construction.
     */
    private final String HOST_NAME = "au-cloud-api.auone.jp";
    /** The API's address, the setting teltario.aucloud.url. */
    private final String API_URL = System.getProperty("teltario.aucloud.url", "https://" + HOST_NAME);
    /**
     * Copied into the Authorization header at call time, so a new token set between calls applies
     * to the next request without rebuilding the client. Until it is set the field is null, and
     * string concatenation then sends the literal text Bearer null.
     */
    private String accessToken;

    /**
     * Stores the value as given with no checks, so an empty or null token only shows up as
     * failures on later requests.
     */
    public void setAccessToken(String token) { this.accessToken = token; }

    // maps au cloud api error codes to the service's error codes
    private static int parseAuErrMsg(int err){
        // Fallthrough groups several API codes onto one service code: 101 to 104 and 1101 all give
        // 6007, 201 and 204 give 2, and 1001 gives 5. Any code not listed, for example 42, reaches
        // the default and gives 999, and 1901 is listed but yields that same 999.
        switch(err){
            case 101:
            case 102:
            case 103:
            case 104:
            case 1101:
                return 6007;
            case 201:
            case 204:
                return 2;
            // This group and the separate 1100 case both give 205; changing the target of one does
            // not change the other, so both must be edited together to keep them aligned.
            case 701:
            case 702:
            case 801:
            case 901:
                return 205;
            case 1001:
                return 5;
            case 1100:
                return 205;
            case 1102:
                return 108;
            case 1901:
                return 999;

            default:
                return 999;
        }

    }

    /**
     * Callers only pass statuses other than 200, and this splits them by class: 400 to 499 give 5,
     * 500 and above give 205, and anything else, such as 204 or a 302 redirect, gives 999. Worked
     * through: 404 passes the first test and returns 5, while 503 fails it and returns 205.
     */
    private static int parseHttpErrMsg(int code){
        if(code > 399 && code <500){
            return 5;
        }else if(code >= 500){
            return 205;
        }else{
            return 999;
        }
    }

    /**
     * Fetches one page of albums and returns them as directory entries, with status 0 and
     * hasNextPage from the reply. On any failure it returns a null list, hasNextPage false and a
     * nonzero code. Like searchMedia it uses the v2 endpoint, while the other reads use v1, and
     * curPage and numPerPage are passed through as the server numbers them.
     */
    public AuCloudListInfoResponse getAlbumList(int numPerPage, int curPage){

        String getAlbumList_TAG = "AuGetAlbumList";

        MyLog.d(getAlbumList_TAG, "-----------get album list---------");
        MyLog.d(getAlbumList_TAG, "-----------numPerPage: " + numPerPage + "---------");
        MyLog.d(getAlbumList_TAG, "-----------curPage: " + curPage + "---------");

        // Parameters are appended by plain concatenation without encoding; only ints are inserted
        // here, so nothing needs escaping.
        String uri = API_URL + "/v2/service?method=auone.photoapi.album.getList&format=json&&per_page=" + numPerPage + "&page=" + curPage;
        // Every method in this class sends these same three headers, including the POST calls
        // whose form body is declared as text/plain.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        // A new HttpOperation for each call; the finally block at the end shuts it down on every
        // exit path, including the early returns for a bad status or a null stream.
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);

            // Only an exact 200 counts as success here. Any other status ends the call before the
            // body is read, with parseHttpErrMsg choosing the code and an empty message.
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                MyLog.d(getAlbumList_TAG, "getAlbumList: ERROR!!, http response error code: " + statusCode);

                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudListInfoResponse(status, null, false);
            }

            InputStream inputStream = response.getEntity().getContent();
            // A null content stream is reported as 999 before the read loop below would
            // dereference it.
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, response is null");
                return new AuCloudListInfoResponse(status, null, false);
            }

            // The body is buffered in full in 4096-byte chunks and decoded as UTF-8 only once at
            // the end, so a multibyte character split across two chunks still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");

            MyLog.d(getAlbumList_TAG, "response: " + temp);
            // Malformed JSON throws JSONException here, which the first catch below turns into 999
            // with the parser's message.
            JSONObject auCloudJsonObject = new JSONObject(temp);

            // AuCloudJsonUtil wraps the parsed object; stat, the error fields and the nested
            // response are all read through it.
            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();

            // Only the exact string ok counts as success. Any other stat value takes the else
            // branch, which maps the API's error code through parseAuErrMsg and passes its message
            // through unchanged.
            if(stat.equals("ok")) {
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                // The reported count is only logged; the size of the returned array comes from the
                // album list itself, so the two values are not cross-checked.
                int totalSize = auResponse.getAlbumListCount();
                MyLog.d(getAlbumList_TAG, "album account: " + totalSize);
                AuCloudJsonUtil.AlbumFile[] albumFiles = auResponse.getAlbumList();
                MsgObj.FileObj[] returnFiles = null;
                // An empty or absent album list leaves returnFiles null rather than a zero-length
                // array, while the status still reports success, so callers must handle a null
                // list on a 0 status.
                if (albumFiles != null && albumFiles.length > 0) {
                    returnFiles = new MsgObj.FileObj[albumFiles.length];
                    for (int i = 0; i < albumFiles.length; i++) {
                        String fileName = albumFiles[i].getAlbumTitle();
                        String fileId = albumFiles[i].getAlbumId();
                        // Every album is built as a directory, so the permission string below
                        // always comes out as DWR and the size is always 0.
                        boolean isDirectory = true; // all items is folder for img
                        double fileSize = 0.0;
                        String modifyTime = albumFiles[i].getAlbumUpdateTime();
                        // Created per item and never shared across threads, which matters because
                        // SimpleDateFormat is not thread-safe. It parses in the device's default
                        // time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long modifyTimeInLong = 0;
                        try {
                            // A time string that does not match yyyy-MM-dd HH:mm:ss only prints a
                            // stack trace and leaves the value at 0, so one bad date does not fail
                            // the whole page.
                            Date date = dateFormat.parse(modifyTime);
                            modifyTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String createTime = albumFiles[i].getAlbumCreateTime();
                        long createTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(createTime);
                            createTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // The cover media id is kept on the album entry; getMediaListInAlbum takes
                        // a coverId argument and copies it onto each media entry of that album.
                        String coverId = albumFiles[i].getCoverMediaId();

                        MyLog.d(getAlbumList_TAG, "album name: " + fileName + "; album id: " + fileId + "; modify time: " + modifyTimeInLong + "; create time: " + createTimeInLong + "; cover id: " + coverId);

                        // In every FileObj built in this class the second argument is empty and
                        // the last is false; here the name, directory flag, zero size, modify time
                        // and permission string carry the album data.
                        returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, fileSize, modifyTimeInLong, isDirectory ? "DWR" : "-WR", false);
                        returnFiles[i].setFileId(fileId);
                        returnFiles[i].setCreateTime(createTimeInLong);
                        returnFiles[i].setCoverId(coverId);
                    }
                }
                boolean hasNextpage = false;
                // Only a value of exactly 1 means another page exists; 0 or any other number gives
                // false. The method fetches a single page, so reading further means calling it
                // again with the next curPage.
                hasNextpage = (auResponse.getHasNextPage() == 1) ? true : false;
                MyLog.d(getAlbumList_TAG, "has Next page? " + hasNextpage);
                MyLog.d(getAlbumList_TAG, "getAlbumList:  SUCCESS!!");
                AuCloudListInfoResponse auCloudListInfoResponse = new AuCloudListInfoResponse(status, returnFiles, hasNextpage);

                return auCloudListInfoResponse;
            }else{
                // The error branch keeps the server's message text, so callers see both the mapped
                // code and the original explanation.
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                MyLog.d(getAlbumList_TAG, "getAlbumList: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudListInfoResponse(status, null, false);

            }
        }catch (JSONException e){
            // JSON problems map to 999 with the parser's message. These specific catches must stay
            // above the catch of Exception, since Java rejects a subclass catch placed after its
            // superclass.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        }catch (IOException e) {
            // Network and stream failures, including ones thrown mid-read by the buffering loop,
            // report 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        } catch (Exception e) {
            // HcOperationException maps to 6003; any other exception reaching this point, checked
            // or runtime, maps to 999 with its message.
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        }finally{
            // Runs after the return value is already computed, so shutting down cannot alter the
            // result object that is handed back.
            httpOperation.shutDown();
        }
    }

    /**
     * Fetches one page of media inside albumId and returns non-directory entries. Each entry's
     * parent id, parent name and cover id are copied from the arguments, not read from the reply.
     * The success and failure shapes match getAlbumList: a null list, false and a nonzero code on
     * error.
     */
    public AuCloudListInfoResponse getMediaListInAlbum(String albumId, String albumName, String coverId, int numPerPage, int curPage) {

        String getMeidaList_TAG = "AuGetMediaListInAlbum";

        MyLog.d(getMeidaList_TAG, "-----------get media list in album---------");
        MyLog.d(getMeidaList_TAG, "-----------albumId: " + albumId + "---------");
        MyLog.d(getMeidaList_TAG, "-----------numPerPage: " + numPerPage + "---------");
        MyLog.d(getMeidaList_TAG, "-----------curPage: " + curPage + "---------");

        // albumId is concatenated unencoded, so it must already be safe to place in a query
        // string.
        String uri = API_URL + "/v1/service?method=auone.photoapi.album.getMedia&format=json&album_id=" + albumId + "&per_page=" + numPerPage + "&page=" + curPage;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudListInfoResponse(status, null, false);
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, response is null");
                return new AuCloudListInfoResponse(status, null, false);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");

            MyLog.d(getMeidaList_TAG, "response: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            // Success and error are decided from the reply's stat field exactly as in
            // getAlbumList, with the same code mapping on the error path.
            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();

            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                int totalSize = auResponse.getMediaListCount();
                MyLog.d(getMeidaList_TAG, "media account: " + totalSize);
                AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                MsgObj.FileObj[] returnFiles = null;
                // As with albums, an empty page yields a null array while the status is still
                // success.
                if (mediaFiles != null && mediaFiles.length > 0) {
                    returnFiles = new MsgObj.FileObj[mediaFiles.length];
                    for (int i = 0; i < mediaFiles.length; i++) {
                        String fileName = mediaFiles[i].getMediaTitle();
                        String fileId = mediaFiles[i].getMediaId();
                        // Media items are never directories here, so the permission string is
                        // always -WR and the size stays 0.0.
                        boolean isDirectory = false;
                        double fileSize = 0.0;
                        String modifyTime = mediaFiles[i].getMediaUpdateTime();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long modifyTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(modifyTime);
                            modifyTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String createTime = mediaFiles[i].getMediaCreateTime();
                        long createTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(createTime);
                            createTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        MyLog.d(getMeidaList_TAG, "meida name: " + fileName + "; meida id: " + fileId + "; modify time: " + modifyTimeInLong + "; create time: " + createTimeInLong);

                        returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, fileSize, modifyTimeInLong, isDirectory ? "DWR" : "-WR", false);
                        // The MIME type is derived from the title through FileUtility rather than
                        // taken from the reply, so it is only as good as the title's file-name
                        // extension.
                        returnFiles[i].setMimeType(FileUtility.getMimeType(fileName));
                        returnFiles[i].setFileId(fileId);
                        returnFiles[i].setCreateTime(createTimeInLong);
                        // Parent data comes straight from the caller, so an albumName that does
                        // not match albumId appears on every entry unchanged.
                        returnFiles[i].setParentId(albumId);
                        returnFiles[i].setParentName(albumName);
                        returnFiles[i].setCoverId(coverId);
                    }
                }
                boolean hasNextpage = false;
                hasNextpage = (auResponse.getHasNextPage() == 1) ? true : false;
                MyLog.d(getMeidaList_TAG, "has Next page? " + hasNextpage);
                MyLog.d(getMeidaList_TAG, "getMediaListInAlbum:  SUCCESS!!");
                AuCloudListInfoResponse auCloudListInfoResponse = new AuCloudListInfoResponse(status, returnFiles, hasNextpage);

                return auCloudListInfoResponse;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudListInfoResponse(status, null, false);

            }
        }catch (JSONException e){
            // The catch chain repeats getAlbumList's mapping: JSON errors give 999, I/O errors
            // 206, HcOperationException 6003, and anything else 999.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            MyLog.d(getMeidaList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getMeidaList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        }finally{
            httpOperation.shutDown();
        }

    }

    /**
     * Lists one page of all photos or all videos across albums, selected by mediaType. numPerPage
     * is only logged; the URL carries just the page number, so the page size is whatever the
     * server applies. Entries get a title-derived MIME type but no parent or cover, unlike those
     * from getMediaListInAlbum.
     */
    public AuCloudListInfoResponse getAllMediaList(int mediaType, int numPerPage, int curPage) {

        String getAllMediaList_TAG = "AuGetAllMediaList";

        MyLog.d(getAllMediaList_TAG, "-----------get all media list---------");
        MyLog.d(getAllMediaList_TAG, "-----------mediaType: " + mediaType + "---------");
        MyLog.d(getAllMediaList_TAG, "-----------numPerPage: " + numPerPage + "---------");
        MyLog.d(getAllMediaList_TAG, "-----------curPage: " + curPage + "---------");

        // 102: photos, 103: videos
        String uri = null;
        // Only the values 102 and 103 build a URL, and the same two values later select which
        // count and list are read from the reply.
        if(mediaType == 102) {
            uri = API_URL + "/v1/service?method=auone.photoapi.people.getPhotos&format=json&page=" + curPage;
        }else if(mediaType == 103){
            uri = API_URL + "/v1/service?method=auone.photoapi.people.getVideos&format=json&page=" + curPage;
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudListInfoResponse(status, null, false);
            }

            // A null stream gives 999 before the read loop, as in the other list methods.
            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, response is null");
                return new AuCloudListInfoResponse(status, null, false);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");

            MyLog.d(getAllMediaList_TAG, "response: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();

            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                int totalSize = 0;
                AuCloudJsonUtil.MediaFile[] mediaFiles = null;
                // The field read must match the method chosen for the URL: the photo call fills
                // the photo list and the video call the video list, so any change to one branch
                // above needs the matching change here.
                if(mediaType == 102) {
                    totalSize = auResponse.getPhotoListCount();
                    mediaFiles = auResponse.getPhotoList();
                }else if(mediaType == 103){
                    totalSize = auResponse.getVideoListCount();
                    mediaFiles = auResponse.getVideoList();
                }

                MyLog.d(getAllMediaList_TAG, "media account: " + totalSize);

                MsgObj.FileObj[] returnFiles = null;
                // A missing or empty list again yields a null array with a success status.
                if (mediaFiles != null && mediaFiles.length > 0) {
                    returnFiles = new MsgObj.FileObj[mediaFiles.length];
                    for (int i = 0; i < mediaFiles.length; i++) {
                        String fileName = mediaFiles[i].getMediaTitle();
                        String fileId = mediaFiles[i].getMediaId();
                        boolean isDirectory = false;
                        double fileSize = 0.0;
                        String modifyTime = mediaFiles[i].getMediaUpdateTime();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long modifyTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(modifyTime);
                            modifyTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String createTime = mediaFiles[i].getMediaCreateTime();
                        long createTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(createTime);
                            createTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        MyLog.d(getAllMediaList_TAG, "meida name: " + fileName + "; meida id: " + fileId + "; modify time: " + modifyTimeInLong + "; create time: " + createTimeInLong);

                        returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, fileSize, modifyTimeInLong, isDirectory ? "DWR" : "-WR", false);
                        // The MIME type comes from the title, as in getMediaListInAlbum; no parent
                        // or cover fields are set on these entries.
                        returnFiles[i].setMimeType(FileUtility.getMimeType(fileName));
                        returnFiles[i].setFileId(fileId);
                        returnFiles[i].setCreateTime(createTimeInLong);
                    }
                }
                boolean hasNextpage = false;
                hasNextpage = (auResponse.getHasNextPage() == 1) ? true : false;
                MyLog.d(getAllMediaList_TAG, "has Next page? " + hasNextpage);
                MyLog.d(getAllMediaList_TAG, "getAllMediaList:  SUCCESS!!");
                AuCloudListInfoResponse auCloudListInfoResponse = new AuCloudListInfoResponse(status, returnFiles, hasNextpage);

                return auCloudListInfoResponse;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                // mediaType is logged with the error so the photo and video calls can be told
                // apart in the log.
                MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudListInfoResponse(status, null, false);

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
            MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
            MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
            MyLog.d(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
            return new AuCloudListInfoResponse(status, null, false);
        }finally{
            httpOperation.shutDown();
        }

    }

    /**
     * Downloads a media item's thumbnail and returns an entry holding only the media id and the
     * decoded Bitmap. The reply is either multipart, with a JSON part and a JPEG part, or plain
     * JSON. Only a JPEG part yields status 0. Every other outcome returns a null file with a
     * nonzero code, 999 when no image part was found.
     */
    public AuCloudFileInfoResponse getThumbnail(String mediaId, String thumbSize) {

        String getThumbnail_TAG = "AuGetThumbnail";

        MyLog.d(getThumbnail_TAG, "-----------get thumbnail---------");
        MyLog.d(getThumbnail_TAG, "-----------mediaId: " + mediaId + "---------");
        MyLog.d(getThumbnail_TAG, "-----------thumbSize: " + thumbSize + "---------");

        // A null size becomes small and the literal text media item becomes medium; any other
        // string is sent unchanged, for example large stays large.
        if(thumbSize == null){
            thumbSize = "small";
        }else if(thumbSize.equals("media item")){
            thumbSize = "medium";
        }

        // Uses the same download method as getFileSize, with thumb_size added to ask for a scaled
        // image.
        String uri = API_URL + "/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + mediaId + "&thumb_size=" + thumbSize;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudFileInfoResponse(status, null);
            }

            MyLog.d(getThumbnail_TAG, "http response is 200");

            // The header value decides the parsing path: multipart/mixed is split into parts,
            // application/json is read as a status report, and any other type skips both blocks
            // and ends in the 999 result after the finally block.
            String contentTypeValueString = response.getEntity().getContentType().getValue();

            if(contentTypeValueString.contains("multipart/mixed")) {
                Log.d(getThumbnail_TAG, "contentTypeValueString: " + contentTypeValueString);
                // Takes everything after boundary=. For a value of multipart/mixed; boundary=xyz
                // followed by two spaces, indexB points at boundary=, the substring is xyz plus
                // the two spaces, and the loop below trims it to xyz.
                int indexB = contentTypeValueString.indexOf("boundary=");
                String boundaryString = contentTypeValueString.substring(indexB + "boundary=".length());
                Log.d(getThumbnail_TAG, "boundaryString: " + boundaryString);
                // strip trailing spaces and tabs from the boundary
                int i;
                // Walks back from the last character while it is a space or tab. If the whole
                // value is blank, i ends at -1 and the boundary becomes the empty string.
                for(i = boundaryString.length()-1; i>=0; i--){
                    char c = boundaryString.charAt(i);
                    if (c != ' ' && c != '\t')
                        break;
                }
                boundaryString = boundaryString.substring(0,i+1);
                Log.d(getThumbnail_TAG, "subString: " +   boundaryString + "; length: " + boundaryString.length());
                // MultipartResponse reads the entity stream itself and splits it on the trimmed
                // boundary; the parts are then examined by index.
                MultipartResponse multipart = new MultipartResponse(response.getEntity().getContent(), boundaryString);

                if (multipart == null) {
                    MyLog.d(getThumbnail_TAG, "multipart is null ");
                }

                int count = multipart.getCount();
                MyLog.d(getThumbnail_TAG, "response multipart count: " + count);
                // Parts are handled in order, so a JSON part reporting failure returns before any
                // later image part is looked at, and the first JPEG part ends the loop with
                // success.
                for (int index = 0; index < count; index++) {
                    Part bodyPart = multipart.getBodyPart(index);
                    // The part's own content type decides how it is read; a part matching neither
                    // test is skipped.
                    String contentType = bodyPart.getContentType();
                    MyLog.d(getThumbnail_TAG, "index: " + index + "; contentType: " + contentType);
                    if(contentType.contains("application/json")) {
                        MyLog.d(getThumbnail_TAG, "parse content with content type: application/json ");

                        InputStream inputStream = bodyPart.getContentStream();
                        if (inputStream == null) {
                            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, inputstream is null");
                            return new AuCloudFileInfoResponse(status, null);
                        }
                        // The JSON part is drained into a buffer, its stream closed, and only then
                        // decoded as UTF-8 and parsed.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte b[] = new byte[4096];
                        for (int n; (n = inputStream.read(b)) != -1; ) {
                            out.write(b, 0, n);
                        }

                        if (inputStream != null) {
                            inputStream.close();
                        }

                        String temp = out.toString("UTF-8");

                        MyLog.d(getThumbnail_TAG, "response: " + temp);
                        JSONObject auCloudJsonObject = new JSONObject(temp);

                        AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                        String stat = auCloudObject.getStat();

                        // This branch fails on any stat other than ok, while the plain JSON branch
                        // further down only returns an error when stat is fail.
                        if (!stat.equals("ok")) {
                            int errCode = auCloudObject.getErrorCode();
                            String errMsg = auCloudObject.getErrorMessage();
                            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                            return new AuCloudFileInfoResponse(status, null);

                        } else {
                            // On ok the media entries are only logged with their data file names;
                            // nothing from this part reaches the result, and the loop moves on to
                            // the next part.
                            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                            AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                            int totalSize = auResponse.getMediaListCount();
                            MyLog.d(getThumbnail_TAG, "media account: " + totalSize);
                            AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                            MsgObj.FileObj[] returnFiles = null;
                            if (mediaFiles != null && mediaFiles.length > 0) {
                                returnFiles = new MsgObj.FileObj[mediaFiles.length];
                                for (int j = 0; j < mediaFiles.length; j++) {
                                    String fileName = mediaFiles[j].getMediaTitle();
                                    String fileId = mediaFiles[j].getMediaId();
                                    boolean isDirectory = false;
                                    String mediaDataFileName = mediaFiles[j].getMeidaDataFileName();
                                    MyLog.d(getThumbnail_TAG, "meida name: " + fileName + "; meida id: " + fileId + "; mediaDataFileName: " + mediaDataFileName);
                                }
                            }
                        }

                    }
                    // A separate if rather than else-if, so a part whose type string contains both
                    // application/json and image/jpeg runs both blocks.
                    if(contentType.contains("image/jpeg")){
                        MyLog.d(getThumbnail_TAG, "parse content with content type: image/jpeg ");

                        // A JPEG part with no stream gives 999 with the message stream is null.
                        InputStream stream = bodyPart.getContentStream();
                        if(stream != null) {
                            MyLog.d(getThumbnail_TAG, "stream is not null");
                            // The whole part stream is passed to BitmapFactory and closed right
                            // after decoding; the first JPEG part found ends the method with
                            // status 0.
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            stream.close();
                            // The returned entry has no name, size or times; only the id and
                            // thumbnail are filled in.
                            MsgObj.FileObj returnFileObj = new MsgObj.FileObj("", "", false, 0.0, 0, "-WR", false);
                            returnFileObj.setFileId(mediaId);

                            returnFileObj.setThumbnail(bitmap);
                            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " SUCCESS!!");
                            return new AuCloudFileInfoResponse(status, returnFileObj);
                        }else{
                            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "stream is null");
                            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, stream is null");
                            return new AuCloudFileInfoResponse(status, null);

                        }
                    }
                }

                // Reached only when the loop found no JPEG part and no failing JSON part; after
                // closing the multipart, control passes the finally block and ends in the 999
                // result.
                multipart.close();
            }else if(contentTypeValueString.contains("application/json")){
                // A plain JSON reply to a download request is read fully and parsed, with no null
                // check on the stream here.
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte b[] = new byte[4096];
                for (int n; (n = inputStream.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                inputStream = null;

                String temp = out.toString("UTF-8");

                MyLog.d(getThumbnail_TAG, "response: " + temp);
                JSONObject auCloudJsonObject = new JSONObject(temp);

                AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();

                // Only a stat of fail returns the mapped error; any other value, including ok,
                // falls through to the 999 result below because no image came with it.
                if(stat.equals("fail")){
                    int errCode = auCloudObject.getErrorCode();
                    String errMsg = auCloudObject.getErrorMessage();
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                    MyLog.d(getThumbnail_TAG, "getThumbnail: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                    return new AuCloudFileInfoResponse(status, null);

                }
            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, JSONException: " + e.getMessage());
            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, IOException: " + e.getMessage());
            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, Exception: " + e.getMessage());
            MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        }finally{
            httpOperation.shutDown();
        }

        // Common fallback for every path that did not return inside the try: an unknown content
        // type, a multipart reply with no JPEG part, or JSON whose stat is not fail. The finally
        // block has already shut the connection down when this runs.
        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "can't get content type with image/jpeg");
        MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, can't get content type with image/jpeg");
        return new AuCloudFileInfoResponse(status, null);
    }

    /**
     * Finds a media item's byte size by sending the download request without thumb_size and
     * reading only the first chunks of the reply. It looks for the second multipart part and takes
     * that part's Content-Length header. The result entry holds only the id and size; a failure
     * returns a null file and a nonzero code.
     */
    public AuCloudFileInfoResponse getFileSize(String mediaId) {

        String getSize_TAG = "AuGetSize";

        MyLog.d(getSize_TAG, "-----------get thumbnail---------");
        MyLog.d(getSize_TAG, "-----------mediaId: " + mediaId + "---------");

        // Same download method as getThumbnail with no thumb_size, so the reply describes the
        // full-size media.
        String uri = API_URL + "/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + mediaId;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudFileInfoResponse(status, null);
            }

            MyLog.d(getSize_TAG, "http response is 200");
            // getContentType() is dereferenced here, and again in the branch tests below, before
            // the stream is checked.
            Log.d(TAG, "CONTENT TYPE: " + response.getEntity().getContentType().getName());
            Log.d(TAG, "CONTENT TYPE2: " + response.getEntity().getContentType().getValue());

            // The stream is checked before the content type is compared, so a null body gives 999
            // whichever reply type was announced.
            InputStream isInputStream = response.getEntity().getContent();
            if(isInputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response content is null");
                MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, inputstream is null");
                return new AuCloudFileInfoResponse(status, null);
            }
            // multipart/mixed goes to the header scan, application/json to the status check, and
            // any other type to the 999 result at the end.
            if(response.getEntity().getContentType().getValue().contains("multipart/mixed")) {

                MsgObj.FileObj returnFileObj = null;
                // Text accumulates across chunks, and the whole buffer is split again on every
                // pass, so a part header cut by a chunk boundary is still found once the next
                // chunk has been appended.
                StringBuffer out = new StringBuffer();
                byte b[] = new byte[4096];
                // count caps the scan: at most three chunks of up to 4096 bytes each, about 12 KB,
                // are appended before giving up. The rest of the body is never read, and the
                // finally block shuts the connection.
                int count = 1;
                // read at most a few chunks until the binary part's headers show up
                for (int n; (n = isInputStream.read(b)) != -1 && count<=3;) {
                    MyLog.d(TAG, "N: " + n);
                    // Each chunk is decoded on its own with the platform default charset and
                    // appended to the buffer.
                    out.append(new String(b, 0, n));

                    String isString = out.toString();
                    MyLog.d(getSize_TAG, "response: " + isString);
                    // Splits on a fixed boundary text instead of the one named in the Content-Type
                    // header, as getThumbnail uses. Index 0 is whatever precedes the first
                    // boundary, index 1 the first part and index 2 the second part; the limit -1
                    // keeps trailing empty pieces.
                    String[] contentStrings = isString.split("--__boundary_au_smart_cloud__", -1);
                    // The size is taken only once the second part has arrived and declares binary
                    // transfer encoding; until then the loop keeps reading.
                    if(contentStrings != null && contentStrings.length > 2 && contentStrings[2].contains("Content-Transfer-Encoding: binary")){
                        // value follows "Content-Length: " up to the line's trailing CR
                        int indexContent = contentStrings[2].indexOf("Content-Length");
                        // From the start of the Content-Length header to the end of that part's
                        // text, so the header line is at the front of this string.
                        String contentLengthString = contentStrings[2].substring(indexContent);
                        MyLog.d(TAG, "content Length String: " + contentLengthString);
                        int indexEnter = contentLengthString.indexOf("\n");
                        // Index 15 is just past the fifteen characters of Content-Length:, and
                        // indexEnter - 1 drops the character before the newline. For
                        // Content-Length:2048 followed by CRLF this yields 2048. If the newline
                        // has not arrived, indexEnter is -1 and substring throws, which ends as
                        // 999.
                        String sizeString = contentLengthString.substring(15, indexEnter - 1);

                        MyLog.d(TAG, "sizeString: " + sizeString);
                        // Text that Long.parseLong rejects throws NumberFormatException, which the
                        // generic catch turns into 999.
                        long size = Long.parseLong(sizeString);

                        // The size is set through setFileSize as a long, while the constructor's
                        // size argument stays 0.0; only id and size are meaningful.
                        returnFileObj = new MsgObj.FileObj("", "", false, 0.0, 0, "-WR", false);
                        returnFileObj.setFileId(mediaId);

                        returnFileObj.setFileSize(size);

                        break;
                    }
                    count++;
                }
                isInputStream = null;


                // returnFileObj stays null when three chunks, or the whole body if it is shorter,
                // never showed the binary part's header, and that case gives 999 with a fixed
                // message.
                if(returnFileObj != null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    MyLog.d(getSize_TAG, "getSize: " + mediaId + " SUCCESS!!");
                    return new AuCloudFileInfoResponse(status, returnFileObj);
                }else{
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "can't get lenght");
                    MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, can't get lenght");
                    return new AuCloudFileInfoResponse(status, null);
                }
            }else if(response.getEntity().getContentType().getValue().contains("application/json")){
                // As in getThumbnail, a JSON reply only returns its own mapped error when stat is
                // fail; other stats fall through to the 999 result after the finally block.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte b[] = new byte[4096];
                for (int n; (n = isInputStream.read(b)) != -1;) {
                    out.write(b, 0, n);
                }

                String temp = out.toString("UTF-8");

                MyLog.d(getSize_TAG, "response: " + temp);
                JSONObject auCloudJsonObject = new JSONObject(temp);

                AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();

                if(stat.equals("fail")){
                    int errCode = auCloudObject.getErrorCode();
                    String errMsg = auCloudObject.getErrorMessage();
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                    MyLog.d(getSize_TAG, "getSize: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                    return new AuCloudFileInfoResponse(status, null);

                }
            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, JSONException: " + e.getMessage());
            MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, IOException: " + e.getMessage());
            MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, Exception: " + e.getMessage());
            MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        }finally{
            httpOperation.shutDown();
        }

        // Fallback for an unknown content type or a JSON reply whose stat is not fail; the
        // connection has already been shut down by now.
        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "can't get lenght");
        MyLog.d(getSize_TAG, "getSize: " + mediaId + " ERROR!!, can't get lenght");
        return new AuCloudFileInfoResponse(status, null);
    }

    /**
     * Fetches the base EXIF data of one media item. The returned entry carries the id, the modify
     * and create times and, when EXIF is present, an ImageObj with width, height and orientation
     * plus the MIME type from the reply. The name stays empty.
     */
    public AuCloudFileInfoResponse getMediaInfo(String mediaId) {

        String getMediaInfo_TAG = "AuGetMediaInfo";

        MyLog.d(getMediaInfo_TAG, "-----------get media info---------");
        MyLog.d(getMediaInfo_TAG, "-----------mediaId: " + mediaId + "---------");

        // A single GET; mediaId is concatenated unencoded, and the extra parameter at the end is
        // always sent as no.
        String uri = API_URL + "/v1/service?method=auone.photoapi.media.getExif&format=json&media_id=" + mediaId + "&opitonal_exif=no";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudFileInfoResponse(status, null);
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, response is null");
                return new AuCloudFileInfoResponse(status, null);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");

            MyLog.d(getMediaInfo_TAG, "response: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();

            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                int totalSize = auResponse.getMediaListCount();
                MyLog.d(getMediaInfo_TAG, "media account: " + totalSize);
                AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                // Stays null when the reply has no media list, and the result is then success with
                // a null file.
                MsgObj.FileObj returnFile = null;
                if (mediaFiles != null) {
                    // Each pass replaces returnFile, so when several items come back only the last
                    // one's data is returned.
                    for (int i = 0; i < totalSize; i++) {
                        String fileId = mediaFiles[i].getMediaId();
                        boolean isDirectory = false;
                        double fileSize = 0.0;
                        String modifyTime = mediaFiles[i].getMediaUpdateTime();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long modifyTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(modifyTime);
                            modifyTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String createTime = mediaFiles[i].getMediaCreateTime();
                        long createTimeInLong = 0;
                        try {
                            Date date = dateFormat.parse(createTime);
                            createTimeInLong = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Unlike the list methods the name is left empty; this call fills only
                        // ids, times and EXIF-derived data.
                        returnFile = new MsgObj.FileObj("", "", isDirectory, fileSize, modifyTimeInLong, isDirectory ? "DWR" : "-WR", false);
                        returnFile.setFileId(fileId);
                        returnFile.setCreateTime(createTimeInLong);
                        // Without EXIF the entry keeps its times but gets no image data and no
                        // MIME type.
                        AuCloudJsonUtil.BaseExifInfo exifInfo = mediaFiles[i].getBaseExifInfo();
                        if(exifInfo != null){
                            String mimeType = exifInfo.getMimeType();
                            String width = exifInfo.getWidth();
                            String height = exifInfo.getHeight();
                            String orientation = exifInfo.getOrientation();
                            int widthInt = 0;
                            int heightInt = 0;
                            // Null or empty dimensions become 0. A non-numeric value makes
                            // Integer.valueOf throw NumberFormatException, which ends the whole
                            // call with 999 from the generic catch.
                            if(width != null && !width.equals(""))
                                widthInt = Integer.valueOf(width);
                            if(height != null && !height.equals(""))
                                heightInt = Integer.valueOf(height);

                            // Here the MIME type comes from the EXIF data, whereas the list
                            // methods derive it from the title.
                            MsgObj.ImageObj imageObj = new MsgObj.ImageObj(widthInt, heightInt);
                            imageObj.setOrientation(orientation);

                            returnFile.setImage(imageObj);
                            returnFile.setMimeType(mimeType);
                            MyLog.d(getMediaInfo_TAG, "; meida width: " + width + "; height: " + height + "; mimeType: " + mimeType + "; orientation: " + orientation);
                        }

                        MyLog.d(getMediaInfo_TAG, "; meida id: " + fileId + "; modify time: " + modifyTimeInLong + "; create time: " + createTimeInLong);

                    }
                }

                // Success is reported even when no item was returned, so the file in the result
                // may be null on status 0.
                MyLog.d(getMediaInfo_TAG, "getMediaInfo:  SUCCESS!!");
                AuCloudFileInfoResponse auCloudListInfoResponse = new AuCloudFileInfoResponse(status, returnFile);

                return auCloudListInfoResponse;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudFileInfoResponse(status, null);

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
            return new AuCloudFileInfoResponse(status, null);
        }finally{
            httpOperation.shutDown();
        }

    }

    /**
     * Reads the account's upload quota and returns the used and total amounts in whatever unit the
     * reply uses. Every failure returns zeros for both with a nonzero code, so the numbers mean
     * nothing unless the status is 0.
     */
    public AuCloudQuotaInfoResponse getStorageUsage() {
        String uri = API_URL + "/v1/service?method=auone.photoapi.people.getUploadStatus&format=json";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            // Failures here are logged under the class TAG, since this method has no tag of its
            // own.
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "getStorageUsage: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudQuotaInfoResponse(status, 0, 0);
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "getStorageUsage: " + inputStream + " ERROR!!, response is null");
                return new AuCloudQuotaInfoResponse(status, 0, 0);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            // The raw reply is logged in full before parsing.
            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);


            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                // Both values are read as longs from the nested response; a missing response
                // object would surface as a runtime exception and give 999.
                long totalQuota = auResponse.getTotalQuota();
                long usedQuota = auResponse.getUsedQuota();

                // The constructor takes the used amount before the total, the reverse of the order
                // in which they are read above.
                AuCloudQuotaInfoResponse auCloudQuotaInfoResponse = new AuCloudQuotaInfoResponse(status, usedQuota, totalQuota);
                return auCloudQuotaInfoResponse;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "getStorageUsage: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudQuotaInfoResponse(status, 0, 0);

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "getStorageUsage:  ERROR!!, " + e.getMessage());
            return new AuCloudQuotaInfoResponse(status, 0, 0);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "getStorageUsage:  ERROR!!, " + e.getMessage());
            return new AuCloudQuotaInfoResponse(status, 0, 0);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "getStorageUsage:  ERROR!!, " + e.getMessage());
            return new AuCloudQuotaInfoResponse(status, 0, 0);
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * Creates an album by POSTing a form body to /v1/service and returns a directory entry whose
     * id is the new album id from the reply. On failure the file is null and the code comes from
     * the usual mapping: HTTP status, API error, 999 for JSON and 206 for I/O.
     */
    public AuCloudFileInfoResponse createAlbum(String albumName){
        String uri = API_URL + "/v1/service";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            // Encoding keeps characters such as ampersand or equals sign in the name from
            // splitting the form body; a space becomes a plus sign, so my album is sent as
            // my+album. If UTF-8 were unsupported, the unencoded name would be sent after logging.
            try
            {
                albumName = URLEncoder.encode(albumName, "UTF-8");
            }
            catch (UnsupportedEncodingException e){
                MyLog.d(TAG, e.toString());
            }
            // Every POST method here sends method and format in the body, not in the URL, and all
            // of them target the same /v1/service address.
            String data = "method=auone.photoapi.album.create&format=json&album_name=" + albumName;
            // doPost sends data with the shared headers; the reply is then handled exactly like a
            // GET reply.
            HttpResponse response = httpOperation.doPost(uri, data, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "createAlbum: ERROR!!, http response error code: "+ statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudFileInfoResponse(status, null);
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "createAlbum: " + inputStream + " ERROR!!, response is null");
                return new AuCloudFileInfoResponse(status, null);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            // On ok the new album's id is the only value read from the reply.
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                String albumId = auResponse.getAlbumObject().getAlbumId();

                // Size and time are 0 and the permission string is DWR; only the name and id
                // describe the new album.
                MsgObj.FileObj returnFile = new MsgObj.FileObj(albumName, "", true, 0.0, 0, "DWR", false);
                returnFile.setFileId(albumId);

                AuCloudFileInfoResponse auCloudFileInfoResponse = new AuCloudFileInfoResponse(status, returnFile);
                return auCloudFileInfoResponse;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "createAlbum: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudFileInfoResponse(status, null);

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
            return new AuCloudFileInfoResponse(status, null);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
            return new AuCloudFileInfoResponse(status, null);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
            return new AuCloudFileInfoResponse(status, null);
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * Deletes an album by id and returns just a status object, code 0 on success. The success and
     * failure codes follow the same mapping as the other calls.
     */
    public AuCloudSimplefieldResponse deleteAlbum(String albumId){
        String uri = API_URL + "/v1/service";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            // albumId goes into the form body unencoded, so it must not contain ampersand or
            // equals characters.
            String data = "method=auone.photoapi.album.delete&format=json&album_id=" + albumId;
            HttpResponse response = httpOperation.doPost(uri, data, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "deleteAlbum: ERROR!!, http response error code: "+ statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "deleteAlbum: " + inputStream + " ERROR!!, response is null");
                return status;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            // A deletion reply carries nothing beyond stat, so success is just a 0 status with an
            // empty message.
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
               return status;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "createAlbum: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return status;

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "deleteAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "deleteAlbum:  ERROR!!, " + e.getMessage());
            return status;
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "deleteAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * Sets a new title on an album and returns only a status.
     */
    public AuCloudSimplefieldResponse renameAlbum(String albumId, String albumNewName){
        String uri = API_URL + "/v1/service";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            // The title is encoded inline here, so an UnsupportedEncodingException, being an
            // IOException, would reach the catch below as 206 instead of falling back to the raw
            // name as createAlbum and renameMedia do.
            String data = "method=auone.photoapi.album.setAlbumInfo&format=json&album_id=" + albumId + "&album_title=" + URLEncoder.encode(albumNewName, "UTF-8");
            HttpResponse response = httpOperation.doPost(uri, data, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "renameAlbum: ERROR!!, http response error code: "+ statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "renameAlbum: " + inputStream + " ERROR!!, response is null");
                return status;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                return status;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "renameAlbum: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return status;

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "renameAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "renameAlbum:  ERROR!!, " + e.getMessage());
            return status;
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "renameAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * Sets a new title on a media item and returns only a status, with the same success and error
     * mapping as renameAlbum.
     */
    public AuCloudSimplefieldResponse renameMedia(String mediaId, String mediaNewName){
        String uri = API_URL + "/v1/service";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {

            // The new title is URL-encoded first; if UTF-8 were unsupported the raw title is sent
            // after logging.
            try
            {
                mediaNewName = URLEncoder.encode(mediaNewName, "UTF-8");
                Log.d(TAG, "mediaNewName: " + mediaNewName);
            }
            catch (UnsupportedEncodingException e){
                MyLog.d(TAG, e.toString());
            }
            // mediaId is inserted unencoded while the title has already been encoded above.
            String data = "method=auone.photoapi.media.setMediaInfo&format=json&media_id=" + mediaId + "&media_title=" + mediaNewName;
            HttpResponse response = httpOperation.doPost(uri, data, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "renameMedia: ERROR!!, http response error code: "+ statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "renameMedia: " + inputStream + " ERROR!!, response is null");
                return status;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                return status;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "renameMedia: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return status;

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "renameMedia:  ERROR!!, " + e.getMessage());
            return status;
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "renameMedia:  ERROR!!, " + e.getMessage());
            return status;
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "renameMedia:  ERROR!!, " + e.getMessage());
            return status;
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * POSTs an album id and a media id together to the remove call and returns a status only;
     * addMedia uses the identical body layout with the add method name.
     */
    public AuCloudSimplefieldResponse removeMedia(String mediaId, String albumId){
        String uri = API_URL + "/v1/service";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            // Both ids are concatenated unencoded, album first and media second.
            String data = "method=auone.photoapi.album.removeMedia&format=json&album_id=" + albumId + "&media_id=" + mediaId;
            HttpResponse response = httpOperation.doPost(uri, data, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "removeMedia: ERROR!!, http response error code: "+ statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "removeMedia: " + inputStream + " ERROR!!, response is null");
                return status;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                return status;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "removeMedia: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return status;

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "removeMedia:  ERROR!!, " + e.getMessage());
            return status;
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "removeMedia:  ERROR!!, " + e.getMessage());
            return status;
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "removeMedia:  ERROR!!, " + e.getMessage());
            return status;
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * POSTs an album id and a media id to the add call and returns a status only; the handling
     * matches removeMedia step for step.
     */
    public AuCloudSimplefieldResponse addMedia(String mediaId, String albumId){
        String uri = API_URL + "/v1/service";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            // Same body layout as removeMedia; only the method name in the body differs.
            String data = "method=auone.photoapi.album.addMedia&format=json&album_id=" + albumId + "&media_id=" + mediaId;
            HttpResponse response = httpOperation.doPost(uri, data, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "addMedia: ERROR!!, http response error code: "+ statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "addMedia: " + inputStream + " ERROR!!, response is null");
                return status;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");
            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                return status;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "addMedia: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return status;

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "addMedia:  ERROR!!, " + e.getMessage());
            return status;
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "addMedia:  ERROR!!, " + e.getMessage());
            return status;
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "addMedia:  ERROR!!, " + e.getMessage());
            return status;
        }finally{
            httpOperation.shutDown();
        }
    }

    /**
     * Searches media by title through the v2 endpoint, sorted by title ascending, one page per
     * call. It returns entries with name, id and times, and hasNextPage from the reply. On failure
     * the list is null, hasNextPage false and the code nonzero.
     */
    public AuCloudListInfoResponse searchMedia(String keyword, int numPerPage, int curPage) {
        // Starts as the raw keyword so that an encoding failure, which is only logged, still sends
        // a usable parameter.
        String encodedKeyword = keyword;
        try {
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MyLog.d(TAG, e.toString());
        }
        // The encoded keyword keeps spaces and ampersands in a search term from breaking the query
        // string; the unencoded keyword is what appears in the log lines below.
        String uri = API_URL + "/v2/service?method=auone.photoapi.media.search&format=json&media_title=" + encodedKeyword + "&sort=media_title_asc" +  "&per_page=" + numPerPage + "&page=" + curPage;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "searchMedia: " + keyword + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return new AuCloudListInfoResponse(status, null, false);
            }

            InputStream inputStream = response.getEntity().getContent();
            if(inputStream == null){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                Log.d(TAG, "searchMedia: " + keyword + " ERROR!!, response is null");
                return new AuCloudListInfoResponse(status, null, false);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                out.write(b, 0, n);
            }

            String temp = out.toString("UTF-8");

            Log.d(TAG, "temp: " + temp);
            JSONObject auCloudJsonObject = new JSONObject(temp);

            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();

            if(stat.equals("ok")){
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                int totalSize = auResponse.getMediaListCount();
                AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                // Sized from the reported count, so zero matches give an empty array rather than
                // the null that the other list methods return; no MIME type is set on these
                // entries.
                MsgObj.FileObj[] returnFiles = new MsgObj.FileObj[totalSize];
                // Indexes the media list by the reported count, so the list must hold at least
                // that many items.
                for (int i = 0; i < totalSize; i++) {
                    String fileName = mediaFiles[i].getMediaTitle();
                    String fileId = mediaFiles[i].getMediaId();
                    boolean isDirectory = false;
                    double fileSize = 0.0;
                    String modifyTime = mediaFiles[i].getMediaUpdateTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long modifyTimeInLong = 0;
                    try {
                        Date date = dateFormat.parse(modifyTime);
                        modifyTimeInLong = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    String createTime = mediaFiles[i].getMediaCreateTime();
                    long createTimeInLong = 0;
                    try {
                        Date date = dateFormat.parse(createTime);
                        createTimeInLong = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, fileSize, modifyTimeInLong, isDirectory ? "DWR" : "-WR", false);
                    returnFiles[i].setFileId(fileId);
                    returnFiles[i].setCreateTime(createTimeInLong);
                }

                boolean hasNextpage = false;
                // As in the other list calls, only a value of exactly 1 means another page is
                // available.
                hasNextpage = (auResponse.getHasNextPage() == 1) ? true : false;
                AuCloudListInfoResponse auCloudListInfoResponse = new AuCloudListInfoResponse(status, returnFiles, hasNextpage);

                return auCloudListInfoResponse;
            }else{
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
                Log.d(TAG, "searchMedia: " + keyword + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
                return new AuCloudListInfoResponse(status, null, false);

            }
        }catch (JSONException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            Log.d(TAG, "searchMedia: " + keyword + " ERROR!!, " + e.getMessage());
            return new AuCloudListInfoResponse(status, null, false);
        }catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "searchMedia: " + keyword + " ERROR!!, " + e.getMessage());
            return new AuCloudListInfoResponse(status, null, false);
        } catch (Exception e) {
            int errCode;
            if (e instanceof HcOperationException) {
                errCode = 6003;
            } else {
                errCode = 999;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
            Log.d(TAG, "searchMedia: " + keyword + " ERROR!!, " + e.getMessage());
            return new AuCloudListInfoResponse(status, null, false);
        }finally{
            // Shuts the connection down on every exit, including after the early returns above.
            httpOperation.shutDown();
        }
    }
}
