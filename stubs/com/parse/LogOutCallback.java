// Stand-in for the Parse Android SDK: result of a log-out.
package com.parse;
public interface LogOutCallback extends ParseCallback1<ParseException> {
    @Override
    void done(ParseException e);
}
