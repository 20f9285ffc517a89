/*
 * Declares operations for adding and removing user tasks, closing the tasks tied to an
 * HcConnection, and exiting.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

public interface ITaskMananger {
   public int addTask(UserTasks task);
   
   public int removeTask(UserTasks task);
   
   public int exit();
   
   public void closeTaskByConnection(HcConnection conn);
}
