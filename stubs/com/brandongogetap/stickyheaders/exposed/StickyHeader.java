// Stand-in for StickyHeaders' com.brandongogetap.stickyheaders.exposed.StickyHeader (not served
// here): marks an adapter data item as a section header.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
