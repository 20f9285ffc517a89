/*
 * Base fragment whose up-navigation, also run when it is destroyed while visible, makes the host
 * AsusLoginProxy show the startup page.
 */
package com.teltario.service.asuscloud.client;

import android.app.Fragment;

public class AccountFragment extends Fragment{
    public static String TAG = AccountFragment.class.getSimpleName();
    
    @Override
    public void onDestroy() {
        if( isVisible() ) {
            onHomeAsUp();
        }
        super.onDestroy();
    }

    public void onHomeAsUp() {
        AsusLoginProxy proxy = (AsusLoginProxy) getActivity();
        proxy.turnToPage(AsusLoginProxy.ID_STARTUP);
    }
}
