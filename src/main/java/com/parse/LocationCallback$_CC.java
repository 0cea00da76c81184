/*
 * Forwards an untyped result and error to LocationCallback's typed done, casting the result to
 * ParseGeoPoint and the error to ParseException.
 */
package com.parse;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
public final /* synthetic */ class LocationCallback$_CC {
    public static /* synthetic */ void $default$done(LocationCallback locationCallback, Object task, Throwable e) {
        locationCallback.done((ParseGeoPoint) task, (ParseException) e);
    }
}
