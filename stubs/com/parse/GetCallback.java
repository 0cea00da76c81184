// Stand-in for the Parse Android SDK: result of a fetch or get.
package com.parse;
public interface GetCallback<T extends ParseObject> extends ParseCallback2<T, ParseException> {
    @Override
    void done(T object, ParseException e);
}
