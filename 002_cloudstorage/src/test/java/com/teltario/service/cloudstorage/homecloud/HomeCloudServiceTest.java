package com.teltario.service.cloudstorage.homecloud;

import static org.junit.Assert.assertEquals;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeCloudServiceTest {

    private static Reply only(List<Reply> replies) {
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void deviceListNamesTheUsersHomeDevicesAndAnUnknownDeviceIsMissing() throws Exception {
        CloudStorageStart.servers();
        String user = "hc" + System.nanoTime();
        new File(CloudStorageStart.awsDir, "homecloud/" + user + "/box1").mkdirs();
        Reply reply = only(CloudStorageStart.request("21 6 " + user + " secret"));
        assertEquals(120, reply.what);
        assertEquals(1, reply.obj.getResultCode());
        assertEquals(1, reply.obj.getStorageObjs().length);
        assertEquals("box1", reply.obj.getStorageObjs()[0].getDeviceId());
        assertEquals(2, reply.obj.getStorageObjs()[0].getState());

        Reply unknown = only(CloudStorageStart.request("8 6 " + user + " secret device=nosuch path=/"));
        assertEquals(104, unknown.what);
        assertEquals(5, unknown.obj.getErrMsg());
    }

    @Test
    public void connectionCountOfAUserWithoutConnectionsIsZero() throws Exception {
        MsgObj count = new MsgObj(new MsgObj.StorageObj(6, "user", null));
        Reply reply = only(CloudStorageStart.send(25, count));
        assertEquals(125, reply.what);
        assertEquals(1, reply.obj.getResultCode());
        assertEquals(0, reply.obj.getStorageObj().getConnectedCount());
    }

    @Test
    public void fileRequestWithoutADeviceIsAnsweredWithError5() throws Exception {
        MsgObj list = new MsgObj(new MsgObj.StorageObj(6, "user", "token"));
        Reply reply = only(CloudStorageStart.send(8, list));
        assertEquals(104, reply.what);
        assertEquals(-1, reply.obj.getResultCode());
        assertEquals(5, reply.obj.getErrMsg());
    }
}
