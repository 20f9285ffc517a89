package com.teltario.service.cloudstorage.auCloud;

import static org.junit.Assert.assertEquals;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AuCloudServiceTest {

    @Before
    public void setUp() throws Exception {
        CloudStorageStart.servers();
        File media = new File(CloudStorageStart.auCloudDir, "media");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "sea.jpg"));
    }

    private static Reply only(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void albumIsMadeFilledListedAndItsPhotoShown() throws Exception {
        // Making an album answers with message 111, and its first listed file carries the album id
        // used below.
        Reply created = only("16 8 alice token1 Trip");
        assertEquals(111, created.what);
        String album = created.obj.getFileObjFiles()[0].getFileId();

        // The photo is added by file name, not by an id.
        assertEquals(1, only("14 8 alice token1 path=" + album + " sea.jpg").obj.getResultCode());
        MsgObj.FileObj[] listed = only("8 8 alice token1 path=" + album).obj.getFileObjFiles();
        assertEquals("sea.jpg", listed[0].getFileName());

        // The small size maps 400x300 to 96x72, keeping the 4:3 shape.
        MsgObj.FileObj thumb = only("11 8 alice token1 path=sea.jpg arg=small").obj.getFileObjPath();
        assertEquals(96, thumb.getThumbnail().getWidth());
        assertEquals(72, thumb.getThumbnail().getHeight());

        // Usage is summed from the media folder's regular files, skipping directories, so the
        // service must report exactly the bytes stored there.
        long used = 0;
        for (File m : new File(CloudStorageStart.auCloudDir, "media").listFiles()) {
            used += m.isFile() ? m.length() : 0;
        }
        assertEquals(used, only("19 8 alice token1").obj.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void missingMediaAndWrongTokenAreRefused() throws Exception {
        // Both refusals give -1 with error 5, so the error code alone does not tell a missing file
        // from a bad token.
        MsgObj missing = only("10 8 alice token1 path=none.jpg").obj;
        assertEquals(-1, missing.getResultCode());
        assertEquals(5, missing.getErrMsg());

        MsgObj refused = only("29 8 alice wrong").obj;
        assertEquals(-1, refused.getResultCode());
        assertEquals(5, refused.getErrMsg());
    }
}
