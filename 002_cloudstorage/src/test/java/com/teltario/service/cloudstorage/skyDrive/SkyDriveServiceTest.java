/*
 * Tests the SkyDrive requests through CloudStorageStart against a per-test folder under live.dir,
 * whose name is the token. Items are addressed as "file." or "folder." followed by their path
 * relative to that folder, with "/" written %2F. One test chains make-folder, rename, move,
 * listing, usage and parent lookup, and the other checks the error codes for refused requests.
 */
package com.teltario.service.cloudstorage.skyDrive;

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

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkyDriveServiceTest {
    private File drive;

    @Before
    public void setUp() throws Exception {
        CloudStorageStart.servers();
        drive = new File(System.getProperty("live.dir"), "tok" + System.nanoTime());
        new File(drive, "Docs").mkdirs();
        // 3000 zero bytes give the size that the listing and the usage must report.
        Files.write(new File(drive, "Docs/a.txt").toPath(), new byte[3000]);
    }

    /**
     * Replaces every TOKEN with the folder's name and returns the final reply.
     */
    private Reply last(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request.replace("TOKEN", drive.getName()));
        return replies.get(replies.size() - 1);
    }

    @Test
    public void folderIsMadeFileRenamedMovedListedAndUsageCounted() throws Exception {
        MsgObj root = last("8 4 u TOKEN path=root").obj;
        assertEquals("Docs", root.getFileObjFiles()[0].getFileName());
        assertEquals(1, last("16 4 u TOKEN path=root New").obj.getResultCode());
        assertEquals(1, last("18 4 u TOKEN path=file.%2FDocs%2Fa.txt b.txt").obj.getResultCode());
        // Command 14 with arg=1 must leave b.txt in New and none in Docs.
        assertEquals(1, last("14 4 u TOKEN path=folder.%2FNew arg=1 file.%2FDocs%2Fb.txt").obj.getResultCode());
        assertFalse(new File(drive, "Docs/b.txt").exists());

        MsgObj.FileObj[] moved = last("8 4 u TOKEN path=folder.%2FNew").obj.getFileObjFiles();
        assertEquals("b.txt", moved[0].getFileName());
        assertEquals(3000, (long) moved[0].getFileSize());
        MsgObj usage = last("19 4 u TOKEN").obj;
        // a.txt, renamed b.txt, is the only file, so the usage is exactly 3000 and the quota must
        // be larger.
        assertEquals(3000, usage.getStorageObj().getStorageQuotaUsed());
        assertTrue(usage.getStorageObj().getStorageQuota() > 3000);

        // a top-level entry's parent is the drive's root, asked by its id
        Files.write(new File(drive, "top.txt").toPath(), new byte[1]);
        // A top-level file's parent is reported by the name SkyDrive.
        assertEquals("SkyDrive", last("10 4 u TOKEN path=file.%2Ftop.txt").obj.getFileObjPath().getParentName());
    }

    @Test
    public void missingFoldersDuplicatesAndUnknownTokensAreRefused() throws Exception {
        // A missing folder gives 201, a folder name already taken gives 105, and an unknown token
        // gives 2.
        assertEquals(201, last("8 4 u TOKEN path=folder.%2FMissing").obj.getErrMsg());
        assertEquals(105, last("16 4 u TOKEN path=root Docs").obj.getErrMsg());
        assertEquals(2, last("8 4 u nobody path=root").obj.getErrMsg());
    }
}
