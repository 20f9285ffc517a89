/*
 * Checks that TunnelConnectionMsgObj survives a trip through an Android Parcel: roundTrip writes
 * the object, rewinds the parcel and rebuilds the object with CREATOR.
 */
package com.teltario.service.tunnelconnection.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelConnectionMsgObjTest {

    private static TunnelConnectionMsgObj roundTrip(TunnelConnectionMsgObj obj) {
        Parcel p = Parcel.obtain();
        obj.writeToParcel(p, 0);
        // Writing leaves the position at the end of the data, so without this rewind
        // createFromParcel would read nothing that was written.
        p.setDataPosition(0);
        TunnelConnectionMsgObj back = TunnelConnectionMsgObj.CREATOR.createFromParcel(p);
        p.recycle();
        return back;
    }

    @Test
    public void crossesParcelWithEveryKey() {
        TunnelConnectionMsgObj obj = new TunnelConnectionMsgObj();
        obj.setAccount("user@example.com");
        obj.setDeviceId("dev1");
        obj.setCallId(7);
        obj.setStatusCode(3);
        obj.setbSuccess(true);
        obj.setHttpLocalPort("8080");
        TunnelConnectionMsgObj back = roundTrip(obj);
        assertEquals("user@example.com", back.getAccount());
        assertEquals("dev1", back.getDeviceId());
        assertEquals(7, back.getCallId());
        assertEquals(3, back.getStatusCode());
        assertTrue(back.isbSuccess());
        assertEquals("8080", back.getHttpLocalPort());
        // A token that was never set comes back null, unlike the account in the next test.
        assertNull(back.getToken());
    }

    @Test
    public void nullAccountReadsBackEmpty() {
        // An account that was never set is written so that it reads back as the empty string, not
        // null.
        assertEquals("", roundTrip(new TunnelConnectionMsgObj()).getAccount());
    }
}
