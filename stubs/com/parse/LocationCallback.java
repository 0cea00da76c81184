// Stand-in for the Parse Android SDK: device location (named by LocationCallback$_CC).
package com.parse;
public interface LocationCallback extends ParseCallback2<ParseGeoPoint, ParseException> {
    @Override
    void done(ParseGeoPoint geoPoint, ParseException e);
}
