// Stand-in for iText's com.itextpdf.text.BadElementException: thrown when OpenPDF cannot make an
// element (such as an image) from the given data.
package com.itextpdf.text;

public class BadElementException extends DocumentException {

    public BadElementException(Exception cause) {
        super(cause);
    }
}
