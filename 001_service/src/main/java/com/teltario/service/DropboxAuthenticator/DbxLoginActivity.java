/*
 * Drives a Dropbox sign-in by handing off to the installed Dropbox app and returning the outcome
 * through TokenUtils. onCreate takes callback data from the launching intent or from saved state.
 * onResume creates a random state nonce and starts the Dropbox app's authentication activity, or
 * offers to install the app when no correctly signed one resolves. The Dropbox app answers through
 * onNewIntent, which checks the extras against the nonce before authFinished packs the token into
 * a result bundle and saves it to preferences. Each exit path ends in feedBack, which reports to
 * TokenUtils and finishes the activity.
 */
package com.teltario.service.DropboxAuthenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class DbxLoginActivity extends Activity {
	private static final String TAG = DbxLoginActivity.class.getSimpleName();

	private AccountManager mAccountManager;

	/**
	 * Nonce of the request in flight; null means no request has been sent. onResume sets it last
	 * and authFinished clears it, so a later onResume that still finds it set means the user came
	 * back without a reply.
	 */
	private String authStateNonce = null;

	private String appKey;

	private String appSecret;

	/**
	 * Action and extra keys of the intents exchanged with the Dropbox app; onNewIntent reads the
	 * token, secret, uid and state back under the same keys.
	 */
	public static final String ACTION_AUTHENTICATE_V2 = "com.dropbox.android.AUTHENTICATE_V2";

	public static final String accountType = "com.dropbox.android.account";

	public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
	public static final String EXTRA_CONSUMER_SIG = "CONSUMER_SIG";
	public static final String EXTRA_CALLING_PACKAGE = "CALLING_PACKAGE";
	public static final String EXTRA_CALLING_CLASS = "CALLING_CLASS";
	public static final String EXTRA_AUTH_STATE = "AUTH_STATE";
	public static final String EXTRA_NAME = "ACCOUNT_NAME";
	public static final String EXTRA_TYPE = "ACCOUNT_TYPE";
	public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String EXTRA_ACCESS_SECRET = "ACCESS_SECRET";
	public static final String EXTRA_UID = "UID";

	public static final String AUTH_PATH_CONNECT = "/connect";

	/**
	 * Keys and values of the result bundle passed to TokenUtils.feedBack.
	 */
	private static final String KEY_TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
	private static final String KEY_TOKEN_ACTION_RESULT = "KEY_TOKEN_ACTION_RESULT";
	private static final String TOKEN_ACTION_GET = "token_action_get";
	private static final String TOKEN_ACTION_RESULT_CANCEL = "token_action_result_cancel";

	/**
	 * Preference keys under which a successful login stores the account name and the serialized
	 * token.
	 */
	public static final String TOKEN_SETTING_PROVIDER_USER = "dropbox_account";
	public static final String TOKEN_SETTING_PROVIDER_KEY = "dropbox_token";

	private static final String KEY_MESSENGER_REPLYTO = "asus_account_messenger_replyTo";
	private static final String KEY_MSG_WHAT = "asus_account_msg_what";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// lock rotation
		TokenUtils.setRotatable(this, false);

		Intent intent = getIntent();
		// Restores the nonce on recreation so that a reply arriving afterwards can still be
		// matched.
		if (savedInstanceState == null)
			authStateNonce = null;
		else
			authStateNonce = savedInstanceState.getString("authStateNonce");

		Bundle bundle = intent.getExtras();
		// With no intent extras, the callback data come from the saved state, so this path expects
		// savedInstanceState to be present.
		if (bundle == null) {
			mMsgWhat = savedInstanceState.getInt(KEY_MSG_WHAT);
			mMessengerReplyTo = savedInstanceState.getParcelable(KEY_MESSENGER_REPLYTO);
			mCallbackId = savedInstanceState.getInt("key_callback_id");
		} else {
			mMsgWhat = bundle.getInt(KEY_MSG_WHAT);
			mMessengerReplyTo = bundle.getParcelable(KEY_MESSENGER_REPLYTO);
			mCallbackId = bundle.getInt("key_callback_id");
		}

		mAccountManager = AccountManager.get(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When a reply arrives, onNewIntent runs before onResume and its authFinished call has
		// already called finish, so this return keeps a second request from being launched.
		if (isFinishing()) {
			return;
		}

		// A set nonce means a request was already sent and the activity is visible again with no
		// reply, so the login is reported as cancelled.
		if (authStateNonce != null) {
			authFinished(null);
			return;
		}

		String state = createStateNonce();
		appKey = getResources()
				.getString(R.string.dropbox_app_key);
		appSecret = getResources()
				.getString(R.string.dropbox_app_secret);

		// Targets the Dropbox package directly and passes the app key, a signature derived from
		// the app secret, this activity's package and class for the reply, and the nonce.
		Intent officialIntent = new Intent();
		officialIntent.setPackage("com.dropbox.android");
		officialIntent.setAction(ACTION_AUTHENTICATE_V2);
		officialIntent.putExtra(EXTRA_CONSUMER_KEY, appKey);
		officialIntent.putExtra(EXTRA_CONSUMER_SIG, getConsumerSig());
		officialIntent.putExtra(EXTRA_CALLING_PACKAGE, getPackageName());
		officialIntent.putExtra(EXTRA_CALLING_CLASS, getClass().getName());
		officialIntent.putExtra(EXTRA_AUTH_STATE, state);
		officialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The request is sent only when exactly one activity resolves and its package carries an
		// accepted signing certificate.
		if (hasDropboxApp(officialIntent)) {
			startActivity(officialIntent);
		}
		else {
			// Each way out of the dialog (cancel, dismissal by back or outside touch, or the store
			// link) ends the flow as a cancellation.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle);
			builder.setTitle(R.string.dbx_install_title);
			builder.setMessage(R.string.dbx_install_contnet);

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					authFinished(null);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					authFinished(null);
				}
			});
			builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri aUri = Uri.parse("market://details?id=com.dropbox.android");
					Intent aIntent = new Intent(Intent.ACTION_VIEW);
					aIntent.setData(aUri);
					// startActivity throws when no activity handles the market link; the toast
					// reports it, and the flow still ends as cancelled.
					try {
						startActivity(aIntent);
					} catch (Exception ex) {
						Toast.makeText(DbxLoginActivity.this, getResources().getString(R.string.market_app_error),
								Toast.LENGTH_SHORT).show();
					}
					authFinished(null);
				}
			});

			AlertDialog dailog = builder.create();
			dailog.show();
		}
		
		// Set after the launch or the dialog so the next onResume treats the activity as waiting
		// for a reply.
		authStateNonce = state;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A reply that arrives with no pending request is rejected.
		if (null == authStateNonce) {
			authFinished(null);
			return;
		}

		String token = null;
		String secret = null;
		String uid = null;
		String authState = null;
		String name = null;
		String type = null;

		if (intent.hasExtra(EXTRA_ACCESS_TOKEN)) {
			// Name and type come from the first account of the Dropbox type on the device; with no
			// such account they stay null and are passed on as null.
			Account[] availableAccounts = mAccountManager
					.getAccountsByType(accountType);
			token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
			secret = intent.getStringExtra(EXTRA_ACCESS_SECRET);
			if ((availableAccounts != null) && (availableAccounts.length > 0)) {
				Account acc = availableAccounts[0];
				name = acc.name;
				type = acc.type;
			}
			uid = intent.getStringExtra(EXTRA_UID);
			authState = intent.getStringExtra(EXTRA_AUTH_STATE);

			// If any of token, secret, uid or state is missing or empty, the flow ends as
			// cancelled.
			if ((token == null) || (token.equals(""))
					|| (secret == null) || (secret.equals(""))
					|| (uid == null) || (uid.equals(""))
					|| (authState == null) || (authState.equals(""))) {
				authFinished(null);
				return;
			}
			// The returned state must equal the nonce sent in onResume, so a reply to any other
			// request is not accepted.
			if (!authStateNonce.equals(authState)) {
				authFinished(null);
				return;
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra(EXTRA_NAME, name);
			returnIntent.putExtra(EXTRA_TYPE, type);
			returnIntent.putExtra(EXTRA_ACCESS_TOKEN, token);
			returnIntent.putExtra(EXTRA_ACCESS_SECRET, secret);
			returnIntent.putExtra(EXTRA_UID, uid);

			authFinished(returnIntent);
		} else {
			authFinished(null);
		}
	}

	/**
	 * Builds the result bundle for feedBack and clears the nonce. A null intent means failure and
	 * adds only the cancel marker. Otherwise the account name, type and token go under the
	 * standard AccountManager keys.
	 */
	private void authFinished(Intent intent) {
		authStateNonce = null;
		Bundle r = new Bundle();
		r.putString(KEY_TOKEN_ACTION_COMMAND, TOKEN_ACTION_GET);
		if (intent != null) {
			r.putString(AccountManager.KEY_ACCOUNT_NAME, intent.getStringExtra(EXTRA_NAME));
			r.putString(AccountManager.KEY_ACCOUNT_TYPE, intent.getStringExtra(EXTRA_TYPE));
			// The uid extra is parsed as a decimal long, so a non-numeric uid throws
			// NumberFormatException here.
			DbxResult dbxr = new DbxResult(Long.parseLong(intent.getStringExtra(EXTRA_UID)),
					intent.getStringExtra(EXTRA_ACCESS_TOKEN), intent.getStringExtra(EXTRA_ACCESS_SECRET));
			// The auth token is the JSON text of DbxResult. For example, uid "12345", token "abc"
			// and secret "def" give
			// {"<TOKEN_UID>":"12345","<TOKEN_PAIR_KEY>":"abc","<TOKEN_PAIR_SECRET>":"def"}.
			r.putString(AccountManager.KEY_AUTHTOKEN, dbxr.toString());

			// The same token string is stored together with the account name; apply writes the
			// change in the background.
			SharedPreferences mSharePrefence = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharePrefence.edit();
			editor.putString(TOKEN_SETTING_PROVIDER_USER, intent.getStringExtra(EXTRA_NAME));
			editor.putString(TOKEN_SETTING_PROVIDER_KEY, dbxr.toString());
			editor.apply();
		}
		else {
			r.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
		}

		feedBack(r);
	}

	private boolean hasDropboxApp(Intent intent) {
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        // Zero matches means the app is missing. More than one match is also rejected, so the
        // check never has to choose between several handlers.
        if ((null != infos) && (1 == infos.size())) {
    		/* Found an activity. Now verify the signature of that Package is
    		 * what we expect
    		 */
            ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
            if (resolveInfo == null) {
                return false;
            }

            PackageInfo packageInfo;
            try {
                packageInfo = manager.getPackageInfo(
                        resolveInfo.activityInfo.packageName,
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            // It is enough for any one of the package's signatures to match any entry in
            // DROPBOX_APP_SIGNATURES; toCharsString gives the certificate as hex text, the form of
            // the stored entries.
            for (Signature signature : packageInfo.signatures) {
                for (String dbSignature: DROPBOX_APP_SIGNATURES) {
                    if (dbSignature.equals(signature.toCharsString())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

	/**
	 * Derives the CONSUMER_SIG extra from appSecret, which onResume loads before calling this.
	 * SHA-1 yields 20 bytes, and %040X prints them as 40 uppercase hex digits with leading zeros
	 * kept. substring(32) keeps the last 8, so a digest ending in ...1A2B3C4D gives "1A2B3C4D".
	 * Returns "" if SHA-1 is unavailable.
	 */
	private String getConsumerSig() {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

		String consumerSecret = appSecret;
		md.update(consumerSecret.getBytes(), 0, consumerSecret.length());
		BigInteger i = new BigInteger(1, md.digest());
		String hashtext = String.format("%1$040X", i);
		return hashtext.substring(32);
	}

	private static final int NONCE_BYTES = 16;

	/**
	 * Produces 32 lowercase hex digits from 16 SecureRandom bytes. The & 0xff keeps a negative
	 * byte to two digits, so -1 becomes "ff" rather than a sign-extended value.
	 */
	private static String createStateNonce() {
		byte[] buf = new byte[NONCE_BYTES];
		new SecureRandom().nextBytes(buf);

		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < NONCE_BYTES; ++i) {
			ret.append(String.format("%02x", buf[i] & 0xff));
		}

		return ret.toString();
	}

	/**
	 * Adds the callback id from onCreate so TokenUtils can match the result to its caller, then
	 * finishes. Every exit path of the flow arrives here.
	 */
	private void feedBack(Bundle bundle) {
		bundle.putInt("key_callback_id", mCallbackId);
		TokenUtils tokenUtils = TokenUtils.getInstance(getApplicationContext());
		tokenUtils.feedBack(bundle);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			return;
		}
		super.onSaveInstanceState(outState);
		// The message code, messenger and callback id are saved so that onCreate can restore them
		// when the activity is recreated without extras.
		outState.putInt(KEY_MSG_WHAT, mMsgWhat);
		outState.putParcelable(KEY_MESSENGER_REPLYTO, mMessengerReplyTo);
		outState.putInt("key_callback_id", mCallbackId);
	}

	/**
	 * Callback data received in onCreate and carried across recreation; mCallbackId goes back with
	 * every result.
	 */
	private Messenger mMessengerReplyTo;
	private int mCallbackId;
	private int mMsgWhat;

	// Accepted signing certificates of the Dropbox app
	private static final String[] DROPBOX_APP_SIGNATURES = new String[] {
		"308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d65796572301e170d3130303432333230343930315a170d3430303431353230343930315a3058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d6579657230819f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a9577f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed73135802f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a6152945fb53fef5bac5344251595b729d4810203010001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b7657083b2aa76225c0c56ffc",
		"308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639"
	};
}
