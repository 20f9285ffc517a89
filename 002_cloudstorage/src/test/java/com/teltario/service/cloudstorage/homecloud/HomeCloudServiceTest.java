/*
 * Tests the home-cloud requests through CloudStorageStart. Each user's folders under
 * awsDir/homecloud act as that user's devices, and a .asleep file marks a sleeping device. Most
 * requests share the prefix "6 user secret device=...". The long test follows one connection from
 * wake-up through listing, making a folder, uploading, downloading, searching and closing, each
 * step using ids found by the one before. The others check retries after a broken tunnel and
 * answers to MsgObj requests sent directly without a connection or a device.
 */
package com.teltario.service.cloudstorage.homecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.TunnelAppStandIn;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeCloudServiceTest {

    /**
     * Fails unless the request was answered by exactly one reply.
     */
    private static Reply only(List<Reply> replies) {
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void deviceListNamesTheUsersHomeDevicesAndAnUnknownDeviceIsMissing() throws Exception {
        CloudStorageStart.servers();
        String user = "hc" + System.nanoTime();
        // box1 is the user's only device, and it is expected with state 2.
        new File(CloudStorageStart.awsDir, "homecloud/" + user + "/box1").mkdirs();
        Reply reply = only(CloudStorageStart.request("21 6 " + user + " secret"));
        assertEquals(120, reply.what);
        assertEquals(1, reply.obj.getResultCode());
        assertEquals(1, reply.obj.getStorageObjs().length);
        assertEquals("box1", reply.obj.getStorageObjs()[0].getDeviceId());
        assertEquals(2, reply.obj.getStorageObjs()[0].getState());

        // An unknown device is answered once, with what 104 and error 5.
        Reply unknown = only(CloudStorageStart.request("8 6 " + user + " secret device=nosuch path=/"));
        assertEquals(104, unknown.what);
        assertEquals(5, unknown.obj.getErrMsg());
    }

    private static MsgObj last(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request);
        return replies.get(replies.size() - 1).obj;
    }

    /**
     * Returns the id of the first entry with that name, and throws AssertionError when none
     * matches.
     */
    private static String idOf(MsgObj listing, String name) {
        for (MsgObj.FileObj f : listing.getFileObjFiles()) {
            if (f.getFileName().equals(name)) {
                return f.getFileId();
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void sleepingDeviceIsWokenReachedThroughTheTunnelChangedTransferredAndClosed() throws Exception {
        CloudStorageStart.servers();
        String user = "hc" + System.nanoTime();
        String device = "box" + System.nanoTime();
        File box = new File(CloudStorageStart.awsDir, "homecloud/" + user + "/" + device);
        new File(box, "Photos").mkdirs();
        String on = "6 " + user + " secret device=" + device;
        // the device sleeps with its network card alive, and the first request wakes it
        new File(box, ".asleep").createNewFile();
        // While .asleep exists the device list reports state 4 instead of 2.
        assertEquals(4, last("21 6 " + user + " secret").getStorageObjs()[0].getState());

        // The first request on the device must remove .asleep; top is the id of its MySyncFolder.
        String top = idOf(last("8 " + on + " path=/"), "MySyncFolder");
        assertFalse(new File(box, ".asleep").exists());
        assertEquals("Photos", last("8 " + on + " path=" + top).getFileObjFiles()[0].getFileName());
        assertEquals(1, last("16 " + on + " path=" + top + " New").getResultCode());
        assertTrue(new File(box, "New").isDirectory());
        // Command 25 counts one open connection after those requests.
        assertEquals(1, last("25 6 " + user + " secret").getStorageObj().getConnectedCount());

        // a file goes up to the device and comes back (the transfers need the account signed in)
        CloudStorageStart.addAccount("com.teltario.account.asusservice", user, "t", "secret");
        // The source is written next to the device folder, not inside it, so it never shows in the
        // device's listings.
        File up = new File(box.getParentFile(), "up.bin");
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        java.nio.file.Files.write(up.toPath(), bytes);
        String newId = idOf(last("8 " + on + " path=" + top), "New");
        assertEquals(1, last("12 " + on + " path=" + newId + " " + up.getPath()).getResultCode());
        assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(new File(box, "New/up.bin").toPath()));
        File down = java.nio.file.Files.createTempDirectory("down").toFile();
        String upId = idOf(last("8 " + on + " path=" + newId), "up.bin");
        // Here the download source is written name#fileId#parentId.
        assertEquals(1, last("13 " + on + " path=" + down.getPath() + " up.bin#" + upId + "#" + newId).getResultCode());
        assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(new File(down, "up.bin").toPath()));

        // a search lists the files whose names hold its keyword, and none for a keyword that matches nothing
        new File(box, "Photos/beach.jpg").createNewFile();
        new File(box, "beach.txt").createNewFile();
        // One match lies in Photos and one at the device's top; found sorts the names, so page
        // order does not matter.
        assertEquals(java.util.Arrays.asList("beach.jpg", "beach.txt"), found("20 " + on + " arg={\"keyword\":\"beach\"}"));
        assertEquals(java.util.Collections.emptyList(), found("20 " + on + " arg={\"keyword\":\"zzz\"}"));

        // closing hangs the call up, and the next request opens a new one
        int hangUps = TunnelAppStandIn.hangUps;
        // Command 22 must raise TunnelAppStandIn.hangUps by exactly one and drop the count to
        // zero.
        CloudStorageStart.request("22 " + on);
        assertEquals(hangUps + 1, TunnelAppStandIn.hangUps);
        assertEquals(0, last("25 6 " + user + " secret").getStorageObj().getConnectedCount());
        // The next listing reopens a connection, so the count is one again.
        idOf(last("8 " + on + " path=" + top), "Photos");
        assertEquals(1, last("25 6 " + user + " secret").getStorageObj().getConnectedCount());
    }

    @Test
    public void resentRequestsThatTheBrokenTunnelFailedLetTheNextOnesRun() throws Exception {
        CloudStorageStart.servers();
        String user = "hc" + System.nanoTime();
        String device = "box" + System.nanoTime();
        File box = new File(CloudStorageStart.awsDir, "homecloud/" + user + "/" + device);
        new File(box, "Photos").mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(box, "p.jpg"));
        String on = "6 " + user + " secret device=" + device;
        MsgObj listing = last("8 " + on + " path=" + idOf(last("8 " + on + " path=/"), "MySyncFolder"));

        // a general task and a thumbnail task each fail once, kept for the reconnect
        TunnelAppStandIn.breakCalls();
        assertEquals(6005, last("10 " + on + " path=" + idOf(listing, "Photos") + " retry").getErrMsg());
        assertEquals(1, last("10 " + on + " path=" + idOf(listing, "Photos")).getResultCode());
        TunnelAppStandIn.breakCalls();
        // The same holds for a thumbnail request (11) that names its file with file=.
        assertEquals(6005, last("11 " + on + " file=" + idOf(listing, "p.jpg") + " retry").getErrMsg());
        assertEquals(1, last("11 " + on + " file=" + idOf(listing, "p.jpg")).getResultCode());
    }

    /** The names of the files that all pages of a search answered. */
    private static List<String> found(String search) throws Exception {
        // Every page must carry result 1; names from all pages are gathered and sorted.
        List<String> names = new java.util.ArrayList<String>();
        for (Reply reply : CloudStorageStart.request(search)) {
            assertEquals(1, reply.obj.getResultCode());
            for (MsgObj.FileObj f : reply.obj.getFileObjFiles()) {
                names.add(f.getFileName());
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void connectionCountOfAUserWithoutConnectionsIsZero() throws Exception {
        // With a null token and no connections, the count request is answered once with what 125,
        // result 1 and a count of 0.
        MsgObj count = new MsgObj(new MsgObj.StorageObj(6, "user", null));
        Reply reply = only(CloudStorageStart.send(25, count));
        assertEquals(125, reply.what);
        assertEquals(1, reply.obj.getResultCode());
        assertEquals(0, reply.obj.getStorageObj().getConnectedCount());
    }

    @Test
    public void fileRequestWithoutADeviceIsAnsweredWithError5() throws Exception {
        // A file listing with no device is answered once with what 104, result -1 and error 5.
        MsgObj list = new MsgObj(new MsgObj.StorageObj(6, "user", "token"));
        Reply reply = only(CloudStorageStart.send(8, list));
        assertEquals(104, reply.what);
        assertEquals(-1, reply.obj.getResultCode());
        assertEquals(5, reply.obj.getErrMsg());
    }
}
