package com.tordelor.bright.lib;

public final class R {
    private R() {
        // no instantiation
    }
}
