/*
 * Keeps an ordered list of TaskInfo objects that share a storage type and a group id, and walks
 * them one at a time with a cursor. mProgressIndex is -1 before the walk, nextTask moves it
 * forward and adds the finished task's size to mProgressSize, and currentTask reads the task under
 * it. mFilesTotalSize caches the sum of non-directory sizes: refreshTotalFileSize recomputes it
 * and replaceTask adjusts it, while addTask and removeTask leave it as it is. removeAll clears the
 * list and resets the cursor and both sums.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class TaskInfoGroup {
    
    static String createGroupId() {
        return UUID.randomUUID().toString();
    };
    
    private int                    mStorageType;
    private String                 mUuid;
    private ArrayList<TaskInfo>    mTaskInfos = new ArrayList<TaskInfo>();
    private int                    mProgressIndex;
    private long                   mProgressSize;
    private long                   mFilesTotalSize = 0;
    private String                 appName;
    private int                    appType;
    private int                    netType;
    private int                    thumbnailType;
    private String                 accountName;
    private Context                mContext;
    private boolean                isShowNotificationBar;
    
    public TaskInfoGroup(Context context, int storageType, String uuid) {
    	
        this.mStorageType   = storageType;
        this.mUuid          = uuid;
        
        // -1 marks that no task has been handed out yet; nextTask turns it into 0 on its first
        // call.
        this.mProgressIndex = -1;
        this.mProgressSize  = 0;
        this.mContext       = context;
    }
    
    public Context getContext() {
        return mContext;
    }
    
    public String getUuid() {
        return this.mUuid;
    }
    
    public int getStorageType() {
        return this.mStorageType;
    }
    
    public TaskInfo getChildAt(int index) {
        return this.mTaskInfos.get(index);
    }
    
    public int getCount() {
        return this.mTaskInfos.size();
    }
    
    /**
     * Recounts from scratch, so this is how the cache is brought back in line after addTask or
     * removeTask. Example: files of 100 and 50 bytes plus a folder of 4096 give 150.
     */
    public long refreshTotalFileSize() {
    	
    	this.mFilesTotalSize = 0;
    	
    	for (TaskInfo ti : this.mTaskInfos) {
            // skip folder size    		
            if(!ti.isDirectory) {
            	this.mFilesTotalSize += ti.size;
            }     		
    	}
    	
    	return this.mFilesTotalSize;
    }
    
    public long getTotalFileSize(boolean brefresh) {
    	if (brefresh) return this.refreshTotalFileSize();
    	return this.mFilesTotalSize;
    }
    
    public void setTotalFileSize(long totalFileSize) {
    	this.mFilesTotalSize = totalFileSize;
    }
    
    public void addTask(TaskInfo taskInfo) {
        this.mTaskInfos.add(taskInfo);
    }

    /**
     * ArrayList.remove uses equals, which TaskInfo does not override, so only this exact object is
     * removed; mProgressIndex is not shifted, so afterwards the cursor can point at a different
     * task.
     */
    public void removeTask(TaskInfo taskInfo) {
        this.mTaskInfos.remove(taskInfo);
    } 
    
    public void setProgressIndex(int index) {
        this.mProgressIndex = index;
    }
    
    public int getProgressIndex() {
        return this.mProgressIndex;
    }

    public void setProgressSize(long size) {
        this.mProgressSize = size;
    }
    
    public long getProgressSize() {
        return this.mProgressSize;
    }
    
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }
    
    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }
    
    public int getThumbnailType() {
        return thumbnailType;
    }

    public void setThumbnailType(int thumbnailType) {
        this.thumbnailType = thumbnailType;
    }
    
    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    
    public boolean isShowNotificationBar() {
        return isShowNotificationBar;
    }
    
    public void setShowNotificationBar(boolean isShowNotificationBar) {
        this.isShowNotificationBar = isShowNotificationBar;
    }
    
    public void removeAll() {
        this.mTaskInfos.clear();
        
        this.mProgressIndex     = -1;
        this.mProgressSize      = 0;
        this.mFilesTotalSize    = 0;
    }
    
    /**
     * Jumps the cursor to the first task without adding anything to mProgressSize; with an empty
     * list it returns to -1.
     */
    public void moveToFrist() {
        if (getCount() > 0) {
            this.mProgressIndex = 0;
        } else {
            this.mProgressIndex = -1;
        }
    }
    
    public TaskInfo currentTask() {
        TaskInfo ti = null;
        if (getCount() > 0 &&
            this.mProgressIndex >= 0 &&
            this.mProgressIndex < getCount()) {
            ti = getChildAt(this.mProgressIndex);
        }
        return ti;
    }
    
    /**
     * True only when the cursor sits on a task that has a successor, so it is false at -1 even for
     * a non-empty list; with three tasks it is true at indexes 0 and 1.
     */
    public boolean hasNext() {
        int next = this.mProgressIndex;
        if (getCount() > 0 &&
            next >= 0 &&
            next < getCount() - 1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Example with three tasks: from -1 the first call returns task 0 and adds nothing. The second
     * adds task 0's size and returns task 1, and the third adds task 1's size and returns task 2.
     * The fourth sets the index to 3 and returns null without adding task 2's size. Directories
     * add nothing.
     */
    public  TaskInfo nextTask() {
        TaskInfo ti = null;
        
        if (getCount() > 0) {
        	int last = this.mProgressIndex;
            this.mProgressIndex++;
            
            if (this.mProgressIndex < getCount()) {
                if(last >= 0 && !getChildAt(last).isDirectory())
                	this.mProgressSize += getChildAt(last).getSize();
                ti = getChildAt(this.mProgressIndex);
            } else {
            	this.mProgressIndex = getCount();
            }
        }
        
        return ti;
    } 
    
    /**
     * A null task is ignored. An out-of-range index throws from ArrayList.get. The cached total
     * drops the old task's size and adds the new task's size, each only when that task is not
     * a directory.
     */
    public void replaceTask(int index, TaskInfo ti) {
    	if(null == ti) {
    		return;
    	}
    	
    	TaskInfo tiPrev = this.mTaskInfos.get(index);
    	if(null != tiPrev && !tiPrev.isDirectory()) {
    		this.mFilesTotalSize -= tiPrev.size;
    	}
    	if(!ti.isDirectory()) {
    		this.mFilesTotalSize += ti.size;
    	}
    	this.mTaskInfos.set(index, ti);    	
    }
}
