package com.cynenia.phone;

import android.content.res.Resources;

import java.util.Locale;

/**
 * A collection of universal graphical definitions used in generic
 * purposes
 */
public class GraphicsBundle {
    /**
     * The set of standard images for country flags.
     */
    public static class CountryFlagIconsBundle {
        /**
         * Return Android drawable ID of the country-specific flag icon
         * or 0 when there's no specific one
         */
        public static int getCountryFlagIcon(Resources res, String packageName, String countryCode) {
            // A null code gives 0, the same value getIdentifier returns for a missing resource.
            // For example, "US" looks up drawable "fc_us".
            if (countryCode == null) {
                return 0;
            }

            // Referencing the resource by generated name
            String resourceName = "fc_" + countryCode.toLowerCase(Locale.ROOT);

            // Obtaining the actual image resource ID
            return res.getIdentifier(resourceName, "drawable", packageName);
        }
    }

}
