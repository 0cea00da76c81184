/*
 * Picks the brand by comparing each constant's name case-insensitively with a fixed literal; as
 * written LN matches, so get returns LN.
 */
package com.nortedor.util;

public enum Brand {
    MP, LN, UNKNOWN;

    public static Brand get() {
        if (MP.toString().equalsIgnoreCase("ln")) {
            return MP;
        }

        if (LN.toString().equalsIgnoreCase("ln")) {
            return LN;
        }

        return UNKNOWN;
    }

    public static boolean isLn() {
        return Brand.get() == LN;
    }
}
