package com.teltario.service.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Start of the cloud storage service, with Robolectric as the host: it binds CloudStorageService
 * as a client app would, hands it the accounts app's TokenHelperService for the helper action,
 * puts the given account and token into the AccountManager, sends the requests given in the
 * system property args and prints each reply. Requests are separated by ';', each is
 *   WHAT TYPE ACCOUNT TOKEN [PATH [NAME...]]
 * with WHAT a MSG_APP_* code (8 folder list, 10 file info, 16 create folder, 17 delete,
 * 18 rename, 19 usage, 20 search) and TYPE the storage type.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageStart {

    /** One answer of the service: its what and MsgObj. */
    public static class Reply {
        public final int what;
        public final MsgObj obj;

        Reply(int what, MsgObj obj) {
            this.what = what;
            this.obj = obj;
        }
    }

    private static Messenger sService;

    /** Binds the service once, after handing it the token helper that it binds in turn. */
    public static Messenger service() {
        if (sService == null) {
            Application app = RuntimeEnvironment.getApplication();
            IBinder helper = Robolectric.setupService(TokenHelperService.class).onBind(null);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper")
                            .setPackage("com.teltario.service.AccountAuthenticator"),
                    new ComponentName(app, TokenHelperService.class), helper);
            sService = new Messenger(Robolectric.setupService(CloudStorageService.class).onBind(
                    new Intent(app, CloudStorageService.class)));
        }
        return sService;
    }

    public static void addAccount(String accountType, String name, String tokenType, String token) {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, accountType);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, tokenType, token);
    }

    /** Sends one request and returns the replies that came before the last page or the time-out. */
    public static List<Reply> send(int what, MsgObj obj) throws Exception {
        final List<Reply> replies = new ArrayList<Reply>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                data.setClassLoader(MsgObj.class.getClassLoader());
                replies.add(new Reply(msg.what, (MsgObj) data.getParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ)));
            }
        });
        Message request = Message.obtain(null, what);
        if (obj != null) {
            Bundle data = new Bundle();
            data.putParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ, obj);
            request.setData(data);
        }
        request.replyTo = client;
        service().send(request);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && !finished(replies)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return replies;
    }

    private static boolean finished(List<Reply> replies) {
        if (replies.isEmpty()) {
            return false;
        }
        MsgObj last = replies.get(replies.size() - 1).obj;
        return last == null || last.getEndPage() || last.getResultCode() != HandlerCommand.ResultCode.UPDATE_COPY_PROGRESS;
    }

    public static void print(Reply reply) {
        MsgObj obj = reply.obj;
        System.out.println("reply " + reply.what + " result " + obj.getResultCode() + " errMsg " + obj.getErrMsg());
        if (obj.getStorageObj() != null && obj.getStorageObj().getStorageQuota() > 0) {
            System.out.println("  usage " + obj.getStorageObj().getStorageQuotaUsed() + " of "
                    + obj.getStorageObj().getStorageQuota());
        }
        if (obj.getFileObjFiles() != null) {
            for (MsgObj.FileObj f : obj.getFileObjFiles()) {
                System.out.println("  " + (f.getIsDirectory() ? "d " : "- ") + f.getFullPath() + " "
                        + (long) f.getFileSize());
            }
        }
    }

    @Test
    public void run() throws Exception {
        for (String command : System.getProperty("args", "").split(";")) {
            String[] w = command.trim().split("\\s+");
            if (w.length < 4) {
                continue;
            }
            System.out.println("> " + command.trim());
            MsgObj obj = new MsgObj(new MsgObj.StorageObj(Integer.parseInt(w[1]), w[2], w[3]));
            if (w.length > 4) {
                obj.setFileObjPath(new MsgObj.FileObj("", w[4], true, 0, 0, "DWR", false));
            }
            if (w.length > 5) {
                MsgObj.FileObj[] files = new MsgObj.FileObj[w.length - 5];
                for (int i = 5; i < w.length; i++) {
                    files[i - 5] = new MsgObj.FileObj(w[i], w[4], false, 0, 0, "-WR", false);
                }
                obj.setFileObjFiles(files);
            }
            for (Reply reply : send(Integer.parseInt(w[0]), obj)) {
                print(reply);
            }
        }
    }
}
