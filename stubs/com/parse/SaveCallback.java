// Stand-in for the Parse Android SDK: result of a save.
package com.parse;
public interface SaveCallback extends ParseCallback1<ParseException> {
    @Override
    void done(ParseException e);
}
