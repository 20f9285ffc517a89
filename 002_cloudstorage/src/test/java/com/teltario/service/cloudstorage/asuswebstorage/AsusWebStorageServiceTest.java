package com.teltario.service.cloudstorage.asuswebstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AsusWebStorageServiceTest {
    /**
     * The signed-in user's sync folder on disk under awsDir, where the service's changes can be
     * checked directly.
     */
    private File top;
    /**
     * A JSON text from awsLogin whose "token" field carries the account; the second test swaps
     * only that field to make a wrong token.
     */
    private String token;

    /** The user signs in as the accounts app does; the WebStorage token of that sign-in is the account and selects the space. */
    @Before
    public void setUp() throws Exception {
        // Servers start before the login, which needs them to issue the token.
        CloudStorageStart.servers();
        token = CloudStorageStart.awsLogin("alice@example.com", "secret123");
        top = new File(CloudStorageStart.awsDir, "aws/alice@example.com/MySyncFolder");
        top.mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(top, "sea.jpg"));
    }

    /**
     * Fails the test unless the request yields exactly one reply, so a request that answers twice
     * cannot pass unnoticed.
     */
    private static Reply only(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /**
     * Throws AssertionError rather than returning null, so a missing name fails at the lookup and
     * not at a later request that would get a null id.
     */
    private static String idOf(MsgObj listing, String name) {
        for (MsgObj.FileObj f : listing.getFileObjFiles()) {
            if (f.getFileName().equals(name)) {
                return f.getFileId();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void folderIsMadeFilledRenamedSearchedAndEmptied() throws Exception {
        MsgObj root = only("8 5 alice " + token + " path=/").obj;
        String rootId = root.getFileObjPath().getFileId();
        String sea = idOf(root, "sea.jpg");

        // The reply to making Trip lists the new folder first, and its id is the target of the
        // later copy and rename.
        String trip = only("16 5 alice " + token + " path=" + rootId + " Trip").obj.getFileObjFiles()[0].getFileId();
        // The copy may answer more than once, so only its last reply's result is checked.
        List<Reply> copied = CloudStorageStart.request("14 5 alice " + token + " path=" + trip + " arg=0 " + sea);
        assertEquals(1, copied.get(copied.size() - 1).obj.getResultCode());
        assertEquals(1, only("18 5 alice " + token + " path=" + trip + " Holiday").obj.getResultCode());
        // Holiday/sea.jpg on disk shows the rename moved Trip with its copied photo inside.
        assertTrue(new File(top, "Holiday/sea.jpg").isFile());

        // The search is scoped to the renamed folder, so the root's own sea.jpg is not found; the
        // one hit reports Holiday as its parent.
        MsgObj found = only("20 5 alice " + token + " path=" + trip + " arg={\"keyword\":\"sea\"}").obj;
        assertEquals(1, found.getFileObjFiles().length);
        assertEquals("Holiday", found.getFileObjFiles()[0].getParentName());

        // no size asks format 1, 100 px at most
        MsgObj.FileObj thumb = only("11 5 alice " + token + " path=" + sea).obj.getFileObjPath();
        // With no size asked, the 400 px wide source shrinks to 100 px.
        assertEquals(100, thumb.getThumbnail().getWidth());

        MsgObj.FileObj uri = only("26 5 alice " + token + " " + sea).obj.getFileObjPath();
        // The source URI serves exactly the stored bytes, while the thumbnail URI on the next line
        // still gives the full 400 px width.
        assertArrayEquals(Files.readAllBytes(new File(top, "sea.jpg").toPath()), new URL(uri.getSourceUri()).openStream().readAllBytes());
        assertEquals(400, ImageIO.read(new URL(uri.getThumbnailUri())).getWidth());

        assertEquals(1, only("17 5 alice " + token + " " + sea).obj.getResultCode());
        // After the root's sea.jpg is deleted, Holiday is the only entry left.
        assertEquals(1, only("8 5 alice " + token + " path=/").obj.getFileObjFiles().length);
        // the login's serviceGateway has no port (AWSLogin strips it): the usage goes to the stand-in's with its port
        String gatewayAccount = new JSONObject(token).getString("token");
        // Integer division by 1 MiB, so this holds for any usage from 1 MiB up to just under 2
        // MiB.
        assertEquals(1, only("19 5 alice " + gatewayAccount).obj.getStorageObj().getStorageQuotaUsed() / (1024 * 1024));
    }

    @Test
    public void wrongTokenIsInvalidatedAndOthersSpaceAndNamesInUseRefused() throws Exception {
        // Only the token field is wrong; the reply still has result 1 but sets the invalidate
        // flag.
        MsgObj refused = only("28 5 alice " + token.replace(new JSONObject(token).getString("token"), "wrong")).obj;
        assertEquals(1, refused.getResultCode());
        assertTrue(refused.getStorageObj().getIsTokenInvalidate());

        String rootId = only("8 5 alice " + token + " path=/").obj.getFileObjPath().getFileId();
        // A folder named sea.jpg clashes with the photo already in the root, so it is refused with
        // -1 and error 107.
        MsgObj taken = only("16 5 alice " + token + " path=" + rootId + " sea.jpg").obj;
        assertEquals(-1, taken.getResultCode());
        assertEquals(107, taken.getErrMsg());

        String bob = CloudStorageStart.awsLogin("bob@example.com", "secret456");
        // Bob's valid token cannot list Alice's root id and gets error 103.
        assertEquals(103, only("8 5 bob " + bob + " path=" + rootId).obj.getErrMsg());
    }
}
