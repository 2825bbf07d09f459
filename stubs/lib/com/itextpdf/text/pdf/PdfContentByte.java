// Stand-in for iText's com.itextpdf.text.pdf.PdfContentByte: draws on a page through OpenPDF.
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;

public class PdfContentByte {
    private final com.lowagie.text.pdf.PdfContentByte content;

    PdfContentByte(com.lowagie.text.pdf.PdfContentByte content) {
        this.content = content;
    }

    /** Draws the image at its absolute position, with its scale and rotation. */
    public void addImage(Image image) throws DocumentException {
        try {
            content.addImage(image.unwrap());
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}
