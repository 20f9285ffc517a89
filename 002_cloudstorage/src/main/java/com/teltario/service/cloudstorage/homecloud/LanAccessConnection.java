/*
 * Finds a home cloud box on the local network and gets API credentials from it. connect() binds a
 * UDP socket, broadcasts discovery packets from a background task, and reads replies until one has
 * no error code and a sender address. That address and reply are stored, and the state moves to
 * connected. getApiConfig() needs that state, and uses the stored address to request a token,
 * which it caches for non-upload calls. Once cancelled, the state stays cancelled until
 * resetParam() replaces the state object, and both getters return null while cancelled.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.yostore.aws.api.ApiConfig;

public class LanAccessConnection {

   private static final String TAG = "LanAccessConnection";
   private static final boolean DBG = HcConstants.DBG;

   /**
    * Limited broadcast address, so discovery needs no known subnet; the socket must have broadcast
    * enabled.
    */
   private static final String LAN_ACCESS_UDP_IP = "255.255.255.255";
   private static final int LAN_ACCESS_UDP_REMOTE_PORT = 8585;
   /**
    * First local port tried; createUdpSocket moves upward while ports are taken.
    */
   private static final int LAN_ACCESS_UDP_LOCAL_PORT = 9000;
   private static final int MAX_SENDING_TIMES = 3;
   /**
    * Applied per receive() call, so each new reply restarts the two-second wait.
    */
   public static final int DEFAULT_RECEIVING_TIMEOUT = 2000;

   public static final int STATE_PENDING = 0;
   public static final int STATE_CONNECTING = 1;
   public static final int STATE_CONNECTED = 2;
   public static final int STATE_CANCELLED = 3;

   private UserContext mUserContext;

   /** Home cloud device id. */
   private String mRemoteDeviceId;
   /**
    * Atomic so threads can poll the state, but resetParam swaps in a new instance rather than
    * setting this one.
    */
   private AtomicInteger mState;
   private AsyncTask<Void, Void, Boolean> mWorkTask;
   /**
    * Raw text of the accepted discovery reply; volatile because connect() writes it and other
    * threads read it through getUpdInfo().
    */
   private volatile String mUdpInfo;
   private volatile String mHomeBoxIP;

   private ApiConfig mApiConfig;

   /**
    * One thread, so a second send task waits behind any earlier one that is still running.
    */
   private ExecutorService mSendingTaskExecutor;
   private AsyncTask<Void, Void, Void> mSendingTask;

   public LanAccessConnection(UserContext userContext, String remoteDeviceId) {
      mUserContext = userContext;
      mRemoteDeviceId = remoteDeviceId;
      mState = new AtomicInteger(STATE_PENDING);
      mWorkTask = null;
      mUdpInfo = null;
      mHomeBoxIP = null;
      mApiConfig = null;
      mSendingTaskExecutor = Executors.newSingleThreadExecutor();
      mSendingTask = null;
   }

   /**
    * Leaves the cancelled state only here, because setState ignores every change once the state is
    * cancelled; the executor and device id are kept.
    */
   public void resetParam() {
      mState = new AtomicInteger(STATE_PENDING);
      mWorkTask = null;
      mUdpInfo = null;
      mHomeBoxIP = null;
      mApiConfig = null;
      mSendingTask = null;
   }

   public boolean isConnected() {
      return (mState.get() == STATE_CONNECTED);
   }

   public boolean isConnecting() {
      return (mState.get() == STATE_CONNECTING);
   }

   public boolean isPending() {
      return (mState.get() == STATE_PENDING);
   }

   public boolean isCancelled() {
      return (mState.get() == STATE_CANCELLED);
   }

   /**
    * A cancelled state is never overwritten, so a late setState(STATE_PENDING) from connect()
    * cannot undo cancel(). The second check then cancels any work task.
    */
   private void setState(int state) {
      if (!isCancelled()) {
         mState.set(state);
      }

      if (isCancelled() && mWorkTask != null) {
         mWorkTask.cancel(true);
         mWorkTask = null;
      }
   }

   /**
    * While cancelled the field is cleared instead of set, so a reply that arrives after cancel()
    * is not stored.
    */
   private void setUdpInfo(String updInfo) {
      if (!isCancelled()) {
         mUdpInfo = updInfo;
      } else {
         mUdpInfo = null;
      }
   }
   private void setHomeBoxIP(String ip) {
      if (!isCancelled()) {
         mHomeBoxIP = ip;
      } else {
         mHomeBoxIP = null;
      }
   }

   public String getUpdInfo() {
      return isCancelled() ? null : mUdpInfo;
   }

   public String getHomeBoxIP() {
      return isCancelled() ? null : mHomeBoxIP;
   }

   public void cancel() {
      setState(STATE_CANCELLED);
   }

   /**
    * Counts as expired unless more than one hour remains. For example, an expiry 30 minutes away
    * gives about 1,800,000 ms, not above 3,600,000, so this returns true and a new token is
    * fetched.
    */
   private boolean isApiConfigExpire(String expireTime) {
      final long exipresInMs = 60 * 60 * 1000;
      DateTime expireDateTime = new DateTime(expireTime);
      if ((expireDateTime.getValue() - System.currentTimeMillis()) > exipresInMs) {
         Log.d(TAG, "isApiConfigExpire false");
         return false;
      }
      Log.d(TAG, "isApiConfigExpire true");
      return true;
   }

   /**
    * Synchronized so concurrent callers do not race on the mApiConfig cache. Returns null when not
    * connected, when the device is unknown, or when the token request fails. Callers always get a
    * field-by-field copy, never the cached object.
    */
   public synchronized ApiConfig getApiConfig(boolean isUpload) throws HcOperationException {
      if (DBG) {
         Log.d(TAG, "getApiConfig() isConnected()=" + isConnected());
      }
      if (!isConnected()) {
         return null;
      }

      if (!isUpload) {
         // for upload, always execute obtaintoken
         if ((mApiConfig != null) && (!isApiConfigExpire(mApiConfig.expireDate))) {
            ApiConfig apicfg = new ApiConfig();
            apicfg.token = mApiConfig.token;
            apicfg.webRelay = mApiConfig.webRelay;
            apicfg.infoRelay = mApiConfig.infoRelay;
            apicfg.searchServer = mApiConfig.searchServer;
            apicfg.packageDisplay = mApiConfig.packageDisplay;
            apicfg.capacity = mApiConfig.capacity;
            apicfg.expireDate = mApiConfig.expireDate;
            apicfg.teamFolderId = mApiConfig.teamFolderId;
            apicfg.diskFreeSpace = mApiConfig.diskFreeSpace;
            apicfg.teamAdmin = mApiConfig.teamAdmin;
            return apicfg;
         }
      }
      // Cleared before the request, so a failed request leaves no stale cache behind.
      mApiConfig = null;

      HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
      if (hcDevice == null) {
         return null;
      }

      // Builds the token request to port 50443 on the address connect() stored, so connect() must
      // have succeeded first.
      ObtainToken obtain = new ObtainToken(mUserContext, mUserContext.getUserId(),
            hcDevice.getID(), mHomeBoxIP + ":50443",
            hcDevice.getAccessCode());
      long startObtainToken = 0;
      String date = "";
      if (!isUpload) {
         // skip Log for upload
         startObtainToken = System.currentTimeMillis();
         SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
         date = sDateFormat.format(new Date());
      }
      // Timing and the two log events are sent only when isUpload is false. The "loginfinish"
      // event carries 0 on success and 9 on failure.
      ObtainTokenResult result = obtain.execute(isUpload);
      if (result.isResultSuccess()) {
         if (!isUpload) {
            // skip Log for upload
            long usedForObtainToken = System.currentTimeMillis() - startObtainToken;
            SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", hcDevice.getID(),
                  result.getResultCode(), "", date, usedForObtainToken, "", "");
            
            SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", hcDevice.getID(),
                  0, "", date, usedForObtainToken, "", "");
         }
         mApiConfig = result.getApiConfig("50443");
         ApiConfig apicfg = new ApiConfig();
         apicfg.token = mApiConfig.token;
         apicfg.webRelay = mApiConfig.webRelay;
         apicfg.infoRelay = mApiConfig.infoRelay;
         apicfg.searchServer = mApiConfig.searchServer;
         apicfg.packageDisplay = mApiConfig.packageDisplay;
         apicfg.capacity = mApiConfig.capacity;
         apicfg.expireDate = mApiConfig.expireDate;
         apicfg.teamFolderId = mApiConfig.teamFolderId;
         apicfg.diskFreeSpace = mApiConfig.diskFreeSpace;
         apicfg.teamAdmin = mApiConfig.teamAdmin;
         return apicfg;
      } else {
         if (!isUpload) {
            // skip Log for upload
            long usedForObtainToken = System.currentTimeMillis() - startObtainToken;
            SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", hcDevice.getID(),
                  result.getResultCode(), "", date, usedForObtainToken, "","");
            SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", hcDevice.getID(),
                  9, "", date, usedForObtainToken, "", "");
         }
      }

      return null;
   }

   /**
    * Does nothing if a send task already exists. Sends at most MAX_SENDING_TIMES packets, 500 ms
    * apart. Inside the task, isCancelled() is the AsyncTask's own flag, not the connection state.
    */
   public void startSendingUdp(final DatagramSocket socket, final String areaUuid) {
      if (mSendingTask == null) {
         mSendingTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
               int counter = 0;
               while ((counter < MAX_SENDING_TIMES) && !isCancelled()) {
                  try {
                     InetAddress broadCastAddress = InetAddress.getByName(LAN_ACCESS_UDP_IP);
                     byte[] sendData = udpClientHeader(areaUuid);
                     DatagramPacket packet = new DatagramPacket(sendData, sendData.length,
                           broadCastAddress, LAN_ACCESS_UDP_REMOTE_PORT);
                     // Any failure, including the interrupt from cancel(true) during sleep, ends
                     // the loop instead of retrying.
                     socket.send(packet);
                     Thread.sleep(500);
                     counter++;
                  } catch (Exception e) {
                     Log.e(TAG, e.toString());
                     break;
                  }
               }
               return null;
            }

            @Override
            protected void onPostExecute(Void result) {
               // AsyncTask skips onPostExecute for a cancelled task, so stopSendingUpd clears the
               // field itself in that case.
               mSendingTask = null;
               super.onPostExecute(result);
            }
         };
         mSendingTask.executeOnExecutor(mSendingTaskExecutor, new Void[] {});
      }
   }

   public void stopSendingUpd() {
      if (mSendingTask != null) {
         mSendingTask.cancel(true);
         mSendingTask = null;
      }
   }

   /**
    * Returns false without doing anything if the connection is cancelled or already connecting. On
    * success the state becomes connected. A receive timeout returns false with the state back to
    * pending. A missing device throws with code 5, and an I/O failure throws with code 206.
    */
   public boolean connect() throws HcOperationException {
      if (DBG) {
         Log.d(TAG, "start connect()");
      }
      if (!isCancelled() && !isConnecting()) {
         DatagramSocket socket = null;
         setState(STATE_CONNECTING);
         String homeBoxIP = null;
         String udpInfo = null;
         int errCode = 0;
         setHomeBoxIP(null);
         setUdpInfo(null);
         HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
         if (hcDevice == null) {
            setState(STATE_PENDING);
            throw new HcOperationException(5, "device is missing");
         }
         try {
            // The socket is created before sending starts, so replies to the broadcast reach the
            // port that is being read.
            socket = createUdpSocket(LAN_ACCESS_UDP_LOCAL_PORT);
            startSendingUdp(socket, hcDevice.getAreaUuid());
            final byte[] buf = new byte[1024];
            DatagramPacket rPacket = new DatagramPacket(buf, buf.length);
            // keep receiving until a valid reply arrives or the receive times out
            do {
               try {
                  socket.receive(rPacket);
               } catch (SocketTimeoutException e) {
                  Log.d(TAG, "socket receive time out");
                  Log.e(TAG, e.toString());
                  setState(STATE_PENDING);
                  return false;
               }
               udpInfo = new String(rPacket.getData(), 0, rPacket.getLength());
               // InetAddress.toString() returns a leading-slash form, and the slash is removed to
               // leave a bare address.
               homeBoxIP = rPacket.getAddress().toString().replaceAll("/", "").trim();
               errCode = getErrorCode(udpInfo);
               String errMsg = getErrorMessage(udpInfo);
               if (DBG) {
                  Log.d(TAG, " connect(), udpInfo = " + udpInfo);
                  Log.d(TAG, " connect(), errorcode = " + errCode);
                  Log.d(TAG, " connect(), errorMsg = " + errMsg);
                  Log.d(TAG, " connect(), homeBoxIP = " + homeBoxIP);
               }
           } while (isCancelled() || errCode != 0 || homeBoxIP == null || homeBoxIP.length() <=0);

            // set property
            setHomeBoxIP(homeBoxIP);
            setUdpInfo(udpInfo);
            setState(STATE_CONNECTED);
            return true;
         } catch (IOException e) {
            Log.e(TAG, e.toString());
            setState(STATE_PENDING);
            throw new HcOperationException(206, e.toString());
         } finally {
            // Runs on every exit path, so the send task cannot keep broadcasting on a socket that
            // is about to be closed.
            stopSendingUpd();
            try {
               if (socket != null)
                  socket.close();
            } catch (Exception e) {
               Log.e(TAG, e.getMessage());
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Returns everything after the first "message:", newlines included, or an empty string when
    * that marker is missing. For example, "Error Code:3 message:busy" gives "busy".
    */
   private String getErrorMessage(String updInfo) {
      Log.d(TAG, "getErrorMessage() updInfo=" + updInfo);
      if (updInfo == null || updInfo.length() == 0) {
         return "";
      }
      String errorMsg = "";
      Pattern pat = Pattern.compile("(?<=message:)[\\s\\S]+");
      Matcher mat = pat.matcher(updInfo);
      if (mat.find()) {
         errorMsg = mat.group().toString();
      }
      Log.d(TAG, "getErrorMessage() errorMessage=" + errorMsg);
      return errorMsg;
   }

   /**
    * Reads digits right after "Error Code:" with no space. A missing marker, an empty reply, or
    * digits too large for an int give 0, which connect() takes as success.
    */
   private int getErrorCode(String updInfo) {
      Log.d(TAG, "getErrorCode() updInfo=" + updInfo);
      if (updInfo == null || updInfo.length() == 0) {
         return 0;
      }
      int errorCode = 0;
      Pattern pat = Pattern.compile("(?<=Error Code:)\\d+");
      Matcher mat = pat.matcher(updInfo);
      if (mat.find()) {
         try {
            errorCode = Integer.valueOf(mat.group().toString());
         } catch (Exception e) {
            Log.e(TAG, e.toString());
         }
      }
      Log.d(TAG, "getErrorCode() errorCode=" + errorCode);
      return errorCode;
   }

   /**
    * Layout traced from the writes: a 9-byte tag, a 1-byte signature, then seven 2-byte fields,
    * for 24 bytes, and 8 zero bytes, for 32. "HomeBox" starts at offset 32, "GetHost" at 39 and
    * the area id at 46, which match the encoded positions.
    */
   private byte[] udpClientHeader(String areaGuid) throws IOException {
      Log.d(TAG, "udpClientHeader areaGuid=" + areaGuid);
      String manufacture = "ASUSCloud";
      byte[] signature = new byte[] { 0x13 };// 0x13
      byte[] contentLength = parseIntTo2Bytes(0);
      byte[] targetNamePos = parseIntTo2Bytes(32);
      byte[] targetLength = parseIntTo2Bytes(7);
      byte[] cmdNamePos = parseIntTo2Bytes(39);
      byte[] cmdLength = parseIntTo2Bytes(7);
      byte[] areaGuidPos = parseIntTo2Bytes(46);
      // The length is the number of chars, which equals the number of bytes written only when
      // getBytes() yields one byte per char.
      byte[] areaGuidLength = parseIntTo2Bytes(areaGuid.length());
      byte[] reserves = parseIntToBytes(8, 0);

      byte[] homebox = "HomeBox".getBytes();
      byte[] gethost = "GetHost".getBytes();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      try {
         outputStream.write(manufacture.getBytes());
         outputStream.write(signature);
         outputStream.write(contentLength);
         outputStream.write(targetNamePos);
         outputStream.write(targetLength);
         outputStream.write(cmdNamePos);
         outputStream.write(cmdLength);
         outputStream.write(areaGuidPos);
         outputStream.write(areaGuidLength);
         outputStream.write(reserves);

         outputStream.write(homebox);
         outputStream.write(gethost);

         outputStream.write(areaGuid.getBytes());
      } catch (IOException e) {
         throw e;
      }
      return outputStream.toByteArray();
   }

   /**
    * Little-endian: for example, 46 gives {46, 0} and 300 gives {44, 1}. Bits above 16 are
    * dropped.
    */
   private static byte[] parseIntTo2Bytes(int number) throws IOException {
      byte[] bytes = new byte[2];
      bytes[0] = (byte) (number & 0xFF);
      bytes[1] = (byte) (number >> 8 & 0xFF);
      return bytes;
   }

   /**
    * Big-endian int at the start of a len-byte buffer; with len 8 the last four bytes stay zero.
    */
   private static byte[] parseIntToBytes(int len, int number) {
      return ByteBuffer.allocate(len).putInt(number).array();
   }

   /**
    * Tries socketPort, then each higher port while binding throws SocketException. For example, if
    * 9000 and 9001 are taken, it binds 9002.
    */
   private DatagramSocket createUdpSocket(int socketPort) throws SocketException {
      DatagramSocket socket = null;
      boolean isLoop = true;
      do {
         try {
            socket = new DatagramSocket(socketPort);
            isLoop = false;
         } catch (SocketException e) {
            Log.e("UDP_BroadCast", "UDP BroadCast Port is used. socketPort=" + socketPort);
            socketPort = socketPort + 1;
         }
      } while (isLoop);
      Log.d(TAG, "socketPort=" + socketPort);
      socket.setBroadcast(true);
      socket.setSoTimeout(DEFAULT_RECEIVING_TIMEOUT);
      return socket;
   }

   /**
    * Callback pair for reporting whether a LAN connection attempt succeeded, with the
    * HcOperationException on failure.
    */
   interface onConnectionLanAccessListener {
      public void onConnectionLanAccessSuccess();

      public void onConnectionLanAccessFailed(HcOperationException e);
   }
}
