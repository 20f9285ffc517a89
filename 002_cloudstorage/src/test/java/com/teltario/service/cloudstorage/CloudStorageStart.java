package com.teltario.service.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.AccountsStart;
import com.teltario.service.DropboxAuthenticator.DbxLoginActivity;
import com.teltario.service.DropboxAuthenticator.DbxResult;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.AAEAuthenticatorService;
import com.teltario.service.asuscloud.client.AWSLogin;
import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dumgr.ProgressInfoActivity;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveAuthentication;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import com.teltario.stubs.AuCloudServer;
import com.teltario.stubs.DriveServer;
import com.teltario.stubs.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Start of the cloud storage service, with Robolectric as the host: it binds CloudStorageService
 * as a client app would, hands it the accounts app's TokenHelperService for the helper action,
 * puts the given account and token into the AccountManager, sends the requests given in the
 * system property args and prints each reply. Requests are separated by ';', each is
 *   WHAT TYPE ACCOUNT TOKEN [path=PATH] [arg=ARGUMENT] [NAME...]
 * with WHAT a MSG_APP_* code (8 folder list, 10 file info, 11 thumbnail, 14 copy into, 16 create
 * folder, 17 delete, 18 rename, 19 usage, 20 search, 24 all media, 29 albums) and TYPE the storage
 * type, 12 upload, 13 download, 15 cancel, 30 unfinished tasks; PATH and each NAME are also the file ids,
 * a NAME with a '/' is a full path, NAME#ID a file NAME whose id is ID, NAME#ID#PARENT one in the
 * folder PARENT; file=PATH is path= for a file, task=ID (or task=last) the task of a cancel, and a
 * trailing '&' runs the request in the background. Other commands: account, remove, google,
 * consent, signin, screen, dp and dbtest (see run()). The cloud stand-ins of stubs/ run on 127.0.0.1:
 * AuCloudServer over the folder aucloud.dir (a new temporary one when not set) for the token
 * aucloud.token; Yandex's disk is the folder yandex.disk.dir/TOKEN, Dropbox's dropbox.dir/TOKEN, OneDrive's
 * live.dir/TOKEN (its ids: "root", folder.PATH and file.PATH, PATH URL-encoded); Google Drive is
 * DriveServer over drive.dir/TOKEN (ids "root" and "d" with the hex of the path); WebStorage (type 5) is
 * the sign-in server's AwsServer over aws.dir: tokens.properties (TOKEN=USER) names the user, whose space is
 * aws/USER/MySyncFolder (its ids are numbers, path=/ is MySyncFolder); the Asus login's settings point at it.
 */
@RunWith(RobolectricTestRunner.class)
// TLS from the JVM, whose trust store holds the key of the HTTPS stand-in (see localTls)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudStorageStart {

    /** One answer of the service: its what and MsgObj. */
    public static class Reply {
        public final int what;
        public final MsgObj obj;

        public Reply(int what, MsgObj obj) {
            this.what = what;
            this.obj = obj;
        }
    }

    private static Messenger sService;
    private static AuCloudServer sAuCloud;
    private static DriveServer sDrive;
    private static SignInServer sAws;
    /** The key of the HTTPS stand-ins (see localTls). */
    public static javax.net.ssl.SSLContext tls;
    /** The sign-in server's folder, which holds the WebStorage spaces. */
    public static File awsDir;
    /** The folder that stands for the AuCloud account's space. */
    public static File auCloudDir;

    /** Starts the cloud stand-ins once and points the settings at them. */
    public static void servers() throws Exception {
        if (sAuCloud == null) {
            String dir = System.getProperty("aucloud.dir");
            auCloudDir = dir != null ? new File(dir) : Files.createTempDirectory("aucloud").toFile();
            tls = localTls();
            sAuCloud = new AuCloudServer(0, auCloudDir, System.getProperty("aucloud.token", "token1"), tls);
            System.setProperty("teltario.aucloud.url", sAuCloud.url());
        }
        for (String folder : new String[] {"yandex.disk.dir", "dropbox.dir", "live.dir", "drive.dir"}) {
            if (System.getProperty(folder) == null) {
                System.setProperty(folder, Files.createTempDirectory(folder).toString());
            }
        }
        if (sDrive == null) {
            sDrive = new DriveServer(0, new File(System.getProperty("drive.dir")));
            System.setProperty("teltario.drive.url", sDrive.url());
        }
        if (sAws == null) {
            String dir = System.getProperty("aws.dir");
            awsDir = dir != null ? new File(dir) : Files.createTempDirectory("aws").toFile();
            sAws = new SignInServer(0, awsDir);
            System.setProperty("teltario.aws.scheme", "http://");
            for (String key : new String[] {"teltario.aae.url", "teltario.account.url", "yostore.aws.url"}) {
                if (System.getProperty(key) == null) {
                    System.setProperty(key, sAws.url());
                }
            }
        }
    }

    /**
     * A key for 127.0.0.1, made with the JDK's keytool, for a stand-in that the code reaches over
     * HTTPS with the default trust; this JVM's trust store (javax.net.ssl.trustStore) becomes it.
     */
    private static javax.net.ssl.SSLContext localTls() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "local.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(store)) {
            keys.load(in, password);
        }
        javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance(
                javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return tls;
    }

    /** Registers the user on the sign-in stand-in and signs in as the accounts app does; the WebStorage token it keeps. */
    public static String awsLogin(String user, String password) {
        new AAEAuthenticator(RuntimeEnvironment.getApplication()).AAERegiste(user, password, "USA");
        return new AWSLogin(RuntimeEnvironment.getApplication()).authenticate(user, password)
                .getString("com.teltario.asusservice.aws");
    }

    private static final java.util.Map<String, String> sAaeTokens = new java.util.HashMap<String, String>();

    /** Registers the user on the sign-in stand-in and signs in as the accounts app does, once a run; the AAE token it keeps. */
    public static String aaeLogin(String user, String password) {
        String known = sAaeTokens.get(user + "\n" + password);
        if (known != null) {
            return known;
        }
        AAEAuthenticator aae = new AAEAuthenticator(RuntimeEnvironment.getApplication());
        aae.AAERegiste(user, password, "USA");
        known = aae.AAEAuthentication(user, password, 0).getString("com.teltario.asusservice.aae");
        sAaeTokens.put(user + "\n" + password, known);
        return known;
    }

    /** The account value of a storage type as its handler reads it; a JSON token is one as the accounts app hands it. */
    public static String account(int type, String token) {
        if (token.startsWith("{")) {
            return token;
        }
        switch (type) {
        case 3:
            return "{\"ASUS_DROPBOX_TOKEN_KEY\":\"" + token + "\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret\"}";
        case 4:
            return "{\"ASUS_SKYDRIVER_TOKEN\":\"" + token + "\",\"ASUS_SKYDRIVER_EXPIRES_IN\":\""
                    + (System.currentTimeMillis() + 3600000) + "\",\"ASUS_SKYDRIVER_REFRESH_TOKEN\":\"r\"}";
        case 5:
            String host = sAws.url().substring("http://".length());
            return "{\"token\":\"" + token + "\",\"infoRelay\":\"" + host + "\",\"webRelay\":\""
                    + host + "\",\"serviceGateway\":\"" + host + "\"}";
        case 8:
            return "{\"access_token\":\"" + token + "\"}";
        case 9:
            return "{\"token\":\"" + token + "\"}";
        default:
            return token;
        }
    }

    private static Application sApp;

    /**
     * Binds the service once for the application (each test's is new, like a new process), after
     * handing it the token helper that it binds in turn.
     */
    public static Messenger service() {
        if (sService == null || sApp != RuntimeEnvironment.getApplication()) {
            Application app = RuntimeEnvironment.getApplication();
            sApp = app;
            AsusAccountHelper.mService = null;
            // nor the Google Drive handler of an earlier one, which keeps its context
            try {
                java.lang.reflect.Field handler = GoogleDriveService.class.getDeclaredField("sInstance");
                handler.setAccessible(true);
                handler.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            installAccountsApp(app);
            IBinder helper = Robolectric.setupService(TokenHelperService.class).onBind(null);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper")
                            .setPackage("com.teltario.service.AccountAuthenticator"),
                    new ComponentName(app, TokenHelperService.class), helper);
            // the tunnel connection app, which the service binds too
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.teltario.service.connecttunnel.TunnelConnectionService")
                            .setPackage("com.teltario.service.connecttunnel"),
                    new ComponentName("com.teltario.service.connecttunnel", "TunnelConnectionService"),
                    TunnelAppStandIn.binder());
            sRunning = Robolectric.setupService(CloudStorageService.class);
            sService = new Messenger(sRunning.onBind(new Intent(app, CloudStorageService.class)));
        }
        return sService;
    }

    private static CloudStorageService sRunning;

    /**
     * The accounts app is on the device: the system finds its Asus authenticator by the service's
     * metadata that names the account type, and the AccountManager knows the type.
     */
    private static void installAccountsApp(Application app) {
        ServiceInfo authenticator = new ServiceInfo();
        authenticator.name = AAEAuthenticatorService.class.getName();
        authenticator.packageName = app.getPackageName();
        authenticator.applicationInfo = app.getApplicationInfo();
        authenticator.exported = true;
        authenticator.metaData = new Bundle();
        authenticator.metaData.putInt(AccountManager.AUTHENTICATOR_META_DATA_NAME,
                com.teltario.service.AccountAuthenticator.R.xml.asus_authenticator);
        shadowOf(app.getPackageManager()).addOrUpdateService(authenticator);
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(app, AAEAuthenticatorService.class),
                new IntentFilter(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        shadowOf(AccountManager.get(app)).addAuthenticator("com.teltario.account.asusservice");
    }

    /** Hands the bound service an intent that was started for it, as the system does. */
    public static void startCommand(Intent intent) {
        service();
        sRunning.onStartCommand(intent, 0, 1);
    }

    public static void addAccount(String accountType, String name, String tokenType, String token) {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAuthenticator(accountType);
        Account account = new Account(name, accountType);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, tokenType, token);
        if (accountType.equals("com.google")) {
            // Google's sign-in on the device names the scope without spaces
            am.setAuthToken(account, tokenType.replace(" ", ""), token);
        }
        if (accountType.equals("com.dropbox.android.account")) {
            // the accounts app's Dropbox login keeps the account and its token in its settings
            RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit()
                    .putString(DbxLoginActivity.TOKEN_SETTING_PROVIDER_USER, name)
                    .putString(DbxLoginActivity.TOKEN_SETTING_PROVIDER_KEY,
                            token.startsWith("{") ? token : new DbxResult(1, token, "secret").toString()).commit();
        }
    }

    /**
     * Removes the account as the user does: the system's accounts-changed broadcast reaches the
     * service's receiver, and the service gets the intent that the receiver started.
     */
    public static void removeAccount(String accountType, String name) {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager.get(app).removeAccountExplicitly(new Account(name, accountType));
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            if (CloudStorageService.ACTION_UPDATE_ACCOUNTS.equals(started.getAction())) {
                startCommand(started);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A client app's Messenger, which keeps each answer in replies as it arrived: in one process the
     * service hands its own MsgObj, so each is copied through a Parcel, as another app receives it.
     */
    public static Messenger client(final java.util.function.Consumer<Reply> replies) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                data.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj obj = data.getParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ);
                replies.accept(new Reply(msg.what, obj == null ? null : obj.copy()));
            }
        });
    }

    /** Hands the service one request whose replies go to client. */
    public static void post(Messenger client, int what, MsgObj obj) throws Exception {
        Message request = Message.obtain(null, what);
        if (obj != null) {
            Bundle data = new Bundle();
            data.putParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ, obj);
            request.setData(data);
        }
        request.replyTo = client;
        service().send(request);
    }

    /** Sends one request and returns the replies that came before the last page or the time-out. */
    public static List<Reply> send(int what, MsgObj obj) throws Exception {
        final List<Reply> replies = new ArrayList<Reply>();
        post(sClient != null ? sClient : client(replies::add), what, obj);
        if (sClient != null) {
            return replies;
        }
        // a cancel (15; the cancelled transfer's client is told), closing a connection (22) and exit (23) have no answer
        long deadline = System.currentTimeMillis() + (what == 15 || what == 22 || what == 23 ? 1000 : 30000);
        while (System.currentTimeMillis() < deadline && !finished(replies)) {
            shadowOf(Looper.getMainLooper()).idle();
            answerAuthentication();
            Thread.sleep(10);
        }
        return replies;
    }

    /** Set by a test: the device turns, recreating GoogleDriveAuthentication, before the user answers. */
    public static boolean turnBeforeConsent;

    /** The token that the user grants on Google's consent screen, or null to refuse. */
    public static String consentToken;

    /** The next activity that was started, taken to be opened, when it is one of the class; else null. */
    private static Intent startedActivity(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).peekNextStartedActivity();
        if (started == null || started.getComponent() == null
                || !started.getComponent().getClassName().equals(screen.getName())) {
            return null;
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Plays the user on GoogleDriveAuthentication when the service opened it: the consent screen
     * that it opens is answered yes (Drive access granted with consentToken) or no.
     */
    private static void answerAuthentication() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = startedActivity(GoogleDriveAuthentication.class);
        if (started == null) {
            return;
        }
        ActivityController<GoogleDriveAuthentication> screen = Robolectric.buildActivity(GoogleDriveAuthentication.class, started).setup();
        Intent consent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        if (turnBeforeConsent) {
            screen.recreate();
            for (ShadowActivity.IntentForResult again; (again = shadowOf(screen.get()).getNextStartedActivityForResult()) != null;) {
                if (again.intent.filterEquals(consent)) {
                    throw new AssertionError("the consent screen was opened again");
                }
            }
        }
        String name = consent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        System.out.println("consent screen for " + name + ": " + (consentToken != null ? "yes" : "no"));
        if (consentToken != null) {
            AccountManager.get(app).setAuthToken(new Account(name, "com.google"),
                    consent.getStringExtra(ShadowGoogleAuthUtil.EXTRA_SCOPE).replace(" ", ""), consentToken);
        }
        shadowOf(screen.get()).receiveResult(consent, consentToken != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        screen.pause().stop().destroy();
    }

    private static boolean finished(List<Reply> replies) {
        if (replies.isEmpty()) {
            return false;
        }
        MsgObj last = replies.get(replies.size() - 1).obj;
        // a paged answer ends with its end page, any other with a reply that is not progress
        return last == null || last.getEndPage()
                || (last.getPageNum() == 0 && last.getResultCode() != HandlerCommand.ResultCode.UPDATE_COPY_PROGRESS);
    }

    /** The task id that the last progress reply named. */
    private static String sLastTaskId;

    public static void print(Reply reply) {
        MsgObj obj = reply.obj;
        System.out.println("reply " + reply.what + " result " + obj.getResultCode() + " errMsg " + obj.getErrMsg()
                + (obj.getPageNum() > 0 ? " page " + obj.getPageNum() + (obj.getEndPage() ? " end" : "") : ""));
        for (int i = 0; obj.getStorageObjs() != null && i < obj.getStorageObjs().length; i++) {
            System.out.println("  device " + obj.getStorageObjs()[i].getDeviceId() + " state " + obj.getStorageObjs()[i].getState());
        }
        if (reply.what == 125) {
            System.out.println("  connections " + obj.getStorageObj().getConnectedCount() + " of "
                    + obj.getStorageObj().getMaxConnection());
        }
        if (obj.getStorageObj() != null && obj.getStorageObj().getStorageQuota() > 0) {
            System.out.println("  usage " + obj.getStorageObj().getStorageQuotaUsed() + " of "
                    + obj.getStorageObj().getStorageQuota());
        }
        if (obj.getResultCode() == HandlerCommand.ResultCode.UPDATE_COPY_PROGRESS) {
            sLastTaskId = obj.getTaskId() != null ? obj.getTaskId() : sLastTaskId;
            System.out.println("  task " + obj.getTaskId() + " progress " + (long) obj.getCurrentFileProgress());
            return;
        }
        for (int i = 0; obj.getUnFinishTasks() != null && i < obj.getUnFinishTasks().length; i++) {
            MsgObj.UnFinishTaskObj task = obj.getUnFinishTasks()[i];
            System.out.println("  task " + task.getTaskId() + " " + task.getFileName() + " status " + task.getStatus()
                    + " progress " + task.getProgress() + " of " + task.getSize() + " error " + task.getErrCode());
        }
        List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        if (obj.getFileObjPath() != null) {
            files.add(obj.getFileObjPath());
        }
        if (obj.getFileObjFiles() != null) {
            files.addAll(java.util.Arrays.asList(obj.getFileObjFiles()));
        }
        if (obj.getStorageObj() != null && obj.getStorageObj().getIsTokenInvalidate()) {
            System.out.println("  token invalid");
        }
        for (MsgObj.FileObj f : files) {
            System.out.println("  " + (f.getIsDirectory() ? "d " : "- ") + f.getFullPath() + " "
                    + (long) f.getFileSize() + (f.getFileId() != null ? " id " + f.getFileId() : "")
                    + (f.getParentName() != null ? " parent " + f.getParentName() : "")
                    + (f.getThumbnail() != null ? " thumbnail " + f.getThumbnail().getWidth() + "x"
                    + f.getThumbnail().getHeight() : "")
                    + (f.getSourceUri() != null ? " source " + f.getSourceUri() : "")
                    + (f.getThumbnailUri() != null ? " thumbnailUri " + f.getThumbnailUri() : ""));
        }
    }

    /**
     * A data provider request (WHAT 10001..) of a client for the account of that type; the
     * accounts app gives its token. Returns the answers (WHAT 20001..) that came.
     */
    public static List<ResponseModel> dataProvider(int what, String accountType, String tokenType, String accountName)
            throws Exception {
        final List<ResponseModel> answers = new ArrayList<ResponseModel>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                data.setClassLoader(ResponseModel.class.getClassLoader());
                answers.add((ResponseModel) data.getParcelable("responsemodel"));
            }
        });
        RequestModel request = new RequestModel();
        request.accountType = accountType;
        request.authTokenType = tokenType;
        request.accountName = accountName;
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("requestdmodel", request);
        msg.setData(data);
        msg.replyTo = client;
        service().send(msg);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && answers.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            answerSignIn();
            Thread.sleep(10);
        }
        return answers;
    }

    /** The login and password that the user types on the Asus login screen, or null to give up. */
    public static String signInEmail;
    public static String signInPassword;

    /**
     * Plays the user on the accounts app's sign-in when its token helper started one: opens the
     * helper and its login screen as the system would and signs in with signInEmail and
     * signInPassword; with none given, or when the sign-in failed, closes the screen (back).
     */
    private static void answerSignIn() throws Exception {
        Intent started = startedActivity(TokenHelperActivity.class);
        Activity screen = started == null ? null : AccountsStart.loginScreen(started);
        if (screen == null) {
            return;
        }
        String shown = signInEmail == null ? null : AccountsStart.signInOn(screen, signInEmail, signInPassword);
        if (!screen.isFinishing()) {
            System.out.println(shown == null ? "nothing typed" : "shown: " + shown);
            // back on a screen that the helper started finishes it (Robolectric's back only marks it finished)
            screen.finish();
            System.out.println("back");
        } else {
            System.out.println("signed in");
        }
    }

    /** Asks the data provider to run DBAutoTester (11001) and returns the results it shows. */
    public static CharSequence dbAutoTest() throws Exception {
        ShadowDialog.reset();
        Message msg = Message.obtain(null, 11001);
        msg.setData(new Bundle());
        service().send(msg);
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown instanceof AlertDialog) {
                return shadowOf((AlertDialog) shown).getMessage();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The files that the data provider's cache holds for the user, as a client reads them. */
    public static List<String> cached(String user) {
        List<String> rows = new ArrayList<String>();
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DataProviderConstants.ContentUri.FILE_LIST, new String[] {"name", "folder_name", "size"},
                "user_id = ?", new String[] {user}, "name");
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    rows.add(c.getString(1) + "/" + c.getString(0) + " " + c.getLong(2));
                }
            }
            c.close();
        }
        return rows;
    }

    /** A request as the args give it: WHAT TYPE ACCOUNT TOKEN [path=PATH] [arg=ARGUMENT] [NAME...]. */
    public static List<Reply> request(String command) throws Exception {
        String[] w = command.trim().split("\\s+");
        int type = Integer.parseInt(w[1]);
        // for HomeCloud (6) TOKEN is the password, and the AAE token of its sign-in is sent
        // a TOKEN "-" is none: Google Drive (2) then asks Google's sign-in on the device
        MsgObj obj = new MsgObj(new MsgObj.StorageObj(type, w[2], type == 6 ? aaeLogin(w[2], w[3])
                : w[3].equals("-") ? null : account(type, w[3])));
        String path = "";
        List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for (int i = 4; i < w.length; i++) {
            if (w[i].startsWith("path=") || w[i].startsWith("file=")) {
                path = w[i].substring(5);
                // as a listing gives it: the parent up to its last '/', and the name; file= names a file
                boolean folder = w[i].startsWith("path=");
                int slash = path.lastIndexOf('/');
                MsgObj.FileObj dir = path.length() <= 1 || slash < 0
                        ? new MsgObj.FileObj("", path, folder, 0, 0, folder ? "DWR" : "-WR", false)
                        : new MsgObj.FileObj(path.substring(slash + 1), path.substring(0, slash + 1), folder, 0, 0,
                                folder ? "DWR" : "-WR", false);
                dir.setFileId(path);
                obj.setFileObjPath(dir);
            } else if (w[i].startsWith("device=")) {
                obj.getStorageObj().setDeviceId(w[i].substring(7));
            } else if (w[i].startsWith("task=")) {
                // the task that the progress replies name; "last" is the one that the last of them named
                obj.setTaskId(w[i].equals("task=last") ? sLastTaskId : w[i].substring(5));
            } else if (w[i].startsWith("arg=")) {
                obj.setArgument(w[i].substring(4));
            } else if (w[i].equals("retry")) {
                // the client's resend flag, which only its side of the parcel sets
                java.lang.reflect.Field retry = MsgObj.class.getDeclaredField("isRetry");
                retry.setAccessible(true);
                retry.set(obj, true);
            } else {
                // a NAME with a '/' is a full path of its own; NAME#ID names a file whose id is ID,
                // NAME#ID#PARENT one in the folder PARENT
                String[] nameAndId = w[i].split("#", 3);
                int slash = nameAndId[0].lastIndexOf('/');
                MsgObj.FileObj file = new MsgObj.FileObj(nameAndId[0].substring(slash + 1),
                        slash < 0 ? path : nameAndId[0].substring(0, Math.max(slash, 1)), false, 0, 0, "-WR", false);
                file.setFileId(nameAndId[Math.min(1, nameAndId.length - 1)]);
                if (nameAndId.length == 3) {
                    file.setParentId(nameAndId[2]);
                }
                files.add(file);
            }
        }
        if (!files.isEmpty()) {
            obj.setFileObjFiles(files.toArray(new MsgObj.FileObj[0]));
        }
        return send(Integer.parseInt(w[0]), obj);
    }

    @Test
    public void run() throws Exception {
        servers();
        for (String command : System.getProperty("args", "").split(";")) {
            String[] w = command.trim().split("\\s+");
            if (w[0].equals("account") && w.length >= 5) {
                // account TYPE NAME TOKEN_TYPE TOKEN: as the accounts app keeps it (TOKEN_TYPE may hold spaces)
                addAccount(w[1], w[2], join(w, 3, w.length - 1), w[w.length - 1]);
                continue;
            }
            if (w[0].equals("screen")) {
                // screen [cancel|pause|resume NAME]: the transfers screen, and a button pressed on a row
                System.out.println("> " + command.trim());
                transfersScreen(w.length == 3 ? w[1] : null, w.length == 3 ? w[2] : null);
                continue;
            }
            if (w[0].equals("google") && w.length == 2) {
                // google NAME: a Google account on the device that has granted no access yet
                shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
                AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account(w[1], "com.google"), null, null);
                continue;
            }
            if (w[0].equals("consent") && w.length >= 2) {
                // consent yes TOKEN | consent no: the user's answer on Google's consent screen
                consentToken = w[1].equals("yes") && w.length == 3 ? w[2] : null;
                continue;
            }
            if (w[0].equals("signin") && w.length == 3) {
                // signin EMAIL PASSWORD: what the user types on the Asus login screen when one shows
                signInEmail = w[1];
                signInPassword = w[2];
                continue;
            }
            if (w[0].equals("remove") && w.length == 3) {
                // remove TYPE NAME: the user removes the account
                removeAccount(w[1], w[2]);
                continue;
            }
            if (w[0].equals("dbtest")) {
                System.out.println("> dbtest");
                System.out.println(dbAutoTest());
                continue;
            }
            if (w[0].equals("dp") && w.length >= 5) {
                // dp WHAT ACCOUNT_TYPE TOKEN_TYPE ACCOUNT_NAME: a data provider request (TOKEN_TYPE may hold spaces)
                System.out.println("> " + command.trim());
                String name = w[w.length - 1];
                for (ResponseModel answer : dataProvider(Integer.parseInt(w[1]), w[2], join(w, 3, w.length - 1), name)) {
                    System.out.println("answer result " + answer.resultCode + " " + answer.resultText
                            + " errMsg " + answer.ErrMsg);
                    System.out.println("  " + answer);
                }
                for (String row : cached(name)) {
                    System.out.println("  cached " + row);
                }
                continue;
            }
            if (w.length < 4) {
                continue;
            }
            System.out.println("> " + command.trim());
            if (w[w.length - 1].equals("&")) {
                // runs on: its first reply is printed now, the others as they come
                background(command.trim().substring(0, command.trim().length() - 1));
                continue;
            }
            for (Reply reply : request(command)) {
                print(reply);
            }
        }
    }

    private static String join(String[] words, int from, int to) {
        return String.join(" ", java.util.Arrays.asList(words).subList(from, to));
    }

    /** Sends a request whose replies are printed as they come, and returns once the first has. */
    private static void background(String command) throws Exception {
        final boolean[] answered = new boolean[1];
        sClient = client(reply -> {
            print(reply);
            answered[0] = true;
        });
        try {
            request(command);
        } finally {
            sClient = null;
        }
        for (long deadline = System.currentTimeMillis() + 30000; !answered[0] && System.currentTimeMillis() < deadline;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A client that the next request answers to instead of a new one (a request in the background). */
    private static Messenger sClient;

    /**
     * Opens the transfers screen as the notification's intent does, prints each row (name, state,
     * progress, buttons), and when asked presses the button (cancel, pause or resume) of the
     * file's row and prints the rows again.
     */
    private static void transfersScreen(String button, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgressInfoActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<ProgressInfoActivity> screen = Robolectric.buildActivity(ProgressInfoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (android.view.View row : rows(screen.get())) {
            if (button != null && name.equals(((TextView) row.findViewById(R.id.fileNameText)).getText().toString())) {
                row.findViewById(button.equals("cancel") ? R.id.cancel_btn : R.id.pause_or_resume_btn).performClick();
                for (long until = System.currentTimeMillis() + 1000; System.currentTimeMillis() < until;) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                rows(screen.get());
            }
        }
        screen.pause().stop().destroy();
    }

    /** Prints the screen's rows and answers them. */
    private static List<android.view.View> rows(ProgressInfoActivity screen) {
        android.widget.ListView list = screen.findViewById(R.id.progressbarList);
        List<android.view.View> rows = new ArrayList<android.view.View>();
        System.out.println("transfers screen: " + list.getAdapter().getCount() + " rows");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            boolean resume = shadowOf(row.findViewById(R.id.pause_or_resume_btn).getBackground()).getCreatedFromResId()
                    == R.drawable.asus_ep_task_resume;
            System.out.println("  " + ((TextView) row.findViewById(R.id.fileNameText)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.storageTypeText)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.description)).getText() + " | buttons: "
                    + (resume ? "resume" : "pause") + ", cancel");
            rows.add(row);
        }
        return rows;
    }
}
