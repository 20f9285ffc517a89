/*
 * Shows a two-step prompt as soon as the activity is created. The first dialog offers integration.
 * Choosing it opens an IntegrateAccountDialog on ConstantValue.ACCOUNT_INTEGRATE_URL, whose
 * outcome comes back through dialogListener. A true outcome opens a second dialog. Confirming that
 * dialog removes every account of type ASUS_SERVICE_ACCOUNT_TYPE and relaunches the
 * INENT_ACTION_ADD_ASUS screen in a fresh task. Every other exit calls finish(). mContext holds
 * the activity so the anonymous listeners can reach AccountManager.
 */
package com.teltario.service.asuscloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.client.IntegrateAccountDialog;
import com.teltario.service.asuscloud.client.IntegrateDialogListener;

public class AccountIntegrateActivity extends Activity {
    private String TAG = AccountIntegrateActivity.class.getSimpleName();
    private Context mContext;
    private static final String HOMEBOX_INTEGRATE = "com.teltario.accounts.integrate.homebox";
    private static final String AWS_INTEGRATE = "com.teltario.accounts.integrate.aws";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the boolean resource R.bool.ratatable and hands it to TokenUtils.setRotatable
        // before any dialog is built.
        TokenUtils.setRotatable(this,getResources().getBoolean(R.bool.ratatable));
        mContext = this;
        // The prompt is shown straight from onCreate, so it appears again whenever the activity is
        // created anew, including after a recreation.
        integrateDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void integrateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(R.string.asus_account_integrate_dialog_title);
        builder.setMessage(R.string.asus_account_integrate_dialog_content);
        // The skip label sits on the positive button and the yes label on the negative one, so the
        // button roles are the reverse of their wording; keep each label paired with its handler
        // when editing.
        builder.setPositiveButton(R.string.asus_account_integrate_dialog_skip,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.asus_account_integrate_dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        integrateAccount();
                    }
                });
        // The back key cancels the dialog, and that ends the activity just like skip; it is the
        // only way out besides the two buttons, since outside touches are turned off below.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Applied after show(); with false, a tap outside the dialog is ignored.
        alertDialog.setCanceledOnTouchOutside(false);
    }
    
    private void integrateAccount() {
        String url = ConstantValue.ACCOUNT_INTEGRATE_URL;

        // dialogListener is a field initialised when the activity is constructed, so it is already
        // set when this dialog is created.
        IntegrateAccountDialog oAuthDialog = new IntegrateAccountDialog(this, Uri.parse(url));
        oAuthDialog.setDialogListener(dialogListener);
        oAuthDialog.show();
        oAuthDialog.setCanceledOnTouchOutside(false);
    }
    
    /**
     * Receives the IntegrateAccountDialog outcome: true leads to the remove-and-sign-in prompt,
     * and false finishes the activity at once.
     */
    IntegrateDialogListener dialogListener = new IntegrateDialogListener() {
        public void intergrateResult(boolean status) {
            if (status) {
                // Returns without building a dialog when the activity is already finishing, so no
                // window is shown for an activity that is going away.
                if (AccountIntegrateActivity.this == null ||
                        AccountIntegrateActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(AccountIntegrateActivity.this,R.style.ASUSAccount_AlertDailogStyle);
                builder.setTitle(R.string.asus_account_removeaccount_dialog_title);
                builder.setMessage(R.string.asus_account_removeaccount_dialog_content);

                builder.setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.confirm_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // mContext is the activity itself, stored in onCreate, which lets
                                // AccountManager.get be called from inside this anonymous
                                // listener.
                                AccountManager mAccountManager = AccountManager.get(mContext);
                                Account[] accounts =
                                        mAccountManager.getAccountsByType(
                                                ConstantValue.ASUS_SERVICE_ACCOUNT_TYPE);
                                if (null != accounts) {
                                    for (Account a : accounts) {
                                        // removeAccount works asynchronously and its returned
                                        // future is not read, so the intent below is started right
                                        // after the removal requests are made, not after they
                                        // complete.
                                        mAccountManager.removeAccount(a, null, null);
                                    }
                                }
                                Intent intent =
                                        new Intent(ConstantValue.INENT_ACTION_ADD_ASUS);
                                // The launched screen receives KEY_EVENT with the value sign_in.
                                intent.putExtra("KEY_EVENT", "sign_in");
                                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                                // FLAG_ACTIVITY_NEW_TASK; the pair clears the existing task and
                                // starts the sign-in screen as the root of a new one.
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            } else {
                finish();
            }
        }
    };
    
}
