/*
 * Drives the transfer manager end to end through CloudStorageStart. Each test sets up a storage
 * folder or token that the backing servers read, then sends text requests: command number, storage
 * type, user, token, a path= target, then the sources. It inspects the replies in order, and the
 * last one carries the final result. Steps depend on each other: a listing supplies the folder id
 * an upload targets, and a failed upload leaves a task that the unfinished query, the transfers
 * screen and account removal then act on. The last test sends through its own Messenger and pumps
 * the main looper with await.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.CloudStorageStart.Reply;
import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Uploads (12), downloads (13), cancel (15) and the unfinished tasks (30) through the bound service. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadAndUploadManagerTest {
    /**
     * A fresh temporary directory per test holds the local sources and download targets, so tests
     * never see each other's files.
     */
    private File local;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's requests reach servers that are up.
        CloudStorageStart.servers();
        local = Files.createTempDirectory("local").toFile();
    }

    /**
     * Seeding Random with the size makes the content fixed per size: localFile("a.bin", 300000)
     * always writes the same 300000 bytes, so comparing bytes after a round trip checks the
     * transfer and not chance.
     */
    private File localFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File f = new File(local, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Returns the final reply of a request; an empty list throws IndexOutOfBoundsException, so
     * every request passed here must be answered at least once.
     */
    private static Reply last(List<Reply> replies) {
        return replies.get(replies.size() - 1);
    }

    /**
     * Counts replies whose result code is UPDATE_COPY_PROGRESS, whatever their what value; the
     * tests need at least one, or at least two for the multi-part Dropbox upload.
     */
    private static int progressReplies(List<Reply> replies) {
        int n = 0;
        for (Reply reply : replies) {
            n += reply.obj.getResultCode() == HandlerCommand.ResultCode.UPDATE_COPY_PROGRESS ? 1 : 0;
        }
        return n;
    }

    /** A new WebStorage user signed in, with the token USERtok. */
    private static String awsUser() throws Exception {
        // The nanoTime suffix gives each test its own user, so folders and token entries left by
        // earlier tests never collide.
        String user = "w" + System.nanoTime();
        new File(CloudStorageStart.awsDir, "aws/" + user + "/MySyncFolder").mkdirs();
        // Appends rather than overwrites, so users signed in by earlier tests keep their entries;
        // the leading newline keeps this key user+"tok" with value user on its own line even if
        // the file lacked a final newline.
        Files.write(new File(CloudStorageStart.awsDir, "tokens.properties").toPath(),
                ("\n" + user + "tok=" + user + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND);
        // Signs the user in on the device with token user+"tok", the key just written to
        // tokens.properties.
        CloudStorageStart.addAccount("com.teltario.account.asusservice", user, "t", user + "tok");
        return user;
    }

    /** The task ids and file names that the unfinished-task query answers. */
    private static List<String> unfinished(String request) throws Exception {
        List<String> found = new ArrayList<String>();
        // Only the last reply of the query is read; a null task array leaves the list empty.
        MsgObj.UnFinishTaskObj[] tasks = last(CloudStorageStart.request(request)).obj.getUnFinishTasks();
        // Ids and names are interleaved, so a name's index minus one is its task id, as
        // failedUploadIsResumedFromTheTransfersScreen relies on.
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            found.add(tasks[i].getTaskId());
            found.add(tasks[i].getFileName());
        }
        return found;
    }

    /** Runs the main looper until a reply of that what and result code comes. */
    private static void await(List<Reply> replies, int what, int resultCode) throws Exception {
        // Gives up after 30 seconds with an AssertionError naming the awaited what and result
        // code.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Scans a copy, so a reply appended while scanning cannot break the iteration.
            for (Reply reply : new ArrayList<Reply>(replies)) {
                if (reply.what == what && reply.obj.getResultCode() == resultCode) {
                    return;
                }
            }
            // Idling delivers the messages queued on the main looper, including replies to the
            // client Messenger; without it the waiting test thread would never see them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what + " with result " + resultCode);
    }

    @Test
    public void fileGoesUpToYandexAndComesBackWithProgress() throws Exception {
        // A per-test folder under the yandex.disk.dir property, named like a token, serves as the
        // account's disk; its Docs folder is the upload target.
        File disk = new File(System.getProperty("yandex.disk.dir"), "tok" + System.nanoTime());
        new File(disk, "Docs").mkdirs();
        CloudStorageStart.addAccount("com.teltario.account.ydcloud", "u", "t", disk.getName());
        File up = localFile("a.bin", 300000);

        // Command 12 with target path=/Docs and the local file as the last argument; progress
        // replies precede the final one.
        List<Reply> uploaded = CloudStorageStart.request("12 9 u " + disk.getName() + " path=/Docs " + up.getPath());
        // The final reply of the upload has what 108 and result code 1.
        assertEquals(108, last(uploaded).what);
        assertEquals(1, last(uploaded).obj.getResultCode());
        assertTrue(progressReplies(uploaded) > 0);
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(disk, "Docs/a.bin").toPath()));

        File down = new File(local, "down");
        down.mkdir();
        // For a download (13), path= names the local destination folder and the last argument is
        // the remote file, which lands under its own name.
        List<Reply> downloaded = CloudStorageStart.request("13 9 u " + disk.getName() + " path=" + down.getPath() + " /Docs/a.bin");
        assertEquals(109, last(downloaded).what);
        assertEquals(1, last(downloaded).obj.getResultCode());
        assertTrue(progressReplies(downloaded) > 0);
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(down, "a.bin").toPath()));
    }

    @Test
    public void dropboxFileOfSeveralChunksArrivesWhole() throws Exception {
        File account = new File(System.getProperty("dropbox.dir"), "tok" + System.nanoTime());
        account.mkdirs();
        CloudStorageStart.addAccount("com.dropbox.android.account", "u", "t", account.getName());
        // The assertion of at least two progress replies relies on this size being moved in more
        // than one step.
        File up = localFile("big.bin", 2500000);

        // path=/ targets the account's top, so the file is expected directly inside the account
        // folder.
        List<Reply> uploaded = CloudStorageStart.request("12 3 u " + account.getName() + " path=/ " + up.getPath());
        assertEquals(1, last(uploaded).obj.getResultCode());
        assertTrue(progressReplies(uploaded) >= 2);
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(account, "big.bin").toPath()));
    }

    @Test
    public void auCloudMediaGoesUpOverHttpsAndComesBackWithoutItsMultipartFrame() throws Exception {
        CloudStorageStart.addAccount("com.teltario.account.aucloud", "u", "t", "token1");
        File up = localFile("e.bin", 150000);
        // The upload is expected under auCloudDir/media whatever the path=x target says.
        assertEquals(1, last(CloudStorageStart.request("12 8 u token1 path=x " + up.getPath())).obj.getResultCode());
        File kept = new File(CloudStorageStart.auCloudDir, "media/e.bin");
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(kept.toPath()));

        File down = new File(local, "down");
        down.mkdir();
        // Download sources are written name#id; here the id is the file name itself.
        assertEquals(1, last(CloudStorageStart.request("13 8 u token1 path=" + down.getPath() + " e.bin#e.bin")).obj.getResultCode());
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(down, "e.bin").toPath()));

        // a selected folder's media go up
        File album = new File(local, "Album");
        album.mkdir();
        // Only the length is checked afterwards, since the content is all zeros.
        Files.write(new File(album, "f.jpg").toPath(), new byte[5000]);
        assertEquals(1, last(CloudStorageStart.request("12 8 u token1 path=x " + album.getPath())).obj.getResultCode());
        assertEquals(5000, new File(CloudStorageStart.auCloudDir, "media/f.jpg").length());
    }

    @Test
    public void webStorageRoundTripAndAFailedUploadStaysUnfinished() throws Exception {
        String user = awsUser();
        File folder = new File(CloudStorageStart.awsDir, "aws/" + user + "/MySyncFolder");
        // Command 8 on path=/ answers with the top folder's id in its file path object; WebStorage
        // uploads name their target by that id.
        String top = last(CloudStorageStart.request("8 5 " + user + " " + user + "tok path=/")).obj.getFileObjPath().getFileId();
        File up = localFile("c.bin", 200000);

        List<Reply> uploaded = CloudStorageStart.request("12 5 " + user + " " + user + "tok path=" + top + " " + up.getPath());
        assertEquals(1, last(uploaded).obj.getResultCode());
        // The success reply carries the new remote file's id, which the download below names after
        // the '#'.
        String id = last(uploaded).obj.getFileIdWhenUploadedSuccessfully();
        assertNotNull(id);
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(folder, "c.bin").toPath()));

        File down = new File(local, "down");
        down.mkdir();
        assertEquals(1, last(CloudStorageStart.request("13 5 " + user + " " + user + "tok path=" + down.getPath()
                + " c.bin#" + id)).obj.getResultCode());
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(down, "c.bin").toPath()));
        // A successful download must leave no hidden .c.bin.download file in the destination.
        assertFalse(new File(down, ".c.bin.download").exists());

        // path=99999 names a folder id the user lacks, and the reply must carry error 218.
        assertEquals(218, last(CloudStorageStart.request("12 5 " + user + " " + user + "tok path=99999 " + up.getPath())).obj.getErrMsg());
        MsgObj.UnFinishTaskObj[] left = last(CloudStorageStart.request("30 5 " + user + " " + user + "tok")).obj.getUnFinishTasks();
        // The failed task is taken as the last entry of the unfinished query (command 30), with
        // status 6 and the same error 218 as the reply.
        MsgObj.UnFinishTaskObj failed = left[left.length - 1];
        assertEquals("c.bin", failed.getFileName());
        assertEquals(6, failed.getStatus());
        assertEquals(218, failed.getErrCode());

        // the transfers screen lists it too, from the manager's answer to its opening
        ProgressInfoActivity screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup().get();
        // Idling after setup delivers the manager's answer before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The row's description must show the upload_fail string.
        assertEquals(screen.getString(R.string.upload_fail),
                ((android.widget.TextView) row(screen, "c.bin").findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void webStorageRefusesAnAccountNotSignedInAndDropsAMissingLocalFile() throws Exception {
        String user = awsUser();
        String top = last(CloudStorageStart.request("8 5 " + user + " " + user + "tok path=/")).obj.getFileObjPath().getFileId();
        File up = localFile("d.bin", 1000);
        // A user field that is not the signed-in user, though the token is valid, is refused with
        // error 999 and nothing is written.
        Reply nobody = last(CloudStorageStart.request("12 5 nobody " + user + "tok path=" + top + " " + up.getPath()));
        assertEquals(999, nobody.obj.getErrMsg());
        assertFalse(new File(CloudStorageStart.awsDir, "aws/" + user + "/MySyncFolder/d.bin").exists());

        // A local source that does not exist is answered with error 104, and unlike the failed
        // upload above it is not kept as an unfinished task.
        Reply missing = last(CloudStorageStart.request("12 5 " + user + " " + user + "tok path=" + top + " " + local.getPath() + "/gone.bin"));
        assertEquals(104, missing.obj.getErrMsg());
        assertFalse(unfinished("30 5 " + user + " " + user + "tok").contains("gone.bin"));
    }

    /** The transfers screen's row of the file. */
    private static android.view.View row(ProgressInfoActivity screen, String name) {
        android.widget.ListView list = screen.findViewById(R.id.progressbarList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.fileNameText)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row of " + name);
    }

    @Test
    public void failedUploadIsResumedFromTheTransfersScreen() throws Exception {
        String user = awsUser();
        // Gone is made, listed as the only child of the user's new top folder (listed[0]) and then
        // deleted, so the upload to its id fails with 218.
        File gone = new File(CloudStorageStart.awsDir, "aws/" + user + "/MySyncFolder/Gone");
        gone.mkdirs();
        String top = last(CloudStorageStart.request("8 5 " + user + " " + user + "tok path=/")).obj.getFileObjPath().getFileId();
        MsgObj.FileObj[] listed = last(CloudStorageStart.request("8 5 " + user + " " + user + "tok path=" + top)).obj.getFileObjFiles();
        gone.delete();
        File up = localFile("g.bin", 90000);
        assertEquals(218, last(CloudStorageStart.request("12 5 " + user + " " + user + "tok path=" + listed[0].getFileId()
                + " " + up.getPath())).obj.getErrMsg());

        // Recreating the folder lets the resumed upload succeed into it.
        gone.mkdir();
        // another app's cancel of the task is not taken
        String query = "30 5 " + user + " " + user + "tok";
        List<String> left = unfinished(query);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // The cancel broadcast comes from another installed package's context and names g.bin's
        // task id and type 5; the task must still be listed afterwards.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new android.content.Intent(ConstantValue.BROADCAST_ACTION_CANCEL)
                .putExtra("taskId", left.get(left.indexOf("g.bin") - 1)).putExtra("type", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unfinished(query).contains("g.bin"));

        ProgressInfoActivity screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the failed row's pause/resume button restarts the upload.
        row(screen, "g.bin").findViewById(R.id.pause_or_resume_btn).performClick();
        // until the manager has ended the task
        for (long deadline = System.currentTimeMillis() + 30000; unfinished(query).contains("g.bin")
                && System.currentTimeMillis() < deadline;) {
            Thread.sleep(10);
        }
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(gone, "g.bin").toPath()));
    }

    @Test
    public void removingTheAccountCancelsItsTasks() throws Exception {
        String user = awsUser();
        File up = localFile("d.bin", 1000);
        // path=99999 makes the upload fail, which leaves d.bin as an unfinished task.
        CloudStorageStart.request("12 5 " + user + " " + user + "tok path=99999 " + up.getPath());
        assertTrue(unfinished("30 5 " + user + " " + user + "tok").contains("d.bin"));

        // Removing the account must take its unfinished tasks with it.
        CloudStorageStart.removeAccount("com.teltario.account.asusservice", user);

        assertFalse(unfinished("30 5 " + user + " " + user + "tok").contains("d.bin"));
    }

    @Test
    public void runningUploadIsNotifiedAndListedUntilCancelled() throws Exception {
        File disk = new File(System.getProperty("yandex.disk.dir"), "tok" + System.nanoTime());
        disk.mkdirs();
        CloudStorageStart.addAccount("com.teltario.account.ydcloud", "u", "t", disk.getName());
        // the upload reads from a pipe, so it runs until this test writes and closes it
        final File pipe = new File(local, "p.bin");
        // mkfifo must exit with 0, so the test needs a system with that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        final List<Reply> replies = new ArrayList<Reply>();
        // Replies to this Messenger are appended to the list only when the main looper is idled,
        // which await does.
        Messenger client = CloudStorageStart.client(replies::add);
        // The request is built as a MsgObj rather than text, so the cancel later goes through the
        // same client; the token travels as JSON.
        MsgObj request = new MsgObj(new MsgObj.StorageObj(9, "u", "{\"token\":\"" + disk.getName() + "\"}"));
        MsgObj.FileObj target = new MsgObj.FileObj("", "/", true, 0, 0, "DWR", false);
        // The target is the top folder "/", with the same value as its id.
        target.setFileId("/");
        request.setFileObjPath(target);
        request.setFileObjFiles(new MsgObj.FileObj[] {new MsgObj.FileObj("p.bin", local.getPath(), false, 0, 0, "-WR", false)});
        CloudStorageStart.post(client, 12, request);
        // Hands the open stream from the writer thread to the test thread, which finishes and
        // closes it after the cancel.
        final java.util.concurrent.atomic.AtomicReference<OutputStream> writing =
                new java.util.concurrent.atomic.AtomicReference<OutputStream>();
        new Thread() {
            @Override
            public void run() {
                try {
                    // opening blocks until the upload opens the pipe to read
                    OutputStream out = new FileOutputStream(pipe);
                    // These 100000 bytes give the upload data to report progress on while the pipe
                    // stays open.
                    out.write(new byte[100000]);
                    out.flush();
                    writing.set(out);
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        await(replies, 108, HandlerCommand.ResultCode.UPDATE_COPY_PROGRESS);
        OutputStream writer = writing.get();
        android.app.NotificationManager notifications = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class);
        // The first notification posted is titled with the file's name.
        assertEquals("p.bin", shadowOf(notifications).getAllNotifications().get(0).extras
                .getString(android.app.Notification.EXTRA_TITLE));
        // The task id is read from the first reply of the upload.
        String taskId = replies.get(0).obj.getTaskId();

        // A running upload is listed by the unfinished query with its task id.
        assertTrue(unfinished("30 9 u " + disk.getName()).contains(taskId));

        MsgObj cancel = new MsgObj(new MsgObj.StorageObj(9, "u", "{\"token\":\"" + disk.getName() + "\"}"));
        cancel.setTaskId(taskId);
        // Command 15 with the task id cancels; the upload's reply stream must then end with what
        // 108 and result ERROR.
        CloudStorageStart.post(client, 15, cancel);
        await(replies, 108, HandlerCommand.ResultCode.ERROR);
        // less than the pipe holds, so the write ends before the cancelled upload stops reading
        writer.write(new byte[1000]);
        // Closing the pipe ends the reading side's stream; the sleep and idle let the manager
        // finish before the checks below.
        writer.close();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // After the cancel the task is gone from the query and no p.bin is left on the disk.
        assertFalse(unfinished("30 9 u " + disk.getName()).contains(taskId));
        assertFalse(new File(disk, "p.bin").exists());
    }
}
