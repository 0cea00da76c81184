// Stand-in for the Parse Android SDK: result of a config fetch (named by ConfigCallback$_CC).
package com.parse;
public interface ConfigCallback extends ParseCallback2<ParseConfig, ParseException> {
    @Override
    void done(ParseConfig config, ParseException e);
}
