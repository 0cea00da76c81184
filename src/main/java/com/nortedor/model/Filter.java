/*
 * Filter option contract: id, display title, and the value used for filtering.
 */
package com.nortedor.model;

public interface Filter {

    String getParseId();

    String getAdapterTitle();

    String getFilterValue();
}
