/*
 * Runs a three-step flow for registering a phone number: the user enters a number and country, the
 * server is asked to register it, and the user then types a four-digit code to validate it, with a
 * fallback step that can ask the server to call the number instead. One instance of each step
 * fragment lives in the same container, and a step is shown by hiding the other two. The injected
 * context-scoped helper records the current step, the number, the country and the last
 * registration result, and the handlers and fragments read them from it. Each server request is
 * asynchronous: success moves to another step or finishes with a result, and failure shows a toast
 * and stays put.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.ui.AutoCompleteTextViewExt;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.AppInfo;
import com.obririo.voip.utils.Strings;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.remote.results.ValidatePrivateNumberResult;
import com.cynenia.phone.utils.CountryDataHolder;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class GetPrivatePhoneNumberActivity extends BaseFragmentActivity {

    /**
     * Boolean input extra read in onCreate, defaulting to false; when true, a successful
     * validation also stores the number through the account manager.
     */
    private static final String IN_EXTRA_SAVE_DATA_ON_COMPLETION = "com.cynenia.EXTRA_SAVE_DATA_ON_COMPLETION";

    /**
     * Result extras set together with RESULT_OK: the selected country's alpha-2 code and the
     * number the user entered.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final String OUT_EXTRA_COUNTRY = "com.cynenia.EXTRA_COUNTRY";
    public static final String OUT_EXTRA_PHONE_NUMBER = "com.cynenia.EXTRA_PHONE_NUMBER";

    /**
     * Tags let onCreate find fragments the fragment manager restored after the activity was
     * recreated.
     */
    private static final String TAG_ASK_PHONE_NUMBER = "ask_phone_number";
    private static final String TAG_ENTER_CODE = "enter_code";
    private static final String TAG_NO_CODE = "no_code";

    /**
     * The switch methods hide and show these exact objects, so they must be the instances added in
     * onCreate.
     */
    private final Fragment ASK_PHONE_NUMBER_FRAGMENT = new AskPhoneNumberFragment();
    private final Fragment ENTER_CODE_FRAGMENT = new EnterCodeFragment();
    private final Fragment NO_CODE_FRAGMENT = new NoCodeFragment();

    @Inject
    private ICyneniaAsyncRemoteService mServer;
    @Inject
    private GetPrivatePhoneNumberHelper mHelper;
    @Inject
    private CyneniaAccountManager mAccountManager;

    /**
     * Set only by the switch methods; the button handlers cast it to the fragment type of their
     * step, so each handler assumes its own step is the one showing.
     */
    private Fragment mCurrentFragment;
    private boolean mSaveDataOnCompletion;

    /**
     * Builds the launch intent; the flag decides whether the validated number is saved locally as
     * well as returned.
     */
    public static Intent getStartActivityIntent(Context context, boolean saveDataOnCompletion) {
        Intent intent = new Intent(context, GetPrivatePhoneNumberActivity.class);
        intent.putExtra(IN_EXTRA_SAVE_DATA_ON_COMPLETION, saveDataOnCompletion);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rph_register_phone_page);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After recreation the manager re-adds the old fragments under the same tags; removing
        // them stops the container holding two copies of each step, since only the new instances
        // are reachable through the fields.
        if (savedInstanceState != null) {
            // Fragments restored from the previous instance are replaced by this instance's ones.
            for (String tag : new String[] {TAG_ASK_PHONE_NUMBER, TAG_ENTER_CODE, TAG_NO_CODE}) {
                Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
                if (restored != null) {
                    transaction.remove(restored);
                }
            }
        }
        transaction
            .add(R.id.rph_register_phone, ASK_PHONE_NUMBER_FRAGMENT, TAG_ASK_PHONE_NUMBER)
            .add(R.id.rph_register_phone, ENTER_CODE_FRAGMENT, TAG_ENTER_CODE)
            .add(R.id.rph_register_phone, NO_CODE_FRAGMENT, TAG_NO_CODE)
            .commit();
        // Shows the step recorded in the helper, so a recreated activity resumes where the user
        // was.
        restoreFragment();

        mSaveDataOnCompletion = getIntent().getBooleanExtra(IN_EXTRA_SAVE_DATA_ON_COMPLETION, false);
    }

    /**
     * Validates the form, stores number and country in the helper, then asks the server to
     * register them; the stored values are later read by the call-back request, the result extras
     * and the no-code screen.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void getCodeButtonClicked(View view) {
        AskPhoneNumberFragment fragment = (AskPhoneNumberFragment) mCurrentFragment;
        if (fragment.verifyFieldsCompletion()) {
            final String number = fragment.getPhoneNumber();
            mHelper.setPrivateNumber(number);
            final CountryDataHolder.CountryData country = fragment.getSelectedCountry();
            mHelper.setSelectedCountry(country);
            showProgress(R.string.prg_default);
            // The country is non-null here because verifyFieldsCompletion only passes when the
            // typed country matches an adapter entry.
            mServer.registerPrivateNumber(number, country.getAlpha2Code(), new IAsyncRemoteService.IRemoteServiceCallback<RegisterPrivateNumberResult>() {
                @Override
                public void onRequestCompleted(RegisterPrivateNumberResult result) {
                    hideProgress();
                    // Kept so validateButtonClicked can send its private number record with the
                    // code.
                    mHelper.setLastRegisterPrivateNumberResult(result);
                    // The switch methods post through runOnUiThread, so calling them from a
                    // callback is fine whichever thread it runs on.
                    switchToEnterCodeFragment();
                }

                @Override
                public void onRemoteServiceException(RemoteServiceException exception) {
                    hideProgress();
                    // On failure the user stays on the number step and can retry.
                    showToast(exception.getResultMessage(), Toast.LENGTH_LONG);
                }

                @Override
                public void onThrowable(Throwable t) {
                    hideProgress();
                    showToast(t.getMessage(), Toast.LENGTH_LONG);
                }
            });
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void noCodeButtonClicked(View view) {
        switchToNoCodeFragment();
    }

    /**
     * Sends the record from the last registration result together with the entered code; this
     * needs a successful registration earlier, as the result is stored only on success.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void validateButtonClicked(View view) {
        EnterCodeFragment fragment = (EnterCodeFragment) mCurrentFragment;
        if (fragment.verifyFieldsCompletion()) {
            showProgress(R.string.prg_default);
            final String privateNumberRecord = mHelper.getLastRegisterPrivateNumberResult().getPrivateNumberRecord();
            final String code = fragment.getEnteredCode();
            mServer.validatePrivateNumber(privateNumberRecord, code, new IAsyncRemoteService.IRemoteServiceCallback<ValidatePrivateNumberResult>() {
                @Override
                public void onRequestCompleted(ValidatePrivateNumberResult result) {
                    hideProgress();
                    // The local phone number is saved only when the launch intent asked for it;
                    // the result extras are returned either way.
                    if (mSaveDataOnCompletion) {
                        mAccountManager.setLocalPhoneNumber(mHelper.getPrivateNumber());
                    }
                    Intent intent = new Intent();
                    intent.putExtra(OUT_EXTRA_COUNTRY, mHelper.getSelectedCountry().getAlpha2Code());
                    intent.putExtra(OUT_EXTRA_PHONE_NUMBER, mHelper.getPrivateNumber());
                    // The caller receives the alpha-2 code and the number from the helper, not
                    // from the fragment fields.
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onRemoteServiceException(RemoteServiceException exception) {
                    hideProgress();
                    showToast(exception.getResultMessage(), Toast.LENGTH_LONG);
                }

                @Override
                public void onThrowable(Throwable t) {
                    hideProgress();
                    showToast(t.getMessage(), Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Asks the server to call the stored number with the stored country code; on success the flow
     * goes back to the code entry step so the user can type the code.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void codeByPhoneButtonClicked(View view) {
        showProgress(R.string.prg_default);
        mServer.callbackRegisteredPhone(mHelper.getPrivateNumber(), mHelper.getSelectedCountry().getAlpha2Code(), new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
            @Override
            public void onRequestCompleted(EmptyResult result) {
                hideProgress();
                switchToEnterCodeFragment();
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException exception) {
                hideProgress();
                showToast(exception.getResultMessage(), Toast.LENGTH_LONG);
            }

            @Override
            public void onThrowable(Throwable t) {
                hideProgress();
                showToast(t.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Clears everything the helper holds, including the registration result, before going back to
     * the first step.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void changeNumberButtonClicked(View view) {
        mHelper.reset();
        switchToAskPhoneNumberFragment();
    }

    /**
     * Back walks the steps in reverse, NoCode to EnterCode to AskPhoneNumber; only on the first
     * step does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        switch (mHelper.getCurrentState()) {
            case NoCode:
                switchToEnterCodeFragment();
                break;
            case EnterCode:
                switchToAskPhoneNumberFragment();
                break;
            case AskPhoneNumber:
                super.onBackPressed();
                break;
        }
    }


    /**
     * Maps the stored state to the matching switch method; the state changes only inside those
     * methods, or through the helper's reset back to AskPhoneNumber.
     */
    private void restoreFragment() {
        switch (mHelper.getCurrentState()) {
            case NoCode:
                switchToNoCodeFragment();
                break;
            case EnterCode:
                switchToEnterCodeFragment();
                break;
            case AskPhoneNumber:
                switchToAskPhoneNumberFragment();
                break;
        }
    }

    /**
     * Each switch method commits one transaction that hides the other two fragments and shows its
     * own, then records the fragment and the state so onBackPressed, restoreFragment and the
     * handlers agree.
     */
    private void switchToAskPhoneNumberFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                    .hide(ENTER_CODE_FRAGMENT)
                    .hide(NO_CODE_FRAGMENT)
                    .show(ASK_PHONE_NUMBER_FRAGMENT)
                    .commit();

                mCurrentFragment = ASK_PHONE_NUMBER_FRAGMENT;
                mHelper.setCurrentState(GetPrivatePhoneNumberHelper.State.AskPhoneNumber);
            }
        });
    }

    private void switchToEnterCodeFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                    .hide(ASK_PHONE_NUMBER_FRAGMENT)
                    .hide(NO_CODE_FRAGMENT)
                    .show(ENTER_CODE_FRAGMENT)
                    .commit();

                mCurrentFragment = ENTER_CODE_FRAGMENT;
                mHelper.setCurrentState(GetPrivatePhoneNumberHelper.State.EnterCode);
            }
        });
    }

    private void switchToNoCodeFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                    .hide(ASK_PHONE_NUMBER_FRAGMENT)
                    .hide(ENTER_CODE_FRAGMENT)
                    .show(NO_CODE_FRAGMENT)
                    .commit();

                // Refreshes the shown number every time this step is displayed, as the number can
                // change between visits.
                mCurrentFragment = NO_CODE_FRAGMENT;
                ((NoCodeFragment) mCurrentFragment).setupState();
                mHelper.setCurrentState(GetPrivatePhoneNumberHelper.State.NoCode);
            }
        });
    }


    /**
     * First step: phone number field plus an auto-complete country picker whose text must exactly
     * match a country entry.
     */
    public static class AskPhoneNumberFragment extends RoboFragment {

        @Inject
        GetPrivatePhoneNumberHelper mHelper;
        @InjectView(R.id.phone_number_edit)
        EditText mPhoneNumberEdit;
        @InjectView(R.id.countries_spinner)
        AutoCompleteTextViewExt mCountriesSpinner;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.rph_ask_phone_number_fragment, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initCountriesSpinner();
            // Prefills the field when a number is already stored in the helper, for example after
            // the user comes back to this step.
            if (mHelper.hasPrivateNumber()) {
                mPhoneNumberEdit.setText(mHelper.getPrivateNumber());
            }
        }

        /**
         * Fills the picker from the country list, preselects the device's country when known, and
         * restores the picker's last accepted text on any touch.
         */
        private void initCountriesSpinner() {
            final CountryDataHolder countryDataHolder = new CountryDataHolder(getActivity());
            ArrayAdapter<CountryDataHolder.CountryData> adapter = new ArrayAdapter<CountryDataHolder.CountryData>(getActivity(), android.R.layout.simple_spinner_item, countryDataHolder.list());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCountriesSpinner.setAdapter(adapter);

            // preselect the country detected on the device
            String countryCode = AppInfo.getIsoCountryCode(getActivity());
            System.out.println("countryCode = " + countryCode);
            // Matches the device code against each entry's alpha-2 code ignoring case; the last
            // inserted text is set too, so restoreLastInput brings back this choice.
            if (!Strings.isEmpty(countryCode)) {
                for (int i = 0; i < mCountriesSpinner.getAdapter().getCount(); i++) {
                    CountryDataHolder.CountryData country = (CountryDataHolder.CountryData) mCountriesSpinner.getAdapter().getItem(i);
                    if (country.getAlpha2Code().equalsIgnoreCase(countryCode)) {
                        mCountriesSpinner.setText(country.toString());
                        mCountriesSpinner.setLastInsertedText(country.toString());
                        break;
                    }
                }
            }

            // set listener on the parent layout of the activity to restore the input of the auto-complete text view when clicking anywhere
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mCountriesSpinner.restoreLastInput();
                    // The listener sits on the activity's content root, so it runs for touches
                    // anywhere; returning false lets the touch reach the views as usual.
                    return false;   // return false to indicate that the touch should be propagated
                }
            };
            View root = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            root.setOnTouchListener(onTouchListener);

        }

        /**
         * Checks the number first and the country only when the number is filled, so just one
         * error shows at a time; an empty number with an unknown country flags only the number.
         */
        public boolean verifyFieldsCompletion() {
            boolean verified = false;
            String phoneNumber = mPhoneNumberEdit.getText().toString();
            if (Strings.isEmpty(phoneNumber)) {
                mPhoneNumberEdit.setError(getString(R.string.rph_err_phone_number));
            } else {
                CountryDataHolder.CountryData country = getSelectedCountry();
                if (country == null) {
                    mCountriesSpinner.setError(getString(R.string.rph_err_country));
                } else {
                    verified = true;
                }
            }
            return verified;
        }

        public String getPhoneNumber() {
            return mPhoneNumberEdit.getText().toString();
        }

        /**
         * Compares the typed text with each entry's toString ignoring case and returns the first
         * match, or null when none matches, such as partially typed text.
         */
        public CountryDataHolder.CountryData getSelectedCountry() {
            CountryDataHolder.CountryData country = null;
            String countryInput = mCountriesSpinner.getText().toString();
            for (int i = 0; i < mCountriesSpinner.getAdapter().getCount(); i++) {
                CountryDataHolder.CountryData currentCountry = (CountryDataHolder.CountryData) mCountriesSpinner.getAdapter().getItem(i);
                if (currentCountry.toString().equalsIgnoreCase(countryInput)) {
                    country = currentCountry;
                    break;
                }
            }
            return country;
        }

    }

    /**
     * Second step: a single field for the validation code.
     */
    public static class EnterCodeFragment extends RoboFragment {

        @InjectView(R.id.validation_code_1)
        EditText mCodeInput;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.rph_enter_code_fragment, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // focus the code input field
            mCodeInput.requestFocus();
        }

        public String getEnteredCode() {
            return mCodeInput.getText().toString();
        }

        /**
         * Passes only for exactly CODE_LENGTH characters that are all digits: "1234" passes, "123"
         * fails on length and "12a4" fails at the third character, each setting the same format
         * error.
         */
        public boolean verifyFieldsCompletion() {
            boolean verified = false;
            String code = getEnteredCode();
            if (code.length() == CODE_LENGTH) {
                verified = true;
                for (int i = 0; i < code.length(); i++) {
                    if (!Character.isDigit(code.charAt(i))) {
                        mCodeInput.setError(getString(R.string.rph_err_incorrect_code_format));
                        verified = false;
                        break;
                    }
                }
            } else {
                mCodeInput.setError(getString(R.string.rph_err_incorrect_code_format));
            }
            return verified;
        }

        private static final int CODE_LENGTH = 4;
    }

    /**
     * Fallback step that shows the stored number and offers to have the server call it.
     */
    public static class NoCodeFragment extends RoboFragment {

        @Inject
        GetPrivatePhoneNumberHelper mHelper;
        @InjectView(R.id.number_text)
        TextView mNumberText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.rph_no_code_fragment, container, false);
        }

        /**
         * Needs the fragment's view to exist, since it writes to the injected text view; without a
         * stored number a fixed placeholder is shown.
         */
        public void setupState() {
            mNumberText.setText(mHelper.hasPrivateNumber() ? mHelper.getPrivateNumber() : "No private number");
        }
    }
}
