/*
 * Checks that a MsgObj, with its storage, a file list, a path, the end-page flag and an error
 * code, survives writing to a Parcel and reading back through CREATOR.
 */
package com.teltario.service.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgObjTest {

    @Test
    public void crossesAParcelWithItsFilesAndStorage() {
        MsgObj obj = new MsgObj(new MsgObj.StorageObj(8, "alice", "token1"));
        // A size of 3000000000 is past the int range, so the round trip shows the size keeps a
        // wider type.
        MsgObj.FileObj photo = new MsgObj.FileObj("a.jpg", "/Pictures", false, 3000000000.0, 7L, "-WR", false);
        photo.setImage(new MsgObj.ImageObj(640, 480));
        obj.setFileObjFiles(new MsgObj.FileObj[] {photo});
        obj.setFileObjPath(new MsgObj.FileObj("", "/Pictures", true, 0, 0, "DWR", false));
        obj.setEndPage(true);
        obj.setErrMsg(104);

        Parcel p = Parcel.obtain();
        obj.writeToParcel(p, 0);
        // Rewinding to 0 is needed before reading, or createFromParcel would start at the end of
        // the written data.
        p.setDataPosition(0);
        MsgObj back = MsgObj.CREATOR.createFromParcel(p);

        // The account read back is the third constructor argument, token1, not the name alice.
        assertEquals("token1", back.getStorageObj().getAccount());
        assertEquals(8, back.getStorageObj().getStorageType());
        // The full path joins folder and name with a slash; the path object with an empty name
        // gives the folder alone, without a trailing slash.
        assertEquals("/Pictures/a.jpg", back.getFileObjFiles()[0].getFullPath());
        assertEquals(3000000000.0, back.getFileObjFiles()[0].getFileSize(), 0);
        assertEquals(480, back.getFileObjFiles()[0].getImage().getHeight());
        assertEquals("/Pictures", back.getFileObjPath().getFullPath());
        assertTrue(back.getEndPage());
        assertEquals(104, back.getErrMsg());
    }
}
