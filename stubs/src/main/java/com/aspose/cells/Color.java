// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public final class Color {
    private final int r, g, b;

    private Color(int r, int g, int b) { this.r = r; this.g = g; this.b = b; }

    public static Color fromArgb(int r, int g, int b) { return new Color(r, g, b); }
    public static Color getRed() { return new Color(255, 0, 0); }
    public int getR() { return r; }
    public int getG() { return g; }
    public int getB() { return b; }
}
