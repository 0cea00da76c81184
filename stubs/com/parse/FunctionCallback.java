// Stand-in for the Parse Android SDK: result of a cloud function.
package com.parse;
public interface FunctionCallback<T> extends ParseCallback2<T, ParseException> {
    @Override
    void done(T object, ParseException e);
}
