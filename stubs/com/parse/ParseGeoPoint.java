// Stand-in for the Parse Android SDK: a geo point, named only by LocationCallback$_CC (the app
// stores locations as plain numbers).
package com.parse;

public class ParseGeoPoint {
}
