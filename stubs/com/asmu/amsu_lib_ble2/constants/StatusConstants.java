/*
 * Stand-in for the wearable library's status constants (the library is not served).
 */
package com.asmu.amsu_lib_ble2.constants;

public class StatusConstants {

    /** Heart rates from this one up count as too fast. */
    public static final int WARM_FAST_HEART = 120;
    /** Heart rates up to this one count as too slow. */
    public static final int WARM_SLOW_HEART = 50;
}
