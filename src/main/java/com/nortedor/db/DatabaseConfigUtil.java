/*
 * Standalone entry point that writes the ORMLite config file ormlite_config.txt for the two listed
 * model classes, exiting with status 1 if writing fails.
 */
package com.nortedor.db;

import com.nortedor.model.Leaderboard;
import com.nortedor.model.NewsQuizData;
import com.nortedor.util.L;
import com.j256.ormlite.cipher.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    public static void main(String[] args) {
        try {
            writeConfigFile("ormlite_config.txt", classes);
        } catch (Exception e) {
            L.e(e);
            System.exit(1);
        }
    }

    private static final Class<?>[] classes = new Class[]{
            Leaderboard.class,
            NewsQuizData.class,
    };
}
