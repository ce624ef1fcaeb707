/* Stand-in for the host's impacted item statuses. */
package com.lanvebex.enovia.changerequestitf.CHAPointer;

public enum XImpactedItemStatus {
    IMPACTED,
    NOT_IMPACTED
}
