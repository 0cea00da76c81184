// Stand-in for the Parse Android SDK: result of a log-in.
package com.parse;
public interface LogInCallback extends ParseCallback2<ParseUser, ParseException> {
    @Override
    void done(ParseUser user, ParseException e);
}
