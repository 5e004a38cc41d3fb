/*
 * Collects username, email, password and country for a new account, but only after sending the
 * user to two other screens: one for a local phone number, then one for a generated cynenia.
 * onResume asks the helper for those two values in that order and opens whichever screen is still
 * needed, while onActivityResult stores what comes back or closes this screen. Keyboard actions
 * and the sign-on button both lead to startAccountCreation, which runs validateFields and passes
 * the form values plus the helper's values to the account manager. The manager then reports state
 * changes through onAccountStateChanged, which shows progress, shows an error toast, or moves on
 * to the main screen.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.ui.AutoCompleteTextViewExt;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.AppInfo;
import com.obririo.voip.utils.Strings;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaAccountManager.IAccountStateChangeListener;
import com.cynenia.phone.app.account.CyneniaAccountManager.State;
import com.cynenia.phone.utils.CountryDataHolder;
import com.cynenia.phone.utils.CountryDataHolder.CountryData;

import java.util.regex.Pattern;

import roboguice.inject.InjectView;

/**
 * Signup screen. Before the form can be used, a local phone number and then a generated cynenia
 * must be obtained from two other screens. Account state changes drive the progress display and
 * the exit to the main screen.
 */
public class CreateAccountActivity extends BaseFragmentActivity
        implements IAccountStateChangeListener {

    /**
     * Plain explicit intent with no extras; everything this screen needs is gathered later by
     * onResume and onActivityResult.
     */
    public static Intent getStartActivityIntent(Context context) {
        return new Intent(context, CreateAccountActivity.class);
    }

    private static final String EMAIL_PATTERN =
            "^[\\w\\-]([\\.\\w\\-])*[\\w]+@([\\w\\-]+\\.)+[A-Za-z]{2,}$";

    /**
     * Two distinct request codes let onActivityResult tell the phone-number screen's result apart
     * from the cynenia screen's result.
     */
    private static final int GET_PRIVATE_NUMBER_REQUEST_ID = 0xFFF0;
    private static final int GENERATE_CYNENIA_ACTIVITY_REQUEST_ID = 0xFFF1;

    @InjectView(R.id.username_edit)
    private EditText usernameEdt;

    @InjectView(R.id.password_edit)
    private EditText passwordEdt;

    @InjectView(R.id.repeat_password_edit)
    private EditText repeatPasswordEdt;

    @InjectView(R.id.show_password_check)
    private CheckBox mShowPasswordCheck;

    @InjectView(R.id.countries_spinner)
    private AutoCompleteTextViewExt countriesSpinner;

    @InjectView(R.id.email_edit)
    private EditText emailEdt;

    @Inject
    private CyneniaAccountManager mAccountManager;

    @Inject
    private CreateAccountActivityHelper mHelper;

    /**
     * Either the Enter key or the IME next action counts as next. Returning true consumes the
     * action, so focus stays on the username field while its error is shown; returning false lets
     * the keyboard's default next action move focus on.
     */
    private final OnEditorActionListener USERNAME_NEXT_BUTTON_CLICK_LISTENER = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            boolean nextPressed = ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || (actionId == EditorInfo.IME_ACTION_NEXT);
            if (nextPressed) {
                if (!isAppropriateUsername(usernameEdt.getText().toString())) {
                    usernameEdt.setError(getString(R.string.ca_err_username));
                    handled = true;
                } else {
                    usernameEdt.setError(null);
                }
            }
            return handled;
        }
    };

    /**
     * Same pattern as the username listener, applied to the email field with isAppropriateEmail.
     */
    private final OnEditorActionListener EMAIL_NEXT_BUTTON_CLICK_LISTENER = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            boolean nextPressed = ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_NEXT);
            if (nextPressed) {
                if (!isAppropriateEmail(emailEdt.getText().toString())) {
                    emailEdt.setError(getString(R.string.ca_err_email));
                    handled = true;
                } else {
                    emailEdt.setError(null);
                }
            }
            return handled;
        }
    };

    /**
     * Same pattern again, for the first password field with isAppropriatePassword.
     */
    private final OnEditorActionListener PASSWORD_NEXT_BUTTON_CLICK_LISTENER = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            boolean nextPressed = ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_NEXT);
            if (nextPressed) {
                if (!isAppropriatePassword(passwordEdt.getText().toString())) {
                    passwordEdt.setError(getString(R.string.ca_err_password));
                    handled = true;
                } else {
                    passwordEdt.setError(null);
                }
            }
            return handled;
        }
    };

    /**
     * On a mismatch the error is set and true keeps focus here. On a match the form is submitted
     * through startAccountCreation, which checks every field again, and false is returned so the
     * keyboard's default done handling still runs.
     */
    private final OnEditorActionListener REPEAT_PASSWORD_DONE_BUTTON_CLICK_LISTENER = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            boolean donePressed = ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE);
            if (donePressed) {
                String password = passwordEdt.getText().toString();
                String passwordRepeat = repeatPasswordEdt.getText().toString();
                if (!password.equals(passwordRepeat)) {
                    repeatPasswordEdt.setError(getString(R.string.ca_err_password_not_coincide));
                    handled = true;
                } else {
                    repeatPasswordEdt.setError(null);
                    startAccountCreation();
                }
            }
            return handled;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_page);
        // Both password fields switch together between visible and masked text, so they always
        // show the same way.
        mShowPasswordCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setInputType(passwordEdt, isChecked);
                setInputType(repeatPasswordEdt, isChecked);
            }
            private void setInputType(EditText view, boolean isChecked) {
                view.setInputType(
                        isChecked? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Puts the cursor back at the end of the text after the input type has been
                // changed.
                view.setSelection(view.getText().length());
            }
        });
        usernameEdt.setOnEditorActionListener(USERNAME_NEXT_BUTTON_CLICK_LISTENER);
        emailEdt.setOnEditorActionListener(EMAIL_NEXT_BUTTON_CLICK_LISTENER);
        passwordEdt.setOnEditorActionListener(PASSWORD_NEXT_BUTTON_CLICK_LISTENER);
        repeatPasswordEdt.setOnEditorActionListener(REPEAT_PASSWORD_DONE_BUTTON_CLICK_LISTENER);
        // Focus starts on the username field, and the soft keyboard is asked to show when the
        // window opens.
        usernameEdt.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The adapter must be in place before onResume calls selectCountry, which scans its items.
        initCountriesSpinner();
    }

    /**
     * Runs again after each returned screen: the phone number is obtained first, then the cynenia,
     * and only then is the form active. onActivityResult runs before onResume, so a value stored
     * there is already seen by these checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so state changes reach this screen only while it
        // is in front. The current state is then read directly to catch up on any change made
        // while the screen was paused.
        mAccountManager.addAccountStateChangeListener(this);
        if (!mHelper.hasLocalPhoneNumber()) {
            Intent intent = GetPrivatePhoneNumberActivity.getStartActivityIntent(this, false);
            startActivityForResult(intent, GET_PRIVATE_NUMBER_REQUEST_ID);
        } else if (!mHelper.hasGeneratedCynenia()) {
            Intent intent = AddCyneniaActivity.createGenerateCyneniaActivityIntent(this);
            startActivityForResult(intent, GENERATE_CYNENIA_ACTIVITY_REQUEST_ID);
        } else {
            // CreatingAccount means a request is still running, so the progress display removed in
            // onPause is shown again. NotVerified means the account already exists, so the screen
            // leaves for the main screen.
            switch (mAccountManager.getCurrentState()) {
            case CreatingAccount:
                showProgress(R.string.prg_creating_account);
                break;
            case NotVerified:
                Intent intent = MainActivity.getLaunchMainActivityIntent(this);
                startActivity(intent);
                finish();
                break;
            default:
                break;
            }
            // A country picked on the phone-number screen wins; otherwise the device's ISO country
            // code is used. An empty code leaves the field unchanged.
            final String countryCode = mHelper.getSelectedCountry();
            selectCountry(countryCode != null? countryCode : AppInfo.getIsoCountryCode(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hidden here so no progress display outlives the visible screen; onResume shows it again
        // if creation is still running.
        hideProgress();
        mAccountManager.removeAccountStateChangeListener(this);
    }

    /**
     * Fills the country field with every entry from CountryDataHolder; each entry's toString is
     * the text shown and is later matched by getSelectedCountry.
     */
    private void initCountriesSpinner() {
        CountryDataHolder countryDataHolder = new CountryDataHolder(this);
        ArrayAdapter<CountryData> adapter = new ArrayAdapter<CountryDataHolder.CountryData>(this
                , android.R.layout.simple_spinner_item, countryDataHolder.list());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(adapter);
        // Any touch on the content root calls restoreLastInput on the country field. Returning
        // false leaves the touch unconsumed, so the touched view still receives it.
        OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                countriesSpinner.restoreLastInput();
                return false;
            }
        };
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        root.setOnTouchListener(onTouchListener);
        // Names the email field as the next focus after the country field.
        countriesSpinner.setNextFocusable(emailEdt);
    }

    /**
     * Finds the adapter item whose two-letter code equals countryCode, ignoring case; for example,
     * "de" matches an item with code DE. It puts that item's display text in the field and records
     * it through setLastInsertedText for restoreLastInput. With no match or an empty code the
     * field keeps its text.
     */
    private void selectCountry(String countryCode) {
        if (!Strings.isEmpty(countryCode)) {
            for (int i = 0; i < countriesSpinner.getAdapter().getCount(); i++) {
                CountryData country = (CountryData) countriesSpinner.getAdapter().getItem(i);
                if (country.getAlpha2Code().equalsIgnoreCase(countryCode)) {
                    countriesSpinner.setText(country.toString());
                    countriesSpinner.setLastInsertedText(country.toString());
                    return;
                }
            }
        }
    }

    /**
     * Click handler bound by name from the layout; it takes the same path as the done key on the
     * repeat-password field.
     */
    public void onSignOnButtonClicked(View view) {
        startAccountCreation();
    }

    /**
     * Nothing is sent unless validateFields passes. Because validateFields rejects a missing
     * country, getSelectedCountry returns a match here. The cynenia and phone number are the
     * values stored by onActivityResult.
     */
    private void startAccountCreation() {
        if (validateFields()) {
            String username = usernameEdt.getText().toString();
            String password = passwordEdt.getText().toString();
            String email = emailEdt.getText().toString();
            String countryCode = getSelectedCountry().getAlpha2Code();
            String cynenia = mHelper.getGeneratedCynenia();
            String localPhoneNumber = mHelper.getLocalPhoneNumber();
            mAccountManager.createAccount(username, password, email, countryCode, cynenia,
                    localPhoneNumber);
        }
    }

    /**
     * Every check runs even after a failure, so all field errors appear at once, and clearErrors
     * first removes earlier messages. For example, country text that matches no item plus two
     * passwords that differ gives two errors and a false result.
     */
    private boolean validateFields() {
        clearErrors();
        boolean fieldsAppropriate = true;
        String username = usernameEdt.getText().toString();
        if (!isAppropriateUsername(username)) {
            usernameEdt.setError(getString(R.string.ca_err_username));
            fieldsAppropriate = false;
        }
        CountryData country = getSelectedCountry();
        if (country == null) {
            countriesSpinner.setError(getString(R.string.ca_err_no_country));
            fieldsAppropriate = false;
        }
        String email = emailEdt.getText().toString();
        if (!isAppropriateEmail(email)) {
            emailEdt.setError(getString(R.string.ca_err_email));
            fieldsAppropriate = false;
        }
        String password = passwordEdt.getText().toString();
        if (!isAppropriatePassword(password)) {
            passwordEdt.setError(getString(R.string.ca_err_password));
            fieldsAppropriate = false;
        }
        String repeatedPassword = repeatPasswordEdt.getText().toString();
        // Compared with the first password exactly, case included.
        if (!repeatedPassword.equals(password)) {
            repeatPasswordEdt.setError(getString(R.string.ca_err_password_not_coincide));
            fieldsAppropriate = false;
        }
        return fieldsAppropriate;
    }

    public static boolean isAppropriateEmail(String email) {
        return Pattern.matches(EMAIL_PATTERN, email);
    }

    public static boolean isAppropriateUsername(String username) {
        return true;
    }

    public static boolean isAppropriatePassword(String password) {
        return true;
    }

    /**
     * Called at the start of validateFields so that only errors from the latest check remain.
     */
    private void clearErrors() {
        usernameEdt.setError(null);
        emailEdt.setError(null);
        passwordEdt.setError(null);
        repeatPasswordEdt.setError(null);
    }

    /**
     * The switch is posted to the UI thread because it changes views and starts activities.
     * NotVerified ends signup and opens the main screen; NoAccount hides progress and shows the
     * manager's message as a toast; other states change nothing here.
     */
    @Override
    public void onAccountStateChanged(final State fromState, final State toState, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (toState) {
                case CreatingAccount:
                    showProgress(R.string.prg_creating_account);
                    break;
                case NotVerified:
                    hideProgress();
                    finishActivity();
                    break;
                case NoAccount:
                    hideProgress();
                    showError(message);
                    break;
                default:
                    break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Values stored here are read by onResume, which runs afterwards and moves on to the next
        // step. Any result other than RESULT_OK, such as leaving that screen with back, closes
        // signup instead of returning to the form.
        switch (requestCode) {
        case GET_PRIVATE_NUMBER_REQUEST_ID:
            if (resultCode == Activity.RESULT_OK) {
                // The country from that screen is kept with the number, and onResume later prefers
                // it when filling the country field.
                final String phoneNumber = data.getStringExtra("com.cynenia.EXTRA_PHONE_NUMBER");
                final String selectedCountry = data.getStringExtra("com.cynenia.EXTRA_COUNTRY");
                mHelper.setLocalPhoneNumber(phoneNumber, selectedCountry);
            } else {
                finish();
            }
            break;
        case GENERATE_CYNENIA_ACTIVITY_REQUEST_ID:
            if (resultCode == Activity.RESULT_OK) {
                String generatedCynenia = data.getStringExtra("com.cynenia.EXTRA_GENERATED_CYNENIA");
                mHelper.setGeneratedCynenia(generatedCynenia);
            } else {
                finish();
            }
            break;
        }
    }

    /**
     * Starts the main screen and then finishes this one, so back does not return to signup.
     */
    private void finishActivity() {
        Intent intent = MainActivity.getLaunchMainActivityIntent(this);
        startActivity(intent);
        finish();
    }

    private void showError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No toast is shown once this screen is closing.
                if (!isFinishing()) {
                    Toast.makeText(CreateAccountActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Compares the field's whole text with each item's display text, ignoring case. Text equal to
     * an item's toString returns that item, while a prefix of it or free text returns null.
     */
    private CountryData getSelectedCountry() {
        CountryData country = null;
        final String selection = countriesSpinner.getText().toString();
        for (int i = 0; i < countriesSpinner.getAdapter().getCount(); i++) {
            CountryData item = (CountryData) countriesSpinner.getAdapter().getItem(i);
            if (item.toString().equalsIgnoreCase(selection)) {
                country = item;
                break;
            }
        }
        return country;
    }
}
