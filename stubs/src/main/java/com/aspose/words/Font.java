// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.awt.Color;

public class Font {
    private boolean bold;
    private boolean italic;
    private int underline;
    private double size;
    private String name;
    private Color color;

    public boolean getBold() { return bold; }
    public void setBold(boolean bold) { this.bold = bold; }
    public boolean getItalic() { return italic; }
    public void setItalic(boolean italic) { this.italic = italic; }
    public int getUnderline() { return underline; }
    public void setUnderline(int underline) { this.underline = underline; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }

    void copyFrom(Font other) {
        bold = other.bold;
        italic = other.italic;
        underline = other.underline;
        size = other.size;
        name = other.name;
        color = other.color;
    }
}
