/*
 * Tests the Google Drive requests through CloudStorageStart against a per-test drive folder, whose
 * name serves as the token that last puts in place of TOKEN. Files are addressed by id, which
 * hex-encodes a path relative to the drive folder. The first test chains make-folder, rename,
 * copy, listing, thumbnail and quota, each step depending on the previous one. The others check
 * paged media listing, consent for a device account, and the error codes for missing files,
 * duplicates and refused tokens.
 */
package com.teltario.service.cloudstorage.googleDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveServiceTest {
    private File drive;

    /** The drive id of a path: "d" and the hex of its bytes. */
    private static String id(String path) {
        StringBuilder sb = new StringBuilder("d");
        for (byte b : path.getBytes()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Before
    public void setUp() throws Exception {
        CloudStorageStart.servers();
        drive = new File(System.getProperty("drive.dir", ""), "tok" + System.nanoTime());
        new File(drive, "Docs/Old").mkdirs();
        Files.write(new File(drive, "Docs/a.txt").toPath(), "hello".getBytes());
        // A 300 by 200 JPEG gives the thumbnail test a known width to compare against.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(drive, "Docs/Old/p.jpg"));
    }

    /**
     * Replaces every TOKEN with the drive folder's name and returns the final reply.
     */
    private Reply last(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request.replace("TOKEN", drive.getName()));
        return replies.get(replies.size() - 1);
    }

    @Test
    public void folderIsMadeFileRenamedFolderCopiedAndPictureShown() throws Exception {
        assertEquals(1, last("16 2 u TOKEN path=root New").obj.getResultCode());
        assertEquals(1, last("18 2 u TOKEN path=" + id("Docs/a.txt") + " b.txt").obj.getResultCode());
        // Command 14 with arg=0 places Docs inside New; only the destination is checked, and it
        // holds the renamed b.txt and Old/p.jpg.
        assertEquals(1, last("14 2 u TOKEN path=" + id("New") + " arg=0 " + id("Docs")).obj.getResultCode());
        assertTrue(new File(drive, "New/Docs/Old/p.jpg").isFile());
        assertTrue(new File(drive, "New/Docs/b.txt").isFile());

        // New/Docs lists two entries, Old and then b.txt, whose 5 bytes are "hello".
        MsgObj.FileObj[] listed = last("8 2 u TOKEN path=" + id("New/Docs")).obj.getFileObjFiles();
        assertEquals(2, listed.length);
        assertEquals("b.txt", listed[1].getFileName());
        assertEquals(5, (long) listed[1].getFileSize());
        MsgObj.FileObj thumb = last("11 2 u TOKEN path=" + id("Docs/Old/p.jpg")).obj.getFileObjPath();
        // The thumbnail of the 300-wide picture is expected 220 wide.
        assertEquals(220, thumb.getThumbnail().getWidth());
        // After the copy the drive holds b.txt (5 bytes) and p.jpg twice, so the quota used is 2 *
        // (5 + the JPEG's length).
        assertEquals(2 * (5 + new File(drive, "Docs/Old/p.jpg").length()),
                last("19 2 u TOKEN").obj.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void allMediaAreThePicturesThenTheVideosEndingOnce() throws Exception {
        Files.write(new File(drive, "Docs/clip.mp4").toPath(), new byte[10]);
        // Answered in two pages: the first holds p.jpg and is not the end, the second is page 2,
        // holds clip.mp4 and is the end.
        List<Reply> pages = CloudStorageStart.request("24 2 u " + drive.getName() + " arg=104");
        assertEquals(2, pages.size());
        assertFalse(pages.get(0).obj.getEndPage());
        assertEquals("p.jpg", pages.get(0).obj.getFileObjFiles()[0].getFileName());
        assertEquals(2, pages.get(1).obj.getPageNum());
        assertTrue(pages.get(1).obj.getEndPage());
        assertEquals("clip.mp4", pages.get(1).obj.getFileObjFiles()[0].getFileName());
    }

    @Test
    public void deviceAccountWithoutAccessIsAskedAndAnsweredAsTheUserChooses() throws Exception {
        String user = "g" + System.nanoTime();
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        org.robolectric.Shadows.shadowOf(accounts).addAuthenticator("com.google");
        accounts.addAccountExplicitly(new android.accounts.Account(user, "com.google"), null, null);

        // With consentToken null the listing is answered with error 2 and the token flagged
        // invalid.
        CloudStorageStart.consentToken = null;
        MsgObj refused = last("8 2 " + user + " - path=root").obj;
        assertEquals(2, refused.getErrMsg());
        assertTrue(refused.getStorageObj().getIsTokenInvalidate());

        // With a token set, the same request lists the drive, whose first entry is Docs.
        CloudStorageStart.consentToken = drive.getName();
        // the device turns while the consent screen shows: the user is asked once, and the answer taken
        CloudStorageStart.turnBeforeConsent = true;
        try {
            assertEquals("Docs", last("8 2 " + user + " - path=root").obj.getFileObjFiles()[0].getFileName());
        } finally {
            // Reset in finally, so later tests never start with the flag set even if the assertion
            // fails.
            CloudStorageStart.turnBeforeConsent = false;
        }
    }

    @Test
    public void missingFilesDuplicatesAndRefusedTokensAreAnsweredWithTheirError() throws Exception {
        // A missing file gives 201, a folder name already taken gives 5, and the unknown token
        // nobody gives 2 with the token flagged invalid.
        assertEquals(201, last("10 2 u TOKEN path=" + id("Docs/none.txt")).obj.getErrMsg());
        assertEquals(5, last("16 2 u TOKEN path=root Docs").obj.getErrMsg());
        MsgObj refused = last("28 2 u nobody").obj;
        assertEquals(2, refused.getErrMsg());
        assertTrue(refused.getStorageObj().getIsTokenInvalidate());
    }
}
