// Stand-in for ormlite-sqlcipher's com.j256.ormlite.cipher.android.apptools.OrmLiteConfigUtil (not
// served here): the served ormlite-android 5.1 OrmLiteConfigUtil does the work (writeConfigFile
// writes the table config file into res/raw), as the file format does not depend on encryption.
package com.j256.ormlite.cipher.android.apptools;

public class OrmLiteConfigUtil extends com.j256.ormlite.android.apptools.OrmLiteConfigUtil {
}
