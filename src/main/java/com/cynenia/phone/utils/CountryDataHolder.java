/*
 * Builds a country list from three parallel string-array resources (ISO alpha-2 codes, display
 * names and phone prefixes), loading it once in the constructor. Entries are kept in resource
 * order in a list, and also in a map keyed by alpha-2 code. list() exposes the ordered entries,
 * and getByCode() looks them up through the map. An entry whose code is empty stays in the list
 * but cannot be found by code. When a code repeats, both entries stay in the list and the map
 * keeps the later one.
 */
package com.cynenia.phone.utils;

import android.content.Context;
import android.content.res.Resources;

import com.obririo.voip.utils.Strings;
import com.cynenia.phone.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a list of country information based on "gen_country*" resources
 *
 */
public class CountryDataHolder {
    // CountryData instances
    private final List<CountryData> dataList = new ArrayList<CountryData>();

    // Alpha 2 codes -> CountryData
    private final Map<String, CountryData> codesToData = new HashMap<String, CountryData>();

    private final Context mContext;

    public CountryDataHolder(Context context) {
        mContext = context;
        // Loading runs inside the constructor, so the holder is fully populated before any caller
        // can use it.
        loadData();
    }

    public CountryData getByCode(String alpha2Code) {
        // Returns null for an unknown code, and also for entries whose code was empty in the
        // resources.
        return codesToData.get(alpha2Code);
    }

    public List<CountryData> list() {
        // A read-only view over the holder's own list, not a snapshot copy.
        return Collections.unmodifiableList(dataList);
    }

    private void loadData() {
        final Resources resources = mContext.getResources();
        String[] isoCodes = resources.getStringArray(R.array.gen_country_iso_alpha2);
        String[] names = resources.getStringArray(R.array.gen_country_names);
        String[] prefixes = resources.getStringArray(R.array.gen_country_phone_prefixes);
        // The loop is bounded by the code array only, so the name and prefix arrays must have at
        // least as many items; otherwise an ArrayIndexOutOfBoundsException is thrown. The same
        // index ties the three arrays together.
        for (int ii = 0; ii < isoCodes.length; ++ii) {
            addData(isoCodes[ii], names[ii], prefixes[ii]);
        }
    }

    private void addData(String isoCode, String name, String phonePrefix) {
        final CountryData data = new CountryData(isoCode, name, phonePrefix);
        dataList.add(data);
        // Codes that Strings.isEmpty rejects are still listed for display, but are never indexed
        // for lookup.
        if (!Strings.isEmpty(isoCode)) {
            codesToData.put(isoCode, data);
        }
    }

    /**
     * Holds information for a given country
     *
     */
    public static class CountryData {
        private String alpha2Code;
        private String name;
        private String phonePrefix;

        public CountryData(String alpha2Code, String name, String phonePrefix) {
            super();
            this.alpha2Code = alpha2Code;
            this.name = name;
            this.phonePrefix = phonePrefix;
        }

        public String getAlpha2Code() {
            return alpha2Code;
        }

        public String getName() {
            return name;
        }

        public String getPhonePrefix() {
            return phonePrefix;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CountryData that = (CountryData) o;

            // All three fields take part in equality, and two null values count as equal.
            if (alpha2Code != null ? !alpha2Code.equals(that.alpha2Code) : that.alpha2Code != null)
                return false;
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (phonePrefix != null ? !phonePrefix.equals(that.phonePrefix) : that.phonePrefix != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, using multiplier 31, so equal
            // objects always get equal hashes.
            int result = alpha2Code != null ? alpha2Code.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (phonePrefix != null ? phonePrefix.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // For example, name "France" with prefix "33" gives "France (33)".
            return name + " (" + phonePrefix + ")";
        }
    }
}
