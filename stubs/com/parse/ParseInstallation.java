// Stand-in for the Parse Android SDK's ParseInstallation: this device's "_Installation" object,
// saved to the in-process game-server stand-in; its id is kept in the app's SharedPreferences.
package com.parse;

import java.util.UUID;

public class ParseInstallation extends ParseObject {
    static final String CLASS_NAME = "_Installation";
    private static ParseInstallation sCurrent;

    public ParseInstallation() {
        super(CLASS_NAME);
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new ParseInstallation();
            String installationId = Parse.prefs().getString("installationId", null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                Parse.prefs().edit().putString("installationId", installationId).apply();
            }
            sCurrent.setObjectId(Parse.prefs().getString("installationObjectId", null));
            // Only installationId and deviceType are set here, while the SDK also fills the time
            // zone, app and locale fields.
            sCurrent.put("installationId", installationId);
            sCurrent.put("deviceType", "android");
        }
        return sCurrent;
    }

    static synchronized void forgetCurrentInstallation() {
        sCurrent = null;
    }

    /** An installation the server no longer knows (its saved state was removed) is saved as a new one. */
    @Override
    public void save() throws ParseException {
        try {
            super.save();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND || getObjectId() == null) throw e;
            setObjectId(null);
            for (String key : keySet()) put(key, get(key));
            super.save();
        }
    }

    @Override
    void afterSave() {
        Parse.prefs().edit().putString("installationObjectId", getObjectId()).apply();
    }
}
