/*
 * Shows a live list of cloud upload and download tasks and lets the user pause, resume or cancel
 * each one, talking to the transfer side only through broadcasts guarded by
 * ConstantValue.BROADCAST_PERMISSION. On resume it broadcasts a begin action and then asks for
 * unfinished tasks; the replies (responseUnFinishTask), later update_progress messages and
 * complete messages all pass through mProgressInfoReceiver. That receiver keeps two shared
 * structures in step: transTaskInfos maps a groupId to its TransTaskInfo, and indexList gives the
 * row order the adapter reads by position. updateProgressUI then either patches one visible row in
 * place or asks the adapter to rebind every row. Button clicks change the local status first and
 * then broadcast pause, resume or cancel with the task's taskId, groupId and storage type.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The receiver is registered without a scheduler Handler, so its callbacks run on the main thread,
 * the same thread as getView and the click listeners; the map and list need no locking for that
 * reason.
 */
public class ProgressInfoActivity extends Activity {
    private final static String TAG = "ProgressInfoActivity";
    private final static boolean DBG = MgrLog.DBG;

    /**
     * Holds the same object as this; the inner adapter and helpers use it for resources and the
     * layout inflater.
     */
    private Activity mActivity;
    private ListView progressListView;
    private TaskAdapter mAdapter;
    /**
     * Keyed by groupId; every key here should also appear exactly once in indexList, because rows
     * are counted from the list but drawn from the map.
     */
    private HashMap<String, TransTaskInfo> transTaskInfos = new HashMap<String, TransTaskInfo>();
    /**
     * Row order is the order in which each groupId was first seen; adapter position i shows the
     * task for indexList.get(i).
     */
    private ArrayList<String> indexList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // The layout must be set before updateColorfulTextView, which looks up views inside it.
        setContentView(R.layout.progressbar_list);
        updateColorfulTextView();

        progressListView = (ListView) findViewById(R.id.progressbarList);
        mAdapter =  new TaskAdapter();
        progressListView.setAdapter(mAdapter);

        // Registered last so that a broadcast arriving immediately already finds mAdapter and
        // progressListView set.
        registereBroadCastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume, and getUnFinishTaskFromResumeDB");
        // Lifecycle actions carry no task, so empty taskId and groupId strings and type -1 are
        // sent.
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin", "", "", -1);
        // Each unfinished task comes back as a separate responseUnFinishTask broadcast; existing
        // groupIds are updated rather than duplicated because the receiver checks containsKey
        // first.
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask", "", "", -1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The receiver stays registered until onDestroy, so updates that arrive while paused still
        // change the map and rows.
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop", "", "", -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregistereBroadCastReceiver();
    }

    private void registereBroadCastReceiver() {
        IntentFilter ifUpdateState = new IntentFilter();
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask");
        // Only senders holding ConstantValue.BROADCAST_PERMISSION can deliver these three actions.
        registerReceiver(mProgressInfoReceiver, ifUpdateState, ConstantValue.BROADCAST_PERMISSION, null);
    }

    private void unregistereBroadCastReceiver() {
        // Pairs with the registration in onCreate; each register must be matched by one
        // unregister.
        unregisterReceiver(mProgressInfoReceiver);
    }

    private BroadcastReceiver mProgressInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if(DBG) Log.d(TAG, "mProgressInfoReceiver act:" + act);

            // compareTo returning 0 means the action string equals this one exactly.
            if(0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress")) {
                String groupId = intent.getStringExtra("groupId");
                int type = intent.getIntExtra("type", -1);
                int progress = intent.getIntExtra("progress", 0);
                String fileName = intent.getStringExtra("fileName");
                String description = intent.getStringExtra("description");
                String taskId = intent.getStringExtra("taskId");
                int status = intent.getIntExtra("status", 1);
                int tasktype = intent.getIntExtra("tasktype", 1);
                String appName = intent.getStringExtra("app_name");
                if(DBG) Log.d(TAG, "mProgressInfoReceiver groupId:" + groupId + " type:" + type + " progress:" + progress
                        + " fileName:" + fileName + " description:" + description + " taskId:" + taskId + " status:" + status + " appname:" + appName
                        + " tasktype:" + tasktype);

                // The first message for an unknown groupId creates the entry and appends a row;
                // storageType is taken only here and is never changed by later messages.
                if(!transTaskInfos.containsKey(groupId)) {
                    if(DBG) Log.d(TAG, "mProgressInfoReceiver transTaskInfos add groupId:" + groupId);
                    transTaskInfos.put(groupId, new TransTaskInfo(fileName,type));
                    indexList.add(groupId);
                }
                if(DBG) Log.d(TAG, "BROADCAST_ACTION_UPDATE_PROGRESS transTaskInfos.size:" + transTaskInfos.size() + " indexList.size():" + indexList.size());

                // For status 3 only the description is copied; progress, status and the other
                // fields keep earlier values, so an entry created by a status-3 message keeps
                // progress 0 and status 0.
                if(status != 3) {
                    transTaskInfos.get(groupId).progress = progress;
                    transTaskInfos.get(groupId).description = description;
                    transTaskInfos.get(groupId).taskId = taskId;
                    transTaskInfos.get(groupId).status = status;
                    transTaskInfos.get(groupId).appName = appName;
                    transTaskInfos.get(groupId).taskType = tasktype;
                    transTaskInfos.get(groupId).fileName = fileName;

                    // Action 0 redraws only this task's row if it is on screen.
                    updateProgressUI(0, groupId);
                }
                else {
                    transTaskInfos.get(groupId).description = description;
                    updateProgressUI(0, groupId);
                }
            } else if(0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete")) {
                String groupId = intent.getStringExtra("groupId");
                if(DBG) Log.d(TAG, "mProgressInfoReceiver BROADCAST_ACTION_CLEAR_UI groupId:" + groupId);
                // An unknown groupId removes nothing; the call below then finds no index (-2, or
                // -1 for null or empty) and rebinds the whole list, which drops the removed row.
                if(transTaskInfos.containsKey(groupId)) {
                    indexList.remove(groupId);
                    transTaskInfos.remove(groupId);
                }

                if(DBG) Log.d(TAG, "BROADCAST_ACTION_COMPLETE transTaskInfos.size:" + transTaskInfos.size() + " indexList.size():" + indexList.size());
                updateProgressUI(0, groupId);
            } else if(0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask")) {
                // put all un finish task to list
                String groupId = intent.getStringExtra("groupId");
                int type = intent.getIntExtra("type", -1);
                int progress = intent.getIntExtra("progress", 0);
                String fileName = intent.getStringExtra("fileName");
                String description = intent.getStringExtra("description");
                String taskId = intent.getStringExtra("taskId");
                // The default status here is 0, while update_progress defaults to 1.
                int status = intent.getIntExtra("status", 0);
                int tasktype = intent.getIntExtra("tasktype", 1);
                String appName = intent.getStringExtra("app_name");

                if(DBG) Log.d(TAG, "BROADCAST_ACTION_RESPONSE_UNFINISH_TASK groupId:" + groupId + " type:" + type + " progress:" + progress
                    + " fileName:" + fileName + " description:" + description + " taskId:" + taskId + " status:" + status
                            + " appname:" + appName + " tasktype:" + tasktype);

                if(!transTaskInfos.containsKey(groupId)) {
                    if(DBG) Log.d(TAG, "mProgressInfoReceiver transTaskInfos add groupId:" + groupId);
                    transTaskInfos.put(groupId, new TransTaskInfo(fileName,type));
                    indexList.add(groupId);
                }
                // Unlike update_progress, every field is overwritten whatever the status is.
                transTaskInfos.get(groupId).progress = progress;
                transTaskInfos.get(groupId).description = description;
                transTaskInfos.get(groupId).taskId = taskId;
                transTaskInfos.get(groupId).status = status;
                transTaskInfos.get(groupId).appName = appName;
                transTaskInfos.get(groupId).taskType = tasktype;
                transTaskInfos.get(groupId).fileName = fileName;

                if(DBG) Log.d(TAG, "BROADCAST_ACTION_RESPONSE_UNFINISH_TASK transTaskInfos.size:" + transTaskInfos.size() + " indexList.size():" + indexList.size());
                // Action 1 rebinds the whole list, since the reply may have added a new row.
                updateProgressUI(1, groupId);
            }
        }

    };

    /**
     * Linear scan over indexList. Returns -1 for a null or empty id and -2 when the id is not
     * listed; for list [a, b, c], "b" gives 1 and "d" gives -2.
     */
    private int getIndex(String groupId) {
        if(null == groupId || groupId.length() == 0) {
            return -1;
        } else {
            for(int i=0; i<indexList.size(); i++) {
                if(groupId.equals(indexList.get(i))) {
                    return i;
                }
            }
            return -2;
        }
    }

    /**
     * Action 0 patches the row for groupId in place when possible, falling back to a full
     * notifyDataSetChanged. Action 1 always rebinds everything, and any other value only logs.
     */
    private void updateProgressUI(int act, String groupId ) {
        if(DBG) Log.d(TAG, "updateProgressUI act:" + act);
        switch(act) {
            case 0: {
                int index = getIndex(groupId);
                if(DBG) Log.d(TAG, "mUpdateProgressHandler groupId:" + groupId + " index:" + index);
                if(-2 == index) {
                    if(DBG) Log.d(TAG, "in HANDLER_UPDATE_PROGRESS,index = -2.");
                    mAdapter.notifyDataSetChanged();
                }
                else if(transTaskInfos.get(groupId) == null || index == -1){
                    if(DBG) Log.d(TAG, "in HANDLER_UPDATE_PROGRESS,other");
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    // Passes the stored values, so the row shows whatever the map currently holds,
                    // including a status just set locally by a click.
                    updateProgress(index,transTaskInfos.get(groupId).progress, transTaskInfos.get(groupId).description, transTaskInfos.get(groupId).fileName, transTaskInfos.get(groupId).status);
                }
            }break;
            case 1: {
                if(DBG) Log.d(TAG, "in HANDLER_RESPONSE_UNFINISH_TASK");
                mAdapter.notifyDataSetChanged();
            }break;
            default:
                if(DBG) Log.d(TAG, "in OTHER_HANDLER");
                break;
        }
    }

    /**
     * Per-task state shown in one row. Until a message sets them, progress is 0, description "0%",
     * appName "Unknow", taskType 1 (drawn as an upload) and status 0.
     */
    class TransTaskInfo {
        TransTaskInfo(String name, int type) {
            this.fileName = name;
            this.storageType = type;
        }
        int progress = 0;
        int storageType;
        String fileName;
        String description = "0%";
        String taskId;
        int status;
        String appName = "Unknow";
        int taskType = 1;
    }

    /**
     * Rows are identified only by position into indexList; getItem returns null and getItemId 0,
     * so nothing here relies on item objects or stable ids.
     */
    class TaskAdapter extends BaseAdapter{

        /**
         * Created lazily on the first new row and reused for all later ones.
         */
        LayoutInflater inflater=null;

        @Override
        public int getCount() {
            return indexList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                if (null == inflater)
                    inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent; the holder is stored as the view's tag so recycled
                // views skip the findViewById calls.
                convertView = inflater.inflate(R.layout.progress_item, null);
                viewHolder = new ViewHolder();
                viewHolder.storageTypeText=(TextView) convertView.findViewById(R.id.storageTypeText);
                viewHolder.fileNameText=(TextView) convertView.findViewById(R.id.fileNameText);
                viewHolder.du_img =(ImageView)convertView.findViewById(R.id.du_img);
                viewHolder.progress =(CircleProgressBar) convertView.findViewById(R.id.downloadProgress);

                viewHolder.description=(TextView) convertView.findViewById(R.id.description);
                viewHolder.cancel_btn = (ImageButton)convertView.findViewById(R.id.cancel_btn);
                viewHolder.pause_or_resume_btn = (ImageButton)convertView.findViewById(R.id.pause_or_resume_btn);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Recycled views get fresh listeners on each bind, and this final groupId ties them to
            // the row's current task.
            final String groupId = indexList.get(position);

            // If the map has no entry, a recycled view keeps the text and icons of whatever task
            // it showed before.
            if(transTaskInfos.get(groupId) != null) {
                int type = transTaskInfos.get(groupId).storageType;
                // taskType 1 selects the upload icon and "upload to" text; any other value is
                // shown as a download.
                if(transTaskInfos.get(groupId).taskType == 1) {
                    viewHolder.du_img.setBackgroundResource(R.drawable.asus_ep_upload_icon);
                    viewHolder.storageTypeText.setText(
                            mActivity.getResources().getString(R.string.dumuploadto)+" "+CloudFactory.getCloudStorageName(mActivity,type)
                                    +" ("+ transTaskInfos.get(groupId).appName +")");
                } else {
                    viewHolder.du_img.setBackgroundResource(R.drawable.asus_ep_download_icon);
                    viewHolder.storageTypeText.setText(
                            mActivity.getResources().getString(R.string.dumdownloadfrom)+" "+CloudFactory.getCloudStorageName(mActivity,type)
                                    +" ("+ transTaskInfos.get(groupId).appName +")");
                }
                viewHolder.fileNameText.setText(transTaskInfos.get(groupId).fileName);

                viewHolder.progress.setProgress(transTaskInfos.get(groupId).progress);
                viewHolder.description.setText(transTaskInfos.get(groupId).description);

                // Status 3 or 6 shows the resume icon; any other status shows the pause icon. The
                // same rule is repeated in updateProgress and the click listener below.
                if(transTaskInfos.get(groupId).status == 3 || transTaskInfos.get(groupId).status == 6) {
                    viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
                } else {
                    viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
                }
                if(DBG) Log.d(TAG, "getView groupId:" + groupId + " status:" + transTaskInfos.get(groupId).status + " description:"+ transTaskInfos.get(groupId).description);
            }
            // Set again on each bind because views are recycled between rows.
            viewHolder.pause_or_resume_btn.setClickable(true);
            viewHolder.pause_or_resume_btn.setEnabled(true);

            viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(DBG) Log.d(TAG, "cancel_btn is clicked");
                    // Cancel does not remove the row locally; the only removal path is a later
                    // complete broadcast for this groupId.
                    if(transTaskInfos.get(groupId) != null) {
                        cancel(transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
                    }
                }
            });
            viewHolder.pause_or_resume_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(DBG) Log.d(TAG, "pause_or_resume_btn is clicked");
                    if(transTaskInfos.get(groupId) == null) {
                        if(DBG) Log.d(TAG, "pause_or_resume_btn transTaskInfos.get(groupId) == null");
                        return;
                    }
                    // The status is changed before resume or pause runs, because those call
                    // updateProgressUI, which redraws the icon from the stored status; setting it
                    // afterwards would redraw the old icon. Status 3 or 6 becomes 4 and resumes,
                    // and anything else becomes 3 and pauses.
                    if(transTaskInfos.get(groupId).status == 3 || transTaskInfos.get(groupId).status == 6 ) {
                        if(DBG) Log.d(TAG, "resume taskId:" + transTaskInfos.get(groupId).taskId + " groupId:" + groupId + " name:" + transTaskInfos.get(groupId).fileName);
                        transTaskInfos.get(groupId).status = 4;
                        viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
                        resume(transTaskInfos.get(groupId).taskId,groupId, transTaskInfos.get(groupId).storageType );
                    }
                    else {
                        if(DBG) Log.d(TAG, "pause taskId:" + transTaskInfos.get(groupId).taskId + " groupId:" + groupId + " name:" + transTaskInfos.get(groupId).fileName);
                        viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
                        transTaskInfos.get(groupId).status = 3;
                        pause(transTaskInfos.get(groupId).taskId,groupId, transTaskInfos.get(groupId).storageType);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Only broadcasts; no local state changes.
     */
    private void cancel(String taskId, String groupId, int type) {
        Log.d(TAG, "cancel taskId:" + taskId + " groupId:" + groupId + " storageType:" + type);

        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel", taskId, groupId, type);
    }

    /**
     * Redraws the row from the status already set to 3 by the click, then asks the transfer side
     * to pause.
     */
    private void pause(String taskId, String groupId, int type) {
        Log.d(TAG, "pause taskId:" + taskId + " groupId:" + groupId + " storageType:" + type);

        updateProgressUI(0, groupId);

        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause", taskId, groupId, type);
    }

    /**
     * Same as pause, but the click has already set status 4 and the resume action is sent.
     */
    private void resume(String taskId, String groupId, int type) {
        Log.d(TAG, "resume taskId:" + taskId + " groupId:" + groupId + " storageType:" + type);

        updateProgressUI(0, groupId);

        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume", taskId, groupId, type);
    }

    /**
     * Every outgoing intent carries taskId, groupId and type extras, and only receivers holding
     * ConstantValue.BROADCAST_PERMISSION get it.
     */
    private void broadcastToService(String action, String taskId, String groupId, int type) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("taskId", taskId);
        intent.putExtra("groupId", groupId);
        intent.putExtra("type", type);
        sendBroadcast(intent, ConstantValue.BROADCAST_PERMISSION);
    }

    /**
     * ListView holds child views only for visible rows, so the child index is the adapter position
     * minus the first visible position. For index 7 with row 5 at the top, child 2 is patched. A
     * negative offset means the row is scrolled above the view, and getView will draw it fresh
     * later.
     */
    private void updateProgress(int index, int progressnum,String descrip,String filename,int status){
        int visiblePos = progressListView.getFirstVisiblePosition();
        int offset = index-visiblePos;

        if(DBG) Log.d(TAG, "in updateProgress,index=" + index + ",visiblePos=" + visiblePos);
        if (offset < 0){
            Log.e(TAG, "in updateProgress,index error.");
            return;
        }
        // Child views are indexed relative to the first visible row
        View view = progressListView.getChildAt(offset);
        // An offset past the last visible child gives null, so the whole list is rebound instead.
        if (view == null){
            Log.e(TAG, "in updateProgress,view is null.");
            mAdapter.notifyDataSetChanged();
        }else{
            // The tag is the ViewHolder that getView attached when the row was inflated.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (DBG)
                Log.d(TAG, "descrip="+descrip + ",progress="+progressnum + ",filename="+filename + ",status="+status);
            holder.description.setText(descrip);
            holder.progress.setProgress(progressnum);
            holder.fileNameText.setText(filename);
            if(status == 3 || status == 6) {
                holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
            } else {
                holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
            }
        }
    }

    /**
     * Two text views stand in for the status bar and action bar backgrounds, sized to the system
     * heights; setPadding takes raw pixels, so the 18 px left inset is not scaled by density.
     */
    private void updateColorfulTextView(){
        TextView tvStatusBarColorful = (TextView) findViewById(R.id.tvStatusBarColorful);
        TextView tvActionBarColorful = (TextView) findViewById(R.id.tvActionBarColorful);
        int statusH = getStatusBarHeight();
        int actionbarH = getActionBarHeight();
        tvStatusBarColorful.setHeight(statusH);
        tvStatusBarColorful.setBackgroundColor(getResources().getColor(R.color.statusbar_color));
        tvActionBarColorful.setHeight(actionbarH);
        tvActionBarColorful.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
        tvActionBarColorful.setGravity(Gravity.CENTER_VERTICAL);
        tvActionBarColorful.setText(mActivity.getResources().getString(R.string.progressactivity_title));
        tvActionBarColorful.setPadding(18, 0, 0, 0);
    }
    /**
     * Returns 0 on any display other than the default one. The framework dimension is looked up by
     * name, and getIdentifier returns 0 when it is absent, which also yields 0.
     */
    private int getStatusBarHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            return 0;
        }
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Resolves the theme's actionBarSize attribute to its resource id and converts that dimension
     * to pixels.
     */
    private int getActionBarHeight() {
        int result = 0;
        TypedValue tv = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        result = getResources().getDimensionPixelSize(tv.resourceId);
        return result;
    }

    /**
     * Caches one row's child views; getView stores it as the row's tag, and updateProgress reads
     * it back from there.
     */
    static class ViewHolder {
        TextView storageTypeText;
        TextView fileNameText;
        CircleProgressBar progress;
        TextView description;
        ImageButton cancel_btn;
        ImageView du_img;
        ImageButton pause_or_resume_btn;
    }
}
