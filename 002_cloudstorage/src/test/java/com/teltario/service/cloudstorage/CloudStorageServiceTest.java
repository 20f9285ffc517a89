/*
 * Checks how the cloud storage service answers requests, using the CloudStorageStart harness under
 * Robolectric. One test binds the service and checks that the token helper got bound. The other
 * sends requests that no handler serves and expects exactly one reply each, carrying its reply
 * code and error message.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageServiceTest {

    /**
     * Fails the test unless exactly one reply was collected, so each error case must end the
     * exchange with a single answer.
     */
    private static CloudStorageStart.Reply only(List<CloudStorageStart.Reply> replies) {
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void boundServiceBindsTheTokenHelper() {
        // service() clears mService before binding, so a non-null value proves this bind set it.
        CloudStorageStart.service();
        assertNotNull(AsusAccountHelper.mService);
    }

    @Test
    public void requestsThatNoHandlerServesAreAnsweredWithTheirError() throws Exception {
        // With a null MsgObj, post sends the message without a data bundle.
        CloudStorageStart.Reply noBody = only(CloudStorageStart.send(8, null));
        assertEquals(104, noBody.what);
        assertEquals(ErrMsg.MSGOBJ_IS_NULL, noBody.obj.getErrMsg());

        // Storage type 42 has no handler, so the service answers UNSUPPORT_CLOUD_TYPE.
        MsgObj unknownType = new MsgObj(new MsgObj.StorageObj(42, "a", "t"));
        CloudStorageStart.Reply unsupported = only(CloudStorageStart.send(19, unknownType));
        assertEquals(103, unsupported.what);
        assertEquals(-1, unsupported.obj.getResultCode());
        assertEquals(ErrMsg.UNSUPPORT_CLOUD_TYPE, unsupported.obj.getErrMsg());

        MsgObj discover = new MsgObj(new MsgObj.StorageObj(8, "a", "t"));
        CloudStorageStart.Reply notAvailable = only(CloudStorageStart.send(2, discover));
        assertEquals(1001, notAvailable.what);
        assertEquals(ErrMsg.FUNCTION_NOT_SUPPORT, notAvailable.obj.getErrMsg());
    }
}
