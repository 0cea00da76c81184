// Stand-in for the Parse Android SDK: file on disk (named by GetFileCallback$_CC).
package com.parse;
import java.io.File;

public interface GetFileCallback extends ParseCallback2<File, ParseException> {
    @Override
    void done(File file, ParseException e);
}
