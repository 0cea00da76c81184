/*
 * Forwards an untyped result and error to GetDataStreamCallback's typed done, casting the result
 * to InputStream and the error to ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.io.InputStream;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class GetDataStreamCallback$_CC {
    public static /* synthetic */ void $default$done(GetDataStreamCallback getDataStreamCallback, Object task, Throwable e) {
        getDataStreamCallback.done((InputStream) task, (ParseException) e);
    }
}
