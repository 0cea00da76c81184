/*
 * Forwards an untyped result and error to GetCallback's typed done, casting them to ParseObject
 * and ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class GetCallback$_CC<T extends ParseObject> {
    public static /* synthetic */ void $default$done(GetCallback getCallback, Object task, Throwable e) {
        // An error that is not a ParseException makes the cast throw ClassCastException.
        getCallback.done((ParseObject) task, (ParseException) e);
    }
}
