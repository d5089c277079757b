// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class Font {
    private boolean bold;
    private Color color;
    private double size;
    private String name;

    public boolean isBold() { return bold; }
    public void setBold(boolean bold) { this.bold = bold; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public double getDoubleSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public void setDoubleSize(double size) { this.size = size; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
