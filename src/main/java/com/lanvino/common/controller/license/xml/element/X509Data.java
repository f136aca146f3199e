/*
 * Stores one certificate string for KeyInfo, set through a setter that returns the object so calls
 * chain.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class X509Data implements Serializable {
    private static final long serialVersionUID = -837056956604466820L;
    
    private String _x509Certificate;

    public X509Data setX509Certificate(String vX509Certificate) {
        _x509Certificate = vX509Certificate;
        return this;
    }
}
