// Stand-in for iText's com.itextpdf.text.DocumentException (iText is AGPL and not used): the
// checked exception the callers catch; it carries OpenPDF's unchecked failures.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
