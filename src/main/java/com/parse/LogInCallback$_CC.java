/*
 * Forwards an untyped result and error to LogInCallback's typed done, casting them to ParseUser
 * and ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class LogInCallback$_CC {
    public static /* synthetic */ void $default$done(LogInCallback logInCallback, Object task, Throwable e) {
        logInCallback.done((ParseUser) task, (ParseException) e);
    }
}
