/*
 * Downloads one remote file into a local temp file on a background task, resuming from the temp
 * file's current length, and reports progress, success or failure through a HomeCloudManager
 * download listener. doInBackground checks free space with getAvailSpace, asks the connection for
 * the download URL, builds an HTTP client with getHttpClient and streams the response body into
 * the file in 1 MB reads. MySSLSocketFactory supplies the TLS sockets for the client's https
 * scheme. The client, stream and file are released in a finally block before the listener hears
 * the result, with cancellation taking precedence over success and failure.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsDownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Download extends UserConnectionTask {
	private final static String TAG = "Download.java";
	private boolean DBG = true;
	/**
	 * Temp file that receives the data; the number of bytes already in it is the resume offset.
	 */
	private File constTmpFile;
	private String srcFile = null;
	/**
	 * Byte offset to resume from; doInBackground replaces the constructor value with the temp
	 * file's length.
	 */
	private long progress = 0;
	/**
	 * Code given to the listener on failure and returned; it stays 0 on the success path because
	 * nothing there sets it.
	 */
	private int errorCode;
	private String errorString;
	private HomeCloudManager.HomeCloudDownloadOpertationListener downloadListener = null;
	/**
	 * Read buffer of 1,048,576 bytes; the listener gets one progress call per read.
	 */
	private static final int BUFFER_SIZE = 1024*1024;
	private Context context = null;
	/**
	 * Total size of the remote file in bytes, compared with progress to find how much is left to
	 * fetch.
	 */
	private long size = 0;
	private static int CONNECT_TIMEOUT_IN_MS = 30000;
	private static int SOCKET_TIMEOUT_IN_MS = 30000;
	private HttpClient mHttpClient = null;

	public Download(UserContext usercontext,
			Context context,
			File tempFile,
			long pro,
			String srcFile,
			long nDownloadSize,
			HomeCloudManager.HomeCloudDownloadOpertationListener dl,
			HcConnection hcConnection) {
		// No message object or Messenger is passed, so this task reports through downloadListener
		// rather than the inherited message methods.
		super(usercontext, null, null, hcConnection);
		this.srcFile = srcFile;
		this.downloadListener = dl;
		this.progress = pro;
		this.constTmpFile = tempFile;
		this.context = context;
		this.size = nDownloadSize;
	}
	
	 @Override
		int getResponseType() {
			return 109;
	 }
	 
	 @Override
	 public void onError(int errorCode) {
	        if (null != downloadListener) {
	        	downloadListener.onDownloadFailed(errorCode, "");
	        }
	 }
    
    @Override
    protected Integer doInBackground(Object... params) {
		if (DBG) { 
			Log.d(TAG, "Download Task start time:" + new Date(System.currentTimeMillis()));
		}
		
		boolean result = false;
		InputStream input = null;
		RandomAccessFile rf = null;
		getAwsDownload toDownload = null;
		
		try {
			
			if (DBG)
				Log.d(TAG, "FilePath="+constTmpFile.getAbsolutePath());
			rf = new RandomAccessFile(constTmpFile, "rw");

            // The offset comes from the bytes already on disk, not from the pro argument, and the
            // write position moves to the end so new data is appended.
            progress = rf.length();
	    	rf.seek(progress);

			if (DBG)
				Log.d(TAG, "RandomAccessFile offset="+ progress + " time:" + new Date(System.currentTimeMillis()));
                    	
			long totalSize = 0;
			if (progress != 0) {
				totalSize = progress ;
			}
        	        	
			// remaining size in KB
			long dataSize = (size - progress)>>10;
			// Both sides are in KB: size 5,242,880 and progress 1,048,576 leave 4,194,304 bytes,
			// shifted right by 10 to 4,096 KB, and the download is refused only if getAvailSpace
			// reports less.
			if ( dataSize > getAvailSpace(context, constTmpFile.getAbsolutePath()))  {
				Log.e(TAG, "executeDownloadFile insufficient storage");
				// Code 3 skips the request entirely; result stays false, so the listener gets
				// onDownloadFailed with this code.
				errorCode = 3;
				errorString = "insufficient storage";
            } else {
            				    
			    String srcPath= getHcConnection().getDownloadUrl(srcFile);
			    			    
			    // Create an HttpClient
				mHttpClient = getHttpClient();
				
				String methodUrl = srcPath;
				// The request object receives the client, URL and current resume offset together.
				toDownload = new getAwsDownload(getUserContext(), mHttpClient, methodUrl, progress);
												
				HttpResponse response = toDownload.execute();
				
				Log.d(TAG, "toDownload.getStatusCode():"+toDownload.getStatusCode()+ " time:" + new Date(System.currentTimeMillis()));

						
				// A 206 (partial content, when resuming) is written at the current offset. A 200
				// carries the whole body, so the temp file is written again from the start.
				if ((toDownload.getStatusCode() == HttpStatus.SC_OK) || (toDownload.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)) {
					// Truncating first drops the old partial data, which would otherwise sit in
					// front of a full 200 body; totalSize is reset so progress counts from 0.
					if (toDownload.getStatusCode() == HttpStatus.SC_OK && progress != 0) {
						rf.setLength(0);
						rf.seek(0);
						totalSize = 0;
					}
											
					input = response.getEntity().getContent();
					
					int nRead = 0;
					byte[] buf = new byte[BUFFER_SIZE];
					// A read of 0 or -1 ends the loop; cancellation is checked only after a chunk
					// is written, so up to one more chunk lands in the file after a cancel.
					while ((nRead = input.read(buf, 0, BUFFER_SIZE)) > 0) {
						rf.write(buf, 0, nRead);
						totalSize += nRead;
						downloadListener.onDownloadProgress(totalSize);
						if (isCancelled()) {
							Log.d(TAG, "download cancel");
							break;
						}
					}
					
					// Only a stream read to its end without cancellation sets result to true.
					if (!isCancelled()) {
						result = true;
					}															
				} else {
					// Any other HTTP status is mapped through the converter and reported as a
					// failure.
					errorCode = HcAwsErrorCoverter.converter(toDownload.getStatusCode());							
					Log.d(TAG, "else errorCode:"+errorCode);
				}				
			} 
			
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			// I/O and illegal-state failures, including those while streaming, are reported as
			// 206.
			errorCode = 206;
			errorString = e.getMessage();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
			errorCode = 206;
			errorString = e.getMessage();
		} catch (HcOperationException ex) {
			// Code 206 from the connection layer becomes 6005 here, unlike the raw 206 set for
			// stream errors above; 6003 from getHttpClient passes through.
			if ( ex.getErrCode() == 206) {
	    		errorCode = 6005;
	    	} else {
	    		errorCode = ex.getErrCode();
	    	}
			errorString = ex.getMessage();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			errorCode = 999;
			errorString = ex.getMessage();
		} finally {
			// The connection manager is shut down on every path, before the stream is closed, and
			// the client reference is cleared.
			if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
				Log.d(TAG, "shut down mHttpClient");
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
			
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        
		Log.d(TAG, "result:"+result+" errorCode:"+errorCode+ " time:" + new Date(System.currentTimeMillis()));
		
		// Cancellation is checked before result, so a task cancelled after the stream finished
		// still reports 6004 and returns it instead of errorCode.
		if (isCancelled()) {
			Log.d(TAG, "isCancelled()");
			downloadListener.onDownloadFailed(6004, "the connection has been canceled.");
			return 6004;
		}else if(result) {
			downloadListener.onDownloadCompleted();
		}else{
			downloadListener.onDownloadFailed(errorCode, errorString);
		}
		
	    return errorCode;
	}
    
    /**
     * Returns free space in KB for the volume holding path, or 0 for a null or empty path. It
     * walks the system volume list and takes the first match: an emulated volume when path starts
     * with /sdcard or the volume's path; a removable volume when path starts with one of three
     * removable roots and the volume's path equals one of them; or a volume whose path contains
     * USB and prefixes path. If nothing matched or the result is 0, it falls back to the parent
     * directory's usable space.
     */
    public long getAvailSpace(Context context,String path){
        Log.d(TAG, "getAvailSpace path:" + path);
        long availSpace = 0;
        StatFs statfs;
        Object[] storageVolume;
        StorageManager mStorageManager = null;
        try {
            if (path == null || path.length() == 0) {
                return 0;
            }
            // The manager is a local just set to null, so the system service is fetched on every
            // call.
            if (mStorageManager == null) {
                mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            }
            
            storageVolume = StorageManagerHelper.getVolumeList(mStorageManager);
            if(storageVolume != null){
                for (int i = 0; i < storageVolume.length; i++) {
                	if(DBG)
                		Log.d(TAG, "storageVolume[i]:"+storageVolume[i]);
                	boolean isEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);
                	String mPath = StorageVolumeHelper.getPath(storageVolume[i]);
                	boolean isRemovable = StorageVolumeHelper.isRemovable(storageVolume[i]);
                	
                    if(isEmulated && (path.startsWith("/sdcard") || (mPath != null && path.startsWith(mPath)))){
                        statfs = new StatFs(mPath);
                        // Free KB from the block count: 2,000,000 blocks shifted right by 10 give
                        // 1,953, times a 4,096-byte block gives 7,999,488 KB, a little under the
                        // exact 8,000,000 because the shift drops the remainder.
                        availSpace = statfs.getAvailableBlocks();
                        availSpace >>=10;
                        availSpace *= statfs.getBlockSize();
                        if(DBG)
                            Log.d(TAG, "isEmulated getAvailSpace MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        break;
                    }else if(isRemovable && (path.startsWith("/Removable/MicroSD") || path.startsWith("/storage/MicroSD") 
                            || path.startsWith("/storage/sdcard1")) && mPath != null && (mPath.equals("/Removable/MicroSD") || mPath.equals("/storage/MicroSD") 
                                    || mPath.equals("/storage/sdcard1"))){
                        statfs = new StatFs(mPath);
                        availSpace = statfs.getAvailableBlocks();
                        availSpace >>=10;
                        availSpace *= statfs.getBlockSize();
                        if(DBG)
                            Log.d(TAG, "isRemovable getAvailSpace MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        break;
                    }else if (mPath != null && mPath.contains("USB") && path.startsWith(mPath)){
                    	File f = new File(mPath);
                    	availSpace = f.getUsableSpace() >> 10;
                        if(DBG){
                            Log.d(TAG, "getAvailSpace usb MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        }
                        break;
                    }
                }
            }else{
                Log.e(TAG, "getAvailSpace storageVolume is null when calling initEnvironment()");
            }   
        } catch (Exception e) {
            Log.e(TAG, "getAvailSpace exception:"+e.toString());
        }
        
        // The fallback also runs when a matched volume reported 0 free; a path with no parent
        // gives a null parent whose use is caught, leaving 0.
        if(availSpace == 0){
            try {
            	File f = new File(path);
                File pf = f.getParentFile();
                availSpace = pf.getUsableSpace() >> 10;
            }catch(Exception e) {
                Log.e(TAG, "getAvailSpace 11 exception:"+e.toString());
            }
        }
        
        Log.d(TAG, "getAvailSpace availSpace: " + availSpace + "KB");
        
        return availSpace;
    }
    
    
    /**
     * TLS socket factory for the Apache client: its SSLContext is initialised from the platform's
     * default trust managers, and each socket layered over an existing connection is checked with
     * the factory's hostname verifier before it is returned.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory( KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();

            sslContext.init(null, tms, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            if (sslSocket instanceof SSLSocket) {
                // A failed hostname check throws, so the socket is never handed back to the
                // client.
                getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            }
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected sockets come from the same SSLContext as the layered ones.
            return sslContext.getSocketFactory().createSocket();
        }
    }
    
    /**
     * Builds a new client on each call with 30-second connect and read timeouts, HTTP/1.1, plain
     * sockets on port 80 and MySSLSocketFactory on 443, backed by a thread-safe connection
     * manager; the caller must shut that manager down, as doInBackground does in its finally
     * block.
     */
    private HttpClient getHttpClient() throws HcOperationException  {
        
        // Set various parameters for the connection
        HttpParams httpparams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpparams, CONNECT_TIMEOUT_IN_MS);
        HttpConnectionParams.setSoTimeout(httpparams, SOCKET_TIMEOUT_IN_MS);
        ConnManagerParams.setMaxTotalConnections(httpparams, 100);
        HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
                
        try {
            KeyStore trustStore   = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null inputs gives an empty key store, which is what the factory
            // constructor receives.
            trustStore.load(null, null);
            
            SSLSocketFactory ssf = new MySSLSocketFactory(trustStore);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", ssf, 443));
  
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpparams,schemeRegistry);

            return new DefaultHttpClient(ccm, httpparams);
        } catch (Exception ex) {
            Log.e(TAG,"getHttpClient() Exception:" + ex.toString());
            // Any setup failure becomes HcOperationException 6003, which doInBackground passes to
            // the listener unchanged.
            throw new HcOperationException(6003, ex.getLocalizedMessage());
        }
    }
}
