/*
 * Wraps one X509Data object, attached by reference through a setter that returns this for
 * chaining.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class KeyInfo implements Serializable {
    private static final long serialVersionUID = 525862135194653796L;
    
    private X509Data _x509Data;

    public KeyInfo setX509Data(X509Data vX509Data) {
        _x509Data = vX509Data;
        return this;
    }
}
