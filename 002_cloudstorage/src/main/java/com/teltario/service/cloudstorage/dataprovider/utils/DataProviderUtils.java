/*
 * Stateless static helpers that turn account and token type strings into the provider's integer
 * cloud type codes, derive file and cache names, and write bitmaps to disk. No state is shared
 * between them. The only call chain is the full thumbnail name, which wraps the middle name, which
 * hashes a formatted key through UserMD5Utils.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderUtils {
    private static String LOG_TAG = "DataProviderUtils";

    /**
     * Always encodes JPEG at quality 100, whatever the file extension. An IOException from opening
     * or flushing reaches the caller, while a failure while closing is only logged.
     */
    public static void saveBitmaoToFile(Bitmap bmp, File f) throws IOException {
        int quality = 100;
        OutputStream fos = null;
        try {
            Bitmap.CompressFormat log = Bitmap.CompressFormat.JPEG;
            fos = new FileOutputStream(f);
            bmp.compress(log,quality , fos);
            if(bmp != null && !bmp.isRecycled()){
            }
            fos.flush();
        } finally {
            try {
                fos.close();
            }catch(Exception e){
                Log.d(LOG_TAG, "saveBitmaoToFile exception:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the token type decides the result; accountype is null-checked but otherwise ignored.
     * Matching ignores case, and unknown or null input gives -1. Example:
     * "com.teltario.service.authentication.dbx" gives 3, the same code
     * buildAccountModelFromAccount assigns to "com.dropbox.android.account".
     */
    public static int getNeededCloudType(String accountype,String accountTokenType)
    {
        if(accountype == null || accountTokenType == null)
            return -1;
        if(accountTokenType.equalsIgnoreCase("com.teltario.asusservice.aws") )
        {
            return 5;
        }else if(accountTokenType.equalsIgnoreCase("com.teltario.asusservice.aae")){
            return 6;
        }else if( accountTokenType.equalsIgnoreCase("com.teltario.service.authentication.dbx")){
            return 3;
        }else if( accountTokenType.equalsIgnoreCase("com.teltario.service.authentication.sd")){
            return 4;
        }else if( accountTokenType.equalsIgnoreCase("oauth2: https://www.googleapis.com/auth/drive")){
            return 2;
        }else if(accountTokenType.equalsIgnoreCase("com.teltario.service.authentication.bd")){
            return 7;
        }else if(accountTokenType.equalsIgnoreCase("com.teltario.service.authentication.auc"))
            return 8;
        else
            return -1;

    }

    /**
     * split drops trailing empty strings. So "a/b/c.jpg" gives "c.jpg" and "a/b/" gives "b", while
     * "/" splits to an empty array and returns "/". An empty string yields one empty element and
     * returns "".
     */
    public static String getFileNameFromPath(String folderpath)
    {
        if(folderpath == null)
            return  null;
        String fNames[] = folderpath.split("/");
        return fNames.length == 0 ? "/"
                                  : fNames[fNames.length - 1];
    }

    /**
     * Two nulls count as equal; null against a non-null string does not.
     */
    public static boolean isStringEqual(String left, String right) {
        if (left != null)
            return left.equals(right);

        return right == null;
    }

    /**
     * Only a String argument is parsed; another type, invalid JSON or a missing key gives null. A
     * non-string value under the key makes the cast throw ClassCastException, which this catch
     * does not handle.
     */
    public static String getUidFromJson(Object json) {
        if (null == json)
            return null;

        if (json instanceof String) {
            try {
                JSONObject user = new JSONObject((String) json);
                if (!user.has("ASUS_DROPBOX_UID"))
                    return null;
                return (String) user.get("ASUS_DROPBOX_UID");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The account name fills both AccountName and UserId. Type matching is exact and
     * case-sensitive, unlike getNeededCloudType, and an unmatched type gives -1.
     */
    public static AccountModel buildAccountModelFromAccount(Account currentAccount) {

        if(currentAccount == null)
            return  null;
        AccountModel accountModel = new AccountModel();
        accountModel.AccountName = currentAccount.name;
        accountModel.UserId = currentAccount.name;
        if("com.dropbox.android.account".equals(currentAccount.type)){
            accountModel.CloudType = 3;
        }else if("com.google".equals(currentAccount.type)){
            accountModel.CloudType = 2;
        }else if("com.teltario.account.skydriver".equals(currentAccount.type)){
            accountModel.CloudType = 4;
        }else if("com.teltario.account.asusservice".equals(currentAccount.type)){
            accountModel.CloudType = 5;
        }else if("com.teltario.account.aucloud".equals(currentAccount.type)){
            accountModel.CloudType = 8;
        }
        else{
            accountModel.CloudType = -1;
        }

        return accountModel;
    }

    /**
     * Example: ("acc", "p1", 2) formats "tmpthumbnail_acc_p1_2" before hashing, so the same three
     * inputs always give the same name. A null argument is formatted as "null".
     */
    public static String getMD5ThumbnailMiddleName(String originalAccountId,String parentId,int thumbnaiiTargetType)
    {
        String fileThumbnailMiddleName = String.format("tmpthumbnail_%s_%s_%s", originalAccountId, parentId, Integer.valueOf(thumbnaiiTargetType));
        fileThumbnailMiddleName = UserMD5Utils.getMD5String(fileThumbnailMiddleName);
        return fileThumbnailMiddleName;
    }

    /**
     * The result is "AsusDP_" + the hash + ".cloud", so it stays stable for the same account,
     * parent and target type.
     */
    public static String getMD5ThumbnailFullName(String originalAccountId,String parentId,int thumbnaiiTargetType)
    {
       String fileThumbnailFullName = "AsusDP_"+getMD5ThumbnailMiddleName(originalAccountId,parentId,thumbnaiiTargetType)+".cloud";

        return fileThumbnailFullName;
    }
}
