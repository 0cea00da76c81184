/*
 * Forwards a result and error to FunctionCallback's done, passing the result uncast and casting
 * only the error to ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class FunctionCallback$_CC<T> {
    public static /* synthetic */ void $default$done(FunctionCallback functionCallback, Object task, Throwable e) {
        functionCallback.done(task, (ParseException) e);
    }
}
