/*
 * Holds a Dropbox uid, token key and token secret. They are built either from plain values or from
 * a JSON object keyed by the DbxConstants names, and they are written back as JSON text under the
 * same keys. toString and getJson emit the same text, with the uid as a quoted string.
 */
package com.teltario.service.DropboxAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

public class DbxResult {

	private String dbx_key;
	private String dbx_secret;
	private long dbx_uid;

	public DbxResult(long uid, String key, String secret) {
		dbx_uid = uid;
		dbx_key = key;
		dbx_secret = secret;
	}

	/**
	 * Reads the uid, then the secret, then the key. If any step fails, the stack trace is printed
	 * and the fields not yet read keep their defaults (uid 0, strings null).
	 */
	public DbxResult(String jsonStr) {
		JSONObject jso;
		try {
			jso = new JSONObject(jsonStr);
			dbx_uid = jso.getLong(DbxConstants.TOKEN_UID);
			dbx_secret = jso.getString(DbxConstants.TOKEN_PAIR_SECRET);
			dbx_key = jso.getString(DbxConstants.TOKEN_PAIR_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same field order and failure handling as the string constructor, without the parse step.
	 */
	public DbxResult(JSONObject json) {
		try {
			dbx_uid = json.getLong(DbxConstants.TOKEN_UID);
			dbx_secret = json.getString(DbxConstants.TOKEN_PAIR_SECRET);
			dbx_key = json.getString(DbxConstants.TOKEN_PAIR_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getUid() {
		return dbx_uid;
	}

	public String getKey() {
		return dbx_key;
	}

	public String getSecret() {
		return dbx_secret;
	}

	/**
	 * Builds the same text as toString and parses it, returning null if that text is not valid
	 * JSON.
	 */
	public JSONObject getJson() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"").append(DbxConstants.TOKEN_UID).append("\"").append(":\"").append(dbx_uid).append("\",");
		sb.append("\"").append(DbxConstants.TOKEN_PAIR_KEY).append("\"").append(":\"").append(dbx_key)
				.append("\",");
		sb.append("\"").append(DbxConstants.TOKEN_PAIR_SECRET).append("\"").append(":\"").append(dbx_secret)
				.append("\"");
		sb.append("}");

		try {
			return new JSONObject(sb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * DbxLoginActivity.authFinished uses this text as both the AccountManager auth token and the
	 * stored preference value.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"").append(DbxConstants.TOKEN_UID).append("\"").append(":\"").append(dbx_uid).append("\",");
		sb.append("\"").append(DbxConstants.TOKEN_PAIR_KEY).append("\"").append(":\"").append(dbx_key)
				.append("\",");
		sb.append("\"").append(DbxConstants.TOKEN_PAIR_SECRET).append("\"").append(":\"").append(dbx_secret)
				.append("\"");
		sb.append("}");
		return sb.toString();
	}
}
