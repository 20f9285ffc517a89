/*
 * Robolectric tests of the accounts app's ASUS sign-in flows, checked through AccountManager:
 * registering, handing out tokens, the sign-in activity that the token helper starts when no
 * account exists, a refused password, a repeated registration, and integrate. AccountsStart drives
 * each flow, and AAEAuthenticator creates users without adding an account. Each test counts the
 * accounts of TYPE and reads their tokens with peekAuthToken, so the assertions depend on the
 * order in which registration and sign-in calls are made.
 */
package com.teltario.service.asuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountsStart;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.client.AESEncryptor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AsusLoginTest {
    /**
     * The account type under which every test counts the added ASUS accounts.
     */
    private static final String TYPE = "com.teltario.account.asusservice";

    @Before
    public void setUp() throws Exception {
        // Runs before each test.
        AccountsStart.host();
    }

    @Test
    public void registerSignsInAndTokenHelperHandsOnTheToken() throws Exception {
        // A single call both registers the user and signs in, so exactly one account of TYPE must
        // exist afterwards.
        AccountsStart.register("carol@example.com", "secret123");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account[] accounts = am.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("carol@example.com", accounts[0].name);
        String aae = am.peekAuthToken(accounts[0], "com.teltario.asusservice.aae");
        // The aae token is text joined by "@@"; the test requires at least nine fields.
        assertTrue(aae.split("@@").length >= 9);
        String aws = am.peekAuthToken(accounts[0], "com.teltario.asusservice.aws");
        // The aws token is a JSON object whose "token" holds 32 characters and whose "password"
        // holds the sealed password.
        assertEquals(32, new JSONObject(aws).getString("token").length());
        // the token's password reads back here, and sealing it again gives other text
        String sealed = new JSONObject(aws).getString("password");
        AESEncryptor encryptor = new AESEncryptor(RuntimeEnvironment.getApplication());
        assertEquals("secret123", encryptor.decryption(sealed));
        assertNotEquals(sealed, encryptor.encryption("secret123"));

        // Asking the token helper for an account that already exists returns the stored aae token
        // under KEY_AUTHTOKEN.
        Map<?, ?> answer = AccountsStart.token("carol@example.com", "com.teltario.asusservice.aae");
        assertEquals(aae, answer.get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void tokenHelperSignsInAnAccountThatIsNotThere() throws Exception {
        // This only creates the user with the authenticator; no account is added, so the token
        // lookups that follow find nothing.
        new AAEAuthenticator(RuntimeEnvironment.getApplication()).AAERegiste("gus@example.com", "secret123", "USA");
        // A null answer means the helper started the sign-in activity that getNextStartedActivity
        // picks up next.
        assertNull(AccountsStart.token("gus@example.com", "com.teltario.asusservice.aws"));
        Map<?, ?> cancelled = AccountsStart.signIn(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity(), "gus@example.com", "wrong-pass");
        // With a wrong password the sign-in answers with the cancel result and adds no account.
        assertEquals(TokenUtils.TOKEN_ACTION_RESULT_CANCEL, cancelled.get(TokenUtils.KEY_TOKEN_ACTION_RESULT));
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals(0, am.getAccountsByType(TYPE).length);

        assertNull(AccountsStart.token("gus@example.com", "com.teltario.asusservice.aae"));
        // The second lookup starts a new sign-in activity, and the right password adds the account
        // and returns its name together with the aae token that was stored.
        Map<?, ?> signedIn = AccountsStart.signIn(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity(), "gus@example.com", "secret123");
        Account account = am.getAccountsByType(TYPE)[0];
        assertEquals("gus@example.com", signedIn.get(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(am.peekAuthToken(account, "com.teltario.asusservice.aae"), signedIn.get(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void wrongPasswordShowsSignInFailed() throws Exception {
        AAEAuthenticator authenticator = new AAEAuthenticator(RuntimeEnvironment.getApplication());
        // RegistResult 1 means the first registration was accepted.
        assertEquals(1, authenticator.AAERegiste("dave@example.com", "secret123", "USA").getInt("RegistResult"));
        String shown = AccountsStart.login("dave@example.com", "wrong-pass");
        // login returns the text that is shown, which must be the signin_failed string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signin_failed), shown);
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE).length);
    }

    @Test
    public void unknownUserAndSecondRegistrationAreRefused() throws Exception {
        AAEAuthenticator authenticator = new AAEAuthenticator(RuntimeEnvironment.getApplication());
        // An unregistered user gets errorCode 5.
        assertEquals(5, authenticator.AAEAuthentication("erin@example.com", "secret123", 0).getInt("errorCode"));
        assertEquals(1, authenticator.AAERegiste("erin@example.com", "secret123", "USA").getInt("RegistResult"));
        Bundle again = authenticator.AAERegiste("erin@example.com", "secret123", "USA");
        // Registering the same user again gives RegistResult 2, along with a RegistReturn message.
        assertEquals(2, again.getInt("RegistResult"));
        assertNotNull(again.getString("RegistReturn"));
        // The password differs in case and has a trailing space, yet the test expects errorCode 0.
        Bundle login = authenticator.AAEAuthentication("erin@example.com", "SECRET123 ", 0);
        assertEquals(0, login.getInt("errorCode"));
    }

    @Test
    public void integrateRemovesTheAsusAccountAndStartsSignIn() throws Exception {
        AccountsStart.register("fay@example.com", "secret123");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // A wrong password makes integrate return null and keeps the existing account.
        assertNull(AccountsStart.integrate("fay@example.com", "wrong-pass"));
        assertEquals(1, am.getAccountsByType(TYPE).length);

        // The right password removes the ASUS account and returns an intent with the addasus
        // action and KEY_EVENT "sign_in".
        Intent next = AccountsStart.integrate("fay@example.com", "secret123");
        assertEquals("com.teltario.accounts.addasus", next.getAction());
        assertEquals("sign_in", next.getStringExtra("KEY_EVENT"));
        assertEquals(0, am.getAccountsByType(TYPE).length);
    }
}
