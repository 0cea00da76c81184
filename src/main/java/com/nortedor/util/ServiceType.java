/*
 * Service identifiers whose toString turns the constant name into capitalized words with the
 * underscores removed, caching the result on each constant.
 */
package com.nortedor.util;

public enum ServiceType
{
    PARSE_UTILS, // 0
    PARSE_OBJECT, // 1
    PARSE_QUERY, // 2
    PARSE_CLOUD, // 3
    PARSE_FACEBOOK, // 4
    FACEBOOK, // 5
    GETTY, // 6
    GOOGLE, // 7
    UNKNOWN;

    private String nameCache;

    @Override
    public String toString()
    {
        // The result depends only on the constant name, so a cached value never goes stale, and
        // two threads racing on the first call build the same string.
        if (nameCache != null)
        {
            return nameCache;
        }

        String name = super.toString();
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (int i = 0, length = name.length(); i < length; i++)
        {
            String letter = String.valueOf(name.charAt(i));
            // An underscore is dropped and makes the next letter upper case; for example,
            // PARSE_FACEBOOK becomes ParseFacebook and UNKNOWN becomes Unknown.
            if (letter.equals("_"))
            {
                first = true;
                continue;
            }

            if (first)
            {
                result.append(letter.toUpperCase());
                first = false;
            }
            else
            {
                result.append(letter.toLowerCase());
            }
        }

        nameCache = result.toString();
        return nameCache;
    }
}
