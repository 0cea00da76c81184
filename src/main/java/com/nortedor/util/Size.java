/*
 * Null-tolerant size helpers: a null collection or map counts as 0.
 */
package com.nortedor.util;

import java.util.Collection;
import java.util.Map;

public class Size
{
    public static int of(Collection collection)
    {
        return collection == null ? 0 : collection.size();
    }

    public static int of(Map map)
    {
        return map == null ? 0 : map.size();
    }
}
