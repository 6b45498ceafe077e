package com.alberia.atjk.util;

import java.util.List;

public class DataUtil {

    /** The number in the text, or 0 when it holds none. */
    public static int parseIntValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Average of the positive values (0 readings are missing ones), or 0 when there are none. */
    public static int getAVG(List<Integer> values) {
        int sum = 0;
        int count = 0;
        for (Integer value : values) {
            if (value != null && value > 0) {
                sum += value;
                count++;
            }
        }
        return count == 0 ? 0 : Math.round((float) sum / count);
    }
}
