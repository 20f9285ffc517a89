package com.teltario.service;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.DropboxAuthenticator.DbxLoginActivity;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.stubs.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

/**
 * Start of the accounts app, with Robolectric as the host: it does the system's part (the
 * authenticator types of the manifest, starting activities and binding services) and prints what
 * ended in the AccountManager. Commands come in the system property args, separated by ';':
 *   register EMAIL PASSWORD | login EMAIL PASSWORD | token EMAIL TOKEN_TYPE [PASSWORD] | clouds
 *   | oauth aucloud|baidu|onedrive|yandex USER PASSWORD | dropbox USER PASSWORD
 *   | integrate USER PASSWORD
 * When token's account is not there, the host opens the sign-in that the helper starts (the
 * system's part of it stands in ShadowTokenAccountManager) and signs in there with EMAIL and PASSWORD.
 * An oauth command opens that cloud's login activity and plays the browser on its sign-in page:
 * it asks the page with the typed login and password and hands the redirect to the page's
 * WebViewClient (OneDrive's sign-in takes them from the settings live.login and live.password).
 * The sign-in servers are SignInServer from stubs/, on 127.0.0.1, over the folder signin.dir
 * (a new temporary folder when it is not set).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsStart {
    static final String ASUS_TYPE = "com.teltario.account.asusservice";
    private static final String[] AUTHENTICATOR_TYPES = {ASUS_TYPE, "com.teltario.account.aucloud",
        "com.teltario.account.baidupcs", "com.teltario.account.skydriver", "com.teltario.account.ydcloud"};

    private static SignInServer server;

    /** Starts the sign-in server once and points the settings at it; registers the authenticators. */
    public static void host() throws Exception {
        if (server == null) {
            String dir = System.getProperty("signin.dir");
            server = new SignInServer(0, dir != null ? new File(dir)
                    : Files.createTempDirectory("signin").toFile());
            for (String key : new String[] {"teltario.aae.url", "teltario.account.url", "yostore.aws.url",
                    "teltario.yandex.oauth.url", "teltario.baidu.api.url", "live.oauth.url"}) {
                System.setProperty(key, server.url());
            }
            System.setProperty("teltario.aucloud.oauth.url", server.url() + "/cca");
            System.setProperty("teltario.baidu.oauth.url", server.url() + "/oauth/2.0");
            System.setProperty("teltario.integrate.url", server.url() + "/account_integrate.aspx");
        }
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        for (String type : AUTHENTICATOR_TYPES) {
            shadowOf(am).addAuthenticator(type);
        }
    }

    /**
     * Runs the main looper until the activity finishes or its error text shows; returns that
     * error, or the toast shown on finishing, or null.
     */
    private static String waitFor(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.isFinishing()) {
                return ShadowToast.getTextOfLatestToast();
            }
            View loading = activity.findViewById(R.id.loading);
            TextView error = activity.findViewById(R.id.error_message);
            if (loading != null && loading.getVisibility() != View.VISIBLE && error != null
                    && error.getText().length() > 0) {
                return error.getText().toString();
            }
            Thread.sleep(20);
        }
        return "timed out";
    }

    private static Activity open(String event) {
        ShadowToast.reset();
        Intent intent = new Intent("com.teltario.accounts.addasus");
        intent.putExtra("authTokenLabelKey", "com.teltario.asusservice.aws");
        if (event != null) {
            intent.putExtra("KEY_EVENT", event);
        }
        return Robolectric.buildActivity(ASUSAccountLoginActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen; returns the error shown, or null when the account was added. */
    public static String login(String email, String password) throws Exception {
        return signInOn(open(null), email, password);
    }

    /** Types the login and password on a login screen and presses sign-in; returns what waitFor does. */
    public static String signInOn(Activity screen, String email, String password) throws InterruptedException {
        type(screen, R.id.login_id_edit, email);
        type(screen, R.id.login_password_edit, password);
        screen.findViewById(R.id.sign_in).performClick();
        return waitFor(screen);
    }

    /** Registers on the register screen, which then logs in; returns the error shown, or null. */
    public static String register(String email, String password) throws Exception {
        Activity activity = open("sign_up");
        type(activity, R.id.registe_id_edit, email);
        type(activity, R.id.registe_password_edit, password);
        type(activity, R.id.confirm_password_edit, password);
        ((CheckBox) activity.findViewById(R.id.article_asus_aws)).setChecked(true);
        activity.findViewById(R.id.sign_up).performClick();
        return waitFor(activity);
    }

    /** What the client's callback of the last token request received. */
    private static Map<?, ?> answer;

    /** Asks the bound TokenHelperService for a token, as another app would. */
    public static Map<?, ?> token(String email, String tokenType) throws Exception {
        IAsusAccountHelper helper = IAsusAccountHelper.Stub.asInterface(
                Robolectric.setupService(TokenHelperService.class).onBind(
                        new Intent("com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper")));
        answer = null;
        helper.getAuthTokenByName(email, ASUS_TYPE, tokenType, new IAsusAccountCallback.Stub() {
            @Override
            public void onTokenResult(Map values) {
                answer = values;
            }
        });
        // an account that is not there is signed in first: the helper starts a sign-in
        waitForAnswer(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return answer;
    }

    /** Runs the main looper until the client's callback has an answer or the condition holds. */
    private static void waitForAnswer(java.util.function.BooleanSupplier orUntil) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (answer == null && !orUntil.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Opens the activity that the helper started, as the system would; on the login screen that it
     * starts, signs in as login does and prints what reached the client, or the error shown; then
     * presses back on the screen and prints what reached the client then. Returns that.
     */
    public static Map<?, ?> signIn(Intent started, String email, String password) throws Exception {
        Activity screen = loginScreen(started);
        if (screen == null) {
            System.out.println("no login screen; reached the client: " + answer);
            return answer;
        }
        String error = signInOn(screen, email, password);
        waitForAnswer(() -> !screen.isFinishing());
        System.out.println(answer != null ? "reached the client: " + answer : "shown: " + error);
        if (!screen.isFinishing()) {
            // back on a screen that the helper started finishes it (Robolectric's back only marks it finished)
            screen.finish();
            waitForAnswer(() -> false);
            System.out.println("back; reached the client: " + answer);
        }
        return answer;
    }

    /**
     * Opens TokenHelperActivity as the system would for the intent that the helper started, and
     * the login screen that it starts in turn; prints the screen's name and returns it, or null.
     */
    public static Activity loginScreen(Intent started) throws Exception {
        Activity helper = Robolectric.buildActivity(TokenHelperActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(helper).getNextStartedActivity();
        if (shown == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                shown.getComponent().getClassName()), shown).setup().get();
        System.out.println("login screen " + screen.getClass().getSimpleName());
        return screen;
    }

    /** The login activity, account type and token type of each OAuth cloud. */
    private static final Object[][] OAUTH = {
        {"aucloud", com.teltario.service.AuCloud.AucAuthenticatorActivity.class,
            "com.teltario.account.aucloud", "com.teltario.service.authentication.auc"},
        {"baidu", com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity.class,
            "com.teltario.account.baidupcs", "com.teltario.service.authentication.bd"},
        {"onedrive", com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity.class,
            "com.teltario.account.skydriver", "com.teltario.service.authentication.sd"},
        {"yandex", com.teltario.service.yandex.YandexAuthenticatorActivity.class,
            "com.teltario.account.ydcloud", "com.teltario.service.authentication.yd"},
    };

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the browser on the sign-in page that the dialog's WebView loaded: asks it with the
     * typed login and password and hands where it leads to the page's WebViewClient. Returns
     * whether the page led on.
     */
    private static boolean browse(Dialog dialog, String user, String password) throws Exception {
        WebView web = dialog == null ? null : findWebView(dialog.getWindow().getDecorView());
        if (web == null) {
            return false;
        }
        String page = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection conn = (HttpURLConnection) new URL(page + (page.contains("?") ? "&" : "?") + "login="
                + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
        conn.setInstanceFollowRedirects(false);
        String redirect = conn.getHeaderField("Location");
        WebViewClient client = shadowOf(web).getWebViewClient();
        String shown = redirect != null ? redirect : page;
        if (!client.shouldOverrideUrlLoading(web, shown)) {
            client.onPageStarted(web, shown, null);
            client.onPageFinished(web, shown);
        }
        return redirect != null;
    }

    private static void installDropboxApp(Application app) throws Exception {
        java.lang.reflect.Field certs = DbxLoginActivity.class.getDeclaredField("DROPBOX_APP_SIGNATURES");
        certs.setAccessible(true);
        PackageInfo dropboxApp = new PackageInfo();
        dropboxApp.packageName = "com.dropbox.android";
        dropboxApp.signatures = new Signature[] {new Signature(((String[]) certs.get(null))[0])};
        shadowOf(app.getPackageManager()).installPackage(dropboxApp);
        ResolveInfo auth = new ResolveInfo();
        auth.activityInfo = new ActivityInfo();
        auth.activityInfo.packageName = "com.dropbox.android";
        auth.activityInfo.name = "com.dropbox.android.AuthActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DbxLoginActivity.ACTION_AUTHENTICATE_V2).setPackage("com.dropbox.android"), auth);
    }

    /**
     * Dropbox login: DbxLoginActivity hands the sign-in to the Dropbox app. The host installs a
     * stand-in of that app, signed with the certificate that the activity expects, which signs
     * the typed user in on the stand-in's sign-in page and answers with the token, as the app
     * does. Returns the token that the activity kept, or null.
     */
    public static String dropbox(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            app.getPackageManager().getPackageInfo("com.dropbox.android", 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            installDropboxApp(app);
        }
        ActivityController<DbxLoginActivity> login = Robolectric.buildActivity(DbxLoginActivity.class,
                new Intent().putExtra("key_callback_id", 0)).setup();
        Intent asked = shadowOf(login.get()).getNextStartedActivity();
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url()
                + "/dropbox/authorize?response_type=token&redirect_uri=db-app%3A%2F%2Fauth&login="
                + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
        conn.setInstanceFollowRedirects(false);
        android.net.Uri answer = android.net.Uri.parse(conn.getHeaderField("Location").replace('#', '?'));
        Intent back = new Intent();
        if (answer.getQueryParameter("access_token") != null) {
            AccountManager.get(app).addAccountExplicitly(new Account(user, DbxLoginActivity.accountType), null, null);
            back.putExtra(DbxLoginActivity.EXTRA_ACCESS_TOKEN, answer.getQueryParameter("access_token"))
                    .putExtra(DbxLoginActivity.EXTRA_ACCESS_SECRET, answer.getQueryParameter("refresh_token"))
                    .putExtra(DbxLoginActivity.EXTRA_UID, String.valueOf(Math.abs(user.hashCode())))
                    .putExtra(DbxLoginActivity.EXTRA_AUTH_STATE, asked.getStringExtra(DbxLoginActivity.EXTRA_AUTH_STATE));
        }
        login.newIntent(back);
        return app.getSharedPreferences("MyPrefsFile", 0).getString(DbxLoginActivity.TOKEN_SETTING_PROVIDER_KEY, null);
    }

    /**
     * Runs account integrate: says yes, signs in on the integrate page, confirms the removal of the
     * Asus accounts; a page that does not lead on is cancelled. Returns the intent that the
     * activity started next, or null.
     */
    public static Intent integrate(String user, String password) throws Exception {
        ShadowDialog.reset();
        Activity activity = Robolectric.buildActivity(com.teltario.service.asuscloud.AccountIntegrateActivity.class)
                .setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog page = ShadowDialog.getLatestDialog();
        if (browse(page, user, password)) {
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            page.cancel();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
    }

    /** The login activity of the last oauth call. */
    static Activity oauthActivity;

    /**
     * Signs in to an OAuth cloud through its login activity; returns the token that ended in the
     * AccountManager, or null.
     */
    @SuppressWarnings("unchecked")
    public static String oauth(String kind, String user, String password) throws Exception {
        Object[] cloud = null;
        for (Object[] c : OAUTH) {
            if (c[0].equals(kind)) {
                cloud = c;
            }
        }
        System.setProperty("live.login", user);
        System.setProperty("live.password", password);
        ShadowDialog.reset();
        ShadowToast.reset();
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cloud[1]).setup().get();
        oauthActivity = activity;
        shadowOf(Looper.getMainLooper()).idle();
        if (kind.equals("baidu") && ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            // Baidu asks first whether to sign in
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        browse(ShadowDialog.getLatestDialog(), user, password);
        long deadline = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown.isShowing() && shown instanceof AlertDialog) {
            System.out.println("dialog showing: " + shadowOf((AlertDialog) shown).getTitle() + ": "
                    + shadowOf((AlertDialog) shown).getMessage());
        }
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        for (Account a : am.getAccountsByType((String) cloud[2])) {
            return am.peekAuthToken(a, (String) cloud[3]);
        }
        return null;
    }

    static void printAccounts() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        for (Account a : am.getAccountsByType(ASUS_TYPE)) {
            System.out.println("account " + a.name + " (" + a.type + ")");
            for (String t : new String[] {"com.teltario.asusservice.aae", "com.teltario.asusservice.aws"}) {
                System.out.println("  " + t + " = " + am.peekAuthToken(a, t));
            }
        }
    }

    @Test
    public void run() throws Exception {
        host();
        for (String command : System.getProperty("args", "clouds").split(";")) {
            String[] w = command.trim().split("\\s+");
            System.out.println("> " + command.trim());
            if (w[0].equals("login") || w[0].equals("register")) {
                String error = w[0].equals("login") ? login(w[1], w[2]) : register(w[1], w[2]);
                System.out.println(error == null ? "finished" : "shown: " + error);
                printAccounts();
            } else if (w[0].equals("token")) {
                token(w[1], w[2]);
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println(answer != null || started == null ? answer : "started " + started.getComponent().getClassName()
                        + " action " + started.getAction() + " command " + started.getStringExtra(TokenUtils.KEY_TOKEN_ACTION_COMMAND));
                if (answer == null && started != null
                        && started.getComponent().getClassName().equals(TokenHelperActivity.class.getName())) {
                    signIn(started, w[1], w.length > 3 ? w[3] : "");
                    printAccounts();
                }
            } else if (w[0].equals("oauth")) {
                String token = oauth(w[1], w[2], w[3]);
                System.out.println(token == null ? "no account added" : "account added, token " + token);
                String toast = ShadowToast.getTextOfLatestToast();
                if (toast != null) {
                    System.out.println("shown: " + toast);
                }
            } else if (w[0].equals("dropbox")) {
                String token = dropbox(w[1], w[2]);
                System.out.println(token == null ? "no token kept" : "token kept: " + token);
            } else if (w[0].equals("integrate")) {
                Intent next = integrate(w[1], w[2]);
                System.out.println(next == null ? "not integrated" : "integrated, next: " + next.getAction()
                        + " " + next.getStringExtra("KEY_EVENT"));
                printAccounts();
            } else if (w[0].equals("clouds")) {
                System.out.println(IAsusAccountHelper.Stub.asInterface(Robolectric
                        .setupService(TokenHelperService.class).onBind(new Intent())).getAvailableCloud());
            }
        }
    }
}
