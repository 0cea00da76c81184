/*
 * Tracks a fixed set of one-time database fixes as boolean flags in Settings: isHotfixNeeded is
 * true while any flag is unset, and applyFixes marks every flag done without touching the database
 * itself.
 */
package com.nortedor.db;

import com.nortedor.util.Settings;

public class DatabaseHotfix {

    private static final String GENRE_LICENSE_DB_FIX = "genre_license_db_fix";
    private static final String EARLY_BIRD_AVAILABLE_DATE_FIX = "early_bird_available_date_fix";
    private static final String DB_27_FIX = "db_27_fix";

    public static boolean isHotfixNeeded() {
        // A new fix must be added to both this list and the one in applyFixes, or it will be
        // checked but never marked.
        return !areAllFixed(GENRE_LICENSE_DB_FIX, EARLY_BIRD_AVAILABLE_DATE_FIX, DB_27_FIX);
    }

    public static void applyFixes() {
        fixAll(GENRE_LICENSE_DB_FIX, EARLY_BIRD_AVAILABLE_DATE_FIX, DB_27_FIX);
    }

    private static void fix(String fix) {
        Settings.saveBoolean(fix, true);
    }

    private static boolean isFixed(String fix) {
        return Settings.getBoolean(fix, false);
    }

    private static boolean areAllFixed(String... fixes) {
        for (String fix : fixes) {
            if (!isFixed(fix)) {
                return false;
            }
        }

        return true;
    }

    private static void fixAll(String... fixes) {
        for (String fix : fixes) {
            fix(fix);
        }
    }

}
