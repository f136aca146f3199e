/*
 * Holds one signature algorithm string for SignedInfo, set through a setter that returns the
 * object for chaining.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class SignatureMethod implements Serializable {
    private static final long serialVersionUID = 4377809304973532393L;
    
    private String _algorithm;

    public SignatureMethod setAlgorithm(String vAlgorithm) {
        _algorithm = vAlgorithm;
        return this;
    }
}
