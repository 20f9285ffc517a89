/*
 * Reads and writes small files in the app's private storage through openFileOutput and
 * openFileInput, as raw strings or Properties; deleteFile alone takes a plain path. Write methods
 * pass the caller's mode straight through, so the caller picks overwrite or append. Most failures
 * are logged and turned into false, null or an empty Properties. The exception is the string
 * saveToFile, which lets IOException out.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class UserFileUtils {

    private static final String LOG_TAG = "UserFileUtils";

    /**
     * Encodes with the platform default charset, which readFileToString also uses to decode;
     * returns true whenever no exception escapes.
     */
    public static boolean saveToFile(Context ct,String fileName,String content,int mode) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = ct.openFileOutput(fileName, mode);
            fos.write(content.getBytes());
            fos.flush();
        } finally {
            try {
                fos.close();
            }catch(Exception e){
                Log.d(LOG_TAG, "saveBitmaoToFile exception:"+e.getMessage());
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * store writes a "#" line for the empty header and a date comment before the key=value lines;
     * load skips both when reading back.
     */
    public static boolean saveToFile(Context ct,String fName,Properties p,int mode)
    {
        try {

            FileOutputStream fOut = ct.openFileOutput(fName, mode);
            p.store(fOut, "");
            fOut.close();
        }catch (Exception e)
        {
            Log.d(LOG_TAG,"saveToFile ex "+e.getMessage());
            e.printStackTrace();
            return  false;
        }

        return true;
    }

    /**
     * Writing zero bytes empties the file only in an overwrite mode; with MODE_APPEND the file is
     * unchanged, yet true is still returned.
     */
    public static boolean clearFile(Context ct,String fName,int mode)
    {
        String clearStr = "";
        try {
            FileOutputStream out = ct.openFileOutput(fName, mode);
            out.write(clearStr.getBytes());
            out.close();
        }catch (Exception e)
        {
            Log.d(LOG_TAG,"clearFile ex "+e.getMessage());
            e.printStackTrace();
            return false;
        }
        return  true;
    }

    /**
     * Returns true when the file is absent or File.delete reports failure; only an exception gives
     * false.
     */
    public  static boolean deleteFile(String fName)
    {
        try {
            File f = new File(fName);
            if (f.exists())
            f.delete();
        }catch (Exception e)
        {
            Log.d(LOG_TAG,"deleteFile ex "+e.getMessage());
            e.printStackTrace();

            return  false;
        }
          return  true;

    }


    /**
     * Sizes the buffer from available() and fills it with a single read. A missing file returns
     * null.
     */
    public static String readFileToString(Context ct,String fName)
    {
        try {
            FileInputStream fin = ct.openFileInput(fName);
            byte[] b = new byte[fin.available()];
            fin.read(b);
            fin.close();
            return new String(b);
        }catch(Exception e)
        {
            Log.d(LOG_TAG,"deleteFile ex "+e.getMessage());
            e.printStackTrace();

            return  null;
        }

    }


    /**
     * A missing or unreadable file yields an empty Properties, never null, so callers cannot tell
     * it apart from an empty file.
     */
    public static Properties readFileToProperties(Context ct,String fName)
    {
        Properties result = new Properties();
        try {
            FileInputStream fIn = ct.openFileInput(fName);
            result.load(fIn);
            fIn.close();
        }catch(Exception e)
        {
            Log.d(LOG_TAG,"deleteFile ex "+e.getMessage());
            e.printStackTrace();
        }

        return  result;
    }


}
