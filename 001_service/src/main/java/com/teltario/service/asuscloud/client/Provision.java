/*
 * Builds a device-description string, encrypts it with Triple DES under a program key, and returns
 * it Base64- and URL-encoded. decryptECB reverses that encoding. main gathers the app version,
 * build properties and a device identifier, fills a Provision, turns it into tag-wrapped text with
 * getPayload and passes that text to encryptThreeDESECB. decryptECB undoes the steps in reverse
 * order: URL-decode, Base64-decode, then decrypt. The Provision instance is a plain holder whose
 * constructor adjusts the product name and, for one manufacturer, reads country and channel from
 * system properties.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.teltario.service.AccountAuthenticator.helper.AsusSystemProperties;
import com.ecareme.utils.codec.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.yostore.aws.api.entity.ApiCookies;

public class Provision {
	private String clienttype;
	private String clientversion;
	private String manufacturer;
	private String productname;
	private String machineid;
	private String uuid;
	private String mac;
	private String country;
	private String channel;
	/**
	 * For one product name and machine id pair, the product name is replaced by the machine id
	 * text. Otherwise, when the manufacturer matches the checked brand, country and channel are
	 * read from two system properties and the product name is trimmed. In every other case country
	 * and channel stay null. The compared arguments are trimmed before each case-insensitive
	 * comparison.
	 */
	public Provision(String clienttype, String clientversion,
			String manufacturer, String productname, String machineid,
			String uuid, String mac) {
		this.clienttype = clienttype;
		this.clientversion = clientversion;
		this.manufacturer = manufacturer;
		this.productname = productname;
		this.machineid = machineid;
		this.uuid = uuid;
		this.mac = mac;
		
		if (productname.trim().equalsIgnoreCase("padfone 2") && machineid.trim().equalsIgnoreCase("CN_PadFone")) {
			this.productname = "CN_PadFone";
		} else if (manufacturer.trim().equalsIgnoreCase("asus")){
			country = AsusSystemProperties.get("ro.config.versatility");
			channel = AsusSystemProperties.get("ro.config.CID");
			this.productname = this.productname.trim();
		}
	}

	public String getClienttype() {
		return clienttype;
	}
	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}
	public String getClientversion() {
		return clientversion;
	}
	public void setClientversion(String clientversion) {
		this.clientversion = clientversion;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getProductname() {
		return productname;
	}
	public void setProductname(String productname) {
		this.productname = productname;
	}
	public String getMachineid() {
		return machineid;
	}
	public void setMachineid(String machineid) {
		this.machineid = machineid;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public String getCountry() {
		return country;
	}

	public String getChannel() {
		return channel;
	}
	
	/**
	 * Concatenates the fields in a fixed order, each wrapped in its own tag, with no root element
	 * and no escaping. A null field is appended as the text null, so a device outside the brand
	 * branch sends null inside its country and channel tags.
	 */
	public String getPayload(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<clienttype>");
		sb.append(getClienttype());
		sb.append("</clienttype>");
		
		sb.append("<clientversion>");
		sb.append(getClientversion());
		sb.append("</clientversion>");
		
		sb.append("<country>");
		sb.append(getCountry());
		sb.append("</country>");
		
		sb.append("<channel>");
		sb.append(getChannel());
		sb.append("</channel>");
		
		sb.append("<manufacturer>");
		sb.append(getManufacturer());
		sb.append("</manufacturer>");
		
		sb.append("<productname>");
		sb.append(getProductname());
		sb.append("</productname>");
		
		sb.append("<machineid>");
		sb.append(getMachineid());
		sb.append("</machineid>");
		
		sb.append("<uuid>");
		sb.append(getUuid());
		sb.append("</uuid>");
		
		sb.append("<mac>");
		sb.append(getMac());
		sb.append("</mac>");
		
		return sb.toString();
		}

	
	/**
	 * Returns the encrypted provisioning string, or an empty string if any step throws, since
	 * every exception is caught and only printed.
	 */
	public static String main(Context context) {
		
			String encoded = "";
			try {
				 
				 PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
				 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				 String macaddr = null;
				 // The telephony device id is read only when READ_PHONE_STATE is granted. If it is
				 // missing or blank, the Wi-Fi MAC is used instead, and if that is also blank, the
				 // fixed text MAC_ADDR_NA.
				 if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")) {
					 if(null != tm)
						 macaddr = tm.getDeviceId();  
				 }
				 if ((macaddr == null) || (macaddr.trim().length() == 0)) {
						WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInf = wifiMan.getConnectionInfo();
						macaddr = wifiInf.getMacAddress();
						if ((macaddr == null) || (macaddr.trim().length() == 0)) {
							macaddr = "MAC_ADDR_NA"; }
				 }
				 // The same identifier fills both the uuid and mac fields, and the client type is
				 // always 0.
				 Provision provision = new Provision("0", pi.versionName, Build.BRAND, Build.MODEL, Build.PRODUCT, macaddr, macaddr );
				 String provisonStr = provision.getPayload();
				 String progKey = ASUSWebStorage.progKey;
				 // Encryption uses the first 24 characters of the program key. A shorter key
				 // throws here and the method returns an empty string.
				 progKey = progKey.substring(0, 24);  
				 encoded = encryptThreeDESECB(provisonStr, progKey);

			} catch (Exception e) {
				 e.printStackTrace();  
			}
			 
			return encoded;
		}
	
	/**
	* ECB加密,不要IV
	* @param src 加密的原文
	* @param key 加密的密鑰
	* @return URL編碼的Base64加密後的字符串
	*/
	public static final String encryptThreeDESECB(String src, String key) {
		// The key's UTF-8 bytes must be at least 24 long for DESedeKeySpec, which uses the first
		// 24. The bare DESede name leaves mode and padding to the provider default, while
		// decryption names ECB/PKCS5Padding, so decryptECB works only if these match.
		String encstring = null;

		try {

			DESedeKeySpec dks = new DESedeKeySpec(key.getBytes("utf-8"));
			SecretKeyFactory keyFactory;
			keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DESede"); 
			cipher.init(Cipher.ENCRYPT_MODE, securekey);

			// The plaintext is converted with the platform default charset, not UTF-8.
			byte[] b = cipher.doFinal(src.getBytes());
			 encstring = Base64.encodeToString(b);
			
		} catch (UnsupportedEncodingException e) {
		
		} catch (InvalidKeyException e) {

			e.printStackTrace();
		} catch (InvalidKeySpecException e) {

			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		} catch (NoSuchPaddingException e) {

			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {

			e.printStackTrace();
		} catch (BadPaddingException e) {

			e.printStackTrace();
		}
		// URL-encoding escapes the Base64 characters plus, slash and equals. decryptECB undoes
		// this with URLDecoder before Base64-decoding.
		return URLEncoder.encode(encstring);    
		 
	}  
	
	/**
	 * ECB解密,不要IV
	 * @param key 解密的密鑰
	 * @param data 密文
	 * @return 解密後的字節
	 */
	private static byte[] ees3DecodeECB(byte[] key, byte[] data)
	throws IllegalBlockSizeException, InvalidKeyException,
	NoSuchAlgorithmException, InvalidKeySpecException,
	NoSuchPaddingException, BadPaddingException
	{
		Key deskey = null;
		DESedeKeySpec spec = new DESedeKeySpec(key);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
		deskey = keyfactory.generateSecret(spec);
		// Explicit ECB with PKCS5 padding strips the padding added during encryption. The key must
		// supply at least 24 bytes.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, deskey);

		byte[] bOut = cipher.doFinal(data);
		return bOut;
	}
	 /**
	 * decrypt the payload in ECB mode
	 * @param payload	Base64 String
	 * @param progkey	Programmable key
	 * @return 			decrypt string
	 */
	public static String decryptECB(String payload, String progkey)
	{
		
		// Forces the key to exactly 24 characters: longer keys are cut and shorter ones are padded
		// with the character 0. For example, a 20-character key gets four zeros appended, and a
		// 3-character key gets 21.
		if(progkey.length()>24)
		{
			progkey = progkey.substring(0,24);
		}
		else
		{
			int padding = 24-progkey.length();
			for(int i=0;i<padding;i++)
			{
				progkey+="0";
			}
		}
		try
		{
			// On any failure the exception is printed and the payload string is returned as it was
			// passed in.
			byte[] decrypted = ees3DecodeECB(progkey.getBytes(), Base64.decode(URLDecoder.decode(payload)));
			payload = new String(decrypted,"UTF-8");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();    
		} 
        
		return payload;
	}
}
