// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** A drawing: an image, an OLE object or a text box (whose paragraphs are its children). */
public class Shape extends CompositeNode {
    private final int shapeType;
    private final ImageData imageData = new ImageData();
    private OleFormat oleFormat;
    private double width;
    private double height;
    private boolean aspectRatioLocked;
    private boolean behindText;
    private double rotation;
    private int wrapType;
    private int relativeHorizontalPosition;
    private int relativeVerticalPosition;
    private int horizontalAlignment;
    private int verticalAlignment;

    public Shape(DocumentBase document, int shapeType) {
        super(document);
        this.shapeType = shapeType;
    }

    @Override
    public int getNodeType() {
        return NodeType.SHAPE;
    }

    public int getShapeType() { return shapeType; }
    public ImageData getImageData() { return imageData; }
    public boolean hasImage() { return imageData.hasImage(); }
    public OleFormat getOleFormat() { return oleFormat; }
    void setOleFormat(OleFormat oleFormat) { this.oleFormat = oleFormat; }
    public boolean hasChart() { return false; }
    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }
    public boolean getAspectRatioLocked() { return aspectRatioLocked; }
    public void setAspectRatioLocked(boolean aspectRatioLocked) { this.aspectRatioLocked = aspectRatioLocked; }
    public boolean getBehindText() { return behindText; }
    public void setBehindText(boolean behindText) { this.behindText = behindText; }
    public double getRotation() { return rotation; }
    public void setRotation(double rotation) { this.rotation = rotation; }
    public int getWrapType() { return wrapType; }
    public void setWrapType(int wrapType) { this.wrapType = wrapType; }
    public int getRelativeHorizontalPosition() { return relativeHorizontalPosition; }
    public void setRelativeHorizontalPosition(int value) { this.relativeHorizontalPosition = value; }
    public int getRelativeVerticalPosition() { return relativeVerticalPosition; }
    public void setRelativeVerticalPosition(int value) { this.relativeVerticalPosition = value; }
    public int getHorizontalAlignment() { return horizontalAlignment; }
    public void setHorizontalAlignment(int horizontalAlignment) { this.horizontalAlignment = horizontalAlignment; }
    public int getVerticalAlignment() { return verticalAlignment; }
    public void setVerticalAlignment(int verticalAlignment) { this.verticalAlignment = verticalAlignment; }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        Shape copy = new Shape(target, shapeType);
        copy.imageData.setImageBytes(imageData.getImageBytes());
        copy.oleFormat = oleFormat;
        copy.width = width;
        copy.height = height;
        copy.aspectRatioLocked = aspectRatioLocked;
        copy.behindText = behindText;
        copy.rotation = rotation;
        copy.wrapType = wrapType;
        copy.relativeHorizontalPosition = relativeHorizontalPosition;
        copy.relativeVerticalPosition = relativeVerticalPosition;
        copy.horizontalAlignment = horizontalAlignment;
        copy.verticalAlignment = verticalAlignment;
        return cloneChildren(copy, target, deep);
    }
}
