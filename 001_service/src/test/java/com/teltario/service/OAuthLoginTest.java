/*
 * Runs each OAuth login end to end against the local sign-in server that AccountsStart.host
 * starts. setUp registers one user through the AAE authenticator. Each test then drives a cloud's
 * login with that user's login and a password, and reads the token string that ended in the
 * AccountManager, or that Dropbox's login kept, as JSON.
 */
package com.teltario.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.teltario.service.asuscloud.AAEAuthenticator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest {

    @Before
    public void setUp() throws Exception {
        AccountsStart.host();
        // Registers the user that every test signs in as; secret123 is the password that the
        // success cases type and the refusal cases change.
        new AAEAuthenticator(RuntimeEnvironment.getApplication()).AAERegiste("oauth@example.com", "secret123", "USA");
    }

    @Test
    public void eachCloudSignsInAndStoresItsToken() throws Exception {
        // Only the shape of each token is checked. For example, aucloud's stored JSON must hold an
        // access_token of 32 characters.
        assertEquals(32, new JSONObject(AccountsStart.oauth("aucloud", "oauth@example.com", "secret123"))
                .getString("access_token").length());
        assertEquals(32, new JSONObject(AccountsStart.oauth("yandex", "oauth@example.com", "secret123"))
                .getString("token").length());
        JSONObject onedrive = new JSONObject(AccountsStart.oauth("onedrive", "oauth@example.com", "secret123"));
        assertNotNull(onedrive.getString("ASUS_SKYDRIVER_REFRESH_TOKEN"));
        JSONObject baidu = new JSONObject(AccountsStart.oauth("baidu", "oauth@example.com", "secret123"));
        assertEquals(32, baidu.getString("ASUS_BAIDUPCS_REFRESH_TOKEN").length());
        JSONObject dropbox = new JSONObject(AccountsStart.dropbox("oauth@example.com", "secret123"));
        assertEquals(32, dropbox.getString("ASUS_DROPBOX_TOKEN_KEY").length());
    }

    @Test
    public void refusedSignInAddsNoAccount() throws Exception {
        // With a refused password no account of the type is added, so oauth finds none and returns
        // null.
        assertNull(AccountsStart.oauth("aucloud", "oauth@example.com", "wrong-pass"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(AccountsStart.oauthActivity).getResultCode());
        assertNull(AccountsStart.oauth("yandex", "oauth@example.com", "wrong-pass"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(AccountsStart.oauthActivity).getResultCode());
        assertNull(AccountsStart.dropbox("oauth@example.com", "wrong-pass"));
        // OneDrive's refusal is no network failure: the login closes without a dialog
        assertNull(AccountsStart.oauth("onedrive", "oauth@example.com", "wrong-pass"));
        // oauth resets the dialog record before it opens the login, so this looks at the OneDrive
        // run alone.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
