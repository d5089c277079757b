// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class Shape {
    private String linkedCell;
    private int left;
    private int top;
    private int width;
    private int height;
    private int placement;
    private int anchorType;
    private boolean lockAspectRatio;

    public String getLinkedCell() { return linkedCell; }
    public void setLinkedCell(String linkedCell) { this.linkedCell = linkedCell; }
    public int getLeft() { return left; }
    public void setLeft(int left) { this.left = left; }
    public int getTop() { return top; }
    public void setTop(int top) { this.top = top; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public void setHeight(Integer height) { this.height = height; }
    public int getPlacement() { return placement; }
    public void setPlacement(int placement) { this.placement = placement; }
    public int getAnchorType() { return anchorType; }
    public void setAnchorType(int anchorType) { this.anchorType = anchorType; }
    public boolean getLockAspectRatio() { return lockAspectRatio; }
    public void setLockAspectRatio(boolean lockAspectRatio) { this.lockAspectRatio = lockAspectRatio; }
}
