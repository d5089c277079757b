/*
 * Scales one image side in proportion to a requested size of the other: the given value divided by
 * its default gives a ratio, which is applied to the other default and truncated toward zero.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

public class ImageHelper {

    public static double getHeightByWidth(double defaultWidth, double defaultHeight, Integer width) {
        double ratio = Double.parseDouble(width.toString()) / defaultWidth;
        return (int) (defaultHeight * ratio);
    }

    public static Integer getWidthByHeight(double defaultWidth, double defaultHeight, Integer height) {
        double ratio = Double.parseDouble(height.toString()) / defaultHeight;
        return (int) (defaultWidth * ratio);
    }
}
