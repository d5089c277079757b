package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

/**
 * A block of cells of a sheet: columns xi to xf and rows yi to yf, with the parameters written in
 * its opening cell. A zone is complete once its end row is known.
 */
public abstract class Zone {

    private int xi;
    private int yi;
    private int xf;
    private int yf;
    private final String parameters;
    private boolean complete;

    /**
     * parameters is null for a BasicZone.
     */
    protected Zone(int xi, int yi, int xf, int yf, String parameters, boolean complete) {
        this.xi = xi;
        this.yi = yi;
        this.xf = xf;
        this.yf = yf;
        this.parameters = parameters;
        this.complete = complete;
    }

    /**
     * Ends the zone at the given row.
     */
    public void close(int row) {
        // A later call replaces the end row.
        this.yf = row;
        this.complete = true;
    }

    public int getXi() {
        return xi;
    }

    public int getYi() {
        return yi;
    }

    public void setYi(int yi) {
        this.yi = yi;
    }

    public int getXf() {
        return xf;
    }

    public int getYf() {
        return yf;
    }

    public String getParameters() {
        return parameters;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getHeight() {
        // Counts both end rows: 3 to 5 gives 3.
        return yf - yi + 1;
    }

    /**
     * The columns after xi; the end column xf is not counted.
     */
    public int getWidth() {
        // xi 2 and xf 4 give 2. BasicZone overrides this to count xf.
        return xf - xi;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + xi + "," + yi + " - " + xf + "," + yf + "]";
    }
}
