/*
 * Wraps a parsed cloud-storage API reply for read-only access. create or the constructor holds the
 * top-level object, and getStat and the error getters read its status fields. getResponse opens
 * the nested "response" object, whose list arrays become AlbumFile or MediaFile wrappers;
 * MediaFile in turn leads to BaseExifInfo and VariableInfo. Every getter reads through the
 * org.json opt methods, so an absent key yields "" for strings and 0 for numbers rather than an
 * exception. The inner classes are non-static, so each wrapper is bound to the outer instance that
 * produced it.
 */
package com.teltario.service.cloudstorage.auCloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloudJsonUtil {

    /**
     * The object is held as given, not copied, so later changes to it show through every getter.
     */
    protected final JSONObject mObject;

    public static AuCloudJsonUtil create(JSONObject auCloudObject) {
        return new AuCloudJsonUtil(auCloudObject);
    }

    public AuCloudJsonUtil(JSONObject object) {
        // Java assertions are off unless enabled, so a null can still be stored here, and the
        // getters would then throw NullPointerException.
        assert object != null;
        mObject = object;
    }

    public String getStat() {
        return mObject.optString("stat");
    }

    public int getErrorCode() {
        return mObject.optInt("code");
    }

    public String getErrorMessage() {
        return mObject.optString("message");
    }


    /**
     * optJSONObject gives null when "response" is missing or not an object; with assertions off,
     * the Response is still built and its getters then throw NullPointerException.
     */
    public Response getResponse() {
        return new Response(mObject.optJSONObject("response"));
    }

    public class Response {
        private final JSONObject mResponse;

        public Response(JSONObject response) {
            assert response != null;
            mResponse = response;
        }

        public int getAlbumListCount() {
            return mResponse.optInt("album_list_count");
        }

        public int getMediaListCount() {
            return mResponse.optInt("media_list_count");
        }

        public int getPhotoListCount() {
            return mResponse.optInt("photo_list_count");
        }

        public int getVideoListCount() {
            return mResponse.optInt("video_list_count");
        }

        public int getPerPage() {
            return mResponse.optInt("per_page");
        }

        public int getPage() {
            return mResponse.optInt("page");
        }

        /**
         * Returned as an int flag, and 0 when the key is absent.
         */
        public int getHasNextPage() {
            return mResponse.optInt("has_next_page");
        }

        /**
         * Returns null when "album_list" is absent but an empty array when it is present and
         * empty, so callers must tell the two apart; an entry that is not an object becomes an
         * AlbumFile around null.
         */
        public AlbumFile[] getAlbumList() {
            JSONArray list = mResponse.optJSONArray("album_list");
            AlbumFile[] files = null;
            if (list != null) {
                files = new AlbumFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new AlbumFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        /**
         * Same shape as getAlbumList, for "media_list"; getPhotoList and getVideoList repeat it
         * for their own keys, all yielding MediaFile.
         */
        public MediaFile[] getMediaList() {
            JSONArray list = mResponse.optJSONArray("media_list");
            MediaFile[] files = null;
            if (list != null) {
                files = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        public MediaFile[] getPhotoList() {
            JSONArray list = mResponse.optJSONArray("photo_list");
            MediaFile[] files = null;
            if (list != null) {
                files = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        public MediaFile[] getVideoList() {
            JSONArray list = mResponse.optJSONArray("video_list");
            MediaFile[] files = null;
            if (list != null) {
                files = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    files[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return files;
        }

        /**
         * Byte counts are read as long so values beyond int range survive; 0 when absent.
         */
        public long getTotalQuota() {
            return mResponse.optLong("max_bytes");
        }

        public long getUsedQuota() {
            return mResponse.optLong("used_bytes");
        }

        /**
         * Unlike getBaseExifInfo, this wraps the result even when "album" is missing, leaving an
         * AlbumFile around null.
         */
        public AlbumFile getAlbumObject() {
            JSONObject album = mResponse.optJSONObject("album");
            return new AlbumFile(album);
        }

    }


    public class AlbumFile {
        private final JSONObject mAlbumFile;

        public AlbumFile(JSONObject file) {
            assert file != null;
            mAlbumFile = file;
        }

        public String getAlbumId() {
            return mAlbumFile.optString("id");
        }

        public String getAlbumTitle() {
            return mAlbumFile.optString("title");
        }

        public String getCoverMediaId() {
            return mAlbumFile.optString("album_media_id");
        }

        public String getAlbumCreateTime() {
            return mAlbumFile.optString("create_date");
        }

        public String getAlbumUpdateTime() {
            return mAlbumFile.optString("update_date");
        }
    }

    public class MediaFile {
        private final JSONObject mMediaFile;

        public MediaFile(JSONObject file) {
            assert file != null;
            mMediaFile = file;
        }

        public String getMediaId() {
            return mMediaFile.optString("id");
        }

        public String getMediaTitle() {
            return mMediaFile.optString("title");
        }

        public String getMediaCreateTime() {
            return mMediaFile.optString("create_date");
        }

        public String getMediaUpdateTime() {
            return mMediaFile.optString("update_date");
        }

        public String getMeidaDataFileName() {
            return mMediaFile.optString("media_data_file_name");
        }

        /**
         * Checks for presence first, so a missing "base_exif_info" gives null instead of a wrapper
         * around null; the lookup is then repeated to build the result.
         */
        public BaseExifInfo getBaseExifInfo() {
            if (mMediaFile.optJSONObject("base_exif_info") == null)
                return null;
            return new BaseExifInfo(mMediaFile.optJSONObject("base_exif_info"));
        }

        /**
         * Requires "opitonal_exif_info" to be present as an object. Its "variable_info" holds JSON
         * encoded as a string, so it is parsed a second time. On a parse failure the trace is
         * printed and a VariableInfo around an empty object is returned.
         */
        public VariableInfo getVariableInfo() {
            // A missing "variable_info" gives an empty string, which fails to parse and so falls
            // back to the empty object below.
            String variable_info = mMediaFile.optJSONObject("opitonal_exif_info").optString("variable_info");
            JSONObject variableInfoJsonObject = new JSONObject();
            try {
                variableInfoJsonObject = new JSONObject(variable_info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new VariableInfo(variableInfoJsonObject);
        }
    }

    public class BaseExifInfo {
        private final JSONObject mExifInfoJsonObject;

        public BaseExifInfo(JSONObject file) {
            assert file != null;
            mExifInfoJsonObject = file;
        }

        public String getMimeType() {
            return mExifInfoJsonObject.optString("mime_type");
        }

        /**
         * optString turns a numeric value into its text, so a width of 640 comes back as "640".
         */
        public String getWidth() {
            return mExifInfoJsonObject.optString("width");
        }

        public String getHeight() {
            return mExifInfoJsonObject.optString("height");
        }

        public String getOrientation() {
            return mExifInfoJsonObject.optString("media_orientation");
        }
    }

    public class VariableInfo {
        private final JSONObject mVariableInfoJsonObject;

        public VariableInfo(JSONObject file) {
            assert file != null;
            mVariableInfoJsonObject = file;
        }

        /**
         * Keys here are capitalised, unlike the snake_case keys read by the other wrappers.
         */
        public String getFileName() {
            return mVariableInfoJsonObject.optString("FileName");
        }

        public String getSize() {
            return mVariableInfoJsonObject.optString("FileSize");
        }
    }
}
