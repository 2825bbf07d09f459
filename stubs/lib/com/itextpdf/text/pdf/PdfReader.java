// Stand-in for iText's com.itextpdf.text.pdf.PdfReader: parses the document with OpenPDF's
// com.lowagie.text.pdf.PdfReader.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;

import java.io.IOException;

public class PdfReader {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(byte[] pdf) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(pdf);
    }

    /** The media box of the 1-based page, as iText numbers pages. */
    public Rectangle getPageSize(int page) {
        return new Rectangle(reader.getPageSize(page));
    }
}
