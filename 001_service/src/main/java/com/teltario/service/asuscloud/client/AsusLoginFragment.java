/*
 * Sign-in page that collects a username and password, runs the login on a background AsyncTask and
 * stores the resulting account. A login starts from the sign-in button, or from onResume when the
 * host AsusLoginProxy holds handed-over credentials. signinAccount swaps the form for a loading
 * view and starts ASUSLoginTask. In that task only the AWSLogin errorCode decides success.
 * onAuthenticationResult either shows a localized error and restores the form, or stores the
 * account and tokens, hands the result to ASUSAccountLoginActivity and finishes it. The host must
 * be both an ASUSAccountLoginActivity and an AsusLoginProxy, since it is cast to each.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.asuscloud.ConstantValue;

public class AsusLoginFragment extends AccountFragment implements View.OnClickListener,
        View.OnFocusChangeListener {
    public static String TAG = AsusLoginFragment.class.getSimpleName();

    public static String INTEGRATE_REPLAY = "asus_account_integrate_replay";

    private AutoCompleteTextView id_2;
    private EditText pw;
    private TextView errorMessage;
    private TextView forgetPassword;
    private Button signinBtn;
    private LinearLayout loadingView;
    private ScrollView uiView;
    /**
     * Set from the form on click or from the proxy in onResume; the background task reads both, so
     * they must be set before signinAccount.
     */
    public String mUsername = null;
    private String mPassword = null;
    private boolean isAutoLogin = false;
    private boolean isRemoveAccount = false;

    private ASUSLoginTask mASUSLoginTask = null;
    private AccountManager mAccountManager;
    private AESEncryptor mEncryptor;
    private Context mContext;
    /**
     * The successful task result; it is set just before addAccount because setResult reads the
     * account name, type and tokens from it.
     */
    private Bundle mResult = null;

    private AlertDialog mAlertAbout;
    private CheckBox cb_showPasswd;
    /**
     * Label supplied by the host activity; setResult uses it to choose which token becomes
     * KEY_AUTHTOKEN.
     */
    private String mAuthTokenLable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        checkRelogin();
        mContext = getActivity();
        mEncryptor = new AESEncryptor(mContext);
        mAccountManager = AccountManager.get(getActivity().getApplicationContext());
        mAuthTokenLable = ((ASUSAccountLoginActivity)getActivity()).getmAuthTokenLable();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.asus_login_fragment, container, false);
        initView(rootView);

        // The form starts visible and the loading view hidden; signinAccount and the failure path
        // toggle these two views.
        loadingView.setVisibility(View.INVISIBLE);
        uiView.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // These views are null if onCreateView never ran, hence the checks.
        if (id_2 != null) {
            id_2.setOnFocusChangeListener(null);
        }
        if (pw != null) {
            pw.setOnFocusChangeListener(null);
        }
        mAccountManager = null;
        mEncryptor = null;

        if (null != mAlertAbout) {
            mAlertAbout.dismiss();
            mAlertAbout = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != 100000) {
            ((ASUSAccountLoginActivity) getActivity()).finish();
        }
    }

    private void initView(View rootView) {

        
        AutoCompleteTextView act_username = (AutoCompleteTextView) rootView
                .findViewById(R.id.login_id_edit);
        id_2 = act_username;
        id_2.setOnClickListener(this);
        
        
        EditText et_pwd = (EditText) rootView
                .findViewById(R.id.login_password_edit);
        pw = et_pwd;

        errorMessage = (TextView) rootView.findViewById(R.id.error_message);

        forgetPassword = (TextView) rootView.findViewById(R.id.forget_password);
        forgetPassword.setOnClickListener(this);

        CheckBox cb_show = (CheckBox) rootView
                .findViewById(R.id.login_show_passwd);
        CheckBox cb = cb_show;
        cb_showPasswd = cb;
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (cb_showPasswd.isChecked()) {
                    // HideReturnsTransformationMethod shows the password as plain text;
                    // PasswordTransformationMethod masks it again.
                    pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // After switching, the cursor is moved to the end of the password.
                setCursor();
            }
        });

        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        uiView = (ScrollView) rootView.findViewById(R.id.login_ui);

        signinBtn = (Button) rootView.findViewById(R.id.sign_in);
        signinBtn.setOnClickListener(this);
 
        Intent intent = getActivity().getIntent();
        // When the launching intent names an account, its name is filled in and made
        // non-focusable, leaving only the password to type.
        mUsername = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (null != mUsername) {
            id_2.setText(mUsername);
            id_2.setFocusable(false);
        }
    }

    /**
     * Used for credentials handed over by the proxy; unlike the button path, it does not read the
     * form fields.
     */
    private void autoLogin() {
        checkRelogin();
        isAutoLogin = true;
        signinAccount();

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int resId = v.getId();
        if (R.id.login_id_edit == resId) {
            if (hasFocus) {
                Log.d("ASUSServiceAccountAuthenticator", "show dropdown");
                id_2.showDropDown();
            }
        }
    }

    @Override
    public void onHomeAsUp() {
        // 0 is View.VISIBLE, so while a login runs, up-navigation cancels the task and returns to
        // the form instead of leaving the page.
        if (0 == loadingView.getVisibility()) {
            loadingView.setVisibility(View.GONE);
            uiView.setVisibility(View.VISIBLE);
            if (mASUSLoginTask != null) {
                // A cancelled AsyncTask does not call onPostExecute, so no account is stored for
                // this attempt.
                mASUSLoginTask.cancel(true);
                mASUSLoginTask = null;
            }
        } else {
            super.onHomeAsUp();
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (R.id.login_id_edit == resId) {
            id_2.showDropDown();
        } else if (R.id.forget_password == resId) {
            Intent intentForget = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://account.example/forgot.aspx"));
            startActivity(intentForget);
        } else if (R.id.sign_in == resId) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(id_2.getWindowToken(), 0);

            mUsername = id_2.getText().toString();
            mPassword = pw.getText().toString();

            checkRelogin();
            signinAccount();
        }
    }

    private void signinAccount() {
        errorMessage.setText("");

        // A new task is created each time because an AsyncTask instance can be executed only once.
        mASUSLoginTask = new ASUSLoginTask();
        mASUSLoginTask.execute();
        loadingView.setVisibility(View.VISIBLE);
        uiView.setVisibility(View.INVISIBLE);

    }

    public class ASUSLoginTask extends AsyncTask<Void, Void, Bundle> {
        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle ret = new Bundle();
            // Empty fields are rejected with codes 11 and 12 before any network call;
            // onAuthenticationFailed shows them as the no-username and no-password messages.
            if (mUsername == null || mUsername.length() == 0) {
                ret.putInt("errorCode", 11);
                return ret;
            }
            if (mPassword == null || mPassword.length() == 0) {
                ret.putInt("errorCode", 12);
                return ret;
            }

            AAEAuthenticator authentcatorAAE = new AAEAuthenticator(mContext);
            // The three login calls run in sequence on this worker thread.
            Bundle AAEResult = authentcatorAAE.AAEAuthentication(mUsername, mPassword, 0);

            AWSLogin awsLogin = new AWSLogin(mContext);
            Bundle AWSResult = awsLogin.authenticate(mUsername, mPassword);

            authentcatorAAE.ASUSAccountLogin(mUsername, mPassword);

            String aae_ssoflag = AAEResult.getString("ssoflag",null);
            String aws_ssoflag = AWSResult.getString("ssoflag",null);

            Log.d(TAG, "ASUSLoginTask aws_ssoflag:" + aws_ssoflag+", aae_ssoflag:"+aae_ssoflag);

            int aae_errorCode = 0;
            int aws_errorCode = 0;
            aae_errorCode = AAEResult.getInt("errorCode", 0);
            aws_errorCode = AWSResult.getInt("errorCode", 0);
            Log.d(TAG, "ASUSLoginTask aae_errorCode:" + aae_errorCode+", aws_errorCode:"+aws_errorCode);

            // An AAE failure does not block success; the AAE result is merged first, so on a
            // duplicate key the AWSLogin value wins.
            if (aws_errorCode == 0) {

                ret.putString(AccountManager.KEY_ACCOUNT_NAME, mUsername);
                ret.putString(AccountManager.KEY_ACCOUNT_TYPE,
                        "com.teltario.account.asusservice");
                ret.putAll(AAEResult);
                ret.putAll(AWSResult);
            }
            // Written last so it replaces any errorCode copied from either result; on failure the
            // bundle holds only this code.
            ret.putInt("errorCode", aws_errorCode);
            return ret;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // Runs on the UI thread, so the result may update views and the host here.
            onAuthenticationResult(result);

        }

        private boolean isAWSLogined(Bundle AWSResult) {

            if (0 == AWSResult.getInt("errorCode")) {
                return true;
            }

            return false;
        }
    }

    public void onAuthenticationResult(Bundle result) {
    
        if( getActivity() != null && (getActivity() == null || !getActivity().isFinishing())) {
        String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
        String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
        // Defaults to 5 when absent, which is shown as the no-user message.
        int errorCode = result.getInt("errorCode", 5);
        Account account = null;

        if ( accountName == null || accountName == "" || accountName.length() == 0 ) {
            // A failed task adds no account name, so failures arrive here with their code, e.g. 12
            // for an empty password.
            onAuthenticationFailed(result.getInt("errorCode"));
        } else {
            if( errorCode != 0 ) {
                 onAuthenticationFailed(errorCode);
                } else { 
                    mResult = result;
             account = new Account(accountName, accountType);
            addAccount(account, result);
             }
        }
      }
    }

    public void addAccount(Account account, Bundle result) {

        // The stored password is the AES-encrypted raw input, while setResult returns an MD5 of
        // the trimmed, lower-cased input.
        String encrypted = mEncryptor.encryption(mPassword);
        String aaeToken = result.getString("com.teltario.asusservice.aae", null);
        String awsToken = result.getString("com.teltario.asusservice.aws", null);
        String ssoflag = result.getString("ssoflag", null);

        // With an authenticator registered for the type, AccountManager keeps the password, user
        // data and both tokens; otherwise only the two tokens go to CloudsProvider.
        if( TokenUtils.getInstance(getActivity()).hasAuthenticator(account.type) ) {

            // addAccountExplicitly returns false when the account already exists; then only its
            // password is replaced.
            if(!mAccountManager.addAccountExplicitly(account, encrypted, null)) {
                Log.w(TAG, "===== already has this account, setPassword instead =====");
                mAccountManager.setPassword( account, encrypted );
            }

            if (isRemoveAccount) {
                mAccountManager.setUserData(account, "com.teltario.account.rememberaccount",
                        "remove account");
            } else {
                mAccountManager.setUserData(account, "com.teltario.account.rememberaccount",
                        ConstantValue.REMEMBER_ACCOUNT);
            }

            mAccountManager.setAuthToken(account, "com.teltario.asusservice.aae", aaeToken);
            mAccountManager.setAuthToken(account, "com.teltario.asusservice.aws", awsToken);
            // Written only when present, so an earlier ssoflag value is otherwise left in place.
            if(null != ssoflag){
                mAccountManager.setUserData(account, "ssoflag", ssoflag);
            }
            
        } else {
            CloudsProvider.getInstance(mContext).insertToken(account, "com.teltario.asusservice.aae", aaeToken );
            CloudsProvider.getInstance(mContext).insertToken(account, "com.teltario.asusservice.aws", awsToken );
        }
        setResult();
    
    }

    private void onAuthenticationFailed(int errCode) {
        loadingView.setVisibility(View.GONE);
        uiView.setVisibility(View.VISIBLE);

        String error = null;
        switch (errCode) {
        // Unknown codes, including 0, fall back to the generic sign-in failure text.
        case 1:
            error = getResources().getString(R.string.signin_failed);
            break;
        case 2:
            error = getResources().getString(R.string.invalid_server_id);
            break;
        case 3:
            error = getResources().getString(R.string.no_device);
            break;
        case 4:
            error = getResources().getString(R.string.no_right);
            break;
        case 5:
            error = getResources().getString(R.string.no_user_exist);
            break;
        case 6:
            error = getResources().getString(R.string.server_error);
            break;
        case 7:
            error = getResources().getString(R.string.invalid_xml);
            break;
        case 10:
            error = getResources().getString(R.string.unsupported_area);
            break;
        case 11:
            error = getResources().getString(R.string.no_username);
            break;
        case 12:
            error = getResources().getString(R.string.no_password);
            break;
        default:
            error = getResources().getString(R.string.signin_failed);
        }

        errorMessage.setText(error);
        Log.d(TAG, "AAE error:" + String.valueOf(errCode));
    }

    private void setResult() {
        
        Intent intent = new Intent( "com.teltario.accounts.addasus" );
        Bundle bundle = new Bundle();

        // With any other label no KEY_AUTHTOKEN is set; the name, type, label and password are
        // returned regardless.
        if("com.teltario.asusservice.aae".equals(mAuthTokenLable)) {
            bundle.putString(AccountManager.KEY_AUTHTOKEN, mResult.getString("com.teltario.asusservice.aae"));
        } else if("com.teltario.asusservice.aws".equals(mAuthTokenLable)) {
            bundle.putString(AccountManager.KEY_AUTHTOKEN,mResult.getString("com.teltario.asusservice.aws"));
        }

        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, mResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
        bundle.putString("authTokenLabelKey", mAuthTokenLable);
        bundle.putString(AccountManager.KEY_PASSWORD,
                AESEncryptor.convertToMD5(mPassword.trim().toLowerCase()));

        intent.putExtras(bundle);
        ((ASUSAccountLoginActivity) getActivity()).setResult(getActivity().RESULT_OK, intent);

        ((ASUSAccountLoginActivity) getActivity()).setAccountAuthenticatorResult(bundle);

        // Only an automatic login shows the success toast, and the flag is reset for the next
        // attempt.
        if (isAutoLogin) { // auto login
            isAutoLogin = false;
            Toast.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.asus_registe_success_title),
                    Toast.LENGTH_LONG).show();
        }
        loadingView.setVisibility(View.GONE);
        getActivity().finish();
    }

    private void setCursor() {
        CharSequence text = pw.getText();
        // A selection can only be set on a Spannable, so other text is left as it is.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    @Override
    public void onResume() {
 
        // Handed-over credentials trigger one automatic login; clearing them in the proxy first
        // keeps a later onResume from signing in again.
        if (((AsusLoginProxy) getActivity()).getUserName() != null) {
            mUsername = ((AsusLoginProxy) getActivity()).getUserName();
            mPassword = ((AsusLoginProxy) getActivity()).getPassword();

            ((AsusLoginProxy) getActivity()).setUserInfo(null, null);
            autoLogin();
        }
        super.onResume();
    }

    private void checkRelogin() {
        ASUSAccountLoginActivity accountActivity = (ASUSAccountLoginActivity) getActivity();
        // If the host reports a relogin, it is finished and a toast shows the only-one-account
        // message.
        if (accountActivity.isRelogin()) {
            accountActivity.finish();
            Toast.makeText(accountActivity,
                    accountActivity.getResources().getString(R.string.asus_account_only_one_alert),
                    Toast.LENGTH_LONG).show();
        }

    }
}
