/*
 * An edit-text preference whose summary shows its persisted string, or a localized no-value text
 * when that string is null or empty. Every constructor runs init, which loads the placeholder and
 * installs a change listener that refreshes the summary. The getSummary override computes the same
 * text whenever the preference is rendered.
 */
package com.cynenia.phone.ui.ext;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obririo.voip.utils.Strings;
import com.cynenia.phone.R;

public class EditTextPreferenceShowSummary extends EditTextPreference {

    private String noValueStr;

    public EditTextPreferenceShowSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EditTextPreferenceShowSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditTextPreferenceShowSummary(Context context) {
        super(context);
        init(context);
    }

    /**
     * Set {@link #noValueStr} and register a listener that changes the summary of the edit text
     * field
     * 
     * @param context
     */
    private void init(Context context) {
        noValueStr = context.getString(R.string.settings_str_no_value);

        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object obj) {
                preference.setSummary(getSummaryValue());

                // Returning true lets the new value be saved.
                return true;
            }
        });
    }

    @Override
    public CharSequence getSummary() {
        return getSummaryValue();
    }

    private String getSummaryValue() {
        String value = getPersistedString(null);
        // For example, when nothing has been persisted yet, getPersistedString(null) returns null,
        // so the placeholder is shown.
        if (Strings.isEmpty(value)) {
            value = noValueStr;
        }
        return value;
    }
}
