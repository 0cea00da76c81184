/*
 * Forwards only an error to RequestPasswordResetCallback's done, casting it to ParseException,
 * since no result value is passed.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class RequestPasswordResetCallback$_CC {
    public static /* synthetic */ void $default$done(RequestPasswordResetCallback requestPasswordResetCallback, Throwable e) {
        requestPasswordResetCallback.done((ParseException) e);
    }
}
