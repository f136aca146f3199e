/*
 * Carries an error code, text and URL description, set through chainable setters. No getters are
 * defined here, so nothing in this class reads the values back.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Message implements Serializable {
    private static final long serialVersionUID = -2607815642782880329L;
    
    private int _errorCode;
    private String _text;
    private String _urlDescription;

    public Message setErrorCode(int vErrorCode) {
        _errorCode = vErrorCode;
        return this;
    }

    public Message setText(String vText) {
        _text = vText;
        return this;
    }

    public Message setUrlDescription(String vUrlDescription) {
        _urlDescription = vUrlDescription;
        return this;
    }
}
