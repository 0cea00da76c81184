// Stand-in for the Parse Android SDK: the app config, named only by ConfigCallback$_CC (the app
// reads no config).
package com.parse;

public class ParseConfig {
}
