package com.nortedor.model.getty;

/**
 * A Getty API OAuth token with its expiration time in milliseconds.
 */
public class AccessToken {

    private String mAccessToken;
    private long mExpiration;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public long getExpiration() {
        return mExpiration;
    }

    /**
     * The value is in milliseconds, the same unit getExpiration returns, and nothing here checks
     * it.
     */
    public void setExpiration(long expiration) {
        mExpiration = expiration;
    }
}
