/*
 * Rounds float distances for display using decimal arithmetic.
 */
package eu.quarivik.invisiblecity.helpers;

import java.math.BigDecimal;

public class DistanceFormatter {

    /**
     * Rounds a distance to the given number of decimals, half up: 1.25 km with 1 decimal is 1.3.
     */
    public static float round(float value, int decimals) {
        // Float.toString gives the float's shortest decimal text, so half-up rounding works on the
        // digits shown rather than on the binary value.
        return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Same as round; the event cards call it by this name.
     */
    public static float format(float value, int decimals) {
        return round(value, decimals);
    }
}
