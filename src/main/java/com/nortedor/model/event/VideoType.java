/*
 * Names three video kinds, BONUS, FEATURED and STOP, as fixed values.
 */
package com.nortedor.model.event;

public enum VideoType {
    BONUS, FEATURED, STOP
}
