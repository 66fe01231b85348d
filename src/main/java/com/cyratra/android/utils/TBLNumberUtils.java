package com.cyratra.android.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

class TBLNumberUtils {

    private TBLNumberUtils() {
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 32.08512 with 2 gives 32.09.
     */
    static double formatDouble(double value, int decimals) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 with 2 gives
        // 2.68, not 2.67.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
