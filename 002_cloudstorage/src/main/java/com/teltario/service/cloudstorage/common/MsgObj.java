/*
 * Carries one request or answer between a client and the cloud storage service as an Android
 * Parcelable: the outer message holds the storage, ids, file entries and progress counters, and
 * five nested Parcelable types hold storage, file, image, audio and unfinished-task data. Every
 * type flattens itself field by field in writeToParcel and rebuilds through a private Parcel
 * constructor reached through its static CREATOR, so the write order and the read order form one
 * shared layout. copy() and FileObj.clone() reuse that layout to make deep copies inside one
 * process. A FileObj's hasChild flag is the only field the layout leaves out.
 */
package com.teltario.service.cloudstorage.common;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The message body that a client and the cloud storage service exchange: which storage and
 * account (StorageObj), which files (FileObj), and the answer (result code, error, pages,
 * progress, unfinished tasks). It crosses processes as a Parcelable under the Bundle key
 * HandlerCommand.BUNDLE_KEY_MSGOBJ.
 */
public class MsgObj implements Parcelable {
    /**
     * Set by the public constructor and may be null; writeParcelable stores a null marker for it
     * and readParcelable gives null back.
     */
    private StorageObj storageObj;
    /**
     * Null until set; writeTypedArray stores a null array as length -1 and createTypedArray turns
     * that back into null, not an empty array.
     */
    private StorageObj[] storageObjs;
    private String msgId;
    private String taskId;
    private String groupId;
    private String appName;
    private String argument;
    /**
     * One file or folder entry, where AuCloudMsgObjHelper puts the album or media asked about;
     * lists such as the album answer read by getGetAllAlbumResponse come back in fileObjFiles
     * instead.
     */
    private FileObj fileObjPath;
    private FileObj[] fileObjFiles;
    private UnFinishTaskObj[] unFinishTasks;
    /**
     * Both default to 0 until set, and no value of either is interpreted anywhere in this class.
     */
    private int resultCode;
    /**
     * An int here, while UnFinishTaskObj keeps its own errMsg as a String next to an int errCode.
     */
    private int errMsg;
    private int pageNum;
    /**
     * Sent as an int 1 or 0 and read back with != 0, like every boolean in these types.
     */
    private boolean endPage;
    private int thumbnailType;
    /**
     * netType, isRetry and isAlreadyExpanded have getters but no setters, so on a MsgObj built
     * with the public constructor they stay 0 or false; only the Parcel constructor fills them.
     */
    private int netType;
    private boolean isRetry;
    private boolean isAlreadyExpanded;
    private boolean showNotificationBar;
    /**
     * Only setCopyProgress writes these two, always together, and no ratio is stored; a reader
     * computes it.
     */
    private double copySize;
    private double copyTotalSize;
    /**
     * These four progress values are stored as given, so nothing here keeps currentFile within
     * fileCounter or currentFileProgress within currentFileSize.
     */
    private int fileCounter;
    private int currentFile;
    private long currentFileSize;
    private double currentFileProgress;
    private String fileIdWhenUploadedSuccessfully;

    /**
     * Only the storage is set; every other field starts at null, 0 or false until its setter runs
     * or the object is rebuilt from a Parcel.
     */
    public MsgObj(StorageObj storageObj) {
        this.storageObj = storageObj;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A Parcel carries no field names,
     * so adding, removing or moving a field on only one side shifts every later read and yields
     * wrong values or an exception.
     */
    private MsgObj(Parcel in) {
        // The class loader lets readParcelable resolve the class name that writeParcelable stored
        // before the StorageObj data.
        storageObj = in.readParcelable(StorageObj.class.getClassLoader());
        // createTypedArray reads the length and then each element through StorageObj.CREATOR; it
        // stores no class names, so the element type is fixed here.
        storageObjs = in.createTypedArray(StorageObj.CREATOR);
        msgId = in.readString();
        taskId = in.readString();
        groupId = in.readString();
        appName = in.readString();
        argument = in.readString();
        fileObjPath = in.readParcelable(FileObj.class.getClassLoader());
        fileObjFiles = in.createTypedArray(FileObj.CREATOR);
        unFinishTasks = in.createTypedArray(UnFinishTaskObj.CREATOR);
        resultCode = in.readInt();
        errMsg = in.readInt();
        pageNum = in.readInt();
        // Any nonzero int reads as true.
        endPage = in.readInt() != 0;
        thumbnailType = in.readInt();
        netType = in.readInt();
        isRetry = in.readInt() != 0;
        isAlreadyExpanded = in.readInt() != 0;
        showNotificationBar = in.readInt() != 0;
        copySize = in.readDouble();
        copyTotalSize = in.readDouble();
        fileCounter = in.readInt();
        currentFile = in.readInt();
        currentFileSize = in.readLong();
        currentFileProgress = in.readDouble();
        // The last read must match the last write; anything after it in the Parcel is left unread.
        fileIdWhenUploadedSuccessfully = in.readString();
    }

    public StorageObj getStorageObj() {
        return storageObj;
    }

    public void setStorageObj(StorageObj storageObj) {
        this.storageObj = storageObj;
    }

    public StorageObj[] getStorageObjs() {
        return storageObjs;
    }

    public void setStorageObjs(StorageObj[] storageObjs) {
        this.storageObjs = storageObjs;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    public FileObj getFileObjPath() {
        return fileObjPath;
    }

    public void setFileObjPath(FileObj fileObjPath) {
        this.fileObjPath = fileObjPath;
    }

    public FileObj[] getFileObjFiles() {
        return fileObjFiles;
    }

    public void setFileObjFiles(FileObj[] fileObjFiles) {
        this.fileObjFiles = fileObjFiles;
    }

    public UnFinishTaskObj[] getUnFinishTasks() {
        return unFinishTasks;
    }

    public void setUnFinishTasks(UnFinishTaskObj[] unFinishTasks) {
        this.unFinishTasks = unFinishTasks;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(int errMsg) {
        this.errMsg = errMsg;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public boolean getEndPage() {
        return endPage;
    }

    public void setEndPage(boolean endPage) {
        this.endPage = endPage;
    }

    public int getThumbnailType() {
        return thumbnailType;
    }

    public void setThumbnailType(int thumbnailType) {
        this.thumbnailType = thumbnailType;
    }

    public int getNetType() {
        return netType;
    }

    public boolean getIsRetry() {
        return isRetry;
    }

    public boolean getIsAlreadyExpanded() {
        return isAlreadyExpanded;
    }

    public boolean isShowNotificationBar() {
        return showNotificationBar;
    }

    public void setShowNotificationBar(boolean showNotificationBar) {
        this.showNotificationBar = showNotificationBar;
    }

    public double getCopySize() {
        return copySize;
    }

    public double getCopyTotalSize() {
        return copyTotalSize;
    }

    public int getFileCounter() {
        return fileCounter;
    }

    public void setFileCounter(int fileCounter) {
        this.fileCounter = fileCounter;
    }

    public int getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(int currentFile) {
        this.currentFile = currentFile;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public double getCurrentFileProgress() {
        return currentFileProgress;
    }

    public void setCurrentFileProgress(double currentFileProgress) {
        this.currentFileProgress = currentFileProgress;
    }

    public String getFileIdWhenUploadedSuccessfully() {
        return fileIdWhenUploadedSuccessfully;
    }

    public void setFileIdWhenUploadedSuccessfully(String fileIdWhenUploadedSuccessfully) {
        this.fileIdWhenUploadedSuccessfully = fileIdWhenUploadedSuccessfully;
    }

    /** Keeps the progress of a copy: the bytes done and the bytes in all. */
    public void setCopyProgress(double copySize, double copyTotalSize) {
        // Both values are stored exactly as passed; for example 2.5e6 of 1e7 bytes lets a reader
        // show 25%.
        this.copySize = copySize;
        this.copyTotalSize = copyTotalSize;
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring no special objects such as file descriptors in the flattened form.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the layout that the private Parcel constructor reads back line for line;
        // writeParcelable also writes the class name so the reader can find that class's CREATOR.
        out.writeParcelable(storageObj, flags);
        // writeTypedArray writes the element count, or -1 for null, then each element's fields
        // without class names.
        out.writeTypedArray(storageObjs, flags);
        out.writeString(msgId);
        out.writeString(taskId);
        out.writeString(groupId);
        out.writeString(appName);
        out.writeString(argument);
        out.writeParcelable(fileObjPath, flags);
        out.writeTypedArray(fileObjFiles, flags);
        out.writeTypedArray(unFinishTasks, flags);
        out.writeInt(resultCode);
        out.writeInt(errMsg);
        out.writeInt(pageNum);
        // Booleans are written as ints 1 or 0 because the constructor reads them back with
        // readInt.
        out.writeInt(endPage ? 1 : 0);
        out.writeInt(thumbnailType);
        out.writeInt(netType);
        out.writeInt(isRetry ? 1 : 0);
        out.writeInt(isAlreadyExpanded ? 1 : 0);
        out.writeInt(showNotificationBar ? 1 : 0);
        out.writeDouble(copySize);
        out.writeDouble(copyTotalSize);
        out.writeInt(fileCounter);
        out.writeInt(currentFile);
        out.writeLong(currentFileSize);
        out.writeDouble(currentFileProgress);
        out.writeString(fileIdWhenUploadedSuccessfully);
    }

    /**
     * Android looks up a public static field with exactly this name by reflection when a MsgObj is
     * read from a Parcel or a Bundle, so it must keep this name and modifiers.
     */
    public static final Parcelable.Creator<MsgObj> CREATOR = new Parcelable.Creator<MsgObj>() {
        @Override
        public MsgObj createFromParcel(Parcel in) {
            return new MsgObj(in);
        }

        @Override
        public MsgObj[] newArray(int size) {
            return new MsgObj[size];
        }
    };

    /** A copy of this MsgObj as it is now, through a Parcel, as another process receives it. */
    public MsgObj copy() {
        Parcel parcel = Parcel.obtain();
        try {
            // Flags 0 asks for a plain write, not one made as a binder return value.
            writeToParcel(parcel, 0);
            // Rewinding is required: after writing, the position sits at the end of the data, and
            // reading from there would find nothing.
            parcel.setDataPosition(0);
            // Nested StorageObj, FileObj, image and audio values come back as new instances, so
            // changing them does not touch this object; each FileObj's hasChild comes back false
            // because it is not written.
            return CREATOR.createFromParcel(parcel);
        } finally {
            // Runs even if reading throws, returning the Parcel to its pool; the returned copy no
            // longer depends on it.
            parcel.recycle();
        }
    }

    /** A storage (a cloud type, or a HomeCloud device) and its account: storageName is the account name, account its token (a String, or the token parts as an Object[]). */
    public static class StorageObj implements Parcelable {
        /**
         * Fixed at construction; there is no setter.
         */
        private int storageType;
        private String storageName;
        /**
         * Typed as Object so it can hold either a String or an Object[] of parts; writeValue
         * writes a type tag first, and a type the Parcel cannot marshal makes writeToParcel throw
         * a RuntimeException.
         */
        private Object account;
        private String deviceId;
        private int state;
        /**
         * Both quota values are stored as given; nothing here keeps storageQuotaUsed within
         * storageQuota.
         */
        private long storageQuota;
        private long storageQuotaUsed;
        private boolean isTokenInvalidate;
        /**
         * Stored as given; nothing here keeps connectedCount at or below maxConnection.
         */
        private int maxConnection;
        private int connectedCount;

        /**
         * Fields beyond these three start at null, 0 or false until set.
         */
        public StorageObj(int storageType, String storageName, Object account) {
            this.storageType = storageType;
            this.storageName = storageName;
            this.account = account;
        }

        public StorageObj(int storageType, String storageName, Object account, String deviceId) {
            // Delegates so both constructors set type, name and account the same way and only add
            // deviceId.
            this(storageType, storageName, account);
            this.deviceId = deviceId;
        }

        private StorageObj(Parcel in) {
            storageType = in.readInt();
            storageName = in.readString();
            // readValue uses the type tag written by writeValue, and this class loader to resolve
            // any Parcelable values inside account.
            account = in.readValue(StorageObj.class.getClassLoader());
            deviceId = in.readString();
            state = in.readInt();
            storageQuota = in.readLong();
            storageQuotaUsed = in.readLong();
            isTokenInvalidate = in.readInt() != 0;
            maxConnection = in.readInt();
            connectedCount = in.readInt();
        }

        public int getStorageType() {
            return storageType;
        }

        public String getStorageName() {
            return storageName;
        }

        public void setStorageName(String storageName) {
            this.storageName = storageName;
        }

        public Object getAccount() {
            return account;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public long getStorageQuota() {
            return storageQuota;
        }

        public void setStorageQuota(long storageQuota) {
            this.storageQuota = storageQuota;
        }

        public long getStorageQuotaUsed() {
            return storageQuotaUsed;
        }

        public void setStorageQuotaUsed(long storageQuotaUsed) {
            this.storageQuotaUsed = storageQuotaUsed;
        }

        public boolean getIsTokenInvalidate() {
            return isTokenInvalidate;
        }

        public void setIsTokenInvalidate(boolean isTokenInvalidate) {
            this.isTokenInvalidate = isTokenInvalidate;
        }

        public int getMaxConnection() {
            return maxConnection;
        }

        public void setMaxConnection(int maxConnection) {
            this.maxConnection = maxConnection;
        }

        public int getConnectedCount() {
            return connectedCount;
        }

        public void setConnectedCount(int connectedCount) {
            this.connectedCount = connectedCount;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(storageType);
            out.writeString(storageName);
            // The type tag written here is what lets readValue at the same position in the Parcel
            // constructor rebuild a String or an Object[].
            out.writeValue(account);
            out.writeString(deviceId);
            out.writeInt(state);
            out.writeLong(storageQuota);
            out.writeLong(storageQuotaUsed);
            out.writeInt(isTokenInvalidate ? 1 : 0);
            out.writeInt(maxConnection);
            out.writeInt(connectedCount);
        }

        /**
         * Used by readParcelable for MsgObj.storageObj and by createTypedArray for
         * MsgObj.storageObjs.
         */
        public static final Parcelable.Creator<StorageObj> CREATOR = new Parcelable.Creator<StorageObj>() {
            @Override
            public StorageObj createFromParcel(Parcel in) {
                return new StorageObj(in);
            }

            @Override
            public StorageObj[] newArray(int size) {
                return new StorageObj[size];
            }
        };
    }

    /** A file or folder on a storage. */
    public static class FileObj implements Parcelable {
        private String fileName;
        private String fileParentPath;
        private boolean isDirectory;
        /**
         * A double, so AuCloudMsgObjHelper's requests pass 0 and whole byte counts stay exact only
         * up to 2^53.
         */
        private double fileSize;
        private long lastModified;
        /**
         * The AuCloud request helpers put "DWR" here for an album and "-WR" for a media item.
         */
        private String permission;
        private boolean hasThumbnail;
        private String fileId;
        private String mimeType;
        private String parentId;
        private String parentName;
        private long parentCreateTime;
        private long parentLastModified;
        private long createTime;
        private String sourceUri;
        private String thumbnailUri;
        /**
         * Travels through writeParcelable like the other nested values; null when no bitmap is
         * attached.
         */
        private Bitmap thumbnail;
        private long urlExpiresIn;
        /**
         * image and audio may each be null; writeParcelable writes a null marker and the reader
         * gets null back.
         */
        private ImageObj image;
        private AudioObj audio;
        private String coverId;
        /** Whether more pages follow the list that this entry came in; kept in this process only. */
        private boolean hasChild;

        /**
         * Sets the seven given fields; ids, parent data, uris, thumbnail, metadata and hasChild
         * stay null, 0 or false until their setters run.
         */
        public FileObj(String fileName, String fileParentPath, boolean isDirectory, double fileSize,
                long lastModified, String permission, boolean hasThumbnail) {
            this.fileName = fileName;
            this.fileParentPath = fileParentPath;
            this.isDirectory = isDirectory;
            this.fileSize = fileSize;
            this.lastModified = lastModified;
            this.permission = permission;
            this.hasThumbnail = hasThumbnail;
        }

        /**
         * Reads in writeToParcel's order; hasChild has no slot, so every FileObj rebuilt from a
         * Parcel starts with hasChild false.
         */
        private FileObj(Parcel in) {
            fileName = in.readString();
            fileParentPath = in.readString();
            isDirectory = in.readInt() != 0;
            fileSize = in.readDouble();
            lastModified = in.readLong();
            permission = in.readString();
            hasThumbnail = in.readInt() != 0;
            fileId = in.readString();
            mimeType = in.readString();
            parentId = in.readString();
            parentName = in.readString();
            parentCreateTime = in.readLong();
            parentLastModified = in.readLong();
            createTime = in.readLong();
            sourceUri = in.readString();
            thumbnailUri = in.readString();
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            urlExpiresIn = in.readLong();
            image = in.readParcelable(ImageObj.class.getClassLoader());
            audio = in.readParcelable(AudioObj.class.getClassLoader());
            coverId = in.readString();
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileParentPath() {
            return fileParentPath;
        }

        public void setFileParentPath(String fileParentPath) {
            this.fileParentPath = fileParentPath;
        }

        public boolean getIsDirectory() {
            return isDirectory;
        }

        public double getFileSize() {
            return fileSize;
        }

        public void setFileSize(double fileSize) {
            this.fileSize = fileSize;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public String getPermission() {
            return permission;
        }

        public void setHasThumbnail(boolean hasThumbnail) {
            this.hasThumbnail = hasThumbnail;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getParentName() {
            return parentName;
        }

        public void setParentName(String parentName) {
            this.parentName = parentName;
        }

        public long getParentCreateTime() {
            return parentCreateTime;
        }

        public void setParentCreateTime(long parentCreateTime) {
            this.parentCreateTime = parentCreateTime;
        }

        public long getParentLastModified() {
            return parentLastModified;
        }

        public void setParentLastModified(long parentLastModified) {
            this.parentLastModified = parentLastModified;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getSourceUri() {
            return sourceUri;
        }

        public void setSourceUri(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        public String getThumbnailUri() {
            return thumbnailUri;
        }

        public void setThumbnailUri(String thumbnailUri) {
            this.thumbnailUri = thumbnailUri;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        public long getUrlExpiresIn() {
            return urlExpiresIn;
        }

        public void setUrlExpiresIn(long urlExpiresIn) {
            this.urlExpiresIn = urlExpiresIn;
        }

        public ImageObj getImage() {
            return image;
        }

        public void setImage(ImageObj image) {
            this.image = image;
        }

        public AudioObj getAudio() {
            return audio;
        }

        public void setAudio(AudioObj audio) {
            this.audio = audio;
        }

        public String getCoverId() {
            return coverId;
        }

        public void setCoverId(String coverId) {
            this.coverId = coverId;
        }

        public boolean getHasChild() {
            return hasChild;
        }

        public void setHasChild(boolean hasChild) {
            this.hasChild = hasChild;
        }

        /** The parent path and the name joined by one '/'; either alone when the other is empty. */
        public String getFullPath() {
            // For example, parent "/a" and name "b" give "/a/b", parent "/a/" also gives "/a/b", a
            // null or empty parent returns the name as is (even null), and an empty name with
            // parent "/a" returns "/a".
            if (fileParentPath == null || fileParentPath.length() == 0) {
                return fileName;
            }
            if (fileName == null || fileName.length() == 0) {
                return fileParentPath;
            }
            // Only a trailing slash on the parent is checked, so parent "/a" with name "/b" yields
            // "/a//b".
            return fileParentPath.endsWith("/") ? fileParentPath + fileName : fileParentPath + "/" + fileName;
        }

        /** A copy of src made through a Parcel, so nested objects are copied too. */
        public static FileObj clone(FileObj src) {
            Parcel p = Parcel.obtain();
            // src must not be null, or this call throws a NullPointerException.
            src.writeToParcel(p, 0);
            p.setDataPosition(0);
            FileObj copy = CREATOR.createFromParcel(p);
            // hasChild is not in the Parcel layout, so it is copied by hand; without this line
            // every clone would report false.
            copy.hasChild = src.hasChild;
            p.recycle();
            return copy;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(fileName);
            out.writeString(fileParentPath);
            out.writeInt(isDirectory ? 1 : 0);
            out.writeDouble(fileSize);
            out.writeLong(lastModified);
            out.writeString(permission);
            out.writeInt(hasThumbnail ? 1 : 0);
            out.writeString(fileId);
            out.writeString(mimeType);
            out.writeString(parentId);
            out.writeString(parentName);
            out.writeLong(parentCreateTime);
            out.writeLong(parentLastModified);
            out.writeLong(createTime);
            out.writeString(sourceUri);
            out.writeString(thumbnailUri);
            // thumbnail, image and audio each go through writeParcelable, which stores the class
            // name or a null marker.
            out.writeParcelable(thumbnail, flags);
            out.writeLong(urlExpiresIn);
            out.writeParcelable(image, flags);
            out.writeParcelable(audio, flags);
            out.writeString(coverId);
        }

        /**
         * Used by readParcelable for MsgObj.fileObjPath, by createTypedArray for
         * MsgObj.fileObjFiles, and directly by clone.
         */
        public static final Parcelable.Creator<FileObj> CREATOR = new Parcelable.Creator<FileObj>() {
            @Override
            public FileObj createFromParcel(Parcel in) {
                return new FileObj(in);
            }

            @Override
            public FileObj[] newArray(int size) {
                return new FileObj[size];
            }
        };
    }

    /** A picture's size, camera and place. */
    public static class ImageObj implements Parcelable {
        private int width;
        private int height;
        private String cameraMake;
        private String cameraModel;
        private double locationLatitude;
        private double locationLongitude;
        private double locationAltitude;
        private String orientation;

        /**
         * Width and height have no setters and stay as given here; camera, location and
         * orientation stay null or 0.0 until set, so a 0.0 latitude cannot be told apart from an
         * unset one.
         */
        public ImageObj(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Field order mirrors writeToParcel below.
         */
        private ImageObj(Parcel in) {
            width = in.readInt();
            height = in.readInt();
            cameraMake = in.readString();
            cameraModel = in.readString();
            locationLatitude = in.readDouble();
            locationLongitude = in.readDouble();
            locationAltitude = in.readDouble();
            orientation = in.readString();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getCameraMake() {
            return cameraMake;
        }

        public void setCameraMake(String cameraMake) {
            this.cameraMake = cameraMake;
        }

        public String getCameraModel() {
            return cameraModel;
        }

        public void setCameraModel(String cameraModel) {
            this.cameraModel = cameraModel;
        }

        public double getLocationLatitude() {
            return locationLatitude;
        }

        public void setLocationLatitude(double locationLatitude) {
            this.locationLatitude = locationLatitude;
        }

        public double getLocationLongitude() {
            return locationLongitude;
        }

        public void setLocationLongitude(double locationLongitude) {
            this.locationLongitude = locationLongitude;
        }

        public double getLocationAltitude() {
            return locationAltitude;
        }

        public void setLocationAltitude(double locationAltitude) {
            this.locationAltitude = locationAltitude;
        }

        public String getOrientation() {
            return orientation;
        }

        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(width);
            out.writeInt(height);
            out.writeString(cameraMake);
            out.writeString(cameraModel);
            out.writeDouble(locationLatitude);
            out.writeDouble(locationLongitude);
            out.writeDouble(locationAltitude);
            out.writeString(orientation);
        }

        /**
         * Reached through readParcelable when a FileObj's image slot is read.
         */
        public static final Parcelable.Creator<ImageObj> CREATOR = new Parcelable.Creator<ImageObj>() {
            @Override
            public ImageObj createFromParcel(Parcel in) {
                return new ImageObj(in);
            }

            @Override
            public ImageObj[] newArray(int size) {
                return new ImageObj[size];
            }
        };
    }

    /** A song's title, album, artist and length. */
    public static class AudioObj implements Parcelable {
        private String title;
        private String album;
        private String artist;
        private long duration;

        /**
         * No setters exist, so the four values come only from here or from a Parcel and do not
         * change afterwards.
         */
        public AudioObj(String title, String album, String artist, long duration) {
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.duration = duration;
        }

        private AudioObj(Parcel in) {
            title = in.readString();
            album = in.readString();
            artist = in.readString();
            duration = in.readLong();
        }

        public String getTitle() {
            return title;
        }

        public String getAlbum() {
            return album;
        }

        public String getArtist() {
            return artist;
        }

        public long getDuration() {
            return duration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(title);
            out.writeString(album);
            out.writeString(artist);
            out.writeLong(duration);
        }

        /**
         * Reached through readParcelable when a FileObj's audio slot is read.
         */
        public static final Parcelable.Creator<AudioObj> CREATOR = new Parcelable.Creator<AudioObj>() {
            @Override
            public AudioObj createFromParcel(Parcel in) {
                return new AudioObj(in);
            }

            @Override
            public AudioObj[] newArray(int size) {
                return new AudioObj[size];
            }
        };
    }

    /** A download or upload that has not finished, as the task database keeps it. */
    public static class UnFinishTaskObj implements Parcelable {
        private String taskId;
        private String msgId;
        private String appName;
        private int taskType;
        private int storageType;
        private String fileName;
        private String srcPath;
        private String destPath;
        /**
         * size and progress are longs set independently; nothing here keeps progress within size.
         */
        private long size;
        private long progress;
        private int status;
        private int netType;
        private int errCode;
        private String errMsg;

        /**
         * Every field starts at null or 0; callers fill it through the setters, one per field.
         */
        public UnFinishTaskObj() {
        }

        /**
         * Reads in writeToParcel's order below.
         */
        private UnFinishTaskObj(Parcel in) {
            taskId = in.readString();
            msgId = in.readString();
            appName = in.readString();
            taskType = in.readInt();
            storageType = in.readInt();
            fileName = in.readString();
            srcPath = in.readString();
            destPath = in.readString();
            size = in.readLong();
            progress = in.readLong();
            status = in.readInt();
            netType = in.readInt();
            errCode = in.readInt();
            errMsg = in.readString();
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public int getTaskType() {
            return taskType;
        }

        public void setTaskType(int taskType) {
            this.taskType = taskType;
        }

        public int getStorageType() {
            return storageType;
        }

        public void setStorageType(int storageType) {
            this.storageType = storageType;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getSrcPath() {
            return srcPath;
        }

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public String getDestPath() {
            return destPath;
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getProgress() {
            return progress;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getNetType() {
            return netType;
        }

        public void setNetType(int netType) {
            this.netType = netType;
        }

        public int getErrCode() {
            return errCode;
        }

        public void setErrCode(int errCode) {
            this.errCode = errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Must match UnFinishTaskObj(Parcel) field for field, since MsgObj reads unFinishTasks
            // through createTypedArray with this type's CREATOR.
            out.writeString(taskId);
            out.writeString(msgId);
            out.writeString(appName);
            out.writeInt(taskType);
            out.writeInt(storageType);
            out.writeString(fileName);
            out.writeString(srcPath);
            out.writeString(destPath);
            out.writeLong(size);
            out.writeLong(progress);
            out.writeInt(status);
            out.writeInt(netType);
            out.writeInt(errCode);
            out.writeString(errMsg);
        }

        /**
         * Used by createTypedArray when a MsgObj's unFinishTasks array is read.
         */
        public static final Parcelable.Creator<UnFinishTaskObj> CREATOR = new Parcelable.Creator<UnFinishTaskObj>() {
            @Override
            public UnFinishTaskObj createFromParcel(Parcel in) {
                return new UnFinishTaskObj(in);
            }

            @Override
            public UnFinishTaskObj[] newArray(int size) {
                return new UnFinishTaskObj[size];
            }
        };
    }
}
