/*
 * Runs the sign-up form for a new account: it collects an email-style ID, a password typed twice,
 * a region and a terms consent, then checks them in a fixed order. The sign-up click copies the ID
 * and password into fields that the background task and onRegistResult read later, so those fields
 * carry each attempt from the UI thread to the worker thread and back. While the task runs, a
 * loading view replaces the form. Status 1 passes the credentials to the hosting activity and
 * moves it to page 2; any other status brings the form back with a message. The cancel button and
 * home-up both undo the flow: cancel hides the keyboard and goes to page 0, and home-up stops a
 * pending task.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsusRegisterFragment extends AccountFragment {
    public static final String TAG = AsusRegisterFragment.class.getSimpleName();
    private Context mContext = null;
    private AutoCompleteTextView aet_registId;
    private EditText et_passwd;
    private EditText et_confirmPasswd;
    private CheckBox cb_showPasswd;
    private CheckBox cb_articleAws;
    private CheckBox cb_articleDate;
    /**
     * Starts true, so the consent check passes until the checkbox is first changed; after that the
     * listener keeps it equal to the checkbox state.
     */
    private boolean bl_articleAws = true;
    private boolean bl_articleDate = false;
    private Button bt_cancle;
    private Button bt_signUp;
    /**
     * Set on every sign-up click and read later by the background task and by onRegistResult, so
     * both see the values from the latest attempt.
     */
    private String registId = null;
    private String registPw = null;
    /**
     * Holds a code from the country_ids array, or the locale's three-letter country code until the
     * spinner reports a selection.
     */
    private String selectedRegion = null;
    private Spinner spin_countries;
    private TextView tv_errorMessage;
    private LinearLayout loadingView;
    private ScrollView uiView;

    /**
     * Kept so onHomeAsUp can cancel the pending registration; it is replaced on each sign-up and
     * cleared only by that cancel.
     */
    private AAERegistTask mAAERegistTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here, before onCreateView, because initView uses it for the spinner adapter and
        // resources, and the task uses it for the authenticator.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.asus_register_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Only makes the message visible and replaces its text, so an earlier error stays on screen
     * until the next one overwrites it.
     */
    private void showErrorMessage(String meg){
        tv_errorMessage.setVisibility(View.VISIBLE);
        tv_errorMessage.setText(meg);
    }

    private void initView(View rootView){
        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        uiView = (ScrollView) rootView.findViewById(R.id.registe_ui);
        spin_countries = (Spinner) rootView.findViewById(R.id.country_region_spinner);
        aet_registId = (AutoCompleteTextView) rootView.findViewById(R.id.registe_id_edit);
        et_passwd = (EditText) rootView.findViewById(R.id.registe_password_edit);
        et_confirmPasswd = (EditText) rootView.findViewById(R.id.confirm_password_edit);
        cb_showPasswd = (CheckBox) rootView.findViewById(R.id.check_show_passwd);
        cb_articleAws = (CheckBox) rootView.findViewById(R.id.article_asus_aws);
        cb_articleDate = (CheckBox) rootView.findViewById(R.id.article_asus_date);
        bt_cancle = (Button) rootView.findViewById(R.id.sign_cancle);
        bt_signUp = (Button) rootView.findViewById(R.id.sign_up);
        tv_errorMessage = (TextView) rootView.findViewById(R.id.error_message);

        final String str_article = getResources().getString(R.string.article_one);
        // Must run after the checkbox is looked up above, because it writes the linked consent
        // text into cb_articleAws.
        setSpanToTV(str_article);

        // checkbox的注册监听
        cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cb_showPasswd.isChecked()) {
                    et_passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_confirmPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_confirmPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Switching the transformation method can move the caret, so both fields put it
                // back at the end of the text.
                setCursor(et_passwd);
                setCursor(et_confirmPasswd);
            }
        });

        cb_articleAws.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cb_articleAws.isChecked()) {
                    bl_articleAws = true;
                } else {
                    bl_articleAws = false;
                }
            }
        });

        cb_articleDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cb_articleDate.isChecked()) {
                    bl_articleDate = true;
                } else {
                    bl_articleDate = false;
                }
            }
        });

        // 初始化spinner
        final String[] country_name = getResources().getStringArray(R.array.country_names);
        final String[] country_id = getResources().getStringArray(R.array.country_ids);
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(mContext,
                R.layout.asus_spinner_item, country_name);
        spin_countries.setAdapter(_Adapter);
        // The locale gives a three-letter code, for example "DEU", which is matched against
        // country_ids; country_ids must have the same order and length as country_names for the
        // match to pick the right row.
        selectedRegion =  Locale.getDefault().getISO3Country();
        // The loop does not stop at a match, so if the code appears twice, the last matching row
        // is selected.
        for(int i = 0; i < country_id.length ;i ++){
            if (selectedRegion.equals( country_id[i])) {
                spin_countries.setSelection(i);
            }
        }

        spin_countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes country_id directly, which also relies on both arrays being
                // parallel.
                selectedRegion = country_id[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // button的注册监听
        bt_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: ID, passwords, region, consent. The first failure
                // shows its message and stops the click.
                registId = aet_registId.getText().toString();
                registPw = et_passwd.getText().toString();
                final String confirmPw = et_confirmPasswd.getText().toString();
                if(!checkRegistID(registId)){
                    showErrorMessage(mContext.getResources().getString(R.string.asus_account_registe_id_error));
                    return;
                }

                String checkResult = checkPassword(registPw, confirmPw);
                if(checkResult != null){
                    showErrorMessage(checkResult);
                    return;
                }

                if(selectedRegion == null || selectedRegion.length() <= 0){
                    showErrorMessage(mContext.getResources().getString(R.string.asus_account_registe_country_error));
                    return;
                }

                if(!bl_articleAws){
                    showErrorMessage(mContext.getResources().getString(R.string.asus_account_registe_policy_error));
                    return;
                }

                //注册执行
                mAAERegistTask = new AAERegistTask();
                mAAERegistTask.execute();
                // The form and both buttons are hidden while the task runs, so the user cannot
                // start a second sign-up until onRegistResult or onHomeAsUp shows them again.
                loadingView.setVisibility(View.VISIBLE);
                bt_signUp.setVisibility(View.INVISIBLE);
                bt_cancle.setVisibility(View.INVISIBLE);
                uiView.setVisibility(View.INVISIBLE);
            }
        });


        bt_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mInputMethodManager != null) {
                        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "bt_cancle Exception:" + e.toString());
                }
                // Assumes the hosting activity is the login proxy; page 0 is the screen this flow
                // returns to.
                final AsusLoginProxy proxy = (AsusLoginProxy) getActivity();
                proxy.turnToPage(0);
            }
        });
    }


    /**
     * Makes up to four quoted phrases of the consent text into links, in the order forum, privacy,
     * forum, privacy. It uses straight double quotes unless both corner brackets occur after index
     * 0. Each step sets begin just past the next opening mark and end at the next closing mark,
     * then searches again from end + 1 so that the closing mark just used is skipped. If a closing
     * mark is missing, indexOf gives -1, so end is -1 and begin > end. In that case the plain text
     * is shown with no links at all, even if earlier spans were built.
     */
    private void setSpanToTV(String str_article){
        int begin = 0;
        int end = 0;
        String pre = "\"";
        String after = "\"";

        if(str_article.indexOf("「") >0 && str_article.indexOf("」") >0){
            pre = "「";
            after = "」";
        }
        final SpannableString sp = new SpannableString(str_article);
        begin = str_article.indexOf(pre,end) + 1;
        end   = str_article.indexOf(after, begin);
        if(begin > end){
            cb_articleAws.setText(str_article);
            return;
        }
        String othersforum_site_url = getResources().getString(R.string.othersforum_site_url);
        String privacy_policy_url = getResources().getString(R.string.privacy_policy_url);
        sp.setSpan(new URLSpan(othersforum_site_url), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        begin = str_article.indexOf(pre,end + 1) + 1;
        end   = str_article.indexOf(after, begin);
        if(begin > end){
            cb_articleAws.setText(str_article);
            return;
        }
        sp.setSpan(new URLSpan(privacy_policy_url), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        begin = str_article.indexOf(pre,end + 1) + 1;
        end   = str_article.indexOf(after, begin);
        if(begin > end){
            cb_articleAws.setText(str_article);
            return;
        }
        sp.setSpan(new URLSpan(othersforum_site_url), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        begin = str_article.indexOf(pre,end + 1) + 1;
        end   = str_article.indexOf(after, begin);
        if(begin > end){
            cb_articleAws.setText(str_article);
            return;
        }
        sp.setSpan(new URLSpan(privacy_policy_url), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cb_articleAws.setText(sp);
        // Without LinkMovementMethod the URL spans would be drawn but would not respond to taps.
        cb_articleAws.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean checkRegistID(String registId){
        if(registId == null || registId.length() <= 0){
            return false;
        }
        String check = "^[a-z0-9A-Z]([_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(registId);
        boolean isMatched = matcher.matches();
        return isMatched;
    }

    /**
     * Returns null when the input is valid, otherwise the message to show. The checks run in this
     * order: empty password, empty confirmation, mismatch, length. The length must be 8 to 25
     * inclusive, so 7 characters fail and 25 pass.
     */
    private String checkPassword(String registPw,String confirmPw){
        if(registPw == null || registPw.length() <=0){
            return getResources().getString(R.string.asus_account_registe_pw_error_1);
        }
        if(confirmPw == null || confirmPw.length() <= 0 ){
            return getResources().getString(R.string.asus_account_registe_pw_error_2);
        }
        if(!registPw.equals(confirmPw)){
            return  getResources().getString(R.string.asus_account_registe_pw_error_3);
        }
        if(registPw.length() < 8 || registPw.length() > 25){
            return  getResources().getString(R.string.asus_account_registe_pw_error_4);
        }

        return null;
    }

    /**
     * doInBackground runs on a worker thread and reads the fields set by the last click;
     * onPostExecute runs on the UI thread. A task stopped with cancel() does not reach
     * onPostExecute, so the form restored by onHomeAsUp is not changed afterwards.
     */
    public class AAERegistTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            AAEAuthenticator authentcatorAAE = new AAEAuthenticator(mContext);
            final Bundle AAERegistResult = authentcatorAAE.AAERegiste(registId, registPw, selectedRegion);
            return AAERegistResult;
        }

        @Override
        protected void onPostExecute(Bundle result){
            onRegistResult(result);
        }
    }

    /**
     * Reads the status from "RegistResult". A value of 1 means success; every other value restores
     * the form. A status of 0 replaces the returned "RegistReturn" text with a local resource
     * message, while other statuses show the returned text as it is. The proxy is checked for null
     * because the fragment may no longer be attached to an activity when the task finishes.
     */
    public void onRegistResult( Bundle result){
        int status;
        status = result.getInt("RegistResult");
        loadingView.setVisibility(View.INVISIBLE);
        if(status == 1){
            final AsusLoginProxy proxy = (AsusLoginProxy)getActivity();
            if(proxy != null) {
                proxy.setUserInfo(registId,registPw);
                proxy.turnToPage(2);
            }
        }else{
            uiView.setVisibility(View.VISIBLE);
            bt_signUp.setVisibility(View.VISIBLE);
            bt_cancle.setVisibility(View.VISIBLE);
            String msg = result.getString("RegistReturn");
            int regResult = result.getInt("RegistResult");
            if(0 == regResult){
                msg = mContext.getResources().getString(R.string.asus_response_resultdata);
            }
            showErrorMessage(msg);
        }
    }

    private void setCursor(EditText passwd) {
        CharSequence text = passwd.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            // EditText text is normally Editable, which is Spannable, so in practice this places
            // the caret after the last character.
            Selection.setSelection(spanText, text.length());
        }
    }

    @Override
    public void onHomeAsUp() {
        if(View.VISIBLE == loadingView.getVisibility()) {
            loadingView.setVisibility(View.GONE);
            uiView.setVisibility(View.VISIBLE);
            bt_signUp.setVisibility(View.VISIBLE);
            bt_cancle.setVisibility(View.VISIBLE);
            if (mAAERegistTask != null) {
                mAAERegistTask.cancel(true);
                mAAERegistTask = null;
            }
        } else
       super.onHomeAsUp();
    }
}
