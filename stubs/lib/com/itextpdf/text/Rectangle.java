// Stand-in for iText's com.itextpdf.text.Rectangle: a page size read through OpenPDF.
package com.itextpdf.text;

public class Rectangle {
    private final com.lowagie.text.Rectangle rectangle;

    public Rectangle(com.lowagie.text.Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public float getWidth() {
        return rectangle.getWidth();
    }

    public float getHeight() {
        return rectangle.getHeight();
    }
}
