/*
 * Recognises e-mail handler XML and fills an EmailField from it. canParse accepts XML only when it
 * names the email handler, the superclass accepts it, and a non-empty address appears either in a
 * param element or in an address element inside params. registerFields then attaches end-of-text
 * listeners that copy the text of params/address, params/subject, params/body and param into the
 * field the superclass holds, which createField supplies as a new EmailField.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndTextElementListener;

import java.util.regex.Pattern;

/**
 * Parses an "email" handler field: address in param or params/address, optional params/subject and params/body.
 */
public class EmailFieldParser extends HandlerFieldParser<EmailField> {
    private static final String PARAMS = "params";
    private static final String PARAM = "param";
    private static final String EMAIL = "email";
    private static final String ADDRESS = "address";
    private static final String SUBJECT = "subject";
    private static final String BODY = "body";
    private static final String TAG = "EmailFieldParser";

    /**
     * Each listener writes the element's text into the given field when the element closes.
     */
    private EndTextElementListener getAddressListener(final EmailField field) {
        return new EndTextElementListener() {
            @Override
            public void end(String body) {
                field.address = body;
            }
        };
    }

    private EndTextElementListener getSubjectListener(final EmailField field) {
        return new EndTextElementListener() {
            @Override
            public void end(String body) {
                field.subject = body;
            }
        };
    }

    private EndTextElementListener getBodyListener(final EmailField field) {
        return new EndTextElementListener() {
            @Override
            public void end(String body) {
                field.body = body;
            }
        };
    }

    private boolean addressInParam(String fieldXml) {
        Pattern matcher = Pattern.compile(String.format("<%s>.+</%s>", PARAM, PARAM), Pattern.CASE_INSENSITIVE);
        return matcher.matcher(fieldXml).find();
    }

    private boolean addressInParams(String fieldXml) {
        // Needs a non-empty address element between the opening and closing params tags, with the
        // whole span on one line for the same reason.
        Pattern matcher = Pattern.compile(String.format("<%s>.*<%s>.+</%s>.*</%s>", PARAMS, ADDRESS, ADDRESS, PARAMS), Pattern.CASE_INSENSITIVE);
        return matcher.matcher(fieldXml).find();
    }

    @Override
    public Boolean canParse(String fieldXml) {
        // Rejects XML for other handlers before the superclass check and the two address searches
        // run.
        if (!isHandler(fieldXml, EMAIL)) return false;

        return super.canParse(fieldXml) && (addressInParam(fieldXml) || addressInParams(fieldXml));
    }

    @Override
    protected void registerFields() {
        super.registerFields();

        // Listeners on this child fire only for address, subject and body nested in params, not
        // for same-named elements elsewhere.
        Element paramsElement = root.getChild(PARAMS);
        registerEndTextElementListener(paramsElement, ADDRESS, getAddressListener(field));
        registerEndTextElementListener(paramsElement, SUBJECT, getSubjectListener(field));
        registerEndTextElementListener(paramsElement, BODY, getBodyListener(field));
        // Both address forms write field.address, so if an XML has both, the element that closes
        // later sets the value.
        registerEndTextElementListener(PARAM, getAddressListener(field));
    }

    @Override
    protected EmailField createField() {
        return new EmailField();
    }

    @Override
    public String getIdentity() {
        return TAG;
    }
}
