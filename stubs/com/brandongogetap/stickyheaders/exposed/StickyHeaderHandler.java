// Stand-in for StickyHeaders' com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler (not
// served here): gives the layout manager the adapter's items, in display order.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
