/*
 * Maps integer storage-type codes to shared cloud provider objects, notification ids, display
 * names and small icons, and converts app-type codes to and from display strings. The provider
 * objects are static and created once, so getCloud, getCloudList and cancelAllTaskByloginAccount
 * all act on the same seven instances. Each lookup is a switch with a fallback value for unknown
 * codes: null for getCloud and getAppName, 0 for getNotificationId, -1 for getAppType, the Default
 * string for getCloudStorageName and ic_launcher for getSmallIcon.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;

public class CloudFactory {
	private static final String TAG = "CloudFactory.java";
	private static final boolean DBG = MgrLog.DBG;
	/**
	 * One instance per provider, built when the class is initialised and shared by every caller of
	 * getCloud and getCloudList.
	 */
	private static CloudBase mDropBox = new DropBox();
	private static CloudBase mSkyDrive = new SkyDrive();
	private static CloudBase mGoogleDrive = new GoogleDrive();
	private static CloudBase mAsusWebStorage = new AsusWebStorage();
	private static CloudBase mHomeCloud = new HomeCloud();
	private static CloudBase mAuCloud = new AuCloud();
	private static CloudBase mYandex = new Yandex();
	
	
	// 2 Google Drive, 3 Dropbox, 4 OneDrive, 5 AsusWebStorage, 6 HomeCloud, 7 Baidu PCS, 8 AuCloud, 9 Yandex
	public static ArrayList<Integer> getStorageTypeList() {
		// A new list is built on each call, in this order with 5 first. It includes 7, for which
		// getCloud has no case and getCloudList holds no object.
		ArrayList<Integer> mStorageTypeList = new ArrayList<Integer>();
		mStorageTypeList.add(5);
		mStorageTypeList.add(3);
		mStorageTypeList.add(2);
		mStorageTypeList.add(6);
		mStorageTypeList.add(4);
		mStorageTypeList.add(7);
		mStorageTypeList.add(8);
		mStorageTypeList.add(9);
		return mStorageTypeList;
	}
	
	public static ArrayList<CloudBase> getCloudList() {
		// Holds seven objects, one per field above. A fresh list is returned, so callers may
		// reorder or trim it without touching the static fields.
		ArrayList<CloudBase> cloudList = new ArrayList<CloudBase>();
		cloudList.add(mDropBox);
		cloudList.add(mSkyDrive);
		cloudList.add(mGoogleDrive);
		cloudList.add(mAsusWebStorage);
		cloudList.add(mHomeCloud);
		cloudList.add(mAuCloud);
		cloudList.add(mYandex);
		return cloudList;
	}
	
	public static CloudBase getCloud(int type) {
		CloudBase cloudBase = null;
		// Any code without a case, including 7, leaves cloudBase null, so callers must check for
		// null.
		switch (type) {
		case 3:
			cloudBase = mDropBox;
			break;
		case 2:
			cloudBase = mGoogleDrive;
			break;
		case 6:
			cloudBase = mHomeCloud;
			break;
		case 5:
			cloudBase = mAsusWebStorage;
			break;
		case 4:
			cloudBase = mSkyDrive;
			break;
		case 8:
			cloudBase = mAuCloud;
			break;
		case 9:
			cloudBase = mYandex;
			break;
		default:
			break;
		}
		return cloudBase;
	}
	
	// netType 1 uses ids 1058-1065, any other net type uses ids 1050-1057
	public static int getNotificationId(int storageType, int netType) {
		// Stays 0 for any unknown storage type on either branch. Types 2 to 9 map to base + (type
		// - 2), with base 1058 for netType 1 and 1050 otherwise, so storage type 3 gives 1059 or
		// 1051.
		int notificationId = 0;
		if (netType == 1) {
			switch (storageType) {
			case 3:
				notificationId = 1059;
				break;
			case 2:
				notificationId = 1058;
				break;
			case 5:
				notificationId = 1061;
				break;
			case 6:
				notificationId = 1062;
				break;
			case 4:
				notificationId = 1060;
				break;
			case 7:
				notificationId = 1063;
				break;
			case 8:
				notificationId = 1064;
				break;
			case 9:
				notificationId = 1065;
				break;
			default:
				break;
			}
		} else {
			switch (storageType) {
			case 3:
				notificationId = 1051;
				break;
			case 2:
				notificationId = 1050;
				break;
			case 5:
				notificationId = 1053;
				break;
			case 6:
				notificationId = 1054;
				break;
			case 4:
				notificationId = 1052;
				break;
			case 7:
				notificationId = 1055;
				break;
			case 8:
				notificationId = 1056;
				break;
			case 9:
				notificationId = 1057;
				break;
			default:
				break;
			}
		}
		return notificationId;
	}

	public static String getCloudStorageName(Context context, int type) {
		// The Default string is loaded first and kept for any code without a case, such as 7.
		String name = context.getString(R.string.Default);
		switch (type) {
		case 3:
			name = context.getString(R.string.Dropbox);
			break;
		case 2:
			name = context.getString(R.string.Google_Drive);
			break;
		case 6:
			name = context.getString(R.string.HomeCloud);
			break;
		case 5:
			name = context.getString(R.string.AsusWebstroage);
			break;
		case 4:
			name = context.getString(R.string.OneDrive);
			break;
		case 8:
			name = context.getString(R.string.AuCloud);
			break;
		case 9:
			name = context.getString(R.string.Yandex);
			break;
		default:
			break;
		}
		return name;
	}

	public static String getAppName(Context context, int appType) {
		// Unlike getCloudStorageName, an unknown app type returns null rather than the Default
		// string.
		String appName = null;
		switch (appType) {
		case 0:
			appName = context.getString(R.string.Default);
			break;
		case 1:
			appName = context.getString(R.string.file_manager);
			break;
		case 2:
			appName = context.getString(R.string.local);
			break;
		default:
			break;
		}
		return appName;
	}

	public static int getAppType(Context context, String appName) {
		int appType = -1;
		// Null or empty names count as type 0. A non-empty name that matches none of the three
		// strings returns -1.
		if (appName == null || appName.length() <= 0) {
			appType = 0;
		} else {
			// Compared with strings read from the current resources, so a name only maps back if
			// it equals what getAppName would return under the same resources.
			if (appName.equals(context.getString(R.string.Default))) {
				appType = 0;
			} else if (appName.equals(context.getString(R.string.local))) {
				appType = 2;
			} else if (appName.equals(context.getString(R.string.file_manager))) {
				appType = 1;
			}
		}
		return appType;
	}
	public static int getSmallIcon(int type) {
		// The launcher icon is the fallback for unknown codes, and code 8 also selects it
		// explicitly. Code 7 has its own icon even though getCloud returns null for 7.
		int icon = R.drawable.ic_launcher;
		switch(type) {
			case 5:
				icon = R.drawable.asus_notification_ic_asuswebstorage;
				break;
			case 3:
				icon = R.drawable.asus_notification_ic_dropbox;
				break;
			case 2:
				icon = R.drawable.asus_notification_ic_drive;
				break;
			case 9:
				icon = R.drawable.asus_notification_ic_yandex;
				break;
			case 6:
				icon = R.drawable.asus_notification_ic_homebox;
				break;
			case 4:
				icon = R.drawable.asus_notification_ic_skydrive;
				break;
			case 8:
				icon = R.drawable.ic_launcher;
				break;
			case 7:
				icon = R.drawable.asus_notification_ic_baiduyun;
				break;
			default:
				break;
		}
		return icon;
	}
	
	public static void cancelAllTaskByloginAccount(Context context){
		// Calls cancelAllTaskByLoginAccount on each of the seven objects in getCloudList order. No
		// object exists for type 7, so it is not visited.
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for (int i=0; i< cloudList.size();i++) {
			CloudBase cloudBase = cloudList.get(i);	
			cloudBase.cancelAllTaskByLoginAccount(context);
		}
	}
	
}
