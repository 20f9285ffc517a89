/*
 * Runs the Dropbox service through request strings against a folder on disk whose name serves as
 * the account token. setUp fills that folder with a text file under Docs and a 200x100 JPEG. One
 * test makes, renames, copies, searches and shrinks files; the other checks the error codes for a
 * missing path, a name in use and an unknown token.
 */
package com.teltario.service.cloudstorage.dropBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DropBoxServiceTest {
    private File account;

    @Before
    public void setUp() throws Exception {
        CloudStorageStart.servers();
        // A nanoTime suffix gives each test a fresh account folder, so files from an earlier test
        // never turn up in listings or searches.
        account = new File(System.getProperty("dropbox.dir"), "tok" + System.nanoTime());
        new File(account, "Docs").mkdirs();
        Files.write(new File(account, "Docs/a.txt").toPath(), "hello".getBytes());
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(account, "sky.jpg"));
    }

    /**
     * Puts the account folder's name in place of TOKEN and keeps only the last reply, since a
     * request may answer more than once.
     */
    private Reply last(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request.replace("TOKEN", account.getName()));
        return replies.get(replies.size() - 1);
    }

    @Test
    public void filesAreMadeRenamedCopiedSearchedAndShown() throws Exception {
        assertEquals(1, last("16 3 u TOKEN path=/ New").obj.getResultCode());
        assertEquals(1, last("18 3 u TOKEN path=/Docs/a.txt /Docs/b.txt").obj.getResultCode());
        // The copy leaves b.txt in Docs, which is why the search below finds two matches.
        assertEquals(1, last("14 3 u TOKEN path=/New arg=0 /Docs/b.txt").obj.getResultCode());
        assertTrue(new File(account, "New/b.txt").isFile());

        MsgObj.FileObj[] found = last("20 3 u TOKEN path=/ arg=b.txt").obj.getFileObjFiles();
        assertEquals(2, found.length);
        // ICON_64x64 shrinks the 200x100 picture to 64x32, keeping its 2:1 shape rather than
        // filling the square.
        MsgObj.FileObj thumb = last("11 3 u TOKEN path=/sky.jpg arg=ICON_64x64").obj.getFileObjPath();
        assertEquals(64, thumb.getThumbnail().getWidth());
        assertEquals(32, thumb.getThumbnail().getHeight());
    }

    @Test
    public void missingPathsAndUnlinkedTokensAreRefused() throws Exception {
        assertEquals(201, last("8 3 u TOKEN path=/Missing").obj.getErrMsg());
        // Making Docs again fails because the name is already in use, with error 5.
        assertEquals(5, last("16 3 u TOKEN path=/ Docs").obj.getErrMsg());
        // A token with no matching folder gets error 208, unlike the 201 for a missing path in a
        // known account.
        assertEquals(208, last("8 3 u nobody path=/").obj.getErrMsg());
    }
}
