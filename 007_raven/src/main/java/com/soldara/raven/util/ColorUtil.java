/*
 * Turns a "#rrggbb" or "#rgb" hex colour into a CSS rgba() string with fixed 0.75 opacity.
 */
package com.soldara.raven.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ColorUtil.class);

    private static final String ALPHA = "0.75";

    private ColorUtil() {
        // Throwing here blocks any creation of an instance, including by reflection.
        throw new Error();
    }

    public static String hexToRGBA(String hexColor) {
        StringBuilder result = new StringBuilder();
        int red = 0, green = 0, blue = 0;

        // The first character is skipped without checking it is '#'; "#3366cc" gives
        // rgba(51,102,204,0.75).
        if (hexColor.length() == 7) {
            red = Integer.valueOf(hexColor.substring(1, 3), 16);
            green = Integer.valueOf(hexColor.substring(3, 5), 16);
            blue = Integer.valueOf(hexColor.substring(5, 7), 16);

        } else if (hexColor.length() == 4) {
            // Short form doubles each single digit (times 17), so "#fff" gives
            // rgba(255,255,255,0.75).
            red = Integer.valueOf(hexColor.substring(1, 2), 16) * 17;
            green = Integer.valueOf(hexColor.substring(2, 3), 16) * 17;
            blue = Integer.valueOf(hexColor.substring(3, 4), 16) * 17;

        } else {
            // After logging, an unsupported length still returns rgba(0,0,0,0.75).
            LOG.error("Color format of '{}' is not supported", hexColor);
        }
        result.append("rgba(").append(red).append(",").append(green).append(",")
                .append(blue).append(",").append(ALPHA).append(")");
        return result.toString();
    }
}
