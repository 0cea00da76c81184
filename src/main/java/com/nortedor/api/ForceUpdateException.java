package com.nortedor.api;

/**
 * Signals that the app needs to be updated; ableToCheck tells whether the store could be checked.
 */
public class ForceUpdateException extends Exception{
    /**
     * Read together with minimumVersion to decide how to prompt the user.
     */
    public final boolean ableToCheck;
    public final int minimumVersion;

    public ForceUpdateException(boolean ableToCheck, int minimumVersion) {
        this.ableToCheck = ableToCheck;
        this.minimumVersion = minimumVersion;
    }
}
