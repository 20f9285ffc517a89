/*
 * Schedules cloud operations, each a CloudTask, onto three separate fixed pools of five threads:
 * common work, thumbnails and URL requests. Each handler instance owns one task list per kind and
 * registers it in a static registry shared by all instances, so pools, slot counters and cursors
 * are global while the queues belong to each handler. Adding a task queues it and calls the
 * matching notify method, which walks the registered lists round-robin and starts pending tasks
 * while slots remain. When a task finishes, its listener returns the slot, drops the task and runs
 * the scheduler again. quitHandler, or cloud type 6, unregisters and nulls the lists.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveOperation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudHandler extends Handler {

    /**
     * sThreadCounter starts at this value and drops by one per started task, so at most five
     * common tasks run at once through this scheduler.
     */
    private static final int MAX_THREADS = 5;
    protected static ExecutorService sExecutorService =
            (ExecutorService)Executors.newFixedThreadPool(MAX_THREADS);
    /**
     * One entry per live handler, in registration order, which is also the round-robin order.
     */
    protected static ArrayList<CloudTaskList> sCloudTaskLists = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter = MAX_THREADS;
    /**
     * Index of the list whose task was started last, or -1 before any; the next pass begins at the
     * list after it, so no single handler can take every slot.
     */
    protected static int sLastIndex = -1;

    /**
     * Thumbnails use the same scheme with their own pool, registry, slot count and cursor, so they
     * never take a slot from common or URL tasks.
     */
    private static final int MAX_THREADS_THUMBNAIL = 5;
    protected static ExecutorService sExecutorService_thumbnail =
            (ExecutorService)Executors.newFixedThreadPool(MAX_THREADS_THUMBNAIL);
    protected static ArrayList<CloudTaskList> sCloudTaskLists_thumbnail = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter_thumbnail = MAX_THREADS_THUMBNAIL;
    protected static int sLastIndex_thumbnail = -1;

    private static final int MAX_THREADS_URL = 5;
    protected static ExecutorService sExecutorService_url =
            (ExecutorService)Executors.newFixedThreadPool(MAX_THREADS_URL);
    protected static ArrayList<CloudTaskList> sCloudTaskLists_url = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter_url = MAX_THREADS_URL;
    protected static int sLastIndex_url = -1;

    public static boolean isCancelCopy = false;
    public static InputStream inputStream = null;
    public static LiveOperation operation = null;

    protected static void addCloudTaskList(CloudTaskList cloudTaskList) {
        sCloudTaskLists.add(cloudTaskList);
    }

    protected static void removeCloudTaskList(CloudTaskList cloudTaskList) {
        sCloudTaskLists.remove(cloudTaskList);
    }

    /**
     * Starts pending tasks round-robin until the slots run out or a full pass finds nothing.
     * Example with lists [A, B], cursor -1 and five free slots: the cursor becomes 1, so the first
     * step wraps to A; A yields t1, the cursor becomes 0 and four slots remain; B yields nothing;
     * back at A, a second pending task is started, or, if there is none, index 0 equals the cursor
     * with no task and the loop stops.
     */
    protected static void notifyTaskListChanged() {
        if(sCloudTaskLists.size() > 0) {
            // Reset when unset, or when it points past the end after a list was removed; the last
            // index makes the first step wrap to 0.
            if(sLastIndex == -1 || sLastIndex >= sCloudTaskLists.size()) {
                sLastIndex = sCloudTaskLists.size()-1;
            }
            int startIndex = sLastIndex;
            while(sThreadCounter > 0) {
                startIndex++;
                startIndex = startIndex%sCloudTaskLists.size();
                final CloudTaskList cloudTaskList = sCloudTaskLists.get(startIndex);
                // executeOnExecutor marks a task RUNNING at once, so on the next visit this skips
                // it and returns the list's next pending task.
                final CloudTask task = cloudTaskList.getPendingTask();
                if(task != null) {
                    sLastIndex = startIndex;
                    // Runs from onPostExecute and ignores the result code; it frees the slot and
                    // reschedules, so the freed slot is refilled right away.
                    task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int hasAuth) {
                            sThreadCounter++;
                            cloudTaskList.removeTask(task);
                            notifyTaskListChanged();
                        }
                    });
                    // The slot is taken before the task is handed to the executor, so the loop
                    // condition already counts it.
                    sThreadCounter--;
                    task.executeOnExecutor(sExecutorService);
                }
                // Stops only on returning to the list that last yielded a task and finding it
                // empty, which means one full pass found nothing pending; an empty list in between
                // just moves the index on.
                if(startIndex == sLastIndex && task == null) {
                    break;
                }
            }
            if(startIndex != sLastIndex) {
                sLastIndex = startIndex;
            }
        }
    }

    protected static void addCloudTaskList_thumbnail(CloudTaskList cloudTaskList) {
        sCloudTaskLists_thumbnail.add(cloudTaskList);
    }

    protected static void removeCloudTaskList_thumbnail(CloudTaskList cloudTaskList) {
        sCloudTaskLists_thumbnail.remove(cloudTaskList);
    }

    /**
     * Same algorithm as notifyTaskListChanged, applied to the thumbnail registry, pool and
     * counter.
     */
    protected static void notifyTaskListChanged_thumbnail() {
        if(sCloudTaskLists_thumbnail.size() > 0) {
            if(sLastIndex_thumbnail == -1 || sLastIndex_thumbnail >= sCloudTaskLists_thumbnail.size()) {
                sLastIndex_thumbnail = sCloudTaskLists_thumbnail.size()-1;
            }
            int startIndex = sLastIndex_thumbnail;
            while(sThreadCounter_thumbnail > 0) {
                startIndex++;
                startIndex = startIndex%sCloudTaskLists_thumbnail.size();
                final CloudTaskList cloudTaskList = sCloudTaskLists_thumbnail.get(startIndex);
                final CloudTask task = cloudTaskList.getPendingTask();
                if(task != null) {
                    sLastIndex_thumbnail = startIndex;
                    task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int hasAuth) {
                            sThreadCounter_thumbnail++;
                            cloudTaskList.removeTask(task);
                            notifyTaskListChanged_thumbnail();
                        }
                    });
                    sThreadCounter_thumbnail--;
                    task.executeOnExecutor(sExecutorService_thumbnail);
                }
                if(startIndex == sLastIndex_thumbnail && task == null) {
                    break;
                }
            }
            if(startIndex != sLastIndex_thumbnail) {
                sLastIndex_thumbnail = startIndex;
            }
        }
    }

    protected static void addCloudTaskList_url(CloudTaskList cloudTaskList) {
        sCloudTaskLists_url.add(cloudTaskList);
    }

    protected static void removeCloudTaskList_url(CloudTaskList cloudTaskList) {
        sCloudTaskLists_url.remove(cloudTaskList);
    }

    /**
     * Same algorithm again, applied to the URL registry, pool and counter.
     */
    protected static void notifyTaskListChanged_url() {
        if(sCloudTaskLists_url.size() > 0) {
            if(sLastIndex_url == -1 || sLastIndex_url >= sCloudTaskLists_url.size()) {
                sLastIndex_url = sCloudTaskLists_url.size()-1;
            }
            int startIndex = sLastIndex_url;
            while(sThreadCounter_url > 0) {
                startIndex++;
                startIndex = startIndex%sCloudTaskLists_url.size();
                final CloudTaskList cloudTaskList = sCloudTaskLists_url.get(startIndex);
                final CloudTask task = cloudTaskList.getPendingTask();
                if(task != null) {
                    sLastIndex_url = startIndex;
                    task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int hasAuth) {
                            sThreadCounter_url++;
                            cloudTaskList.removeTask(task);
                            notifyTaskListChanged_url();
                        }
                    });
                    sThreadCounter_url--;
                    task.executeOnExecutor(sExecutorService_url);
                }
                if(startIndex == sLastIndex_url && task == null) {
                    break;
                }
            }
            if(startIndex != sLastIndex_url) {
                sLastIndex_url = startIndex;
            }
        }
    }

    /**
     * Per-handler queue for one kind of task. A task stays in the list while it runs and leaves
     * only through removeTask, so lookups must skip tasks that are no longer PENDING. Each
     * instance is an inner instance tied to its handler.
     */
    private class CloudTaskList {
        List<CloudTask> taskList = new ArrayList<CloudTask>();
        ExecutorService executor;

        CloudTaskList(ExecutorService executorService) {
            executor = executorService;
        }

        public ExecutorService getExecutor() {
            return executor;
        }

        /**
         * Returns the first PENDING task in list order, or null. Position therefore decides when a
         * task runs: appended tasks run in arrival order, while tasks put at index 0 run before
         * older ones.
         */
        public CloudTask getPendingTask() {
            if(taskList != null) {
                for(CloudTask task: taskList) {
                    if(task.getStatus() == AsyncTask.Status.PENDING) {
                        return task;
                    }
                }
            }
            return null;
        }

        /**
         * Only a task actually found in the list is touched; if it is still RUNNING, it is
         * cancelled with interruption allowed.
         */
        public void removeTask(CloudTask removeTask) {
            if(taskList.remove(removeTask)) {
                if(removeTask.getStatus() == AsyncTask.Status.RUNNING) {
                    removeTask.cancel(true);
                }
            }
        }

        /**
         * Null is ignored, and other tasks are appended, so common and URL tasks run first-in,
         * first-out.
         */
        public void addTask(CloudTask addTask) {
            if(addTask != null) {
                taskList.add(addTask);
            }
        }

        /**
         * Each new task is compared only against tasks already queued, not against others in the
         * same batch; then the whole batch goes to the front in its given order, ahead of older
         * thumbnail requests.
         */
        public void addThumbnailTask(List<CloudTask> addTaskList) {
            if(addTaskList != null) {
                for(CloudTask addTask:addTaskList) {
                    boolean isEqual = false;
                    // Find if there exist duplicate task
                    // When equal and is not duplicate task, it means oringal task
                    for(CloudTask task: taskList) {
                        isEqual = isTaskEqual(addTask, task);
                        // The first match not already flagged is the original. If it has started,
                        // the newcomer is flagged; if it is still pending, the old one is flagged
                        // instead. In this class the flag only keeps a task from being matched as
                        // the original again; getPendingTask still returns flagged tasks.
                        if(isEqual && !task.getIsDuplicateTask()) {
                            if(task.getStatus() != AsyncTask.Status.PENDING) {
                                // Leave it for fetch thumbnail continually
                                addTask.setIsDuplicateTask(true);
                            }else {
                                // Remove the task, new thumbnail fetch request is not needed.
                                task.setIsDuplicateTask(true);
                            }
                            break;
                        }
                    }
                }

                taskList.addAll(0,addTaskList);
            }
        }

        /**
         * Tasks whose message carries an id go to the back with no duplicate check. All others go
         * to the front after the same flagging as the batch version, so the newest thumbnail
         * request is the next one picked.
         */
        public void addThumbnailTask(CloudTask addTask) {
            if(addTask != null) {
                MsgObj msgObj = addTask.getMsgObj();
                if(msgObj != null && msgObj.getMsgId() != null) {
                    taskList.add(addTask);
                    return;
                }

                boolean isEqual = false;
                // Find if there exist duplicate task
                // When equal and is not duplicate task, it means oringal task
                for(CloudTask task: taskList) {
                    isEqual = isTaskEqual(addTask, task);
                    if(isEqual && !task.getIsDuplicateTask()) {
                        if(task.getStatus() != AsyncTask.Status.PENDING) {
                            // Leave it for fetch thumbnail continually
                            addTask.setIsDuplicateTask(true);
                        }else {
                            // Remove the task, new thumbnail fetch request is not needed.
                            task.setIsDuplicateTask(true);
                        }
                        // First use move to top strategy for thumbnail. So return here
                        taskList.add(0,addTask);
                        return;
                    }
                }

                taskList.add(0,addTask);
            }
        }

        /**
         * Matches on file id, full path and argument, with null replaced by the text "null" so
         * that two missing values compare equal. Only an existing task whose message has no id can
         * match; the id of aTask is not checked.
         */
        private boolean isTaskEqual(CloudTask aTask, CloudTask bTask) {
            MsgObj amsgObj = aTask.getMsgObj();
            MsgObj bmsgObj = bTask.getMsgObj();
            if(amsgObj == null || bmsgObj == null) {
                return false;
            }
            MsgObj.FileObj afileObj = amsgObj.getFileObjPath();
            if(afileObj == null) {
                // When there is no path object, the files array must be non-null and non-empty, or
                // this line throws.
                afileObj = amsgObj.getFileObjFiles()[0];
            }
            MsgObj.FileObj bfileObj = bmsgObj.getFileObjPath();
            if(bfileObj == null) {
                bfileObj = bmsgObj.getFileObjFiles()[0];
            }
            if(afileObj == null || bfileObj == null) {
                return false;
            }
            String aFileId = afileObj.getFileId() == null ? "null" : afileObj.getFileId();
            String aFileFullPath = afileObj.getFullPath() == null ? "null" : afileObj.getFullPath();
            String aArgument = amsgObj.getArgument() == null ? "null" : amsgObj.getArgument();
            String bFileId = bfileObj.getFileId() == null ? "null" : bfileObj.getFileId();
            String bFileFullPath = bfileObj.getFullPath() == null ? "null" : bfileObj.getFullPath();
            String bArgument = bmsgObj.getArgument() == null ? "null" : bmsgObj.getArgument();
            if(aFileId.equals(bFileId) &&
                    aFileFullPath.equals(bFileFullPath) &&
                    aArgument.equals(bArgument)) {
                // Condition for thumbnail only
                if(bmsgObj.getMsgId() == null) {
                    return true;
                }
            }

            return false;
        }

        public int getTaskListSize() {
            return taskList.size();
        }
    }

    /**
     * Set in the constructor and nulled by removeHomeCloudTaskList; the add methods below use them
     * without a null check, so they must not be called after quitHandler or setCloudType(6).
     */
    private CloudTaskList commonTaskList = null;
    private CloudTaskList thumbnailTaskList = null;
    private CloudTaskList urlTaskList = null;
    private int mType;

    /**
     * The task is queued and then scheduled immediately, so it starts within this call if a common
     * slot is free.
     */
    public void addCommonTask(CloudTask commonTask) {
        commonTaskList.addTask(commonTask);
        notifyTaskListChanged();
    }

    public void addThumbnailTask(CloudTask thumbnailTask) {
        thumbnailTaskList.addThumbnailTask(thumbnailTask);
        notifyTaskListChanged_thumbnail();
    }

    public void addThumbnailTask(List<CloudTask> thumbnailTasks) {
        thumbnailTaskList.addThumbnailTask(thumbnailTasks);
        notifyTaskListChanged_thumbnail();
    }

    public void addUrlTask(CloudTask urlTask) {
        urlTaskList.addTask(urlTask);
        notifyTaskListChanged_url();
    }

    /**
     * Registers this handler's three lists in the shared registries; nothing starts until a task
     * is added.
     */
    public CloudHandler(Looper looper) {
        super(looper);
        commonTaskList = new CloudTaskList(sExecutorService);
        thumbnailTaskList = new CloudTaskList(sExecutorService_thumbnail);
        urlTaskList = new CloudTaskList(sExecutorService_url);
        addCloudTaskList(commonTaskList);
        addCloudTaskList_thumbnail(thumbnailTaskList);
        addCloudTaskList_url(urlTaskList);
    }

    public void quitHandler() {
        removeHomeCloudTaskList();
    }

    /**
     * Once the lists are unregistered, their pending tasks are never started, while tasks already
     * running still finish and call back into the detached list. A second call passes null to
     * ArrayList.remove, which finds nothing and returns false.
     */
    private void removeHomeCloudTaskList() {
        removeCloudTaskList(commonTaskList);
        removeCloudTaskList_thumbnail(thumbnailTaskList);
        removeCloudTaskList_url(urlTaskList);
        commonTaskList = null;
        thumbnailTaskList = null;
        urlTaskList = null;
    }

    /**
     * The type is only stored and returned by getCloudType; value 6 is the only one that changes
     * behaviour here.
     */
    public void setCloudType(int cloudType) {
        mType = cloudType;
        // Type 6 does not use the shared task lists
        if(mType == 6) {
            removeHomeCloudTaskList();
        }
    }

    public int getCloudType() {
        return mType;
    }
}
