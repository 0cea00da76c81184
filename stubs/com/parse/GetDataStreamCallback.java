// Stand-in for the Parse Android SDK: file stream (named by GetDataStreamCallback$_CC).
package com.parse;
import java.io.InputStream;

public interface GetDataStreamCallback extends ParseCallback2<InputStream, ParseException> {
    @Override
    void done(InputStream input, ParseException e);
}
