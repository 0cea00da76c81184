// Stand-in for the Parse Android SDK: file data (named by GetDataCallback$_CC).
package com.parse;
public interface GetDataCallback extends ParseCallback2<byte[], ParseException> {
    @Override
    void done(byte[] data, ParseException e);
}
