/*
 * Runs the cloud storage service under Robolectric against a local folder that stands for a Yandex
 * Disk account. setUp starts the servers and makes a fresh account folder holding Docs/a.txt. Each
 * test sends text requests through CloudStorageStart.request, with TOKEN replaced by that folder's
 * name, and then checks the replies and the files on disk.
 */
package com.teltario.service.cloudstorage.yandex;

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
public class YandexDiskServiceTest {
    private File disk;

    @Before
    public void setUp() throws Exception {
        CloudStorageStart.servers();
        // The nanoTime suffix gives each test its own account folder, so files made by one test
        // never show up in another; the folder's name is the token the requests carry.
        disk = new File(System.getProperty("yandex.disk.dir"), "tok" + System.nanoTime());
        new File(disk, "Docs").mkdirs();
        Files.write(new File(disk, "Docs/a.txt").toPath(), "hello".getBytes());
    }

    private Reply last(String request) throws Exception {
        List<Reply> replies = CloudStorageStart.request(request.replace("TOKEN", disk.getName()));
        // A request can answer with several replies, and only the last one is checked.
        return replies.get(replies.size() - 1);
    }

    @Test
    public void folderIsMadeFileRenamedCopiedListedAndDeleted() throws Exception {
        assertEquals(1, last("16 9 u TOKEN path=/ New").obj.getResultCode());
        assertEquals(1, last("18 9 u TOKEN path=/Docs/a.txt b.txt").obj.getResultCode());
        assertEquals(1, last("14 9 u TOKEN path=/New arg=0 /Docs/b.txt").obj.getResultCode());

        MsgObj.FileObj[] listed = last("8 9 u TOKEN path=/New").obj.getFileObjFiles();
        assertEquals(1, listed.length);
        assertEquals("/New/b.txt", listed[0].getFullPath());
        // The size is 5 because "hello", the text written in setUp, is 5 bytes long.
        assertEquals(5, (long) listed[0].getFileSize());
        // 10 bytes are used: the renamed Docs/b.txt and its copy /New/b.txt, 5 bytes each.
        assertEquals(10, last("19 9 u TOKEN").obj.getStorageObj().getStorageQuotaUsed());

        assertEquals(1, last("17 9 u TOKEN path=/ /New").obj.getResultCode());
        assertFalse(new File(disk, "New").exists());
        // Deleting the copy's folder leaves the source file of the copy in place.
        assertTrue(new File(disk, "Docs/b.txt").isFile());
    }

    @Test
    public void missingPathsDuplicatesAndWrongTokensAreRefused() throws Exception {
        assertEquals(201, last("8 9 u TOKEN path=/Missing").obj.getErrMsg());
        assertEquals(105, last("16 9 u TOKEN path=/ Docs").obj.getErrMsg());
        assertEquals(2, last("8 9 u nobody path=/").obj.getErrMsg());
    }
}
