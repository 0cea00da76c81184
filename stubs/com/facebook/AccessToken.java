// Stand-in for facebook-core's com.facebook.AccessToken (sign-in stand-in; the served facebook-core
// needs Facebook's server): the token of the signed-in Facebook account, kept as the current one.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Collection<String> expiredPermissions,
            AccessTokenSource source, Date expirationTime, Date lastRefreshTime, Date dataAccessExpirationTime) {
        mToken = accessToken;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(
                permissions != null ? new HashSet<>(permissions) : new HashSet<>());
        mExpires = expirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * The token is held only in memory, so it is gone after a restart; facebook-core also stores
     * the current token in shared preferences.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return mExpires != null && new Date().after(mExpires);
    }
}
