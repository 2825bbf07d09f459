// Stand-in for iText's com.itextpdf.text.Image: hands on to OpenPDF's com.lowagie.text.Image,
// which decodes the picture (PNG, JPEG, ...) and is what the stamper draws.
package com.itextpdf.text;

import java.io.IOException;

public class Image {
    private final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] data) throws BadElementException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(data));
        } catch (com.lowagie.text.BadElementException e) {
            throw new BadElementException(e);
        }
    }

    /** The OpenPDF image, for the content byte stand-in. */
    public com.lowagie.text.Image unwrap() {
        return image;
    }

    public void setAbsolutePosition(float x, float y) {
        image.setAbsolutePosition(x, y);
    }

    public void scaleToFit(float width, float height) {
        image.scaleToFit(width, height);
    }

    public void scaleAbsolute(float width, float height) {
        image.scaleAbsolute(width, height);
    }

    public void setRotation(float rotation) {
        image.setRotation(rotation);
    }

    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }
}
