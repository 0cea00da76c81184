/*
 * Forwards an untyped result and error to FindCallback's typed done, casting the result to a raw
 * List.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.List;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class FindCallback$_CC<T extends ParseObject> {
    public static /* synthetic */ void $default$done(FindCallback findCallback, Object task, Throwable e) {
        // The raw List cast does not check the element types of the list.
        findCallback.done((List) task, (ParseException) e);
    }
}
