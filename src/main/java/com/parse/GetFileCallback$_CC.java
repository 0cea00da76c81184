/*
 * Forwards an untyped result and error to GetFileCallback's typed done, casting the result to File
 * and the error to ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.io.File;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class GetFileCallback$_CC {
    public static /* synthetic */ void $default$done(GetFileCallback getFileCallback, Object task, Throwable e) {
        getFileCallback.done((File) task, (ParseException) e);
    }
}
