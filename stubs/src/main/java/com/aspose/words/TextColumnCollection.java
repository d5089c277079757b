// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class TextColumnCollection {
    private int count = 1;

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
}
