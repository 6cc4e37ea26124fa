/*
 * Holds the address, subject and body of an e-mail field on top of the HandlerField data. copy()
 * builds a new EmailField and copyTo fills it, copying the superclass part first.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * An "other field" that composes an e-mail.
 */
public class EmailField extends HandlerField {
    public String address;
    public String subject;
    public String body;

    /**
     * Copies the HandlerField part through super first, then the three e-mail strings.
     */
    protected void copyTo(EmailField other) {
        super.copyTo(other);
        other.address = address;
        other.subject = subject;
        other.body = body;
    }

    @Override
    public String toString() {
        return String.format("%s Address: %s Subject: %s Body: %s", super.toString(), address, subject, body);
    }

    @Override
    public EmailField copy() {
        EmailField copy = new EmailField();
        copyTo(copy);
        return copy;
    }
}
