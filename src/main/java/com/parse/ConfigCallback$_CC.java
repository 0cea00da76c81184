/*
 * Forwards an untyped result and error to ConfigCallback's typed done, casting them to ParseConfig
 * and ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class ConfigCallback$_CC {
    public static /* synthetic */ void $default$done(ConfigCallback configCallback, Object task, Throwable e) {
        // Null values pass both casts unchanged, so done can receive null for either argument.
        configCallback.done((ParseConfig) task, (ParseException) e);
    }
}
