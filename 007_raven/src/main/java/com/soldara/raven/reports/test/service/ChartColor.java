/*
 * Maps a chart series index to a fixed hex color code, using the enum's declaration order.
 */
package com.soldara.raven.reports.test.service;

public enum ChartColor {
    VIRIDIAN("#40826D"),
    CERULEAN("#007BA7"),
    VERMILION("#E34234"),
    LAVENDER("#E6E6FA"),
    CELADON("#ACE1AF"),
    SAFFRON("#F4C430"),
    FUSCHIA("#FF0080"),
    CINNABAR("#E34234");

    /**
     * Equals the number of constants declared above.
     */
    public static int MAX_COLORS = 8;

    private final String colorCode;

    ChartColor(String colorCode) {
        this.colorCode = colorCode;
    }

    /**
     * Index 2 gives VERMILION's code; an index outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getColor(int index) {
        return values()[index].colorCode;
    }
}
