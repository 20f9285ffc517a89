package com.teltario.service.cloudstorage.skyDrive;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One OneDrive file, folder, album, photo or song, read from the Live API's JSON object. A
 * missing key reads as "", 0 or null.
 */
public class SkyDriveFile {

    /** One of a photo's pictures: its kind ("thumbnail", "small", "album", "normal", "full") and URL. */
    public static class Image {
        private final JSONObject mImage;

        Image(JSONObject image) {
            mImage = image;
        }

        public String getType() {
            return mImage.optString("type");
        }

        public String getSource() {
            return mImage.optString("source", null);
        }
    }

    /** Where a photo was taken. */
    public static class Location {
        private final JSONObject mLocation;

        Location(JSONObject location) {
            mLocation = location;
        }

        public double getLatitude() {
            return mLocation.optDouble("latitude", 0);
        }

        public double getLongitude() {
            return mLocation.optDouble("longitude", 0);
        }

        public double getAltitude() {
            return mLocation.optDouble("altitude", 0);
        }
    }

    private final JSONObject mObject;

    private SkyDriveFile(JSONObject object) {
        mObject = object;
    }

    public static SkyDriveFile create(JSONObject object) {
        return new SkyDriveFile(object != null ? object : new JSONObject());
    }

    public String getId() {
        return mObject.optString("id");
    }

    public String getName() {
        return mObject.optString("name");
    }

    public String getParentId() {
        return mObject.optString("parent_id");
    }

    public String getType() {
        return mObject.optString("type");
    }

    public long getSize() {
        return mObject.optLong("size");
    }

    public String getCreatedTime() {
        return mObject.optString("created_time");
    }

    public String getUpdatedTime() {
        return mObject.optString("updated_time");
    }

    /** The URL of the content, or null for a folder. */
    public String getSource() {
        return mObject.optString("source", null);
    }

    /** The URL of the picture that stands for the item, or null. */
    public String getThumbnailUrl() {
        return mObject.optString("picture", null);
    }

    public Image[] getImages() {
        JSONArray images = mObject.optJSONArray("images");
        if (images == null) {
            return null;
        }
        Image[] result = new Image[images.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Image(images.optJSONObject(i));
        }
        return result;
    }

    public int getWidth() {
        return mObject.optInt("width");
    }

    public int getHeight() {
        return mObject.optInt("height");
    }

    public String getCameraMake() {
        return mObject.optString("camera_make");
    }

    public String getCameraModel() {
        return mObject.optString("camera_model");
    }

    public Location getLocation() {
        JSONObject location = mObject.optJSONObject("location");
        return new Location(location != null ? location : new JSONObject());
    }

    public String getTitle() {
        return mObject.optString("title");
    }

    public String getAlbum() {
        return mObject.optString("album");
    }

    public String getArtist() {
        return mObject.optString("artist");
    }

    public long getDuration() {
        return mObject.optLong("duration");
    }

    /** Bytes of the drive; for the quota object. */
    public long getQuota() {
        return mObject.optLong("quota");
    }

    public long getAvailable() {
        return mObject.optLong("available");
    }
}
