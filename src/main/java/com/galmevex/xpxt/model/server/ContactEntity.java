package com.galmevex.xpxt.model.server;

/**
 * One customer-service contact: its name and the number the service tab hands to the dialler.
 */
public class ContactEntity {

    private String id;
    private String contacts;
    private String contactNumber;

    public void setId(String id) {
        this.id = id;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
