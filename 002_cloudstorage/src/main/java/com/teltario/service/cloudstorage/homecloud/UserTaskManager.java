/*
 * Queues user tasks, which are AsyncTask subclasses, and runs them one at a time per queue. A task
 * bound to a tunnel connection goes into that connection's UserTaskList, which keeps four queues
 * (thumbnails, file searches, uploads and downloads, and everything else), each drained by its own
 * single-thread executor; every other task goes to the shared commonTaskList. Only the head of a
 * queue is started, and its completion listener removes it and calls back into
 * excuteTunnelTaskList or excuteCommonTask to start the next one. A failure sets the list's
 * bForceConnect flag, which holds back all four queues of that connection until onConnectResult
 * reports a successful connect; a failed connect or a closed connection cancels running tasks and
 * reports an error code to those still waiting.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.SearchFile;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserConnectionTask;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as a callback on each connection that gets a task list, so connect results and
 * closes arrive in onConnectResult and onConnectClose; the callback is removed again when the list
 * is dropped by exit or closeTaskByConnection.
 */
public class UserTaskManager implements ITaskMananger, HcConnection.IConnectionCallback {
    private static final String TAG = "UserTaskManager.java";
    private static final boolean DBG = HcConstants.DBG;

    /**
     * All fields are static, so a single set of values is shared by every user of the class rather
     * than held per instance.
     */
    protected static class TaskParameter {
        static String entryId;
        static boolean isFolder;
        static String thumnailSize;
        static String parentId;
        static String folderId;
        static String queryString;
        static int page;
        static int pagesize;
        static int sort;
        static int sortByDesc;
        static boolean pageEnable;
        static String folderName;
        static String fileName;
        static String fileId;
    }

    /**
     * Upload and Download are the kinds that UserTaskList.addTask routes to the entity queue.
     */
    private boolean isEntityTask(UserTasks userTask) {
        if (userTask instanceof Upload || userTask instanceof Download) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isThumbnailTask(UserTasks userTask) {
        if (userTask instanceof GetFileThumnail) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isSearchFileTask(UserTasks userTask) {
        if (userTask instanceof SearchFile) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a GetFileThumnail whose isInsert flag is set; such a task is queued just
     * behind the head instead of at the tail.
     */
    private boolean isInsertThumbnailTaskList(UserTasks userTask) {
        if (userTask instanceof GetFileThumnail) {
            GetFileThumnail gf = (GetFileThumnail) userTask;
            return gf.isInsert;
        } else {
            return false;
        }
    }

    /**
     * Holds the queues of one connection, or, for commonTaskList, of no connection. Each queue
     * runs on its own single-thread executor, so at most one task per queue runs at a time and the
     * four queues of a connection advance in parallel: a long download does not hold back
     * thumbnails or searches.
     */
    private class UserTaskList {
        List<UserTasks> taskList = new ArrayList<UserTasks>();
        List<UserTasks> thumbnailTaskList = new ArrayList<UserTasks>();
        List<UserTasks> searchFileTaskList = new ArrayList<UserTasks>();
        List<UserTasks> entityTaskList = new ArrayList<UserTasks>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
        ExecutorService searchFileExecutor = Executors.newSingleThreadExecutor();
        ExecutorService entityExecutor = Executors.newSingleThreadExecutor();
        /**
         * Set when a task finishes with failure and cleared by a successful connect in
         * onConnectResult or by a later success; while it is true the execute methods start
         * nothing and ask the connection to reconnect instead. One flag serves all four queues of
         * this list.
         */
        boolean bForceConnect = false;
        /**
         * Null for commonTaskList; for a per-connection list it is also the key under which the
         * list is stored in connList.
         */
        HcConnection hcConnection;

        UserTaskList(HcConnection connection) {
            hcConnection = connection;
        }

        public HcConnection getHcConnection() {
            return hcConnection;
        }

        public ExecutorService getExecutor() {
            return executor;
        }

        /**
         * Called only when the list is discarded; a shut-down executor rejects further tasks, so
         * the list must not be used again afterwards.
         */
        private void shutdownExecutors() {
            executor.shutdown();
            thumbnailExecutor.shutdown();
            searchFileExecutor.shutdown();
            entityExecutor.shutdown();
        }

        public ExecutorService getThumbnailExecutor() {
            return thumbnailExecutor;
        }

        public ExecutorService getSearchFileExecutor() {
            return searchFileExecutor;
        }

        public ExecutorService getEntityExecutor() {
            return entityExecutor;
        }

        /**
         * The head is the only task the execute methods ever start; null means the queue is empty.
         */
        public UserTasks getFirstTask() {
            if (taskList == null) {
                return null;
            }

            if (taskList.size() > 0) {
                return taskList.get(0);
            } else {
                return null;
            }
        }

        public UserTasks getFirstThumbnailTask() {
            if (thumbnailTaskList == null) {
                return null;
            }

            if (thumbnailTaskList.size() > 0) {
                return thumbnailTaskList.get(0);
            } else {
                return null;
            }
        }

        public UserTasks getFirstSearchFileTask() {
            if (searchFileTaskList == null) {
                return null;
            }

            if (searchFileTaskList.size() > 0) {
                return searchFileTaskList.get(0);
            } else {
                return null;
            }
        }

        public UserTasks getFirstEntityTask() {
            if (entityTaskList == null) {
                return null;
            }

            if (entityTaskList.size() > 0) {
                return entityTaskList.get(0);
            } else {
                return null;
            }
        }

        /**
         * A task is cancelled only if it is the running head of one of the queues; a task that is
         * still waiting is just dropped. It is removed from all four lists, because List.remove
         * does nothing where the task is absent, so callers need not know which queue holds it.
         * Removing does not start the next task; the manager's removeTask does that.
         */
        public void removeTask(UserTasks userTask) {
            if ((getFirstTask() == userTask || getFirstEntityTask() == userTask
                    || getFirstThumbnailTask() == userTask || getFirstSearchFileTask() == userTask)
                    && userTask.getStatus() == AsyncTask.Status.RUNNING) {
                userTask.cancel(true);
            }
            taskList.remove(userTask);
            thumbnailTaskList.remove(userTask);
            searchFileTaskList.remove(userTask);
            entityTaskList.remove(userTask);
        }

        /**
         * Routes by kind: Upload and Download to the entity queue, GetFileThumnail to the
         * thumbnail queue, SearchFile to the search queue, and anything else to taskList. A null
         * task is ignored, and adding never starts a task by itself.
         */
        public void addTask(UserTasks userTask) {
            if (DBG) Log.d(TAG, "before addTask clearAllTask size=" + taskList.size()
                    + ", this.entityTaskList.size:" + this.entityTaskList.size());
            if (userTask != null) {
                if (isEntityTask(userTask)) {
                    entityTaskList.add(userTask);
                } else if (isThumbnailTask(userTask)) {
                    if (DBG)
                        Log.d(TAG,
                                "before this.thumbnailTaskList.size():"
                                        + this.thumbnailTaskList.size());
                    // An empty queue must take the task at its end, because add(1, task) on an
                    // empty list throws IndexOutOfBoundsException.
                    if (thumbnailTaskList.size() == 0) {
                        thumbnailTaskList.add(userTask);
                    } else {
                        // Priority thumbnails go right behind the head of the queue
                        if (isInsertThumbnailTaskList(userTask)) {
                            // The head may already be running, so index 1 is the earliest slot
                            // that still waits. Example: [A running, B, C] plus priority P gives
                            // [A, P, B, C], and P starts as soon as A finishes; a second priority
                            // Q then gives [A, Q, P, B, C].
                            thumbnailTaskList.add(1, userTask);
                        } else {
                            thumbnailTaskList.add(userTask);
                        }
                    }

                    if (DBG)
                        Log.d(TAG,
                                "after this.thumbnailTaskList.size():"
                                        + this.thumbnailTaskList.size());
                } else if (isSearchFileTask(userTask)) {
                    if (DBG)
                        Log.d(TAG,
                                "before this.searchFileTaskList.size():"
                                        + this.searchFileTaskList.size());
                    searchFileTaskList.add(userTask);
                    if (DBG)
                        Log.d(TAG,
                                "after this.searchFileTaskList.size():"
                                        + this.searchFileTaskList.size());
                } else {
                    taskList.add(userTask);
                }
            }
            if (DBG) Log.d(TAG, "after addTask clearAllTask size=" + taskList.size()
                    + ", this.entityTaskList.size:" + this.entityTaskList.size());
        }

        public int getTaskListSize() {
            return taskList.size();
        }

        public int getEntityTaskListSize() {
            return entityTaskList.size();
        }

        public int getThumbnailTaskListSize() {
            return thumbnailTaskList.size();
        }

        public int getSearchFileTaskListSize() {
            return searchFileTaskList.size();
        }

        /**
         * Runs when a connection fails or goes away. Running tasks are cancelled and get no
         * onError here, tasks not yet started each get onError(errorCode), and finished tasks get
         * nothing.
         */
        public void clearAllTask(int errorCode) {
            if (DBG) Log.d(TAG, "before UserTaskList clearAllTask size=" + taskList.size()
                    + ", this.entityTaskList.size:" + this.entityTaskList.size() + ",errorCode:"
                    + errorCode);
            // Waiting tasks are collected first so onError runs only after every loop and clear is
            // done, and nothing onError does can change a list while it is being iterated.
            ArrayList<UserTasks> tl = new ArrayList<UserTasks>();
            for (UserTasks task : taskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else {
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        tl.add(task);
                    }
                }
            }

            for (UserTasks task : thumbnailTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else {
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        tl.add(task);
                    }
                }
            }

            for (UserTasks task : searchFileTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else {
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        tl.add(task);
                    }
                }
            }
            
            for (UserTasks task : entityTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else {
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        tl.add(task);
                    }
                }
            }
            // Emptied before onError is called, so the queues are already empty when the tasks
            // learn of the error.
            taskList.clear();
            thumbnailTaskList.clear();
            searchFileTaskList.clear();
            entityTaskList.clear();

            if (DBG) Log.d(TAG, "in UserTaskList clearAllTask size=" + taskList.size()
                    + ", this.entityTaskList.size:" + this.entityTaskList.size() + ",errorCode:"
                    + errorCode);

            for (UserTasks tasks : tl) {
                tasks.onError(errorCode);
            }
            tl.clear();
            if (DBG)
                Log.d(TAG, " after UserTaskList clearAllTask size=" + taskList.size()
                        + ", this.entityTaskList.size:" + this.entityTaskList.size()
                        + ",errorCode:" + errorCode);
        }
    }

    /**
     * Holds the tasks that do not use a tunnel connection; it has no connection, and
     * excuteCommonTask drains it through its taskList.
     */
    public UserTaskList commonTaskList = new UserTaskList(null);
    public UserContext userContext;
    public int resultCode;
    /**
     * One list per connection, created on that connection's first task and removed by exit or
     * closeTaskByConnection.
     */
    private HashMap<HcConnection, UserTaskList> connList = new HashMap<HcConnection, UserTaskList>();

    public UserTaskManager(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Tunnel tasks go to the list of their connection and all others to commonTaskList; the
     * matching queues are then kicked, so the task starts at once if it is at the head and the
     * connection is usable. Always returns 0.
     */
    @Override
    public int addTask(UserTasks userTask) {

        if (userTask.isTunnelConnectionTask()) {
            UserConnectionTask userConnectionTask = (UserConnectionTask) userTask;
            // A pending connection is asked to connect before the task is queued, so the connect
            // is already under way when the task reaches the head.
            if (userConnectionTask.getHcConnection().isPending()) {
                userConnectionTask.getHcConnection().connect(true);
            }
            UserTaskList connMonitor = connList.get(userConnectionTask.getHcConnection());

            // First task for this connection: the new list is stored, and this manager registers
            // as the connection's callback, which is how onConnectResult later learns of its
            // connects.
            if (connMonitor == null) {
                connMonitor = new UserTaskList(userConnectionTask.getHcConnection());
                connList.put(connMonitor.getHcConnection(), connMonitor);
                connMonitor.getHcConnection().addCallback(this);
                if (DBG) Log.d(TAG, "new Connection!Init ConnMointor.");
            }
            connMonitor.addTask(userTask);
            excuteTunnelTaskList(connMonitor);
        } else {
            commonTaskList.addTask(userTask);
            excuteCommonTask(commonTaskList);
        }

        return 0;
    }

    /**
     * The task is removed, and cancelled if it is a running head, and the queues are kicked again
     * so the next head can start. An unknown connection yields a null list, which
     * excuteTunnelTaskList accepts and ignores.
     */
    @Override
    public int removeTask(UserTasks userTask) {
        if (userTask.isTunnelConnectionTask()) {
            UserConnectionTask userConnectionTask = (UserConnectionTask) userTask;
            UserTaskList connMonitor = connList.get(userConnectionTask.getHcConnection());
            if (connMonitor != null) {
                connMonitor.removeTask(userTask);
            }
            excuteTunnelTaskList(connMonitor);
        } else {
            commonTaskList.removeTask(userTask);
            excuteCommonTask(commonTaskList);
        }
        return 0;
    }

    /**
     * Tears down every per-connection list with error code 6004, the same code that onConnectClose
     * uses: tasks are cancelled or told of the error, callbacks are removed and executors shut
     * down. commonTaskList is left as it is. Always returns 0.
     */
    @Override
    public int exit() {
        if (connList != null) {
            // Walks the values with an Iterator and clears connList only after the loop, so the
            // map is not changed while it is being iterated.
            Iterator<UserTaskList> userTaskListIt = connList.values().iterator();
            while (userTaskListIt.hasNext()) {
                UserTaskList item = userTaskListIt.next();
                item.clearAllTask(6004);
                item.getHcConnection().removeCallback(this);
                item.shutdownExecutors();
            }
            connList.clear();
        }

        return 0;
    }

    /**
     * Common re-entry point, called after a task is added or removed, from every completion
     * listener and after a successful connect. Each of the four queues is kicked in turn, and each
     * kick starts at most the head of its queue.
     */
    public void excuteTunnelTaskList(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d(TAG, "--- TaskManager excuteTunnelTaskList start ----");
            Log.d(TAG, "  connMonitor =" + connMonitor);
            if (connMonitor != null) {
                Log.d(TAG, "  connMonitor getTaskListSize=" + connMonitor.getTaskListSize());
                Log.d(TAG,
                        "  connMonitor getThumbnailTaskListSize="
                                + connMonitor.getThumbnailTaskListSize());
                Log.d(TAG,
                        "  connMonitor getSearchFileTaskListSize="
                                + connMonitor.getSearchFileTaskListSize());
                Log.d(TAG,
                        "  connMonitor getEntityTaskListSize="
                                + connMonitor.getEntityTaskListSize());
            }
            Log.d(TAG, "--- TaskManager excuteTunnelTaskList end ----");
        }
        if (connMonitor == null) {
            return;
        }
        // A queue is kicked only when it holds tasks, so an empty queue never triggers a connect.
        if (connMonitor.getTaskListSize() > 0) {
            excuteTask(connMonitor);
        }

        if (connMonitor.getThumbnailTaskListSize() > 0) {
            excuteThumbnailTask(connMonitor);
        }

        if (connMonitor.getSearchFileTaskListSize() > 0) {
            excuteSearchFileTask(connMonitor);
        }

        if (connMonitor.getEntityTaskListSize() > 0) {
            excuteEntityTask(connMonitor);
        }

    }


    /**
     * Starts or advances the search queue. The head is started only when the connection is
     * connected and bForceConnect is false; otherwise a connect is requested and the queue waits
     * for onConnectResult. A running head is left alone, so repeated kicks never start a task
     * twice.
     */
    private void excuteSearchFileTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d(TAG, "--- TaskManager excuteSearchFileTask start ----");
            Log.d(TAG, "  size=" + connMonitor.getSearchFileTaskListSize());
        }
        // The cast needs every task in a per-connection queue to be a UserConnectionTask, which
        // holds because only tunnel tasks are added to these lists.
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstSearchFileTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG) Log.d(TAG, "  connection isConnected()=" + curConnection.isConnected());
            if (DBG) Log.d(TAG, "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            if (DBG) Log.d(TAG, "  firstTask.getStatus()=" + firstTask.getStatus());
            if (DBG) Log.d(TAG, "  firstTask.retry=" + firstTask.retry);
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // A task kept at the head for its retry has run, and an AsyncTask runs only
                    // once: with the connection back it is dropped and the next one starts.
                    connMonitor.removeTask(firstTask);
                    excuteTunnelTaskList(connMonitor);
                } else if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {

                    // The listener is set before executeOnExecutor, so it is in place before the
                    // task can finish.
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            // A failure with retry set keeps the task at the head, so the queue
                            // waits for the reconnect, and clears the flag.
                            if (!isSuccess) {
                                if (firstTask.retry) {
                                    firstTask.retry = false;
                                } else {
                                    connMonitor.removeTask(firstTask);
                                }
                            } else {
                                connMonitor.removeTask(firstTask);
                            }

                            // Any failure pauses all four queues of this connection, since the
                            // re-kick below finds the flag set and asks for a reconnect. Example:
                            // search S fails with retry set, so S stays head with retry now false,
                            // the flag turns true and connect(true) is called; after a successful
                            // connect the flag is cleared, and S, now FINISHED, is dropped before
                            // the next search starts.
                            connMonitor.bForceConnect =!isSuccess;

                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(
                            connMonitor.getSearchFileExecutor());
                }
            } else {
                // At most one connect is requested at a time; while it is in progress the queue
                // just waits for onConnectResult to kick it again.
                if (!curConnection.isConnecting()) {
                    curConnection.connect(true);
                }
            }
        }

        if (DBG) Log.d(TAG, "--- TaskManager excuteSearchFileTask end ----");

    }

    /**
     * Same flow as excuteSearchFileTask, applied to the thumbnail queue and its executor.
     */
    private void excuteThumbnailTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d(TAG, "--- TaskManager excuteThumbnailTask start ----");
            Log.d(TAG, "  size=" + connMonitor.getThumbnailTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstThumbnailTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG) Log.d(TAG, "  connection isConnected()=" + curConnection.isConnected());
            if (DBG) Log.d(TAG, "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            if (DBG) Log.d(TAG, "  firstTask.getStatus()=" + firstTask.getStatus());
            if (DBG) Log.d(TAG, "  firstTask.retry=" + firstTask.retry);
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // A task kept at the head for its retry has run, and an AsyncTask runs only
                    // once: with the connection back it is dropped and the next one starts.
                    connMonitor.removeTask(firstTask);
                    excuteTunnelTaskList(connMonitor);
                } else if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {

                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            if (!isSuccess) {
                                if (firstTask.retry) {
                                    firstTask.retry = false;
                                } else {
                                    connMonitor.removeTask(firstTask);
                                }
                            } else {
                                connMonitor.removeTask(firstTask);
                            }

                            // A success also clears the flag, so a task that succeeds lifts a
                            // pause set by a failure in another queue of the same connection.
                            connMonitor.bForceConnect =!isSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(
                            connMonitor.getThumbnailExecutor());
                }
            } else {
                if (!curConnection.isConnecting()) {
                    curConnection.connect(true);
                }
            }
        }

        if (DBG) Log.d(TAG, "--- TaskManager excuteThumbnailTask end ----");

    }

    /**
     * Uploads and downloads differ from the other queues: only a PENDING head is started, there is
     * no retry, and the head is removed on failure as well as on success. A failure still sets
     * bForceConnect, pausing the connection's other queues until a reconnect.
     */
    private void excuteEntityTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d(TAG, "--- TaskManager excuteEntityTask start ----");
            Log.d(TAG, "  size=" + connMonitor.getEntityTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstEntityTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG) Log.d(TAG, "  connection isConnected()=" + curConnection.isConnected());
            if (DBG) Log.d(TAG, "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            if (DBG) Log.d(TAG, "  firstTask.getStatus()=" + firstTask.getStatus());
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.PENDING) {

                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            connMonitor.removeTask(firstTask);
                            connMonitor.bForceConnect = !isSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(
                            connMonitor.getEntityExecutor());
                }
            } else {
                if (!curConnection.isConnecting()) {
                    curConnection.connect(true);
                }
            }
        }

        if (DBG) Log.d(TAG, "--- TaskManager excuteEntityTask end ----");

    }

    /**
     * Same flow as excuteSearchFileTask, for tasks of no special kind, run on the list's general
     * executor.
     */
    private void excuteTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d(TAG, "--- TaskManager excuteTask start ----");
            Log.d(TAG, "  size=" + connMonitor.getTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG) Log.d(TAG, "  connection isConnected()=" + curConnection.isConnected());
            if (DBG) Log.d(TAG, "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            if (DBG) Log.d(TAG, "  firstTask.getStatus()=" + firstTask.getStatus());
            if (DBG) Log.d(TAG, "  firstTask.retry=" + firstTask.retry);
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // A task kept at the head for its retry has run, and an AsyncTask runs only
                    // once: with the connection back it is dropped and the next one starts.
                    connMonitor.removeTask(firstTask);
                    excuteTunnelTaskList(connMonitor);
                } else if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {

                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            if (!isSuccess) {
                                if (firstTask.retry) {
                                    firstTask.retry = false;
                                } else {
                                    connMonitor.removeTask(firstTask);
                                }
                            } else {
                                connMonitor.removeTask(firstTask);
                            }
                            connMonitor.bForceConnect = !isSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(
                            connMonitor.getExecutor());
                }
            } else {
                if (!curConnection.isConnecting()) {
                    curConnection.connect(true);
                }
            }
        }
        if (DBG) Log.d(TAG, "--- TaskManager excuteTask end ----");
    }

    /**
     * Drains commonTaskList one task at a time without any connection check; the completion
     * listener removes the finished task, whatever its result, and calls this method again for the
     * next one. An empty queue ends the chain.
     */
    public void excuteCommonTask(UserTaskList commTaskList) {
        final UserTasks firstTask = commTaskList.getFirstTask();

        if (firstTask == null) {
            return;
        }

        // Only a head that is not running is started; a call while the head runs just replaces its
        // listener with an equivalent one.
        if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {
            firstTask.executeOnExecutor(
                    commonTaskList.getExecutor());
        }

        firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {

            @Override
            public void onTaskFinsh(boolean isSuccess) {
                commonTaskList.removeTask(firstTask);
                commonTaskList.bForceConnect = !isSuccess;
                excuteCommonTask(commonTaskList);
            }
        });

    }

    /**
     * conn must be a key of connList, since every step looks its list up there; onConnectClose
     * checks this before calling. The list's tasks are cleared with errorCode, the callback is
     * removed, and the list returned by remove has its executors shut down.
     */
    private void closeTaskByConnection(HcConnection conn, int errorCode) {
        if (conn != null) {
            connList.get(conn).clearAllTask(errorCode);
            connList.get(conn).getHcConnection().removeCallback(this);
            connList.remove(conn).shutdownExecutors();
        }
    }

    /**
     * Closes a connection's tasks with code 6004, as exit and onConnectClose do.
     */
    @Override
    public void closeTaskByConnection(HcConnection conn) {
        closeTaskByConnection(conn, 6004);
    }

    /**
     * A successful connect clears bForceConnect and restarts all four queues, which also drops
     * heads kept for a retry. A failed connect clears the tasks with the exception's error code,
     * but the list, its callback and its executors remain, so later tasks for the connection reuse
     * them. Connections with no list are ignored.
     */
    @Override
    public void onConnectResult(HcConnection connection, boolean bSuccess, HcOperationException exception) {
        if (DBG) Log.d(TAG, "onConnectResult deviceid=" + connection.getRemoteDeviceId());
        if (DBG) Log.d(TAG, "onConnectResult bSuccess=" + bSuccess);
        UserTaskList curconnMonitor = connList.get(connection);
        if (curconnMonitor != null) {
            if (bSuccess) {

                curconnMonitor.bForceConnect = false;
                excuteTunnelTaskList(curconnMonitor);
            } else {
                // exception is read only when bSuccess is false, so the connection must supply one
                // with every failed result.
                int errorCode = exception.getErrCode();
                curconnMonitor.clearAllTask(errorCode);
            }
        }

    }

    /**
     * A closed connection loses its list entirely; a later task for it creates a new list and
     * registers the callback again.
     */
    @Override
    public void onConnectClose(HcConnection connection) {
        UserTaskList curconnMonitor = connList.get(connection);
        if (curconnMonitor != null) {
            closeTaskByConnection(connection, 6004);
        }
    }

}
