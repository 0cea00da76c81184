// Stand-in for the Parse Android SDK: result of a password reset request.
package com.parse;
public interface RequestPasswordResetCallback extends ParseCallback1<ParseException> {
    @Override
    void done(ParseException e);
}
