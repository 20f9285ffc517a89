/*
 * Uploads one local file, or creates one remote folder, as a background task and reports the
 * outcome to a listener. doInBackground gets the API config and checks free space. For a folder it
 * calls the folder-creation helper. For a file it computes a SHA-512 checksum if none was given,
 * opens or resumes a transaction, streams the bytes over an HTTPS POST from
 * ResumeUploadConnection, and finishes the transaction. errCode, errorString, transId, offset,
 * fileID and fi are instance state that the helpers write and doInBackground reads, and most
 * failures jump to one reporting block through ArgumentErrorException.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Build;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.FinishBinaryUploadResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.entity.InitBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.FinishBinaryUploadHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;
import net.yostore.aws.api.helper.InitBinaryUploadHelper;
import net.yostore.utility.Base64;
import net.yostore.utility.HttpsUtil;

public class Upload extends UserConnectionTask {
	private static final String TAG = "Upload.java";
	private static final boolean DBG = (HcConstants.DBG); 
	private static final int BUFFER_SIZE = 1024 * 1024;
	private static final String IS_GROUP_AWARE = "1";

	/**
	 * Result code shared with the helper methods; 0 means success, and the reporting block at the
	 * end of doInBackground reports a failure for any other value.
	 */
	private int errCode = 0;
	private String errorString = null;

	private File srcFile;
	private long progress;
	/**
	 * Byte position the server reports for the transaction; the send step skips this many file
	 * bytes before streaming.
	 */
	private long offset = 0L;
	private String dstPath;// user folder id
	/**
	 * Upload transaction id. A non-null value passed in is sent with the first init request, and
	 * the id is handed back to the listener on failure unless it has been cleared.
	 */
	private String transId = null;
	private boolean isDirectory;
	private String fileName;
	private String attribute;
	private HomeCloudManager.HomeCloudUploadOperationListener listener;
	/**
	 * Current file stream, opened in getFileCheckSum and again for the send; the send path wraps
	 * it when resuming and closes it in its finally block.
	 */
	private InputStream fi = null;
	private String fileChecksum = null;
	private String fileID;
	/**
	 * getFileCheckSum may overwrite this with the count of bytes it actually read.
	 */
	private long fileSize;

	/**
	 * Stores the arguments only, with no I/O until doInBackground runs. transId and fileChecksum
	 * may be null for a new upload and are filled in during the run.
	 */
	public Upload(UserContext usercontext, File file, String fileName, long fileSize, String attribute, long progress, String dstPath, boolean isDir, String translationid, String fileChecksum, HomeCloudManager.HomeCloudUploadOperationListener listener, HcConnection connection) {
		super(usercontext, null, null, connection);
		this.srcFile = file;
		this.progress = progress;
		this.listener = listener;
		this.dstPath = dstPath;
		this.isDirectory = isDir;
		this.fileName = fileName;
		this.attribute = attribute;
		this.fileSize = fileSize;
		this.transId = translationid;
		this.fileChecksum = fileChecksum;
	}

	@Override
	int getResponseType() {
		return 108;
	}

	/**
	 * Forwards the code with an empty message, plus the current transaction id and checksum, to
	 * the listener if one is set.
	 */
	@Override
	public void onError(int errorCode) {
		if (this.listener != null) {
			this.listener.onUploadFailed(errorCode, "", transId, fileChecksum);
		}
	}

	/**
	 * Runs the whole upload and returns the final errCode. The early returns for a missing config
	 * or a failed space check call the listener directly; other handled paths report through the
	 * block at the end.
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(TAG, "Upload start time:" + new Date(System.currentTimeMillis()));
		
		boolean result = false;
		// Local counter, separate from the field of the same name; it is still 0 at the space
		// check and becomes offset when resuming.
		long progress = 0;
		long lastProcess = -1;
		ApiConfig apiCfg = null;

		try {

			apiCfg = getHcConnection().getApiConfig(true);

			if (null == apiCfg) {
				Log.e(TAG, "apiCfg == null");
				errCode = 6005;
				errorString = "apiCfg == null";
				listener.onUploadFailed(errCode, errorString, null, null);
				return errCode;
			}

			String diskFreeSpace = apiCfg.diskFreeSpace;
			Log.d(TAG, "Upload diskFreeSpace:" + diskFreeSpace + "MB");

			// Check disk free space
			try {
				// Subtraction binds before the shift, so this is the remaining bytes in whole
				// megabytes, compared with the free space the config gives in MB. For example,
				// 5,242,880 bytes gives 5, which fails against "4" with code 3; a free-space value
				// that is not a number throws and is reported as 999.
				if ((fileSize - progress >> 20) > Long.parseLong(diskFreeSpace)) {
					Log.e(TAG, "upload resume insufficient storage");
					errCode = 3;
					errorString = "insufficient storage";
					listener.onUploadFailed(errCode, errorString, null, null);
					return errCode;
				}
			} catch (Exception e) {
				errCode = 999;
				errorString = e.getMessage();
				listener.onUploadFailed(errCode, errorString, null, null);
				return errCode;
			}

			// On success errCode is reset to 0 and ArgumentErrorException is still thrown, only to
			// skip the file path; the reporting block then calls onUploadCompleted with the new
			// folder id.
			if (isDirectory) {
				fileID = createRemoteASUSFolder(apiCfg, dstPath, fileName);
				if(DBG) Log.d(TAG, "upload,isDirectory, fileId=" + fileID + " errCode:" + errCode + " errorString:" + errorString);
				if (fileID == null || fileID.length() == 0) {
					// A missing id with errCode still 0 becomes the generic 999; otherwise the
					// folder status is mapped through HcAwsErrorCoverter.
					if (errCode == 0) {
						errCode = 999;
					} else {
						errCode = HcAwsErrorCoverter.converter(errCode);
					}
					errorString = "Create Remote Folder Fail:" + errorString;
					throw new ArgumentErrorException("error");
				}
				errCode = 0;
				throw new ArgumentErrorException("error");
			} else {
				Log.d(TAG, "fileChecksum:" + fileChecksum);
				// Without a checksum the file is hashed first, which also resets fileSize from the
				// bytes read; only codes 6006 and 206 stop the upload here.
				if (null == fileChecksum) {
					Log.d(TAG, "fileChecksum == null Calculating file checksum...");
					errCode = getFileCheckSum();
					if (errCode == 6006 || errCode == 206) {
						throw new ArgumentErrorException("error");
					} 
				}
				
				
				InitBinaryUploadResponse ibuResponse = null;
				InitBinaryUploadHelper ibuHelper = null;
				Long fileId = null;

				try {
					Log.d(TAG, "Initial Binary Uploading... translationid = " + transId + " time:" + new Date(System.currentTimeMillis()));
					// dstPath must parse as a long folder id. IS_GROUP_AWARE is sent with every
					// request in this class.
					ibuHelper = new InitBinaryUploadHelper(apiCfg.token, Long.parseLong(dstPath), fileName, attribute, fileSize, fileChecksum, null, IS_GROUP_AWARE);
					if (transId != null) {
						ibuHelper.setTransactionId(transId);
					}

					ibuResponse = ibuHelper.process(apiCfg);
					if (ibuResponse.getStatus() != 0) {
						errCode = HcAwsErrorCoverter.converter(ibuResponse.getStatus());
						errorString = "error status:" + ibuResponse.getStatus();
						throw new ArgumentErrorException("error");
					}

					// The server's transaction id and offset replace any passed in, and they go to
					// onSaveTaskInfo before any bytes are sent.
					transId = ibuResponse.getTransactionId();
					offset = ibuResponse.getOffSet();
					listener.onSaveTaskInfo(fileChecksum, transId);

					if(DBG) Log.d(TAG, "End Binary Uploading... translationId = " + transId + " offset:" + offset + " time:" + new Date(System.currentTimeMillis()));
					
				} catch (APIException e) {
					if(DBG) Log.d(TAG, "in executeUploadTask,APIException:" + e.status);
					// Status 214 is handled by retrying once under a name with the local time
					// inserted before the extension. For example, "photo.jpg" at 14:05:09 becomes
					// "photo_140509.jpg", and "notes" with no dot becomes "notes_140509".
					if (e.status == 214) {
						if(DBG) Log.d(TAG, "in executeUploadTask,file has existed on cloud,try to change name.");

						SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
						int extIndex = fileName.lastIndexOf('.');
						if (extIndex < 0) {
							extIndex = fileName.length();
						}
						String newfilename = fileName.substring(0, extIndex) + "_" + df.format(new Date()).replaceAll(":", "") + fileName.substring(extIndex);
						// The retry builds a fresh helper without setTransactionId, so no
						// passed-in transaction id is sent this time.
						ibuHelper = new InitBinaryUploadHelper(apiCfg.token, Long.parseLong(dstPath), newfilename, attribute, fileSize, fileChecksum, null, IS_GROUP_AWARE);
						Log.d(TAG, "newfilename:" + newfilename + " fileSize:" + fileSize);

						try {
							ibuResponse = ibuHelper.process(apiCfg);
							if (ibuResponse.getStatus() != 0) {
								errCode = HcAwsErrorCoverter.converter(ibuResponse.getStatus());
								errorString = "error status:" + ibuResponse.getStatus();
								Log.e(TAG, "e.status == 214 errCode:" + errCode);
								throw new ArgumentErrorException("error");
							}
							transId = ibuResponse.getTransactionId();
							offset = ibuResponse.getOffSet();
							listener.onSaveTaskInfo(fileChecksum, transId);
							Log.d(TAG, "e.status == 214 transId:" + transId + " offset:" + offset);
						} catch (APIException e1) {
							Log.e(TAG, "e.status == 214 APIException:" + e1.status);
							e1.printStackTrace();
							errCode = HcAwsErrorCoverter.converter(e1.status);
							errorString = e.getMessage();
							throw new ArgumentErrorException("error");
						}
						
					} else if (e.status == 1000) {
						if(DBG) Log.e(TAG, "in executeUploadTask,tunnel connection was broken.");
						errCode = e.status;
						throw new ArgumentErrorException("error");
					} 
					
					
					// After a successful rename retry, an empty transaction id with a positive
					// file id in the response ends the task as a success with that id. A non-empty
					// id continues to the send below.
					if (e.status == 214) {
						if (transId == null || transId.trim().length() == 0) {
							if (DBG) Log.d(TAG, "e.status == 214, same name and same content");
							if(ibuResponse.getFileId() != null && ibuResponse.getFileId() > 0){	//same name and same content	
								fileId = ibuResponse.getFileId();
								fileID = fileId.toString();
								Log.d(TAG, "e.status == 214 Get FileId:" + fileId);
							}
							errCode = 0;
							errorString = "";
							throw new ArgumentErrorException("error");
						} else {//same name but different content
							if (DBG) Log.d(TAG, "e.status == 214, same name but different content");
							errCode = 0;
							errorString = "";//for continue to upload process
						}
					} else {
						// Statuses the converter maps to 0 are not treated as failures, and the
						// upload continues to the file-id check below.
						errCode = HcAwsErrorCoverter.converter(e.status);
						if (errCode != 0) {
							errorString = e.getMessage();
							Log.e(TAG, "uploadOperation APIException");
							throw new ArgumentErrorException("error");
						} 
						errorString = "";
					}
				}

				Log.d(TAG, "TransactionId:" + (transId == null ? "null" : transId) + " time:" + new Date(System.currentTimeMillis()));
				// A positive file id in the init response means the server needs no bytes, so the
				// send and finish steps are skipped.
				if (ibuResponse.getFileId() != null && ibuResponse.getFileId() > 0) {
					fileId = ibuResponse.getFileId();
					fileID = fileId.toString();
					Log.d(TAG, "Get FileId:" + fileId);
					result = true;
				} else {
					if (transId == null || transId.trim().length() == 0) {
						errCode = 999;
						errorString = "Fetching transactionId fail!";
						Log.e(TAG, "uploadOperation transId == null || transId.trim().length() == 0");
						throw new ArgumentErrorException("error");
					}

					Log.d(TAG, "Resume Binary Uploading... time:" + new Date(System.currentTimeMillis()));

					Log.d(TAG, "transId=" + transId + ",task.taskInfo.srcPath=" + srcFile.getAbsolutePath());
					
					// Query parameters for the send request: the token, the transaction id, the
					// session id cookie value and the group flag.
					StringBuilder url = new StringBuilder();
					url.append("/webrelay/resumebinaryupload/");
					url.append("?tk=").append(apiCfg.token);
					url.append("&tx=").append(transId);
					url.append("&dis=").append(ApiCookies.sid);
					url.append("&igw=").append(IS_GROUP_AWARE);
					HttpURLConnection conn = null;
					OutputStream out = null;
					InputStream in = null;
					BufferedInputStream bis = null;

					try {
						fi = new FileInputStream(new File(srcFile.getAbsolutePath()));
						if (fi != null) {
							// When this returns, the connection is already open with its headers
							// set.
							conn = ResumeUploadConnection(apiCfg.webRelay, url.toString());

							// For a resumed transaction the first offset bytes of the file are
							// skipped, and the progress count starts there, so reports cover the
							// whole file.
							if (offset != 0L) {
								if(DBG) Log.d(TAG, "Start Resume upload");
								bis = new BufferedInputStream(fi);
								bis.skip(offset);
								fi = new BufferedInputStream(bis);
								progress = offset;
							}

							out = conn.getOutputStream();

							int buflen = 8 * 1024;
							byte[] buff = new byte[buflen];
							int eof = 0;

							// Streams in 8 KB chunks, flushing after each write; because the
							// connection is in chunked mode, the body goes out as it is written.
							while (-1 != (eof = fi.read(buff, 0, buff.length))) {
								out.write(buff, 0, eof);
								out.flush();
								progress += eof;
								if (this.isCancelled()) {
									Log.d(TAG, "upload task is cancelled!");
									fi.close();
									out.close();
								} else {
									// The first chunk is always reported; after that a report is
									// made only when progress has grown by more than 1% of
									// fileSize since the last one. With a 10,000,000-byte file the
									// step is 100,000 bytes, so 8,192-byte chunks report about
									// every 13th chunk.
									if (lastProcess < 0) {
										listener.onUploadProgress(progress);
										lastProcess = progress;
									} else {
										if ((progress - lastProcess) > fileSize * 0.01) {
											listener.onUploadProgress(progress);
											lastProcess = progress;
										}
									}
								}
							}

							out.flush();

							in = conn.getInputStream();
					
						}

					} catch (IOException ie) {
						Log.e(TAG, "Upload service connection error:" + ie.toString());
						errCode = 206;
						errorString = ie.getMessage();
						ie.printStackTrace();
						throw new ArgumentErrorException(transId);
					} catch (Exception e) {
						errCode = 999;
						e.printStackTrace();
						Log.e(TAG, "in Upload resume,first exception.");
						throw new ArgumentErrorException(transId);
					} finally {
						// Each resource is closed on its own, so a failing close does not stop the
						// others.
						if (fi != null) {
							try {
								fi.close();
							} catch (Exception e) {
							}
						}
						if (bis != null) {
							try {
								bis.close();
							} catch (Exception e) {
							}
						}
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
							}
						}
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception e) {
							}
						}
					}

					// finish resume upload
					try {
						Log.d(TAG, "Finish Binary Uploading... time:" + new Date(System.currentTimeMillis()));
						FinishBinaryUploadHelper fbuHelper = new FinishBinaryUploadHelper(apiCfg.token, transId, null, IS_GROUP_AWARE);
						FinishBinaryUploadResponse fbuResponse = fbuHelper.process(apiCfg);
						if (fbuResponse.getStatus() != 0) {
							errCode = HcAwsErrorCoverter.converter(fbuResponse.getStatus());
							errorString = "error status:" + fbuResponse.getStatus();
							throw new ArgumentErrorException("error");
						}
						fileId = fbuResponse.getFileId();
						fileID = fileId.toString();
						transId = null;
						offset = 0L;
						fi = null;
						result = true;
					} catch (APIException e) {
						errCode = e.status;// APIException
						errorString = "error status:" + e.status;// APIException
						transId = null;
						Log.e(TAG, "uploadOperation Finish Binary Uploading... APIException");
					}

				} /*------Finish resume upload---*/

				// Any run that reaches here without a file id, or that was cancelled, ends as 999.
				if (result && (!this.isCancelled())) {
					errCode = 0;// upload complete
				} else {
					errCode = 999;
				}
			}

		}
		catch (ArgumentErrorException e) {
			// Already set error code
			if(e.getMessage().equals("error")){
				transId = null;
			}else{
				transId = e.getMessage();
			}
		} catch (HcOperationException e) {
			// Code 206 from the connection layer is reported as 6005 with the transaction id
			// dropped; other codes pass through unchanged.
			if (e.getErrCode() == 206) {
				errCode = 6005;
				transId = null;
			} else {
				errCode = e.getErrCode();	
			}
			errorString = e.getMessage();
			e.printStackTrace();
		}

		Log.d(TAG, "errCode=" + errCode + " time:" + new Date(System.currentTimeMillis()));// Check time for upload service

		// Nonzero codes return the transaction id and checksum with the failure; a cancelled run
		// with code 0 fails with neither.
		if (errCode != 0) {
			listener.onUploadFailed(errCode, errorString, transId, fileChecksum);
		} else {
			if (this.isCancelled()) {
				listener.onUploadFailed(errCode, errorString, null, null);
			} else {
				Log.d(TAG, "fileID=" + fileID + ",errCode=" + errCode);
				listener.onUploadCompleted(fileID);
			}
		}

		return errCode;
	}

	/**
	 * Creates folderName under entryId, retrying once with the local time appended on status 214,
	 * so "Docs" at 09:30:00 becomes "Docs_093000". Returns the new id as a string, or null after
	 * setting errCode and, for the listed codes, errorString.
	 */
	private String createRemoteASUSFolder(ApiConfig apiCfg, String entryId, String folderName) {
		Log.d(TAG, "createFolder entryId: " + entryId
				+ " apiCfg.currentFolderId: " + apiCfg.currentFolderId);

		Long folderId = 0L;

		// The creation, access and write times are all the current time in whole seconds, so
		// 12,345 ms becomes 12.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long now = cal.getTimeInMillis() / 1000L;
		StringBuilder sb = new StringBuilder();
		sb.append("<creationtime>").append(now).append("</creationtime>");
		sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
		sb.append("<lastwritetime>").append(now).append("</lastwritetime>");
		String attribute = sb.toString();

		FolderCreateHelper helper = new FolderCreateHelper(entryId, folderName, attribute, IS_GROUP_AWARE);
		FolderCreateResponse response = null;
		try {
			response = helper.process(apiCfg);
			errCode = response.getStatus();
			if (errCode == 0) {
				folderId = response.getId();
			}
		}catch (APIException e) {
			Log.e(TAG, "FolderCreateResponse APIException e.status:" + e.status);
			if (e.status == 214) {
				if(DBG) Log.d(TAG, "in executeUploadTask,folder has existed on cloud,try to change name.");

				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				String newfoldername = folderName + "_" + df.format(new Date()).replaceAll(":", "");
				Log.d(TAG, "newfoldername:" + newfoldername);
				helper = new FolderCreateHelper(entryId, newfoldername, attribute, IS_GROUP_AWARE);
				try {
					response = helper.process(apiCfg);
					errCode = response.getStatus();
					if (errCode == 0) {
						folderId = response.getId();
					}
				} catch (APIException e1) {
					errCode = e1.status;
				}
			} else {
				errCode = e.status;
			}
		}

		// Only status 0 returns an id; each listed code gets a fixed message, and any other code
		// leaves errorString as it was.
		switch (errCode) {
		case 0:
			return String.valueOf(folderId);
		case 200:
			Log.e(TAG, "delete file but we get the msg: Access Deny");
			errorString = "Access Deny";
			break;
		case 211:
			Log.e(TAG, "delete file but we get the msg: Name can not be empty");
			errorString = "Name can not be empty";
			break;
		case 214:
			Log.e(TAG, "delete file but we get the msg: Folder Not Found");
			errorString = "Folder Not Found";
			break;
		case 213:
			Log.e(TAG, "delete file but we get the msg: Name is too long");
			errorString = "Name is too long";
			break;
		case 218:
			Log.e(TAG, "delete file but we get the msg: Parent is not existed");
			errorString = "Parent is not existed";
			break;
		case 3:
			Log.e(TAG, "delete file but we get the msg: Payload is not valid");
			errorString = "Payload is not valid";
			break;
		case 2:
			Log.e(TAG, "delete file but we get the msg: Authenticatioin Fail");
			errorString = "Authenticatioin Fail";
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Hashes the whole file with SHA-512 in 1 MB reads. It stores the ByteUtils hex string in
	 * fileChecksum and the total bytes read in fileSize, then returns the errCode field, which
	 * stays as it was unless an error occurs here.
	 */
	private int getFileCheckSum() {

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
			errCode = 999;
			errorString = e.getMessage().toString();
		}
		DigestInputStream dis = null;
		try {
			fi = new FileInputStream(srcFile);
			dis = new DigestInputStream(fi, md);
			byte[] buff = new byte[BUFFER_SIZE];
			long count = 0;
			int read = 0;
			// DigestInputStream updates the digest with every byte read, so the loop only has to
			// count.
			while ((read = dis.read(buff, 0, buff.length)) != -1) {
				if (this.isCancelled()) {
					Log.d(TAG, "getFileCheckSum  is cancelled!");
					fi.close();
					dis.close();
				} else {
					count += read;
				}

			}

			fileSize = count;
			Log.d(TAG, "Read Length:" + fileSize);

			byte[] checksum = md.digest();
			fileChecksum = ByteUtils.getHexString(checksum);

		} catch (IOException e) {
			Log.e(TAG, e.toString());
			errCode = 206;
			errorString = e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			errCode = 999;
			errorString = e.getMessage();
		} finally {
			try {
				fi.close();
			} catch (Exception e) {
			}
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		return errCode;
	}

	/**
	 * Carries control to the reporting block in doInBackground; its message is either "error" or a
	 * transaction id.
	 */
	private class ArgumentErrorException extends Exception {
		private static final long serialVersionUID = 60021215L;

		public ArgumentErrorException(String message) {
			super(message);
		}
	}

	/**
	 * Opens an HTTPS POST to apiSrv followed by api, with SSL set up from HttpsUtil, 60-second
	 * connect and read timeouts, the signed Authorization header and a cookie of session and
	 * client fields. Failures in setup and connect are logged and rethrown.
	 */
	public HttpsURLConnection ResumeUploadConnection(String apiSrv, String api) throws Exception {
		StringBuilder msg = new StringBuilder();
		String urlStr = "https://" + apiSrv + api;
		URL url = new URL(urlStr);
		if(DBG) Log.d(TAG, "in BinaryUpload," + urlStr);

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, HttpsUtil.getTrustAllCertsTrustManager(), new java.security.SecureRandom());
		} catch (Exception e) {
			msg.delete(0, msg.length());
			msg.append("Initial SSL error:").append(e.getMessage());
			if(DBG) Log.e(TAG, msg.toString(), e);
			throw e;
		}

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setSSLSocketFactory(sc.getSocketFactory());
		conn.setHostnameVerifier(HttpsUtil.getverifyAlHostnameVerifier());
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod("POST");
		// With 8 KB chunked mode the body length need not be known in advance, and the body is not
		// buffered whole in memory.
		conn.setChunkedStreamingMode(8 * 1024);

		String authorization = null;
		try {
			authorization = composeAuthorizationHeader();
		} catch (Exception e) {
			msg.delete(0, msg.length());
			msg.append("Composing developer authorization string error:").append(e.getMessage());
			if(DBG) Log.e(TAG, msg.toString(), e);
			throw e;
		}
		conn.addRequestProperty("Authorization", authorization);

		StringBuilder cookie = new StringBuilder();
		// OS_VER is the numeric Android SDK level of the device.
		cookie.append("sid=").append(ApiCookies.sid).append(";").append("c=").append(ApiCookies.c_ClientType).append(";").append("v=").append(ApiCookies.v_ClientVersion).append(";").append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";").append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";").append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
		conn.addRequestProperty("cookie", cookie.toString());

		conn.setDoOutput(true);
		conn.setDoInput(true);
		try {
			conn.connect();

		} catch (IOException ioe) {
			if(DBG) Log.e(TAG, "connection error:" + ioe.toString());
			if(DBG) Log.e(TAG, new StringBuilder().append("Get Connection Error:").append(ioe.getMessage()).toString(), ioe);
			throw ioe;
		}
		return conn;
	}

	/**
	 * Builds signature_method="HMAC-SHA1",timestamp="…",nonce="…",signature="…", signing a fresh
	 * nonce and the current time in milliseconds.
	 */
	public String composeAuthorizationHeader() throws Exception {
		StringBuilder authorization = new StringBuilder();
		// A random UUID with its dashes removed, leaving 32 hex characters.
		String nonce = UUID.randomUUID().toString().replaceAll("-", "");
		String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
		String signature = null;

		StringBuilder signaturePre = new StringBuilder();
		// The base string nonce=N&signature_method=HMAC-SHA1&timestamp=T is URL-encoded as a whole
		// before signing, so its '=' and '&' become %3D and %26.
		signaturePre.append("nonce=").append(nonce).append("&").append("signature_method=").append("HMAC-SHA1").append("&").append("timestamp=").append(timestamp);
		String signatureURLEn = URLEncoder.encode(signaturePre.toString(), "UTF-8");
		// Removing the dash gives "HMACSHA1", which the standard JCA lookup resolves to HMAC with
		// SHA-1 because algorithm names are case-insensitive. The key spec and the Mac both use
		// it.
		String signMethod = "HMAC-SHA1".replaceAll("-", "");
		SecretKey sk = new SecretKeySpec("YOUR_DEVELOPER_SECRET_KEY".getBytes("UTF-8"), signMethod);
		Mac m = Mac.getInstance(signMethod);
		m.init(sk);
		byte[] mac = m.doFinal(signatureURLEn.getBytes("UTF-8"));
		// The raw MAC is Base64-encoded and then URL-encoded, so any '+', '/' and '=' in it are
		// percent-escaped.
		signature = URLEncoder.encode(new String(Base64.encodeToByte(mac), "UTF-8"), "UTF-8");

		authorization.append("signature_method=\"").append("HMAC-SHA1").append("\",").append("timestamp=\"").append(timestamp).append("\",").append("nonce=\"").append(nonce).append("\",").append("signature=\"").append(signature).append("\"");
		return authorization.toString();
	}

}
