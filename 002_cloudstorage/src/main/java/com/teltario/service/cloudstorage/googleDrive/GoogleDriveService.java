/*
 * Turns request messages into Drive API calls and posts the outcomes back to the service's
 * handler. handleMessage sorts request codes into the thumbnail, URL and common task queues. A
 * thumbnail or URI request for several files is split into one task per file. Each DriveTask calls
 * run off the handler thread; run builds a Drive client, performs one operation and replies with
 * the code from replyCode. Listings send one reply per page, and copies also send progress
 * replies. A request that needs the user's consent is parked in mWaiting on the handler thread
 * until an auth message reruns or refuses it.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility.CopyFile;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility.ExpandGoogleFilesInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The handler of Google Drive (storage type 2) requests. Each request runs as a CloudTask with the
 * Drive client, authorised with the account's OAuth token (the StorageObj's account) or, for a
 * request without one, by Google's sign-in on the device for the account name; every answer goes
 * to the service's handler with the caller's Messenger as replyTo. The Drive API's address is the
 * setting teltario.drive.url. When the sign-in needs the user to grant access, the request waits
 * while GoogleDriveAuthentication asks, which talks to this handler through getMessenger().
 */
public class GoogleDriveService extends CloudHandler {
    private static final String TAG = "GoogleDriveService";
    private static final String ROOT = "root";
    /** Entries a page of a folder list, a search or a media search. */
    private static final int PAGE_SIZE = 200;

    private static GoogleDriveService sInstance;
    private static Messenger sMessenger;

    private final Context mContext;
    private final Handler mCloudStorageHandler;
    /** The auth activity's Messenger while it runs, and its last answer. */
    private Messenger mAuthMessenger;
    private int mAuthResult;
    /** The requests that wait for the user's answer on GoogleDriveAuthentication. */
    private final List<DriveTask> mWaiting = new ArrayList<DriveTask>();

    /**
     * Only the first call's context, handler and looper are used; later calls get the same
     * instance and their arguments are ignored.
     */
    public static GoogleDriveService getInstance(Context context, Handler handler, Looper looper) {
        if (sInstance == null) {
            sInstance = new GoogleDriveService(context, handler, looper);
        }
        return sInstance;
    }

    /** The Messenger that GoogleDriveAuthentication answers to; null until the handler exists. */
    public static Messenger getMessenger() {
        return sMessenger;
    }

    private GoogleDriveService(Context context, Handler handler, Looper looper) {
        super(looper);
        mContext = context;
        mCloudStorageHandler = handler;
        setCloudType(2);
        // The Messenger wraps this handler, so the auth activity's answers arrive in handleMessage
        // on the given looper.
        sMessenger = new Messenger(this);
    }

    /** A Drive client authorised with the token, or with none by Google's sign-in on the device for the account name. */
    private Drive drive(final String token, String accountName) {
        HttpRequestInitializer auth;
        // With no token, the credential fetches one through the device's account sign-in when a
        // request executes. That fetch can throw UserRecoverableAuthIOException, which run
        // catches.
        if (token == null || token.isEmpty()) {
            auth = GoogleAccountCredential.usingOAuth2(mContext, Arrays.asList("https://www.googleapis.com/auth/drive"))
                    .setSelectedAccountName(accountName);
        } else {
            auth = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    // Every HTTP request carries the token as is and nothing here refreshes it. An
                    // expired token gets a 401, which parseErrMsg turns into 2.
                    request.getHeaders().setAuthorization("Bearer " + token);
                }
            };
        }
        // A new client and transport are built on each call of run, so a change to the system
        // property takes effect on the next request.
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), auth)
                .setRootUrl(System.getProperty("teltario.drive.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("CloudStorage").build();
    }

    /** 2 for a refused token, 201 for a missing file, 5 for a bad request, 205 for the server, 206 for I/O. */
    private static int parseErrMsg(Exception e) {
        if (e instanceof GoogleJsonResponseException) {
            int code = ((GoogleJsonResponseException) e).getStatusCode();
            // For example, 403 gives 5, 404 gives 201, and 503 gives 205.
            return code == 401 ? 2 : code == 404 ? 201 : code >= 500 ? 205 : 5;
        }
        return e instanceof IOException ? 206 : 999;
    }

    private void send(int what, MsgObj msgObj, Messenger replyTo) {
        // The message has no target of its own; it is sent through the service's handler, and
        // replyTo carries the caller's Messenger along.
        Message msg = Message.obtain(null, what, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }

    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        // Result code -1 marks the failure, and the error code travels in errMsg.
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        send(what, msgObj, replyTo);
    }

    private static String id(FileObj fileObj) {
        // A missing FileObj or file id falls back to Drive's "root" alias, so a request without a
        // path targets the top folder.
        return fileObj == null || fileObj.getFileId() == null ? ROOT : fileObj.getFileId();
    }

    private static FileObj fileObj(File file, String parentPath) {
        boolean isDir = GoogleFileUtility.isGoogleDirectory(file);
        DateTime modified = file.getModifiedDate();
        // A missing size or modification time becomes 0. Directories get "DWR" and other files
        // "-WR", and the thumbnail flag is set only when Drive gave a thumbnail link.
        FileObj f = new FileObj(file.getTitle(), parentPath, isDir,
                file.getFileSize() == null ? 0 : file.getFileSize(), modified == null ? 0 : modified.getValue(),
                isDir ? "DWR" : "-WR", file.getThumbnailLink() != null);
        f.setFileId(file.getId());
        if (file.getParents() != null && !file.getParents().isEmpty()) {
            // Only the first parent is recorded, even when Drive lists several.
            f.setParentId(file.getParents().get(0).getId());
        }
        if (file.getCreatedDate() != null) {
            f.setCreateTime(file.getCreatedDate().getValue());
        }
        f.setMimeType(file.getMimeType());
        f.setThumbnailUri(file.getThumbnailLink());
        return f;
    }

    /** Runs one request on the task queues. */
    private class DriveTask extends CloudTask {
        /**
         * The request code is kept so answerWaiting can rebuild the task with the same code.
         */
        private final int mWhat;

        DriveTask(int what, MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
            mWhat = what;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The result is sent as messages from run, so doInBackground has nothing to return.
            run(mWhat, getMsgObj(), getReplyToMessenger());
            return null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Any object other than a MsgObj becomes null here.
        MsgObj msgObj = msg.obj instanceof MsgObj ? (MsgObj) msg.obj : null;
        switch (msg.what) {
        case 9:
        case 26:
            // thumbnails and URIs run one file a task
            FileObj[] files = msgObj.getFileObjPath() != null ? new FileObj[] {msgObj.getFileObjPath()}
                    : msgObj.getFileObjFiles();
            if (files == null || files.length == 0) {
                // An empty request is refused with error 5, using the same reply code (107 or 126)
                // that replyCode gives.
                sendErrMsg(msgObj, msg.replyTo, msg.what == 9 ? 107 : 126, 5);
                return;
            }
            for (FileObj file : files) {
                MsgObj one = new MsgObj(msgObj.getStorageObj());
                one.setMsgId(msgObj.getMsgId());
                one.setArgument(msgObj.getArgument());
                one.setThumbnailType(msgObj.getThumbnailType());
                one.setFileObjPath(FileObj.clone(file));
                if (msg.what == 9) {
                    addThumbnailTask(new DriveTask(9, one, msg.replyTo));
                } else {
                    addUrlTask(new DriveTask(26, one, msg.replyTo));
                }
            }
            break;
        case 6:
        case 8:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 24:
        case 30:
            // Each of these codes becomes one task on the common queue; any code not listed here
            // goes to CloudHandler.
            addCommonTask(new DriveTask(msg.what, msgObj, msg.replyTo));
            break;
        case GoogleDriveUtils.AUTH_RESPONSE_MESSENGER:
            mAuthMessenger = (Messenger) msg.getData().getParcelable(GoogleDriveUtils.MESSENGER);
            break;
        case GoogleDriveUtils.AUTH_RESPONSE_RESULT:
            Object result = msg.getData().getSerializable(GoogleDriveUtils.AUTH_RESULT);
            // A result that is not an Integer counts as a refusal.
            mAuthResult = result instanceof Integer ? (Integer) result : GoogleDriveUtils.AUTH_RESULT_REFUSE;
            MyLog.d(TAG, "authorization result " + mAuthResult, true);
            answerWaiting(mAuthResult);
            break;
        case GoogleDriveUtils.AUTH_RESPONSE_ACTIVITY_DESTROY:
            mAuthMessenger = null;
            // closed without an answer: the waiting requests are refused
            answerWaiting(GoogleDriveUtils.AUTH_RESULT_REFUSE);
            break;
        default:
            super.handleMessage(msg);
        }
    }

    /**
     * Keeps a request that Google's sign-in can't authorise without the user, and opens
     * GoogleDriveAuthentication with the sign-in's intent for the first one.
     */
    private void waitForUser(final Intent authIntent, final DriveTask task) {
        // Posting keeps mWaiting on the handler thread, where answerWaiting also runs. Only the
        // first parked task opens the activity. If three tasks need consent, one activity opens
        // and one answer settles all three.
        post(new Runnable() {
            public void run() {
                mWaiting.add(task);
                if (mWaiting.size() == 1) {
                    mContext.startActivity(new Intent(mContext, GoogleDriveAuthentication.class)
                            .putExtra(GoogleDriveUtils.AUTH_INTENT, authIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }

    /** Runs the waiting requests again once the user granted access, else answers them with error 2 and the token invalid. */
    private void answerWaiting(int authResult) {
        // The list is cleared before the tasks are resubmitted. A rerun that again needs consent
        // then posts into an empty list and opens the activity again.
        List<DriveTask> waiting = new ArrayList<DriveTask>(mWaiting);
        mWaiting.clear();
        for (DriveTask task : waiting) {
            if (authResult == GoogleDriveUtils.AUTH_RESULT_OK) {
                // Granted tasks go to the common queue, including thumbnail and URI requests that
                // first ran on their own queues.
                addCommonTask(new DriveTask(task.mWhat, task.getMsgObj(), task.getReplyToMessenger()));
            } else {
                task.getMsgObj().getStorageObj().setIsTokenInvalidate(true);
                sendErrMsg(task.getMsgObj(), task.getReplyToMessenger(), replyCode(task.mWhat), 2);
            }
        }
    }

    /** The reply code of each request code. */
    private static int replyCode(int what) {
        switch (what) {
        case 6: return 104;
        case 8: return 106;
        case 9: return 107;
        case 12: return 110;
        case 14: return 111;
        case 15: return 112;
        case 16: return 113;
        case 17: return 103;
        case 18: return 115;
        case 24: return 119;
        case 26: return 126;
        default: return 127;
        }
    }

    private void run(int what, MsgObj msgObj, Messenger replyTo) {
        // The reply code is fixed first, so every error path below answers with the same code as
        // success.
        int reply = replyCode(what);
        Object account = msgObj.getStorageObj().getAccount();
        String name = msgObj.getStorageObj().getStorageName();
        // An account that is not a String counts as no token, and sign-in by storage name is used
        // instead. With neither, the reply is error 4.
        String token = account instanceof String ? (String) account : null;
        if ((token == null || token.isEmpty()) && (name == null || name.isEmpty())) {
            sendErrMsg(msgObj, replyTo, reply, 4);
            return;
        }
        Drive drive = drive(token, name);
        try {
            switch (what) {
            case 6:
                String parent = id(msgObj.getFileObjPath());
                // Direct children of the path's folder that are not trashed. With no path,
                // parentPath is "", so list also looks up each item's parent, as it does for a
                // search.
                list(drive, msgObj, replyTo, reply, "'" + parent + "' in parents and trashed = false",
                        msgObj.getFileObjPath() == null ? "" : msgObj.getFileObjPath().getFullPath(), 0, true);
                // list has already sent its page replies, so this skips the single reply below.
                return;
            case 8:
                // The fresh metadata replaces the request's FileObj, but the caller's parent path
                // is kept.
                msgObj.setFileObjPath(fileObj(drive.files().get(id(msgObj.getFileObjPath())).execute(),
                        msgObj.getFileObjPath() == null ? "" : msgObj.getFileObjPath().getFileParentPath()));
                break;
            case 9:
                FileObj thumbFile = msgObj.getFileObjPath();
                File file = drive.files().get(id(thumbFile)).execute();
                if (file.getThumbnailLink() != null) {
                    // The thumbnail is fetched through the same client's request factory, so the
                    // token or sign-in applies to it too. A file without a thumbnail link still
                    // gets a success reply, without an image.
                    InputStream in = drive.getRequestFactory()
                            .buildGetRequest(new GenericUrl(file.getThumbnailLink())).execute().getContent();
                    thumbFile.setThumbnail(BitmapFactory.decodeStream(in));
                    in.close();
                }
                break;
            case 12:
                // copy sends result-2 progress replies first, then this case sends the final
                // result-1 reply with the same code, 110.
                copy(drive, msgObj, replyTo);
                break;
            case 14:
                FileObj[] made = msgObj.getFileObjFiles();
                // Only the first entry's name is used, and the folder is created under the path's
                // folder, or root when there is no path.
                if (made == null || made.length == 0 || made[0] == null || made[0].getFileName() == null) {
                    sendErrMsg(msgObj, replyTo, reply, 5);
                    return;
                }
                File folder = new File().setTitle(made[0].getFileName()).setMimeType(GoogleFileUtility.GOOGLE_FOLDER_MIME)
                        .setParents(Collections.singletonList(new ParentReference().setId(id(msgObj.getFileObjPath()))));
                msgObj.setFileObjFiles(new FileObj[] {fileObj(drive.files().insert(folder).execute(),
                        msgObj.getFileObjPath() == null ? "" : msgObj.getFileObjPath().getFullPath())});
                break;
            case 15:
                // Files are deleted one at a time. The first failure stops the loop with an error
                // reply, and files deleted before it stay deleted.
                for (FileObj gone : msgObj.getFileObjFiles()) {
                    drive.files().delete(id(gone)).execute();
                }
                break;
            case 16:
                FileObj[] names = msgObj.getFileObjFiles();
                if (msgObj.getFileObjPath() == null || names == null || names.length == 0) {
                    sendErrMsg(msgObj, replyTo, reply, 5);
                    return;
                }
                // Only the title is patched, taken from the first entry of the files array.
                File renamed = drive.files().patch(id(msgObj.getFileObjPath()),
                        new File().setTitle(names[0].getFileName())).execute();
                msgObj.setFileObjFiles(new FileObj[] {fileObj(renamed, msgObj.getFileObjPath().getFileParentPath())});
                break;
            case 17:
                About about = drive.about().get().execute();
                msgObj.getStorageObj().setStorageQuota(about.getQuotaBytesTotal());
                msgObj.getStorageObj().setStorageQuotaUsed(about.getQuotaBytesUsed());
                break;
            case 18:
                list(drive, msgObj, replyTo, reply, "title contains '"
                        + String.valueOf(msgObj.getArgument()).replace("'", "\\'") + "' and trashed = false", "", 0, true);
                return;
            case 24:
                // A non-numeric argument throws NumberFormatException, which ends in error 999.
                // Type 101 selects audio, 103 video, and any other type images.
                int type = Integer.parseInt(String.valueOf(msgObj.getArgument()));
                String media = type == 101 ? "audio/" : type == 103 ? "video/" : "image/";
                // all media (104) are the pictures, then the videos, their pages counted on
                int pages = list(drive, msgObj, replyTo, reply, "mimeType contains '" + media + "' and trashed = false", "",
                        0, type != 104);
                if (type == 104) {
                    list(drive, msgObj, replyTo, reply, "mimeType contains 'video/' and trashed = false", "", pages, true);
                }
                return;
            case 26:
                FileObj uriFile = msgObj.getFileObjPath();
                // The file's download URL is stored as the source URI of the request's own
                // FileObj.
                uriFile.setSourceUri(drive.files().get(id(uriFile)).execute().getDownloadUrl());
                break;
            default:
                // The default case, including request 30, fetches About only to test the
                // credentials; success clears the invalid-token flag.
                drive.about().get().execute();
                msgObj.getStorageObj().setIsTokenInvalidate(false);
                break;
            }
            // Result 1 with error 0 marks success for the single-reply cases.
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);
            send(reply, msgObj, replyTo);
        } catch (UserRecoverableAuthIOException e) {
            MyLog.d(TAG, "request " + what + " waits for the user: " + e, true);
            // The same data is parked as a new task and no reply is sent now; the reply comes
            // after the user's answer.
            waitForUser(e.getIntent(), new DriveTask(what, msgObj, replyTo));
        } catch (Exception e) {
            MyLog.d(TAG, "request " + what + ": " + e, true);
            // Only request 30 marks the token invalid on a 401. Other requests just report error
            // 2.
            if (what == 30 && parseErrMsg(e) == 2) {
                msgObj.getStorageObj().setIsTokenInvalidate(true);
            }
            sendErrMsg(msgObj, replyTo, reply, parseErrMsg(e));
        }
    }

    /**
     * Sends the files that q selects, PAGE_SIZE a reply numbered on from pageNum, the last one marked
     * as the end page when last; answers the last page's number. A search (no parent path) names
     * each file's folder and its times, as the data provider files it.
     */
    private int list(Drive drive, MsgObj msgObj, Messenger replyTo, int reply, String q, String parentPath,
            int pageNum, boolean last) throws IOException {
        // The listing is paged PAGE_SIZE items at a time, following nextPageToken until Drive
        // returns none.
        Drive.Files.List request = drive.files().list().setQ(q).setMaxResults(PAGE_SIZE);
        // The cache lives for one call of list, so each distinct parent folder is fetched once
        // across all pages.
        Map<String, File> parents = new HashMap<String, File>();
        do {
            FileList page = request.execute();
            List<FileObj> files = new ArrayList<FileObj>();
            if (page.getItems() != null) {
                for (File file : page.getItems()) {
                    FileObj f = fileObj(file, parentPath);
                    // Parent lookups happen only for searches and for a folder listing without a
                    // path.
                    if (parentPath.isEmpty() && f.getParentId() != null) {
                        File parent = parents.get(f.getParentId());
                        if (parent == null) {
                            parent = drive.files().get(f.getParentId()).execute();
                            parents.put(f.getParentId(), parent);
                        }
                        f.setParentName(parent.getTitle());
                        f.setParentLastModified(parent.getModifiedDate() == null ? 0 : parent.getModifiedDate().getValue());
                        f.setParentCreateTime(parent.getCreatedDate() == null ? 0 : parent.getCreatedDate().getValue());
                    }
                    files.add(f);
                }
            }
            // The next token is stored before the reply is built, so the end flag can tell whether
            // this page is the last.
            request.setPageToken(page.getNextPageToken());
            MsgObj answer = new MsgObj(msgObj.getStorageObj());
            answer.setMsgId(msgObj.getMsgId());
            answer.setArgument(msgObj.getArgument());
            answer.setFileObjPath(msgObj.getFileObjPath());
            answer.setFileObjFiles(files.toArray(new FileObj[0]));
            // The number is incremented first, so a call starting at 0 numbers its first page 1,
            // and it returns the last page's number.
            answer.setPageNum(++pageNum);
            // A page is marked as the end only when it is the last page and the caller passed last
            // as true.
            answer.setEndPage(last && (request.getPageToken() == null || request.getPageToken().isEmpty()));
            answer.setResultCode(1);
            send(reply, answer, replyTo);
        } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        return pageNum;
    }

    /**
     * Copies (or with argument "1" moves) the files into the folder of the path, and sends a
     * progress reply (result 2) after each one.
     */
    private void copy(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
        String target = id(msgObj.getFileObjPath());
        FileObj[] files = msgObj.getFileObjFiles();
        // A move reads each file's first parent (root if it has none), adds the target and removes
        // that parent. It then reports the count done, from 1 of n up to n of n.
        if ("1".equals(msgObj.getArgument())) {
            for (int i = 0; i < files.length; i++) {
                File moved = drive.files().get(id(files[i])).execute();
                String from = moved.getParents() == null || moved.getParents().isEmpty() ? ROOT
                        : moved.getParents().get(0).getId();
                drive.files().patch(id(files[i]), new File()).setAddParents(target).setRemoveParents(from).execute();
                progress(msgObj, replyTo, i + 1, files.length);
            }
            return;
        }
        // made maps a copied folder's path to the id of its new copy. An entry whose parent path
        // has no copied folder there goes straight into the target.
        ExpandGoogleFilesInfo expanded = GoogleFileUtility.expandFiles(drive, files);
        Map<String, String> made = new HashMap<String, String>();
        double done = 0;
        for (CopyFile file : expanded.files) {
            // For "a/b/c.txt" the parent path is "a/b" and the name is "c.txt".
            String parentPath = file.mPath.substring(0, file.mPath.lastIndexOf('/'));
            String name = file.mPath.substring(file.mPath.lastIndexOf('/') + 1);
            List<ParentReference> into = Collections.singletonList(
                    new ParentReference().setId(made.containsKey(parentPath) ? made.get(parentPath) : target));
            if (file.mIsDirectory) {
                made.put(file.mPath, drive.files().insert(new File().setTitle(name)
                        .setMimeType(GoogleFileUtility.GOOGLE_FOLDER_MIME).setParents(into)).execute().getId());
            } else {
                File copied = drive.files().copy(file.mFileId, new File().setTitle(name).setParents(into)).execute();
                // Progress counts bytes: each copied file adds its size, or 0 when Drive gives
                // none. Folders send no progress.
                done += copied.getFileSize() == null ? 0 : copied.getFileSize();
                progress(msgObj, replyTo, done, expanded.totalSize);
            }
        }
    }

    private void progress(MsgObj msgObj, Messenger replyTo, double done, double total) {
        MsgObj answer = new MsgObj(msgObj.getStorageObj());
        answer.setMsgId(msgObj.getMsgId());
        answer.setArgument(msgObj.getArgument());
        answer.setFileObjPath(msgObj.getFileObjPath());
        answer.setFileObjFiles(msgObj.getFileObjFiles());
        answer.setCopyProgress(done, total);
        answer.setResultCode(2);
        // Progress always uses reply code 110, the same code as copy's final reply, so receivers
        // tell them apart by result code 2 versus 1.
        send(110, answer, replyTo);
    }
}
