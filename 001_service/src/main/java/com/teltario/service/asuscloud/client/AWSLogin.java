/*
 * Signs a user in to the cloud storage service in two server calls and reports the outcome as a
 * Bundle. authenticate first requests a service gateway and then acquires a token. Each result is
 * written into the ApiConfig object shared with ASUSWebStorage. On success the bundle holds one
 * JSON string with the token, relay servers, package data, gateway and encrypted password. When a
 * server call fails it holds a placeholder JSON under the same key plus an int errorCode.
 * onPostExecute maps a status code to navigation hooks that subclasses can override.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.AcquireTokenResponse;
import net.yostore.aws.api.entity.RequestServiceGatewayResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.AcquireTokenHelper;
import net.yostore.aws.api.helper.RequestServiceGatewayHelper;
import net.yostore.utility.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSLogin {

    public static final String TAG = "AWSLogin.java";

    /**
     * Points at the same object as ASUSWebStorage.apiCfg, so each field set in authenticate
     * changes that shared instance, not a private copy.
     */
    protected ApiConfig apiCfg = ASUSWebStorage.apiCfg;
    Context ctx;
    Intent startIntent;

    String secure;
    AESEncryptor mAesEncrypter = null;
    ProgressDialog _mdialog;

    public AWSLogin(Context context) {
        this.ctx = context;
        mAesEncrypter = new AESEncryptor(ctx);
    }

    /**
     * Null input returns an empty bundle. Each failing server step returns early with
     * fillFakeToken's placeholder plus errorCode set to the response or exception status, so the
     * token step runs only after the gateway step succeeded.
     */
    public Bundle authenticate(String username, String password) {

        Bundle bundle=new Bundle();

        if (username == null || password == null) {
            return bundle;
        }

        apiCfg.userid = username;
        // The server receives an MD5 of the trimmed, lower-cased password, so " Secret " and
        // "secret" give the same hash.
        apiCfg.password = MD5.encode(password.trim().toLowerCase());

        {
            StringBuilder message = new StringBuilder();
            message.delete(0, message.length());

            try {
                Log.d(TAG, "authenticate apiCfg.userid:" + apiCfg.userid);
                RequestServiceGatewayHelper helper = new RequestServiceGatewayHelper();
                RequestServiceGatewayResponse rsp = (RequestServiceGatewayResponse) helper.process(apiCfg);
                // A non-zero status ends the login here, and the token request is never sent.
                if (rsp.getStatus() != 0) {
                    message.append("Request ServiceGateway Fail, Status:")
                            .append(rsp.getStatus());
                    Log.e(TAG, message.toString());
                    bundle=fillFakeToken(password);
                    bundle.putInt("errorCode", rsp.getStatus());
                    return bundle;
                }

                apiCfg.ServiceGateway = rsp.getServicegateway();

                // strip the port from the gateway address
                if (apiCfg.ServiceGateway.lastIndexOf(":") > 0) {
                    // The index must be above zero, so "gw.host:443" becomes "gw.host", while a
                    // value whose only colon is its first character is kept whole.
                    int pos = apiCfg.ServiceGateway.lastIndexOf(":");
                    apiCfg.ServiceGateway = apiCfg.ServiceGateway.substring(0,
                            pos);
                }

                message.append("Got ServiceGateway : [")
                        .append(apiCfg.ServiceGateway).append("]");
            } catch (APIException e) {
                message.append("Request ServiceGateway Error:")
                        .append(e.getMessage());
                Log.e(TAG, message.toString(), e);
                bundle=fillFakeToken(password);
                bundle.putInt("errorCode", e.status);
                return bundle;
            }

            try {
                message.delete(0, message.length());
                AcquireTokenHelper helper = new AcquireTokenHelper();
                helper.setAuxpassword(secure);
                AcquireTokenResponse rsp = (AcquireTokenResponse) helper.process(apiCfg);
                if (rsp.getStatus() != 0) {
                    message.append("Acquire Token Fail, Status:[")
                            .append(rsp.getStatus())
                            .append("]");
                    Log.e(TAG, message.toString());

                    bundle=fillFakeToken(password);
                    bundle.putInt("errorCode", rsp.getStatus());

                    return bundle;
                }
                // The response's token, relay addresses and package details are copied into the
                // shared config before being packed into the JSON below.
                apiCfg.token = rsp.getToken();
                apiCfg.awssearchServer = rsp.getAwsSearchServer();
                apiCfg.infoRelay = rsp.getInforelay();
                apiCfg.webRelay = rsp.getWebrelay();
                apiCfg.packageDisplay = rsp.getPackageinfo().getDisplay();
                apiCfg.capacity = rsp.getPackageinfo().getCapacity();
                apiCfg.expireDate = rsp.getPackageinfo().getExpire();

                message.append("Got the token:[").append(apiCfg.token).append("]\n")
                        .append("awssearchServer:[").append(apiCfg.awssearchServer).append("]\n")
                        .append("InfoRelay:[").append(apiCfg.infoRelay).append("]\n")
                        .append("WebRelay:[").append(apiCfg.webRelay).append("]\n")
                        .append("Package:[").append(apiCfg.packageDisplay).append("]\n")
                        .append("Capacity:[").append(apiCfg.capacity).append("]\n")
                        .append("ExpireDate:[").append(apiCfg.expireDate).append("]");
            } catch (APIException e) {

                message.append("Acquire Token Error:").append(e.getMessage());
                bundle=fillFakeToken(password);
                bundle.putInt("errorCode", e.status);

                return bundle;

            }
            JSONObject tokens=new JSONObject();

            try {
                tokens.put("token", apiCfg.token);
                tokens.put("awssearchserver", apiCfg.awssearchServer);
                tokens.put("infoRelay",       apiCfg.infoRelay);
                tokens.put("webRelay",        apiCfg.webRelay);
                tokens.put("packageDisplay",  apiCfg.packageDisplay);
                tokens.put("expireDate",      apiCfg.expireDate);
                tokens.put("serviceGateway",  apiCfg.ServiceGateway);
                // Here the password is encrypted after trim only; fillFakeToken and the MD5 above
                // also lower-case it.
                tokens.put("password",        mAesEncrypter.encryption(password.trim()));
            } catch (JSONException ex) {
                ex.printStackTrace();

                // If building the JSON fails, the returned bundle is empty, with neither token
                // JSON nor errorCode.
                return bundle;
            }

            Log.d(TAG, "authenticate apiCfg.accountSyncState:" + apiCfg.accountSyncState);
            //return Login Info
            bundle.putString("com.teltario.asusservice.aws", tokens.toString());
        }
        return bundle;
    }

    /**
     * 0 goes to loginSucces, 5 to authFail, 508 to goCAPTCHA, 504 and 505 to goOTP, and 2 or any
     * unlisted code to loginFail; iRst must not be null because the switch unboxes it.
     */
    public void onPostExecute(Integer iRst) {

        switch (iRst) {
            case 0:
                loginSucces();
                break;
            case 2:
                loginFail(iRst);
                break;
            case 5:
                authFail(iRst);
                break;
            case 508:
                goCAPTCHA(iRst);
                break;
            case 504:
                goOTP(iRst);
                break;
            case 505:
                goOTP(iRst);
                break;
            default:
                loginFail(iRst);
                break;
        }
    }

    protected void goOTP(Integer iRst) {

    }

    protected void goCAPTCHA(Integer iRst) {

    }

    /**
     * Both failure hooks cast ctx to Activity, so constructing this with a non-Activity context
     * makes them throw ClassCastException.
     */
    protected void loginFail(Integer iRst) {
        ((Activity) this.ctx).finish();
    }

    protected void authFail(Integer iRst) {
        ((Activity) this.ctx).finish();
    }

    protected void loginSucces() {
        ctx.startActivity(startIntent);
        ((Activity) this.ctx).finish();
    }

    // placeholder token data returned when the login fails
    private Bundle fillFakeToken(String password){
        // Uses the same bundle key and JSON field names as a real login, but with "null" strings
        // and the token "error", and the password trimmed and lower-cased before encryption.
        Bundle bundle=new Bundle();
        JSONObject tokens=new JSONObject();
        try {
            tokens.put("serviceGateway", "null");
            tokens.put("webRelay",       "null");
            tokens.put("password",       mAesEncrypter.encryption(password.trim().toLowerCase()));
            tokens.put("infoRelay",      "null");
            tokens.put("token",          "error");
            tokens.put("expireDate",     "null");
            tokens.put("packageDisplay", "null");
        } catch (JSONException ex) {
            ex.printStackTrace();
            return bundle;
        }
        bundle.putString("com.teltario.asusservice.aws", tokens.toString());
        return bundle;
    }
}
