/*
 * Written into parcels as an ordinal, so keep the constants in this order.
 */
package com.pspdfkit.configuration.page;

/** Pages turn sideways (one after another) or scroll down as one continuous column. */
public enum PageScrollDirection {
    HORIZONTAL, VERTICAL
}
