// Stand-in for R8's com.android.tools.r8.annotations.SynthesizedClassV2 (not served here), the
// marker R8 puts on classes it synthesizes; the com/parse/*$_CC.java files carry it.
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
    int kind();

    String versionHash();
}
