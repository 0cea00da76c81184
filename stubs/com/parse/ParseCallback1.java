// Stand-in for the Parse Android SDK: the one-argument callback base.
package com.parse;
public interface ParseCallback1<T extends Throwable> {
    void done(T t);
}
