/*
 * Holds the state of one upload or download task for the cloud storage service: its identity,
 * paths, byte counters, retry count, status code and error details. It also holds the Messenger
 * and MsgObj used to reply to whoever asked for the task. A task may belong to a TaskInfoGroup,
 * which isFirst consults to tell whether this task heads the group. Counters and status are
 * volatile, so a worker thread can update them while other threads read them. Some of the fields
 * cross process boundaries through Parcelable, and the parcel constructor must read them in the
 * exact order writeToParcel writes them.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.UUID;

public class TaskInfo implements Parcelable {
    
    /**
     * Task kind codes compared against taskType by isDownLoadType and isUpLoadingType; they are
     * compile-time constants, so a non-static inner class may declare them.
     */
    public class TaskType {
        public static final int DOWNLOAD = 0;
        public static final int UPLOAD   = 1;
    }
    
    protected int                taskType;
    protected int                storageType;
    protected String             taskId;
    protected String             fileName        = "";
    protected String             srcPath         = "";
    protected String             tmpPath         = "";
    protected String             dstPath         = "";
    protected String             fileId          = "";
    /**
     * volatile makes each single read or write of these counters visible across threads and atomic
     * even for long values, but read-modify-write updates such as incrementing tryCounter are not
     * atomic.
     */
    protected volatile long      progress        = 0;
    protected volatile long      size            = 0;
    //file offset for block uploading or downloading
    protected volatile long      offset          = 0;
    protected volatile int       tryCounter      = 0;
    protected volatile long      speed           = 0;
    /**
     * Starts true for every task; setNewTask is the only way to clear it.
     */
    protected volatile boolean   isNewTask       = true;
    protected boolean            isDirectory;
    protected String             lastModifidTime;
    /**
     * Status code read by the is* helpers: 1 running, 2 cancel, 5 stop, 6 error; the constructors
     * start it at 0.
     */
    protected volatile int       status;
    
    protected String             errorMsg        = "";
    protected int                errorCode;
    protected MsgObj.FileObj     copyDir;
    protected MsgObj.FileObj[]   copyfile;
    protected String             msgId;
    
    protected TaskInfoGroup      group;
    protected Messenger          replyto;
    protected MsgObj             msgObj;
    
    public Messenger getReplyto() {
        return replyto;
    }

    public void setReplyto(Messenger replyto) {
        this.replyto = replyto;
    }

    public MsgObj getMsgObj() {
        return msgObj;
    }

    public void setMsgObj(MsgObj msgObj) {
        this.msgObj = msgObj;
    }

    /**
     * Each call yields a new random UUID string, so tasks made by the public constructors get
     * distinct ids unless setTaskId overwrites one.
     */
    static String createTaskId() {
        return UUID.randomUUID().toString();
    };
    
    //constructor
    public TaskInfo (int taskType, int storageType) {
        this(taskType, storageType, null);
    }
        
    /**
     * group may be null, and isFirst then returns false; the constructor only stores the reference
     * and does not add the task to the group, so the caller must also call addTask on it.
     */
    public TaskInfo (int taskType, int storageType, TaskInfoGroup group) {
        this.taskId      = createTaskId();
        this.taskType    = taskType;
        this.storageType = storageType;
        this.status      = 0;
        this.group       = group;
    }
    
    public TaskInfoGroup getGroup() {
        return this.group;
    }
    
    /**
     * Compares by reference: true only when the group exists, has at least one child and child 0
     * is this very object, so an equal-looking copy at index 0 still yields false.
     */
    public boolean isFirst() {
        boolean first = false;
        
        if (this.group != null && this.group.getCount() > 0) {
            if (this.group.getChildAt(0) == this) {
                first = true;
            }
        }
        
        return first;
    }
    
    public int getTaskType() {
        return this.taskType;
    }

    public int getStorageType() {
        return this.storageType;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSrcPath() {
        return this.srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }
    
    public String getTmpPath() {
        return this.tmpPath;
    }
    
    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }
    
    public String getDstPath() {
        return this.dstPath;
    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getProgress() {
        return this.progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
    
    public long getSize() {
        return this.size;
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getTryCounter() {
        return tryCounter;
    }
    
    public void setTryCounter(int tryCounter) {
        this.tryCounter = tryCounter;
    }

    public long getSpeed() {
        return this.speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
    
    public boolean isNewTask() {
        return this.isNewTask;
    }
    
    public void setNewTask(boolean isNewTask) {
        this.isNewTask = isNewTask;
    }    
    
    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }
    
    public String getLastModifidTime() {
        return lastModifidTime;
    }

    public void setLastModifidTime(String lastModifidTime) {
        this.lastModifidTime = lastModifidTime;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }
    
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    
    public int getStatus() {
        return this.status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    /**
     * Each status check tests one exact code, so a task in any other state, such as 0 before it
     * starts, answers false to all four.
     */
    public boolean isRunning() {
        return (this.status == 1) ? true : false;
    }
    
    public boolean isCancel() {
        return (this.status == 2) ? true : false;
    }
    
    public boolean isStop() {
        return (this.status == 5) ? true : false;
    }
    
    public boolean isError() {
        return (this.status == 6) ? true : false;
    }
    
    public boolean isDownLoadType() {
        return (getTaskType() == TaskType.DOWNLOAD); 
    }
    
    public boolean isUpLoadingType() {
        return (getTaskType() == TaskType.UPLOAD); 
    }
    
    public MsgObj.FileObj getCopyDir() {
        return copyDir;
    }
    
    
    public void setCopyDir(MsgObj.FileObj copyDir) {
        this.copyDir = copyDir;
    }

    public MsgObj.FileObj[] getCopyfile() {
        return copyfile;
    }

    public void setCopyfile(MsgObj.FileObj[] copyfile) {
        this.copyfile = copyfile;
    }
    
    public String getMsgId() {
        return msgId;
    }
    
    public void setMsgId(String id) {
        this.msgId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Writes ten fields in this order: storage type, id, file name, destination path, progress,
     * size, status, error message, error code and speed; adding a field means adding the matching
     * read at the same position in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(storageType);
        dest.writeString(taskId);
        dest.writeString(fileName);
        dest.writeString(dstPath);
        dest.writeLong(progress);
        dest.writeLong(size);
        dest.writeInt(status);
        dest.writeString(errorMsg);
        dest.writeInt(errorCode);
        dest.writeLong(speed);
    }
    
    public static final Parcelable.Creator<TaskInfo> CREATOR =
            new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };
    
    /**
     * Reads the fields back in write order. Fields not in the parcel keep their Java defaults or
     * declared initial values, so taskType reads as 0 (DOWNLOAD), group, replyto and msgObj are
     * null, srcPath, tmpPath and fileId are empty, and isNewTask is true.
     */
    private TaskInfo(Parcel in) {
        this.storageType = in.readInt();
        this.taskId      = in.readString();
        this.fileName    = in.readString();
        this.dstPath     = in.readString();
        this.progress    = in.readLong();
        this.size        = in.readLong();
        this.status      = in.readInt();
        this.errorMsg    = in.readString();
        this.errorCode   = in.readInt();
        this.speed       = in.readLong();
    }
}
