/*
 * Checks the two fields locally, passes the credentials to the injected account manager, then
 * waits for account state changes to decide whether to stay open or close. Those callbacks are
 * posted to the UI thread before any view is touched. The listener is attached only between
 * onResume and onPause.
 */
package com.cynenia.phone.ui;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.Strings;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;

import roboguice.inject.InjectView;

/**
 * Login screen of layout login_page: signs on with a username and password, or leads to account
 * creation. It closes once the account is logged in, and shows the server's message on failure.
 */
public class LoginActivity extends BaseActivity implements CyneniaAccountManager.IAccountStateChangeListener {

    @Inject private CyneniaAccountManager mAccount;

    @InjectView(R.id.username_edit) private EditText mUsernameEdit;
    @InjectView(R.id.password_edit) private EditText mPasswordEdit;
    @InjectView(R.id.show_password_check) private CheckBox mShowPasswordCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        // Prefills the last known username so a returning user only types the password; with none
        // stored, the field keeps its layout text.
        if (mAccount.getUsername() != null) {
            mUsernameEdit.setText(mAccount.getUsername());
        }
        mShowPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the characters as typed; unchecking the box restores
                // the masking transformation.
                mPasswordEdit.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
            }
        });
        findViewById(R.id.sign_on_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOn();
            }
        });
        findViewById(R.id.create_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(CreateAccountActivity.getStartActivityIntent(LoginActivity.this));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in front and removed in onPause, so a result that arrives while
        // paused is not acted on here; onResume does not read the current state again.
        mAccount.addAccountStateChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAccount.removeAccountStateChangeListener(this);
    }

    private void signOn() {
        // Only the username is trimmed, so a username of blanks counts as empty while spaces in a
        // password are kept.
        String username = mUsernameEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        // The checks run in order and stop at the first problem, so only one field shows an error
        // at a time.
        if (Strings.isEmpty(username)) {
            mUsernameEdit.setError(getString(R.string.lp_err_username));
        } else if (Strings.isEmpty(password)) {
            mPasswordEdit.setError(getString(R.string.lp_err_password));
        } else {
            // Progress is shown before login is called, so a state change that reaches the
            // listener during the call can still hide it.
            showProgress(R.string.prg_signing_on);
            mAccount.login(username, password);
            // A login refused before its request (permissions not answered yet) stays in NoAccount
            // without a transition, so no listener call would end the progress.
            if (mAccount.isInState(CyneniaAccountManager.State.NoAccount)) {
                hideProgress();
            }
        }
    }

    /**
     * Decides from the target state alone. The two failure states keep the screen open, LoggingIn
     * keeps the progress up, and any other state closes the screen; for example, a move to
     * NotVerified finishes this activity.
     */
    @Override
    public void onAccountStateChanged(CyneniaAccountManager.State from, final CyneniaAccountManager.State to, final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (to == CyneniaAccountManager.State.AccountVerificationFailed || to == CyneniaAccountManager.State.NoAccount) {
                    hideProgress();
                    // Without content in data no toast is shown, and the screen only hides its
                    // progress.
                    if (Strings.hasContent(data)) {
                        Toast.makeText(LoginActivity.this, data, Toast.LENGTH_LONG).show();
                    }
                } else if (to != CyneniaAccountManager.State.LoggingIn) {
                    hideProgress();
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Without an account there is nothing behind this screen.
        moveTaskToBack(true);
    }
}
