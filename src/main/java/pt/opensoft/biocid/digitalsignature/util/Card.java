/*
 * Plain data holder for one document item: id, name, state, document, signed document and owning
 * user id. Each field is set in the constructor, and only userId can change afterwards.
 */
package pt.opensoft.biocid.digitalsignature.util;

public class Card {

    private long id;
    private String name;
    /**
     * CardArrayAdapter compares this exactly against AWAITING, PENDING, VALIDATED and REJECTED.
     */
    private String state;
    private String document;
    private String signed_document;
    private long userId;

    public Card(final long id, final String name, final String state, final String document, final String signed_document, long userId) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.document = document;
        this.signed_document = signed_document;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public long getId() {
        return id;
    }

    public String getDocument() {
        return document;
    }

    public String getSigned_document() {
        return signed_document;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }
}
