/*
 * Checks the token helper service through its binder interface, as a client app would use it. Each
 * test starts the service under Robolectric, binds it with the helper's action and calls the
 * proxy.
 */
package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenHelperServiceTest {

    private IAsusAccountHelper bind() {
        TokenHelperService service = Robolectric.setupService(TokenHelperService.class);
        IBinder binder = service.onBind(new Intent(
                "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper"));
        // In one process asInterface finds the local Stub, so the calls below run the service's
        // code directly, with no parcelling.
        return IAsusAccountHelper.Stub.asInterface(binder);
    }

    @Test
    public void listsAvailableClouds() throws Exception {
        List<String> clouds = bind().getAvailableCloud();
        assertTrue(clouds.contains("dropbox"));
    }

    @Test
    public void notLoggedInWithoutAccount() throws Exception {
        // This test adds no account of the Asus type, so the helper is expected to report it as
        // not logged in.
        assertFalse(bind().isLogin("com.teltario.account.asusservice"));
    }
}
