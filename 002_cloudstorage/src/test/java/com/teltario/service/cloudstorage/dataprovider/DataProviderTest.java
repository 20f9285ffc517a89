package com.teltario.service.cloudstorage.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.os.Parcel;

import com.teltario.service.cloudstorage.CloudStorageStart;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    /**
     * Account type and token type of the au Cloud account that setUp adds under the name au Cloud.
     */
    private static final String TYPE = "com.teltario.account.aucloud";
    private static final String TOKEN_TYPE = "com.teltario.service.authentication.auc";

    @Before
    public void setUp() throws Exception {
        CloudStorageStart.servers();
        // Written straight into the au Cloud media folder, so the photo request has one picture to
        // cache.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(CloudStorageStart.auCloudDir, "media/cached.jpg"));
        // The authenticator has to be registered first, or the AccountManager shadow would not
        // accept accounts of this type.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(TYPE);
        CloudStorageStart.addAccount(TYPE, "au Cloud", TOKEN_TYPE,
                CloudStorageStart.account(8, System.getProperty("aucloud.token", "token1")));
    }

    @Test
    public void photoRequestFillsTheCacheThatClientsRead() throws Exception {
        List<ResponseModel> answers = CloudStorageStart.dataProvider(10001, TYPE, TOKEN_TYPE, "au Cloud");
        assertEquals(1, answers.get(0).resultCode);
        // Cached entries read as path then size; this one is listed under all photos and has size
        // 0.
        assertTrue(CloudStorageStart.cached("au Cloud").contains("all photos/cached.jpg 0"));
    }

    @Test
    public void webStoragePhotoAndMusicRequestsCacheOnlyTheirKind() throws Exception {
        String token = CloudStorageStart.awsLogin("carol@example.com", "secret123");
        File pics = new File(CloudStorageStart.awsDir, "aws/carol@example.com/MySyncFolder/Pics");
        pics.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(pics, "p.jpg"));
        // notes.txt is never cached by either request, while song.mp3, written between them, shows
        // up only after the second one.
        Files.write(new File(pics, "notes.txt").toPath(), "x".getBytes());
        String type = "com.teltario.account.asusservice";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(type);
        CloudStorageStart.addAccount(type, "carol@example.com", "com.teltario.asusservice.aws", token);

        assertEquals(1, CloudStorageStart.dataProvider(10001, type, "com.teltario.asusservice.aws", "carol@example.com")
                .get(0).resultCode);
        // Request 10001 caches only p.jpg, with its size on disk.
        assertEquals(Arrays.asList("Pics/p.jpg " + new File(pics, "p.jpg").length()), CloudStorageStart.cached("carol@example.com"));
        Files.write(new File(pics, "song.mp3").toPath(), "ab".getBytes());
        assertEquals(1, CloudStorageStart.dataProvider(10003, type, "com.teltario.asusservice.aws", "carol@example.com")
                .get(0).resultCode);
        // After request 10003 the earlier photo entry is still there and the 2-byte song is added
        // after it.
        assertEquals(Arrays.asList("Pics/p.jpg " + new File(pics, "p.jpg").length(), "Pics/song.mp3 2"),
                CloudStorageStart.cached("carol@example.com"));
    }

    @Test
    public void drivePhotoRequestFilesEachPictureUnderItsFolder() throws Exception {
        File pics = new File(System.getProperty("drive.dir"), "dptoken/Pics");
        pics.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(pics, "p.jpg"));
        String type = "com.google";
        // The token type is the OAuth scope with a space after the colon; the Google sign-in
        // shadow drops spaces when it looks up the token.
        String tokenType = "oauth2: https://www.googleapis.com/auth/drive";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(type);
        CloudStorageStart.addAccount(type, "dave", tokenType, CloudStorageStart.account(2, "dptoken"));

        assertEquals(1, CloudStorageStart.dataProvider(10001, type, tokenType, "dave").get(0).resultCode);
        assertEquals(Arrays.asList("Pics/p.jpg " + new File(pics, "p.jpg").length()), CloudStorageStart.cached("dave"));
    }

    @Test
    public void loginQueryAnswersWhetherTheAccountIsThere() throws Exception {
        // The same request answers 1 for the au Cloud account added in setUp and 0 for a type and
        // name that were never added.
        assertEquals(1, CloudStorageStart.dataProvider(10005, TYPE, TOKEN_TYPE, "au Cloud").get(0).isLogin);
        assertEquals(0, CloudStorageStart.dataProvider(10005, "com.teltario.account.ydcloud",
                "com.teltario.service.authentication.yd", "nobody").get(0).isLogin);
    }

    @Test
    public void loginOfAnAsusAccountThatIsNotThereAnswersTheSignInOnItsLoginScreen() throws Exception {
        CloudStorageStart.awsLogin("erin@example.com", "secret123");
        String type = "com.teltario.account.asusservice";
        // The login screen signs in with these static fields; the finally block clears the e-mail
        // so later tests do not inherit it.
        CloudStorageStart.signInEmail = "erin@example.com";
        try {
            // a failed sign-in, then back: the login is cancelled and no account added
            CloudStorageStart.signInPassword = "wrongpass";
            // A wrong password followed by backing out gives result 803, and no account of the
            // type is left on the device.
            assertEquals(803, CloudStorageStart.dataProvider(10006, type, "com.teltario.asusservice.aws",
                    "erin@example.com").get(0).resultCode);
            assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(type).length);
            CloudStorageStart.signInPassword = "secret123";
            ResponseModel answer = CloudStorageStart.dataProvider(10006, type, "com.teltario.asusservice.aws",
                    "erin@example.com").get(0);
            assertEquals(1, answer.resultCode);
            assertEquals("erin@example.com", answer.accountName);
            // After the successful sign-in, the login query finds the newly added account.
            assertEquals(1, CloudStorageStart.dataProvider(10005, type, "com.teltario.asusservice.aws",
                    "erin@example.com").get(0).isLogin);
        } finally {
            CloudStorageStart.signInEmail = null;
        }
    }

    @Test
    public void autoTesterRequestReportsEachCase() throws Exception {
        String results = String.valueOf(CloudStorageStart.dbAutoTest());
        // Splitting on each case's label gives one more piece than there are labels, so 16 labels
        // must appear.
        assertEquals(16, results.split("(Successed|Failed): ").length - 1);
        assertTrue(results.contains("Elapsed-Time"));
    }

    @Test
    public void requestKeepsItsFolderAcrossAParcel() {
        RequestModel request = new RequestModel();
        request.folderID = 42;
        request.fileIdList = Arrays.asList(3, 5);
        // Rewinding to 0 before createFromParcel is needed for the read to start at the written
        // folder id and list.
        Parcel p = Parcel.obtain();
        request.writeToParcel(p, 0);
        p.setDataPosition(0);
        RequestModel back = RequestModel.CREATOR.createFromParcel(p);
        assertEquals(42, back.folderID);
        assertEquals(Arrays.asList(3, 5), back.fileIdList);
    }
}
