/*
 * Maps US state and DC names to their two-letter postal codes. A static block builds the lookup
 * once, at class load, from a flat array. Both methods trim and lower-case their input the same
 * way before looking it up, so " new york " matches as well.
 */
package com.nortedor.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * US state (and DC) names to their two-letter postal codes, matched ignoring case, e.g.
 * "New York" gives "NY".
 */
public class States {

    /**
     * Each name is followed by its code, so the array length must stay even: the loop reads i + 1
     * for each even i.
     */
    private static final String[] NAMES_AND_CODES = {
            "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
            "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
            "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
            "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
            "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI",
            "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO", "Montana", "MT",
            "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ",
            "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND",
            "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA",
            "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD", "Tennessee", "TN",
            "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA", "Washington", "WA",
            "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"
    };

    /**
     * Keys are lower-cased names and values are the codes as written; the static block is the only
     * place that fills it.
     */
    private static final Map<String, String> sCodes = new HashMap<>();

    static {
        for (int i = 0; i < NAMES_AND_CODES.length; i += 2) {
            // Locale.US keeps lower-casing the same whatever the device's language is.
            sCodes.put(NAMES_AND_CODES[i].toLowerCase(Locale.US), NAMES_AND_CODES[i + 1]);
        }
    }

    public static boolean has(String state) {
        // A null name gives false rather than throwing.
        return state != null && sCodes.containsKey(state.trim().toLowerCase(Locale.US));
    }

    /**
     * Returns the two-letter code, or the given name unchanged when it is not a known state.
     */
    public static String getShortArea(String state) {
        String code = state == null ? null : sCodes.get(state.trim().toLowerCase(Locale.US));
        // Unknown or null input comes back as given: "Ontario" stays "Ontario", keeping any
        // spaces, while " Texas " gives "TX".
        return code == null ? state : code;
    }
}
