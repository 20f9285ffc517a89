/*
 * Keeps one process-wide cache of transferred files, indexed by source URL in
 * download_and_upload_cache_table through DBProvider. initCache must run first: it sets the
 * context, opens the provider and creates the single-thread executor. The save, counter,
 * row-delete and wipe tasks all run on that executor, so their database writes happen one after
 * another, off the caller's thread. saveFileToCache copies files of at most 20480 KB into a
 * private cache directory under their task id, while larger files are only recorded at their own
 * path with a SHA-512 hex digest. getCacheFilePath looks a URL up on the calling thread and
 * returns a path only when the stored storage type and modify date match. Each hit raises
 * request_counter, and eviction later uses it to drop the least requested entries first.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadAndUploadCache {
    private static final String TAG = "DownloadAndUploadCache";
/**
 * The private constructor and eager static instance make getCacheInstance return the same object
 * every time; its fields stay null until initCache runs.
 */
private DownloadAndUploadCache() {}
	private static final DownloadAndUploadCache mDownloadAndUploadCache = new DownloadAndUploadCache();
	public static DownloadAndUploadCache getCacheInstance() {
		return mDownloadAndUploadCache;
	}
	private Context mContext;
	private DBProvider mDBProvider = null;
	private File cacheDir;//The cacheDir shall be located in data partition      		
	private ExecutorService executorService;
	/**
	 * Order matters: executorService is created before creatCacheDir, because creatCacheDir may
	 * queue DeleteCacheDB on it when the directory is new.
	 */
	public void initCache(Context context) {
		mContext = context;
		mDBProvider = new DBProvider(mContext);
		executorService = Executors.newSingleThreadExecutor();
		creatCacheDir();
	}
	/**
	 * Eviction thresholds in KB, where 1 KB means 1000 bytes here: startClearOldFile acts only
	 * once the cache folder reaches MAX and trims it back toward MIN.
	 */
	private static final long MAX_USABLE_CACHE_SIZE = 102400L;//KB, about 100M
	private static final long MIN_USABLE_CACHE_SIZE = 51200L;//KB, about 50M
	/**
	 * Files above this many KB are not copied but recorded in place with a digest, and
	 * getCacheFilePath uses the same limit to choose which path column to return.
	 */
	private static final long MAM_CACHE_FILE_SIZE = 20480L;//KB
	/**
	 * Any close failure is logged and swallowed, so callers get no signal.
	 */
	public void closeDb() {
		if (null != mDBProvider) {
			try {
				mDBProvider.close();
			} catch (Exception e) {
				Log.e(TAG,"closeDb exception!");
			}
		}
	}
	/**
	 * Runs on the executor to act on one URL's row after a lookup: with isUpdate true it stores
	 * the given request_counter, and with false it deletes the row and ignores the counter.
	 */
	public class UpdateCacheDBTask implements Runnable {
		private String src_url ;
		private int iRequestCounter;
		private boolean isUpdate;
		public UpdateCacheDBTask(String src_url,int iRequestCounter, boolean isUpdate) {
			this.src_url = src_url;
			this.iRequestCounter = iRequestCounter;
			this.isUpdate = isUpdate;
		}
		public void run() {
			String selection =  "(url_src = ?)";
			String selectionArgs[] = {src_url};
			if(isUpdate) {
				ContentValues cv = new ContentValues();	 
				cv.put("request_counter",iRequestCounter);
				int count = mDBProvider.update("download_and_upload_cache_table", 
						cv, selection, selectionArgs);
				// A zero count, as when the row was already deleted, is only logged.
				if(0 == count) {
					Log.e(TAG,"GetCacheFilePathTask update db iRequestCounter:"+iRequestCounter);
				}
			} else {
				mDBProvider.delete("download_and_upload_cache_table", 
						selection, selectionArgs);
			}
		}		
	}
	/**
	 * The constructor only captures arguments; all checks, database writes and the copy happen in
	 * run on the executor.
	 */
	public class SaveFileToCacheTask implements Runnable {
		private String destPath;
		private String url_src ;
		private long file_size;
		private String last_modify_date;
		private int storageType;
		private String fileName;
		private String taskId;
		public SaveFileToCacheTask(String destPath,String taskId, String url_src ,long file_size,
				String last_modify_date,int storageType,String fileName) {
			this.destPath = destPath;
			this.url_src = url_src;
			this.file_size = file_size;
			this.last_modify_date = last_modify_date;
			this.storageType = storageType;
			this.fileName = fileName;
			this.taskId = taskId;
	    }

		public void run() {
			Log.d(TAG,"destPath:"+destPath+" file_size:"+file_size);
			Log.d(TAG,"url_src:"+url_src+" last_modify_date:"+last_modify_date);
			Log.d(TAG,"storageType:"+storageType+" fileName:"+fileName+" taskId:"+taskId);
			// Converts bytes to KB by dividing by 1000, so the value matches getAvailSpace and the
			// KB constants: 25,000,000 bytes gives 25000 KB, above 20480, so the large-file branch
			// applies, while 5,000,000 bytes gives 5000 KB and is copied.
			long size = file_size/1000;
			// Skips caching when the file exceeds the free-space estimate; since getAvailSpace
			// returns 0 on error, only files under 1000 bytes pass then.
			if(size > getAvailSpace()) {
				return;
			}
			File srcfile = new File(destPath);
			// The source must still exist at destPath; if it is missing, the database is left
			// untouched.
			if(!srcfile.exists()) {
				return;
			}
		    try {
		    	// Large files are not copied: the row points at destPath itself and stores its
		    	// digest, so the original file must stay in place for the entry to be usable.
		    	if(size > MAM_CACHE_FILE_SIZE) {
		    		String fileMD5 = getFileMD5(destPath);
		    		Log.d(TAG,"fileMD5:"+fileMD5);
		    		// A null digest means the file could not be read, so no row is written.
		    		if(fileMD5 == null) {
		    			return;
		    		}
					String selection =  "(url_src = ?)";
					String selectionArgs[] = {url_src};
					// Only whether a row exists matters here, to choose between update and insert.
					Cursor cur = mDBProvider.query("download_and_upload_cache_table",
							ConstantValue.mCols_Cache, selection, selectionArgs, 
							null, null,null);
					boolean isFound = false;
					if (null != cur) {
						if (cur.moveToNext()) {
							isFound = true;
						}
						if (null != cur) {
							cur.close();
							cur = null;
						}
					}
					// This row sets no file_path; for entries above the size limit,
					// getCacheFilePath reads dest_path and file_md5 instead.
					ContentValues values = new ContentValues();	 
					values.put("url_src",url_src);			
					values.put("file_size",size);
					values.put("last_modify_date",last_modify_date);
					values.put("storage_type",storageType);
					values.put("file_name",fileName);
					values.put("dest_path",destPath);
					values.put("file_md5",fileMD5);
					Log.d(TAG,"saveFileToCache isFound:"+isFound);
					if(isFound) {
						Log.d(TAG,"saveFileToCache update md5");
			            int count = mDBProvider.update("download_and_upload_cache_table", 
			            		values, selection, selectionArgs);
			            if(0 == count) {
			            	Log.e(TAG,"update md5 db fail");
			            }
					} else {					        
						Log.d(TAG,"saveFileToCache insert md5");
						long count = mDBProvider.insert("download_and_upload_cache_table",
								values);
						if(count<0) {
							Log.e(TAG,"insert md5 db fail");
						}
					}
		    		// The large-file branch ends here without calling saveCache.
		    		return;
		    	}
		    	Log.d(TAG,"begin to saveFileToCache");
		    	// Three cases come before copying. With no File object yet, one is built. If the
		    	// directory was removed, for instance by DeleteAllFileInCacheDB, it is recreated
		    	// and every row is dropped because their copies are gone. Otherwise, old entries
		    	// are trimmed if the folder is over the limit.
		    	if(null == cacheDir) {
		    		creatCacheDir();
		    	} else if(!cacheDir.exists()){
		    		boolean isSuccess = cacheDir.mkdirs();
			        if(!isSuccess) {
			        	Log.e(TAG,"cacheDir is not created, return");
			        	return;
			        }
			        Log.d(TAG,"cacheDir is created, clear cache db");
			        mDBProvider.delete("download_and_upload_cache_table",
			        		null, null);
				} else {
					startClearOldFile();
				}
				String selection =  "(url_src = ?)";
				String selectionArgs[] = {url_src};
				String indexCache = null;
				Cursor cur = mDBProvider.query("download_and_upload_cache_table",
						ConstantValue.mCols_Cache, selection, selectionArgs, null, null,null);
				if (null != cur) {
					if (cur.moveToNext()) {
						// Column 7 of the matching row is read; a null there, or no row at all,
						// leads to an insert rather than an update.
						indexCache = cur.getString(7);
					}
					if (null != cur) {
						cur.close();
						cur = null;
					}
				}
		        // Copies are named by taskId inside cacheDir, so a repeated save under the same
		        // task id replaces the earlier copy, which saveCache deletes first.
		        String cachePath = cacheDir.getAbsolutePath() + File.separator + taskId;
	           	ContentValues values = new ContentValues();	

				values.put("url_src", url_src);
				values.put("file_path",cachePath);			
				values.put("file_size",size);
				values.put("last_modify_date",last_modify_date);
				values.put("storage_type",storageType);
				values.put("file_name",fileName);
				
				
				Log.d(TAG,"saveFileToCache last_modify_date: "+last_modify_date
	        			+"    cachePath:"+cachePath+"    url_src:"+url_src);
			    // The row is written before the copy. If saveCache then fails, it deletes the
			    // partial file, and the next getCacheFilePath for this URL finds the file missing
			    // and removes the row.
			    if(indexCache == null) { //insert
		        	Log.d(TAG,"saveFileToCache insert");
			        long count = mDBProvider.insert("download_and_upload_cache_table",
			        		values);
		            if(count<0) {
			            Log.e(TAG,"insert db fail");
		            	return;
		            }
			    } else { //update
			        Log.d(TAG,"saveFileToCache update");
			        int count = mDBProvider.update("download_and_upload_cache_table", 
							values, selection, selectionArgs);
		            if(0 == count) {
		            	Log.e(TAG,"update db fail");
		            	return;
		            }
			    } 
		    	saveCache(srcfile, cachePath);
	        } catch (Exception e) {
	        	// Any exception, including one from the provider, is logged and ends the task.
	        	Log.e(TAG, "Exception:"+e.toString());
	        } 
		}
	}
				
	/**
	 * Hashes the whole file with SHA-512 and returns 128 uppercase hex characters, two for each of
	 * the 64 digest bytes; any failure, such as an unreadable file, returns null.
	 */
	String getFileMD5(String inputFile)  {
		Log.d(TAG,"getFileMD5 inputFile:"+inputFile);
	 
		// Create checksum for this file
		DigestInputStream dis = null;
		MessageDigest md = null;
		byte[] checksum = null;
	 
	 
		try {			
			md = MessageDigest.getInstance("SHA-512");	 
			dis = new DigestInputStream(new FileInputStream(new File(inputFile)), md);	 
			// read the file and update the hash calculation
			byte[] buff = new byte[256*1024];
			// The loop body is empty because DigestInputStream feeds every byte it reads into md;
			// reading 256 KB at a time until read stops returning a positive count consumes the
			// file.
			while (dis.read(buff) > 0)
			{
				;
			}
	 
			md = dis.getMessageDigest();	 
			// bytes to hex
			checksum = md.digest();			
			return byteArrayToHex(checksum);
			
	 
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG,e.toString());
		} catch (IOException e) {
			Log.e(TAG,e.toString());
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		} finally {
			try {
				// Closing the digest stream also closes the wrapped FileInputStream; close errors
				// are ignored.
				if(dis != null) dis.close();
				dis = null;
			} catch(Exception e) {
				
			}
		} 
		return null;
	}
	
	/**
	 * Emits the high nibble and then the low nibble of each byte, and the masks remove sign
	 * extension: byte -1 becomes int -1, & 0xF0 gives 0xF0, shifting right by 4 gives 15, and &
	 * 0x0F gives 15, so it prints "FF".
	 */
	private  String byteArrayToHex(byte[] byteArray)  {
		char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] charArray = new char[byteArray.length * 2];
		int index = 0;
		for (byte b : byteArray) {
			int octet = b;
			int firstIndex = (octet & 0xF0) >>> 4;
			int secondIndex = octet & 0x0F;
			charArray[index++] = HEX_CHAR[firstIndex];
			charArray[index++] = HEX_CHAR[secondIndex];
		}
		return new String(charArray);
	}
	
	/**
	 * Queries on the caller's thread and returns a CacheData whose cachePath stays null on any
	 * miss, so callers test the field rather than the object; only a null src_url returns null
	 * itself.
	 */
	public CacheData getCacheFilePath(String src_url,
			String last_modifDate,int storageType) {
		Log.d(TAG,"getCacheFilePath src_url:"+src_url+" last_modifDate:"+last_modifDate+" storageType:"+storageType);
		if(null == src_url) {
			return null;
		}
		String destPath = null; 
		String cachePath = null;
		long fileSize = 0;
		int  iRequestCounter = 0;
		String last_modify_date = null;
		int type = -1;
		String fileMD5 = null;
		CacheData cacheData = new CacheData();
		String selection =  "(url_src = ?)";
		String selectionArgs[] = {src_url};
		Cursor cur = null;
	    try {
		    cur = mDBProvider.query("download_and_upload_cache_table",
						ConstantValue.mCols_Cache, selection, selectionArgs, 
						null, null,null);          
		    if (null != cur) {
				// Rows with a different storage type are skipped; the first row of the requested
				// type decides the outcome, either by returning or by break.
				while (cur.moveToNext()) {
                 cachePath = cur.getString(2);
				 fileSize = cur.getLong(3);
				 iRequestCounter = cur.getInt(4);
				 last_modify_date = cur.getString(5);
				 type = cur.getInt(6);
				 destPath = cur.getString(10);
				 fileMD5 = cur.getString(11);
	             Log.d(TAG,"getCacheFilePath fileSize:"+fileSize+" iRequestCounter:"+iRequestCounter +" type:"+type);
	             Log.d(TAG,"getCacheFilePath last_modify_date:"+last_modify_date+" destPath:"+destPath +" fileMD5:"+fileMD5);
	             if(type == storageType) {
                  // fileSize is stored in KB, so this repeats SaveFileToCacheTask's split: large
                  // entries answer with dest_path and the digest, small ones with the copied
                  // file_path.
                  if(fileSize > MAM_CACHE_FILE_SIZE) {//get cached file large than 20M
                    File srcfile = new File(destPath);
			        if (!srcfile.exists()) {
			        	Log.d(TAG,"getCacheFilePath over MAM_CACHE_FILE_SIZE, !srcfile.exists()");
						// The original file is gone, so the row is deleted in the background,
						// where the incremented counter goes unused, and the caller gets an empty
						// result.
						executorService.execute(new UpdateCacheDBTask(src_url,
								iRequestCounter + 1, false));
						return cacheData;
					}
			        // A hit needs a non-empty caller date equal to the stored one. A null or empty
			        // date never matches, and a different date returns an empty result without
			        // touching the row.
			        if((last_modifDate != null)
			        		&& (last_modifDate.length() != 0)
			           && (last_modifDate.equals(last_modify_date))) {
			        	cacheData.cachePath = destPath;
			        	cacheData.md5 = fileMD5;
			        	Log.d(TAG,"getCacheFilePath over MAM_CACHE_FILE_SIZE, begin to UpdateCacheDBTask");
						// Counting the hit raises request_counter, which moves the entry later in
						// startClearOldFile's ascending eviction order.
						executorService.execute(new UpdateCacheDBTask(src_url,
								iRequestCounter + 1, true));
						//start UpdateCacheDBTask thread to update db
			        	break;
			        } else {
						return cacheData;
			        }
                  } else {
                	  Log.d(TAG,"cachePath:"+cachePath);   
                      File srcfile = new File(cachePath);
				          if (!srcfile.exists()) {
				        	Log.d(TAG,"getCacheFilePath !srcfile.exists()");
							executorService.execute(new UpdateCacheDBTask(src_url,
									iRequestCounter + 1, false));
							return cacheData;
						}
				          // Uses the same date rule as the large-file branch, but the answer is
				          // the copy in cacheDir and no digest is returned.
				          if((last_modifDate != null)
					        		&& (last_modifDate.length() != 0)
					           && (last_modifDate.equals(last_modify_date))) {
				        	cacheData.cachePath = cachePath;
				        	Log.d(TAG,"getCacheFilePath begin to UpdateCacheDBTask");
							executorService.execute(new UpdateCacheDBTask(src_url,
									iRequestCounter + 1, true));
							//start UpdateCacheDBTask thread to update db
				        	break;
				          } else {
								return cacheData;
					      } 
                  }
	             }
				 
				 }
      		
		    }
			Log.d(TAG,"getCacheFilePath return to cloud cachePath:"+cacheData.cachePath);
		
		} catch (Exception e) {
			Log.e(TAG, "Exception:"+e.toString());
		} finally {
			// The cursor is closed on every path, including the early returns inside the loop.
			if (null != cur) {
				cur.close();
			}
		}
		return cacheData;
	}

	public void saveFileToCache(String destPath,  String taskId,String url_src,
			long file_size,String last_modify_date,int storageType,String fileName) {
		executorService.execute(new SaveFileToCacheTask(destPath, taskId, 
	            		url_src, file_size, last_modify_date,storageType,fileName));
	}
	
	 /**
	  * Clears every row without touching files; creatCacheDir queues it when the directory had to
	  * be created, because any existing rows would then point at missing copies.
	  */
	 public class DeleteCacheDB implements Runnable {

			public void run() {		
				Log.d(TAG,"DeleteCacheDB run");
			    mDBProvider.delete("download_and_upload_cache_table", null, null);
			}		
		}
	 
	 /**
	  * Queued on the same executor, so it runs after any saves already submitted.
	  */
	 public void deleteAllFileInCacheDB() {
		 Log.d(TAG,"deleteAllFileInCacheDB");
		  executorService.execute(new DeleteAllFileInCacheDB());
	 }
	 public class DeleteAllFileInCacheDB implements Runnable {

			public void run() {		
				Log.d(TAG,"DeleteAllFileInCacheDB run");
				// Removes cacheDir itself along with its files, while the rows stay; the next
				// small-file save finds the directory missing, recreates it and clears the table.
				delete(cacheDir);
			}		
		}
	 
	 /**
	  * Deletes depth-first, files directly and directories only after their children, because
	  * File.delete does not remove a non-empty directory; the results of individual deletes are
	  * not checked.
	  */
	 private void delete(File file) {
			if((null == file)
					|| (!file.exists())){
				return;
			}
			try {
				if(file.isFile()) {
					file.delete();
					return;
				}
				if(!file.isDirectory()) {
					return;
				}
				File[] childFiles = file.listFiles();
				if((null == childFiles) 
						|| (childFiles.length == 0)) {
					file.delete();
					return;
				}
				for(int i=0;i<childFiles.length;i++) {
					delete(childFiles[i]);
				}
				file.delete();
			} catch (Exception e) {
				Log.e(TAG,"Exception:"+e.toString());
			}
		}
	
	private void creatCacheDir() {   		
	   // The directory sits under the app's private cache directory returned by
	   // Context.getCacheDir.
	   String path = mContext.getCacheDir().getAbsolutePath() + File.separator + "DownloadAndUploadCache";
	   cacheDir = new File(path);
	   if(null == cacheDir) {
		   return;
	   }
       // A newly created directory holds no copies, so the table is cleared in the background to
       // match it.
       if(!cacheDir.exists()){
	     cacheDir.mkdirs();	
	   	 executorService.execute(new DeleteCacheDB());
       }
	}
	
	/**
	 * Estimates free space in the same rough KB units used for file sizes.
	 */
	private long getAvailSpace() {
		long availSpace=0;
		try {
			if(mContext.getCacheDir() != null && mContext.getCacheDir().exists()){
				File cacheDir = mContext.getCacheDir();
				StatFs sf = new StatFs(cacheDir.getAbsolutePath());
				// The block count is divided by 1000 before it is multiplied by the block size, so
				// partial thousands of blocks are dropped: 5,000,500 blocks of 4096 bytes give
				// 5000 × 4096 = 20,480,000.
				availSpace = (sf.getAvailableBlocks()/1000) * sf.getBlockSize();
				Log.d(TAG, "getAvailSpace 1 availSpace: "+availSpace);
			}else{
				// If the cache directory is unavailable, available memory in the same units is used
				// instead.
				ActivityManager am=(ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE); 
				ActivityManager.MemoryInfo memoryinfo=new ActivityManager.MemoryInfo(); 
				am.getMemoryInfo(memoryinfo); 
				availSpace = memoryinfo.availMem/1000;
				Log.d(TAG, "getAvailSpace 2 availSpace: "+availSpace);
			}
		} catch (Exception e) {
			// Any failure reports 0 free space, which makes the save task refuse every file of
			// 1000 bytes or more.
			e.printStackTrace();
			availSpace =0;
		}
		return availSpace;
	}

	
	/**
	 * Replaces any file already at cachePath and copies srcfile into it in 2 KB chunks.
	 */
	private void saveCache(File srcfile, String cachePath) {
		      Log.d(TAG,"saveCache srcfile: "+srcfile+" cachePath:"+cachePath);
		      FileInputStream fis = null;
		      FileOutputStream fos = null;
		      try {
		    	   File destfile = new File(cachePath);
		    	   if(destfile.exists()) {
		    		   destfile.delete();
		    	   }
		           fis = new FileInputStream(srcfile);
		           fos = new FileOutputStream(cachePath);
		           byte[] buf = new byte[2 * 1024];
		           int byteread = 0;
		           while ((byteread = fis.read(buf)) != -1) {
		        	  fos.write(buf, 0, byteread);
			       }
		           fos.flush();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	// On a failed copy the partial file is deleted; the row already written for it
		        	// is left for getCacheFilePath to remove.
		        	new File(cachePath).delete();
		        } finally {
		        	try {
		        		 if(fis != null) fis.close();
		        		 fis = null;
		        	 } catch (Exception e) {
							
		        	 }
		        	try {
		        		if(fos != null) fos.close();
		        		fos = null;
		        	} catch (Exception e) {
						
		        	}
		        }
	}
	
	/**
	 * Sums file lengths in bytes and divides by 1000 at the end; if listFiles returns null, the
	 * exception is swallowed and 0 comes back, so startClearOldFile then sees an empty cache.
	 */
	private long getFolderSize(File file)  {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            size = 0;
            for (int i = 0; i < fileList.length; i++)  {
                if (fileList[i].isDirectory())  {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size =size + fileList[i].length();
                }
            }
        } catch (Exception e) {
		}
        return size/1000;//get KB
    }
	
	/**
	 * Evicts entries in ascending request_counter order until the removed sizes add up to more
	 * than the excess over MIN_USABLE_CACHE_SIZE.
	 */
	private void startClearOldFile() {
		  long cacheSize = 0;
		  try{
		   cacheSize = getFolderSize(cacheDir);
		  } catch (Exception e) {
			  cacheSize = 0;
			  Log.e(TAG,"getFolderSize(cacheDir) exception");
			  return;
		  }
		   Log.d(TAG,"startClearOldFile cacheSize:"+cacheSize
				     +" MAX_USABLE_CACHE_SIZE:"+MAX_USABLE_CACHE_SIZE);
		   if(cacheSize < MAX_USABLE_CACHE_SIZE) {//less than 100M
			   return;
		   }
		   Log.d(TAG,"startClearOldFile 1");
		   // Example: 120000 KB in the folder gives a clearSize of 68800. Rows of 30000, 25000 and
		   // 20000 KB sum to 75000, which passes 68800, so those three are removed.
		   long clearSize  = cacheSize - MIN_USABLE_CACHE_SIZE;
		   String file_size = null;
		   String url_src = null;
		   long size = 0;
		   List<String> deleteList = new ArrayList<String>();
		   try {
		    	Cursor cur =  mDBProvider.query("download_and_upload_cache_table",
					ConstantValue.mCols_Cache, null, null, null, null,
					"request_counter asc");
	          if (null != cur) {
	        	while (cur.moveToNext()) {
				    // file_size is read as a string and parsed; a non-numeric value throws into
				    // the catch below, which ends eviction before any row is deleted.
				    file_size = cur.getString(3);
				    url_src = cur.getString(1);
				    String cachePath = cur.getString(2);
				    // A null file_path skips the file deletion, but the row is still collected and
				    // its size still counts toward clearSize.
				    if (cachePath != null) {
				    	new File(cachePath).delete();
				    }
				    deleteList.add(url_src);
				    Log.d(TAG,"startClearOldFile need to delete url_src:"+url_src
				    		+" file_size:"+file_size);
					size = size + Long.parseLong(file_size);
					if(size > clearSize) {
						break;
					}
				}
				if (null != cur) {
					cur.close();
					cur = null;
				}
			}
	       int listSize = deleteList.size();
	       if(listSize == 0) {
	    	   return;
	       }
		   // temp only joins the URLs for the log line below; the row deletions use deleteList
		   // directly.
		   String temp = "";
		   String selection =  "(url_src = ?)";
		    if(listSize == 1) {
		    	temp = deleteList.get(0);
		    } else {
		       for (int i=0;i<listSize-1;i++) {
		    	   temp = temp + deleteList.get(i)+",";
		       }
		       temp = temp+deleteList.get(listSize-1);
		    }
			Log.d(TAG,"startClearOldFile need to delete listSize:"
					+listSize+" temp:"+temp);
	       // delete each collected row, the selection matches a single url_src
	       for (String deleteUrl : deleteList) {
	    	   String[] selectionArgs = {deleteUrl};
	    	   mDBProvider.delete("download_and_upload_cache_table", 
						selection, selectionArgs);
	       }
		   } catch (Exception e) {
			   Log.e(TAG, "Exception:"+e.toString());
			}	
		}

}
