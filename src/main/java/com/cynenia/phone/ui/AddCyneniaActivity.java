/*
 * Screen for choosing a cynenia through three cascading spinners (state, then area code, then
 * cynenia) and an add button. AddCyneniaActivityHelper owns the loading and selection state, and
 * each spinner choice is forwarded to it. The helper calls back through IStateChangeListener, and
 * the activity then re-reads getCurrentState and getUpcomingState to rebuild spinner contents,
 * enabled flags and progress. When the helper reaches CyneniaAllocated, the chosen cynenia is
 * returned as the result and the activity finishes.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.ui.ArrayAdapterCompat;
import com.obririo.voip.ui.base.BaseActivity;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import roboguice.inject.InjectView;

public class AddCyneniaActivity extends BaseActivity implements AddCyneniaActivityHelper.IStateChangeListener {

    /**
     * Result extra carrying the selected cynenia. It is set only when the activity finishes with
     * RESULT_OK.
     */
    public static final String EXTRA_GENERATED_CYNENIA = "com.cynenia.EXTRA_GENERATED_CYNENIA";
    private final static String SKIP_REQUEST_SENDING_EXTRA = "com.cynenia.SKIP_REQUEST_SENDING_EXTRA";

    /**
     * State machine for the screen; the activity is registered as its listener only between
     * onResume and onPause.
     */
    @Inject
    private AddCyneniaActivityHelper mActivityHelper;

    @InjectView(R.id.states_spinner)
    private Spinner mStatesSpinner;
    /**
     * Backing list of the state spinner: index 0 always holds mSelectStatePrompt, which is
     * re-added after every clear, and the helper's state codes follow it.
     */
    private ArrayAdapterCompat<String> mStatesSpinnerAdapter;
    private String mSelectStatePrompt;

    @InjectView(R.id.area_codes_spinner)
    private Spinner mAreaCodesSpinner;
    private ArrayAdapterCompat<String> mAreaCodesSpinnerAdapter;
    private String mSelectAreaCodePrompt;

    @InjectView(R.id.vumbers_spinner)
    private Spinner mVumbersSpinner;
    private ArrayAdapterCompat<String> mVumbersSpinnerAdapter;
    private String mSelectCyneniaPrompt;

    @InjectView(R.id.add_cynenia_button)
    private Button mAddCyneniaButton;

    /**
     * Read from the launching intent in onCreate and handed unchanged to finalizeCyneniaAllocation
     * on each add click.
     */
    private boolean skipRequestSending;

    /**
     * Puts false explicitly; without the extra, onCreate's default would make the flag true.
     */
    public static Intent createAddCyneniaActivityIntent(Context context) {
        Intent intent = new Intent(context, AddCyneniaActivity.class);
        intent.putExtra(SKIP_REQUEST_SENDING_EXTRA, false);
        return intent;
    }

    /**
     * Same screen with the skip flag true, which finalizeCyneniaAllocation receives.
     */
    public static Intent createGenerateCyneniaActivityIntent(Context context) {
        Intent intent = new Intent(context, AddCyneniaActivity.class);
        intent.putExtra(SKIP_REQUEST_SENDING_EXTRA, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If UncaughtExceptionManager reports a stored log, the crash-log email flow is launched
        // before the screen is built.
        if(UncaughtExceptionManager.getInstance().hasLog())
        {
            EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
        }

        Softphone.kickUpStateMachine();
        setContentView(R.layout.av_add_cynenia_page);

        mSelectStatePrompt = getString(R.string.av_select_state_default);
        // Each adapter starts with only its prompt, so every spinner shows the prompt text until
        // the helper delivers data.
        mStatesSpinnerAdapter = new LocalSpinnerAdapter(this, new ArrayList<String>());
        mStatesSpinnerAdapter.add(mSelectStatePrompt);
        mStatesSpinner.setAdapter(mStatesSpinnerAdapter);

        mSelectAreaCodePrompt = getString(R.string.av_select_area_code_default);
        mAreaCodesSpinnerAdapter = new LocalSpinnerAdapter(this, new ArrayList<String>());
        mAreaCodesSpinnerAdapter.add(mSelectAreaCodePrompt);
        mAreaCodesSpinner.setAdapter(mAreaCodesSpinnerAdapter);

        mSelectCyneniaPrompt = getString(R.string.av_select_cynenia_default);
        mVumbersSpinnerAdapter = new LocalSpinnerAdapter(this, new ArrayList<String>());
        mVumbersSpinnerAdapter.add(mSelectCyneniaPrompt);
        mVumbersSpinner.setAdapter(mVumbersSpinnerAdapter);

        mStatesSpinner.setOnItemSelectedListener(STATES_ITEM_CLICK_LISTENER);
        mAreaCodesSpinner.setOnItemSelectedListener(AREA_CODES_ITEM_CLICK_LISTENER);
        mVumbersSpinner.setOnItemSelectedListener(VUMBERS_ITEM_CLICK_LISTENER);

        // Starts the first load. Its result arrives through onStateChanged, or is picked up by
        // setupState in onResume if it finishes before the listener is registered.
        mActivityHelper.loadAvailableUSStateCodes();

        final Intent intent = getIntent();
        // Defaults to true, so an intent built without the extra behaves like
        // createGenerateCyneniaActivityIntent.
        skipRequestSending = intent.getBooleanExtra(SKIP_REQUEST_SENDING_EXTRA, true);
    }

    /**
     * Index 0 is the prompt, so any callback for it, such as after a list is reset to the prompt,
     * sends nothing to the helper.
     */
    private final AdapterView.OnItemSelectedListener STATES_ITEM_CLICK_LISTENER = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position != 0){
                AddCyneniaActivity.this.processStateCodeSelected((String)parent.getItemAtPosition(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same prompt rule as the state listener; a real area code goes to processAreaCodeSelected,
     * which also refreshes progress.
     */
    private final AdapterView.OnItemSelectedListener AREA_CODES_ITEM_CLICK_LISTENER = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position != 0){
                AddCyneniaActivity.this.processAreaCodeSelected((String)parent.getItemAtPosition(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same prompt rule; unlike the other two, a real pick reaches the helper without a progress
     * refresh.
     */
    private final AdapterView.OnItemSelectedListener VUMBERS_ITEM_CLICK_LISTENER = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position != 0){
                AddCyneniaActivity.this.processCyneniaSelected((String)parent.getItemAtPosition(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The listener is added here and removed in onPause, so the state is re-applied in full to
     * catch any change made while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mActivityHelper.addListener(this);

        setupProgress();
        setupState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityHelper.removeListener(this);

        // Progress is hidden while paused; onResume shows it again if the helper is still loading.
        hideProgress();
    }

    @Override
    public void onStateChanged(AddCyneniaActivityHelper.State newState) {
        setupProgress();
        setupState();
    }

    @Override
    public void onStateChangeFailed(@NotNull final Throwable reason) {
        hideProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AddCyneniaActivity.this, reason.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onLoading(boolean isLoading, AddCyneniaActivityHelper.State upcomingState) {
        setupProgress();
    }

    /**
     * Hands the final step to the helper; if it reaches CyneniaAllocated, setupState closes the
     * screen.
     */
    public void onAddCyneniaButtonClicked(View v){
        mActivityHelper.finalizeCyneniaAllocation(skipRequestSending);
    }

    private void setupProgress(){
        if(mActivityHelper.isLoading()){
            showProgress(getProgressMessage());
        }
        else{
            hideProgress();
        }
    }

    /**
     * Picks text for the state being loaded toward. For example, while AreaCodesLoaded is upcoming
     * the message is av_prg_loading_area_codes; states without a case, such as Initial or
     * ReadyToAdd, keep prg_default.
     */
    private int getProgressMessage(){
        int message = R.string.prg_default;
        switch (mActivityHelper.getUpcomingState()){
            case USStateCodesLoaded:
                message = R.string.av_prg_loading_states;
                break;
            case AreaCodesLoaded:
                message = R.string.av_prg_loading_area_codes;
                break;
            case VumbersLoaded:
                message = R.string.av_prg_loading_vumbers;
                break;
            case CyneniaAllocated:
                message = R.string.av_adding_cynenia;
                break;
        }
        return message;
    }

    /**
     * Maps each helper state to one setup method. Every setup method posts its view changes with
     * runOnUiThread, so this can run from any listener thread.
     */
    private void setupState(){
        switch (mActivityHelper.getCurrentState()){
            case Initial:
                setupInitialState();
                break;
            case USStateCodesLoaded:
                setupStatesLoadedState();
                break;
            case AreaCodesLoaded:
                setupAreaCodesLoadedState();
                break;
            case VumbersLoaded:
                setupVumbersLoadedState();
                break;
            case ReadyToAdd:
                setupReadyToAddCyneniaState();
                break;
            case CyneniaAllocated:
                setupCyneniaAllocationState();
            default:
                break;
        }
    }

    /**
     * Nothing is loaded yet, so all three spinners and the button are disabled.
     */
    private void setupInitialState(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatesSpinner.setEnabled(false);

                mAreaCodesSpinner.setEnabled(false);

                mVumbersSpinner.setEnabled(false);

                mAddCyneniaButton.setEnabled(false);
            }
        });
    }

    /**
     * Refills the state list with the prompt first. Area code and cynenia spinners are reset to
     * their prompt and disabled, so no choice made under the old selection stays active.
     */
    private void setupStatesLoadedState(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatesSpinner.setEnabled(true);
                mStatesSpinnerAdapter.clear();
                mStatesSpinnerAdapter.add(mSelectStatePrompt);
                mStatesSpinnerAdapter.addAll(mActivityHelper.getAvailableUSStateCodes());
                mStatesSpinner.setSelection(0);

                mAreaCodesSpinner.setEnabled(false);
                mAreaCodesSpinner.setSelection(0);

                mVumbersSpinner.setEnabled(false);
                mVumbersSpinner.setSelection(0);

                mAddCyneniaButton.setEnabled(false);
            }
        });
    }

    /**
     * Area codes arrived for the chosen state: the area list is refilled behind its prompt, the
     * cynenia spinner is reset to its prompt and disabled, and the button stays off.
     */
    private void setupAreaCodesLoadedState(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatesSpinner.setEnabled(true);

                mAreaCodesSpinner.setEnabled(true);
                mAreaCodesSpinnerAdapter.clear();
                mAreaCodesSpinnerAdapter.add(mSelectAreaCodePrompt);
                mAreaCodesSpinnerAdapter.addAll(mActivityHelper.getAvailableAreaCodes());
                mAreaCodesSpinner.setSelection(0);

                mVumbersSpinner.setEnabled(false);
                mVumbersSpinner.setSelection(0);

                mAddCyneniaButton.setEnabled(false);
            }
        });
    }

    /**
     * Cynenias arrived for the chosen area code. Both earlier spinners stay usable so the user can
     * change them, and the button stays disabled until the helper reports ReadyToAdd.
     */
    private void setupVumbersLoadedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatesSpinner.setEnabled(true);

                mAreaCodesSpinner.setEnabled(true);

                mVumbersSpinner.setEnabled(true);
                mVumbersSpinnerAdapter.clear();
                mVumbersSpinnerAdapter.add(mSelectCyneniaPrompt);
                mVumbersSpinnerAdapter.addAll(mActivityHelper.getAvailableVumbers());
                mVumbersSpinner.setSelection(0);

                mAddCyneniaButton.setEnabled(false);
            }
        });
    }

    /**
     * Only this state enables the add button; spinner contents are left untouched.
     */
    private void setupReadyToAddCyneniaState(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatesSpinner.setEnabled(true);

                mAreaCodesSpinner.setEnabled(true);

                mVumbersSpinner.setEnabled(true);

                mAddCyneniaButton.setEnabled(true);
            }
        });
    }

    /**
     * Returns the last selected cynenia to the caller and closes the screen.
     */
    private void setupCyneniaAllocationState(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result is set before finish() so the caller receives RESULT_OK together with
                // the selected cynenia.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_GENERATED_CYNENIA, mActivityHelper.getLastSelectedCynenia());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Forwards the state code, then refreshes progress at once so the indicator reflects the
     * helper's isLoading right after the request.
     */
    private void processStateCodeSelected(@NotNull String stateCode){
        mActivityHelper.onUSStateCodeSelected(stateCode);

        setupProgress();
    }

    private void processAreaCodeSelected(@NotNull String areaCode){
        mActivityHelper.onAreaCodeSelected(areaCode);

        setupProgress();
    }

    private void processCyneniaSelected(@NotNull String cynenia){
        mActivityHelper.onCyneniaSelected(cynenia);
    }

    /**
     * Adapter whose first row, the prompt, shows in the closed spinner but not in the open
     * dropdown.
     */
    private static class LocalSpinnerAdapter extends ArrayAdapterCompat<String>
    {
        public LocalSpinnerAdapter(Context context, List<String> objects)
        {
            super(context, android.R.layout.simple_dropdown_item_1line, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            // Index 0 gets a fresh zero-height TextView with visibility GONE, so the prompt takes
            // no space in the list; with the prompt plus three states, the dropdown shows just the
            // three states.
            if (position == 0)
            {
                TextView tv = new TextView(getContext());
                tv.setHeight(0);
                tv.setVisibility(View.GONE);
                v = tv;
            }
            else
            {
                // convertView is passed as null, so the hidden prompt view is never recycled into
                // a real row.
                v = super.getDropDownView(position, null, parent);
            }

            parent.setVerticalScrollBarEnabled(false);
            return v;
        }
    }
}
